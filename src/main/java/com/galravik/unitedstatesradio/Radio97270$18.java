package com.galravik.unitedstatesradio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio97270$18 implements Runnable
{
    final Radio97270 radio;
    
    Radio97270$18(Radio97270 radio97270) {
        radio = radio97270;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
