/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97274$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio97274 radio;

    Radio97274$18(Radio97274 radio97274)
    {
        radio = radio97274;
    }
}
