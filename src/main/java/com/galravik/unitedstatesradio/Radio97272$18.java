/*
 * Removes dialog 3 on the Radio97272 activity and shows a toast saying track info could not be
 * fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97272$18
  implements Runnable
{
  final Radio97272 radio;

  Radio97272$18(Radio97272 activity)
  {
    this.radio = activity;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // A duration of 1 matches Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
