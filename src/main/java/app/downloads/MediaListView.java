/*
 * Lists audio files from the device media store that lie under two folders, and keeps the list
 * current. The constructor registers observer, queries the files, marks the playing one as
 * selected and fills the adapter. When the media store changes, observer queries again off the UI
 * thread and sends the new list to handler. handleMessage then replaces the adapter's items on the
 * thread that built the view. Subclasses supply the views, adapter, selection source and music
 * folder.
 */
package app.downloads;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public abstract class MediaListView extends View implements Handler.Callback {

    /**
     * The find and create overrides are called from this constructor, so they must not rely on
     * subclass fields, which are not yet set.
     */
    public MediaListView(LayoutInflater li) {
        super(li.getContext());

        // The observer field is already set here, because field initialisers run before this
        // constructor body; MusicFragment unregisters it when the list's view goes.
        getContext().getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true, observer);

        ArrayList<DownloadItem> songs = queryMediaItems();
        rootView = (ViewGroup) li.inflate(R.layout.fragment_list_transition, null);
        listView = findListView(rootView);

        adapter = createAdapter();
        messageView = findMessageView(rootView);
        // The selection is marked only when playback is active and its selected song is exactly a
        // DownloadItem. Its position indexes this freshly queried list, and a position outside 0
        // to size-1 is ignored.
        if (!songs.isEmpty()) {
            if (null != getCurrentSelection() && getCurrentSelection().isActive()
                    && getCurrentSelection().selectedSong.getClass() == DownloadItem.class) {
                int pos = getCurrentSelection().getPosition();
                if (pos >= 0 && pos < songs.size()) songs.get(pos).setSelected(true);
            }

            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.library_empty);
        }
        // Without a list view, the adapter stays empty and unattached, although the message view
        // has already been set.
        if (listView != null) {
            adapter.items.addAll(songs);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }

    }

    /**
     * Default source of the playing item. It returns null when MediaSelection is not available,
     * and callers check for that before use.
     */
    public MediaSelection getCurrentSelection() {
        return MediaSelection.isAvailable() ? MediaSelection.getInstance(getContext()) : null;
    }

    /**
     * Collects audio rows whose path starts with each folder, in folder order.
     */
    protected final ArrayList<DownloadItem> queryMediaItems() {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(getMusicPath());
        // A second fixed folder under external storage, always searched after getMusicPath().
        paths.add(Environment.getExternalStorageDirectory() + File.separator + "MusicDownloader" + File.separator);
        ArrayList<DownloadItem> queryResults = new ArrayList<>();
        for (String path : paths) {
            ContentResolver cr = getContext().getContentResolver();
            // A prefix match. For example, the path /sdcard/Music/ becomes the argument
            // /sdcard/Music/%, which matches any file in that folder or below it.
            String selection = MediaStore.Audio.AudioColumns.DATA + " LIKE ?";
            Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    DownloadItem.PROJECTION, selection, new String[]{path + "%"}, null);
            // An empty result is closed and skipped. Otherwise the first row is loaded before the
            // loop, since moveToFirst has already placed the cursor on it.
            if (cur.getCount() == 0 || !cur.moveToFirst()) {
                cur.close();
                continue;
            }
            DownloadItem item = new DownloadItem();
            item.load(cur);
            queryResults.add(item);
            while (cur.moveToNext()) {
                item = new DownloadItem();
                item.load(cur);
                queryResults.add(item);
            }
            cur.close();
        }
        return queryResults;
    }

    /**
     * Built with a null handler, so media store changes call onChange directly on a binder thread
     * rather than the UI thread. For that reason the adapter is touched only through handler.
     */
    ContentObserver observer = new ContentObserver(null) {
        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);

            ArrayList<DownloadItem> items = queryMediaItems();
            updateSelection(items);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = items;
            handler.sendMessage(msg);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            // The base two-argument onChange forwards to the one-argument onChange above, so every
            // change already queries and sends there. A change for the exact audio URI queries and
            // sends a second time.
            super.onChange(selfChange, uri);
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {

                ArrayList<DownloadItem> items = queryMediaItems();
                updateSelection(items);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = items;
                handler.sendMessage(msg);
            }
        }

        // Marks the playing item in the new list by its position, using the same checks as the
        // constructor: playback active, song exactly a DownloadItem, and position in range.
        private void updateSelection(ArrayList<DownloadItem> items) {
            if (getCurrentSelection() != null
                    && getCurrentSelection().getPosition() >= 0
                    && getCurrentSelection().isActive()
                    && getCurrentSelection().selectedSong.getClass() == DownloadItem.class
                    && getCurrentSelection().getPosition() < items.size()) {
                DownloadItem item = items.get(getCurrentSelection().getPosition());
                item.setSelected(true);
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Clearing and refilling keeps the adapter's list object. Any other what value is ignored
        // but is still reported as handled.
        if (msg.what == 1) {
            adapter.items.clear();
            adapter.notifyDataSetChanged();

            adapter.items.addAll((ArrayList<DownloadItem>) msg.obj);
            adapter.notifyDataSetChanged();
            messageView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            // The text is set every time, but it shows only when the line above made the view
            // visible.
            messageView.setText(R.string.library_empty);
        }
        return true;
    }

    /**
     * Created during construction, so messages are delivered on the looper of the thread that
     * built this view.
     */
    private Handler handler = new Handler(this);

    public abstract ListView findListView(ViewGroup rootView);

    public abstract MediaAdapter createAdapter();

    public abstract TextView findMessageView(ViewGroup rootView);

    private ItemAdapter<DownloadItem> adapter;
    private TextView messageView;
    /**
     * Public so MusicFragment can return it from onCreateView.
     */
    public ViewGroup rootView;
    private ListView listView;

    public abstract String getMusicPath();
}
