/*
 * Callback that removes dialog 3, stops the loading indicator and fills the activity's track-info
 * fields from the item's title and description plus the result's artist, album and year, blanking
 * those three when the result is null, then shows dialog 2.
 */
package com.mivorio.dev413647.app993486;

final class Audio551130_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio551130 activity;
  final AudioItem item;
  
  Audio551130_TrackInfoListener(Audio551130 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo infoResult)
  {
    this.activity.removeDialog(3);
    Audio551130.stopLoadingIndicator(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (infoResult != null)
    {
      this.activity.trackInfoArtist = infoResult.artist;
      this.activity.trackInfoAlbum = infoResult.album;
      this.activity.trackInfoYear = infoResult.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio551130.prepareTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    // Unlike the item-only runnable, resetTrackInfo runs here after prepareTrackInfo and the
    // showingTrackInfo flag, just before dialog 2 is shown.
    Audio551130.resetTrackInfo(this.activity);
    this.activity.showDialog(2);
  }
}
