package app.downloads;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The music server's address (the "server_url" setting, else the default of the resources), and
 * the search panel's header adapter: one row showing that address.
 */
public final class ServerConfig extends ItemAdapter<String> {

    public ServerConfig() {
        super(android.R.layout.simple_list_item_1);
        items.add(getUrl());
    }

    public static String getUrl() {
        return PreferenceManager.getDefaultSharedPreferences(NetworkStatus.context)
                .getString("server_url", NetworkStatus.context.getString(R.string.server_url));
    }

    /** Reads the server's text answer to {base}{pathAndQuery}; any failure (404 too) throws. */
    static String fetch(String pathAndQuery) throws IOException {
        return new String(fetchBytes(pathAndQuery), StandardCharsets.UTF_8);
    }

    /** Reads the server's answer to {base}{pathAndQuery}; any failure (404 too) throws. */
    static byte[] fetchBytes(String pathAndQuery) throws IOException {
        try (InputStream in = new URL(getUrl() + pathAndQuery).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Override
    protected ViewHolder<String> createViewHolder(final View view) {
        return new ViewHolder<String>() {
            @Override
            protected void bindItem(String item, int position) {
                ((TextView) view).setText(item);
            }
        };
    }
}
