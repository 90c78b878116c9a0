package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the selected one: KEY is
 * flagged cached and DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, or else in the
 * map read from that file (a new one if there is none), and the map is written to the file. It
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts it with startForegroundService, so it has to go to the
        // foreground at once.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.galravik.unitedstatesradio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.KEY");
        File file = getFileStreamPath(filename);
        String event = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                int capacity = AudioCacheService.getDefaultCapacity();
                cache = file.exists() ? AudioCacheMap.readFrom(file, capacity) : new AudioCacheMap(capacity, null);
            }
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.galravik.unitedstatesradio.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
