/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97284$18 implements Runnable {
    final Radio97284 this_;

    Radio97284$18(Radio97284 r1) {
        this.this_ = r1;
    }

    @Override
    public final void run() {
        this.this_.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this_, R.string.unable_to_get_track_info, 1).show();
    }
}
