/*
 * Runnable that closes dialog 3 on the given Radio97276, then shows a long toast saying track info
 * could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97276ErrorToastTask implements Runnable {
    final Radio97276 radio;

    Radio97276ErrorToastTask(Radio97276 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
