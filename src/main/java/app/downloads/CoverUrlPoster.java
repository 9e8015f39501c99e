/*
 * Runs on the main thread once the URL is stored, and starts the download by clicking the
 * fragment's downloader.
 */
package app.downloads;

final class CoverUrlPoster implements Runnable {

    final CoverUrlCallback callback;

    CoverUrlPoster(CoverUrlCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.fragment.downloader.onClick(callback.fragment.rootView);
    }

}
