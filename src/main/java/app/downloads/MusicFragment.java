/*
 * Shows the local media list. Each new view builds a LocalMediaListView and returns its root, that
 * view's media observer is unregistered when the view is destroyed, and resuming checks row 2 of
 * the navigation drawer.
 */
package app.downloads;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class MusicFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        musicView = new LocalMediaListView(getActivity().getLayoutInflater());
        return musicView.rootView;
    }

    @Override
    public final void onDestroyView() {
        // A new list is made with each view, so the old one stops following media changes.
        getActivity().getContentResolver().unregisterContentObserver(musicView.observer);
        super.onDestroyView();
    }


    @Override
    public final void onResume() {
        // The hosting activity must be a ContextProvider. The drawer and its list view may be
        // absent, in which case nothing is checked.
        ContextProvider contextProvider = ((ContextProvider) getActivity());
        if (contextProvider.navigationDrawerFragment != null) {
            NavigationDrawer drawer = contextProvider.navigationDrawerFragment;
            if (drawer.drawerListView != null) drawer.drawerListView.setItemChecked(2, true);
        }
        super.onResume();
    }

    private LocalMediaListView musicView;
}
