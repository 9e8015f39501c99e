package app.downloads;

import java.io.File;

/**
 * Folders under external storage. Downloads land in MUSIC_FOLDER; the library and the downloads
 * list take everything under DOWNLOAD_PATH, which holds MUSIC_FOLDER.
 */
public interface StoragePaths {
    String DOWNLOAD_PATH = File.separator + "Music" + File.separator;
    String MUSIC_FOLDER = DOWNLOAD_PATH + "Harmony" + File.separator;
}
