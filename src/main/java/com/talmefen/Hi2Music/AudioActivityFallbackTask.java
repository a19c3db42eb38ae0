package com.talmefen.Hi2Music;

/**
 * A Runnable that shows the track info dialog with only the track
 * item's title and description as the track information.
 */
final class AudioActivityFallbackTask implements Runnable {
    final AudioItem item;
    final Audio529540 activity;
    
    AudioActivityFallbackTask(Audio529540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * This ends like the track info listener with null track info, except that the panel is
     * dismissed before the fields are set.
     */
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.dismissSlidingPanel();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setMetadataNotification();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
