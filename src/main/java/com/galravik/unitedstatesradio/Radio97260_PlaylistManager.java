/*
 * Runs playlist work requested through intents: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, saving it, and cancelling. onHandleIntent
 * handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while
 * onStartCommand acts on CANCEL at once by flagging the in-flight loader and expander. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static read helpers
 * can report progress to other components. Outcomes go out as local broadcasts carrying the
 * filename or playlist id. The static currentPlaylist links the steps: a successful load or expand
 * replaces it, and expand and save read it.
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

public class Radio97260_PlaylistManager extends IntentService {
    private    static final  String    packageName = "com.galravik.unitedstatesradio.Radio97260";

    private    static final  String        LOAD_ACTION = packageName + ".PlaylistManager.action.LOAD";
    private    static final  String      EXPAND_ACTION = packageName + ".PlaylistManager.action.EXPAND";
    private    static final  String        SAVE_ACTION = packageName + ".PlaylistManager.action.SAVE";
    private    static final  String      CANCEL_ACTION = packageName + ".PlaylistManager.action.CANCEL";

    private    static final  String LOADED_BROADCAST = packageName + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private    static final  String  SAVED_BROADCAST = packageName + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private    static final  String EXPANDED_BROADCAST = packageName + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private    static final  String NOT_LOADED_BROADCAST = packageName + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private    static final  String      ERROR_BROADCAST = packageName + ".PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file where the status is kept under STATUS_NAME; persistStatus writes it
     * and readStatus reads it.
     */
    private    static final  String           PREFS_NAME = packageName + ".PlaylistManager";
    private    static final  String          STATUS_NAME = "STATUS";
    private    static final  String          EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager.extra.";
    public     static final  String             FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    public     static final  String          MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public     static final  String          SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public     static final  String       FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    public     static final  String      TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    public     static final  String DESCRIPTIONS_RES_ID_EXTRA =   EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public     static final  String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public     static final  String      STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    public     static final  String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives one service instance and is visible to callers of getCurrentPlaylist
     * and setCurrentPlaylist; it must hold a playlist before EXPAND or SAVE can succeed.
     */
    private    static       Playlist      currentPlaylist;
    /**
     * Written on the worker thread and marked cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; savePlaylist also replaces it with a loader wrapping the
     * playlist to save.
     */
    private    volatile     Playlist.PlaylistLoader  loader;
    private    volatile     Playlist.PlaylistExpander  expander;
    /**
     * Set by a CANCEL request in onStartCommand and checked by the load and expand paths on the
     * worker thread.
     */
    private    volatile     boolean       cancelled;
    private                 LocalBroadcastManager          broadcaster;
    /**
     * In-memory copy of the last persisted status; error and not-loaded broadcasts send its name,
     * so it has to be updated before they are sent.
     */
    private    volatile     PlaylistStatus  status = PlaylistStatus.UNKNOWN;

    public Radio97260_PlaylistManager() {
        super("Radio97260_PlaylistManager");
    }



    /**
     * Builds a LOAD request for startService; a max age of 0 makes loadPlaylistFile accept the
     * file at any age, whereas an intent without the extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio97260_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return (intent);
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is young enough; that path also sets FRESH and hands the playlist to AudioService. A
     * stale file sets STALE, a missing file NOT_FOUND and any other IOException ERROR_LOADING. A
     * cancelled or failed load returns null and leaves the status the caller set.
     */
    private        Playlist  loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist    playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus    errorStatus = null;

            try {
                long    now;

                // The time is taken before load() so that the time spent reading the file does not
                // count toward the file's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long    ageMilliSecs;

                    ageMilliSecs = now - loader.timestamp;

                    // A max of 0 or less accepts any age. Otherwise the age must be in [0, max],
                    // so a timestamp in the future counts as stale. Example: max 86,400,000 ms
                    // and a file 25 h old gives an age of 90,000,000 ms, which is STALE.
                    if ((maxAgeMilliSecs <= 0L) || ((ageMilliSecs >= 0L) && (ageMilliSecs <= maxAgeMilliSecs))) {
                        playlist = loader.buildPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                        errorStatus = null;
                    }
                } else {
                    errorStatus = null;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }

        return (playlist);
    }

    /**
     * Lets any component read the persisted status without talking to the service; a missing entry
     * gives UNKNOWN. valueOf needs the stored string to be an enum constant name, which
     * persistStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus    status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_NAME))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    /**
     * Returns PREFS_NAME followed by a dot, which is not the name this class passes to
     * getSharedPreferences.
     */
    public static String getPreferencesName() {
        return (PREFS_NAME + ".");
    }


    static void setCurrentPlaylist(Playlist  playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. Otherwise SAVING is set first, which keeps onDestroy
     * from cancelling the loader mid-save. A successful write sets SAVED, broadcasts the filename
     * and returns early; an IOException falls through to the error path.
     */
    private  void savePlaylist(Playlist playlist, String filename) {
        boolean hasError = false;

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            hasError = true;
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
        }

        if (!hasError) {
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step; commit() writes synchronously, so the new
     * status is stored before the worker thread takes its next step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(STATUS_NAME, status);
    }

    private void broadcastSaved(String filename) {
        Intent    saveIntent = new Intent();

        saveIntent.setAction(SAVED_BROADCAST);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(saveIntent);
    }

    private void persistStatus(String statusName, PlaylistStatus status) {
        SharedPreferences    prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor    prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(statusName, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the status first; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String   playlistId) {
        Intent    errorIntent = new Intent();

        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus    status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus    status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast helper depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops in-flight work when the service goes away, for example after stopSelf() in
     * onStartCommand; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // the loader is not cancelled while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String    action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true while
                // the request runs; it stays LOADING if the loader ends failed without an
                // exception.
                updateStatus(PlaylistStatus.LOADING);

                final String    filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default max age is 24 × 60 × 60,000 = 86,400,000 ms, one day;
                // createLoadIntent overrides it with 0.
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60L * 60000L);

                if ((filename == null) || ("".equals(filename))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist    playlist = null;

                    playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Cancellation wins over a result: even a loaded playlist is reported as
                    // CANCELLED_LOADING and is not stored in currentPlaylist.
                    if ( (cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent    loadIntent = new Intent();

                            loadIntent.setAction(LOADED_BROADCAST);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            loadIntent.putExtra(FILENAME_EXTRA, filename);
                            loadIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        // Reached for a stale, missing, unreadable or failed load; STATUS_EXTRA
                        // tells receivers which one (STALE, NOT_FOUND, ERROR_LOADING or LOADING).
                        Intent    loadIntent = new Intent();

                        loadIntent.setAction(NOT_LOADED_BROADCAST);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(STATUS_EXTRA, status.name());
                        loadIntent.putExtra(FILENAME_EXTRA, filename);

                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
                // without one the request ends in ERROR_EXPANDING with neither filename nor id.
                Playlist    sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String      playlistId = sourcePlaylist.id;
                    // Each of the four array ids falls back to 0 when its extra is missing, so
                    // callers must supply all of them.
                    int         filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int         titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int         descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int         trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String      saveFilename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off; a null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean   doSave = (("".equals(saveFilename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    Playlist    playlist = null;

                    // A CANCEL received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources     resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[]    files            = resources.getStringArray(filesResId);
                                String[]    titles           = resources.getStringArray(titlesResId);
                                String[]    descriptions     = resources.getStringArray(descriptionsResId);
                                String[]    trackTypes       = resources.getStringArray(trackTypesResId);

                                // The expander is filled with the source playlist's header fields before
                                // addTracks() receives the resource arrays.
                                expander.version = sourcePlaylist.version;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.createdAt = sourcePlaylist.createdAt;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // addTracks ran; the built result is then not published.
                    if ( (expander != null) && (expander.isCancelled()) ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent    expandIntent = new Intent();

                            expandIntent.setAction(EXPANDED_BROADCAST);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            expandIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            broadcaster.sendBroadcast(expandIntent);
                        }

                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        // Reached when getResources() returned null or the expander built no
                        // playlist.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // SAVE writes whatever playlist the last load, expand or setCurrentPlaylist left
                // in currentPlaylist.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while an earlier request is still running instead of waiting behind it. The CANCEL
     * intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                String    action = intent.getAction();

                if (CANCEL_ACTION.equals(action)) {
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

            return (super.onStartCommand(intent, flags, startId));
    }

}
