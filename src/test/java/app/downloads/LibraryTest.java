/*
 * Robolectric tests of the library list, reached through drawer row 2 as a user would. add copies
 * a fixture from stubs/data into a folder and scans it; the tests then watch the list rows, the
 * empty message, the play icons and the shared MediaSelection's queue, current song and state
 * bits. Results that may arrive later are waited for with await, which polls a condition while
 * idling the looper, and rows counts media store rows under a path prefix so deletions can be
 * checked there too. The activity field is launched once per test and reused by openLibrary.
 */
package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.stubs.Host;
import app.stubs.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static final String FIRST = "Alpha Band - First Light.mp3";
    private static final String SECOND = "Alpha Band - Second Wind.mp3";
    private File music;
    private ContextProvider activity;

    @Before
    public void setUp() {
        Host.install();
        // The music folder path is built by appending StoragePaths.MUSIC_FOLDER to the external
        // storage path as a string.
        music = new File(Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER);
    }

    private static File add(File folder, String name) throws Exception {
        // mkdirs lets the folder be missing beforehand; Files.copy without options fails if the
        // file exists, so each name is added once per folder per test.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.copy(new File("stubs/data", name).toPath(), file.toPath());
        MediaProvider.scan(file);
        return file;
    }

    /** Library from the drawer, as the user opens it. */
    private ListView openLibrary() {
        // Launches only on the first call; later calls reuse the activity and click drawer row 2
        // again, which gives a freshly loaded list.
        if (activity == null) activity = Host.launch();
        idle();
        ListView drawer = activity.navigationDrawerFragment.drawerListView;
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        idle();
        return (ListView) activity.findViewById(R.id.listView);
    }

    private static void idle() {
        // Runs main looper tasks due within 100 ms of simulated time, so short delayed posts run
        // too, not only those due now.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static View row(ListView list, int position, int id) {
        return list.getChildAt(position).findViewById(id);
    }

    private static int icon(ListView list, int position) {
        // Reads the drawable resource the play button was created from, to tell the play icon from
        // the pause icon.
        return shadowOf(((ImageButton) row(list, position, R.id.item_play)).getDrawable()).getCreatedFromResId();
    }

    private TextView message() {
        return (TextView) activity.findViewById(R.id.message_listview);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 s of real time, idling the main looper each
        // round so work posted back from other threads is handled; the final assertion fails the
        // test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int rows(String pathPrefix) {
        // The LIKE pattern is the prefix plus %, so it matches every row whose DATA path starts
        // with the prefix; try-with-resources closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{pathPrefix + "%"}, null)) {
            return cursor.getCount();
        }
    }

    private MediaSelection selection() {
        return MediaSelection.getInstance(activity);
    }

    @Test
    public void listsTheSongsUnderTheFoldersAndReloads() throws Exception {
        ListView list = openLibrary();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, message().getVisibility());
        assertEquals(activity.getString(R.string.library_empty), message().getText().toString());

        // the first folder holds none yet: the second folder's song still shows
        add(new File(Environment.getExternalStorageDirectory(), "MusicDownloader"), "Beta Crew - Night Drive.mp3");
        // No reload is triggered here: one idle after the scan must be enough for the count to
        // change, so the list has to react to the media change by itself.
        idle();
        assertEquals(1, list.getCount());
        add(music, FIRST);
        idle();
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, message().getVisibility());
        // First Light sorts ahead of Night Drive, and the fixture's duration shows as 0:02.
        assertEquals("First Light", ((TextView) row(list, 0, R.id.item_title)).getText().toString());
        assertEquals("Alpha Band", ((TextView) row(list, 0, R.id.item_artist)).getText().toString());
        assertEquals("0:02", ((TextView) row(list, 0, R.id.item_duration)).getText().toString());
        assertEquals("Night Drive", ((TextView) row(list, 1, R.id.item_title)).getText().toString());

        // a reload marks the song that plays, and no paused one
        row(list, 1, R.id.item_play).performClick();
        idle();
        // The reload must mark the playing song: pause icon on row 1, play icon on row 0.
        list = openLibrary();
        assertEquals(R.drawable.play_white, icon(list, 0));
        assertEquals(R.drawable.pause_white, icon(list, 1));
        // A second click on the same button pauses; the 8 bit of state is then set and a reload
        // shows row 1 with the play icon.
        row(list, 1, R.id.item_play).performClick();
        idle();
        assertEquals(8, selection().state & 8);
        list = openLibrary();
        assertEquals(R.drawable.play_white, icon(list, 1));
        // only the shown list follows the media rows
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void tappingARowOpensThePlayerAndItsButtonPlaysInPlace() throws Exception {
        add(music, FIRST);
        File second = add(music, SECOND);
        ListView list = openLibrary();
        // Tapping the info box, unlike the play button, makes the adapter's items the queue, shows
        // the player, makes row 0 the current song and sets the 4 bit.
        row(list, 0, R.id.item_box_info).performClick();
        idle();
        assertEquals(((MediaAdapter) list.getAdapter()).getItems(), selection().queue);
        assertTrue(activity.getFragmentManager().findFragmentByTag("PlayerFragment").isVisible());
        assertEquals(list.getItemAtPosition(0), selection().currentSong);
        assertEquals(4, selection().state & 4);
        ListView drawer = activity.navigationDrawerFragment.drawerListView;
        // Playing also adds a fourth drawer row titled with the tab_now_plaing string.
        assertEquals(activity.getString(R.string.tab_now_plaing), ((DrawerItem) drawer.getAdapter().getItem(3)).title);

        activity.onBackPressed();
        idle();
        list = (ListView) activity.findViewById(R.id.listView);
        // Back returns to the library, where row 1's play button switches the current song in
        // place and swaps the icons.
        row(list, 1, R.id.item_play).performClick();
        idle();
        assertEquals(list.getItemAtPosition(1), selection().currentSong);
        assertEquals(4, selection().state & 4);
        assertEquals(R.drawable.pause_white, icon(list, 1));
        assertEquals(R.drawable.play_white, icon(list, 0));

        // the library changes to as many other songs: they become the queue
        assertTrue(second.delete());
        // Removes the file and its media row directly, then adds a different song, so the list
        // keeps two rows with other contents.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{second.getPath()});
        add(music, "Beta Crew - Night Drive.mp3");
        idle();
        // Playing after the change must take the new adapter items as the queue, so Night Drive
        // plays rather than the deleted song.
        row(list, 1, R.id.item_play).performClick();
        idle();
        assertEquals(((MediaAdapter) list.getAdapter()).getItems(), selection().queue);
        assertEquals("Night Drive", selection().currentSong.getTitle());
    }

    @Test
    public void deletingFromTheMenuDropsTheSongEverywhere() throws Exception {
        File first = add(music, FIRST);
        add(music, SECOND);
        ListView list = openLibrary();
        row(list, 0, R.id.item_play).performClick();
        idle();

        // Deletes row 0, the song that plays; await covers the file and media row being removed
        // after the click returns.
        delete(list, 0);
        await(() -> !first.exists() && rows(first.getPath()) == 0);
        // One row remains, the queue shrinks to it, it becomes the current song and the 4 bit
        // stays set, so playback moves on to it.
        assertEquals(1, list.getCount());
        assertEquals(1, selection().queue.size());
        assertEquals(list.getItemAtPosition(0), selection().currentSong);
        assertEquals(4, selection().state & 4);

        // Deleting the last song empties the queue, clears both the 2 and 4 bits and brings back
        // the empty message.
        delete(list, 0);
        await(() -> rows(music.getPath()) == 0);
        assertEquals(0, list.getCount());
        assertTrue(selection().queue.isEmpty());
        assertEquals(0, selection().state & 6);
        assertEquals(View.VISIBLE, message().getVisibility());
        assertEquals(activity.getString(R.string.library_empty), message().getText().toString());
    }

    private static void delete(ListView list, int position) {
        // A long click on the info box opens the popup; ShadowPopupMenu returns the latest one,
        // and its listener is called directly with item 0 instead of clicking the menu.
        assertTrue(row(list, position, R.id.item_box_info).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        idle();
    }

    @Test
    public void deletingTheMusicFolderPurgesItsSongs() throws Exception {
        add(music, FIRST);
        // SECOND sits in the music folder's parent, outside the folder that is deleted, so it must
        // survive.
        add(music.getParentFile(), SECOND);
        ListView list = openLibrary();
        assertEquals(2, list.getCount());

        // The test only removes the files and the folder, leaving the media store untouched, so
        // the purge of stale rows must come from the app.
        for (File file : music.listFiles()) file.delete();
        assertTrue(music.delete());
        // The folder must be recreated, its media rows purged and the list down to one row,
        // without FIRST coming back.
        await(() -> music.isDirectory() && rows(music.getPath()) == 0 && list.getCount() == 1);
        assertFalse(new File(music, FIRST).exists());
        assertEquals("Second Wind", ((DownloadItem) list.getItemAtPosition(0)).getTitle());
    }
}
