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
 * <p>An {@link android.app.IntentService} subclass for handling playlist loading, expanding, and
 * saving in a background thread with status updates broadcasted using a {@link
 * LocalBroadcastManager}. It also stores the current playlist in memory.</p>
 *
 * <p>The current status is also stored in the shared preferences.</p>
 */
public class Radio97298_PlaylistManager extends IntentService {
    /** Used to depict the status of the playlist being loaded, expanded or saved. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The loader of the playlist. Volatile since used by distinct threads. */
	private volatile Playlist.PlaylistLoader loader;

    /** The last loaded or expanded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent, hence volatile. Nothing here resets it, so after a CANCEL every later LOAD
     * or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; broadcasts sent through it reach only receivers registered in this app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** The expander of the playlist. Volatile since used by distinct threads. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio97298_PlaylistManager() {
        super("Radio97298_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a playlist file,
     * whatever the age of that file.
     *
     * @param context used to address this service.
     */
    static Intent createLoadIntent(Context context,
    		String playlistFileName) {
        // A max age of 0 makes loadPlaylist skip the age check. When the extra is absent,
        // onHandleIntent uses a one-day default instead.
        Intent intent = new Intent(ACTION_LOAD,null,context,
        		Radio97298_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Loads a playlist. Returns {@code null} when the file is too old, could not be
     * found or read, or when loading was cancelled or failed.
     *
     * @param playlistFileName the name of the playlist file to load
     * @param maxAgeMillisecs the maximum age in milliseconds for the
     * playlist file; 0 or less for any age.
     *
     * @return the loaded <code>Playlist</code>.
     */
    private Playlist loadPlaylist(String playlistFileName,
    		long maxAgeMillisecs) {
        final Context context = this;

        Playlist result = null;

        // Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
        	// The time is taken before reading, so the age is measured from the request. Example:
        	// now 100000, timestamp 40000 gives an age of 60000 ms.
        	long nowTime = System.currentTimeMillis();
        	loader.load(context,playlistFileName);
        	// If the loader was cancelled or failed without throwing, neither status nor result is
        	// set here. Status stays LOADING and null is returned.
        	if (!loader.isCancelled() &&
        			!loader.isFailed()) {
        		long xmlFileAgeMillisecs =
        				nowTime - loader.timestamp;
        		// With a max age set, a negative age (file time in the future) also counts as
        		// stale. A max age of 0 or less accepts any age.
        		if (maxAgeMillisecs > 0L && ((xmlFileAgeMillisecs < 0L) ||
        				(xmlFileAgeMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
	        	} else {
	        		result = loader.buildPlaylist(context);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent stores the playlist as current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
	        	}
        	}
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

    	return result;
    }

    /**
     * Reads this object's status from shared preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // A missing file or key yields UNKNOWN. valueOf throws IllegalArgumentException if the
        // stored name matches no constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name must match the one used in saveStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.galravik.unitedstatesradio.Radio97298.PlaylistManager",Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }

        return result;
    }

    /**
     * Returns the prefix of the actions handled and broadcast by this service.
     */
    public static String getActionPrefix() {
        // Ends with a dot because the action constants append "action.X" or "broadcast.X" to it.
        return "com.galravik.unitedstatesradio.Radio97298.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with other components
     * in the process.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio97298_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a file and broadcasts the result.
     *
     * @param playlistFileName the name of the playlist file to save to
     *
     */
    private void savePlaylist(Playlist playlist,
            String playlistFileName) {
        final Context context = this;

        // A null or empty file name is rejected before any loader is made. The error broadcast
        // omits the filename extra when it is null.
        if (playlist == null ||
                playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName,null);
            return;
        }

        // SAVING is set before saving so onDestroy leaves the loader uncancelled during a save.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(context,playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            // Sent only after save() returns without an IOException.
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName,null);
        }
    }

    /**
     * The field is written before the preferences, so broadcastError reports this status. Each
     * change is persisted so the static readers in other components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS",status);
    }

    /**
     * Broadcasts that a playlist was saved.
     *
     * @param filename the name of the saved file
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the given status to the shared preferences.
     *
     * @param key the preference key
     * @param status the status to store
     */
    private void saveStatus(String key,PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.galravik.unitedstatesradio.Radio97298.PlaylistManager",Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                // commit() writes synchronously, which is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message with the current status.
     *
     * @param fileName the name of the passed file, if any
     * @param playlistId the id of the passed playlist, if any
     *
     */
    private void broadcastError(String fileName,
            String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the latest setStatus value, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS,status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns {@link #currentPlaylist}.
     *
     * @return a {@link Playlist} instance
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells whether a playlist is being expanded.
     *
     * @return true when the stored status is {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is being loaded or expanded.
     *
     * @return true when the stored status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is being saved or expanded.
     *
     * @return true when the stored status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, but the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Playlist tmpPlaylist;
            Playlist playlistCopy;
            if (ACTION_LOAD.equals(action)) {
                // Stored before validation so isLoadingOrExpanding is true as soon as the work
                // starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in an
                // int.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                tmpPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked even when a playlist came back, so a cancelled result is never made
                // current. A cancelled expander left from an earlier EXPAND also makes this load
                // report cancellation.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // Null covers stale, not found, I/O error and silent loader failure. EXTRA_STATUS
                // tells them apart.
                if (tmpPlaylist != null) {
                    final Playlist playlist = tmpPlaylist;
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        Radio97298_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must have
                // run first.
                playlistCopy = Radio97298_PlaylistManager.currentPlaylist;
                if (playlistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String playlistCopyId = playlistCopy.id;
                // All four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an id such as the 0 default.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check. Saving then depends only on the flag,
                // and savePlaylist reports ERROR_SAVING for the null name.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistCopy.id);
                    return;
                } else if (playlistCopy != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the id, title and metadata of the current playlist.
                        // Its tracks come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(playlistCopy.id,playlistCopy.name);
                        if (expander != null) {
                            String [] files = resources.getStringArray(filesResId);
                            String [] titles = resources.getStringArray(titlesResId);
                            String [] descriptions = resources.getStringArray(descriptionsResId);
                            String [] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.category = playlistCopy.category;
                            expander.description = playlistCopy.description;
                            expander.version = playlistCopy.version;
                            expander.url = playlistCopy.url;

                            playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                        }
                    }
                }

                // A cancel during build() is reported as cancelled even if a playlist was
                // produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistCopyId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before it is made current.
                    AudioService.onPlaylistExpanded(playlist);

                    final Playlist expandedPlaylist = playlist;
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting, as in LOAD.
                        Radio97298_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast, so the final status becomes SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistCopyId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the current playlist; when there is none, savePlaylist reports
                // ERROR_SAVING.
                tmpPlaylist = Radio97298_PlaylistManager.currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(tmpPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. The intent still goes to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancellation unless a save is
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action Intent to be handled by this service.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Broadcast Intent this service will send.
     */
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load returns no playlist.
     */
    private static final String ACTION_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The names of the extra values sent along with the Intents.
     */
    private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
    EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS",
    EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
}
