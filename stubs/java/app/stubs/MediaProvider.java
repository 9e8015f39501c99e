/*
 * Stand-in for Android's media provider (MediaStore), which Robolectric lacks: one audio table in
 * SQLite under the authority "media", with query/insert/update/delete on any content://media/...
 * URI (a trailing row id narrows it to that row), telling the audio URI's observers of each write.
 * scan() adds a file's row as the system's media scanner would.
 */
package app.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public final class MediaProvider extends ContentProvider {

    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static SQLiteDatabase last;
    private SQLiteDatabase db;

    /** Puts a fresh, empty provider in place (Robolectric forgets providers between tests). */
    public static void install() {
        if (last != null) last.close();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds the row of an MP3 file: its ID3 title, artist, album and its length. */
    public static void scan(File mp3) {
        try {
            Mp3File file = new Mp3File(mp3);
            ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, mp3.getAbsolutePath());
            values.put(MediaStore.Audio.Media.TITLE, tag != null && tag.getTitle() != null
                    ? tag.getTitle() : mp3.getName().replaceFirst("\\.[^.]*$", ""));
            values.put(MediaStore.Audio.Media.ARTIST, tag == null ? null : tag.getArtist());
            values.put(MediaStore.Audio.Media.ALBUM, tag == null ? null : tag.getAlbum());
            values.put(MediaStore.Audio.Media.DURATION, file.getLengthInMilliseconds());
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(AUDIO, values);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onCreate() {
        db = last = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, album TEXT, duration INTEGER, is_music INTEGER, mime_type TEXT,"
                + " _display_name TEXT, _size INTEGER, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("audio", projection, where(uri, selection), args(uri, args), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("audio", null, values);
        changed();
        return ContentUris.withAppendedId(AUDIO, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update("audio", values, where(uri, selection), args(uri, args));
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete("audio", where(uri, selection), args(uri, args));
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean byId(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String where(Uri uri, String selection) {
        return byId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] args) {
        return byId(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()}) : args;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(AUDIO, null);
    }
}
