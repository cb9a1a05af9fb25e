/*
 * Hands a fetched TrackInfo, together with the item, to Audio551222.showTrackInfoFrom. On error it
 * only records the stream's URI in the activity, and only for some error types.
 */
package com.mivorio.dev413647.app993486;

final class Audio551222_OnlineInfoListener implements OnlineInfoTask.ResultListener {
    final AudioItem item;
    final Audio551222 activity;
    Audio551222_OnlineInfoListener(final Audio551222 activity, final AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }
    @Override
    public final void onResult(TrackInfo result) {
        // The item captured at construction travels with the result, so the activity knows which
        // entry the info belongs to.
        Audio551222.showTrackInfoFrom(activity, item, result);
    }
    @Override
    public final void onError(String streamUri, int errorType) {
        // Only these two error types keep the stream's URI.
        switch (errorType) {
            case OnlineInfoTask.ERROR_NUMBER:
            case OnlineInfoTask.ERROR_NOT_STATISTICS:
                activity.lastBadHtml = streamUri;
                break;
        }
    }
}
