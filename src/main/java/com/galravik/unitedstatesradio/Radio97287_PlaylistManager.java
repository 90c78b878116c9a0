/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the shared current playlist with tracks taken from
 * resource string arrays, and SAVE writes the current playlist back to a file. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can report progress from any context. Results go out as local broadcasts.
 * The static currentPlaylist carries a playlist from a LOAD to a later EXPAND or SAVE. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the running loader or expander.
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

public class Radio97287_PlaylistManager extends IntentService {
    public Radio97287_PlaylistManager() {
        super("Radio97287_PlaylistManager");
    }

    /**
     * Action and broadcast names in this class begin with this prefix, while the extra keys use a
     * different prefix without Radio97287.
     */
    public static String getActionPrefix() {
        return "com.galravik.unitedstatesradio.Radio97287.PlaylistManager.";
    }

    /**
     * Builds a LOAD request for the given file. The max age of 0 makes loadPlaylist accept the
     * file however old it is, whereas a LOAD intent without this extra gets the default from
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.LOAD", null,
            context, Radio97287_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Loading
    private volatile Playlist.PlaylistLoader loader;

    // Expanding
    private volatile Playlist.PlaylistExpander builder;

    // State (persisted in Preferences)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND store their result here,
     * and EXPAND and SAVE read it, so separate requests work on the same playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread. Once
     * set, it stays true for the rest of this instance, so later LOAD and EXPAND requests handled
     * by it report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the built playlist only when the loader neither failed nor was cancelled and the
     * file passes the age test; otherwise it returns null. A failed or cancelled load leaves the
     * status at LOADING from onHandleIntent, a file that is too old sets STALE, a missing file
     * sets NOT_FOUND and other I/O errors set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis)
    {
        Playlist playlist = null;
        // Replaces the loader field, which savePlaylist also sets, so the field refers to
        // whichever of the two ran last when onStartCommand or onDestroy cancels it.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) try {
            // Taken before load() runs, so the time spent reading does not count toward the file's
            // age.
            long current_time = System.currentTimeMillis();
            loader.load(this, filename);
            if ( ! loader.isCancelled() && ! loader.isFailed())
            {
                long file_age_millis = current_time - loader.timestamp;
                // A max age of zero or less turns the check off. Example: with max age 86400000
                // and a timestamp 7200000 ms before current_time, the age is 7200000 and the file
                // is accepted; a timestamp later than current_time gives a negative age and counts
                // as STALE.
                if (max_age_millis <= 0 || (
                    file_age_millis >= 0 && file_age_millis <= max_age_millis)) {
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Saving
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast that carries only the filename; nothing is written.
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A cancel that arrives now targets this save, but onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast goes out, so receivers that call getStatus
                // see the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // State
    private void setStatus(PlaylistStatus new_status) {
        // The field supplies the STATUS extra of later broadcasts, and the preference serves the
        // static getters.
        status = new_status;
        saveStatus("STATUS", new_status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.galravik.unitedstatesradio.Radio97287.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current when the next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the value stored by saveStatus and returns UNKNOWN when no STATUS key exists. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.galravik.unitedstatesradio.Radio97287.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != sharedPreferences) && (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so any component can call them without reaching the
     * service, but they report only the last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ( ( status == PlaylistStatus.LOADING ) ||
                 ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean returnValue = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ( status == PlaylistStatus.EXPANDING ) {
            returnValue = true;
        }
        return returnValue;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ( ( status == PlaylistStatus.SAVING ) ||
                 ( status == PlaylistStatus.EXPANDING ) );
    }

    // Broadcasts
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is the status field at call time, so every caller sets its status first.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", status.name());
        if ( null != filename ) {
            intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        }
        if ( null != playlist_id ) {
            intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once here. Every broadcast method uses it, so they all depend on onCreate
        // having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we can, complete saving even if being stopped
        if (( status != PlaylistStatus.SAVING) && (null != loader) && (( loader.isPending() ) || ( loader.isRunning() )))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expansion in progress is cancelled whatever the status is.
        if (( null != builder ) && (( builder.isPending() ) || ( builder.isRunning() )))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so the static status checks
                // report activity at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours
                final long max_age_millis = intent.getLongExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ( (null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_millis);
                // Cancellation is checked before the result, so a cancel wins even when a playlist
                // was built. The flag, the loader and the builder all count, and the builder may
                // be left over from an earlier EXPAND in this instance.
                if ( cancelled || (null != loader && loader.isCancelled()) || ( null != builder && builder.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ( null != playlist) {
                    if (null != playlist) {
                        final Intent intent_ = new Intent();
                        intent_.setAction(
                            "com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent_.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
                        intent_.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent_);
                    }
                } else {
                    // A null result without cancellation. The STATUS extra gives the reason, such
                    // as NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader
                    // failed without throwing.
                    final Intent intent_ = new Intent();
                    intent_.setAction(
                        "com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent_.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", status.name());
                    intent_.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent_);
                }
            } else if (("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.EXPAND".equals(action))) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever LOAD or an earlier EXPAND left in the static field. Without
                // one, the request ends at once with ERROR_EXPANDING.
                Playlist original_playlist = currentPlaylist;
                if (( null == original_playlist )) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = original_playlist.id;
                final int files_array_id = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_array_id = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_array_id = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_array_id = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlist_filename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
                // Saving also needs the SAVE_AFTER_EXPANDING flag, and an empty filename turns it
                // off.
                boolean save = ( ( ! "".equals(playlist_filename) ) &&
                                 ( intent.getBooleanExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ) );
                Playlist playlist = null;
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original_playlist.id);
                    return;
                } else if ( null != original_playlist ) {
                    Resources resources = getResources();
                    if ( null != resources ) {
                        // The expander starts from the original id and name and copies the
                        // description, version, category and creation time, so only the track list
                        // comes from the four resource arrays.
                        builder = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.name);
                        if ( null != builder ) {
                            String[] files = resources.getStringArray(files_array_id);
                            String[] titles = resources.getStringArray(titles_array_id);
                            String[] descriptions = resources.getStringArray(descriptions_array_id);
                            String[] track_types = resources.getStringArray(track_types_array_id);
                            builder.description = original_playlist.description;
                            builder.version = original_playlist.version;
                            builder.category = original_playlist.category;
                            builder.createdAt = original_playlist.createdAt;
                            playlist = builder.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // The outcome is checked in this order: a cancelled expander first, then a built
                // playlist, and otherwise ERROR_EXPANDING.
                if (( null != builder ) && ( builder.isCancelled() )) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which also becomes currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        final Intent intent_ = new Intent();
                        intent_.setAction(
                            "com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent_.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent_);
                    }
                    // After a save, the stored status moves on from EXPANDED to SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        // Save the expanded playlist directly, within this request
                        savePlaylist(playlist, playlist_filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if ("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static currentPlaylist, so it stores whatever the last LOAD or
                // EXPAND produced; with none, it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.CANCEL".equals(action)) { // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expansion that is already running on the worker thread.
        if (( intent != null ) && ("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != builder) {
                builder.cancel();
            }
            // The CANCEL intent still goes to super below, so it is queued and later reaches the
            // empty CANCEL branch in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
