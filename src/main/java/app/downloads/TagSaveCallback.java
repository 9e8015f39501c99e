/*
 * Completes a tag save that the player's save button started. It stores the path that TagEditor
 * reports, closes the editor dialog if it is showing, hides the tag overlay, resets the usable
 * checkbox, and sends the new title, artist and path to the service.
 */
package app.downloads;

import android.view.View;

import com.moldovian.cocklebur.harmony.R;

public final class TagSaveCallback implements TagSaveListener {

    final PlayerFragment fragment;

    TagSaveCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTagsSaved(String newPath) {
        // Set first, because updateTags below reads the path back from the song.
        fragment.currentSong.setPath(newPath);
        if (fragment.tagEditor.dialog != null && fragment.tagEditor.dialog.isShowing())
            fragment.tagEditor.dialog.cancel();

        fragment.rootView.findViewById(R.id.player_edit_tag_dialog).setVisibility(View.GONE);
        if (fragment.useCoverCheckBox.isClickable() && fragment.useCoverCheckBox.isEnabled()) {
            fragment.useCoverCheckBox.setChecked(true);
        }
        fragment.playerService.updateTags(
                fragment.currentSong.getTitle(),
                fragment.currentSong.getArtist(),
                fragment.currentSong.getPath()
        );
    }
}
