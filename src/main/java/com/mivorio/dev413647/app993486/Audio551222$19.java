package com.mivorio.dev413647.app993486;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that no track info could be fetched.
 */
final class Audio551222$19 implements Runnable {
    final Audio551222 audio;
    Audio551222$19(final Audio551222 this$0) {
        audio = this$0;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
