/*
 * Removes dialog 3 from Radio97278 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97278$18
        implements Runnable
{
    private final Radio97278 radio;

    Radio97278$18(Radio97278 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);

        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
