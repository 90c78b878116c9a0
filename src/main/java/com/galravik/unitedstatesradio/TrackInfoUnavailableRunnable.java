/*
 * Removes dialog 3 and shows a long toast saying that track information could not be fetched.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
    final Radio97269 owner;

    TrackInfoUnavailableRunnable(Radio97269 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
