package com.moldovian.cocklebur.harmony;

import app.downloads.MediaSelection;

/**
 * The playback service that the manifest declares and ContextProvider starts; all of its work is
 * MediaSelection's.
 */
public class PlaybackService extends MediaSelection {
}
