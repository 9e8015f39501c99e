/*
 * Shows the system download queue as a list that a timer refreshes about once a second. The
 * constructor inflates the layout and asks subclasses for the views, adapter and download folder,
 * and DownloadsFragment schedules refreshTask on timer. Each ProgressTask tick runs on the timer
 * thread: it gathers pending, paused and running downloads plus visible DownloadStore entries,
 * fills in percentages, swaps the list into the adapter on the UI thread, removes finished or
 * failed ones, and posts the redraw and the empty message. The adapter's monitor guards its item
 * list, and lock guards gathering and posting removals.
 */
package app.downloads;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DownloadListView extends View {

    /**
     * Subclass overrides run here before the subclass's own fields are set, so they may only use
     * the inflated rootView and the context. The timer is built here, but nothing is scheduled
     * until the fragment resumes.
     */
    public DownloadListView(LayoutInflater li) {
        super(li.getContext());

        // Inflated with no parent, because the fragment returns rootView from onCreateView and the
        // container attaches it.
        rootView = (ViewGroup) li.inflate(R.layout.fragment_list_transition, null);
        listView = findListView(rootView);
        messageView = findMessageView(rootView);

        adapter = createAdapter();

        this.downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        timer = new Timer();
        refreshTask = new ProgressTask();

        listView.setAdapter(adapter);

    }

    public View getContentView() {
        return rootView;
    }

    /**
     * One refresh tick, which DownloadsFragment schedules with a 100 ms delay and a 1000 ms
     * period. A TimerTask can be scheduled only once, so a fresh instance is needed after the
     * timer is cancelled.
     */
    public final class ProgressTask extends TimerTask {
        @Override
        public final void run() {

            final ArrayList<DownloadItem> items = collectDownloads();

            // Only running downloads have changing byte counts, so only they get a percentage
            // here.
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING));
            while (cursor.moveToNext()) {
                progress = 0;
                int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                int size = cursor.getInt(sizeIndex);
                int downloaded = cursor.getInt(downloadedIndex);
                // The 100L makes the product a long: 30,000,000 bytes times 100 is 3,000,000,000,
                // which is past the int range. For example, 1,000,000 of 4,000,000 bytes gives 25.
                if (size != -1 && size != 0) progress = (int) (downloaded * 100L / size);
                else
                    // size unknown: measure against 7 MB
                    progress = (int) (downloaded * 100L / (7 * 1024 * 1024));

                try {
                    // Matches the cursor row to a gathered item by id. The list is still private
                    // to this thread, so no lock is needed.
                    for (int i = 0; i < items.size(); i++)
                        if (items.get(i).id == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID))) items.get(i).progress = progress;
                } catch (Exception e) {
                    Log.d(getClass().getSimpleName(), String.valueOf(e));
                }

            }
            cursor.close();

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Replaces the adapter's list wholesale; the later notifyDataSetChanged post
                    // redraws it. The adapter's lock keeps the passes below off a list in change.
                    synchronized (adapter) {
                        adapter.items = items;
                    }
                }
            });


            // The pass below over failed and successful downloads reads adapter items from this
            // timer thread, holding the adapter's lock, under which the UI thread swaps and
            // removes items.
            cursor = downloadManager.query(new DownloadManager.Query()
                    .setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL));
            // A download that ended, whether it failed or succeeded, is dropped once it is found
            // among the adapter's items. The swap posted above may not have run yet, so this pass
            // can look at the previous tick's list.
            while (cursor.moveToNext()) {
                synchronized (adapter) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).id == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID))) {
                            String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)).trim();
                            String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)).trim();
                            long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                            // The item is rebuilt from the cursor rather than taken from the
                            // adapter, so its removal from adapter.items depends on DownloadItem
                            // equality, not identity.
                            removeDownload(new DownloadItem(description, title, downloadId, 25252L));
                            break;
                        }
                    }
                }
            }
            cursor.close();

            // Posted after the swap and after any removals queued by this tick. The main thread's
            // queue runs them in that order, before the redraw.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            // The empty check is made now on the timer thread, possibly before the posted swap has
            // run, so the message can lag the list by one tick.
            Runnable action = (adapter.isEmpty()) ? new Runnable() {
                @Override
                public final void run() {
                    // findMessageView may return null when the layout lacks the id, so both
                    // branches stop early in that case.
                    if (null == messageView) return;
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(getContext().getString(R.string.downloads_empty));
                }
            } : new Runnable() {
                @Override
                public final void run() {
                    if (null == messageView) return;
                    messageView.setVisibility(View.GONE);
                    messageView.setText("");
                }
            };
            new Handler(Looper.getMainLooper()).post(action);

        }
    }

    /**
     * Builds a new list on each call, so a tick never works on the adapter's own list. An
     * exception stops the gathering silently and returns what was added so far, because
     * addFromCursor fills the same list in place.
     */
    private ArrayList<DownloadItem> collectDownloads() {
        ArrayList<DownloadItem> items = new ArrayList<>();

        synchronized (lock) {
            try {

                // Each status is queried separately and appended in turn: pending, paused,
                // running, then paused and running again. Rows that items.contains already reports
                // are skipped.
                if (downloadManager != null) {
                    Cursor c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING));
                    if (c != null) {
                        items = addFromCursor(c, items);
                        c.close();
                    }

                    c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED));
                    if (c != null) {
                        items = addFromCursor(c, items);
                        c.close();
                    }

                    c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING));
                    if (c != null) {
                        items = addFromCursor(c, items);
                        c.close();
                    }

                    c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED));
                    if (c != null) {
                        items = addFromCursor(c, items);
                        c.close();
                    }

                    c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING));
                    if (c != null) {
                        items = addFromCursor(c, items);
                        c.close();
                    }
                }
            } catch (Exception e) {
            }

        }

        return items;
    }

    /**
     * Appends qualifying rows to items and returns the same list. A row is kept only when the path
     * string in its column 8 contains the external storage directory followed by getDownloadDir().
     * After the rows, each visible DownloadStore entry not yet reported by contains is added with
     * -1 as its last argument. Store entries are checked after every cursor, so the first call
     * adds them and later calls skip them.
     */
    private ArrayList<DownloadItem> addFromCursor(Cursor c, ArrayList<DownloadItem> items) {
        while (c.moveToNext()) {
            DownloadItem item = new DownloadItem(
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)).trim(),
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)).trim(),
                    c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)),
                    c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            if (c.getString(8).contains(Environment.getExternalStorageDirectory() + getDownloadDir()) && !items.contains(item)) {
                items.add(item);
            }
        }

        for (DownloadStore.Entry e : DownloadStore.getInstance().getEntries()) {
            DownloadItem item = new DownloadItem(e.description, e.title, e.id, -1L);
            if (e.visible && !items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }


    /**
     * Removal is posted to the UI thread, where it holds the adapter's lock.
     */
    private void removeDownload(final DownloadItem data) {

        synchronized (lock) {
            try {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Removes the stored entry by description and title, so the finished
                        // download is not added back from DownloadStore on the next tick.
                        DownloadStore.getInstance().remove(data.description, data.title);
                        synchronized (adapter) {
                            adapter.items.remove(data);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public abstract ListView findListView(ViewGroup rootView);

    public abstract TextView findMessageView(ViewGroup rootView);

    /**
     * Last computed percentage, reset for each running row; only ProgressTask touches it.
     */
    private int progress;
    /**
     * Held while gathering downloads and while posting a removal.
     */
    private Object lock = new Object();
    public abstract String getDownloadDir();

    private DownloadManager downloadManager;
    /**
     * Public so DownloadsFragment can cancel it on pause and replace it, together with
     * refreshTask, when scheduling fails.
     */
    public Timer timer;
    public ProgressTask refreshTask;
    /**
     * Its monitor guards its items list. The UI thread holds it when swapping or removing items,
     * and the timer thread holds it when scanning them.
     */
    ItemAdapter<DownloadItem> adapter;
    private TextView messageView;
    private ViewGroup rootView;
    private ListView listView;

    public abstract DownloadAdapter createAdapter();
}
