package app.downloads;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Asks the music server for a song's lyrics off the main thread and hands the answer to the
 * listener on the main thread, unless cancelled.
 */
public final class LyricsFetcher {

    public LyricsListener listener;
    private volatile boolean cancelled;

    public void fetch(final String title, final String artist) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String html = null;
                try {
                    html = ServerConfig.fetch("/lyrics?artist=" + URLEncoder.encode(artist, "UTF-8")
                            + "&title=" + URLEncoder.encode(title, "UTF-8"));
                } catch (IOException e) {
                    // none found (404) or no answer
                }
                final String result = html;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && listener != null) listener.onLyricsResult(result != null, result);
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }

    public interface LyricsListener {
        void onLyricsResult(boolean found, String html);
    }
}
