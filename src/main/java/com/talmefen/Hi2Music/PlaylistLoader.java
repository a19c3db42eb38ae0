/*
 * Turns a stream URL into the URL of its server's seven-field status page and parses that page
 * into a LoadResult. PlaylistLoadTask calls statusPageUrl, fetches the page and then calls
 * parseStatusPage. The two status codes name which of these steps failed and reach the
 * PlaylistCallback through onFailure.
 */
package com.talmefen.Hi2Music;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Finds and reads the status page of a live stream's server. The page
 * sits at /7.html on the stream's host and port, and its body holds
 * seven comma-separated fields: current listeners, stream status
 * (1 = online), peak listeners, max listeners, unique listeners, bitrate
 * and song title.
 */
final class PlaylistLoader {
    /** The status page could not be fetched: an IO error or an answer other than 200. */
    static final int STATUS_UNREACHABLE = -1;
    /** The status page was fetched but is not a seven-field page. */
    static final int STATUS_NOT_A_STATUS_PAGE = -3;

    /**
     * Receives the outcome of a status page load.
     */
    public interface PlaylistCallback {
        /**
         * Called with the stream figures, or with LoadResult.none() after a failure.
         */
        void onLoadResult(LoadResult loadResult);

        /**
         * Called when the status page for the stream at url could not be had, before
         * onLoadResult(LoadResult.none()).
         *
         * @param url        The stream URL that was given to the load.
         * @param statusCode STATUS_UNREACHABLE or STATUS_NOT_A_STATUS_PAGE.
         */
        void onFailure(String url, int statusCode);
    }

    /**
     * The status page URL of a stream: the same scheme, host and port with the path replaced.
     * "http://host:8000/stream" gives "http://host:8000/7.html".
     *
     * @param streamUrl The URL the stream is played from.
     * @return The status page URL.
     * @throws MalformedURLException When streamUrl is not a URL.
     */
    static String statusPageUrl(String streamUrl) throws MalformedURLException {
        URL url = new URL(streamUrl);
        // Any query or fragment of the stream URL belongs to the stream, not to the page.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    /**
     * Parse the body of a status page. The fields are taken from between the body tags when
     * there are any, otherwise from the whole text. The first six must be whole numbers
     * (surrounding blanks allowed); the title is everything after the sixth comma, commas
     * included, with surrounding blanks trimmed.
     *
     * @param page The page as received.
     * @return The figures, or null when page is not such a page.
     */
    static LoadResult parseStatusPage(String page) {
        String text = page;
        // The lowered copy is only searched for tags. The indices found in it cut the original
        // page, so the title keeps its case.
        String lower = page.toLowerCase(Locale.ROOT);
        int bodyStart = lower.indexOf("<body");
        if (bodyStart >= 0) {
            // This finds the end of the opening body tag, which may carry attributes, as in "<body
            // bgcolor=x>".
            int contentStart = lower.indexOf('>', bodyStart);
            if (contentStart < 0) {
                // An opening tag with no closing bracket leaves no body text to read.
                return null;
            }
            int contentEnd = lower.indexOf("</body", contentStart);
            // Without a closing tag, everything after the opening tag is taken.
            // "<html><body>5,1,9,100,42,128,Song</body></html>" gives "5,1,9,100,42,128,Song".
            text = page.substring(contentStart + 1, (contentEnd >= 0) ? contentEnd : page.length());
        }

        // A limit of 7 keeps any commas of the title inside the last field.
        String[] fields = text.trim().split(",", 7);
        // Fewer than six commas gives fewer than seven fields; an empty page gives one field.
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A value outside the int range also fails to parse, so the page counts as not a
                // status page. Negative numbers are accepted.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The page order is reordered here to status, current, unique, peak, max, bitrate, title.
        // For "5,1,9,100,42,128,Song" the arguments are 1, 5, 42, 9, 100, 128, "Song".
        return new LoadResult(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], fields[6].trim());
    }
}
