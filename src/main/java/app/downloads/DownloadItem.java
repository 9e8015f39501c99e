package app.downloads;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.provider.MediaStore;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.Objects;

/**
 * A song on this device (a MediaStore audio row) and also a row of the downloads list, which is
 * known by its description and title while it downloads.
 */
public class DownloadItem extends Song {

    public static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION};

    public long id;
    public int progress;
    /** The DownloadManager download of this row; -1 when there is none. */
    public long downloadId = -1;
    public String description;
    /** Bit 2: this song is playing. */
    public int state;

    public DownloadItem() {
    }

    public DownloadItem(String description, String title, long id, long downloadId) {
        this.description = description;
        this.title = title;
        this.id = id;
        this.downloadId = downloadId;
    }

    protected DownloadItem(Parcel in) {
        super(in);
        id = in.readLong();
        downloadId = in.readLong();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeLong(downloadId);
        dest.writeString(description);
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    /** Reads the row the cursor stands on, in the order of PROJECTION. */
    public void load(Cursor cursor) {
        id = cursor.getLong(0);
        title = cursor.getString(1);
        artist = cursor.getString(2);
        album = cursor.getString(3);
        path = cursor.getString(4);
        duration = cursor.getLong(5);
    }

    public void setSelected(boolean selected) {
        state = selected ? state | 2 : state & ~2;
    }

    /** The picture embedded in the file's ID3v2 tag, or null. */
    @Override
    public Bitmap getCover() {
        try {
            Mp3File mp3 = new Mp3File(path);
            byte[] image = mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getAlbumImage() : null;
            return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Removes the file and its MediaStore row on a background thread. */
    public void delete(final Context context) {
        final String file = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                new File(file).delete();
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media.DATA + " = ?", new String[]{file});
            }
        }).start();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(description, ((DownloadItem) o).description);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(description);
    }
}
