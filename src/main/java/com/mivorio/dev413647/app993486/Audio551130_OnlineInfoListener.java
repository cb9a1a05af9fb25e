/*
 * Passes online track-info results for one item to the activity's showTrackInfoFrom; for two error
 * causes it records the stream URI in the activity's lastBadHtml.
 */
package com.mivorio.dev413647.app993486;

final class Audio551130_OnlineInfoListener
  implements OnlineInfoTask.ResultListener
{
  final Audio551130 activity;
  final AudioItem item;
  
  Audio551130_OnlineInfoListener(Audio551130 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo info)
  {
    // The item captured at construction is passed along with the result.
    Audio551130.showTrackInfoFrom(this.activity, this.item, info);
  }
  
  @Override
  public final void onError(String streamUri, int cause)
  {
    // Only these causes keep the stream's URI; other errors are ignored.
    switch (cause) {
    case OnlineInfoTask.ERROR_NUMBER:
    case OnlineInfoTask.ERROR_NOT_STATISTICS:
      this.activity.lastBadHtml = streamUri;
    }
  }
}
