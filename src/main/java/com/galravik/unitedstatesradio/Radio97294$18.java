/*
 * Removes dialog 3 from the Radio97294 screen and shows a long toast reporting that track info is
 * unavailable.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97294$18 implements Runnable {
	final /* synthetic */ Radio97294 this$0;

	Radio97294$18(Radio97294 paramK_9Activity) {
		this.this$0 = paramK_9Activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
