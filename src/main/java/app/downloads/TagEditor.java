/*
 * Runs the edit on a new thread: mp3agic reads the MP3, the ID3v2 fields are set or kept, the
 * result is saved under a temporary name and moved into place, and the MediaStore row is pointed
 * at the new path. The dialog appears before the thread starts. The listener then gets the final
 * path on the main thread, or the old path when any step throws.
 */
package app.downloads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.moldovian.cocklebur.harmony.R;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Writes a local song's ID3 tags, renames its file to "Artist - Title.mp3" and updates its
 * MediaStore row, off the main thread, with a progress dialog shown meanwhile.
 */
public final class TagEditor {

    public ProgressDialog dialog;
    private final File file;
    private final Activity activity;
    private final TagSaveListener listener;
    private final String[] tags;

    /** tags: {artist, title, album}. */
    public TagEditor(File file, Activity activity, TagSaveListener listener, String[] tags) {
        this.file = file;
        this.activity = activity;
        this.listener = listener;
        this.tags = tags;
    }

    /** (true, false): tags and rename only; (false, true): cover removal only; (false, false): both. */
    public void show(final boolean tagsOnly, final boolean coverOnly) {
        dialog = ProgressDialog.show(activity, null, activity.getString(R.string.saving_tags), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = file.getPath();
                try {
                    Mp3File mp3 = new Mp3File(file);
                    // A file without an ID3v2 tag gets a fresh v2.4 tag, so the edit still writes
                    // one.
                    ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
                    if (!coverOnly) {
                        tag.setArtist(tags[0]);
                        tag.setTitle(tags[1]);
                        tag.setAlbum(tags[2]);
                    }
                    if (!tagsOnly) tag.clearAlbumImage();
                    mp3.setId3v2Tag(tag);
                    // With tags {"Alpha Band", "First Light", "Dawn"} the target is "Alpha Band -
                    // First Light.mp3" in the same folder; a cover-only edit keeps the file's own
                    // name.
                    File target = coverOnly ? file : new File(file.getParentFile(), tags[0] + " - " + tags[1] + ".mp3");
                    // mp3agic writes to another file, which then takes the target's name.
                    File saved = new File(file.getParentFile(), file.getName() + ".tmp");
                    mp3.save(saved.getPath());
                    // The original goes first so that, when the target is the original itself, its
                    // name is free for the rename.
                    file.delete();
                    saved.renameTo(target);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA, target.getPath());
                    values.put(MediaStore.Audio.Media.TITLE, tags[1]);
                    values.put(MediaStore.Audio.Media.ARTIST, tags[0]);
                    values.put(MediaStore.Audio.Media.ALBUM, tags[2]);
                    // The row is matched by the path read at the start, which is why path is
                    // reassigned only after this update.
                    activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
                    path = target.getPath();
                } catch (Exception e) {
                    // path still holds the old file's path here, so the listener is called either
                    // way.
                    e.printStackTrace();
                }
                final String newPath = path;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTagsSaved(newPath);
                    }
                });
            }
        }).start();
    }
}
