/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Radio97282 radio;
	
	TrackInfoFailure(Radio97282 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
