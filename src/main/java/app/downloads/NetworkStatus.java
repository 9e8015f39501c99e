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
 * connectivity, read when it is asked through the application context that init and refresh
 * record (the server setting is read through it too).
 */
public final class NetworkStatus extends ItemAdapter<SearchResult> {

    static Context context;

    public NetworkStatus() {
        super(R.layout.search_result_row);
    }

    public static void init(Activity activity) {
        refresh(activity);
    }

    public static void refresh(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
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
