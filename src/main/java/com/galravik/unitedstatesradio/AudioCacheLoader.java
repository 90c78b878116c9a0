package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap file FILENAME from the app's files directory and registers the map with
 * AudioCacheService under that name. It broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED
 * when the service is destroyed while reading; each broadcast carries the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
        String event;
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(getFileStreamPath(filename), AudioCacheService.getDefaultCapacity());
            if (cancelled) {
                event = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", filename);
        result.putExtra("com.galravik.unitedstatesradio.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
