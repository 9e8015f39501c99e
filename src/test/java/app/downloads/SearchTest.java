package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The activity launched for the current test; every helper looks its views up through it.
     */
    private ContextProvider activity;

    @Before
    public void setUp() {
        // Install runs before launch, so the server URL setting and the media provider already
        // exist when the activity is created.
        Host.install();
        activity = Host.launch();
    }

    /** Types the text in the panel's field and presses the keyboard's search key. */
    private void search(String text) {
        EditText field = (EditText) activity.findViewById(R.id.search_field);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Lets the main looper run until the answer of the server is shown. */
    private static void await(BooleanSupplier shown) throws InterruptedException {
        // Each of at most 100 rounds sleeps 20 ms of real time, then runs 50 ms of main-looper
        // time, so the wait gives up after about 2 s of wall time without failing; the caller's
        // assertion reports the mismatch.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.search_list);
    }

    private TextView message() {
        return (TextView) activity.findViewById(R.id.search_message);
    }

    /** The title, artist and duration of each row shown, one "title|artist|m:ss" per row. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        // Only child views, the rows laid out on screen, are read, not every adapter item.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.result_title)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.result_artist)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.result_duration)).getText()).append(';');
        }
        return rows.toString();
    }

    private void assertRows(String expected) throws InterruptedException {
        // await returns quietly on timeout, so this assertEquals is what fails and shows the rows
        // last seen.
        await(() -> rows().equals(expected));
        assertEquals(expected, rows());
    }

    private void assertMessage(int res) throws InterruptedException {
        await(() -> message().getText().toString().equals(activity.getString(res)));
        assertEquals(activity.getString(res), message().getText().toString());
        // A message replaces the list: the message is visible, the list is gone and its adapter
        // holds no rows.
        assertEquals(View.VISIBLE, message().getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(0, list().getCount());
    }

    @Test
    public void searchesFromActionBarAndField() throws Exception {
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.action_search).getActionView();
        // Passing true submits the query, as pressing search in the action bar would.
        searchView.setQuery("ALPHA", true);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // The action bar's query is copied into the panel's field.
        assertEquals("ALPHA", ((EditText) activity.findViewById(R.id.search_field)).getText().toString());
        assertRows("First Light|Alpha Band|0:02;Second Wind|Alpha Band|0:02;");

        // "nigh" is a substring of the title "Night Drive" only, so one row is expected.
        search("nigh");
        assertRows("Night Drive|Beta Crew|0:03;");
    }

    @Test
    public void showsMessagesInsteadOfRows() throws Exception {
        search("alpha");
        assertRows("First Light|Alpha Band|0:02;Second Wind|Alpha Band|0:02;");
        // A query of only spaces gives the empty-query message, not a server search.
        search("  ");
        assertMessage(R.string.search_message_empty);
        search("nothing like it");
        assertMessage(R.string.search_message_no_results);

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without active network info, the app sees no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        // the user leaves the app and comes back offline: the activity pauses and resumes
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        search("alpha");
        assertMessage(R.string.search_message_no_internet);
    }

    @Test
    public void tapOnResultPlaysItFromServer() throws Exception {
        search("Alpha Band");
        assertRows("First Light|Alpha Band|0:02;Second Wind|Alpha Band|0:02;");
        NetworkStatus adapter = (NetworkStatus) list().getAdapter();
        // Position 1 with id 1 taps the second row, "Second Wind".
        list().performItemClick(list().getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        MediaSelection service = MediaSelection.getInstance(activity);
        // The queue equals the shown results, while assertNotSame shows it holds distinct objects
        // rather than the adapter's own items.
        assertEquals(adapter.getItems(), service.queue);
        assertNotSame(adapter.getItem(0), service.queue.get(0));
        ListView drawer = activity.navigationDrawerFragment.drawerListView;
        // Row 3 of the drawer now carries the now-playing title.
        assertEquals(activity.getString(R.string.tab_now_plaing), ((DrawerItem) drawer.getAdapter().getItem(3)).title);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof PlayerFragment);
        assertEquals("Second Wind", ((TextView) activity.findViewById(R.id.songName)).getText().toString());
        assertEquals(adapter.getItem(1), service.currentSong);
        // The song plays from the stream URL that the server's /url endpoint returns, under the
        // server's own address.
        assertTrue(((OnlineSong) service.currentSong).url.startsWith(Host.install().url() + "/song?id="));
        assertEquals(4, service.state & 4);

        // back to the results, another search of as many rows: its songs become the queue
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // "IG" is matched case-insensitively: "Light" and "Night" contain "ig", so two rows come
        // back, as many as the earlier search.
        search("IG");
        assertRows("First Light|Alpha Band|0:02;Night Drive|Beta Crew|0:03;");
        adapter = (NetworkStatus) list().getAdapter();
        list().performItemClick(list().getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(adapter.getItems(), service.queue);
        assertEquals(adapter.getItem(1), service.currentSong);
        ImageView cover = (ImageView) activity.findViewById(R.id.albumCover);
        // the server's 32x32 picture, not the 200x200 placeholder
        await(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 32);
        assertEquals(32, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
    }

    /** Downloads, then Search again, from the drawer's rows. */
    private void leaveAndComeBack() {
        ListView drawer = activity.navigationDrawerFragment.drawerListView;
        // The loop counts down, clicking drawer row 1 and then row 0.
        for (int row = 1; row >= 0; row--) {
            drawer.performItemClick(drawer.getChildAt(row), row, row);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void comingBackShowsSavedResultsOrMessage() throws Exception {
        search("a");
        // "a" occurs in the artist or title of three songs.
        await(() -> list().getCount() == 3);
        list().setSelection(2);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        int scrolled = list().getFirstVisiblePosition();
        assertTrue(scrolled > 0);
        leaveAndComeBack();
        assertEquals("a", ((EditText) activity.findViewById(R.id.search_field)).getText().toString());
        assertEquals(3, list().getCount());
        // The scroll position is restored along with the query and the rows.
        assertEquals(scrolled, list().getFirstVisiblePosition());

        search("zz");
        assertMessage(R.string.search_message_no_results);
        leaveAndComeBack();
        assertEquals("zz", ((EditText) activity.findViewById(R.id.search_field)).getText().toString());
        assertMessage(R.string.search_message_no_results);
    }
}
