/*
 * Stand-in for the system's file watching: Robolectric's ShadowFileObserver reports CREATE, DELETE
 * and MODIFY of the children only; this one also reports DELETE_SELF when a watched folder itself
 * is deleted, by watching its parent folder on a thread of its own.
 */
package app.stubs;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

@Implements(FileObserver.class)
public class FileWatch extends ShadowFileObserver {

    @RealObject
    private FileObserver observer;
    private final List<File> watched = new ArrayList<>();
    private WatchService parents;

    @Override
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        for (File file : files) watched.add(file.getAbsoluteFile());
        super.__constructor__(files, mask);
    }

    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        super.startWatching();
        if (parents != null) return;
        final WatchService service = parents = FileSystems.getDefault().newWatchService();
        for (File file : watched)
            file.getParentFile().toPath().register(service, StandardWatchEventKinds.ENTRY_DELETE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        WatchKey key = service.take();
                        for (WatchEvent<?> event : key.pollEvents()) {
                            File gone = ((Path) key.watchable()).resolve((Path) event.context()).toFile();
                            // DELETE_SELF is delivered whatever mask was given to the constructor,
                            // unlike Android's FileObserver, which reports only the events its
                            // mask asks for.
                            if (watched.contains(gone))
                                observer.onEvent(FileObserver.DELETE_SELF, null);
                        }
                        key.reset();
                    }
                } catch (InterruptedException | ClosedWatchServiceException e) {
                    // stopped
                }
            }
        }, "FileWatch");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    @Implementation
    protected void stopWatching() {
        super.stopWatching();
        try {
            if (parents != null) parents.close();
        } catch (IOException e) {
            // already closed
        }
        parents = null;
    }
}
