package app.downloads;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

/**
 * Rows of running downloads: title, description, duration and a progress bar. Subclasses find
 * the row's views.
 */
public abstract class SongListAdapter extends ItemAdapter<DownloadItem> {

    protected final Context context;

    public SongListAdapter(Context context) {
        super(R.layout.download_item);
        this.context = context;
    }

    /**
     * Drops the row and its DownloadStore entry, and redraws; the lock keeps the downloads list's
     * refresh thread off the items while one goes.
     */
    protected synchronized void cancelDownload(DownloadItem item) {
        items.remove(item);
        DownloadStore.getInstance().remove(item.description, item.title);
        notifyDataSetChanged();
    }

    public static class SongViewHolder extends ItemAdapter.ViewHolder<DownloadItem> {
        protected TextView titleView;
        protected TextView descriptionView;
        protected TextView durationView;
        protected ProgressBar progressBar;
        protected ImageView imageView;

        public SongViewHolder(SongListAdapter adapter) {
        }

        @Override
        protected void bindItem(DownloadItem item, int position) {
            titleView.setText(item.title);
            descriptionView.setText(item.description);
            durationView.setText(TimeFormatter.format(item.duration));
            progressBar.setProgress(item.progress);
        }
    }
}
