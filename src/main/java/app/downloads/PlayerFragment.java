/*
 * The player screen. It binds its views in onCreateView, adds itself to the shared
 * PlaybackService's listeners, and mirrors the bit flags in the service's state as icons and
 * enabled controls. Service events (started, paused, resumed, stopped, loading, error) update the
 * display. Button clicks go through onClick to service calls, a lyrics overlay, a tag-edit overlay
 * that can rewrite a downloaded file, and a download path through SongDownloader and
 * CoverUrlCallback. A self-reposting Runnable on the track bar advances the time once a second. A
 * volume receiver, registered in onResume and unregistered in onPause, keeps the volume bar in
 * step. Package fields are read by the callback classes.
 */
package app.downloads;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.moldovian.cocklebur.harmony.R;
import com.moldovian.cocklebur.harmony.PlaybackService;

import java.io.File;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaSelection.PlayerListener {

    /**
     * Replaced on each download click. CoverUrlPoster reads it to start the download once the URL
     * has arrived.
     */
    SongDownloader downloader;
    /**
     * Inflated layout. The overlays are looked up in it by id each time instead of being cached.
     */
    View rootView;
    /**
     * Song shown on screen. It is set in onCreateView, replaced by onSongStarted and
     * onTrackLoading, and cast to OnlineSong wherever it is not a DownloadItem.
     */
    Song currentSong;
    TextView lyricsView;
    /**
     * Offered only when a cover exists. Whenever an overlay closes while the box is both clickable
     * and enabled, it is reset to checked.
     */
    CheckBox useCoverCheckBox;
    /**
     * Built on each save for a downloaded file. TagSaveCallback closes its dialog through this
     * field.
     */
    TagEditor tagEditor;

    private ImageButton playPauseButton, prevButton, nextButton, shuffleButton, repeatButton, stopButton, lyricsButton, editTagsButton;
    private Button downloadButton, saveTagsButton, cancelTagsButton;
    private SeekBar volumeSeekBar, trackSeekBar;
    private AudioManager audioManager;
    private ImageView albumCoverView;
    private EditText artistEditText, titleEditText, albumEditText;
    private View waitView;
    /**
     * Hash of the newest cover listener. A cover result whose listener hash differs is dropped as
     * stale.
     */
    private int coverRequestId;

    PlaybackService playerService;
    /**
     * Set in onDestroy so that late service events leave the views alone; cleared again in
     * onCreateView.
     */
    private boolean destroyed;
    /**
     * The lyrics request in flight. It is cancelled on pause and before each toggle of the lyrics
     * frame.
     */
    private LyricsFetcher lyricsFetcher;
    private TextView trackTimeView, totalTimeView, songNameView, artistNameView;
    private IntentFilter volumeFilter;
    /**
     * Copied into each new SongDownloader. It is true by default and after hideOverlays, and is
     * taken from the checkbox on each save.
     */
    private boolean keepCover = true;

    /**
     * Ignores other actions, and does nothing when the broadcast value already equals the bar's
     * progress. Otherwise it sets the bar from the music stream volume read back from
     * AudioManager, not from the extra.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (null == intent.getAction() || !"android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) return;
            int volume = (Integer) intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
            if (volume == volumeSeekBar.getProgress()) return;
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    };

    /**
     * Ticks once a second. While bit 2 of the service state is set, each tick copies the playback
     * position into the track bar and the time label.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            try {
                // Drops any pending copy of itself, so the repeated posts from showTrackInfo never
                // leave two chains ticking.
                trackSeekBar.removeCallbacks(this);
                if ((playerService.state & 2) == 2) {
                    int position = playerService.getCurrentPosition();
                    trackSeekBar.setProgress(position);
                    trackTimeView.setText(TimeFormatter.format(position));
                }
                // Re-posted even while bit 2 is clear, so updates resume by themselves once the
                // bit is set again.
                trackSeekBar.postDelayed(this, 1000);
            } catch (final Exception e) {
                // No re-post happens on this path, so an exception ends the ticking until
                // showTrackInfo posts the Runnable again.
                Log.d(getClass().getSimpleName(), String.valueOf(e));
            }
        }
    };
    /**
     * Called after a track skip, since both overlays belong to the old song. It closes them,
     * resets the usable checkbox to checked, and restores keepCover so that the next download
     * keeps its cover by default.
     */
    private void hideOverlays() {
        if (rootView.findViewById(R.id.player_edit_tag_dialog).getVisibility() == View.VISIBLE) {
            rootView.findViewById(R.id.player_edit_tag_dialog).setVisibility(View.GONE);

            if (useCoverCheckBox.isClickable() && useCoverCheckBox.isEnabled()) {
                useCoverCheckBox.setChecked(true);
            }
        }
        if (rootView.findViewById(R.id.player_lyrics_frame).getVisibility() == View.VISIBLE) {
            rootView.findViewById(R.id.player_lyrics_frame).setVisibility(View.GONE);
        }
        keepCover = true;
    }

    @Override
    public final void onSongStarted(final Song currentSong) {
        this.currentSong = currentSong;
        downloadButton.setClickable(true);
        downloadButton.setEnabled(true);
        if (destroyed) return;
        final ContextProvider activity = (ContextProvider) getActivity();
        if (activity.navigationDrawerFragment != null) activity.navigationDrawerFragment.setLocked(true);
        updateModeIcons();
        setControlsEnabled(true);
        // The play icon shows when bit 8 is set or bit 4 is clear, and the pause icon only when
        // bit 4 is set and bit 8 is clear. For example, state 0x06 shows pause and 0x0E shows
        // play.
        if ((playerService.state & 8) == 8 || (playerService.state & 4) != 4)
            playPauseButton.setImageResource(R.drawable.ic_media_play);
        else
            playPauseButton.setImageResource(R.drawable.ic_media_pause);
        // Resets the display to the start of the new song and restarts the ticker.
        showTrackInfo(0);
    }

    @Override
    public final void onTrackPaused(final Song song) {
        if (destroyed) return;
        playPauseButton.setImageResource(R.drawable.ic_media_play);
    }

    @Override
    public final void onTrackResumed(final Song song) {
        if (destroyed) return;
        playPauseButton.setImageResource(R.drawable.ic_media_pause);
        // Undoes the wait view that onTrackLoading showed.
        waitView.setVisibility(View.INVISIBLE);
        trackSeekBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTrackStopped(final Song song) {
        if (destroyed) return;
        showTrackInfo(0);
        playPauseButton.setImageResource(R.drawable.ic_media_play);
        // The controls stay usable only if bit 2 is still set after the stop.
        setControlsEnabled((playerService.state & 2) == 2);
    }

    @Override
    public final void onTrackError() {
        if (destroyed) return;
        Toast.makeText(getActivity(), R.string.file_is_bad, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onTrackLoading(final Song song) {
        if (destroyed) return;
        // The new song is shown at once with its controls disabled. A later started or resumed
        // event brings the seek bar back.
        currentSong = song;
        showTrackInfo(0);
        setControlsEnabled(false);
        trackSeekBar.setVisibility(View.INVISIBLE);
        waitView.setVisibility(View.VISIBLE);
    }

    /**
     * Only play/pause, stop and the track bar are gated; skip, shuffle and repeat stay clickable.
     * Disabling also resets the time to 0:00 and swaps the seek bar for the wait view, and
     * enabling swaps them back.
     */
    void setControlsEnabled(boolean enabled) {
        playPauseButton.setClickable(enabled);
        stopButton.setClickable(enabled);

        trackSeekBar.setEnabled(enabled);
        trackSeekBar.setClickable(enabled);
        if (!enabled) {
            trackTimeView.setText("0:00");
            trackSeekBar.setProgress(0);
            trackSeekBar.setVisibility(View.INVISIBLE);
            waitView.setVisibility(View.VISIBLE);
        } else {
            trackSeekBar.setVisibility(View.VISIBLE);
            waitView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        if (lyricsFetcher != null) lyricsFetcher.cancel();
        // Pairs with the registration in onResume. Android throws when it is asked to unregister a
        // receiver that is not registered.
        if (volumeReceiver != null) getActivity().unregisterReceiver(volumeReceiver);
        super.onPause();
    }

    /**
     * The repeat icon follows bit 0x20 and the shuffle icon follows bit 0x10.
     */
    private void updateModeIcons() {
        if ((playerService.state & 0x20) != 0x20)
            repeatButton.setImageResource(R.drawable.ic_media_repeat);
        else
            repeatButton.setImageResource(R.drawable.ic_media_repeat_on);

        if ((playerService.state & 0x10) == 0x10)
            shuffleButton.setImageResource(R.drawable.ic_media_shuffle_on);
        else
            shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Every menu item, the home button included, acts as back and re-enables the drawer.
        getActivity().onBackPressed();
        ((ContextProvider) getActivity()).setNavigationDrawerEnabled(true);
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroyView() {
        // Stops service events from reaching this fragment, and undoes the drawer lock that
        // onCreateView set.
        playerService.listeners.remove(this);
        ((ContextProvider) getActivity()).setNavigationDrawerEnabled(true);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(volumeReceiver, volumeFilter);

        final ContextProvider activity = (ContextProvider) getActivity();
        if (activity.navigationDrawerFragment != null && activity.navigationDrawerFragment.drawerListView != null)
            activity.navigationDrawerFragment.drawerListView.setItemChecked(3, true);
    }

    @Override
    public void onDestroy() {
        // Set before super so that service events arriving afterwards return early.
        destroyed = true;
        ((ContextProvider) getActivity()).setNavigationDrawerEnabled(true);
        super.onDestroy();
    }

    /**
     * Fills the track display from currentSong. The duration, cast to int, is both the total label
     * and the seek bar maximum, and the position starts at startPosition. The ticker is removed
     * and then posted again, so exactly one chain continues from the new values.
     */
    private void showTrackInfo(final int startPosition) {
        // An exact class comparison, so a subclass of DownloadItem counts as an online song here.
        if (currentSong.getClass() == DownloadItem.class) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
        }
        albumCoverView.setImageBitmap(currentSong.getCover());
        trackSeekBar.removeCallbacks(progressUpdater);
        artistNameView.setText(currentSong.getArtist());
        songNameView.setText(currentSong.getTitle());
        final long duration = currentSong.getDuration();
        totalTimeView.setText(TimeFormatter.format(duration));
        trackSeekBar.setMax((int) duration);
        trackSeekBar.setProgress(startPosition);
        trackTimeView.setText(TimeFormatter.format(startPosition));
        trackSeekBar.post(progressUpdater);
    }

    /**
     * Each case matches a button that onCreateView registered with this listener.
     */
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.playpause:
                // Hands currentSong to the service. The play/pause icon changes only when the
                // service reports back through the pause and resume callbacks.
                skipTrack(0);
                break;
            case R.id.prev:
                skipTrack(-1);
                hideOverlays();
                break;
            case R.id.next:
                skipTrack(1);
                hideOverlays();
                break;
            case R.id.stop:
                playerService.stop();
                break;
            case R.id.shuffle:
                // The flag that toggleShuffle returns picks the icon.
                if (playerService.toggleShuffle()) {
                    shuffleButton.setImageResource(R.drawable.ic_media_shuffle_on);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
                }
                break;
            case R.id.repeat:
                // Repeat is flipped directly in the service's state, with no service call. For
                // example, 0x22 becomes 0x02, and the plain repeat icon shows.
                playerService.state ^= 0x20;
                if ((playerService.state & 0x20) != 0x20) {
                    repeatButton.setImageResource(R.drawable.ic_media_repeat);
                } else {
                    repeatButton.setImageResource(R.drawable.ic_media_repeat_on);
                }
                break;
            case R.id.download:
                // The artist hash, title hash and truncated clock are multiplied together with int
                // wraparound, so the number can come out negative or zero. For example, hashes 97
                // and 98 give 9506 before the time factor.
                final int uniqueNum = currentSong.getArtist().hashCode() * currentSong.getTitle().hashCode() * (int) System.currentTimeMillis();
                // The cast needs an OnlineSong. showTrackInfo hides this button for DownloadItem
                // songs.
                downloader = new SongDownloader(getActivity(), (OnlineSong) currentSong, uniqueNum);
                // When there is no connection it returns before any URL request, leaving the new
                // downloader unused.
                if (downloader.hasNoInternet()) {
                    Toast.makeText(getActivity(), R.string.search_message_no_internet, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The download starts only after the URL request: CoverUrlCallback stores the URL
                // and posts CoverUrlPoster, which clicks this downloader.
                downloader.keepCover = keepCover;
                ((OnlineSong) currentSong).requestUrl(new CoverUrlCallback(this));
                break;
            case R.id.player_lyrics:
                // A running request is cancelled and its text cleared before the toggle, so
                // closing the frame also stops the fetch.
                if (lyricsFetcher != null) {
                    lyricsFetcher.cancel();
                    lyricsView.setText("");
                }
                if (rootView.findViewById(R.id.player_lyrics_frame).getVisibility() == View.GONE) {
                    rootView.findViewById(R.id.player_lyrics_frame).setVisibility(View.VISIBLE);
                    // A fresh fetcher each time the frame opens. The listener is attached after
                    // fetch is called, so results must arrive later to reach LyricsCallback.
                    lyricsFetcher = new LyricsFetcher();
                    lyricsFetcher.fetch(currentSong.getTitle(), currentSong.getArtist());
                    lyricsFetcher.listener = new LyricsCallback(this);
                } else {
                    rootView.findViewById(R.id.player_lyrics_frame).setVisibility(View.GONE);
                }
                break;
            case R.id.player_edit_tags:
                // Closing hides the keyboard and resets the checkbox the same way cancel does.
                // Opening refills the fields from the song, which discards any earlier unsaved
                // edits.
                if (rootView.findViewById(R.id.player_edit_tag_dialog).getVisibility() == View.VISIBLE) {
                    final View currentFocus = rootView.findViewById(R.id.player_edit_tag_dialog);
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                    rootView.findViewById(R.id.player_edit_tag_dialog).setVisibility(View.GONE);

                    if (useCoverCheckBox.isClickable() && useCoverCheckBox.isEnabled()) {
                        useCoverCheckBox.setChecked(true);
                    }
                } else {
                    rootView.findViewById(R.id.player_edit_tag_dialog).setVisibility(View.VISIBLE);
                    artistEditText.setText(currentSong.getArtist());
                    titleEditText.setText(currentSong.getTitle());
                    albumEditText.setText(currentSong.getAlbum());
                }
                break;
            case R.id.player_cancel_tags:
                final View currentFocus = rootView.findViewById(R.id.player_edit_tag_dialog);
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                rootView.findViewById(R.id.player_edit_tag_dialog).setVisibility(View.GONE);

                if (useCoverCheckBox.isClickable() && useCoverCheckBox.isEnabled()) {
                    useCoverCheckBox.setChecked(true);
                }
                break;
            case R.id.player_save_tags:
                // every exit of the save step still closes the tag dialog below
                saveTags:
                {
                    final View focus = rootView.findViewById(R.id.player_edit_tag_dialog);
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);

                    // A field counts as changed only when its text differs exactly. An emptied
                    // field is stored as "unknown", and any other text passes through
                    // TimeFormatter.normalize; for example, clearing the title saves "unknown".
                    // The album is compared only when the song already has one, so a null album
                    // stays null.
                    boolean hasChanged = false;
                    if (!currentSong.getTitle().equals(titleEditText.getText().toString())) {
                        currentSong.setTitle((titleEditText.getText().toString().isEmpty() ? "unknown" :  TimeFormatter.normalize(titleEditText.getText().toString())));
                        hasChanged = true;
                    }
                    if (!currentSong.getArtist().equals(artistEditText.getText().toString())) {
                        currentSong.setArtist((artistEditText.getText().toString().isEmpty() ? "unknown" :  TimeFormatter.normalize(artistEditText.getText().toString())));
                        hasChanged = true;
                    }
                    if (currentSong.getAlbum() != null && !currentSong.getAlbum().equals(albumEditText.getText().toString())) {
                        currentSong.setAlbum((albumEditText.getText().toString().isEmpty() ? "unknown" :  TimeFormatter.normalize(albumEditText.getText().toString())));
                        hasChanged = true;
                    }
                    keepCover = useCoverCheckBox.isChecked();

                    // Nothing changed and the cover is kept, so it skips straight to closing the
                    // dialog.
                    if (!hasChanged && useCoverCheckBox.isChecked()) break saveTags;

                    artistNameView.setText(currentSong.getArtist());
                    songNameView.setText(currentSong.getTitle());
                    // Dropping the cover disables the checkbox, so it cannot be re-checked until
                    // loadCover finds a cover again. Online songs are also marked as having no
                    // cover.
                    if (!useCoverCheckBox.isChecked()) {
                        if (currentSong.getClass() != DownloadItem.class) ((OnlineSong) currentSong).hasCover = false;
                        albumCoverView.setImageResource(R.drawable.no_cover_art_big);
                        useCoverCheckBox.setEnabled(false);
                        useCoverCheckBox.setChecked(false);
                        useCoverCheckBox.setClickable(false);
                    }

                    // Online songs get their new tags in the service with no path, then leave the
                    // block. Only DownloadItem songs go on to touch files.
                    if (currentSong.getClass() != DownloadItem.class) {
                        playerService.updateTags(currentSong.getTitle(), currentSong.getArtist(), null);
                    }

                    if (currentSong.getClass() != DownloadItem.class) break saveTags;

                    final String filePath = currentSong.getPath();
                    // Rebuilds the name as parent/"Artist - Title".mp3. For example, /music/a.mp3
                    // with artist X and title Y becomes /music/X - Y.mp3.
                    final String newPath = new File(filePath).getParentFile() + "/" + currentSong.getArtist() + " - " + currentSong.getTitle() + ".mp3";

                    // This guard applies only when the name changes (not to a cover or album
                    // edit alone).
                    if (new File(newPath).exists() && !newPath.equals(filePath)) {
                        Toast.makeText(getActivity(), R.string.file_already_exists, Toast.LENGTH_SHORT).show();
                        break saveTags;
                    }

                    // TagEditor receives the new artist, title and album. TagSaveCallback later
                    // applies the reported path and refreshes the service.
                    final TagSaveCallback callback = new TagSaveCallback(this);
                    final File mp3File = new File(currentSong.getPath());
                    final String[] props = new String[]{currentSong.getArtist(), currentSong.getTitle(), currentSong.getAlbum()};
                    tagEditor = new TagEditor(mp3File, getActivity(), callback, props);
                    // The two flags pick the show arguments: changed text with the cover kept
                    // gives (true, false), unchanged text with the cover dropped gives (false,
                    // true), and both changes give (false, false). Unchanged text with the cover
                    // kept already left at the first break.
                    if (hasChanged && useCoverCheckBox.isChecked()) {
                        if (currentSong.getClass() == DownloadItem.class)
                            tagEditor.show(true, false);
                    } else if (!hasChanged && !useCoverCheckBox.isChecked()) {
                        if (currentSong.getClass() == DownloadItem.class)
                            tagEditor.show(false, true);
                    } else if (hasChanged && !useCoverCheckBox.isChecked()) {
                        if (currentSong.getClass() == DownloadItem.class)
                            tagEditor.show(false, false);
                    }
                }
                final View tagDialog = rootView.findViewById(R.id.player_edit_tag_dialog);
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(tagDialog.getWindowToken(), 0);
                rootView.findViewById(R.id.player_edit_tag_dialog).setVisibility(View.GONE);

                // The checkbox is reset only while it is usable, so a cover dropped in this save
                // leaves it unchecked and disabled.
                if (useCoverCheckBox.isClickable() && useCoverCheckBox.isEnabled()) {
                    useCoverCheckBox.setChecked(true);
                }
                break;
        }
    }

    /**
     * Only user drags act. The setProgress calls from the ticker and the volume receiver arrive
     * with fromUser false, so they don't loop back into the service or AudioManager.
     */
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.progress_track:
                if (fromUser) {
                    try {
                        // Sends the bar position to the service as command 4. Failures are only
                        // printed.
                        playerService.sendCommand(null, 4, progress, 0);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.progress_volume:
                if (fromUser)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;
        }
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * Direction 0 replays currentSong. Any positive value moves one track forward and any negative
     * value one track back. A skip stops playback first, loads the cover of the service's new
     * current song, and enables download only while bit 1 is clear.
     */
    private void skipTrack(final int direction) {
        if (direction == 0) {
            playerService.play(currentSong);
            return;
        }
        playerService.stop();
        albumCoverView.invalidate();
        if (direction > 0) {
            playerService.moveTrack(1);
            loadCover(playerService.currentSong);
            // Read after moveTrack, so any change that moveTrack makes to bit 1 is taken into
            // account.
            downloadButton.setClickable((playerService.state & 1) != 1);
            downloadButton.setEnabled((playerService.state & 1) != 1);
        } else if (direction < 0) {
            playerService.moveTrack(-1);
            loadCover(playerService.currentSong);
            downloadButton.setClickable((playerService.state & 1) != 1);
            downloadButton.setEnabled((playerService.state & 1) != 1);
        }
    }

    /**
     * Online songs show the placeholder and fetch their cover asynchronously, while downloaded
     * songs use their own cover at once. In both cases the checkbox is enabled and checked only
     * when a cover exists, and disabled and unchecked otherwise.
     */
    private void loadCover(final Song song) {
        if (song.getClass() != DownloadItem.class) {
            albumCoverView.setImageResource(R.drawable.no_cover_art_big);
            CoverLoader.CoverListener listener = new CoverLoader.CoverListener() {
                @Override
                public void onCoverLoaded(Bitmap result) {
                    // Inside the anonymous class, hashCode() is the listener's own hash. After a
                    // newer loadCover has replaced coverRequestId, this late result is ignored.
                    if (hashCode() != coverRequestId) return;
                    if (result != null) {
                        useCoverCheckBox.setEnabled(true);
                        useCoverCheckBox.setChecked(true);
                        useCoverCheckBox.setClickable(true);
                        ((OnlineSong) song).hasCover = true;
                        albumCoverView.setImageResource(0);
                        albumCoverView.setImageBitmap(result);
                    } else {
                        albumCoverView.setImageResource(R.drawable.no_cover_art_big);
                        useCoverCheckBox.setEnabled(false);
                        useCoverCheckBox.setChecked(false);
                        useCoverCheckBox.setClickable(false);
                    }
                }
            };
            // Recorded before fetchCover, so a result delivered during that call still matches.
            coverRequestId = listener.hashCode();
            ((OnlineSong) song).fetchCover(listener);
        } else {
            final Bitmap bitmap = ((DownloadItem) song).getCover();
            if (bitmap != null) {
                albumCoverView.post(new Runnable() {
                    public void run() {
                        albumCoverView.setImageResource(0);
                        useCoverCheckBox.setEnabled(true);
                        useCoverCheckBox.setChecked(true);
                        useCoverCheckBox.setClickable(true);
                        albumCoverView.setImageBitmap(bitmap);
                    }
                });
            } else {
                albumCoverView.setImageResource(R.drawable.no_cover_art_big);
                useCoverCheckBox.setEnabled(false);
                useCoverCheckBox.setChecked(false);
                useCoverCheckBox.setClickable(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        destroyed = false;
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.player_fragment, container, false);
        ((ContextProvider) getActivity()).playerFragment = this;
        // Here and not on attach: a player restored after a rotation attaches before the activity
        // has its drawer. onDestroyView enables the drawer again.
        ((ContextProvider) getActivity()).setNavigationDrawerEnabled(false);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.playpause);
        waitView = rootView.findViewById(R.id.player_wait_song);
        prevButton = (ImageButton) rootView.findViewById(R.id.prev);
        nextButton = (ImageButton) rootView.findViewById(R.id.next);
        shuffleButton = (ImageButton) rootView.findViewById(R.id.shuffle);
        repeatButton = (ImageButton) rootView.findViewById(R.id.repeat);
        stopButton = (ImageButton) rootView.findViewById(R.id.stop);
        downloadButton = (Button) rootView.findViewById(R.id.download);
        lyricsButton = (ImageButton) rootView.findViewById(R.id.player_lyrics);
        editTagsButton = (ImageButton) rootView.findViewById(R.id.player_edit_tags);

        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.progress_volume);
        trackSeekBar = (SeekBar) rootView.findViewById(R.id.progress_track);
        songNameView = (TextView) rootView.findViewById(R.id.songName);
        artistNameView = (TextView) rootView.findViewById(R.id.artistName);
        trackTimeView = (TextView) rootView.findViewById(R.id.trackTime);
        totalTimeView = (TextView) rootView.findViewById(R.id.trackTotalTime);

        lyricsView = (TextView) rootView.findViewById(R.id.player_lyrics_view);
        saveTagsButton = (Button) rootView.findViewById(R.id.player_save_tags);
        cancelTagsButton = (Button) rootView.findViewById(R.id.player_cancel_tags);
        albumCoverView = (ImageView) rootView.findViewById(R.id.albumCover);

        artistEditText = (EditText) rootView.findViewById(R.id.editTextArtist);
        titleEditText = (EditText) rootView.findViewById(R.id.editTextTitle);
        albumEditText = (EditText) rootView.findViewById(R.id.editTextAlbum);
        useCoverCheckBox = (CheckBox) rootView.findViewById(R.id.isUseCover);

        trackSeekBar.setOnSeekBarChangeListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(this);

        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        editTagsButton.setOnClickListener(this);
        lyricsButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        cancelTagsButton.setOnClickListener(this);
        saveTagsButton.setOnClickListener(this);

        // Stays hidden until an enable or resume event shows it.
        trackSeekBar.setVisibility(View.INVISIBLE);

        volumeFilter = new IntentFilter();
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The bar uses the music stream's own scale, so each progress value is a volume step.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        playerService = (PlaybackService) PlaybackService.getInstance(getActivity());
        playerService.listeners.add(this);

        // A passed song that is already the service's current song, with bit 2 set, is announced
        // again rather than restarted. Any other passed song is played. With no argument, the
        // service's current song is shown.
        if (null != getArguments() && getArguments().containsKey("key.selected.song")) {
            currentSong = getArguments().getParcelable("key.selected.song");
            if (currentSong.equals(playerService.currentSong) && (playerService.state & 2) == 2) {
                final MediaSelection selection = playerService;
                selection.selectedSong = selection.currentSong;
                if ((selection.state & 2) == 2) {
                    // Re-sends STARTED for the running song so that listeners, this one included,
                    // refresh. It then sends command 2 for that song.
                    selection.notifyListeners(MediaSelection.PlayerListener.Event.STARTED, selection.currentSong);
                    selection.sendCommand(selection.currentSong, 2, 0, 0);
                } else {
                    selection.notifyListeners(MediaSelection.PlayerListener.Event.STOPPED,
                            selection.selectedSong == null ? selection.currentSong : selection.selectedSong);
                    selection.stopForeground(true);
                }
            } else {
                playerService.play(currentSong);
            }
        } else currentSong = playerService.currentSong;

        updateModeIcons();
        loadCover(currentSong);
        // Starts from the service's position, so reopening the screen mid-song shows the real
        // time.
        showTrackInfo(playerService.getCurrentPosition());
        final boolean isPlaying = (playerService.state & 2) == 2;
        setControlsEnabled(isPlaying);
        // Bit 1 set disables the download button.
        final boolean isNotDownloaded = (playerService.state & 1) != 1;
        downloadButton.setClickable(isNotDownloaded);
        downloadButton.setEnabled(isNotDownloaded);
        // A paused or stopped song shows the play icon, and so does a service with no active song.
        if (isPlaying)
            if ((playerService.state & 8) == 8 || (playerService.state & 4) != 4)
                playPauseButton.setImageResource(R.drawable.ic_media_play);
            else
                playPauseButton.setImageResource(R.drawable.ic_media_pause);
        else playPauseButton.setImageResource(R.drawable.ic_media_play);
        return rootView;
    }
}
