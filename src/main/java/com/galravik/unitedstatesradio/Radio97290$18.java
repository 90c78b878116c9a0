/*
 * Runnable that removes dialog 3 from a Radio97290 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

    final class Radio97290$18 implements Runnable {
        @Override
        public final void run() {
            radio.removeDialog(3);
            // The radio activity is the Context the toast is shown in.
            Toast.makeText(
                    radio
                    ,R.string.unable_to_get_track_info
                    ,1//int duration==LENGTH_LONG
                    ).show();
        }

        Radio97290$18(Radio97290 radio) {
            this.radio = radio;
        }

        final Radio97290 radio;

}
