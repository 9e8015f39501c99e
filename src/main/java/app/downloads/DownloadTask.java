package app.downloads;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Downloads one online song through DownloadManager into getDownloadDirectory() as
 * "Artist - Title.mp3"; when it completes, writes its ID3 tags (the cover only when keepCover),
 * makes the file known to MediaStore and shows the finished toast. A click starts it.
 */
public abstract class DownloadTask implements View.OnClickListener {

    public boolean keepCover = true;
    protected final Activity activity;
    protected final OnlineSong song;
    private final String title, artist;
    private long downloadId = -1;
    private File file;

    public DownloadTask(Activity activity, OnlineSong song, int uniqueNum) {
        this.activity = activity;
        this.song = song;
        title = TimeFormatter.normalize(song.title);
        artist = TimeFormatter.normalize(song.artist);
    }

    public boolean hasNoInternet() {
        return !NetworkStatus.isConnected();
    }

    @Override
    public void onClick(View view) {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId != -1) {
            // A click on a running task cancels it, where the task allows that.
            if (isCancellable()) manager.remove(downloadId);
            return;
        }
        file = new File(getDownloadDirectory() + artist + " - " + title + ".mp3");
        file.getParentFile().mkdirs();
        downloadId = manager.enqueue(new DownloadManager.Request(Uri.parse(song.url)).setTitle(title)
                .setDescription(artist).setDestinationUri(Uri.fromFile(file)));
        createListener().watch(this, manager, downloadId);
    }

    /** Runs on the listener's thread once the file is complete. */
    void onFinished() {
        try {
            Mp3File mp3 = new Mp3File(file);
            ID3v2 tag = new ID3v24Tag();
            tag.setTitle(song.title);
            tag.setArtist(song.artist);
            tag.setAlbum(song.album);
            byte[] cover = keepCover ? loadCover() : null;
            if (cover != null) tag.setAlbumImage(cover, cover[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
            mp3.setId3v2Tag(tag);
            File tagged = new File(file.getPath() + ".tmp");
            mp3.save(tagged.getPath());
            tagged.renameTo(file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getPath());
            values.put(MediaStore.Audio.Media.TITLE, song.title);
            values.put(MediaStore.Audio.Media.ARTIST, song.artist);
            values.put(MediaStore.Audio.Media.ALBUM, song.album);
            values.put(MediaStore.Audio.Media.DURATION, mp3.getLengthInMilliseconds());
            activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, null, null);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), String.valueOf(e));
        }
        showDownloadFinishedToast();
    }

    /** The server's cover of the song, else its loaded bitmap, else null. */
    private byte[] loadCover() {
        try {
            return ServerConfig.fetchBytes("/cover?id=" + song.id);
        } catch (Exception e) {
            Bitmap bitmap = song.getCover();
            if (bitmap == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }
    }

    /** Called with the bytes downloaded so far while the download runs. */
    protected void onProgress(long progress) {
    }

    protected abstract boolean isCancellable();

    protected abstract void showDownloadFinishedToast();

    public abstract DownloadListener createListener();

    protected abstract String getDownloadDirectory();
}
