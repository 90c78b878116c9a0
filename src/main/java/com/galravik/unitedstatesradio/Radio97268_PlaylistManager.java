/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static status queries can answer from any
 * component without a reference to the service. The last loaded or expanded playlist is kept in a
 * static field shared by all instances. Expand and save act on that playlist, so a load or
 * setCurrentPlaylist must come first. A cancel request is acted on in onStartCommand on the main
 * thread, which flags the worker and cancels its loader or expander.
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

public class Radio97268_PlaylistManager extends IntentService
{
    // Actions this service can handle
    private static final String ACTION_LOAD = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.action.CANCEL";

    // Actions which indicate broadcast messages sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.ERROR";

    /**
     * Also the shared-preferences file name for the status, and the text that every action and
     * broadcast name starts with.
     */
    private static final String ACTIONS_KEY = "com.galravik.unitedstatesradio.Radio97268.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives a single service instance. A successful load or expand writes it, and
     * so does setCurrentPlaylist; expand, save and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the main thread in onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Used for saving as well as loading, which is why onDestroy checks status before cancelling
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Radio97268_PlaylistManager()
    {
        super("Radio97268_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a saved file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio97268_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status rather than the instance field, and reports UNKNOWN when nothing
     * is stored. The stored text goes back through valueOf, so it must be a constant name as
     * written by saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences actionsPrefs = contextWrapper.getSharedPreferences(ACTIONS_KEY, Context.MODE_PRIVATE);
        if (actionsPrefs != null && actionsPrefs.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(actionsPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast name begins with this prefix, for example ACTION_LOAD is this
        // prefix followed by action.LOAD.
        return ACTIONS_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result is sent through this broadcaster, so it must exist before onHandleIntent
        // runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit writes synchronously, so a getStatus call made right afterwards sees the new
        // value.
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences actionsPrefs = getSharedPreferences(ACTIONS_KEY, Context.MODE_PRIVATE);
        if (actionsPrefs != null) {
            SharedPreferences.Editor prefsEditor = actionsPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        final Intent broadcastError = new Intent();

        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which kind of failure this was, such as ERROR_SAVING versus
        // CANCELLED_EXPANDING.
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastError.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastError);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent; createLoadIntent always
                // sends 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist loadedPlaylist = null;
                // A missing or empty name fails at once without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);

                    // Checked after the load returns, because onStartCommand may set the flag or
                    // the loader state while loadPlaylist runs. Cancellation wins over any
                    // playlist that was built.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist == null) {
                        // The status carries the reason set during loading, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        final Intent resultNotLoaded = new Intent();
                        resultNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        resultNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        resultNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(resultNotLoaded);
                    }
                    else if (loadedPlaylist != null) {
                        final Intent resultLoaded = new Intent();
                        resultLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver calling getCurrentPlaylist gets
                        // this playlist. Status stays FRESH, as set in loadPlaylist.
                        currentPlaylist = loadedPlaylist;
                        resultLoaded.putExtra(EXTRA_FILENAME, fileName);
                        resultLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(resultLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a later change to the static field cannot swap
                // playlists partway through expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    String fileName = null;

                    String loadedPlaylistId = playlist.id;
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The caller must supply all four array IDs, because the default 0
                            // names no resource.
                            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                            fileName = intent.getStringExtra(EXTRA_FILENAME);
                            // A null name passes this test, so with the flag set savePlaylist
                            // later reports ERROR_SAVING. Only an empty name turns saving off
                            // here.
                            saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copied from the source playlist so the expanded one keeps the
                                // same description, version, creation time and category.
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.createdAt = playlist.createdAt;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because onStartCommand can cancel the expander while
                    // tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent resultExpanded = new Intent();
                            resultExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(resultExpanded);
                        }

                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, replacing EXPANDED.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds. With none set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread because the worker takes intents one at a time, and
            // a queued cancel would otherwise wait behind the load or expand it is meant to stop.
            // The cancel intent is still passed to super, and when it later reaches onHandleIntent
            // it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The loader also does saves, so it is left alone while status is SAVING and a save can
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from just before loading starts, so time spent reading the file
                // does not count toward it.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed loader returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the 86,400,000 ms default, a file stamped 90,000,000 ms before
                    // now has that age, exceeds the limit and is marked STALE.
                    final long loaderAgeMilliSeconds = now - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMilliseconds > 0 && (loaderAgeMilliSeconds < 0 || loaderAgeMilliSeconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader and replaces any loader left from an earlier
            // load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        final Intent resultSaved = new Intent();
        resultSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        resultSaved.addCategory(Intent.CATEGORY_DEFAULT);
        resultSaved.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(resultSaved);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading, so this is true during either stage of getting a playlist
        // ready.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
