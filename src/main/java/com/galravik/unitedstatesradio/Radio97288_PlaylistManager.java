/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, chosen by action in onHandleIntent. Each step records a PlaylistStatus in the status
 * field and, via setStatus, in private SharedPreferences under "STATUS", so static helpers like
 * getStatus and isBusyLoading can read progress from any component. Outcomes go out as local
 * broadcasts carrying the file name, playlist id or status name. Loaded or expanded playlists are
 * kept in the static currentPlaylist, which expand and save read, so they need a prior load or
 * setCurrentPlaylist. Cancel is acted on in onStartCommand, which flags the running loader and
 * expander.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97288_PlaylistManager extends IntentService {

    // Actions we can respond to (intent.getAction()))
    private static final String ACTION_CANCEL = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.action.SAVE";

    // Extra messages we can respond to.
    private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a long; 0 turns off the staleness check in loadPlaylist, and an intent without this
     * extra gets one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell
     * which step ended the request and how.
     */
    private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";

    // Broadcast Actions
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED    = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load ends with no playlist and no cancellation, for instance after STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so onDestroy and a cancel act on whichever loader ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance, which stops once its queue is empty; later
     * intents and other classes see the same playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService needs this no-argument constructor so the system can create it; the name
     * labels its worker thread.
     */
    public Radio97288_PlaylistManager() {
        super("Radio97288_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service for a load of fileName; the caller still has
     * to start it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97288_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // never stale

        return intent;
    }

    /**
     * Load a playlist from file synchronously.
     * @param fileName The file to load the playlist from.
     * @param maxAgeMillisecs If the file is older than this threshold the status becomes STALE.
     *                        Otherwise, the playlist will be loaded and status
     *                        will be FRESH. A maxAgeMillisecs value of 0 will never be stale.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the file's age is measured from the start
                // of this request.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // No status is set on this path; onHandleIntent records CANCELLED_LOADING when the
                // loader reports cancellation.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;  // cancelled or error reading file
                }

                long playlistAgeMillisecs = now - loader.timestamp;

                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an age
                // over the limit, so STALE; a timestamp after now gives a negative age, also
                // STALE; maxAge 0 skips both tests.
                if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;  // too old
                }

                // Only reached once the age check passes, so a stale file is not turned into a
                // Playlist here.
                playlist = loader.buildPlaylist(this);  // Convert the load items into a populated Playlist.

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before currentPlaylist is set and before the
                // loaded broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);  // Notify interested parties of the new Playlist.

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

                return playlist;  // no local file

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                return playlist;  // unable to read file
            }
        }

        return playlist;
    }

    /**
     * Reads the preferences file that saveStatus writes; returns UNKNOWN when no status has been
     * stored, and a stored name matching no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.galravik.unitedstatesradio.Radio97288.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefsName() {
        return "com.galravik.unitedstatesradio.Radio97288.PlaylistManager.";
    }

    /**
     * Plain static assignment without locking; the worker calls it after a load or expand, and
     * other classes may call it to seed an expand or save.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name, then wraps the playlist in a
     * PlaylistLoader to write it; success gives SAVED and a saved broadcast, an IOException gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // With a null fileName the error broadcast simply leaves out the file name extra.
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // If we have a playlist then save it to file.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // The loader stays in the field during the write; onDestroy skips cancelling it while
            // status is SAVING, so a save in progress is not marked cancelled.
            loader.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(fileName);

            // Returning here keeps the success path from falling through to the error status
            // below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting, so a broadcastError right after reads the new
        // status.
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.galravik.unitedstatesradio.Radio97288.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so getStatus elsewhere sees
                // the value once this returns; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name; file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and in isBusySaving, since an expand request can end with a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast finds this
        // set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked CANCELLED, except while status is SAVING, so
        // a save's loader is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expander still running or pending is cancelled when the service is destroyed.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; IntentService passes intents here one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isBusyLoading is true from
                // the moment handling starts.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 60*60*24*1000 = 86,400,000 ms; the int product 86,400 is widened
                // to long when multiplied by 1000L.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60*60*24*1000L ); // one day.

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);

                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // A cancel from onStartCommand can arrive while loadPlaylist runs, so the flags
                // are checked afterwards and CANCELLED_LOADING replaces any status loadPlaylist
                // set.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is updated before the broadcast, so a receiver can fetch
                        // it with getCurrentPlaylist and match the id.
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  // the caller can use this to grab the playlist.

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null playlist here means loadPlaylist stopped early; the status extra
                    // tells receivers whether the file was stale, missing or unreadable.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                String playlistId = playlist != null ? playlist.id : null;

                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one the request fails at once.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // The four ids are read unconditionally, so each must name a string-array resource
                // for getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);  // for optional save after expand
                // An empty name disables saving, but a null name passes this test and savePlaylist
                // then fails with ERROR_SAVING. Example: name "" with the flag true gives false;
                // name null with the flag true gives true.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Checking before any work lets an earlier cancel skip the resource reads and
                // track building.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field before addTracks runs, so a cancel or onDestroy on
                        // the main thread can reach it mid-build.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander carries over the current playlist's header fields
                            // before the resource arrays are passed to addTracks.
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expander.category = playlist.category;
                            expander.createdAt = playlist.createdAt;
                            expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks discards the result even when build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    // Order: status, AudioService, currentPlaylist, broadcast, then the optional
                    // save, which moves status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);  // Notify interested parties of the new Playlist.

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving uses whatever currentPlaylist holds; savePlaylist sets SAVING again and
                // turns a null playlist or name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while a load or expand is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels a still running or pending expander,
                // and the loader unless a save is under way.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
