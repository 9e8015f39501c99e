/*
 * Robolectric tests of the navigation drawer. Each test launches the activity through Host, drains
 * the main looper with idle, and clicks drawer rows through clickRow, which also checks that the
 * clicked row became the checked, activated one. The fragment in main_fragment tells which screen
 * is shown. showPlayer chains these steps: it puts one song in the music folder, starts it from
 * the library, expects a fourth drawer row, and opens the player from it.
 */
package app.downloads;

import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.moldovian.cocklebur.harmony.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.stubs.Host;
import app.stubs.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        Host.install();
    }

    private static ContextProvider launch() {
        // Idles right after launching so posted fragment transactions and drawer setup have run
        // before any view is read.
        ContextProvider activity = Host.launch();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(ContextProvider activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static void clickRow(ContextProvider activity, int position) {
        ListView list = activity.navigationDrawerFragment.drawerListView;
        // The row's own child view is passed, with the position as both position and id; the
        // assertions then prove the list's checked row moved there and the row is drawn activated.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        assertEquals(position, list.getCheckedItemPosition());
        assertTrue(list.getChildAt(position).isActivated());
    }

    /** Plays a library song with its row's button, then opens the player from the Now playing row. */
    private static void showPlayer(ContextProvider activity) throws Exception {
        File song = new File(Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER, "Beta Crew - Night Drive.mp3");
        // The fixture in stubs/data must have the same name, and Files.copy without options throws
        // if the target exists, so this helper can run once per test.
        Files.copy(new File("stubs/data", song.getName()).toPath(), song.toPath());
        MediaProvider.scan(song);
        // Drawer row 2 opens the library; the first list row's play button starts the song, after
        // which the drawer must grow from 3 to 4 rows while row 2 stays checked.
        clickRow(activity, 2);
        ((ListView) activity.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_play).performClick();
        idle();
        ListView list = activity.navigationDrawerFragment.drawerListView;
        assertEquals(4, list.getCount());
        assertEquals(2, list.getCheckedItemPosition());
        clickRow(activity, 3);
        assertTrue(shown(activity) instanceof PlayerFragment);
    }

    @Test
    public void launchShowsSearchAndOpensTheDrawerOnTheFirstLaunchOnly() {
        ContextProvider activity = launch();
        assertTrue(shown(activity) instanceof SearchFragment);
        // The first launch must already have created the music folder, opened the drawer at the
        // left edge and stored navigation_drawer_learned.
        assertTrue(new File(Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER).isDirectory());
        View drawer = activity.findViewById(R.id.navigation_drawer);
        assertTrue(DrawerLayout.isDrawerOpen(drawer) && drawer.isShown());
        assertEquals(0, drawer.getLeft());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("navigation_drawer_learned", false));

        // A second launch in the same test sees the stored preference, so the drawer starts closed
        // and lies wholly off-screen to the left, with its right edge at or below 0.
        drawer = launch().findViewById(R.id.navigation_drawer);
        assertFalse(DrawerLayout.isDrawerOpen(drawer));
        assertTrue(drawer.getRight() <= 0);
    }

    @Test
    public void rowsSwitchScreensAndHomeTogglesTheDrawer() throws Exception {
        ContextProvider activity = launch();
        View drawer = activity.findViewById(R.id.navigation_drawer);
        assertEquals(3, activity.navigationDrawerFragment.drawerListView.getCount());
        clickRow(activity, 1);
        assertTrue(shown(activity) instanceof DownloadsFragment);
        assertFalse(DrawerLayout.isDrawerOpen(drawer));

        // The home item toggles the drawer: one click opens it, the next closes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(DrawerLayout.isDrawerOpen(drawer));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertFalse(DrawerLayout.isDrawerOpen(drawer));

        clickRow(activity, 2);
        assertTrue(shown(activity) instanceof MusicFragment);
        clickRow(activity, 0);
        assertTrue(shown(activity) instanceof SearchFragment);
        showPlayer(activity);

        // a rotation keeps the player, with the drawer locked, and the Now playing row
        activity.recreate();
        idle();
        // recreate replaces the activity instance, so the old reference is stale; the new instance
        // is read from the shadow's controller field by reflection.
        activity = ((ActivityController<ContextProvider>) ReflectionHelpers.getField(shadowOf(activity), "controller")).get();
        assertEquals(4, activity.navigationDrawerFragment.drawerListView.getCount());
        // After recreation home must not open the drawer, and main_fragment reports MusicFragment.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertFalse(DrawerLayout.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
        assertTrue(shown(activity) instanceof MusicFragment);
    }

    @Test
    public void backPopsTheVisiblePlayerElseClearsPendingWorkAndFinishes() throws Exception {
        ContextProvider activity = launch();
        showPlayer(activity);
        // The first back press only pops the player: the activity keeps running and MusicFragment
        // is shown again.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(shown(activity) instanceof MusicFragment);

        // A one-element array lets the anonymous Runnable record that it ran, since captured
        // locals must be effectively final.
        final boolean[] ran = {false};
        MediaSelection.getInstance(activity).handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        }, 500);
        // With no player left to pop, back must finish the activity and drop the callback posted
        // 500 ms ahead on the MediaSelection handler, which idling a full second would otherwise
        // run.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ran[0]);
        assertTrue(activity.isFinishing());
    }
}
