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

/**
 * {@link Radio97274_PlaylistManager} uses class {@link Playlist} and its nested classes
 * to load the playlist, to expand (inflate) it and to save it.
 */
public class Radio97274_PlaylistManager extends IntentService  {

    /** Broadcast action that informs that the playlist has been loaded.
     * The extra field {@code EXTRA_FILENAME}
     * contains the filename of the loaded XML playlist. */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action that informs that the playlist has not been loaded.
     * The extra field {@code EXTRA_STATUS}
     * contains the reason why the playlist is not loaded.
     * The extra field {@code EXTRA_FILENAME}
     * contains the filename of the XML playlist that could not be loaded. */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    /** Broadcast action when the playlist has been expanded. */
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action when the playlist has been saved. */
    private static final String ACTION_PLAYLIST_SAVED =
        "com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action that informs that there was an error.
     * The extra fields {@code EXTRA_FILENAME} and {@code EXTRA_PLAYLIST_ID}
     * (if not {@code null}) contain the filename of the XML playlist and the ID of the expanded playlist,
     * in case the error occured while loading, expanding or saving a playlist. */
    private static final String ACTION_PLAYLIST_ERROR =
        "com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.ERROR";

    /** Filename of the XML playlist to load or save. */
    private static final String EXTRA_FILENAME =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";

    /** Maximum age (in milliseconds) of a saved playlist. If exceeded, it will be considered stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** ID of the loaded playlist. */
    private static final String EXTRA_PLAYLIST_ID =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";

    /** Status of the {@link Radio97274_PlaylistManager}. See {@link PlaylistStatus}. */
    private static final String EXTRA_STATUS =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";

    /** Resource id of the files associated with a playlist to expand. */
    private static final String EXTRA_FILES_RES_ID =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";

    /** Resource id of the titles associated with a playlist to expand. */
    private static final String EXTRA_TITLES_RES_ID =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource id of the descriptions associated with a playlist to expand. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource id of the track types associated with a playlist to expand. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Boolean indicating whether an expanded playlist shall be saved. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Prefix for all PlaylistManager action names. */
    private static final String PREFIX =
        "com.galravik.unitedstatesradio.Radio97274.PlaylistManager.";

    /** Name of the shared preferences in which the status is stored. */
    private static final String PREFS_NAME =
        "com.galravik.unitedstatesradio.Radio97274.PlaylistManager";

    /** Key of the stored status in the shared preferences. */
    private static final String STATUS_KEY = "STATUS";

    /** Action which indicates that the playlist shall be loaded. */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /** Action which indicates that the playlist shall be expanded (if necessary). */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /** Action which indicates that the playlist shall be saved. */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /** Action which indicates that the current work shall be cancelled. */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** A field indicating whether currently something with the playlist shall be cancelled. */
    private volatile boolean cancelled;

    /** {@link LocalBroadcastManager} for sending broadcast notifications about playlists. */
    private LocalBroadcastManager broadcastManager;

    /** Instance of {@code Playlist.PlaylistLoader} for loading or saving a playlist. */
    private volatile Playlist.PlaylistLoader loader;

    /** Current status of the {@link Radio97274_PlaylistManager}. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Most recently loaded playlist. */
    private static Playlist lastPlaylist;

    /** Instance of {@code Playlist.PlaylistExpander} for expanding (inflating) the playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /** Creates an {@link Intent} that, when sent to a {@link Context},
     * loads the given playlist {@code filename} into a playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        // Only the filename and a max age are set; any other extras that onHandleIntent reads keep
        // their defaults.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97274_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio97274_PlaylistManager() {
        // IntentService handles the queued intents one at a time on a worker thread with this
        // name. onStartCommand still runs on the main thread, so cancel fields are volatile.
        super("Radio97274_PlaylistManager");
    }

    /** Most important message handler: loads, expands and saves a playlist. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before any work starts, so readStatus in other components
                // reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first: a cancel that arrives during the load is
                    // reported as CANCELLED_LOADING, even if a playlist was returned.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the one that later EXPAND and SAVE
                            // requests take from getLastPlaylist.
                            setLastPlaylist(loaded);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Here loadPlaylist returned null, and status tells why, e.g. STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on the static last playlist, so an earlier successful LOAD
                // (or expand) in this process is required. Otherwise the request ends as
                // ERROR_EXPANDING with no filename or id.
                final Playlist expandCandidatePlaylist = getLastPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (expandCandidatePlaylist != null) {
                    playlistId = expandCandidatePlaylist.id;
                    // All four array resource ids must be supplied. 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int playlistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // check, but savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandCandidatePlaylist.id);
                        return;
                    } else if (expandCandidatePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                expandCandidatePlaylist.id,
                                expandCandidatePlaylist.name);
                            if (expander != null) {
                                final String[] fileData = resources.getStringArray(playlistResId);
                                final String[] titlesData = resources.getStringArray(titlesResId);
                                final String[] descriptionsData =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypeData =
                                    resources.getStringArray(trackTypesResId);
                                // The expander is built from id and name only. These settings are
                                // copied so the expanded playlist keeps the loaded playlist's
                                // description, version, category and creation time.
                                expander.description = expandCandidatePlaylist.description;
                                expander.version = expandCandidatePlaylist.version;
                                expander.category = expandCandidatePlaylist.category;
                                expander.createdAt = expandCandidatePlaylist.createdAt;
                                expandedPlaylist = expander
                                    .addTracks(fileData, titlesData, descriptionsData, trackTypeData)
                                    .build();
                            }
                        }
                    }
                    // A cancel during expand wins over a result, so a partly expanded playlist is
                    // never stored or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the last playlist, so a later SAVE
                            // writes the expanded form.
                            setLastPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its
                            // own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is the last playlist. If none is loaded, this ends as
                // ERROR_SAVING.
                Playlist saveCandidatePlaylist = getLastPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveCandidatePlaylist, filename);
            } else if (Radio97274_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /** Sets the current status and stores it in the shared preferences. */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for the broadcast extras and in shared preferences for
        // readStatus.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /** @return Prefix for the names of playlist manager actions. */
    public static String getPrefix() {
        return PREFIX;
    }

    /** @return The status stored in the shared preferences, or {@code UNKNOWN} if none is stored. */
    static PlaylistStatus readStatus(ContextWrapper service) {
        // Mode 0 below is Context.MODE_PRIVATE.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
            service.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for an unknown name. Stored values come only
            // from saveStatus via name(), so renaming a PlaylistStatus constant breaks reading
            // older stored values.
            status = PlaylistStatus.valueOf(
                settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Handles a cancel request right away: sets {@link #cancelled}, cancels the running
     * loader and expander and stops the service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread. In onHandleIntent it would only run after the
        // current load or expand had finished.
        if (intent != null && Radio97274_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly. loadPlaylist and
                // onHandleIntent then see isCancelled.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Cancels loading and expanding a playlist, but not saving it. */
    @Override
    public void onDestroy() {
        // A running save is not cancelled when the service is destroyed; only loading or expanding
        // is stopped.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Loads a playlist from an XML file.
     *
     * @param filename Filename of the XML file from which the playlist shall be loaded.
     * @param maxAgeMilliSecs Maximum age of the saved playlist; not checked if not positive.
     * @return The loaded playlist, or {@code null} if it could not be loaded or is stale. */
    private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load without an exception returns null and leaves the
                // status unchanged.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: max age 86400000 (one day), saved 25 hours ago: diff 90000000 >
                    // max, so STALE. A negative diff (timestamp in the future) is stale too.
                    final long diffMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (diffMilliSecs < 0 || diffMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // A stale file is never turned into a playlist, and AudioService is not
                        // notified.
                        return loaded;
                    }
                    loaded = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
                return loaded;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return loaded;
    }

    /** Saves a playlist to an XML file. */
    private void savePlaylist(Playlist toSave, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onStartCommand cancel the save as well.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** @return Most recently loaded playlist. */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /** @param playlist New most recently loaded playlist. */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /** Sends a broadcast about the saved playlist filename {@code filename}. */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Sends an error broadcast about the given {@code filename} and {@code playlistId},
     * which may both be {@code null} or non-null.*/
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * These read the stored status, which outlives the process. If the process dies mid-work,
     * LOADING or EXPANDING stays stored until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper service) {
        return Radio97274_PlaylistManager.readStatus(service) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        final PlaylistStatus status = Radio97274_PlaylistManager.readStatus(service);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper service) {
        final PlaylistStatus status = Radio97274_PlaylistManager.readStatus(service);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
