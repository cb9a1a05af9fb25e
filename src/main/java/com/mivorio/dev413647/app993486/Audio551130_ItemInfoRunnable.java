/*
 * Runnable that removes dialog 3, stops the loading indicator and fills the activity's track-info
 * fields from the item's title and description alone, blanking artist, album, year and Shoutcast,
 * then shows dialog 2.
 */
package com.mivorio.dev413647.app993486;

final class Audio551130_ItemInfoRunnable
  implements Runnable
{
  final Audio551130 activity;
  final AudioItem item;
  
  Audio551130_ItemInfoRunnable(Audio551130 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio551130.stopLoadingIndicator(this.activity);
    // resetTrackInfo runs before the fields are assigned, and prepareTrackInfo then reads them.
    Audio551130.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio551130.prepareTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
