/*
 * Handles the URL that the current OnlineSong resolves for a download. A value not starting with
 * "http" only shows an error toast. Any other value is stored on the song, and a CoverUrlPoster
 * posted to the main looper then starts the fragment's downloader.
 */
package app.downloads;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.moldovian.cocklebur.harmony.R;

final class CoverUrlCallback implements OnlineSong.UrlListener {

    final PlayerFragment fragment;

    CoverUrlCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onUrlReceived(String url) {
        if (!url.startsWith("http")) {
            // The answer comes off the main thread, where no toast can be made.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(fragment.playerService, R.string.error_retrieving_the_url, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        ((OnlineSong) fragment.currentSong).setUrl(url);
        new Handler(Looper.getMainLooper()).post(new CoverUrlPoster(this));
    }

}
