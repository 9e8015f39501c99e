/*
 * Robolectric tests of the player screen and the MediaSelection it drives. setUp copies every
 * fixture in stubs/data into the music folder, scans each, launches the activity and loads the
 * media store rows ordered by path into library, whose order the tests expect to match the library
 * list rows. open clicks drawer row 2 and then a row's info box, and keeps the PlayerFragment
 * found in main_fragment. Tests then click controls, advance the looper's clock to let playback
 * run, and compare texts and icons with the service's current song, queue and state bits.
 */
package app.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.stubs.Host;
import app.stubs.MediaProvider;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final File dir = new File(Environment.getExternalStorageDirectory(), StoragePaths.MUSIC_FOLDER);
    private final ArrayList<DownloadItem> library = new ArrayList<>();
    private ContextProvider activity;
    private MediaSelection service;
    private PlayerFragment player;

    @Before
    public void setUp() throws Exception {
        Host.install();
        dir.mkdirs();
        File[] files = new File("stubs/data").listFiles();
        // listFiles gives no set order, so sorting fixes the copy and scan order.
        Arrays.sort(files);
        for (File mp3 : files) {
            File copy = new File(dir, mp3.getName());
            // REPLACE_EXISTING lets the copy succeed even when the file is already there.
            Files.copy(mp3.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MediaProvider.scan(copy);
        }
        activity = Host.launch();
        service = MediaSelection.getInstance(activity);
        // Ordering by Media.DATA sorts by path, which puts First Light at index 0 and Second Wind
        // at 1, as the tests below expect.
        Cursor cursor = activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                DownloadItem.PROJECTION, null, null, Media.DATA);
        while (cursor.moveToNext()) {
            DownloadItem song = new DownloadItem();
            song.load(cursor);
            library.add(song);
        }
        cursor.close();
    }

    /** As the user does: a drawer row, then a tap on the song's row of the library. */
    private void open(int row) {
        drawerRow(2);
        ((ListView) view(R.id.listView)).getChildAt(row).findViewById(R.id.item_box_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails the test if main_fragment holds anything other than the player.
        player = (PlayerFragment) activity.getFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private void drawerRow(int position) {
        ListView drawer = activity.navigationDrawerFragment.drawerListView;
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        // Reads the drawable resource an image was created from; used for the playpause, shuffle
        // and repeat icons.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Same polling as in the library tests: up to 100 rounds, 50 ms apart, idling the main
        // looper each time.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void playToEnd() {
        // Advances the clock by the song's remaining time plus 50 ms so its end is passed; a 2000
        // ms song at 500 ms idles 1550 ms.
        ShadowLooper.idleMainLooper(service.currentSong.getDuration() - service.getCurrentPosition() + 50, MILLISECONDS);
    }

    @Test
    public void playsTheSongItOpensOn() throws Exception {
        open(0);
        assertEquals("First Light", text(R.id.songName));
        assertEquals("Alpha Band", text(R.id.artistName));
        assertEquals(TimeFormatter.format(library.get(0).duration), text(R.id.trackTotalTime));
        // the file's own 32x32 picture, not the 200x200 placeholder
        assertEquals(32, ((BitmapDrawable) ((ImageView) view(R.id.albumCover)).getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.ic_media_pause, icon(R.id.playpause));
        // The low four bits must equal 7: the 1, 2 and 4 bits set and the 8 bit clear.
        assertEquals(7, service.state & 15);
        // One simulated second of playback must show as 0:01.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals("0:01", text(R.id.trackTime));
    }

    @Test
    public void controlsDriveTheService() {
        open(0);
        click(R.id.playpause);
        // Play/pause toggles: the first click sets the 8 bit and clears the 4 bit within mask 12,
        // showing the play icon; the second click reverses both.
        assertEquals(8, service.state & 12);
        assertEquals(R.drawable.ic_media_play, icon(R.id.playpause));
        click(R.id.playpause);
        assertEquals(4, service.state & 12);
        assertEquals(R.drawable.ic_media_pause, icon(R.id.playpause));
        click(R.id.stop);
        // Stop leaves only the 2 bit of 2, 4 and 8 set but keeps the same current song.
        assertEquals(2, service.state & 14);
        assertEquals(library.get(0), service.currentSong);
        click(R.id.next);
        assertEquals("Second Wind", text(R.id.songName));
        click(R.id.prev);
        assertEquals(library.get(0), service.currentSong);

        // Shuffle keeps the earlier list as originalQueue by reference and the current song at the
        // head of the new queue; turning it off restores that same list object.
        ArrayList<? extends Song> queue = service.queue;
        click(R.id.shuffle);
        assertEquals(0x10, service.state & 0x10);
        assertSame(queue, service.originalQueue);
        assertEquals(library.get(0), service.queue.get(0));
        assertEquals(R.drawable.ic_media_shuffle_on, icon(R.id.shuffle));
        click(R.id.shuffle);
        assertSame(queue, service.queue);

        // Called as a user change, with fromUser true, the track bar seeks to 1500 ms; the check
        // is at-least since playback may run on.
        player.onProgressChanged((SeekBar) view(R.id.progress_track), 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() >= 1500);
        SeekBar volume = (SeekBar) view(R.id.progress_volume);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar sets the music stream; the other way, a VOLUME_CHANGED_ACTION broadcast
        // carrying the new value must move the bar to 5.
        player.onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, volume.getProgress());

        // With repeat on, the song's end restarts the same song and it keeps playing; with repeat
        // off, the end moves on to library.get(1).
        click(R.id.repeat);
        assertEquals(R.drawable.ic_media_repeat_on, icon(R.id.repeat));
        playToEnd();
        assertEquals(library.get(0), service.currentSong);
        assertEquals(4, service.state & 12);
        click(R.id.repeat);
        playToEnd();
        assertEquals(library.get(1), service.currentSong);
        assertEquals("Second Wind", text(R.id.songName));
    }

    @Test
    public void lyricsShowAndHide() throws Exception {
        open(0);
        click(R.id.player_lyrics);
        assertEquals(View.VISIBLE, view(R.id.player_lyrics_frame).getVisibility());
        // The lyrics text may arrive later, so await polls for it; for the second song the view
        // must show the no-lyrics message naming artist and title.
        await(() -> text(R.id.player_lyrics_view).contains("First light on the hill"));
        click(R.id.player_lyrics);
        assertEquals(View.GONE, view(R.id.player_lyrics_frame).getVisibility());
        click(R.id.next);
        click(R.id.player_lyrics);
        await(() -> text(R.id.player_lyrics_view).equals("No lyrics found for Alpha Band - Second Wind"));
    }

    @Test
    public void tagEditingWritesTheFile() throws Exception {
        // Read before the edit because saving renames the file.
        String old = library.get(1).path;
        // the second open reloads the library: its rows are new copies of the queue's songs
        open(0);
        open(1);
        click(R.id.player_edit_tags);
        ((EditText) view(R.id.editTextTitle)).setText("Third Wave");
        ((EditText) view(R.id.editTextAlbum)).setText("");
        click(R.id.player_save_tags);
        // The dialog closing marks the end of the save; then the file must carry the name "Alpha
        // Band - Third Wave.mp3", the old path must be gone, and the service and the media row,
        // whose column 1 holds the title, must follow the new path.
        await(() -> !player.tagEditor.dialog.isShowing());
        File renamed = new File(dir, "Alpha Band - Third Wave.mp3");
        assertFalse(new File(old).exists());
        ID3v2 tag = new Mp3File(renamed).getId3v2Tag();
        assertEquals("Third Wave", tag.getTitle());
        assertEquals("unknown", tag.getAlbum());
        assertEquals(renamed.getPath(), service.currentSong.getPath());
        assertEquals(View.GONE, view(R.id.player_edit_tag_dialog).getVisibility());
        Cursor row = activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                DownloadItem.PROJECTION, Media.DATA + " = ?", new String[]{renamed.getPath()}, null);
        assertTrue(row.moveToFirst());
        assertEquals("Third Wave", row.getString(1));
        // the queue holds the edited song: next and previous move on from it
        click(R.id.next);
        assertEquals("Night Drive", text(R.id.songName));
        click(R.id.prev);
        assertEquals(renamed.getPath(), service.currentSong.getPath());
        assertEquals(4, service.state & 4);

        File first = new File(library.get(0).path);
        open(0);
        click(R.id.player_edit_tags);
        // Unticking isUseCover before saving must strip the album image from the first song's tag.
        view(R.id.isUseCover).performClick();
        click(R.id.player_save_tags);
        await(() -> !player.tagEditor.dialog.isShowing());
        assertNull(new Mp3File(first).getId3v2Tag().getAlbumImage());

        // a rename onto an existing file, also with the cover unticked
        long size = new File(dir, "Beta Crew - Night Drive.mp3").length();
        click(R.id.player_edit_tags);
        ((EditText) view(R.id.editTextArtist)).setText("Beta Crew");
        ((EditText) view(R.id.editTextTitle)).setText("Night Drive");
        click(R.id.player_save_tags);
        assertEquals(activity.getString(R.string.file_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(first.exists());
        assertEquals(size, new File(dir, "Beta Crew - Night Drive.mp3").length());
    }

    @Test
    public void keepsWorkingAfterEndBadFileAndReopen() throws Exception {
        open(2);
        // Reaching Night Drive's end leaves only the 2 bit of 2, 4 and 8 and the play icon; one
        // more click sets 2 and 4, so playback restarts.
        playToEnd();
        assertEquals(2, service.state & 14);
        assertEquals(R.drawable.ic_media_play, icon(R.id.playpause));
        click(R.id.playpause);
        assertEquals(6, service.state & 14);

        ShadowLooper.idleMainLooper(1, SECONDS);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back leaves the player, and drawer row 3 reopens it with the song still playing at or
        // past 1000 ms and playpause clickable.
        drawerRow(3);
        assertEquals("Night Drive", text(R.id.songName));
        assertEquals(R.drawable.ic_media_pause, icon(R.id.playpause));
        assertTrue(service.getCurrentPosition() >= 1000);
        assertTrue(view(R.id.playpause).isClickable());

        // a file that the library lists but that isn't an MP3
        File bad = new File(dir, "Broken - Song.mp3");
        Files.write(bad.toPath(), "not an mp3".getBytes());
        ContentValues values = new ContentValues();
        values.put(Media.DATA, bad.getPath());
        values.put(Media.TITLE, "Song");
        values.put(Media.ARTIST, "Broken");
        // The row is inserted straight into the media store so the list shows it; open(3) must
        // toast file_is_bad and keep the play icon, and next must still reach First Light with the
        // service active.
        activity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        open(3);
        assertEquals(activity.getString(R.string.file_is_bad), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_media_play, icon(R.id.playpause));
        click(R.id.next);
        assertEquals("First Light", text(R.id.songName));
        assertTrue(service.isActive());
    }
}
