/*
 * Holds a song's tags, path and length as public fields and carries them through Parcels and
 * shallow copies. Subclasses call this class's Parcel constructor and writeToParcel first and then
 * read or write their own fields, so both sides keep one field order.
 */
package app.downloads;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A song of the queue: its tags, the file it lives in (local songs) and its length. Songs are
 * equal when they are of one class and their tags and path match, so that copies from the queue
 * and from a Bundle find each other.
 */
public class Song implements Parcelable, Cloneable {

    public String title;
    public String artist;
    public String album;
    public String path;
    public long duration;

    public Song() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * later field.
     */
    protected Song(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(path);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * No cover at this level; OnlineSong returns the bitmap its fetchCover stored.
     */
    public Bitmap getCover() {
        return null;
    }

    /**
     * Object.clone makes a shallow copy of the runtime class, so subclass fields come along and
     * object fields are shared, not duplicated.
     */
    public Song copy() throws CloneNotSupportedException {
        return (Song) clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, not instanceof: a Song never equals an OnlineSong with the same tags,
        // and subclass equals methods may cast o once this returns true.
        if (o == null || o.getClass() != getClass()) return false;
        Song song = (Song) o;
        // duration is not compared, so two copies that differ only in length are equal.
        return Objects.equals(title, song.title) && Objects.equals(artist, song.artist)
                && Objects.equals(album, song.album) && Objects.equals(path, song.path);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal songs hash alike in sets and maps.
        return Objects.hash(title, artist, album, path);
    }
}
