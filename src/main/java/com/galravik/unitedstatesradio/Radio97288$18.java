/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; a duration of 1
 * equals Toast.LENGTH_LONG.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97288$18 implements Runnable {
    final Radio97288 outer;

    Radio97288$18(Radio97288 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run() 
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
