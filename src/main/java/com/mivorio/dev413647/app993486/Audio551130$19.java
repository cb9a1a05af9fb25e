package com.mivorio.dev413647.app993486;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio551130$19
  implements Runnable
{
  final Audio551130 this$0;

  Audio551130$19(Audio551130 audio)
  {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
