/*
 * Stand-in: puts the host pieces that Robolectric lacks in place, for the start and the tests
 * alike: the music server on loopback (and the app's server setting pointing at it), the media
 * provider, MediaPlayer's media info, and launches the app as Android would. The DownloadManager
 * and FileObserver stand-ins are shadows named in src/test/resources/robolectric.properties.
 */
package app.stubs;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.moldovian.cocklebur.harmony.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.downloads.ContextProvider;

public final class Host {

    private static MusicServer server;

    private Host() {
    }

    /** Starts the music server once and puts every host stand-in in place for this run. */
    public static MusicServer install() {
        if (server == null) server = MusicServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.url()).commit();
        MediaProvider.install();
        MediaInfo.install();
        return server;
    }

    /** Creates PlaybackService as Android does for a started service, then the launcher activity. */
    public static ContextProvider launch() {
        Robolectric.buildService(PlaybackService.class, new Intent()).create().startCommand(0, 1);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.getComponentName());
        return Robolectric.buildActivity(ContextProvider.class, intent).setup().get();
    }
}
