package com.mivorio.dev413647.app993486;

final class AudioItemEntryListener implements OnlineInfoTask.ResultListener {
  final Audio551210 activity;
  final AudioItem item;

  AudioItemEntryListener(Audio551210 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo result) {
    Audio551210.showTrackInfoFrom(activity, item, result);
  }

  @Override
  public final void onError(String streamUri, int type) {
    // Only these error types keep the stream's URI for the activity; other types are ignored.
    switch (type) {
    case OnlineInfoTask.ERROR_NUMBER:
    case OnlineInfoTask.ERROR_NOT_STATISTICS:
      activity.lastBadHtml = streamUri;
      break;
    }
  }
}
