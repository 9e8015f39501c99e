/*
 * Hosts the download list and ties its refresh timer to the fragment's visible life. A new list is
 * built for each view and the timer is cancelled on pause. On resume, the drawer's row 1 is
 * checked and the progress task is scheduled again.
 */
package app.downloads;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;

public final class DownloadsFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstance) {
        downloadView = new DownloadListImpl(getActivity().getLayoutInflater());
        return downloadView.getContentView();
    }

    @Override
    public final void onPause() {
        downloadView.timer.cancel();
        super.onPause();
    }

    @Override
    public final void onResume() {
        ContextProvider contextProvider = ((ContextProvider) getActivity());
        if (contextProvider.navigationDrawerFragment != null) {
            NavigationDrawer drawer = contextProvider.navigationDrawerFragment;
            if (drawer.drawerListView != null) drawer.drawerListView.setItemChecked(1, true);
        }
        tryScheduleProgressTask(downloadView);
        super.onResume();
    }

    private void tryScheduleProgressTask(DownloadListView view) {
        try {
            // Scheduling on a cancelled Timer, or scheduling a task that was already scheduled,
            // throws IllegalStateException. Every resume after a pause therefore takes the catch
            // path, which builds a fresh Timer and ProgressTask and schedules them with the same
            // 100 ms delay and 1000 ms period.
            view.timer.schedule(view.refreshTask, 100, 1000);
        } catch (Exception exception) {
            Log.d(view.getClass().getName(), " appear problem: " + exception);
            view.timer = new Timer();
            view.refreshTask = view.new ProgressTask();
            view.timer.schedule(view.refreshTask, 100, 1000);
        }
    }

    private DownloadListImpl downloadView;

}
