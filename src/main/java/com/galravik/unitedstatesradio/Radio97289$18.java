/*
 * Closes dialog 3 on radio and shows a long toast with the unable_to_get_track_info message; it
 * holds only the radio reference.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

    final class Radio97289$18 implements Runnable {
        private final Radio97289 radio;

        Radio97289$18(Radio97289 radio)
        {
            this.radio = radio;  // activity
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
        }
    }
