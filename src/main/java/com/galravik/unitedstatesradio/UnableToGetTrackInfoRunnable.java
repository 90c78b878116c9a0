/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio97296 radio;

    UnableToGetTrackInfoRunnable(Radio97296 radio) {
        this.radio = radio;
    }

    @Override public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
