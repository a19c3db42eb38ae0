/*
 * Fetches a stream server's status page on a background thread and reports the parsed figures to a
 * PlaylistCallback on the main thread. doInBackground derives the page URL through
 * PlaylistLoader.statusPageUrl, downloads it with fetch and parses it with
 * PlaylistLoader.parseStatusPage. When either step fails, it records a status code in a field.
 * onPostExecute then reads that field and the stored url to report the failure before handing on
 * an empty result.
 */
package com.talmefen.Hi2Music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A TrackInfoTask that fetches the status page of a live stream and hands
 * the figures to a PlaylistLoader.PlaylistCallback.
 */
final class PlaylistLoadTask extends TrackInfoTask<String, LoadResult> {
    /**
     * Used for both connecting and reading, so a silent server ends the load as STATUS_UNREACHABLE
     * instead of blocking the task.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    // Such servers send the stream itself instead of the page to a client that does not look
    // like a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    final PlaylistLoader.PlaylistCallback callback;
    // Set in the background and read in onPostExecute, which AsyncTask orders after it.
    private String url;
    private int statusCode;

    /**
     * Constructor for this class.
     *
     * @param callback The callback that receives the load result.
     */
    PlaylistLoadTask(PlaylistLoader.PlaylistCallback callback) {
        this.callback = callback;
    }

    /**
     * Fetch and parse the status page for the stream at the first URL.
     *
     * @return The figures, or null on failure with statusCode set.
     */
    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // A malformed stream URL raises MalformedURLException, which is an IOException, so it
            // also counts as unreachable.
            page = fetch(PlaylistLoader.statusPageUrl(url));
        } catch (IOException e) {
            statusCode = PlaylistLoader.STATUS_UNREACHABLE;
            return null;
        }
        // A page in the wrong form gives null here. It is told apart from a failed fetch by its
        // own status code.
        LoadResult result = PlaylistLoader.parseStatusPage(page);
        if (result == null) {
            statusCode = PlaylistLoader.STATUS_NOT_A_STATUS_PAGE;
        }
        return result;
    }

    /**
     * Pass the result to the callback on the main thread. After a failure, the failure is
     * reported first and then LoadResult.none(), so the dialog still opens with the title and
     * description. AsyncTask does not call this once the task is cancelled.
     */
    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) {
            callback.onLoadResult(result);
        } else {
            callback.onFailure(url, statusCode);
            callback.onLoadResult(LoadResult.none());
        }
    }

    /**
     * The body of the page at pageUrl.
     *
     * @throws IOException When the page cannot be fetched or the answer is not 200.
     */
    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any code but 200 is thrown as an IOException, which doInBackground turns into
            // STATUS_UNREACHABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // This runs in the outer finally, so the connection is released even when the response
            // code check throws before any stream is opened.
            connection.disconnect();
        }
    }
}
