/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-process listeners through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so static helpers
 * such as readStatus and isLoadingOrExpanding can check progress from any component. The most
 * recently loaded or expanded playlist is kept in a static field; an expand job uses it as its
 * base and a save job writes it out. Cancel intents skip the queue: onStartCommand flags the
 * worker and cancels the running loader or expander on the main thread.
 */
package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97295_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this longer prefix while extras use the shorter one below, so
     * senders and receivers must build names from the matching constant.
     */
    private static final String intentActionPrefix = "com.galravik.unitedstatesradio.Radio97295.PlaylistManager.";
    private static final String intentExtraPrefix = "com.galravik.unitedstatesradio.PlaylistManager.";

    private static final String ACTION_LOAD = intentActionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = intentActionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = intentActionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = intentActionPrefix + "action.CANCEL";

    /**
     * Result broadcasts sent back to listeners; PLAYLIST_NOT_LOADED and ERROR also carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = intentActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = intentActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = intentActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = intentActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = intentActionPrefix + "broadcast.ERROR";

    private static final String EXTRA_STATUS = intentExtraPrefix + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = intentExtraPrefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = intentExtraPrefix + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = intentExtraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = intentExtraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = intentExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = intentExtraPrefix + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = intentExtraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = intentExtraPrefix + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The action prefix without its trailing dot, i.e.
     * "com.galravik.unitedstatesradio.Radio97295.PlaylistManager".
     */
    private static final String PREFS_NAME = intentActionPrefix.substring(0, intentActionPrefix.length() - 1);

    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with getLastPlaylist and
     * setLastPlaylist callers; the worker thread replaces it after each successful load or expand.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio97295_PlaylistManager() {
        super("Radio97295_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so the file is loaded however old it is instead
     * of being reported STALE.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97295_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns the built playlist only when the load finished without cancellation or failure and
     * passed the age check, otherwise null. Status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, but a cancelled or failed load that throws nothing leaves the status as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus failureStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the time spent reading does not count toward the file's
                // age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAgeMillisecs = nowMillisecs - loader.timestamp;
                    // Example: with maxAge 86400000 and a file written 25 hours ago, age is
                    // 90000000, which exceeds the limit, so STALE is set and null returned; a
                    // negative age, meaning a timestamp in the future, is treated as stale too.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes, so any component can see the
        // service's progress without binding to it.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                // Enum valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return intentActionPrefix;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise writes through a new PlaylistLoader, which replaces the loader field,
     * so onDestroy sees it but leaves it running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Call this before any broadcast: broadcastError and the NOT_LOADED message read the status
     * field, and the preference copy is what readStatus reports to other components.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        saveStatus(PREFS_STATUS_KEY, _status);
    }

    // Writes synchronously via commit().
    private void saveStatus(String key, PlaylistStatus playlistStatus) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must cope with either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers see only the last status committed to preferences, which remains after the
     * service is destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; any other running or
        // pending load is marked CANCELLED, and an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even a non-null playlist is reported as
                    // CANCELLED_LOADING through the error broadcast.
                    boolean isCancelled = cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the base for a later ACTION_EXPAND and what
                        // ACTION_SAVE writes.
                        lastPlaylist = playlist;
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and the LOADING status left by a
                        // silent failure; the status name tells receivers which one applied.
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    // A null or empty filename fails at once; the error broadcast then omits
                    // EXTRA_FILENAME when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the last loaded or expanded playlist; without one it fails
                // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist basePlaylist = lastPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    Resources resources;
                    // Resource ids missing from the intent default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so autoSave can be true then,
                    // and savePlaylist will report ERROR_SAVING.
                    final boolean autoSave = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before expansion starts ends the job here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if ((basePlaylist != null) && (resources = getResources()) != null) {
                        // Expand playlist.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titleArray = resources.getStringArray(titlesResId);
                            String[] descriptionArray = resources.getStringArray(descriptionsResId);
                            String[] typeArray = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the base's id, name, creation time, category,
                            // description and version, with tracks added from the four resource
                            // arrays.
                            expander.createdAt = basePlaylist.createdAt;
                            expander.category = basePlaylist.category;
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;
                            playlist = expander.addTracks(fileArray, titleArray, descriptionArray, typeArray).build();
                        }
                    }

                    // Checked first so a cancel during addTracks or build is reported as
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base as lastPlaylist, so a later
                            // save or expand works on it.
                            lastPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        // With autoSave, status moves on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (autoSave) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; savePlaylist reports ERROR_SAVING if it is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // NOP (action handled in onStartCommand())
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the cancel arrives rather than after queued jobs: it
        // flags the worker, cancels the current loader or expander and stops the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still handed to IntentService and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
