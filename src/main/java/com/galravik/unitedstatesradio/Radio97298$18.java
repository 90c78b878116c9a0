package com.galravik.unitedstatesradio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Radio97298$18 implements Runnable {

	final Radio97298 radio;
	
	Radio97298$18(Radio97298 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, com.galravik.unitedstatesradio.R.string.unable_to_get_track_info, 1).show();
	}
}
