package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97275_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. Expand and save both act on it. Only a
     * successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * The in-memory copy is per instance. setStatus also persists it so the static readers can see
     * it from other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy cancel the loader from the main thread while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio97275_PlaylistManager() {
        super("Radio97275_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist with the specified filename.
     *
     * @param _context The context in which the playlist should be loaded.
     * @param _filename The filename of the playlist.
     * @return The new intent.
     */
    static Intent createLoadIntent(Context _context, String _filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, _context, Radio97275_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, _filename);
        // A max age of 0 skips the freshness check, so loads started from this intent accept a
        // file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return loadIntent;
    }

    /**
     * Loads the current playlist from the specified filename. If _maxAgeInMilliSecs > 0, then a freshness
     * calculation is perfored. If the file is stale then the method early exits.
     *
     * @param _filename The filename of the playlist.
     * @param _maxAgeInMilliSecs The maximum age of the file in milliseconds, or 0 to skip the check.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String _filename, long _maxAgeInMilliSecs) {
        Playlist result = null;
        try {
            playlistLoader = new Playlist.PlaylistLoader();
            if (playlistLoader != null) {
                // The time is taken before loading, so age is measured from the start of the load.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, _filename);
                // If the loader is cancelled or failed without throwing, result stays null and the
                // status keeps its previous value.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = currentTime - playlistLoader.timestamp;
                    // A negative age means a timestamp in the future, which is also treated as
                    // stale. Example: with a max of 86400000 and a file stamped 25 hours earlier,
                    // the age is 90000000, so the file is STALE and null is returned.
                    if (_maxAgeInMilliSecs > 0 && (age < 0 || age > _maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; a stale one is never
                        // handed over.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Determines whether or not the a playlist is currently expanding.
     *
     * @param _contextWrapper Context wrapper.
     * @return true if a playlist is currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper _contextWrapper) {
        return readStatus(_contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not a playlist is either loading or expanding.
     *
     * @param _contextWrapper Context wrapper.
     * @return true is a playlist is current loading ro expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper _contextWrapper) {
        PlaylistStatus status = readStatus(_contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether or not a playlist is either saving or expanding.
     *
     * @param _contextWrapper Context wrapper.
     * @return true is a playlist is current saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper _contextWrapper) {
        PlaylistStatus status = readStatus(_contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the current playlist loader status.
     *
     * @param _contextWrapper The context wrapper.
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper _contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This reads persisted state, so it still reports the last status after the service has
        // stopped.
        SharedPreferences preferences = _contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS_KEY)) {
                // valueOf throws if the stored text is not a constant name. Renaming a
                // PlaylistStatus constant breaks reading values stored under the old name.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Gets the prefix shared by the actions of this service.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return Radio97275_PlaylistManager.ACTION_PREFIX + ".";
    }

    /**
     * Sets the loaded playlist, which the expand and save actions operate on.
     *
     * @param _playlist The playlist to set.
     */
    static void setLoadedPlaylist(Playlist _playlist) {
        loadedPlaylist = _playlist;
    }

    /**
     * Saves the supplied playlist to the specified filename.
     *
     * @param _playlist The playlist to save.
     * @param _filename The name of the file where the playlist should be saved.
     */
    private void savePlaylist(Playlist _playlist, String _filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING with no file
        // written.
        if (_playlist == null || _filename == null || "".equals(_filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(_filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can reach it. onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(_playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, _filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(_filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(_filename, null);
                }
            }
        }
    }

    /**
     * Sets the current PlaylistLoader status.
     *
     * @param _status The status to set.
     */
    private void setStatus(PlaylistStatus _status) {
        // The field is set before the store, so broadcastError reads the new status.
        status = _status;
        storeStatus(PREF_STATUS_KEY, _status);
    }

    /**
     * Broadcasts an event notification once the playlist is done saving.
     *
     * @param _filename The name the playlist is saved as.
     */
    private void broadcastPlaylistSaved(String _filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, _filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Stores the current status.
     *
     * @param _key The preference key.
     * @param _status The status to store.
     */
    private void storeStatus(String _key, PlaylistStatus _status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(_key, _status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value before any broadcast that follows.
                editor.commit();
            }
        }

        return;
    }

    /**
     * Broadcasts an event notification if an error occurs.
     *
     * @param _filename The filename involved, or null.
     * @param _playlistId The playlist ID involved, or null.
     */
    private void broadcastError(String _filename, String _playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell a cancel, a missing file or a failed save
        // apart.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (_filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, _filename);
        }
        if (_playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Gets the most recently loaded playlist.
     *
     * @return The most recently loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled. Every broadcast helper depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        return;
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch persists a status first, so the
     * static isXxx checks reflect work in progress.
     */
    @Override
    protected void onHandleIntent(Intent _workIntent) {
        if (_workIntent != null) {
            final String action = _workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding turns
                // true at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = _workIntent.getStringExtra(EXTRA_FILENAME);
                // The one-day default, 24 × 60 × 60 × 1000 = 86400000, applies only when the extra
                // is absent. createLoadIntent always sends 0.
                long maxAge = _workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Radio97275_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(Radio97275_PlaylistManager.EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Radio97275_PlaylistManager.EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Radio97275_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING. It is still
                        // LOADING when the loader failed without an exception.
                        notLoadedIntent.putExtra(Radio97275_PlaylistManager.EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(Radio97275_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // A local copy keeps a concurrent setLoadedPlaylist from swapping the source
                // mid-expand.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // Kept for error reports, since loadedPlaylist may be replaced below.
                    final String sourcePlaylistId = playlist.id;

                    // Callers must supply all four array resource ids; a missing extra yields 0.
                    final int filesId = _workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = _workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = _workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = _workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = _workIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) ?
                            _workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                            false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            // Set up the expander.
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                // Expand the playlist.
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);

                                    // The expander is built from id and name only, so the rest of
                                    // the metadata is copied from the source.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.version = playlist.version;
                                    playlistExpander.createdAt = playlist.createdAt;
                                    Playlist.PlaylistExpander expansion = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                                    expanded = expansion.build();
                                }
                            }
                        }
                    }

                    // Report the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Radio97275_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later SAVE intents write the expanded playlist, not the source.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra(Radio97275_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // This runs on the same worker thread after the expanded broadcast.
                            // The status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, _workIntent.getStringExtra(Radio97275_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

        return;
    }

    /**
     * Cancel is handled here because this runs on the main thread right away, while onHandleIntent
     * would queue it behind the running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled by destroy; loads and expansions are.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();

        return;
    }

    /**
     * Also the shared-preferences file name, so changing it loses the stored status.
     */
    private static final String ACTION_PREFIX = "com.galravik.unitedstatesradio.Radio97275.PlaylistManager";

    private static final String PREFS_NAME = ACTION_PREFIX;

    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Default max age of a loaded playlist file: one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Error broadcast notification.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Playlist loaded broadcast notification.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Playlist not loaded broadcast notification.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Playlist expanded broadcast notification.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Playlist saved broadcast notification.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Loads a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    /**
     * Expands a playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    /**
     * Saves a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    /**
     * Cancels any process currently being performed.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * The filename extra parameter.
     */
    private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";

    /**
     * The playlist ID extra parameter.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The max age in milli-seconds extra parameter.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status extra parameter.
     */
    private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";

    /**
     * The files array resource id extra parameter.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The titles array resource id extra parameter.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The descriptions array resource id extra parameter.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The trackTypes array resource id extra parameter.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The save after expanding extra paramter,
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
