package com.mivorio.dev413647.app993486;

/**
 * Fills the track info dialog fields from the lookup result for one item, then shows dialog 2.
 */
final class Audio551130$17
  implements TrackInfoCallback
{
  final Audio551130 this$0;
  final AudioItem item;
  
  Audio551130$17(Audio551130 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo infoResult)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio551130.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    if (infoResult != null)
    {
      this.this$0.trackInfoArtist = infoResult.artist;
      this.this$0.trackInfoAlbum = infoResult.album;
      this.this$0.trackInfoYear = infoResult.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audio551130.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio551130.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
