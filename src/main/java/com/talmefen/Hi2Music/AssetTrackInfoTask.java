/*
 * Runs on AsyncTask's background thread to read artist, album and year from an asset's descriptor
 * with MediaMetadataRetriever, through TrackInfo.read. It then hands the result, which may be
 * null, to the callback on the main thread. The task owns the descriptor passed to execute and
 * always closes it, together with the retriever, whether the read succeeds or fails.
 */
package com.talmefen.Hi2Music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A TrackInfoTask that reads the artist, album and year of an asset
 * through its AssetFileDescriptor and hands them to a TrackInfoCallback.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    /**
     * Set once in the constructor and called only from onPostExecute, so it runs on the main
     * thread.
     */
    final TrackInfoCallback callback;

    /**
     * Constructor for this class.
     *
     * @param callback The callback that receives the track info.
     */
    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Read the metadata of the first descriptor, then close it.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and execute must be given at least one, or this
        // throws ArrayIndexOutOfBoundsException.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so the offset and length are needed along with the
            // descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for data it cannot read; that counts as no track info.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException from API 33; nothing is left to do with it.
            }
            try {
                fd.close();
            } catch (IOException e) {
                // The metadata is already read, so a failed close changes nothing.
            }
        }
    }

    /**
     * Pass the result to the callback on the main thread. AsyncTask does not call this once
     * the task is cancelled.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // trackInfo is null when the data could not be read, so the callback must accept null.
        callback.onTrackInfoReceived(trackInfo);
    }
}
