/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97287$18 implements Runnable {
	final Radio97287 radio;

	Radio97287$18(Radio97287 pDestClass) {
		radio = pDestClass;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
