package com.mivorio.dev413647.app993486;

/**
 * Result listener for an online info lookup for one AudioItem.
 */
final class Audio551130$16
  implements OnlineInfoTask.ResultListener
{
  final Audio551130 this$0;
  final AudioItem item;
  
  Audio551130$16(Audio551130 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(TrackInfo info)
  {
    Audio551130.access$3300(this.this$0, this.item, info);
  }
  
  @Override
  public final void onError(String html, int cause)
  {
    // Only causes -3 and -1 keep the returned HTML; other errors are ignored.
    switch (cause) {
    case -3:
    case -1:
      this.this$0.lastBadHtml = html;
    }
  }
}
