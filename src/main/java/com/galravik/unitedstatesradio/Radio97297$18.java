/*
 * Removes dialog id 3 and shows a toast that track info is unavailable; the 1 is
 * Toast.LENGTH_LONG.
 */
package com.galravik.unitedstatesradio;

import android.widget.Toast;

final class Radio97297$18 implements Runnable {
    final Radio97297 this$0;
    
    Radio97297$18(Radio97297 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
