/*
 * Stand-in for the media framework's reading of a data source: tells Robolectric's MediaPlayer
 * the real length of an MP3 file path or http URL (fetched to a temporary file first); a source
 * that isn't a readable MP3 gets no info, so setDataSource throws as on a device.
 */
package app.stubs;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class MediaInfo {

    private MediaInfo() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            try {
                if (path.startsWith("http")) {
                    File temp = File.createTempFile("stream", ".mp3");
                    temp.deleteOnExit();
                    try (InputStream in = new URL(path).openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    path = temp.getPath();
                }
                return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(path).getLengthInMilliseconds(), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }
}
