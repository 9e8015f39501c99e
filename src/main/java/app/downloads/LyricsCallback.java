/*
 * Puts the outcome of a lyrics lookup into the player's lyrics view. A success is rendered from
 * HTML. A failure shows the no-lyrics message filled with "artist - title", for example "A - B".
 * Any exception while setting the text is swallowed.
 */
package app.downloads;

import android.text.Html;

import com.moldovian.cocklebur.harmony.R;

final class LyricsCallback implements LyricsFetcher.LyricsListener {

    final PlayerFragment fragment;

    LyricsCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLyricsResult(boolean result, String resultData) {
        try {
            if (result) {
                fragment.lyricsView.setText(Html.fromHtml(resultData));
            } else {
                String query = fragment.currentSong.getArtist() + " - " + fragment.currentSong.getTitle();
                fragment.lyricsView.setText(fragment.getResources().getString(R.string.download_dialog_no_lyrics, query));
            }
        } catch (final Exception ignored) {}
    }
}
