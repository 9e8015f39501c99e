/*
 * Binds downloaded songs into list rows and drives the shared playback selection from them. The
 * constructor takes the PlaybackService instance and adds playerListener to its listeners. Each
 * SongViewHolder shows a pause or play button from the song's state bit. Taps on the cover or info
 * box open a PlayerFragment for the song, while the play button starts the song in place. Both
 * first make the queue match this adapter's items. A long press offers a delete menu that removes
 * the song from the adapter, the play queue and storage, and shows an empty-library message once
 * nothing is left.
 */
package app.downloads;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;
import com.moldovian.cocklebur.harmony.PlaybackService;

import java.util.ArrayList;

public final class MediaAdapter extends BaseSongAdapter {

    public MediaAdapter(Context context) {
        super(context);
        mediaSelection = PlaybackService.getInstance(this.context);
        mediaSelection.listeners.add(playerListener);
    }

    @Override
    protected final ItemAdapter.ViewHolder<DownloadItem> createViewHolder(View v) {
        return new SongViewHolder(v);
    }

    final class SongViewHolder extends BaseSongAdapter.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private DownloadItem song;
        private ViewGroup infoBox;
        private ImageButton playButton;

        public SongViewHolder(View v) {
            super(MediaAdapter.this);
            infoBox = (ViewGroup) v.findViewById(R.id.item_box_info);
            playButton = (ImageButton) v.findViewById(R.id.item_play);
            cover = (ImageView) v.findViewById(R.id.item_cover);
            title = (TextView) v.findViewById(R.id.item_title);
            artist = (TextView) v.findViewById(R.id.item_artist);
            duration = (TextView) v.findViewById(R.id.item_duration);
        }

        @Override
        protected void bindItem(DownloadItem song, int pos) {
            // Stored before super.bindItem so the click handlers act on the song this recycled
            // holder now shows.
            this.song = song;
            super.bindItem(song, pos);

            // bit 2: currently playing
            if ((song.state & 2) == 2)
                playButton.setImageResource(R.drawable.pause_white);
            else
                playButton.setImageResource(R.drawable.play_white);

            // Set again on every bind, with this holder as the one handler for all five listeners.
            cover.setOnClickListener(this);
            cover.setOnLongClickListener(this);
            infoBox.setOnClickListener(this);
            infoBox.setOnLongClickListener(this);
            playButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A song starts from here, so the drawer gets its Now playing row, as from a search.
            if (((ContextProvider) context).navigationDrawerFragment != null)
                ((ContextProvider) context).navigationDrawerFragment.populateDrawerItems(true);
            // Both branches below refill the queue before use; cover and info box share one case.
            switch (view.getId()) {
                case R.id.item_cover:
                case R.id.item_box_info:
                    // The queue is replaced unless it already holds these songs (hasSelection and
                    // equal songs). It gets a shallow copy, so later removals from items do not
                    // change the queue.
                    if (!mediaSelection.hasSelection(DownloadItem.class, getCount())
                            || !mediaSelection.queue.equals(getItems())) {
                        mediaSelection.queue = new ArrayList<DownloadItem>(getItems());
                    }
                    // The selected song goes to the player as a Parcelable under this key.
                    final Bundle args = new Bundle();
                    args.putParcelable("key.selected.song", song);
                    final PlayerFragment playerFragment = new PlayerFragment();
                    playerFragment.setArguments(args);
                    ((ContextProvider) view.getContext()).replaceFragment(playerFragment);
                    ((ContextProvider) context).overridePendingTransition(0, 0);
                    break;
                case R.id.item_play:
                    // Same queue check as above, then playback starts directly without opening the
                    // player; its controls are enabled only if a player fragment already exists.
                    if (!mediaSelection.hasSelection(DownloadItem.class, getCount())
                            || !mediaSelection.queue.equals(getItems()))
                        mediaSelection.queue = new ArrayList<DownloadItem>(getItems());
                    mediaSelection.play(song);
                    final ContextProvider contextProvider = (ContextProvider) context;
                    if (contextProvider.playerFragment != null)
                        contextProvider.playerFragment.setControlsEnabled(true);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Only the cover and info box offer the menu, but the long click is consumed for any
            // view.
            if (view.getId() == cover.getId() || view.getId() == infoBox.getId()) {
                final PopupMenu optionPop = new PopupMenu(MediaAdapter.this.context, view);
                optionPop.getMenuInflater().inflate(R.menu.deletemenu, optionPop.getMenu());
                optionPop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Leaves the list first, so the isEmpty check further down sees the new
                        // count.
                        MediaAdapter.this.items.remove(song);
                        MediaAdapter.this.notifyDataSetChanged();

                        // drop the song from the play queue, moving on to a neighbour if it was the current one
                        MediaSelection selection = mediaSelection;
                        removeFromQueue:
                        {
                            // A null or empty queue skips all queue handling.
                            if (selection.queue != null && !selection.queue.isEmpty()) {
                                if (song.equals(selection.currentSong)) {
                                    // Index is read before removal to pick a neighbour. Queue [A,
                                    // B, C]: removing current C (2) leaves size 2, so B at index 1
                                    // is chosen. Removing A (0) picks B at 0; removing B (1) picks
                                    // C at 1.
                                    int index = selection.queue.indexOf(selection.currentSong);
                                    selection.queue.remove(song);
                                    // Emptied queue: pending handler work is dropped, the playing
                                    // bit cleared, command 6 sent, and the labelled block left so
                                    // the later steps are skipped.
                                    if (selection.queue.isEmpty()) {
                                        selection.handler.removeCallbacksAndMessages(null);
                                        selection.state &= ~2;
                                        selection.sendCommand(null, 6, 0, 0);
                                        break removeFromQueue;
                                    }
                                    if (index >= 0) {
                                        if (index != 0 && index >= selection.queue.size())
                                            selection.currentSong = selection.queue.get(index - 1);
                                        else
                                            selection.currentSong = selection.queue.get(index);
                                        // With state bit 4 set the new current song starts at 0;
                                        // with bit 8 set it takes the same stop steps as an empty
                                        // queue; with neither only currentSong changes.
                                        if ((selection.state & 4) == 4) {
                                            selection.playCurrent(0);
                                        } else if ((selection.state & 8) == 8) {
                                            selection.handler.removeCallbacksAndMessages(null);
                                            selection.state &= ~2;
                                            selection.sendCommand(null, 6, 0, 0);
                                        }
                                    }
                                } else {
                                    selection.queue.remove(song);
                                }
                                // A non-current removal that empties the queue also sends command
                                // 6 here.
                                if (selection.queue.isEmpty())
                                    selection.sendCommand(null, 6, 0, 0);
                            }
                        }

                        // removes the file on a background thread
                        song.delete(context);
                        // When the adapter is empty, the player's controls are disabled if it
                        // exists and the list's message view shows the empty-library text.
                        if (isEmpty()) {
                            ContextProvider contextProvider = (ContextProvider) context;
                            if (contextProvider.playerFragment != null)
                                contextProvider.playerFragment.setControlsEnabled(false);
                            TextView message = (TextView) ((ContextProvider) context).findViewById(R.id.message_listview);
                            message.setVisibility(View.VISIBLE);
                            message.setText(R.string.library_empty);
                        }
                        return false;
                    }
                });
                optionPop.show();
            }
            return true;
        }
    }
}
