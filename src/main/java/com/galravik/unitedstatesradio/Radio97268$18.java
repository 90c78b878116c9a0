/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast
 * over the activity.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97268$18 implements Runnable {
    final  Radio97268                      radio;

    Radio97268$18(Radio97268 activity) {
            radio = activity;
    }

    @Override
    public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
