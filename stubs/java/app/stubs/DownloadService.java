/*
 * Stand-in for the system download service behind android.app.DownloadManager (Robolectric's
 * shadow downloads nothing and ignores status filters): each request's URL is really fetched into
 * its destination on a thread (pending -> running -> successful, or failed), queries honour the
 * status filter and answer in the framework's column order, remove() drops the download and its
 * file. The requests are kept in the base shadow, which Robolectric resets for every test.
 */
package app.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_PENDING);
        download.setTotalSize(-1);
        new Thread(() -> fetch(download)).start();
        return id;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids)
            if (getRequest(id) != null)
                new File(((ShadowRequest) Shadow.extract(getRequest(id))).getDestination().getPath()).delete();
        return super.remove(ids);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Integer flags = ReflectionHelpers.getField(query, "mStatusFlags");
        List<DownloadManager.Request> requests = ReflectionHelpers.getField(super.query(query), "requests");
        MatrixCursor cursor = new MatrixCursor(DownloadManager.UNDERLYING_COLUMNS);
        for (DownloadManager.Request request : requests) {
            ShadowRequest d = Shadow.extract(request);
            if (flags != null && (flags & d.getStatus()) == 0) continue;
            // The order of DownloadManager.UNDERLYING_COLUMNS; the hint (8) is the destination Uri.
            cursor.addRow(new Object[]{d.getId(), d.getDestination().getPath(), null, 4, d.getTitle(),
                    d.getDescription(), d.getUri(), d.getStatus(), d.getDestination(), "audio/mpeg",
                    d.getTotalSize(), 0, d.getBytesSoFar(), 0, d.getDestination(), 0});
        }
        return cursor;
    }

    private void fetch(ShadowRequest download) {
        File file = new File(download.getDestination().getPath());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            download.setTotalSize(connection.getContentLengthLong());
            download.setStatus(DownloadManager.STATUS_RUNNING);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && getRequest(download.getId()) != null; ) {
                    out.write(buffer, 0, n);
                    download.setBytesSoFar(download.getBytesSoFar() + n);
                }
            }
            if (getRequest(download.getId()) == null || download.getBytesSoFar() < download.getTotalSize())
                throw new IOException("cut short");
            download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            download.setStatus(DownloadManager.STATUS_FAILED);
            file.delete();
        }
    }
}
