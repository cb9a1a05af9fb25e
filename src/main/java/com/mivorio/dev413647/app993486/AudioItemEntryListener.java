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
  public final void onError(String html, int type) {
    // Only error types -3 and -1 keep the HTML for the activity; other types are ignored.
    switch (type) {
    case -3:
    case -1:
      activity.lastBadHtml = html;
      break;
    }
  }
}
