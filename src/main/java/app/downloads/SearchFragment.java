/*
 * Hosts the search panel and saves its state into the SearchState singleton when paused. A query
 * given to the constructor is searched once, when the view is built. On pause it stores the search
 * text, the results, either the scroll position or the message text, the request, and, for some
 * modes, the filter and selections. Resume only checks row 0 of the drawer.
 */
package app.downloads;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class SearchFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstance) {
        searchView = new SearchPanel(getActivity().getLayoutInflater());

        if (searchQuery != null) {
            searchView.setExtraSearch(searchQuery);
            searchView.setSearchField(searchQuery);
            searchView.search();
            // Cleared so that a later rebuild of the view does not repeat the search.
            searchQuery = null;
        }
        return searchView.getView();
    }

    @Override
    public final void onPause() {
        BaseSearchPanel panel = searchView;
        SearchState state = SearchState.getInstance();
        state.searchText = panel.searchField.getText().toString();
        state.items = panel.adapter.getItems();
        // With results, the scroll position is saved; with none, the message shown in their place
        // is saved instead.
        if (state.items != null && !state.items.isEmpty()) {
            state.scrollPosition = panel.listView.getFirstVisiblePosition();
        } else {
            state.messageText = panel.messageView.getText().toString();
        }
        if (panel != null) {
            state.request = panel.request;
        }
        // Modes 0 and 2048 save no filter or selection. The filter and the primary selection are
        // stored only while still null, so the first saved values survive later pauses, while
        // detail and the secondary selection are overwritten each time.
        if (state.searchMode.intValue() != 0 && state.searchMode.intValue() != 2048) {
            if (state.filter == null) {
                state.filter = panel.filter;
            }
            if (state.hasMode(1)) {
                if (state.selection == null) {
                    state.selection = panel.selection;
                }
                state.detail = panel.detail;
            } else if (state.hasMode(32)) {
                state.secondarySelection = panel.secondarySelection;
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        ContextProvider contextProvider = ((ContextProvider) getActivity());
        if (contextProvider.navigationDrawerFragment != null) {
            NavigationDrawer drawer = contextProvider.navigationDrawerFragment;
            if (drawer.drawerListView != null) drawer.drawerListView.setItemChecked(0, true);
        }
        super.onResume();
    }

    public SearchFragment(String query) {
        this.searchQuery = query;
    }

    public SearchFragment() {
    }

    private String searchQuery;
    private SearchPanel searchView;
}
