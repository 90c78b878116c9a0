/*
 * Tests AudioCacheService, bound the way the stations bind it, against a local server that serves
 * audio files. Every local broadcast the cache sends is recorded in order. Started helper services
 * are not run by Android: runServices takes each started intent, calls the matching service's
 * onHandleIntent on the test thread and idles the main looper between intents. This lets each test
 * check files, item states and broadcasts after the whole chain has settled. The tests cover
 * downloading, errors and cancelling, deleting, and saving, loading, switching and merging cache
 * files.
 */
package com.galravik.unitedstatesradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/** AudioCacheService with its helper services, driven as the stations drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys the service reads and writes; each use appends the key name.
     */
    private static final String EXTRA = "com.galravik.unitedstatesradio.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One downloader for the whole test, so a cancel passed to its onStartCommand reaches the same
     * object whose onHandleIntent runs the download.
     */
    private final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    private String song1;
    private String song2;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // The files take the last segment of these URLs as their names, song1.mp3 and song2.mp3.
        StationServer server = StationServer.start();
        song1 = server.url("/audio/song1.mp3");
        song2 = server.url("/audio/song2.mp3");
        // The background part of each AsyncTask runs at once on the calling thread rather than on
        // a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.galravik.unitedstatesradio.AudioCache.broadcast." + event);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so this category must be listed to record broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // bound as the stations' cacheConnection binds it
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The controller keeps a strong reference to the service, so the binder's weak reference
        // stays set for the whole test.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** LocalBroadcastManager outlives the test, so the receivers leave it. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private Intent command(String action) {
        return new Intent("com.galravik.unitedstatesradio.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Hands each intent started so far to its service as Android would, and delivers broadcasts. */
    private void runServices() {
        // Idles first, so work the service posted to the main thread, including any services it
        // starts there, is done before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents started while the loop runs are taken too; intents for any other service are
        // taken and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            // Delivers the broadcasts from this intent and lets the cache react, which can start
            // more services for the loop to take.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The latest match wins, matched by action suffix; returns null when none matched.
     */
    private Intent last(String event) {
        Intent result = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(event)) {
                result = intent;
            }
        }
        return result;
    }

    private void download(String url) {
        assertTrue(service.downloadItem(url, false, false, null));
        runServices();
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndAutoplays() {
        Intent intent = command("DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", song1);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
            new Intent("autoplay").addCategory(Intent.CATEGORY_DEFAULT), PendingIntent.FLAG_IMMUTABLE));
        // Start id 1 drives the service as a started command rather than through a bound method
        // call.
        service.onStartCommand(intent, 0, 1);
        runServices();

        File file = new File(service.getCacheDirectory(), "song1.mp3");
        assertTrue(file.length() > 0);
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        CacheItem item = service.getCacheItem(song1);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getPath(), service.getItemPath(item.fileName));
        // The autoplay PendingIntent sends a global broadcast, so it is looked for on the
        // application's shadow, not in the local recorder.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "autoplay".equals(sent.getAction())));
    }

    @Test
    public void aCachedItemLeavesTheForegroundAtOnceAndOverwriteFetchesItAgain() throws Exception {
        download(song1);
        // getItemPath also accepts the URL, not only the file name.
        File file = new File(service.getItemPath(song1));
        long length = file.length();
        assertTrue(service.downloadItem(song1, false, false, null));
        // A request for an item already cached is accepted and leaves the foreground at once,
        // without starting a download.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Shrinks the file to one byte, so a fresh fetch shows when its length returns to the
        // original.
        java.nio.file.Files.write(file.toPath(), new byte[] {1});
        assertTrue(service.downloadItem(song1, true, false, null));
        runServices();
        assertEquals(length, file.length());
    }

    @Test
    public void downloadEndsInErrorWhenUnreachableOrHtmlAndInCancelledOnCancel() {
        String unreachable = "http://localhost:1/song.mp3";
        String page = StationServer.start().url("/page.html");
        download(unreachable);
        download(page);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(unreachable).state);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        // A failed download leaves no file behind and the item is not cached.
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(page));

        // the cancel reaches the downloader while the download runs
        assertTrue(service.downloadItem(song2, false, false, null));
        // Takes the download request off the queue without handling it yet, so the cancel is sent
        // first.
        Intent request = shadowOf(app).getNextStartedService();
        service.cancelDownload(song2);
        // Hands the cancel to the downloader before the download runs; the download then has to
        // end as cancelled and leave neither the file nor its .part file.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(song2).state);
        assertFalse(new File(service.getItemPath(song2)).exists());
        assertFalse(new File(service.getItemPath(song2) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileOrResetsTheItemOfAMissingFile() {
        download(song1);
        download(song2);
        // deleting needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String path = service.getItemPath(song1);
        Intent intent = command("DELETE");
        intent.putExtra(EXTRA + "FROM_URI", song1);
        service.onStartCommand(intent, 0, 1);
        // Only the looper is idled: the delete finishes without any helper service being run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(song1));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(song1).state);

        // Cleared so the check below sees only broadcasts from the second delete.
        broadcasts.clear();
        // The file is removed behind the service's back; deleteItem still succeeds and resets the
        // item, but sends no DELETED broadcast.
        assertTrue(new File(service.getItemPath(song2)).delete());
        assertTrue(service.deleteItem(song2));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isCached(song2));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(song2).state);
        assertNull(last("DELETED"));
    }

    @Test
    public void savedCacheComesBackFromItsFile() {
        Intent load = command("LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "saved.dat");
        service.onStartCommand(load, 0, 1);
        runServices();
        // Loading a file that does not exist yet ends in ERROR with an empty FILE extra.
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));

        service.selectCache("saved.dat");
        download(song1);
        // A queued item with no download shows that states other than DOWNLOADED are saved too.
        service.setState(song2, CacheItem.CacheState.QUEUED);
        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        runServices();
        assertEquals("saved.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        service.selectCache("other.dat");
        runServices();
        // The other cache file has its own map, which does not hold song1.
        assertFalse(service.hasItem(song1));
        // forget the map in memory, as a new process would
        AudioCacheService.registerCache("saved.dat", null);
        service.selectCache("saved.dat");
        runServices();
        assertEquals("saved.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(song1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(song1).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(song2).state);
        assertTrue(new File(service.getItemPath(song1)).exists());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() {
        service.selectCache("first.dat");
        // The download is only queued here; it finishes after the switch to second.dat.
        assertTrue(service.downloadItem(song1, false, false, null));
        service.selectCache("second.dat");
        runServices();
        assertEquals(service.getItemPath(song1), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The finished download still broadcasts its path but goes into first.dat, not into the
        // cache now selected.
        assertFalse(service.hasItem(song1));

        AudioCacheService.registerCache("first.dat", null);
        service.selectCache("first.dat");
        runServices();
        assertTrue(service.isCached(song1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(song1).state);
    }

    @Test
    public void mergeAndDeleteMergesTheOtherFileAndDeletesIt() {
        service.selectCache("station.dat");
        download(song1);
        service.selectCache("common.dat");
        download(song2);
        runServices();
        assertFalse(service.hasItem(song1));
        // A cache file lives in the app's files directory under its given name.
        File stationFile = app.getFileStreamPath("station.dat");
        assertTrue(stationFile.exists());

        // Merges station.dat's items into the selected common.dat, then deletes station.dat.
        service.mergeAndDelete("station.dat");
        runServices();
        assertTrue(service.isCached(song1));
        assertTrue(service.isCached(song2));
        assertFalse(stationFile.exists());
        // Merging again, with the file gone, starts no service.
        service.mergeAndDelete("station.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
