package com.talmefen.Hi2Music;

/**
 * A TrackInfoCallback that fills in the activity's track information
 * and shows the track info dialog.
 */
final class AudioActivityTrackInfoListener implements TrackInfoCallback {
    final Audio529540 activity;
    final AudioItem item;

    /**
     * Constructor for this class.
     *
     * @param activity The Audio529540 instance for this object.
     * @param item     The AudioItem instance for this object.
     */
    AudioActivityTrackInfoListener(Audio529540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Show the track info dialog with the received track information.
     */
    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields are cleared before any new value is set, so
        // nothing stale carries over.
        activity.removeDialog(3);
        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo leaves empty strings rather than nulls in the three fields.
            activity.trackInfoArtist =
                activity.trackInfoAlbum =
                activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The notification is updated only after every field is filled.
        activity.setMetadataNotification();

        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.dismissSlidingPanel();
        activity.showDialog(2);
    }
}
