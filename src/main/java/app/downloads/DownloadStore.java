package app.downloads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads that the downloads list shows before DownloadManager has their row, known by their
 * description and title. A DownloadTask's download has its DownloadManager row from the enqueue
 * on, so it is shown and cancelled through that row and adds no entry here.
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

    public void remove(String description, String title) {
        for (Entry e : entries)
            if (e.description.equals(description) && e.title.equals(title)) entries.remove(e);
    }

    public static final class Entry {
        public String description;
        public String title;
        /** The DownloadManager id of the download. */
        public long id;
        public boolean visible = true;
    }
}
