/*
 * Removes the owner's dialog 3 and shows a toast saying that the track info could not be
 * retrieved.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97281$18 implements Runnable {
	final Radio97281 owner;
    Radio97281$18(Radio97281 parent) {
    	owner = parent;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
