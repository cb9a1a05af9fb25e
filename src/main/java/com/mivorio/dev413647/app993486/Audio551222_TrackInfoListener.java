/*
 * Fills the activity's track fields from a TrackInfo and the item, then shows dialog 2 after
 * removing dialog 3 and stopping the loading indicator.
 */
package com.mivorio.dev413647.app993486;

final class Audio551222_TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio551222 activity;
    Audio551222_TrackInfoListener(final Audio551222 activity, final AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio551222.stopLoadingIndicator(activity);
        activity.trackTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio551222.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        // Called after prepareTrackInfo here, whereas the item-only runnable calls it before
        // setting the fields.
        Audio551222.resetTrackInfo(activity);
        activity.showDialog(2);
    }
}
