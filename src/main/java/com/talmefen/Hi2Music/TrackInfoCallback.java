package com.talmefen.Hi2Music;

/**
 * Receives the result of an AssetTrackInfoTask or a RemoteTrackInfoTask
 * on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * Called with the track information that was read.
     *
     * @param trackInfo The track information, or null when none could be read.
     */
    void onTrackInfoReceived(TrackInfo trackInfo);
}
