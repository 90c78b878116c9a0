package com.galravik.unitedstatesradio;

import android.widget.Toast;

/** Closes the wait dialog and tells the user that no track info could be fetched. */
final class TrackInfoFailedTask implements Runnable {

    final Radio97275 radio;

    TrackInfoFailedTask(Radio97275 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is the waiting dialog, closed before the failure toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
