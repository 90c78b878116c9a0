/*
 * Handles playlist work on the IntentService worker thread. A load request reads a playlist file
 * through Playlist.PlaylistLoader. An expand request builds a new playlist from the current one
 * plus string-array resources through Playlist.PlaylistExpander. A save request writes the current
 * playlist to a file. Each step records a PlaylistStatus in the volatile status field and in
 * shared preferences, so the static helpers can report progress from any Context without a running
 * instance. Results go out as local broadcasts, and a successful load or expand replaces the
 * static currentPlaylist that later expand and save requests use. A cancel intent is caught in
 * onStartCommand on the main thread, which marks the loader and expander the worker is using.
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

public class Radio97277_PlaylistManager
        extends IntentService
{
    // Extras use a prefix without the "Radio97277." part, unlike actions and broadcasts
    private static final String PlaylistManager_fullname = "com.galravik.unitedstatesradio.PlaylistManager.";

    /**
     * getPrefix() is a method that returns a literal, so these initializers get a complete prefix
     * whatever the field order.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Acted on in onStartCommand when the intent arrives, not by the worker.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = PlaylistManager_fullname + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PlaylistManager_fullname + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PlaylistManager_fullname + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PlaylistManager_fullname + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PlaylistManager_fullname + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PlaylistManager_fullname + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PlaylistManager_fullname + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Package-visible so callers can set their own limit; createLoadIntent puts 0 here, which
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = PlaylistManager_fullname + "extra.MAX_AGE_MILLISECS";

    /**
     * One preferences file is shared by every instance and by the static readers, and STATUS_KEY
     * in it holds a PlaylistStatus constant name.
     */
    private static final String SHARED_PREFS_NAME = "com.galravik.unitedstatesradio.Radio97277.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS = PlaylistManager_fullname + "extra.STATUS";

    private static final String BROADCAST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Static so it outlives each service instance; the next load, expand or save works from
     * whatever the last successful load or expand left here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;

    /**
     * Set by a cancel intent and never cleared, so any load or expand this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Radio97277_PlaylistManager()
    {
        super("Radio97277_PlaylistManager");

        // Only the in-memory value starts at UNKNOWN; the stored preference keeps its previous
        // value until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so the loaded file is never
     * rejected as stale; an intent without the extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio97277_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist or null. On NOT_FOUND, STALE or ERROR_LOADING the status says
     * why; when the loader reports cancelled or failed, the status is left at LOADING and
     * onHandleIntent decides the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
        // Published before load() so a cancel arriving on the main thread can mark this loader
        // while it reads.
        this.loader = newLoader;
        if (newLoader == null)
            return null;
        try
        {
            // The clock is read before loading, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();

            newLoader.load(this, filename);
            if ((loader.isCancelled()) || (loader.isFailed()))
                return null;
            // Example with maxAge 86,400,000: a timestamp 1,000 ms after now gives age -1,000 and
            // STALE, and one 90,000,000 ms before now also gives STALE. With maxAge 0 neither case
            // is checked.
            long age = now - loader.timestamp;
            // A positive maxAge rejects playlists that are too old or dated in the future
            if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent makes it current and sends
            // the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns the last status written by any instance, or UNKNOWN when nothing is stored; valueOf
     * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if ((preferences != null) && (preferences
                .contains(STATUS_KEY)))
        {
            String name = preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(name);
        }
        return savedStatus;
    }

    /**
     * Receivers must match the action and broadcast names built from this prefix; extras use
     * PlaylistManager_fullname instead.
     */
    public static String getPrefix()
    {
        return "com.galravik.unitedstatesradio.Radio97277.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later expand and save requests read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a loader wrapping the playlist. A null playlist, a null or empty filename, or
     * an IOException ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader(playlist);
            // Stored in the field so that onDestroy, seeing status SAVING, leaves this save
            // running.
            this.loader = newLoader;
            if (newLoader == null)
                return;
            try {
                newLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change goes both to the field, which this instance's broadcasts report, and to
     * preferences, which the static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, newStatus.name());
        // commit writes to storage before returning, on the worker thread.
        editor.commit();
    }

    /**
     * EXTRA_STATUS carries the current status name so receivers can tell which step failed; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Like the two helpers below, this answers from stored preferences, so it reflects the
        // last written step rather than this instance's field.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = readStatus(contextWrapper);

        return (savedStatus == PlaylistStatus.LOADING) ||
                (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = readStatus(contextWrapper);

        return (savedStatus == PlaylistStatus.SAVING) ||
                (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained here because every broadcast is sent from onHandleIntent, which runs after
        // onCreate.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still running or pending is marked cancelled unless a save is in
        // progress, which lets a save finish. An active expander is cancelled regardless of
        // status.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.loader != null) &&
                ((this.loader.isRunning()) || (this.loader.isPending())))
        {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((this.expander != null) &&
                ((this.expander.isRunning()) || (this.expander.isPending())))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives 86,400,000 ms, one day; intents built by createLoadIntent
            // carry 0 and skip the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loaded = loadPlaylist(filename, maxAge);
            // Checked after loading, so a playlist that did come back is discarded when the flag
            // is set, the loader was cancelled, or an expander from an earlier expand on this
            // instance was cancelled.
            if (this.cancelled ||
                    ((this.loader != null) && (this.loader.isCancelled())) ||
                    ((this.expander != null) && (this.expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loaded != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");

                if (loaded != null) {
                    setCurrentPlaylist(loaded);

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    this.localBroadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                // EXTRA_STATUS here reads NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the
                // loader itself reported a failure.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");

                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());

                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                this.localBroadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist current = currentPlaylist;
            // With nothing loaded there is nothing to expand, so the error broadcast carries
            // neither a filename nor an id.
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured now so the error broadcasts after expansion still name the source playlist.
            String playlistId = current.id;
            Playlist expanded = null;

            // A missing id extra defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Only an empty filename turns saving off; a null filename leaves it on, and
            // savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }
            if (this.cancelled) {
                // The cancelled outcome is reported once and nothing is expanded
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current id and name; the lines below copy
                    // version, category, description and createdAt into it before tracks are
                    // added.
                    Playlist.PlaylistExpander newExpander = new Playlist.PlaylistExpander(current.id,
                            current.name);
                    this.expander = newExpander;
                    if (this.expander != null) {
                        String[] fileArray = resources.getStringArray(filesResId);
                        String[] titleArray = resources.getStringArray(titlesResId);
                        String[] descriptionArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander activeExpander = this.expander;

                        activeExpander.version = current.version;
                        activeExpander.category = current.category;
                        activeExpander.description = current.description;
                        activeExpander.createdAt = current.createdAt;

                        // The four arrays are passed in parallel order. A null result from build()
                        // leads to ERROR_EXPANDING below.
                        expanded = activeExpander.addTracks(fileArray, titleArray, descriptionArray, trackTypesArray).build();
                    }
                }
            }
            // A cancel that arrived during addTracks or build wins over a built result.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_EXPANDED);
                expandedIntent.addCategory("android.intent.category.DEFAULT");

                if (expanded != null) {
                    // The expanded playlist becomes current, so a later save request writes it.
                    setCurrentPlaylist(expanded);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                }

            }

            // Saving happens in the same worker call, after the expanded broadcast has been sent.
            if (saveAfterExpanding)
                savePlaylist(expanded, filename);
        }
        else
        {
            if (ACTION_SAVE.equals(action)) {
                // SAVING is written before the arguments are checked, so even an invalid save
                // passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancelling is handled in onStartCommand
            ACTION_CANCEL.equals(action);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a cancel takes
     * effect while the worker is busy. The cancel intent is still queued, and onHandleIntent later
     * passes over it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf() with no id stops the service outright, which leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
