/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev413647.app993486;

import android.widget.Toast;

final class Audio551222_TrackInfoErrorRunnable implements Runnable {
    final Audio551222 activity;
    Audio551222_TrackInfoErrorRunnable(final Audio551222 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
