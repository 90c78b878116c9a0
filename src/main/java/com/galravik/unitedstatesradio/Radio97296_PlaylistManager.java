/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the branch by action
 * name, which is always getActionPrefix() plus a suffix. Load reads a file through a
 * PlaylistLoader. Expand builds a new list from four string-array resources plus the current
 * list's metadata. Save writes the current list. The static currentPlaylist links these steps:
 * load and expand replace it, while expand and save read it, so either of those run before any
 * load or setCurrentPlaylist ends in an error status. Every status change is also committed to
 * SharedPreferences so the static queries can read it from other components, and a CANCEL intent
 * is caught in onStartCommand on the main thread, ahead of the queue.
 */
package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97296_PlaylistManager extends IntentService {
    
    /**
     * Latest status held in memory; onDestroy reads it, and broadcastError copies its name into
     * the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save on the worker thread, and read by onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Static, so the list outlives a single service instance and a later EXPAND or SAVE intent can
     * still find it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND intents handled by
     * this same instance also report cancellation.
     */
    private volatile boolean cancelled;
    public Radio97296_PlaylistManager() {
        super("Radio97296_PlaylistManager");
    }
    /**
     * Max age 0 turns off the staleness check in loadPlaylist; a LOAD intent without this extra
     * gets the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx,
                    String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio97296_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, missing or
     * unreadable; each case except cancel/fail sets its own status. Example: with maxAgeMillis
     * 86400000 and a timestamp 90000000 ms old, fileAge exceeds the limit, so the result is STALE
     * and null. A timestamp in the future gives a negative age and is also stale, while
     * maxAgeMillis of 0 or less always builds the list.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist contents = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) { return contents; }
        
        try {
            // Taken before load, so the time spent reading the file does not count toward the
            // file's age.
            long currentTime = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // Leaves the status at LOADING; onHandleIntent decides afterwards whether this was a
            // cancellation.
            if (playlistStore.isCancelled() || playlistStore.isFailed()) { return contents; }
            long fileAge = currentTime - playlistStore.timestamp;
            if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                contents = playlistStore.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the list here, before onHandleIntent makes it the current
                // playlist.
                AudioService.onPlaylistLoaded(contents);
            }
        }
        catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        return contents;
    }
    /**
     * Returns UNKNOWN when no status was ever written. Enum.valueOf throws if the stored string is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                        ctx.getSharedPreferences("com.galravik.unitedstatesradio.Radio97296.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    public static String getActionPrefix() { return "com.galravik.unitedstatesradio.Radio97296.PlaylistManager" + "."; }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null list or a null or empty filename fails with ERROR_SAVING before anything is written.
     * Otherwise the status moves SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) { return; }
        
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
    }
    /**
     * commit() writes synchronously, so getStatus in another component sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status); 
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.galravik.unitedstatesradio.Radio97296.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from this.status, so the error status must be set first, as each
     * caller does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) { broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename); }
        if (playlistId != null) { broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        broadcastManager.sendBroadcast(broadcast);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field. If the process dies mid-task, the
     * last written value such as LOADING stays in place.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and it is ready before any intent reaches
        // onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left running, so the write can finish; a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                            playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) { return; }

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD")
                        .equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename =
                            intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis =
                            intent.getLongExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            86400000L);
            // A missing filename fails before the loader is created, and currentPlaylist is left
            // unchanged.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist contents = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns. An expander cancelled during an earlier EXPAND on
            // this instance also makes this load report CANCELLED_LOADING.
            if (cancelled ||
                            (playlistStore != null) && playlistStore.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (contents != null) {
                if (contents != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new list.
                    this.currentPlaylist = contents;
                    broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", contents.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (contents == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells receivers whether the result was STALE, NOT_FOUND or
                // ERROR_LOADING. When the loader reported failure, the value is LOADING.
                broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ((getActionPrefix() + "action.EXPAND")
                        .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Captured once, so an expansion always works on the list that was current when this
            // intent started.
            Playlist listToExpand = currentPlaylist;
            if (listToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistIdToExpand = listToExpand.id;
            int filesResId =
                            intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId =
                            intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId =
                            intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                            0);
            int trackTypesResId =
                            intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                            0);
            String filename =
                            intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpansion =
                            !("".equals(filename)) &&
                            intent.getBooleanExtra(
                                            "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String[] expandedFiles = null;
            String[] expandedTitles = null;
            String[] expandedDescriptions = null;
            String[] expandedTrackTypes = null;
            Playlist newList = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, listToExpand.id);
                return;
            } else if (listToExpand != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it while it
                    // builds.
                    playlistExpander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.name);
                    if (playlistExpander != null) {
                        expandedFiles = res.getStringArray(filesResId);
                        expandedTitles = res.getStringArray(titlesResId);
                        expandedDescriptions = res.getStringArray(descriptionsResId);
                        expandedTrackTypes = res.getStringArray(trackTypesResId);
                        // Copying these keeps the category, description, version and url of the
                        // source list in the expanded one.
                        playlistExpander.category = listToExpand.category;
                        playlistExpander.description = listToExpand.description;
                        playlistExpander.version = listToExpand.version;
                        playlistExpander.url = listToExpand.url;
                        newList = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                    }
                }
            }
            // A cancel that arrives during the build discards newList and reports
            // CANCELLED_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, listToExpand.id);
                return;
            }
            if (newList != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded list before it becomes current.
                AudioService.onPlaylistExpanded(newList);
                if (newList != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current list is replaced only after AudioService has received it and
                    // just before PLAYLIST_EXPANDED is sent.
                    currentPlaylist = newList;
                    broadcast.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", newList.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs inside the same intent, so the persisted status moves EXPANDED,
                // SAVING, SAVED after PLAYLIST_EXPANDED has already gone out.
                if (saveAfterExpansion) {
                    savePlaylist(newList, filename);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistIdToExpand);
                return;
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // With no current playlist, savePlaylist replaces this status with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, 
                            intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
