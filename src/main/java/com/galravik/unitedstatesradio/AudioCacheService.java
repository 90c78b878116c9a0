/*
 * Keeps one in-memory audio cache map selected at a time and drives downloads, loads and saves for
 * it through separate services that report back by local broadcast. Clients either bind to the
 * service or send it intents. The service then starts FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater, and four inner receivers turn their broadcasts into cache
 * state changes and AudioCache.broadcast.* events. A static registry maps cache file names to map
 * instances, so the loader and saver services can reach the same object this service holds.
 * activeRequestCount counts open download requests; when it falls to zero the cache is saved if it
 * changed since the last save, and the foreground notification is removed.
 */
package com.galravik.unitedstatesradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public item methods below all act on currentCache, the map for currentKey, and do nothing or
 * return a neutral value once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Handles the three outcomes of a save. A broadcast counts only if its file name equals
     * savingFileName, so a late result from an earlier save cannot clear the marker of a newer
     * one. Each outcome clears savingFileName and starts the load of pendingKey if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. That makes hasUnsavedChanges
                    // false until the next status change, while cancelled or failed saves leave
                    // the cache counted as changed.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the marker lets startSaver accept this file name again.
                    savingFileName = "";
                    String pending = pendingKey;
                    if (pending != null && pending.length() > 0) {
                        // startLoader already clears pendingKey when it starts that load. The
                        // assignment below also covers the case where the load is skipped because
                        // the same file is already loading.
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.galravik.unitedstatesradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save is reported with the file name, but lastSaveTime is left
                    // alone, so the next saveCacheIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    String pending = pendingKey;
                    if (pending != null && pending.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.galravik.unitedstatesradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save sends the generic error event, whose FILE extra is empty.
                    broadcastError();
                    savingFileName = "";
                    String pending = pendingKey;
                    if (pending != null && pending.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        } // end onReceive()
    } // end class AudioCacheSaverReceiver

    /**
     * Handles loader results for two kinds of request: normal loads started by startLoader, and
     * merge loads started by mergeAndDelete, which carry MERGE_AND_DELETE true. Only normal loads
     * and their cancel or error results are matched against loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The flag is read from the loader's reply, so it tells which kind of request
                    // this LOADED answers.
                    boolean merge_and_delete = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.MERGE_AND_DELETE", false);
                    boolean mark_invalid = false;
                    if (merge_and_delete) {
                        // The selected file itself is never merged into itself and deleted. If
                        // filename equals currentKey, nothing happens in this branch and no event
                        // is sent.
                        if (filename.length() > 0 && !filename.equals(currentKey)) {
                            // merge the current cache into the loaded one, make it current and delete its file - the selected key does not change
                            AudioCacheMap cache = getCache(filename);
                            // The loaded map must already be in the registry under filename. If
                            // getCache returns null, the merge and the deletion are both skipped.
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    // Example: with currentKey "a" and loaded file "b", map b
                                    // receives a's entries, becomes currentCache and is registered
                                    // under "a". File b is then deleted, marked not found and
                                    // dropped from the registry.
                                    currentCache = cache;
                                    registerCache(currentKey, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache record file is expected.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // attempt to delete cache file
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Recording the name as not found makes mergeAndDelete skip it
                                // from now on, so a deleted record is not requested again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // Set only after a successful merge. It is the sole condition for
                                // the LOADED event below in merge mode.
                                mark_invalid = true;
                            }
                        }
                    } else if (filename.equals(currentKey)) {
                        // update the selected cache with this one
                        switchCache(filename, true);
                        if (filename.equals(pendingKey)) {
                            pendingKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the marker lets startLoader accept this file again. Merge loads
                        // never set it, so they leave it unchanged.
                        loadingFileName = "";
                    }
                    // For a merge, the LOADED event carries the deleted file's name, not
                    // currentKey.
                    if (mark_invalid) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            } else if ("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                // A cancel only matters for the file this service is loading; results for any
                // other name are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded in preferences, without an event,
                // so later merges of that name are skipped. For a normal load of the current file,
                // it is reported as a generic error.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped, and loadingFileName is not touched for
                // them.
                if (!merge_and_delete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        } // end onReceive()
    } // end class AudioCacheLoaderReceiver

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the selected one. The KEY extra holds the item
     * key, even though the local variable is called filename.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String path = intent.getStringExtra("com.galravik.unitedstatesradio.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels through the updater's extras. It is fired
                    // before the bookkeeping, and a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        // post-cache auto-play
                        PendingIntent pi = intent.getParcelableExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys in pendingDownloads were counted in activeRequestCount, so only
                    // they release a count. Any other key still gets the DOWNLOADED event.
                    if (isPending(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty. isPending and addPendingDownload
                                // both accept a null set.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(filename, path);
                        // This is the same release sequence as stopForegroundNotification.
                        // Clamping at zero keeps extra results from driving the count negative.
                        // The last release saves a changed cache and removes the notification.
                        activeRequestCount--;
                        if (activeRequestCount <= 0) {
                            activeRequestCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(filename, path);
                    }
                }
            } else
            if ("com.galravik.unitedstatesradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.KEY");
                // Unlike SAVED, a cancel or error here sends no event; it only releases the
                // pending request.
                if (filename != null && filename.length() > 0 && isPending(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeRequestCount--;
                    if (activeRequestCount <= 0) {
                        activeRequestCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.galravik.unitedstatesradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.KEY");
                if (filename != null && filename.length() > 0 && isPending(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeRequestCount--;
                    if (activeRequestCount <= 0) {
                        activeRequestCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        } // end onReceive()
    } // end class AudioCacheUpdaterReceiver

    /**
     * Handles events from FileDownloader. The AUDIO_CACHE_FILENAME extra is the currentKey
     * captured when downloadItem queued the request, so selectedCache is false if the selection
     * has changed since. A key that is not for the selected file still updates currentCache when
     * that map also contains it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.AUDIO_CACHE_FILENAME");
            boolean selectedCache = (filename != null && filename.equals(currentKey));
            if ("com.galravik.unitedstatesradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FROM_URI");
                // currentCache is read without a null check, so this receiver relies on onDestroy
                // unregistering it before currentCache is set to null.
                if (key != null && key.length() > 0 && (selectedCache || currentCache.contains(key))) {
                    String path = intent.getStringExtra("com.galravik.unitedstatesradio.extra.TO_PATH");
                    currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // The key usually was added already by downloadItem; the ArraySet keeps one
                    // copy, so the count stays as it was. This branch does not increment
                    // activeRequestCount.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // This is a fresh if, not an else-if. After the DOWNLOADING branch runs, the chain
            // below is still tested, but no other action string can match.
            if ("com.galravik.unitedstatesradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (selectedCache || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.galravik.unitedstatesradio.extra.TO_PATH");
                        // The flag set here is the one deleteItem clears again once the file is
                        // removed.
                        currentCache.setFlag(key, true);
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                        if (autoplay){
                            PendingIntent pi = intent.getParcelableExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be worked out before the key is removed from pendingDownloads,
                        // because isPending would return false afterwards.
                        boolean process_pending_download = selectedCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (process_pending_download) {
                            activeRequestCount--;
                            if (activeRequestCount <= 0) {
                                activeRequestCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Both blocks can run for one broadcast: the current map is updated if it
                    // contains the key, and the target cache file is still updated by
                    // AudioCacheUpdater. Its SAVED, CANCELLED or ERROR broadcast returns to
                    // AudioCacheUpdaterReceiver.
                    if (!selectedCache) {
                        // selectedCache false indicates that the downloaded file is destined for a different cached file, and must be merged into that cached file
                        String path = intent.getStringExtra("com.galravik.unitedstatesradio.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updater = new Intent("com.galravik.unitedstatesradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                // All original extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater can hand them back. The three
                                // explicit extras below are then set over them.
                                updater.putExtras(extras);
                            }
                            updater.putExtra("com.galravik.unitedstatesradio.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.galravik.unitedstatesradio.extra.KEY", key);
                            updater.putExtra("com.galravik.unitedstatesradio.extra.PATH", path);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                // On Android O and later, a service started this way must call
                                // startForeground soon after it starts.
                                startForegroundService(updater);
                            } else {
                                startService(updater);
                            }
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // refresh serviced notification
                String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FROM_URI");
                if (key != null && key.length() > 0 && (selectedCache || currentCache.contains(key))) {
                    // Both counts default to 0 when missing, and they are cast to int for the
                    // progress bar.
                    long progress = intent.getLongExtra("com.galravik.unitedstatesradio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.galravik.unitedstatesradio.extra.TOTAL_BYTES", 0);
                    String notificationText = "";
                    String to = intent.getStringExtra("com.galravik.unitedstatesradio.extra.TO_PATH");
                    if (to != null) {
                        // Only the file name is shown. For example, "/data/files/cache/show.mp3"
                        // becomes "show.mp3". A backslash is used only when there is no forward
                        // slash, and a path with neither is shown as it is.
                        int slash = to.lastIndexOf('/');
                        if (slash < 0) {
                            slash = to.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            to = to.substring(slash + 1);
                        }
                        notificationText = to;
                    }
                    // The builder is shared, so the content text set here stays on it until the
                    // next call. downloadItem resets it to "" before going to the foreground.
                    Notification not = getNotificationBuilder()
                            .setContentText(notificationText) // text under the title
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as startForeground, so this updates the foreground notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, not);
                }
            } else if ("com.galravik.unitedstatesradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FROM_URI");
                if (key != null && key.length() > 0 && (selectedCache || currentCache.contains(key))) {
                    // The CANCELLED state is set for any matching key, but a count is released
                    // only for a request this service is tracking.
                    currentCache.setState(key, CacheItem.CacheState.CANCELLED);
                    if (selectedCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeRequestCount--;
                        if (activeRequestCount <= 0) {
                            activeRequestCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FROM_URI");
                if (key != null && key.length() > 0 && (selectedCache || currentCache.contains(key))) {
                    currentCache.setState(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded in the FILE extra without an ERROR_MESSAGE
                    // extra. Without one, the generic error with an empty FILE is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.galravik.unitedstatesradio.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same release rule as for CANCELLED: only the selected cache or a pending key
                    // gives back a request count.
                    if (selectedCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeRequestCount--;
                        if (activeRequestCount <= 0) {
                            activeRequestCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        } // end onReceive()
    } // end class FileDownloaderReceiver

    /**
     * AudioCacheMap calls this when it deletes an item file itself. A failure becomes an ERROR
     * event with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean bSuccess) { // send broadcasts
            if (bSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * deleteListener is declared above, so it is already set here. statusListener is declared
     * below and is still null at this point, which is why onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);

    /**
     * Every item state change counts as an unsaved change by moving lastChangeTime forward. It is
     * then broadcast to the app and passed on to the optional listener.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Optional second observer of status changes. statusListener checks it for null before each
     * call.
     */
    private AudioCacheStatusListener listener;

    /**
     * Matches the 1024 capacity passed at each place this class creates a map.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call adds one request, which must be released once, either by
     * stopForegroundNotification or by a receiver's release block. startForeground runs every time
     * and replaces the notification that has the same id.
     */
    private void startForegroundNotification(Notification notification){
        ++activeRequestCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saving and leaving the foreground happen only when the last open request ends. The count is
     * clamped at zero, never below.
     */
    private void stopForegroundNotification() {
        activeRequestCount--;
        if (activeRequestCount <= 0) {
            activeRequestCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The registry is static, so it outlives any one service instance and is shared across the
     * process. An empty key is ignored, and a null cache removes the entry for that key.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(key);
            }
        }
        return result;
    }

    /**
     * The record goes into a private preferences file named after this class, under "notfound_"
     * plus the file name. apply writes it in the background, and mergeAndDelete reads the same
     * key.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * A second request for the file already being saved is dropped, not queued. A different name
     * replaces savingFileName, so the saver receiver will then ignore the earlier save's result.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // save a reference to the cache, so we can start the saver service
                    registerCache(filename, cache);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", filename);
                    savingFileName = filename;
                    // On Android O and later, the saver is started as a foreground service.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Example: if key "b" is not registered, a new empty map becomes current and the old entries
     * are not carried over, even when merge is true. When LOADED for "b" arrives, the loader
     * receiver calls this again and finds the registered map. If "b" is registered, the listeners
     * are moved onto it and, when merge is true, the old current entries are merged in.
     */
    private void switchCache(String key, boolean merge) {
        // if merge is true, then the current cache will be merged into the newly selected one
        AudioCacheMap mapCache = getCache(key);
        if (mapCache == null) {
            currentCache = new AudioCacheMap(1024, deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(key, currentCache);
            startLoader(key); // start async cache load into currentCache
        } else {
            mapCache.deleteListener = deleteListener;
            mapCache.statusListener = statusListener;
            if (merge && currentCache != null && mapCache != currentCache) {
                mapCache.mergeFrom(currentCache);
            }
            currentCache = mapCache;
        }
        // currentKey changes only after the map and its listeners are in place.
        currentKey = key;
    }

    /**
     * Saves under currentKey. While no cache is selected, currentKey is empty and startSaver
     * ignores the call.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaver(currentKey, currentCache);
        }
    }

    private void broadcastSaved(String key){
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheState status){
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.STATUS", status.name());
        intent.putExtra("com.galravik.unitedstatesradio.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path){
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", key);
        intent.putExtra("com.galravik.unitedstatesradio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so nothing counts as unsaved until the first status change. A
     * successful save sets lastSaveTime to the later time.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Its channel id "audio_cache" is the channel onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("") // flashed when notification first created
                .setOnlyAlertOnce(true) // any update to this notification will not update the system notification ticker or play interruption anims
                .setOngoing(true) // notification indicates an ongoing process and so cannot be dismissed
                .setShowWhen(false); // hide the time since notification was first shown
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentCache, whatever the name. selectCache uses this to store the outgoing
     * map under its own key before switching.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        // The set is created on first use, because it is set back to null each time it becomes
        // empty.
        pendingDownloads.add(key); // ArraySet prevents duplicates
    }

    /**
     * Loads are deduplicated by loadingFileName, which AudioCacheLoaderReceiver clears when the
     * load ends. Unlike the saver, the loader is started with plain startService on every Android
     * version.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            final String loader_filename = filename;
            if (!loader_filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", loader_filename);
                loadingFileName = loader_filename;
                startService(intent);
                if (loader_filename.equals(pendingKey)) {
                    pendingKey = "";
                }
            }
        }
    }

    /**
     * This setter and the two below pass straight through to the selected map. After onDestroy
     * they do nothing.
     */
    public void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, status);
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    //region send broadcasts

    void broadcastLoaded(String filename) {
        // This and the other broadcasts go through LocalBroadcastManager, so only receivers in
        // this process see them.
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", key);
        intent.putExtra("com.galravik.unitedstatesradio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", key);
        intent.putExtra("com.galravik.unitedstatesradio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", key);
        intent.putExtra("com.galravik.unitedstatesradio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE extra marks a generic error. broadcastErrorMessage fills FILE with the item
     * key and adds ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.galravik.unitedstatesradio.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //endregion send broadcasts

    public boolean download(String key) {
        // Plain download: an existing cached file is kept, and nothing is played afterwards.
        return downloadItem(key,false,false,null);
    }

    public String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            // The directory comes from the selected map, so it changes when selectCache switches
            // maps.
            result = currentCache.getDirectory();
        }
        return result;
    }

    public void selectCache(String filename) {
        // Example with currentKey "a": selecting "a" does nothing. Selecting "b" registers and
        // saves map a under "a", then switches to "b" without merging. While no key is selected,
        // the entries gathered so far are merged into the first selected cache. After onDestroy,
        // currentCache is null and the switch happens without a save.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentKey)) {
                    return; // do not need to switch
                } else if (currentKey == null || currentKey.length() <= 0) {
                    // no cache selected yet: keep the current entries in the selected one
                    switchCache(filename, true);
                    return;
                } else {
                    registerCache(currentKey, currentCache);
                    saveCache(currentKey);
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Only starts the merge load; the merge and file deletion happen in AudioCacheLoaderReceiver
     * on LOADED. Names marked not found and the selected file are skipped. loadingFileName is not
     * set, so this can run alongside a normal load.
     */
    public void mergeAndDelete(String del_filename) {
        if (del_filename.length() > 0) {
            boolean skip = false;
            if (del_filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    boolean notfound = sharedPref.getBoolean("notfound_" + del_filename, false);
                    if (notfound) {
                        skip = true;
                    }
                }
            }
            if (!skip) {
                if (!del_filename.equals(currentKey)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.FILENAME", del_filename);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Safe for a null key or null set. It tells whether this service counted the key in
     * activeRequestCount.
     */
    boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public boolean hasItem(String key){
        boolean result = false;
        if (currentCache != null) {
            // The map's contains is used here; isCached below is what downloadItem and deleteItem
            // use to decide whether a file exists.
            result = currentCache.contains(key);
        }
        return result;
    }

    /**
     * Returns true when the key is already pending, already on disk or queued. Returns false when
     * offline or when the key is null or empty. The foreground notification and request count are
     * started before these checks, and released again when no download is queued.
     */
    public boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_callback) {
        boolean result = false;
        // An already pending key returns before the notification starts, so one key never holds
        // two request counts.
        if (isPending(key)) {
            return true;
        }
        Notification not = getNotificationBuilder()
            .setContentText("")
            .build();
        // The count goes up before the checks. Each path below that does not leave a download
        // queued must call stopForegroundNotification once.
        startForegroundNotification(not);
        if (currentCache != null && key != null && key.length() > 0) {
            // A cached entry whose file still exists is reported as READY and releases the
            // request. If the file is gone, the code falls through and downloads it again.
            if (!overwrite && currentCache.isCached(key)) { // cached
                String path = currentCache.getItemPath(key);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    stopForegroundNotification();
                    return true;
                }
            }
            // When offline, result stays false and the request is released below.
            if (NetworkState.isOnline()) {
                currentCache.setState(key,CacheItem.CacheState.QUEUED);
                // Creates the cache folder, and any missing parent folders, before the downloader
                // writes into it.
                File path = new File(currentCache.getDirectory()); // folder containing cache
                path.mkdirs();
                // The temp path is stored in the map before the download starts. The downloader is
                // given the final item path as its target.
                String temp_path = currentCache.getTempPath(key);
                currentCache.setTempPath(key, temp_path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", key);
                intent.putExtra("com.galravik.unitedstatesradio.extra.TO_PATH", currentCache.getItemPath(key));
                intent.putExtra("com.galravik.unitedstatesradio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", autoplay);
                // The selected key travels with the request, so the downloader receiver can later
                // tell whether the selection changed while the download ran.
                intent.putExtra("com.galravik.unitedstatesradio.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.galravik.unitedstatesradio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_callback != null) {
                    intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", autoplay_callback);
                }
                intent.putExtra("com.galravik.unitedstatesradio.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.galravik.unitedstatesradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The key stays pending, holding its count, until a DOWNLOADED, CANCELLED or ERROR
                // broadcast for it releases it.
                addPendingDownload(key);
                result = true;
            }
        }
        if (!result) {
            stopForegroundNotification();
        }
        return result;
    }

    /**
     * Only asks the downloader to cancel. The state change and the count release happen when its
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(key);
            // only queued or running downloads can be cancelled
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.galravik.unitedstatesradio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", key);
                intent.putExtra("com.galravik.unitedstatesradio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galravik.unitedstatesradio.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the item is cached, before the file is actually removed. A failed
     * delete is reported only by an ERROR broadcast.
     */
    public boolean deleteItem(String key) {
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            if (currentCache.isCached(key)) {
                result = true;
                // delete cache file
                String path = currentCache.getItemPath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The callback updates the map only on success, clearing the flag and
                        // setting READY, and then broadcasts DELETED with the same path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (!result) {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                } else {
                                    currentCache.setFlag(key, false);
                                    currentCache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A cached entry whose file is already gone is reset without a DELETED
                        // broadcast.
                        currentCache.setFlag(key, false);
                        currentCache.setState(key, CacheItem.CacheState.READY);
                    }
                }
            } // end if cached
        } // end if key not empty
        return result;
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy, so callers never get null from this service
     * itself.
     */
    public CacheItem getCacheItem(String key){
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public boolean isCached(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(key);
        }
        return result;
    }

    public String getItemPath(String key) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemPath(key);
        }
        return result;
    }

    public String getItemDisplayName(String key) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemDisplayName(key);
        }
        return result;
    }

    public void setFlag(String key, boolean b) {
        if (currentCache != null) {
            currentCache.setFlag(key, b);
        }
    }

    /**
     * Static, so entries stay for the life of the process, beyond this service instance.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Empty means no cache is selected yet, a case selectCache handles by merging instead of
     * saving.
     */
    private String currentKey = "";

    // path of cache record being saved, loaded or merged
    private String savingFileName;
    /**
     * Null until onCreate sets it to "". Receivers compare with filename.equals(...), which is
     * simply false while it is null.
     */
    private String loadingFileName;
    /**
     * When a save ends, a non-empty value is loaded. startLoader and the LOADED handler clear it
     * once its load starts or completes.
     */
    private String pendingKey = "";

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of open download requests that are holding the foreground notification. It is kept at
     * zero or above.
     */
    private int activeRequestCount;

    // broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds. The cache counts as unsaved while lastChangeTime is greater than
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Keys of downloads this service is tracking. It is null whenever empty.
     */
    private Set<String> pendingDownloads;

    //region inherited Service members

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // onRebind() is called when clients bind again
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver below registers with this manager and every
        // broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel needs Android O or later. Low importance with no lights, vibration or badge
        // keeps the download notification quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // hides the notification on the lock screen
            notificationChannel.setShowBadge(false); // no badge on the launcher icon
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared emptyCache with a fresh one. statusListener is
        // attached here because the field initializer for currentCache ran before statusListener
        // was assigned.
        if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
            currentCache = new AudioCacheMap(1024, deleteListener);
        }
        currentCache.statusListener = statusListener;
        // register broadcast receivers
        if (downloaderReceiver == null) {
            // register receiver that handles events from FileDownloader objects
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galravik.unitedstatesradio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galravik.unitedstatesradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galravik.unitedstatesradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galravik.unitedstatesradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Each receiver is registered only if it has no instance yet, and onDestroy sets
                // the fields back to null after unregistering.
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // register receiver that handles events from AudioCacheSaver objects
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galravik.unitedstatesradio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galravik.unitedstatesradio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so startSaver accepts any name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // register receiver that handles events from AudioCacheLoader objects
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galravik.unitedstatesradio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so startLoader accepts any name.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // register receiver that handles events from AudioCacheUpdater objects
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galravik.unitedstatesradio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galravik.unitedstatesradio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // persist changes in this cache segment to file storage
        if (downloaderReceiver != null) {
            // The receivers are removed before the final save below, so that save's result never
            // reaches this instance and lastSaveTime is not updated.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Persists any change since the last successful save under currentKey before the map is
        // released.
        saveCacheIfChanged();
        if (currentCache != null) {
            // The map may stay reachable through the static registry, so the listeners, which
            // point back into this service, are detached.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action does nothing beyond creating the service and running onCreate.
        String action = intent.getAction();
        if (!action.equals("com.galravik.unitedstatesradio.AudioCache.action.START")) {
            if (action.equals("com.galravik.unitedstatesradio.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentKey. If both are empty,
                // startSaver ignores the request.
                if ((filename == null || filename.length() == 0)) {
                    if (currentKey != null && currentKey.length() > 0) {
                        filename = currentKey;
                    }
                }
                boolean only_if_changed = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED false, the save runs even when nothing changed. saveCache
                // always writes currentCache under the given name.
                if (!only_if_changed || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else
            if (action.equals("com.galravik.unitedstatesradio.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FILENAME");
                if ((filename == null || filename.length() == 0)) {
                    if (currentKey != null && currentKey.length() > 0) {
                        filename = currentKey;
                    }
                }
                // Loads into whatever map is registered for the name. The result arrives later
                // through AudioCacheLoaderReceiver.
                startLoader(filename);
            }
            else if (action.equals("com.galravik.unitedstatesradio.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                PendingIntent pi = intent.getParcelableExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT");
                // Same path as a bound client calling downloadItem, including the foreground
                // notification and the request count.
                downloadItem(key, overwrite, autoplay, pi);
            } else if (action.equals("com.galravik.unitedstatesradio.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.galravik.unitedstatesradio.extra.FROM_URI");
                // The boolean result is not needed here; outcomes are reported only by broadcast.
                deleteItem(key);
            }
        }
        return START_NOT_STICKY; // If the system kills the service, it will not recreate this service with the last delivered Intent
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    //endregion inherited Service members
}
