package com.galravik.unitedstatesradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import station.StationServer;

/**
 * Does what Android does for the app on a device, under Robolectric: runs the services that the
 * app starts and binds, and gives Robolectric's MediaPlayer the media that the station server
 * (stubs/) streams and serves.
 */
final class Host {
    static final StationServer server = StationServer.start();

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    final AudioService audioService = audioController.get();

    Host() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audioService.onBind(null));
        for (Field field : R.array.class.getFields()) {
            if (field.getName().endsWith("_track_files")) {
                for (String uri : app.getResources().getStringArray(field.getInt(null))) {
                    if (uri.endsWith("listen.pls")) {
                        registerMedia(uri.replace("listen.pls", "live"), 3600000);
                        registerMedia(uri.replace("listen.pls", "live2"), 3600000);
                    }
                    registerMedia(uri, uri.endsWith("/live") ? 3600000 : 180000);
                }
            }
        }
    }

    private static void registerMedia(String uri, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
            new ShadowMediaPlayer.MediaInfo(durationMillis, 100));
    }

    /** Runs what the app has asked for (broadcasts, posted work, started services) until done. */
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles, lets time pass on the main thread, then settles again. */
    void advance(long millis) throws Exception {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void start(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audioService.onStartCommand(intent, 0, 1);
        }
        else if (IntentService.class.isAssignableFrom(type)) {
            IntentServiceController controller = Robolectric.buildIntentService((Class)type, intent).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
        }
    }

    /** Ends the process: its services and its local broadcast receivers go. */
    void close() throws Exception {
        audioController.destroy();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
