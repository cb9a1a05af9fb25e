package com.mivorio.dev413647.app993486;

/**
 * Handles the result of an online track info lookup for one audio item.
 */
final class Audio551222$16 implements OnlineInfoTask.ResultListener {
    final AudioItem item;
    final Audio551222 audio;
    Audio551222$16(final Audio551222 this$0, final AudioItem audioItem) {
        audio = this$0;
        item = audioItem;
    }
    @Override
    public final void onResult(TrackInfo result) {
        Audio551222.access$3300(audio, item, result);
    }
    @Override
    public final void onError(String HTML, int errorType) {
        // Only these two error types keep the returned page text.
        switch (errorType) {
            case -3:
            case -1:
                audio.lastBadHtml = HTML;
                break;
        }
    }
}
