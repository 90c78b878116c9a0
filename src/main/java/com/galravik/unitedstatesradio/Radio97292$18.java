/*
 * Removes owner dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97292$18 implements Runnable
{
    final Radio97292 owner;

    Radio97292$18(Radio97292 arg0)
    {
        this.owner = arg0;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
