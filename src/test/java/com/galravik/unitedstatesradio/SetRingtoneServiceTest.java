/*
 * Runs SetRingtoneService directly on a single file item served by the station server, then checks
 * the local broadcasts it sends and the default sounds it leaves. setSound() registers a receiver,
 * builds the extras, runs handleIntent() on the test thread and drains the main looper so that
 * queued broadcasts arrive. One test checks that a readable file becomes the notification default
 * with the served bytes; the other checks that an unreadable file only sends ERROR.
 */
package com.galravik.unitedstatesradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import station.StationServer;

/** SetRingtoneService, started with the extras Radio97270 gives it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action the service uses carries this prefix.
     */
    private static final String PREFIX = "com.galravik.unitedstatesradio.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();

    /** Runs the service on a file item and returns the broadcasts it sent. */
    private List<String> setSound(String path, int type) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches a filter only if the filter lists each of its categories, so
        // broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, in order of delivery.
                broadcasts.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(StationServer.start().url(path),
            "Morning Over Maple Street", "", AudioItem.Type.FILE));
        // The cast selects putExtra's String overload; a bare null would be ambiguous.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String)null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent() runs onHandleIntent on this thread, so the service has finished when it
        // returns; idling the main looper then delivers the local broadcasts it queued.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void fileBecomesTheDefaultOfTheTypeAskedFor() throws Exception {
        List<String> broadcasts = setSound("/audio/song1.mp3", RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one RINGTONE_SET, with no ERROR before or after it.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // Only the type asked for changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context,
            RingtoneManager.TYPE_RINGTONE));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context,
            RingtoneManager.TYPE_NOTIFICATION);
        // Reads what the new default URI points to and compares it byte for byte with a fresh
        // download, so the whole file must have been copied.
        try (InputStream copy = context.getContentResolver().openInputStream(sound);
                InputStream served = new URL(StationServer.start().url("/audio/song1.mp3"))
                    .openStream()) {
            assertArrayEquals(served.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void audioThatCannotBeReadEndsInError() {
        List<String> broadcasts = setSound("/audio/missing.mp3", RingtoneManager.TYPE_ALARM);

        // The missing path yields a single ERROR broadcast.
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        // A failed read leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
