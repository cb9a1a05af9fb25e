/*
 * Shows dialog 2 for an item without looked-up details. It removes dialog 3 and the loading
 * indicator, keeps only the item's title and description, and blanks the artist, album, year and
 * shoutcast fields.
 */
package com.mivorio.dev413647.app993486;

final class AudioItemRunnable implements Runnable {
  final Audio551210 activity;
  final AudioItem item;

  AudioItemRunnable(Audio551210 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio551210.stopLoadingIndicator(activity);
    Audio551210.resetTrackInfo(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio551210.prepareTrackInfo(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
