package app.downloads;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.util.Objects;

/**
 * A song of the music server, known there by its id. Its stream URL is asked for when needed.
 */
public class OnlineSong extends Song {

    /** The server's id of the song. */
    public String id;
    public String url;
    public boolean hasCover;
    protected Bitmap cover;

    public OnlineSong() {
    }

    protected OnlineSong(Parcel in) {
        super(in);
        id = in.readString();
        url = in.readString();
        hasCover = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(url);
        dest.writeInt(hasCover ? 1 : 0);
    }

    public static final Creator<OnlineSong> CREATOR = new Creator<OnlineSong>() {
        public OnlineSong createFromParcel(Parcel in) {
            return new OnlineSong(in);
        }

        public OnlineSong[] newArray(int size) {
            return new OnlineSong[size];
        }
    };

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Bitmap getCover() {
        return cover;
    }

    /** Asks the music server for the stream URL; the listener is called off the main thread. */
    public void requestUrl(final UrlListener listener) {
        new Thread(new Runnable() {
            public void run() {
                String answer;
                try {
                    answer = ServerConfig.fetch("/url?id=" + id).trim();
                } catch (Exception e) {
                    answer = "";
                }
                listener.onUrlReceived(answer);
            }
        }).start();
    }

    /** Loads the server's cover of this song; the listener gets null when there is none. */
    public void fetchCover(final CoverLoader.CoverListener listener) {
        CoverLoader.load(id, new CoverLoader.CoverListener() {
            public void onCoverLoaded(Bitmap bitmap) {
                cover = bitmap;
                listener.onCoverLoaded(bitmap);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(id, ((OnlineSong) o).id);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(id);
    }

    public interface UrlListener {
        void onUrlReceived(String url);
    }
}
