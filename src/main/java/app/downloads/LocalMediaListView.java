/*
 * Points the media list at the app's download folder and at the playback service. The current
 * selection comes from PlaybackService when it is available and is null otherwise. The list and
 * message views use the same layout ids as the download list.
 */
package app.downloads;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.PlaybackService;
import com.moldovian.cocklebur.harmony.R;

public final class LocalMediaListView extends MediaListView implements StoragePaths {

    public LocalMediaListView(LayoutInflater li) {
        super(li);
    }

    @Override public final MediaSelection getCurrentSelection() {
        return PlaybackService.isAvailable() ? PlaybackService.getInstance(getContext()) : null;
    }

    @Override public final MediaAdapter createAdapter() {
        return new MediaAdapter(getContext());
    }

    @Override public final ListView findListView(ViewGroup rootView) {
        return (ListView) rootView.findViewById(R.id.listView);
    }

    /**
     * DOWNLOAD_PATH comes from the StoragePaths interface and is appended to the external storage
     * directory; queryMediaItems uses the result as a path prefix.
     */
    @Override public final String getMusicPath() {
        return Environment.getExternalStorageDirectory() + DOWNLOAD_PATH;
    }

    @Override public final TextView findMessageView(ViewGroup rootView) {
        return (TextView) rootView.findViewById(R.id.message_listview);
    }
}
