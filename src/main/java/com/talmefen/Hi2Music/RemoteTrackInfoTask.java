/*
 * Reads a remote track's artist, album and year on a background thread and delivers them to a
 * TrackInfoCallback on the main thread. doInBackground points a MediaMetadataRetriever at the URL,
 * lets TrackInfo.read extract the fields, and releases the retriever on every path. A failure
 * becomes a null result, which onPostExecute passes on like any other.
 */
package com.talmefen.Hi2Music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * A TrackInfoTask that reads the artist, album and year of a remote file
 * from its URL and hands them to a TrackInfoCallback.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    final TrackInfoCallback callback;

    /**
     * Constructor for this class.
     *
     * @param callback The callback that receives the track info.
     */
    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Read the metadata of the file at the first URL.
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL form needs a header map; the file host needs no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // TrackInfo.read also returns null when the track carries none of the three fields, so
            // the callback cannot tell an empty track from an unreadable one.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when the file cannot be fetched or read; that counts as no
            // track info.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException from API 33; nothing is left to do with it.
            }
        }
    }

    /**
     * Pass the result to the callback on the main thread. AsyncTask does not call this once
     * the task is cancelled.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoReceived(trackInfo);
    }
}
