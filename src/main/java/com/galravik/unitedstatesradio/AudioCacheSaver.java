package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to that file in the
 * app's files directory. It broadcasts SAVED, CANCELLED when no map is registered under the name,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts it with startForegroundService, so it has to go to the
        // foreground at once.
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
    }

    /** The notification of a service that writes a cache file. */
    static Notification fileNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.app_name))
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String event = "CANCELLED";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.galravik.unitedstatesradio.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
