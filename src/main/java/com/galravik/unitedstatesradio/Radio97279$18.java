package com.galravik.unitedstatesradio;

import android.widget.Toast;

	/**
	 * On timeout, drops the progress dialog and shows a toast. It leaves the track info fields
	 * unchanged and opens no info dialog.
	 */
	final class CancelDownloadOnTimeoutHandler implements Runnable {

		final Radio97279 activity;
		CancelDownloadOnTimeoutHandler(Radio97279 inActivity) {
			activity = inActivity;
		}

		@Override
		public final void run() {
			// Removes the in-progress dialog
			activity.removeDialog(3);
						
			// Show a toast message that the track info could not be retrieved
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
