package app.downloads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The playback service: plays the queue's songs through MediaPlayer (a local file from its path,
 * an online song from its stream URL), keeps the state bits and tells the listeners.
 */
public class MediaSelection extends Service {

    private static MediaSelection instance;

    public ArrayList<? extends Song> queue = new ArrayList<Song>();
    public ArrayList<? extends Song> originalQueue;
    public Song currentSong;
    public Song selectedSong;
    /** 1 local file, 2 a song is loaded, 4 playing, 8 paused, 0x10 shuffle, 0x20 repeat. */
    public int state;
    public final ArrayList<PlayerListener> listeners = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;

    public static MediaSelection getInstance(Context context) {
        return instance;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    /** A song plays (bit 4); a paused or stopped one is still loaded (bit 2) but not active. */
    public boolean isActive() {
        return (state & 4) == 4;
    }

    /** Index of the current song in the queue. */
    public int getPosition() {
        return queue.indexOf(currentSong);
    }

    /** Playback position of the current song in ms. */
    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public boolean hasSelection(Class<? extends Song> cls, int count) {
        if (queue == null || queue.size() != count) return false;
        for (Song song : queue) if (song.getClass() != cls) return false;
        return true;
    }

    /**
     * Starts the song; on the current, playing or paused song it pauses or resumes. The queue's
     * equal entry becomes the current song, so that a tag edit of it stays in the queue.
     */
    public void play(Song song) {
        if (song.equals(currentSong) && player != null && (state & 12) != 0) {
            if ((state & 4) == 4) {
                player.pause();
                state = state & ~4 | 8;
                notifyListeners(PlayerListener.Event.PAUSED, currentSong);
            } else {
                player.start();
                state = state & ~8 | 4;
                notifyListeners(PlayerListener.Event.RESUMED, currentSong);
            }
            return;
        }
        final int index = queue.indexOf(song);
        selectedSong = currentSong = index >= 0 ? queue.get(index) : song;
        playCurrent(0);
    }

    /** Plays the current song from the given ms; an online song without URL asks for it first. */
    public void playCurrent(final int position) {
        final Song song = currentSong;
        release();
        state = state & ~15 | (song instanceof DownloadItem ? 1 : 0);
        String source = song.getPath();
        if (song instanceof OnlineSong) {
            final OnlineSong online = (OnlineSong) song;
            source = online.url;
            if (source == null) {
                notifyListeners(PlayerListener.Event.LOADING, song);
                online.requestUrl(new OnlineSong.UrlListener() {
                    @Override
                    public void onUrlReceived(final String url) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (song != currentSong) return;
                                if (!url.startsWith("http")) {
                                    notifyListeners(PlayerListener.Event.ERROR, song);
                                    return;
                                }
                                online.setUrl(url);
                                playCurrent(position);
                            }
                        });
                    }
                });
                return;
            }
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (position > 0) mp.seekTo(position);
                mp.start();
                state |= 6;
                notifyListeners(PlayerListener.Event.STARTED, song);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if ((state & 0x20) == 0x20) playCurrent(0);
                else if (getPosition() + 1 < queue.size()) moveTrack(1);
                else stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(song);
                return true;
            }
        });
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception e) {
            fail(song);
        }
    }

    private void fail(Song song) {
        release();
        state &= ~14;
        notifyListeners(PlayerListener.Event.ERROR, song);
    }

    private void release() {
        if (player != null) player.release();
        player = null;
    }

    /** Stops playback and keeps the song. */
    public void stop() {
        release();
        state &= ~12;
        notifyListeners(PlayerListener.Event.STOPPED, currentSong);
    }

    /** Plays the next (+1) or previous (-1) song of the queue, wrapping around at its ends. */
    public void moveTrack(int direction) {
        if (queue.isEmpty()) return;
        play(queue.get(Math.floorMod(getPosition() + direction, queue.size())));
    }

    public boolean toggleShuffle() {
        state ^= 0x10;
        if ((state & 0x10) == 0) {
            queue = originalQueue;
            return false;
        }
        originalQueue = queue;
        final ArrayList<Song> shuffled = new ArrayList<Song>(queue);
        Collections.shuffle(shuffled);
        // The current song leads the shuffled queue, so next plays each other song once.
        if (shuffled.remove(currentSong)) shuffled.add(0, currentSong);
        queue = shuffled;
        return true;
    }

    /** 4 seeks to arg1 ms; 6 stops and tells the listeners; 2 tells them the pause/play state. */
    public void sendCommand(Song song, int what, int arg1, int arg2) {
        if (what == 4 && player != null) player.seekTo(arg1);
        else if (what == 6) stop();
        else if (what == 2) notifyListeners((state & 8) == 8 ? PlayerListener.Event.PAUSED
                : (state & 4) == 4 ? PlayerListener.Event.RESUMED : PlayerListener.Event.STOPPED, currentSong);
    }

    public void notifyListeners(PlayerListener.Event event, Song song) {
        for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
            switch (event) {
                case STARTED: listener.onSongStarted(song); break;
                case PAUSED: listener.onTrackPaused(song); break;
                case RESUMED: listener.onTrackResumed(song); break;
                case STOPPED: listener.onTrackStopped(song); break;
                case ERROR: listener.onTrackError(); break;
                case LOADING: listener.onTrackLoading(song); break;
            }
        }
    }

    public void updateTags(String title, String artist, String path) {
        currentSong.setTitle(title);
        currentSong.setArtist(artist);
        if (path != null) currentSong.setPath(path);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public interface PlayerListener {
        enum Event {STARTED, PAUSED, RESUMED, STOPPED, ERROR, LOADING}

        void onSongStarted(Song song);

        void onTrackPaused(Song song);

        void onTrackResumed(Song song);

        void onTrackStopped(Song song);

        void onTrackError();

        void onTrackLoading(Song song);
    }
}
