/*
 * Download task for one online song that saves into the music folder on external storage, cannot
 * be cancelled, and shows a toast naming the artist and title when finished. Title and artist are
 * normalized once in the constructor and reused in the toast.
 */
package app.downloads;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.moldovian.cocklebur.harmony.R;

public final class SongDownloader extends DownloadTask {

    private String songTitle;
    private String artistName;
    private Context context;

    public SongDownloader(Activity activity, final OnlineSong song, int uniqueNum) {
        super(activity, song, uniqueNum);
        songTitle = TimeFormatter.normalize(song.title);
        artistName = TimeFormatter.normalize(song.artist);
        // Always the constructor's Activity, which the cast in showDownloadFinishedToast relies
        // on.
        context = activity;
    }

    @Override
    protected final boolean isCancellable() {
        return false;
    }

    @Override
    protected final void showDownloadFinishedToast() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String downloadFinishedText = context.getString(R.string.download_finished)
                        + " " + artistName + " - " + songTitle;
                Toast.makeText(context, downloadFinishedText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected final void onProgress(long progress) {
        super.onProgress(progress);
    }

    @Override
    public final DownloadListener createListener(){
        // The listener overrides nothing, so DownloadListener's own behavior applies.
        return new DownloadListener() {};
    }

    @Override
    protected final String getDownloadDirectory() {
        return Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER;
    }
}
