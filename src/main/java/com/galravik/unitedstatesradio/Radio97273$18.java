/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.galravik.unitedstatesradio;

final class Radio97273$18
	implements Runnable
{

	Radio97273$18(Radio97273 radio1)
	{
		radio = radio1;

	}


	@Override
	public final void run()
	{
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio, com.galravik.unitedstatesradio.R.string.unable_to_get_track_info, 1).show();
	}

	final Radio97273 radio;
}
