/*
 * Main activity that hosts the content fragments and wires the navigation drawer fragment to its
 * layout and toggle. It swaps the content area when a drawer row is chosen or a search is
 * submitted. It keeps a reference to the playback service, and the service's flag bits decide
 * whether the drawer shows a player row. A file observer on the music folder recreates the folder
 * and purges its media-store rows if the folder itself is deleted. Back from any screen except a
 * visible player stops the service's pending handler work and finishes the activity.
 */
package app.downloads;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.moldovian.cocklebur.harmony.PlaybackService;
import com.moldovian.cocklebur.harmony.R;

import java.io.File;

public class ContextProvider extends Activity implements NavigationDrawer.NavigationDrawerCallbacks {

    /**
     * Bundle key for the playback queue, written in onSaveInstanceState and read in onCreate.
     */
    private final String extrasArraySaveKey = "extras_array_save";
    /**
     * Full music folder path, shared by the observer, the startup mkdirs and the media-store
     * cleanup.
     */
    private final String musicDirectory = Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER;

    public NavigationDrawer navigationDrawerFragment;
    public PlayerFragment playerFragment;

    private SearchView searchView;
    /**
     * Only DELETE_SELF is handled, which fires when the watched folder itself is removed; the
     * watch ends with the folder, so it starts again on the new one.
     */
    private FileObserver mediaDirObserver = new FileObserver(
            Environment.getExternalStorageDirectory() + StoragePaths.MUSIC_FOLDER) {
        @Override
        public void onEvent(int event, String file) {
            if (event == FileObserver.DELETE_SELF) {
                new File(musicDirectory).mkdirs();
                stopWatching();
                startWatching();
                // Deletes every audio row whose path starts with the folder path, using LIKE with
                // a trailing %. It then notifies the audio URI so lists that observe it reload.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{musicDirectory + "%"});
                getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
            }
        }
    };

    private PlaybackService musicService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The fragment is declared in activity_main, so it exists once setContentView returns; the
        // lines below fill in the fields it leaves null.
        navigationDrawerFragment = (NavigationDrawer)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the navigation drawer
        final NavigationDrawer drawer = navigationDrawerFragment;
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // drawer.getActivity() is this activity. drawerView is the fragment's container view,
        // which openDrawer and closeDrawer take as the drawer to move.
        drawer.drawerView = drawer.getActivity().findViewById(R.id.navigation_drawer);
        drawer.drawerLayout = drawerLayout;
        drawer.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        ActionBar actionBar = drawer.getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawer.drawerToggle = new DrawerToggle(drawer.getActivity(), drawer.drawerLayout) {
            @Override
            public final void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The callback can arrive after the fragment was removed, when getActivity() would
                // return null, so it returns early.
                if (!drawer.isAdded()) {
                    return;
                }
                drawer.getActivity().invalidateOptionsMenu();
            }

            @Override
            public final void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!drawer.isAdded()) {
                    return;
                }
                // The first opening marks the drawer as learned, both in memory and in
                // preferences, under the same key NavigationDrawer reads in onCreate.
                if (!drawer.userLearnedDrawer) {
                    drawer.userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(drawer.getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", true).apply();
                }
                // Forces onCreateOptionsMenu to run again for the new drawer state.
                drawer.getActivity().invalidateOptionsMenu();
            }
        };
        // Opens the drawer only on a first launch that is not a recreation.
        if (!drawer.userLearnedDrawer && !drawer.fromSavedInstanceState) {
            drawer.drawerLayout.openDrawer(drawer.drawerView);
        }
        // syncState is posted so it runs after the layout has restored its open or closed state,
        // keeping the indicator in step.
        drawer.drawerLayout.post(new Runnable() {
            @Override
            public final void run() {
                drawer.drawerToggle.syncState();
            }
        });
        drawer.drawerLayout.setDrawerListener(drawer.drawerToggle);

        // Creates the folder if needed, so the observer has an existing path to watch.
        File mediaDir = new File(musicDirectory);
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }

        musicService = PlaybackService.isAvailable() ? (PlaybackService) PlaybackService.getInstance(this) : null;
        if(musicService != null) {
            if(savedInstanceState != null && savedInstanceState.containsKey(extrasArraySaveKey)) {
                musicService.queue = savedInstanceState.getParcelableArrayList(extrasArraySaveKey);
            }

            boolean playing = (musicService.state & 4) == 4;
            boolean paused = (musicService.state & 8) == 8;

            if (playing && !paused && navigationDrawerFragment != null)
            {
                navigationDrawerFragment.populateDrawerItems(true);
            }
        }

        mediaDirObserver.startWatching();

        NetworkStatus.init(this);
    }

    @Override
    protected void onDestroy() {
        mediaDirObserver.stopWatching();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // Kept in a field so onOptionsItemSelected can expand the search view.
        searchView = (SearchView) MenuItemHelper.getActionView(item);
        searchView.setQueryHint(getResources().getString(R.string.hint_main_search));
        SearchView.OnQueryTextListener queryTextListener =
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // A submitted query opens a new SearchFragment for that text. Returning
                        // false leaves the SearchView's default submit handling in place.
                        replaceFragment(new SearchFragment(query));
                        searchView.setIconified(true);
                        searchView.setIconified(true);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                };
        searchView.setOnQueryTextListener(queryTextListener);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View contentView = findViewById(R.id.drawer_layout);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for every menu item, using the drawer layout's window token.
        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);

        switch (item.getItemId()) {
            case R.id.action_search:
                searchView.setIconified(false);
                return true;
            default:
                // Returning false lets the framework pass the item on to fragments, where
                // NavigationDrawer handles the home button.
                return false;
        }
    }

    @Override
    protected void onStart() {
        // Runs on every onStart; if the service is already running, it just receives the intent
        // again.
        Intent intent = new Intent(this, PlaybackService.class);
        startService(intent);

        super.onStart();
    }

    @Override
    protected void onResume() {
        // The service reference is refreshed when none is held, or when flag bit 4 is clear or bit
        // 8 is set. Otherwise, with bit 4 set and bit 8 clear, the drawer is rebuilt with the
        // player row.
        if(musicService == null || ((musicService.state & 4) == 0
                | (musicService.state & 8) == 8)) {
            if(PlaybackService.isAvailable())
                musicService = (PlaybackService) PlaybackService.getInstance(this);
        }
        else
        if(((musicService.state & 4) == 4
                && (musicService.state & 8) != 8)
                && navigationDrawerFragment != null)
            navigationDrawerFragment.populateDrawerItems(true);

        super.onResume();

        // Any exception from the refresh is ignored, so resuming still completes.
        try {
            NetworkStatus.refresh(this);
        }catch (Exception e){

        }
    }

    @Override
    public final void onNavigationDrawerItemSelected(int position) {
        // Positions follow the row order built in NavigationDrawer.populateDrawerItems.
        switch (position) {
            case 0:
                replaceFragment(new SearchFragment());
                break;
            case 1:
                replaceFragment(new DownloadsFragment());
                break;
            case 2:
                replaceFragment(new MusicFragment());
                break;
            case 3:
                // replaceFragment names back stack entries by simple class name, so the top
                // entry's name tells whether the player is already showing.
                FragmentManager.BackStackEntry topEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);

                String activeFragmentTag = topEntry.getName();

                // A new player screen opens only when one is not already on top, so repeated taps
                // do not stack copies.
                if (!activeFragmentTag.equals(PlayerFragment.class.getSimpleName())) {
                    Fragment fragment = new PlayerFragment();
                    Bundle args = new Bundle();

                    if(musicService == null)
                        musicService = (PlaybackService) PlaybackService.getInstance(this);

                    Song song = musicService.currentSong;

                    // The check is for the exact class. Only a plain DownloadItem is passed under
                    // key.selected.song; any other song leaves the player with null arguments.
                    if(song.getClass() == DownloadItem.class)
                        args.putParcelable("key.selected.song", (DownloadItem) song);
                    else
                        args = null;

                    fragment.setArguments(args);
                    replaceFragment(fragment);
                }

                break;
        }
    }

    public final void replaceFragment(Fragment newFragment) {
        // Each switch is tagged and added to the back stack under the fragment's simple class
        // name; onBackPressed and case 3 look fragments up by that name.
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, newFragment, newFragment.getClass().getSimpleName())
                .addToBackStack(newFragment.getClass().getSimpleName())
                .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back from a visible player pops one entry. From anywhere else, it clears the service's
        // queued handler messages, clears flag bit 2, dispatches a state change and finishes the
        // activity.
        Fragment playerFragment = getFragmentManager().findFragmentByTag(PlayerFragment.class.getSimpleName());
        if (playerFragment != null && playerFragment.isVisible())
            getFragmentManager().popBackStack();
        else {
            if(musicService != null) {
                musicService.handler.removeCallbacksAndMessages(null);
                musicService.state &= ~2;
                musicService.sendCommand(null, 6, 0, 0);
            }
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(musicService == null)
            musicService = (PlaybackService) PlaybackService.getInstance(this);

        // A null or empty queue is not saved. When flag bit 0x10 is set, originalQueue is stored
        // instead of queue.
        boolean hasQueue = musicService.queue != null
                && !musicService.queue.isEmpty();
        if(hasQueue) {
            outState.putParcelableArrayList(extrasArraySaveKey,
                    (musicService.state & 0x10) == 0x10 ? musicService.originalQueue : musicService.queue);
        }
	}

    public final void setNavigationDrawerEnabled(boolean enabled){
        NavigationDrawer drawer = navigationDrawerFragment;
        drawer.drawerToggle.setDrawerIndicatorEnabled(enabled);
        drawer.drawerLayout.setDrawerLockMode(enabled ? 0 : 1);
        // With enabled false, the fragment also stops taking part in the options menu, so the home
        // button no longer reaches the toggle through NavigationDrawer.onOptionsItemSelected.
        drawer.setHasOptionsMenu(enabled);
    }
}
