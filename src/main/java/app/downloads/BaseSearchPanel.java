/*
 * Builds the panel from its layout, restores it from the shared SearchState, runs each search on a
 * worker thread and swaps the list for a message view as results arrive. Subclasses supply the
 * adapter, the optional header row, selectability and the empty icon. showResults and showMessage
 * each show one of the list and the message and hide the other, and both replace the adapter's
 * items.
 */
package app.downloads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The search screen's panel: a search field whose text is looked up on the music server, and the
 * results list, or instead of it a message (empty field, no network, nothing found). A new panel
 * shows again what SearchFragment saved in SearchState.
 */
public abstract class BaseSearchPanel {

    private final LayoutInflater inflater;
    private final View view;
    protected EditText searchField;
    protected NetworkStatus adapter;
    protected ListView listView;
    protected TextView messageView;
    protected String request;
    protected String filter;
    protected String selection;
    protected String detail;
    protected String secondarySelection;

    protected BaseSearchPanel(LayoutInflater inflater) {
        this.inflater = inflater;
        // createView runs here, before any subclass constructor body, so the hooks it calls see
        // subclass fields still at their defaults.
        view = createView();
    }

    public Context getContext() {
        return inflater.getContext();
    }

    public View getView() {
        return view;
    }

    public View createView() {
        attachToActivity();
        // Inflated with a null parent, so the caller attaches the view wherever getView's result
        // is added.
        View root = inflater.inflate(R.layout.search_panel, null);
        searchField = (EditText) root.findViewById(R.id.search_field);
        listView = (ListView) root.findViewById(R.id.search_list);
        messageView = (TextView) root.findViewById(R.id.search_message);
        // The icon goes above the message text; the default of 0 means no icon.
        messageView.setCompoundDrawablesWithIntrinsicBounds(0, getEmptyIconResId(), 0, 0);
        if (isHeaderEnabled())
            listView.addHeaderView(createHeaderAdapter().getView(0, null, listView), null, false);
        listView.setChoiceMode(isSelectable() ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Positions are shifted by the header count so subclasses get indices into the
                // adapter's items; with one header, a tap on the first result arrives as 0.
                BaseSearchPanel.this.onItemClick(row, position - listView.getHeaderViewsCount());
            }
        });
        // Any editor action, not only the search key, starts a search, and returning true consumes
        // it.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        // Saved results take precedence over a saved message; with neither, the panel keeps its
        // layout's default state.
        SearchState state = SearchState.getInstance();
        searchField.setText(state.searchText);
        request = state.request;
        if (state.items != null && !state.items.isEmpty()) {
            showResults(state.items);
            final int position = state.scrollPosition;
            // posted: a selection made before the list is attached is lost at its first layout
            listView.post(new Runnable() {
                public void run() {
                    listView.setSelection(position);
                }
            });
        } else if (!TextUtils.isEmpty(state.messageText)) {
            showMessage(state.messageText);
        }
        return root;
    }

    public void attachToActivity() {
    }

    protected void onItemClick(View view, int position) {
    }

    protected abstract NetworkStatus createAdapter();

    protected abstract boolean isSelectable();

    protected abstract ServerConfig createHeaderAdapter();

    protected abstract boolean isHeaderEnabled();

    public int getEmptyIconResId() {
        return 0;
    }

    public void setSearchField(String text) {
        searchField.setText(text);
    }

    /**
     * Only records the request; it does not start a search.
     */
    public void setExtraSearch(String extra) {
        request = extra;
    }

    /** Looks the field's text up on the music server off the main thread; rows come on the main thread. */
    public void search() {
        // Surrounding spaces are trimmed, so a field of only spaces counts as empty.
        final String text = searchField.getText().toString().trim();
        if (text.isEmpty()) {
            showMessage(getContext().getString(R.string.search_message_empty));
            return;
        }
        // Checked before the thread starts, so no request is made while offline.
        if (!NetworkStatus.isConnected()) {
            showMessage(getContext().getString(R.string.search_message_no_internet));
            return;
        }
        // Set before results arrive, so request names the search in flight even if it then fails.
        request = text;
        // Bound to the main looper so the posted callback may touch the views.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                ArrayList<SearchResult> results;
                try {
                    results = SearchResult.search(text);
                } catch (IOException e) {
                    results = null;
                }
                // Copied into a final local because results is reassigned and the posted runnable
                // can capture only effectively final variables.
                final ArrayList<SearchResult> found = results;
                handler.post(new Runnable() {
                    public void run() {
                        if (found == null)
                            showMessage(getContext().getString(R.string.search_message_no_internet));
                        else
                            showResults(found);
                    }
                });
            }
        }).start();
    }

    private void showResults(ArrayList<SearchResult> results) {
        // An empty result list shows the no-results message instead of an empty list.
        if (results.isEmpty()) {
            showMessage(getContext().getString(R.string.search_message_no_results));
            return;
        }
        adapter.items = results;
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    private void showMessage(String text) {
        // A fresh empty list, so rows of an earlier search disappear while the message is shown.
        adapter.items = new ArrayList<>();
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.GONE);
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }
}
