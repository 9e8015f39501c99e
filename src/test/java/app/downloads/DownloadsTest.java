package app.downloads;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.stubs.Host;
import app.stubs.MusicServer;

import static org.junit.Assert.assertEquals;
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
        server = Host.install();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the player on the server's first song matching q, as the search panel does. */
    private View openPlayer(String q, String id) throws Exception {
        String[] f = new String(new URL(server.url() + "/search?q=" + q).openStream().readAllBytes(),
                StandardCharsets.UTF_8).trim().split("\t");
        SearchResult song = new SearchResult();
        song.id = id == null ? f[0] : id;
        song.artist = f[1];
        song.title = f[2];
        song.album = f[3];
        song.duration = Long.parseLong(f[4]);
        Bundle args = new Bundle();
        args.putParcelable("key.selected.song", song);
        PlayerFragment player = new PlayerFragment();
        player.setArguments(args);
        activity.replaceFragment(player);
        await(() -> player.getView() != null);
        return player.getView();
    }

    /** Answers every path with 500 of 1000 bytes, then after release the rest, except /cut. */
    private String slowServer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[500]);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            if (!exchange.getRequestURI().getPath().equals("/cut")) out.write(new byte[500]);
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void enqueue(String url, String title) {
        File file = new File(Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER + title + ".mp3");
        activity.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse(url))
                .setTitle(title).setDescription("Tester").setDestinationUri(Uri.fromFile(file)));
    }

    private View openDownloads() {
        ListView drawer = activity.navigationDrawerFragment.drawerListView;
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.main_fragment).getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Cursor downloads() {
        return activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
    }

    @Test
    public void downloadFromThePlayerLandsTaggedInTheLibrary() throws Exception {
        activity = Host.launch();
        View player = openPlayer("First", null);
        CheckBox cover = player.findViewById(R.id.isUseCover);
        await(() -> cover.isEnabled() && MediaSelection.getInstance(activity).isActive());
        player.findViewById(R.id.player_edit_tags).performClick();
        cover.performClick();
        player.findViewById(R.id.player_save_tags).performClick();
        player.findViewById(R.id.download).performClick();
        String name = "Alpha Band - First Light";
        await(() -> (activity.getString(R.string.download_finished) + " " + name).equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER + name + ".mp3");
        ID3v2 tag = new Mp3File(file).getId3v2Tag();
        assertEquals("First Light|Alpha Band|Dawn", tag.getTitle() + "|" + tag.getArtist() + "|" + tag.getAlbum());
        assertNull(tag.getAlbumImage());
        Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, DownloadItem.PROJECTION,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null);
        assertTrue(row.moveToFirst());
        assertEquals("First Light|Alpha Band|Dawn", row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3));
    }

    @Test
    public void noNetworkOrNoUrlStartsNothing() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Host.launch();
        View player = openPlayer("Night", "unknown");
        player.findViewById(R.id.download).performClick();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.search_message_no_internet)));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        NetworkStatus.refresh(activity);
        player.findViewById(R.id.download).performClick();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.error_retrieving_the_url)));
        assertEquals(0, downloads().getCount());
    }

    @Test
    public void downloadsScreenListsRunningDownloadsUntilTheyEnd() throws Exception {
        activity = Host.launch();
        String url = slowServer();
        View screen = openDownloads();
        ListView list = screen.findViewById(R.id.listView);
        TextView message = screen.findViewById(R.id.message_listview);
        String empty = activity.getString(R.string.downloads_empty);
        await(() -> message.getText().toString().equals(empty));
        enqueue(url + "/whole", "Whole");
        enqueue(url + "/cut", "Cut");
        await(() -> list.getChildCount() == 2 && message.getVisibility() == View.GONE
                && ((ProgressBar) list.getChildAt(1).findViewById(R.id.item_progress)).getProgress() == 50);
        assertEquals("Whole|Cut|Tester", text(list.getChildAt(0), R.id.item_title) + "|"
                + text(list.getChildAt(1), R.id.item_title) + "|" + text(list.getChildAt(1), R.id.item_description));
        release.countDown();
        await(() -> list.getChildCount() == 0 && message.getVisibility() == View.VISIBLE && message.getText().toString().equals(empty));
    }

    @Test
    public void cancelRemovesTheRowAndItsDownload() throws Exception {
        activity = Host.launch();
        String url = slowServer();
        ListView list = openDownloads().findViewById(R.id.listView);
        enqueue(url + "/whole", "Whole");
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, downloads().getCount());
        release.countDown();
    }
}
