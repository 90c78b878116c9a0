/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports the results through local broadcasts. Each step records a
 * PlaylistStatus both in the volatile status field and in a private SharedPreferences file, so
 * static helpers such as getStatus and isLoadingOrExpanding can read progress from any context.
 * Loading reads a file through a PlaylistLoader, checks the file's age, and hands the built
 * playlist to AudioService. Expanding rebuilds the static current playlist with tracks from four
 * string-array resources and can then save it. Cancel intents are caught in onStartCommand on the
 * main thread, ahead of the queue, and flag whichever loader or expander is in use.
 */
package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galravik.unitedstatesradio.Playlist.PlaylistExpander;
import com.galravik.unitedstatesradio.Playlist.PlaylistLoader;
import com.galravik.unitedstatesradio.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.galravik.unitedstatesradio.PlaylistStatus.*;

/**
 * Radio97289_PlaylistManager is a {@link IntentService} that runs in its own background
 * thread to:
 * 1. Load a playlist from a file.
 * 2. Save a playlist to a file.
 * 3. Expand the current playlist using string-array resources.
 * 4. Cancel loading or expanding of a playlist.
 *
 * To load a playlist, use the intent building convenience method {@link #createLoadIntent}.
 * You can also cancel playlist loading and expanding via the intent
 * {@link #ACTION_CANCEL}.
 *
 */
public class Radio97289_PlaylistManager extends IntentService {

    /**
     * Incoming actions: ACTION_CANCEL is matched in onStartCommand, and the others are matched in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent through broadcastManager. ACTION_ERROR and
     * ACTION_PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the status name, so receivers can tell
     * which failure or cancellation happened.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys. The four *_RES_ID extras name string-array resources read during expansion, and
     * they default to 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS: 1000 * 60 * 60 * 24 = 86,400,000
     * ms.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Volatile because onStartCommand writes cancel state on the main thread while onHandleIntent
     * uses these fields on the worker thread. loadingPlaylist holds the loader or saver of the
     * latest job and is replaced for each job.
     */
    private volatile PlaylistLoader loadingPlaylist;
    private volatile PlaylistExpander expandingPlaylist;
    /**
     * Set by a cancel intent and never cleared in this class. It stays true for the rest of this
     * service instance, so any later load or expand in it reports a cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the latest status. broadcastError and broadcastPlaylistNotLoaded send its
     * name, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * The preferences file that holds ATTR_STATUS. It is written by saveStatus and read by
     * getStatus, so callers with only a context can see progress.
     */
    private static final String PREFS_NAME = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager";
    private static final String PREFS_NAME_PREFIX = "com.galravik.unitedstatesradio.Radio97289.PlaylistManager.";
    private static final String ATTR_STATUS = "STATUS";
    /**
     * Assigned in onCreate; every broadcast helper relies on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all instances and outlives the service. It is set by
     * setCurrentPlaylist and by successful load and expand broadcasts, and it is the source for
     * expand and save jobs.
     */
    private static Playlist currentPlaylist;

    public Radio97289_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio97289_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     * @param context the context using this service
     * @param filename the name of the file where the playlist is saved
     * @return an Intent ready to handle a playlist loading
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; starting it queues a load job.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97289_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check, because loadPlaylist applies that check only when
        // maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // we don't care if it's stale -- just load it
        return intent;
    }

    /**
     * Loads a playlist from a file
     * @param filename name of file from which to load the playlist
     * @param maxAgeMillis maximum age to allow, in millisecs
     * @return playlist or null if it doesn't exist or is obsolete
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loadingPlaylist = new PlaylistLoader();
        if (loadingPlaylist != null) {
            try {
                // Sampled before the load, so the age is measured from when the job started.
                long timeNow = System.currentTimeMillis();
                // load playlist from file
                loadingPlaylist.load(this, filename);
                // A cancelled or failed loader leaves result null without setting a status here.
                // The status then stays LOADING, and onHandleIntent picks the broadcast.
                if (!loadingPlaylist.isCancelled() && !loadingPlaylist.isFailed()) {
                    // build playlist from loaded data
                    long lastEditTime = loadingPlaylist.timestamp;
                    long ageMillis = timeNow - lastEditTime;
                    if (maxAgeMillis > 0) {
                        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                        // the age exceeds the limit and the playlist is STALE. A timestamp in the
                        // future gives a negative age and is STALE too.
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            setStatus(STALE);
                            return result;
                        }
                    }
                    // Only a built playlist is marked FRESH and pushed to AudioService;
                    // broadcastPlaylistLoaded later makes it current.
                    result = loadingPlaylist.buildPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND rather than ERROR_LOADING. Both end in a
                // PLAYLIST_NOT_LOADED broadcast whose status extra tells them apart.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets current playlist-loading status
     * @param context the context using this service
     * @return current playlist-loading status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than an instance field, so it works without the service
        // running. It returns UNKNOWN if the key was never written, and valueOf throws
        // IllegalArgumentException if the stored string matches no constant.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(ATTR_STATUS)) {
                String statusString = sharedPreferences.getString(ATTR_STATUS, UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getPrefsNamePrefix() {
        return PREFS_NAME_PREFIX;
    }

    /**
     * Sets the playlist that is now current.
     * @param playlist new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The next expand or save job works on this playlist.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file
     * @param playlist the playlist to save
     * @param filename name of file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Each failure path ends in ERROR_SAVING plus an ERROR broadcast: a null playlist, a null
        // or empty filename, or an IOException from save.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // The saver is stored in loadingPlaylist. While status is SAVING, onDestroy skips
            // cancelling it.
            loadingPlaylist = new PlaylistLoader(playlist);
            if (loadingPlaylist != null) {
                try {
                    loadingPlaylist.save(this, filename);
                    setStatus(SAVED);
                    saved = true;
                    // Sent only after SAVED is stored, so a receiver calling getStatus sees SAVED.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets current playlist-loading status and stores it in the shared preferences
     * so that {@link #getStatus} can read it.
     * @param status new current playlist-loading status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated first, then the preferences, so broadcasts and getStatus agree on
        // the new value.
        saveStatus(ATTR_STATUS, status);
    }

    /**
     * Broadcasts the fact that a playlist has been saved to a file
     * @param filename name of file in which the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        // Local broadcast: only receivers registered with LocalBroadcastManager in this process
        // get it.
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Saves playlist-loading status to stable storage
     * @param attrName name of attribute to save
     * @param attrValue value of attribute to save
     */
    private void saveStatus(
        String attrName
        ,PlaylistStatus attrValue
    ) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(attrName, attrValue.name());
                // commit writes before returning, so a getStatus call made right after setStatus
                // reads the new value.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error-related message
     * @param filename (optional) file from which a playlist was loaded;
     * null is ignored
     * @param playlistId (optional) id of the affected playlist;
     * null is ignored
     */
    private void broadcastError(
        String filename
        ,String playlistId
    ) {
        // Always includes the current status name. For example, CANCELLED_LOADING or ERROR_SAVING
        // tells receivers which step ended this way.
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status any instance wrote,
     * even after the service is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * Only LOADING and EXPANDING count; FRESH, STALE and the error states read as not busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
   }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is not touched, so the save carries on. Otherwise a
        // running or pending loader is marked CANCELLED.
        if (status != SAVING) {
            // interrupt the loader if not currently saving the playlist
            if (loadingPlaylist != null) {
                if (loadingPlaylist.isRunning() || loadingPlaylist.isPending()) {
                    loadingPlaylist.state = LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expandingPlaylist != null && (expandingPlaylist.isRunning() || expandingPlaylist.isPending())) {
            expandingPlaylist.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding is true from this
                // point.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to DEFAULT_MAX_AGE only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS
                    , DEFAULT_MAX_AGE
                );
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel overrides the result: CANCELLED_LOADING is reported even when a
                    // playlist was built and already passed to AudioService. expandingPlaylist may
                    // be left over from an earlier expand job in this instance and is checked as
                    // well.
                    if (  ( cancelRequested                                              )
                        ||( loadingPlaylist != null && loadingPlaylist.isCancelled()           )
                        ||( expandingPlaylist != null && expandingPlaylist.isCancelled() )
                    ) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // after a failed loader. The status extra tells which.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename is reported as an error without touching any file.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion always starts from the static current playlist. With none set, it ends
                // as ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID
                        , 0
                    );
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID
                        , 0
                    );
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID
                        , 0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID
                        , 0
                    );
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // keeps the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        "".equals(filename) ? false : intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING
                                    , false);
                    // Checked once before expanding. A cancel that arrives during addTracks is
                    // caught later through expandingPlaylist.isCancelled().
                    if (cancelRequested) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander for each job, seeded with the source id and name.
                                // It then gets the source description, version, category and
                                // createdAt before tracks are added.
                                expandingPlaylist = new PlaylistExpander(
                                    playlist.id
                                    ,playlist.name
                                );
                                if (expandingPlaylist != null) {
                                    files =
                                        resources.getStringArray(filesResId);
                                    titles =
                                        resources.getStringArray(titlesResId);
                                    descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                    expandingPlaylist.description = playlist.description;
                                    expandingPlaylist.version = playlist.version;
                                    expandingPlaylist.category = playlist.category;
                                    expandingPlaylist.createdAt = playlist.createdAt;
                                    expandedPlaylist = expandingPlaylist.addTracks(
                                        files
                                        , titles
                                        , descriptions
                                        , trackTypes
                                    ).build();
                                }
                            }
                        }
                    }
                    // Checks run in order: a cancel already reported, then a cancel during
                    // expansion, then success, else error. Only one of these branches reports.
                    if (status == CANCELLED_EXPANDING) {
                        // the cancellation was already reported above
                    } else if (expandingPlaylist != null && expandingPlaylist.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null){
                        setStatus(EXPANDED);
                        // AudioService, the broadcast and the save all use the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is broadcast, so the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING here and again inside savePlaylist, which saves the
                // static current playlist.
                setStatus(SAVING);
                final String filename = intent.getStringExtra(
                    Radio97289_PlaylistManager.EXTRA_FILENAME
                );
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before the queued
     * intents reach onHandleIntent().
     */
    @Override
    public int onStartCommand(
        Intent intent
        ,int flags
        ,int startId
    ) {
        // Runs on the main thread as each intent is delivered, before super queues it for the
        // worker thread. That is why cancellation can reach a job that is already running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag after a load and before an expand. The loader
                // and expander in use are also flagged directly.
                cancelRequested = true;
                if (loadingPlaylist != null) {
                    loadingPlaylist.state
                        = LoadState.CANCELLED;
                }
                if (expandingPlaylist != null) {
                    expandingPlaylist.cancel();
                }
                // stopSelf() ends the service. Its onDestroy then cancels any active expander, and
                // the loader unless a save is running.
                stopSelf();
            }
        }
        // Cancel intents still go to super, so they are queued too and reach the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(
        Playlist playlist
        ,String filename
    ) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes current before the broadcast goes out, so receivers
                // that call getCurrentPlaylist see it.
                currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
        localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one, so a later expand or save starts
                // from it.
                currentPlaylist = playlist;
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

}
