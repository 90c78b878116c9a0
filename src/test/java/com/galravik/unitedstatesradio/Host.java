/*
 * Sets up the device side of each test under Robolectric. It creates one AudioService that every
 * bind returns, holds the app's AsyncTasks in a paused executor, and registers a playable medium
 * for each track URI in the app's *_track_files arrays, with ID3 tags where the bytes have them.
 * Tests build a Host before opening any activity, call settle() or advance() after each action so
 * that looper work, started services and tasks all run, and call close() at the end. The station
 * server sits in a static field, so it is created when the class loads and every Host shares it.
 */
package com.galravik.unitedstatesradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import station.StationServer;

/**
 * Does what Android does for the app on a device, under Robolectric: runs the services that the
 * app starts and binds and its background tasks, and gives Robolectric's MediaPlayer and
 * MediaMetadataRetriever the media that the station server (stubs/) streams and serves and the
 * app's assets hold, with the tags that the files carry.
 */
final class Host {
    /**
     * Tests build URLs from this shared server, such as /audio/missing.mp3 and /offline, and so
     * reach the same server that the media below come from.
     */
    static final StationServer server = StationServer.start();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * create() runs onCreate only; intents aimed at AudioService reach this one instance later
     * through start(), never through a second service object.
     */
    final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    final AudioService audioService = audioController.get();
    /** The app's AsyncTasks wait here until settle() runs them. */
    final PausedExecutorService tasks = new PausedExecutorService();

    Host() throws Exception {
        // Every AsyncTask that goes through Robolectric's paused AsyncTask shadow is queued in
        // tasks and runs only when settle() calls runAll().
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Each openFd() returns a new descriptor, so asset data sources are keyed by offset alone;
        // this lets the key registered here match the one made when the app opens the same asset
        // again.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // Every bindService to AudioService gets this instance's binder, so the screens and the
        // tests see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Reads every generated array resource by reflection; only arrays whose names end in
        // _track_files list track URIs.
        for (Field field : R.array.class.getFields()) {
            if (!field.getName().endsWith("_track_files")) {
                continue;
            }
            for (String uri : app.getResources().getStringArray(field.getInt(null))) {
                // A playlist URL is registered as the two streams live and live2, which matches
                // the extra row that StationTest's expandedSize() counts for it.
                if (uri.endsWith("listen.pls")) {
                    // Streams last an hour, so they do not end within the few seconds that tests
                    // advance the clock.
                    registerMedia(DataSource.toDataSource(uri.replace("listen.pls", "live")), 3600000, null);
                    registerMedia(DataSource.toDataSource(uri.replace("listen.pls", "live2")), 3600000, null);
                }
                else if (uri.endsWith("/live")) {
                    registerMedia(DataSource.toDataSource(uri), 3600000, null);
                }
                else if (uri.startsWith("http")) {
                    // The file is downloaded so that its tags can be parsed; files last 5000 ms,
                    // which the repeat-mode test's 6000 ms advances depend on.
                    try (InputStream in = new URL(uri).openStream()) {
                        registerMedia(DataSource.toDataSource(uri), 5000, in.readAllBytes());
                    }
                }
                else {
                    // Anything else is an asset path, registered by descriptor, offset and length
                    // so that the transform above applies.
                    try (AssetFileDescriptor asset = app.getAssets().openFd(uri);
                         InputStream in = asset.createInputStream()) {
                        registerMedia(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                            asset.getLength()), 5000, in.readAllBytes());
                    }
                    catch (IOException missing) {
                        // An asset the app doesn't have can't be played or read.
                    }
                }
            }
        }
    }

    /** Registers a medium to play and, for a file, the ID3v2 tags it carries. */
    private static void registerMedia(DataSource source, int durationMillis, byte[] file) {
        // The second MediaInfo argument is Robolectric's preparation delay in milliseconds.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMillis, 100));
        // Only bytes that start with an ID3 header are parsed; streams pass null and stop here, as
        // does anything shorter than the 10-byte header.
        if ((file == null) || (file.length < 10) || (file[0] != 'I') || (file[1] != 'D') || (file[2] != '3')) {
            return;
        }
        // Bytes 6 to 9 hold the tag size as four 7-bit synchsafe digits, and adding the 10-byte
        // header gives the end of the frames; bytes 00 00 02 01 give (2 << 7) | 1 = 257, so end is
        // 267.
        int end = 10 + (((file[6] & 0x7f) << 21) | ((file[7] & 0x7f) << 14) | ((file[8] & 0x7f) << 7) | (file[9] & 0x7f));
        // Each frame has a 10-byte header (4-byte id, 4-byte size, 2 flag bytes); the walk stops
        // at the tag's end or at a zero byte where padding starts.
        for (int at = 10; at + 10 <= end && file[at] != 0; ) {
            String id = new String(file, at, 4, StandardCharsets.ISO_8859_1);
            int size = ((file[at + 4] & 0xff) << 24) | ((file[at + 5] & 0xff) << 16) | ((file[at + 6] & 0xff) << 8)
                | (file[at + 7] & 0xff);
            // Skips the frame header and the first payload byte, which is the text-encoding byte,
            // then reads size - 1 bytes as Latin-1; a frame of size 6 holding encoding 0 and
            // "Hello" yields "Hello".
            String text = new String(file, at + 11, size - 1, StandardCharsets.ISO_8859_1);
            // Only title, artist, album and year frames map to retriever keys; any other frame
            // gets -1 and is skipped.
            int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                : id.equals("TYER") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
            if (key != -1) {
                ShadowMediaMetadataRetriever.addMetadata(source, key, text);
            }
            // Steps past the header and payload; with at = 10 and size 6, the next frame starts at
            // 26.
            at += 10 + size;
        }
    }

    /** Runs what the app has asked for (broadcasts, posted work, started services, tasks) until done. */
    void settle() throws Exception {
        // Repeats until a pass leaves no queued task and no started service, because looper work,
        // service starts and tasks can each queue more of the others.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // The looper is drained after each started service, so broadcasts it sends are
            // delivered before the next intent runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // runAll() runs only the tasks queued so far; results they post land on the main
            // looper, which is drained next.
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks() || (shadowOf(app).peekNextStartedService() != null));
    }

    /** Settles, lets time pass on the main thread, then settles again. */
    void advance(long millis) throws Exception {
        // Settling first runs pending work before the clock moves; the second settle runs what the
        // elapsed time released, such as delayed posts and timers.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void start(Intent intent) throws Exception {
        // The class comes from the intent's explicit component, so every intent passed here must
        // name one.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            // The shared service is not rebuilt; 1 is passed as the start id.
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
        // Stopping the executor keeps queued tasks from running after the test.
        audioController.destroy();
        tasks.shutdown();
        // Clears LocalBroadcastManager's static singleton, so receivers registered during this
        // test never get the next test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
