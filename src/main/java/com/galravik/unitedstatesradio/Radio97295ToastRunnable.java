/*
 * Runnable that removes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97295ToastRunnable implements Runnable {
	final Radio97295 owner;
	
	Radio97295ToastRunnable(Radio97295 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
