/*
 * Fragment that shows the app's navigation list inside a drawer and reports the chosen row index
 * to its host activity through NavigationDrawerCallbacks. The host activity fills in drawerLayout,
 * drawerView and drawerToggle after the fragment is created. Until then, selectItem only records
 * the position and notifies the host. The selected position is saved across recreation, and
 * onCreate replays it so the host shows the matching screen again. The rows come from
 * populateDrawerItems, which the host calls again to add the player row.
 */
package app.downloads;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.moldovian.cocklebur.harmony.R;

import java.util.ArrayList;

public class NavigationDrawer extends Fragment {

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so selections are only
     * reported while the fragment is attached.
     */
    private NavigationDrawerCallbacks callbacks;
    public DrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public ListView drawerListView;
    public View drawerView;

    /**
     * Read from default preferences in onCreate. The host sets it and persists it the first time
     * the drawer opens, which stops the drawer from opening automatically on later launches.
     */
    public boolean userLearnedDrawer;

    /**
     * The host checks this so that a recreated fragment, for example after rotation, does not
     * force the drawer open again.
     */
    public boolean fromSavedInstanceState;
    /**
     * Row index of the current screen; the default 0 is the search row.
     */
    private int currentSelectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = preferences.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedInstanceState = true;
        }

        // At first creation neither the list nor the drawer exists yet, so this call only notifies
        // the host, which then shows the fragment for the restored or default row.
        selectItem(currentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home-button presses that the toggle
        // handles.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast holds only while the root of fragment_navigation_drawer is a ListView.
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Hide keyboard if currently visible on screen
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides a keyboard that may still be open, for example from the search view,
                // before switching screens.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                selectItem(position);
            }
        });

        populateDrawerItems(false);
        // Restores the check mark, since the selectItem call in onCreate ran before the list
        // existed.
        drawerListView.setItemChecked(currentSelectedPosition, true);

        return drawerListView;
    }

    /**
     * Builds a new adapter on every call. The row order fixes the positions the host switches on:
     * 0 search, 1 downloads, 2 library, and 3 player only when includePlayer is true. It must run
     * after onCreateView, because it writes to drawerListView.
     */
    public final void populateDrawerItems(boolean includePlayer){
        String libraryString = getActivity().getString(R.string.tab_library);
        String downloadsString = getActivity().getString(R.string.tab_downloads);
        String searchString = getActivity().getString(R.string.tab_search);
        String currentPlayerFragmentString = getActivity().getString(R.string.tab_now_plaing);

        ArrayList<DrawerItem> itemList = new ArrayList<>();
        itemList.add(new DrawerItem(R.drawable.navigation_search, searchString));
        itemList.add(new DrawerItem(R.drawable.navigation_downloads, downloadsString));
        itemList.add(new DrawerItem(R.drawable.navigaion_library, libraryString));

        if(includePlayer)
            itemList.add(new DrawerItem(R.drawable.navigation_player, currentPlayerFragmentString));

        DrawerAdapter adapter = new DrawerAdapter(getActivity(), itemList);
        // setAdapter clears the check mark: the shown screen's row is checked again.
        int checked = drawerListView.getCheckedItemPosition();
        drawerListView.setAdapter(adapter);
        drawerListView.setItemChecked(checked, true);
    }

    public final void setLocked(boolean locked) {
        drawerLayout.setDrawerLockMode(locked ? 1 : 0);
    }

    /**
     * Each step is skipped while its target is still null, so this is safe to call before the
     * views and the host wiring exist.
     */
    private void selectItem(int position) {
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, at attach time, instead of at the first
            // selection.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", currentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home-button press that opens or closes the drawer; other
        // items fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
