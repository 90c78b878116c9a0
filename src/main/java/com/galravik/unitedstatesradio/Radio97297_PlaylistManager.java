/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so the static helpers such as isLoadingOrExpanding
 * can check progress from any context. A loaded or expanded playlist is stored in the static
 * currentPlaylist, and the expand and save actions then read it; without one they broadcast an
 * error. Cancel requests are caught in onStartCommand on the main thread, where they flag the
 * running loader or expander and stop the service.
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

public class Radio97297_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.galravik.unitedstatesradio.Radio97297.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager.extra.";

    /**
     * FILENAME_PARAM_NAME and FILENAME_RESULT_PARAM_NAME resolve to the same string, so requests
     * and results carry the filename under one extra key.
     */
    private static final String FILENAME_PARAM_NAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_PARAM_NAME = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String LOAD_ACTION_NAME = PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION_NAME = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION_NAME = PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION_NAME = PREFIX + "action.CANCEL";

    private static final String SAVE_EXPANDED_FLAG_PARAM_NAME =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_PARAM_NAME =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_PARAM_NAME =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_PARAM_NAME =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_PARAM_NAME =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Every result is sent with one of these actions plus CATEGORY_DEFAULT, so receivers filter on
     * the action string alone.
     */
    private static final String RESULT_ACTION_NAME = PREFIX + "broadcast." + "PLAYLIST_LOADED";
    private static final String RESULT_NOT_LOADED_NAME = PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
    private static final String RESULT_EXPANDED_NAME = PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
    private static final String RESULT_STATUS_NAME = PREFIX + "broadcast." + "ERROR";
    private static final String RESULT_SAVED_NAME = PREFIX + "broadcast." + "PLAYLIST_SAVED";

    private static final String FILENAME_RESULT_PARAM_NAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String STATUS_RESULT_PARAM_NAME =
            EXTRA_PREFIX + "STATUS";

    private static final String PLAYLIST_ID_RESULT_PARAM_NAME =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String STATUS_KEY_NAME = "STATUS";
    private static final String PREFERENCES_NAME =
            "com.galravik.unitedstatesradio.Radio97297.PlaylistManager";

    /**
     * Static, so it outlives each service instance and other classes can reach it through
     * setCurrentPlaylist and getCurrentPlaylist; broadcastPlaylist overwrites it after each
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio97297_PlaylistManager() {
        super(Radio97297_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD request for this service; a max age of 0 switches off the staleness
     * check in loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(LOAD_ACTION_NAME, null,
                context, Radio97297_PlaylistManager.class);

        intent.putExtra(FILENAME_PARAM_NAME, filename);

        intent.putExtra(MAX_AGE_PARAM_NAME, 0L);

        return intent;
    }

    /**
     * Returns null on every path but success, and the status explains why: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age counts from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 172800000 ms before now, age
                    // is 172800000, which is above the limit, so the result is STALE and null.
                    long age = now - loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus in any instance and reports UNKNOWN before the
     * first write; stored strings come from PlaylistStatus.name(), which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME,
                ContextWrapper.MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_KEY_NAME)) {
            String s = preferences.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers use the persisted status, so they reflect the last step even after the service
     * instance is gone.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish, and only a pending or running load is marked
        // cancelled; a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD_ACTION_NAME.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String primaryFilename = intent.getStringExtra(FILENAME_PARAM_NAME);
                // Falls back to 86400000 ms (24 hours) only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(MAX_AGE_PARAM_NAME,
                        86400000L);

                if (primaryFilename != null && !"".equals(primaryFilename)) {
                    Playlist playlist = loadPlaylist(primaryFilename, maxAge);

                    // Cancellation is checked first, so a playlist that loaded before the cancel
                    // flag was set is still reported as CANCELLED_LOADING and not delivered.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(primaryFilename, null);
                    } else if (playlist != null) {
                        broadcastPlaylist(playlist, primaryFilename, RESULT_ACTION_NAME);
                    } else {
                        // Not loaded and not cancelled: the status extra carries the reason
                        // loadPlaylist recorded, such as STALE or NOT_FOUND.
                        final Intent i = new Intent();
                        i.setAction(RESULT_NOT_LOADED_NAME);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS_RESULT_PARAM_NAME, status.name());
                        i.putExtra(FILENAME_RESULT_PARAM_NAME, primaryFilename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename fails at once, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(primaryFilename, null);
                }

            } else if (EXPAND_ACTION_NAME.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the in-memory current playlist; the request supplies only the
                // resource ids and an optional save target.
                Playlist playlist2 = currentPlaylist;

                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    // The four ids default to 0, so the caller must supply real string-array
                    // resources, because getStringArray throws Resources.NotFoundException for an
                    // id it cannot find.
                    int fileAssetsResourceId = intent.getIntExtra(FILES_RES_ID_PARAM_NAME, 0);
                    int titleStringsResourceId = intent.getIntExtra(TITLES_RES_ID_PARAM_NAME, 0);
                    int descriptionStringsResourceId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM_NAME, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM_NAME, 0);
                    String filename = intent.getStringExtra(FILENAME_PARAM_NAME);
                    // An empty filename turns saving off, but a missing one does not: with the
                    // flag set, a null filename reaches savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_EXPANDED_FLAG_PARAM_NAME, false);
                    Playlist playlist = null;
                    // Captured once so that the result section below sends no second broadcast
                    // after the early-cancel branch has already reported.
                    boolean cancelledEarly = cancelled;

                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                    } else if (playlist2 != null) {

                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist2.id, playlist2.name);
                            if (expander != null) {

                                String[] localAssets = res.getStringArray(fileAssetsResourceId);

                                String[] titles = res.getStringArray(titleStringsResourceId);

                                String[] descriptions = res.getStringArray(
                                        descriptionStringsResourceId);

                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // The expander gets the current playlist's metadata, so the built
                                // playlist keeps it alongside the added tracks.
                                expander.name = playlist2.name;
                                expander.category = playlist2.category;
                                expander.description = playlist2.description;
                                expander.url = playlist2.url;

                                playlist = expander.addTracks(localAssets, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion wins over a built playlist, so that
                    // playlist is neither broadcast nor saved.
                    if (!cancelledEarly && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The broadcast below carries it
                        // and makes it current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylist(playlist, null, RESULT_EXPANDED_NAME);
                        // Saving runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelledEarly) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE_ACTION_NAME.equals(action)) {

                // Intents are handled in order, so this saves whichever playlist an earlier queued
                // load or expansion made current.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_PARAM_NAME);
                savePlaylist(currentPlaylist, filename);

            } else if (CANCEL_ACTION_NAME.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * result is SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);
            // The wrapper goes into the shared loader field, so a cancel from onStartCommand can
            // mark it, while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Makes the playlist current before sending, so receivers that call getCurrentPlaylist get
     * this one; the playlist must be non-null because its id is read.
     */
    private void broadcastPlaylist(Playlist playlist,
                                   String filename,
                                   String action) {

        final Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        if (filename != null) {
            i.putExtra(FILENAME_RESULT_PARAM_NAME, filename);
        }
        i.putExtra(PLAYLIST_ID_RESULT_PARAM_NAME, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent i = new Intent();
        i.setAction(RESULT_SAVED_NAME);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_RESULT_PARAM_NAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra is read from the field at send time, so each caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent i = new Intent();
        i.setAction(RESULT_STATUS_NAME);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_RESULT_PARAM_NAME, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_RESULT_PARAM_NAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_RESULT_PARAM_NAME, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a load or expansion already running on the worker thread instead of waiting behind
        // it.
        if (intent != null && CANCEL_ACTION_NAME.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored copy in step, so broadcasts and readStatus report the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY_NAME, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }
}
