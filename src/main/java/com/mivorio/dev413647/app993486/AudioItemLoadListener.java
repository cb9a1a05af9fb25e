/*
 * Fills the activity's track-info fields from a looked-up TrackInfo, or blanks artist, album and
 * year when it is null. It then prepares the info, marks it as showing and shows dialog 2, after
 * removing dialog 3 and the loading indicator.
 */
package com.mivorio.dev413647.app993486;

final class AudioItemLoadListener implements TrackInfoCallback {
  final Audio551210 activity;
  final AudioItem item;

  AudioItemLoadListener(Audio551210 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    Audio551210.stopLoadingIndicator(activity);
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is blanked even when info is present.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio551210.prepareTrackInfo(activity);
    activity.showingTrackInfo = true;
    // resetTrackInfo runs here after the fields are filled and prepared, whereas AudioItemRunnable
    // calls it before filling them.
    Audio551210.resetTrackInfo(activity);
    activity.showDialog(2);
  }
}
