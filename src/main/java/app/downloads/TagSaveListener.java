package app.downloads;

/**
 * Told by TagEditor, on the main thread, where the edited file now lives.
 */
public interface TagSaveListener {
    void onTagsSaved(String newPath);
}
