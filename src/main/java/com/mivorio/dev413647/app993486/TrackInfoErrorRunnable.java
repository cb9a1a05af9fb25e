/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string resource as a
 * long toast.
 */
package com.mivorio.dev413647.app993486;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio551210 activity;

  TrackInfoErrorRunnable(Audio551210 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
