/*
 * Runnable that removes dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97260$18
	implements Runnable
{
	final Radio97260 radio;
	
	Radio97260$18 (final Radio97260 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run ()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
