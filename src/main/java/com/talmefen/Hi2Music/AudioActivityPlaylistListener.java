package com.talmefen.Hi2Music;

/**
 * A PlaylistLoader.PlaylistCallback that passes load results to the
 * activity's postTrackInfo().
 */
final class AudioActivityPlaylistListener implements PlaylistLoader.PlaylistCallback {
    final Audio529540 activity;
    final AudioItem item;

    /**
     * Constructor for this class.
     *
     * @param activity The Audio529540 instance for this object.
     * @param item     The AudioItem instance for this object.
     */
    AudioActivityPlaylistListener(Audio529540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Call postTrackInfo() with the load result.
     */
    @Override
    public final void onLoadResult(LoadResult loadResult) {
        // The item is the one captured at construction, not whichever track is current when the
        // result arrives.
        activity.postTrackInfo(item, loadResult);
    }
    
    /**
     * Remember the failed URL when the server is unreachable or serves no status page.
     */
    @Override
    public final void onFailure(String url, int statusCode) {
        // Only these two codes record the URL; every other code is ignored.
        switch (statusCode) {
            case PlaylistLoader.STATUS_NOT_A_STATUS_PAGE:
            case PlaylistLoader.STATUS_UNREACHABLE:
                activity.lastFailedUrl = url;
                break;
        }
    }
}
