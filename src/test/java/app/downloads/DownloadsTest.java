/*
 * Robolectric tests that drive the app through its own views: a launched ContextProvider searches
 * the MusicServer from Host.install, plays a result, downloads it, then reads DownloadManager
 * rows, toasts, the saved file's ID3 tags and its MediaStore row. Work from background threads
 * reaches the main looper, so every wait goes through await, which idles that looper between
 * polls. The release latch is shared with the slowServer handlers and holds back the second half
 * of their song bodies until a test counts it down.
 */
package app.downloads;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.stubs.Host;
import app.stubs.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private MusicServer server;
    private ContextProvider activity;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        // A fresh server for each test; download switches the app back to its url() after using
        // another address.
        server = Host.install();
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and running 50 ms of main-looper work each round,
     * about five seconds in all; the final assertTrue fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types q in the search panel's field, searches and taps result i: the player opens and plays it. */
    private View openPlayer(String q, int i) throws Exception {
        ListView results = activity.findViewById(R.id.search_list);
        // Kept by reference, so the wait below can tell a newly built result list from the one
        // shown before.
        Object shown = ((NetworkStatus) results.getAdapter()).getItems();
        EditText field = activity.findViewById(R.id.search_field);
        field.setText(q);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // not the results of an earlier search, which the panel shows again at first
        await(() -> ((NetworkStatus) results.getAdapter()).getItems() != shown && results.getChildCount() > i);
        results.performItemClick(results.getChildAt(i), i, i);
        // isActive reads state bit 4, which is set once MediaPlayer has prepared and started the
        // song.
        await(() -> MediaSelection.getInstance(activity).isActive());
        return activity.getFragmentManager().findFragmentById(R.id.main_fragment).getView();
    }

    private void setServer(String url) {
        // commit writes synchronously, so the next ServerConfig.getUrl, which reads "server_url"
        // on every call, already sees the new address.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("server_url", url).commit();
    }

    /**
     * Pauses the song, so that it stays the current one, and presses Download with the URL lookup
     * answered by the server at url, until DownloadManager holds count downloads.
     */
    private void download(View player, String url, int count) throws Exception {
        player.findViewById(R.id.playpause).performClick();
        setServer(url);
        player.findViewById(R.id.download).performClick();
        await(() -> downloads().getCount() == count);
        // Later searches and URL lookups go back to the test's own server.
        setServer(server.url());
    }

    /** A server whose /url?id=N answers its /song?id=N: 500 of 1000 bytes, then after release the rest (id 1: never). */
    private String slowServer() throws Exception {
        // Port 0 lets the system pick a free port, read back just below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps /song handlers that block on the latch from holding up /url and the
        // other /song requests.
        http.setExecutor(Executors.newCachedThreadPool());
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/url", exchange -> {
            // Answers with this server's /song URL carrying the same query, so the app downloads
            // the id it asked about.
            byte[] body = (url + "/song?" + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.createContext("/song", exchange -> {
            // Announcing 1000 bytes and flushing 500 lets the download sit at 50 percent, which
            // the downloads screen shows on its progress bar.
            exchange.sendResponseHeaders(200, 1000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[500]);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            // For id 1 the exchange closes after 500 of the 1000 announced bytes, so its body ends
            // short.
            if (!exchange.getRequestURI().getQuery().equals("id=1")) out.write(new byte[500]);
            exchange.close();
        });
        http.start();
        return url;
    }

    private View openDownloads() {
        ListView drawer = activity.navigationDrawerFragment.drawerListView;
        // Index 1 of the navigation drawer opens the downloads screen; idling runs the fragment
        // change before its view is read.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.main_fragment).getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Cursor downloads() {
        // An empty Query matches every download, so getCount is the total that DownloadManager
        // holds.
        return activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
    }

    @Test
    public void downloadFromThePlayerLandsTaggedInTheLibrary() throws Exception {
        activity = Host.launch();
        View player = openPlayer("First", 0);
        CheckBox cover = player.findViewById(R.id.isUseCover);
        await(cover::isEnabled);
        player.findViewById(R.id.player_edit_tags).performClick();
        // This click on the cover box, made between editing and saving the tags, is what leaves
        // the saved file without an album image below.
        cover.performClick();
        player.findViewById(R.id.player_save_tags).performClick();
        player.findViewById(R.id.download).performClick();
        String name = "Alpha Band - First Light";
        // The finish toast names the download "Artist - Title", the same name the file is looked
        // up by below.
        await(() -> (activity.getString(R.string.download_finished) + " " + name).equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER + name + ".mp3");
        ID3v2 tag = new Mp3File(file).getId3v2Tag();
        assertEquals("First Light|Alpha Band|Dawn", tag.getTitle() + "|" + tag.getArtist() + "|" + tag.getAlbum());
        assertNull(tag.getAlbumImage());
        // Columns 1 to 3 of DownloadItem.PROJECTION are read as title, artist and album and must
        // match the ID3 values.
        Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, DownloadItem.PROJECTION,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null);
        assertTrue(row.moveToFirst());
        assertEquals("First Light|Alpha Band|Dawn", row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3));
    }

    @Test
    public void noNetworkAtThePressOrNoUrlStartsNothing() throws Exception {
        activity = Host.launch();
        View player = openPlayer("Night", 0);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The toast is checked without await, so the refusal happens on the click itself.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        player.findViewById(R.id.download).performClick();
        assertEquals(activity.getString(R.string.search_message_no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Sends the URL lookup under a /none path; the test expects the URL error toast and no
        // download from it.
        setServer(server.url() + "/none");
        player.findViewById(R.id.download).performClick();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.error_retrieving_the_url)));
        assertEquals(0, downloads().getCount());
    }

    @Test
    public void downloadsScreenShowsRunningDownloadsCancelsAndDropsThemWhenTheyEnd() throws Exception {
        activity = Host.launch();
        String slow = slowServer();
        View player = openPlayer("a", 0);
        // Three songs are paused and downloaded in turn from slowServer, next moving to the
        // following result each time, and all three stay running with half their bytes.
        download(player, slow, 1);
        for (int count = 2; count <= 3; count++) {
            player.findViewById(R.id.next).performClick();
            await(() -> MediaSelection.getInstance(activity).isActive());
            download(player, slow, count);
        }
        View screen = openDownloads();
        ListView list = screen.findViewById(R.id.listView);
        TextView message = screen.findViewById(R.id.message_listview);
        await(() -> list.getChildCount() == 3 && message.getVisibility() == View.GONE
                && ((ProgressBar) list.getChildAt(2).findViewById(R.id.item_progress)).getProgress() == 50);
        assertEquals("First Light|Second Wind|Night Drive|Beta Crew", text(list.getChildAt(0), R.id.item_title) + "|"
                + text(list.getChildAt(1), R.id.item_title) + "|" + text(list.getChildAt(2), R.id.item_title)
                + "|" + text(list.getChildAt(2), R.id.item_description));

        // the running Night Drive is cancelled through its DownloadManager row
        list.getChildAt(2).findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper();
        // The adapter and DownloadManager drop the cancelled row at once, before any download has
        // ended.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, downloads().getCount());

        // First Light completes, Second Wind is cut short: both rows go
        release.countDown();
        String empty = activity.getString(R.string.downloads_empty);
        await(() -> list.getChildCount() == 0 && message.getVisibility() == View.VISIBLE && message.getText().toString().equals(empty));
        String finished = activity.getString(R.string.download_finished) + " ";
        await(() -> ShadowToast.showedToast(finished + "Alpha Band - First Light"));
        // Only the completed download announces itself; the cancelled Night Drive neither toasts
        // nor leaves a file in MUSIC_FOLDER.
        assertFalse(ShadowToast.showedToast(finished + "Beta Crew - Night Drive"));
        assertFalse(new File(Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER + "Beta Crew - Night Drive.mp3").exists());
    }
}
