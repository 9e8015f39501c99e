/*
 * Binds the download list to its concrete layout. It hands DownloadListView the list and message
 * views by their ids in the inflated layout, a DownloadAdapter built on the view's context, and
 * the folder that a download must lie under to be listed.
 */
package app.downloads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

public final class DownloadListImpl extends
        DownloadListView {
    public DownloadListImpl(LayoutInflater li) {
        super(li);
    }

    @Override
    public final DownloadAdapter createAdapter() {
        return new DownloadAdapter(getContext());
    }

    @Override
    public final ListView findListView(ViewGroup rootView) {
        return (ListView) rootView.findViewById(R.id.listView);
    }

    @Override
    public final TextView findMessageView(ViewGroup rootView) {
        return (TextView) rootView.findViewById(R.id.message_listview);
    }

    @Override
    public final View getContentView() {
        return super.getContentView();
    }

    @Override
    public final String getDownloadDir() {
        return StoragePaths.DOWNLOAD_PATH;
    }
}
