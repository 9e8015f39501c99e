package app.downloads;

import android.app.DownloadManager;
import android.database.Cursor;

/**
 * Watches a task's download in DownloadManager on a background thread and reports its progress
 * and its completion back to the task; a failed or removed download ends the watch.
 */
public abstract class DownloadListener {

    void watch(final DownloadTask task, final DownloadManager manager, final long id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
                    int status = c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            : DownloadManager.STATUS_FAILED;
                    if (status == DownloadManager.STATUS_RUNNING)
                        task.onProgress(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    c.close();
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        task.onFinished();
                        return;
                    }
                    if (status == DownloadManager.STATUS_FAILED) return;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }
}
