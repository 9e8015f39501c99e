package app.downloads;

import java.util.ArrayList;

/**
 * What the search screen showed when it was left (SearchFragment saves it on pause), shown again
 * when the screen comes back without a new query.
 */
public final class SearchState {

    private static final SearchState INSTANCE = new SearchState();

    public String searchText;
    public ArrayList<SearchResult> items;
    public int scrollPosition;
    public String messageText;
    public String request;
    public Integer searchMode = 0;
    public String filter;
    public String selection;
    public String detail;
    public String secondarySelection;

    private SearchState() {
    }

    public static SearchState getInstance() {
        return INSTANCE;
    }

    public boolean hasMode(int mode) {
        return (searchMode & mode) != 0;
    }
}
