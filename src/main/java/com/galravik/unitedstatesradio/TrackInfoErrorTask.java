/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final com.galravik.unitedstatesradio.Radio97283 activity;

    TrackInfoErrorTask(com.galravik.unitedstatesradio.Radio97283 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
