package com.mivorio.dev413647.app993486;

/**
 * Shows the track info dialog with only the item's own title and description, and the other fields
 * empty.
 */
final class Audio551130$18
  implements Runnable
{
  final Audio551130 this$0;
  final AudioItem item;
  
  Audio551130$18(Audio551130 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio551130.access$5300(this.this$0);
    Audio551130.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audio551130.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
