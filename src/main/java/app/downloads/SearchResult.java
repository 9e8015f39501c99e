/*
 * Turns the music server's search answer into rows, and lets those rows travel through Parcels and
 * copies as SearchResult rather than OnlineSong.
 */
package app.downloads;

import android.os.Parcel;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A row of the search results.
 */
public class SearchResult extends OnlineSong {

    public SearchResult() {
    }

    protected SearchResult(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds a SearchResult, not an OnlineSong, so the exact-class check in Song.equals still
     * matches the row it was written from; the Parcel layout is OnlineSong's, as this class adds
     * no fields.
     */
    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    /**
     * Object.clone copies the runtime class, so the cast holds.
     */
    public SearchResult copyAsParcelable() throws CloneNotSupportedException {
        return (SearchResult) copy();
    }

    /** Asks the music server for the songs whose artist or title contains the text. */
    public static ArrayList<SearchResult> search(String text) throws IOException {
        ArrayList<SearchResult> results = new ArrayList<>();
        // A line needs six tab-separated fields, id, artist, title, album, duration in ms and
        // cover flag, or it is skipped; "7\tBand\tSong\tAlbum\t215000\t1" gives id "7", 215000 ms
        // and hasCover true, and a non-numeric duration throws NumberFormatException out of
        // search.
        for (String line : ServerConfig.fetch("/search?q=" + URLEncoder.encode(text, "UTF-8")).split("\n")) {
            String[] f = line.split("\t");
            if (f.length < 6) continue;
            SearchResult result = new SearchResult();
            result.id = f[0];
            result.artist = f[1];
            result.title = f[2];
            result.album = f[3];
            result.duration = Long.parseLong(f[4]);
            result.hasCover = f[5].equals("1");
            results.add(result);
        }
        return results;
    }
}
