/*
 * List adapter for download rows that adds a cancel button to each song row. Pressing the button
 * runs the base cancelDownload. If the item carries a DownloadManager id, it then removes that
 * download from the system queue.
 */
package app.downloads;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

public final class DownloadAdapter extends SongListAdapter {

    public DownloadAdapter(Context context) {
        super(context);
    }

    @Override
    protected final ItemAdapter.ViewHolder<DownloadItem> createViewHolder(View view) {
        return new DownloadViewHolder(view);
    }

    @Override
    protected final void cancelDownload(DownloadItem item) {
        super.cancelDownload(item);

        // An id of -1 returns after the base cleanup without touching DownloadManager.
        if (item.downloadId == -1)
            return;

        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        try {
            // remove stops the system download and deletes any partial or complete file. An
            // UnsupportedOperationException is only logged at debug level.
            downloadManager.remove(item.downloadId);
        } catch (UnsupportedOperationException e) {
            Log.d(getClass().getSimpleName(), String.valueOf(e));
        }
    }

    final class DownloadViewHolder extends SongListAdapter.SongViewHolder {
        private ImageView cancelButton;

        @Override
        protected final void bindItem(final DownloadItem item, int position) {
            super.bindItem(item, position);
            // A new listener is set on every bind because holders are reused, so the button always
            // cancels the item currently shown.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownload(item);
                }
            });
        }

        public DownloadViewHolder(View view) {
            // Fills the base holder's view fields by id; the row layout must also contain an
            // ImageView with id cancel.
            super(DownloadAdapter.this);

            titleView = (TextView) view.findViewById(R.id.item_title);
            descriptionView = (TextView) view.findViewById(R.id.item_description);
            durationView = (TextView) view.findViewById(R.id.item_duration);
            progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
            imageView = (ImageView) view.findViewById(R.id.item_image);
            cancelButton = (ImageView) view.findViewById(R.id.cancel);
        }
    }
}
