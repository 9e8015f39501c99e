/*
 * Stand-in for the online music service: a plain HTTP server on loopback serving the MP3 files of
 * stubs/data (search, stream URL, song, cover, lyrics) by the app's protocol, reading their ID3 tags.
 */
package app.stubs;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MusicServer {

    private final HttpServer server;
    private final File[] files;

    private MusicServer(HttpServer server, File[] files) {
        this.server = server;
        this.files = files;
    }

    /** Starts the server on a free loopback port over the MP3 files of stubs/data. */
    public static MusicServer start() {
        try {
            File[] files = new File("stubs/data").listFiles((dir, name) -> name.endsWith(".mp3"));
            Arrays.sort(files);
            MusicServer music = new MusicServer(
                    HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), files);
            music.server.createContext("/", music::handle);
            music.server.start();
            return music;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        try {
            String path = exchange.getRequestURI().getPath();
            File file = song(query.get("id"));
            byte[] body = null;
            String type = "text/plain; charset=utf-8";
            if (path.equals("/search")) {
                body = search(query.getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/url") && file != null) {
                body = (url() + "/song?id=" + query.get("id")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/song") && file != null) {
                body = Files.readAllBytes(file.toPath());
                type = "audio/mpeg";
            } else if (path.equals("/cover") && file != null) {
                ID3v2 tag = new Mp3File(file).getId3v2Tag();
                body = tag.getAlbumImage();
                type = tag.getAlbumImageMimeType();
            } else if (path.equals("/lyrics")) {
                for (File each : files) {
                    ID3v2 tag = new Mp3File(each).getId3v2Tag();
                    if (tag.getArtist().equalsIgnoreCase(query.get("artist"))
                            && tag.getTitle().equalsIgnoreCase(query.get("title"))
                            && tag.getLyrics() != null) {
                        body = tag.getLyrics().getBytes(StandardCharsets.UTF_8);
                        type = "text/html; charset=utf-8";
                    }
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The song of an id (its index in the sorted folder), or null. */
    private File song(String id) {
        try {
            return files[Integer.parseInt(id)];
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String search(String text) throws Exception {
        StringBuilder lines = new StringBuilder();
        String needle = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < files.length; i++) {
            Mp3File mp3 = new Mp3File(files[i]);
            ID3v2 tag = mp3.getId3v2Tag();
            if (tag.getArtist().toLowerCase(Locale.ROOT).contains(needle)
                    || tag.getTitle().toLowerCase(Locale.ROOT).contains(needle)) {
                lines.append(i).append('\t').append(tag.getArtist()).append('\t').append(tag.getTitle())
                        .append('\t').append(tag.getAlbum()).append('\t')
                        .append(mp3.getLengthInMilliseconds()).append('\t')
                        .append(tag.getAlbumImage() != null ? 1 : 0).append('\n');
            }
        }
        return lines.toString();
    }
}
