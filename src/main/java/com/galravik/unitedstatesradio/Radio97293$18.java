/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97293$18
  implements Runnable
{
  final Radio97293 activity;

  Radio97293$18(Radio97293 paramRadio97293)
  {
    this.activity = paramRadio97293;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
