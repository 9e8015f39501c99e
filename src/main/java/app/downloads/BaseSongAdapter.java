/*
 * Base adapter for song rows that keeps a playing flag on its items in step with the player.
 * playerListener turns each player event into markPlaying: a start or resume marks that song,
 * while pause, stop and error clear every mark, and loading changes nothing. markPlaying posts its
 * work to the main thread, so the listener may be called from any thread, and each call rewrites
 * the flag of every item.
 */
package app.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

/**
 * Rows of the library: cover, title, artist and duration of a local song. The row of the song
 * that plays is marked (DownloadItem bit 2) through playerListener, which subclasses add to the
 * selection's listeners.
 */
public abstract class BaseSongAdapter extends ItemAdapter<DownloadItem> {

    protected final Context context;
    protected MediaSelection mediaSelection;
    /**
     * Created on the main looper so the flag updates and notifyDataSetChanged run on the thread
     * that owns the list view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final MediaSelection.PlayerListener playerListener = new MediaSelection.PlayerListener() {
        @Override
        public void onSongStarted(Song song) {
            markPlaying(song);
        }

        @Override
        public void onTrackPaused(Song song) {
            markPlaying(null);
        }

        @Override
        public void onTrackResumed(Song song) {
            markPlaying(song);
        }

        @Override
        public void onTrackStopped(Song song) {
            markPlaying(null);
        }

        @Override
        public void onTrackError() {
            markPlaying(null);
        }

        @Override
        public void onTrackLoading(Song song) {
        }
    };

    public BaseSongAdapter(Context context) {
        // Every row of every subclass inflates the library item layout.
        super(R.layout.library_item);
        this.context = context;
    }

    /** Marks the row equal to song (none for null) and redraws, on the main thread. */
    private void markPlaying(final Song song) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // DownloadItem.equals also compares the description, so a row is marked only when
                // its description agrees with the song's too.
                for (DownloadItem item : items)
                    item.setSelected(item.equals(song));
                notifyDataSetChanged();
            }
        });
    }

    public static class ViewHolder extends ItemAdapter.ViewHolder<DownloadItem> {

        protected ImageView cover;
        protected TextView title;
        protected TextView artist;
        protected TextView duration;

        public ViewHolder(BaseSongAdapter adapter) {
        }

        @Override
        protected void bindItem(DownloadItem song, int position) {
            title.setText(song.getTitle());
            artist.setText(song.getArtist());
            duration.setText(TimeFormatter.format(song.getDuration()));
            // getCover decodes the file's embedded tag picture each time a row binds, on the
            // thread that binds it.
            Bitmap bitmap = song.getCover();
            if (bitmap != null)
                cover.setImageBitmap(bitmap);
            else
                cover.setImageResource(R.drawable.no_cover_art_big);
        }
    }
}
