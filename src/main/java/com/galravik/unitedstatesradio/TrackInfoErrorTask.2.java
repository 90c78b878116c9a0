/*
 * Removes dialog 3 from the radio and shows a long toast saying the track info could not be
 * fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio97285 radio;
	
	TrackInfoErrorTask(Radio97285 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
