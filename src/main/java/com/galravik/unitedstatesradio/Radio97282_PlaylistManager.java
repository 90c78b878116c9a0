/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through in-process local broadcasts. Every status change is
 * written at once to private shared preferences, so the static helpers can read it synchronously
 * from any component. The loaded or expanded playlist lives in a static field that the expand and
 * save actions read, so either action only has a playlist to work on after an earlier load or
 * expand. A cancel request is handled on the main thread in onStartCommand and flags the running
 * loader or expander.
 */
package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97282_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
     * is never reset to false by the code.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader from the last load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Actions
    public static final String ACTION_LOAD_PLAYLIST = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts sent by this IntentService
    public static final String BROADCAST_ERROR = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action and broadcast names begin with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.galravik.unitedstatesradio.Radio97282.PlaylistManager.";
    }

    // Used to load & save the status in private shared preferences
    private static final String PREFS_NAME = "com.galravik.unitedstatesradio.Radio97282.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public Radio97282_PlaylistManager() {
        super("Radio97282_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;

    }

    // Loading, expanding and saving return status
    static PlaylistStatus getStatus(ContextWrapper controller) {
        // UNKNOWN is returned when no status has been stored yet, for example before the first
        // request.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = controller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // The stored string is an enum name written by saveStatus, so valueOf maps it back to
            // the constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    // Get status convenience functions
    static boolean isExpanding(ContextWrapper controller) {
        return getStatus(controller) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper controller) {
        PlaylistStatus status = getStatus(controller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper controller) {
        PlaylistStatus status = getStatus(controller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Intent for IntentService to load a playlist file from disk
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it is always delivered to this service.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio97282_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Called on a background thread by the IntentService to load the playlist (only called by onHandleIntent())
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on every failure path. STALE, NOT_FOUND and ERROR_LOADING are persisted
        // here. When the loader reports cancelled or failed, the status is left as LOADING for the
        // caller to handle.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return result;      // Cancelled or error
                }

                long timeAge = now - loader.timestamp;
                // With maxAge 86,400,000 (one day), a file stamped 90,000,000 ms earlier gives
                // timeAge > maxAge and is marked STALE. A timestamp in the future gives a negative
                // age and is also STALE. In both cases no playlist is built and null is returned.
                if (maxAgeMillisecs > 0 && (timeAge < 0 || timeAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before the status reaches the caller and
                    // before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // Called by the IntentService to broadcast an error with the current status
    private void broadcastError(String routeId, String playlistId) {
        // The broadcast carries the current status name, so the receiver can tell which stage
        // failed. The route id travels under EXTRA_FILENAME.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (routeId != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, routeId);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running while the service is destroyed. A pending or running
        // load is marked cancelled, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Runs on a background thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before any work starts, so isLoadingOrExpanding is already
                // true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a load cut short by a
                    // cancel request is reported as CANCELLED_LOADING instead of as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist; // Set current playlist for this and other services

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported a failure without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load. If there is none,
                // ERROR_EXPANDING is broadcast with a null playlist id.
                Playlist rawPlaylist = currentPlaylist;

                String playlistId = null;
                Playlist playlist = null;
                if (rawPlaylist != null) {
                    playlistId = rawPlaylist.id;

                    // Ids of four string-array resources supplied by the caller, each defaulting
                    // to 0 when the extra is absent. Their arrays are passed together to
                    // addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test when the boolean extra is true;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (rawPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before it runs, so a cancel
                            // request from the main thread can reach it during addTracks or build.
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the description, version,
                                // category and creation time of the loaded one.
                                expander.description = rawPlaylist.description;
                                expander.version = rawPlaylist.version;
                                expander.category = rawPlaylist.category;
                                expander.createdAt = rawPlaylist.createdAt;

                                Playlist.PlaylistExpander expBuilder = expander.addTracks(files, titles, descriptions, trackTypes);
                                playlist = expBuilder.build();
                            }
                        }
                    }

                    // Checked after build, so an expansion cancelled while it ran is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is persisted before AudioService and the receivers are told, so
                        // a status read from either sees the finished state.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;             // Set current playlist for this and other services
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // Saving runs after the expanded broadcast. It moves the status on to
                            // SAVING and then to SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist rawPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(rawPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing here, it's handled in onStartCommand()

            }
        }
    }

    // Called from onHandleIntent() on a background thread
    private void savePlaylist(Playlist playlist, String filename) {
        // Only a non-null playlist with a non-empty filename is written. Every other case, and a
        // save that throws IOException, falls through to the error report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist being saved. While the
            // status is SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    // ok to fall through to outside if
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the write threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Both the field and the preference are updated, so broadcasts and the static getters
        // report the same status.
        saveStatus(PREFS_STATUS, status);  // So clients can read it synchronously
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns reads the new value.
                editor.commit();
            }
        }
    }

    // Called by onHandleIntent (i.e. on a background thread)
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Runs on the main thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel here instead of onHandleIntent() so that it's not delayed until request is finished
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is why the flags it touches are volatile.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // In case loader is still loading
            }
            if (expander != null) {
                expander.cancel();                   // In case expander is still running
            }
            // stopSelf ends the service after the current request, and onDestroy then cancels any
            // remaining loader or expander.
            stopSelf();
        }
        // The superclass still queues the cancel intent for the worker thread, where
        // onHandleIntent matches ACTION_CANCEL and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
