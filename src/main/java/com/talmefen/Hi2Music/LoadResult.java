/*
 * Holds one immutable snapshot of stream figures: every field is final and set once by the
 * package-private constructor, so only code in this package creates results, and none() hands out
 * one shared all-zero result.
 */
package com.talmefen.Hi2Music;

/**
 * The figures of a live stream as read from its server's status page,
 * with the title of the song now playing as the description.
 */
public final class LoadResult {
    // Shared so the activity can tell "no figures" apart by identity.
    private static final LoadResult NONE = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** 1 when the stream is up, 0 when it is down. */
    public final int online;
    public final int currentListeners;
    /** The unique listeners the server counts. */
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    /**
     * Constructor for this class.
     *
     * @param description The song title; null is kept as "".
     */
    LoadResult(int online, int currentListeners, int totalListeners, int peakListeners,
            int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Normalising here lets every reader, NONE included, use the description without a null
        // check.
        this.description = (description != null) ? description : "";
    }

    /**
     * The result that stands for "no stream figures".
     *
     * @return The same instance on every call.
     */
    public static LoadResult none() {
        // Comparing against this value with == works because every call returns this one object; a
        // result built elsewhere with the same zero figures is a different object and does not
        // compare equal.
        return NONE;
    }

    /**
     * The title of the song now playing.
     *
     * @return The title, or "" when there is none; never null.
     */
    public String getDescription() {
        return description;
    }
}
