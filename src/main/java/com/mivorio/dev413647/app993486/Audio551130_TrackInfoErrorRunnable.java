/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev413647.app993486;

import android.widget.Toast;

final class Audio551130_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio551130 activity;

  Audio551130_TrackInfoErrorRunnable(Audio551130 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
