package app.downloads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

/**
 * The search results adapter (title, artist and duration of each SearchResult), and the
 * connectivity recorded by init and refresh, with the application context the server setting is
 * read through.
 */
public final class NetworkStatus extends ItemAdapter<SearchResult> {

    static Context context;
    private static boolean connected;

    public NetworkStatus() {
        super(R.layout.search_result_row);
    }

    public static void init(Activity activity) {
        refresh(activity);
    }

    public static void refresh(Context c) {
        context = c.getApplicationContext();
        NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        connected = info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return connected;
    }

    @Override
    protected ViewHolder<SearchResult> createViewHolder(View view) {
        final TextView title = (TextView) view.findViewById(R.id.result_title);
        final TextView artist = (TextView) view.findViewById(R.id.result_artist);
        final TextView duration = (TextView) view.findViewById(R.id.result_duration);
        return new ViewHolder<SearchResult>() {
            @Override
            protected void bindItem(SearchResult item, int position) {
                title.setText(item.title);
                artist.setText(item.artist);
                duration.setText(TimeFormatter.format(item.duration));
            }
        };
    }
}
