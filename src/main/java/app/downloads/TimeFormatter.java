package app.downloads;

import java.util.Locale;

/**
 * Turns milliseconds into "m:ss" and titles or artists into a form that is safe in a tag and in a
 * file name.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String normalize(String text) {
        return text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
    }
}
