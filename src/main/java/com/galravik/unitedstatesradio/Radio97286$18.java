/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97286$18 implements Runnable {
	final Radio97286 radio;

	Radio97286$18(Radio97286 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
