/*
 * Shows track dialog 2 for an item using only the item's own title and description, blanking the
 * artist, album, year and shoutcast fields, after removing dialog 3 and stopping the loading
 * indicator.
 */
package com.mivorio.dev413647.app993486;

final class Audio551222_ItemInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio551222 activity;
    Audio551222_ItemInfoRunnable(final Audio551222 activity, final AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio551222.stopLoadingIndicator(activity);
        Audio551222.resetTrackInfo(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio551222.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
