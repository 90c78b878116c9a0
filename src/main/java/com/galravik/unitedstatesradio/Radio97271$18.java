/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97271$18 implements Runnable {
    Radio97271$18(Radio97271 radio97271) {
	super();
	this.owner = radio97271;
    }

    @Override
    public final void run() {
	this.owner.removeDialog(3);
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio97271 owner;
}
