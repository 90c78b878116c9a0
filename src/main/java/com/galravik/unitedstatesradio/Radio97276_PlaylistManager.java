/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file, rebuilds the
 * loaded playlist from four string-array resources, and saves a playlist to a file, reporting each
 * outcome as a local broadcast. Load, expand and save requests arrive as action intents in
 * onHandleIntent, while cancel requests are caught in onStartCommand on the main thread, so they
 * can flag the running loader or expander while the worker is busy. Each status change is kept in
 * a volatile field and also written to SharedPreferences, so the static helpers can answer without
 * a service instance. The loaded or expanded playlist lives in a static field that expand and save
 * read, so a successful load, or a call to setCurrentPlaylist, must come before them.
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

public class Radio97276_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast strings carry the station part, so receivers and callers must use these
     * exact constants rather than build their own.
     */
    static final String ACTION_PREFIX = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.";
    // Extras use a prefix without the station part
    static final String EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager.";
    /**
     * Preferences file holding the last status under STATUS_KEY; saveStatusPref writes it and
     * getStatus reads it back.
     */
    static final String PREFS_NAME = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand writes these on the main thread during a cancel while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; later expand and save intents, handled by a new instance, still see it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra the default is one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent createLoadIntent = new Intent(Radio97276_PlaylistManager.ACTION_LOAD, null, context,
                Radio97276_PlaylistManager.class);
        createLoadIntent.putExtra(Radio97276_PlaylistManager.EXTRA_FILENAME, filename);
        createLoadIntent.putExtra(Radio97276_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return createLoadIntent;
    }

    /**
     * The name given to super is used for the IntentService worker thread.
     */
    public Radio97276_PlaylistManager()
    {
        super("Radio97276_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string is turned back into a
     * constant with Enum.valueOf, which throws IllegalArgumentException for a name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Sets the field first because broadcastError copies this.status into its intent; callers
     * therefore call setStatus before broadcastError.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    /**
     * The status extra always comes from the current field; filename and playlist ID extras are
     * added only when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Fails without touching the loader when the playlist is null or the filename is null or
     * empty. Otherwise it wraps the playlist in a new PlaylistLoader stored in the loader field,
     * and an IOException from save ends in ERROR_SAVING plus an error broadcast instead of SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean result = true;

        if (playlist == null || filename == null || "".equals(filename))
        {
            result = false;
        }
        else
        {
            // SAVING must be set before the loader is replaced, since onDestroy leaves the loader
            // alone only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    result = false;
                }
            }
        }

        if (!result)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the next step and
     * getStatus elsewhere sees it at once.
     */
    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * These three helpers read the persisted status rather than the field, so any component with a
     * Context can ask without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled; every broadcast from this service goes through this
        // app-local manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not marked cancelled here, so a save in progress is not cut
        // short; a pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = LoadState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is missing;
                // createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // mid-load reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast intent to any receivers
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded: loadPlaylist has
                        // left STALE, NOT_FOUND or ERROR_LOADING in the field.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else
            {
                if (ACTION_EXPAND.equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Expansion works only on the shared playlist; with none loaded it ends at
                    // once with ERROR_EXPANDING.
                    Playlist playlistToExpand = currentPlaylist;
                    Playlist expandedPlaylist = null;

                    if (playlistToExpand == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    else
                    {
                        final String playlistID = playlistToExpand.id;
                        // Each resource ID defaults to 0, which is not a valid resource, so
                        // callers must supply all four for getStringArray to succeed.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing filename is null, not empty, so it passes this test;
                        // savePlaylist then rejects it and reports ERROR_SAVING after the
                        // expansion succeeds.
                        final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

                        // Checked before any resources are read, so a cancel already received
                        // skips the expansion work entirely.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            return;
                        }
                        else
                        {
                            if (playlistToExpand != null)
                            {
                                final Resources res = getResources();

                                if (res != null)
                                {
                                    expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                                    if (expander != null)
                                    {
                                        final String[] files = res.getStringArray(filesResId);
                                        final String[] titles = res.getStringArray(titlesResId);
                                        final String[] descriptions = res.getStringArray(descriptionsResId);
                                        final String[] types = res.getStringArray(trackTypesResId);

                                        // The ID and name go to the constructor; these four copies
                                        // keep the rest of the playlist's metadata in the expanded
                                        // result.
                                        expander.version = playlistToExpand.version;
                                        expander.category = playlistToExpand.category;
                                        expander.description = playlistToExpand.description;
                                        expander.createdAt = playlistToExpand.createdAt;

                                        expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                    }
                                }
                            }
                        }

                        // A cancel seen by the expander wins over any result it built, so a built
                        // playlist is dropped and CANCELLED_EXPANDING is reported.
                        if (expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                        else
                        {
                            if (expandedPlaylist == null)
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistID);
                            }
                            else
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService gets the new playlist before currentPlaylist is
                                // replaced and the broadcast goes out.
                                AudioService.onPlaylistExpanded(expandedPlaylist);

                                if (expandedPlaylist != null)
                                {
                                    // Broadcast intent to any receivers
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // From here on a save intent writes the expanded playlist, not
                                    // the one originally loaded.
                                    currentPlaylist = expandedPlaylist;
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcaster.sendBroadcast(broadcastIntent);
                                }

                                if (saveAfterExpanding)
                                {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (ACTION_SAVE.equals(action))
                    {
                        // SAVING is set here even when savePlaylist then rejects its input and
                        // switches to ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        Playlist playlist = currentPlaylist;
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(playlist, filename);
                    }
                    else
                    {
                        // The cancel intent still reaches this method because onStartCommand hands
                        // it to super, which queues it like any other; nothing more is done with
                        // it here.
                        if (ACTION_CANCEL.equals(action))
                        {
                            // Cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets another component replace the playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a cancel reach a
     * loader or expander the worker is still running. stopSelf then asks for the service to stop,
     * and onDestroy cancels anything still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The clock is read before load starts, so the age counts from the start of this call. A
     * cancelled load returns null and leaves the status as LOADING, and the caller detects it
     * through isCancelled. FileNotFoundException is caught before IOException because it is a
     * subclass, and Java rejects a subclass catch after its superclass.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        long lastModified;
        long currentMillis;
        long ageMillis;
        PlaylistStatus status;

        // Stored in the field so onStartCommand and onDestroy can mark this load cancelled from
        // another thread.
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                currentMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed())
                {
                    result = null;

                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    lastModified = loader.timestamp;
                    ageMillis = currentMillis - lastModified;

                    // A timestamp in the future gives a negative age and counts as stale. Example:
                    // with a max of 86400000 and a file stamped 90000000 ms before the clock read,
                    // age 90000000 exceeds the max, so STALE and null are returned.
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.buildPlaylist(this);
                        // FRESH is set and AudioService notified here, before the caller stores
                        // the playlist and broadcasts it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return result;
    }
}
