package app.downloads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The downloads a task has started, kept so that the downloads list shows them before
 * DownloadManager has their row. An entry is known by its description and title.
 */
public final class DownloadStore {

    private static final DownloadStore instance = new DownloadStore();
    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    private DownloadStore() {
    }

    public static DownloadStore getInstance() {
        return instance;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void add(String description, String title, long id) {
        entries.add(new Entry(description, title, id));
    }

    public void remove(String description, String title) {
        for (Entry e : entries)
            if (e.description.equals(description) && e.title.equals(title)) entries.remove(e);
    }

    public static final class Entry {
        public final String description;
        public final String title;
        /** The DownloadManager id of the download. */
        public final long id;
        public boolean visible = true;

        Entry(String description, String title, long id) {
            this.description = description;
            this.title = title;
            this.id = id;
        }
    }
}
