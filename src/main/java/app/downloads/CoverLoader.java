package app.downloads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a song's cover from the music server off the main thread and hands it (null when there is
 * none) to the listener on the main thread.
 */
public final class CoverLoader {

    private CoverLoader() {
    }

    public static void load(final String id, final CoverListener listener) {
        final String url = ServerConfig.getUrl() + "/cover?id=" + id;
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // no cover
                }
                final Bitmap cover = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onCoverLoaded(cover);
                    }
                });
            }
        }).start();
    }

    public interface CoverListener {
        void onCoverLoaded(Bitmap cover);
    }
}
