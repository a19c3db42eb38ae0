/*
 * Holds the artist, album and year that a MediaMetadataRetriever extracts. read builds one only
 * when at least one of the three is present.
 */
package com.talmefen.Hi2Music;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year read from a track's own metadata. Any of
 * them may be null when the track does not carry it.
 */
public final class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Read the three fields from a retriever whose data source is already set.
     *
     * @param retriever The retriever to read from.
     * @return The track info, or null when the track carries none of the three.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        // extractMetadata gives null for a key the track lacks, and the field keeps that null.
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the retriever's text and is not parsed as a number.
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // With nothing at all the caller treats the track as unreadable.
        if ((trackInfo.artist == null) && (trackInfo.album == null) && (trackInfo.year == null)) {
            return null;
        }
        return trackInfo;
    }
}
