/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97277$18
  implements Runnable
{
  final Radio97277 activity;

  Radio97277$18(Radio97277 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
