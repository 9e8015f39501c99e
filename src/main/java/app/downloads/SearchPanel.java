/*
 * Search results panel built on BaseSearchPanel, with rows that are not selectable and no header.
 * Tapping a result loads all the results into the playback service queue and opens a player screen
 * for that song. The panel's context is cast to ContextProvider, which is used to add the player
 * row to the drawer and to switch fragments.
 */
package app.downloads;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.moldovian.cocklebur.harmony.PlaybackService;
import com.moldovian.cocklebur.harmony.R;

import java.util.ArrayList;

/**
 * Responsible for creating search view
 */
public final class SearchPanel extends BaseSearchPanel {

    private PlaybackService playbackService;

    @Override
    protected final NetworkStatus createAdapter() {
        return new NetworkStatus();
    }

    public SearchPanel(LayoutInflater inflater){
        super(inflater);
    }

    @Override
    protected final boolean isSelectable() {
        return false;
    }

    @Override
    protected final ServerConfig createHeaderAdapter() {
        return new ServerConfig();
    }

    @Override
    protected final boolean isHeaderEnabled() {
        return false;
    }

    @Override
    public final View createView(){
        View view = super.createView();
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        return view;
    }

    @Override
    public final void attachToActivity(){
        super.attachToActivity();
        // Any failure from NetworkStatus.init is ignored, so attaching still succeeds.
        try {
            NetworkStatus.init((Activity) getContext());
        } catch (Exception e) {
            //Ignore
        }
    }

    @Override
    protected final void onItemClick(View view, int position) {
        if(playbackService == null)
            playbackService = (PlaybackService) PlaybackService.getInstance(getContext());

        // The queue is replaced unless it already holds these results (hasSelection for SearchResult
        // and the row count, and equal songs), so tapping another row of the same results keeps the
        // queue. Each song is copied, and a song whose copy fails is left out.
        if(!playbackService.hasSelection(SearchResult.class, adapter.getCount())
                || !playbackService.queue.equals(adapter.getItems())) {
            ArrayList<Song> queue = new ArrayList<Song>();
            for (Song song : adapter.getItems()) {
                try {
                    queue.add(song.copy());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }

            playbackService.queue = queue;
        }

        Bundle bundle = new Bundle();
        try {
            // The player gets a parcelable copy of the tapped row under key.selected.song; if
            // copying fails, the bundle stays empty.
            bundle.putParcelable("key.selected.song", ((SearchResult) adapter.getItem(position))
                    .copyAsParcelable());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        Fragment newFragment = new PlayerFragment();
        newFragment.setArguments(bundle);

        ContextProvider activity = (ContextProvider) getContext();
        if (activity.navigationDrawerFragment != null)
            activity.navigationDrawerFragment.populateDrawerItems(true);
        ((ContextProvider)view.getContext()).replaceFragment(newFragment);
        activity.overridePendingTransition(0, 0);

        super.onItemClick(view, position);
    }

    @Override
    public final int getEmptyIconResId() {
        return R.drawable.no_cover_art_light_big_dark;
    }
}
