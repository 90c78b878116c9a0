/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus that is
 * kept both in a field and in shared preferences, so other components can poll it through
 * readStatus and the status query helpers without binding to the service. The static
 * currentPlaylist links the requests: a successful load or expand replaces it, while expand and
 * save read it. Expand and save therefore need a playlist loaded first or set through
 * setCurrentPlaylist. Cancel intents are handled on the main thread in onStartCommand, which flags
 * the running loader or expander instead of waiting behind queued work.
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

public class Radio97284_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.galravik.unitedstatesradio" + ".Radio97284" + ".PlaylistManager.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read by the load action as a long; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio" + ".PlaylistManager.extra.STATUS";

    /**
     * Name of the private shared-preferences file that holds the last status under the key
     * STATUS_CACHE_STATUS.
     */
    private static final String STATUS_CACHE = "com.galravik.unitedstatesradio" + ".Radio97284" + ".PlaylistManager";

    private static final String STATUS_CACHE_STATUS = "STATUS";

    /**
     * Shared by every instance of the service and by the static accessors; load and expand replace
     * it, expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by onStartCommand and never reset, so once a cancel arrives every
     * later load or expand on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * This field and the two below are volatile because the worker thread writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio97284_PlaylistManager() {
        super("Radio97284_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which disables the staleness check, so a
     * saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(Radio97284_PlaylistManager.ACTION_LOAD, null, context, Radio97284_PlaylistManager.class);
        intent.putExtra(Radio97284_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Radio97284_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING with no playlist
     * id; otherwise the status goes to SAVING, then to SAVED, or to ERROR_SAVING on an
     * IOException, each outcome followed by a broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
            return;

        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        } catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Returns the built playlist only when the loader was neither cancelled nor failed and the age
     * check passed; every other path returns null. The cancelled and failed paths leave the status
     * untouched, so the caller's broadcast carries the status set before, LOADING for a plain load
     * request.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader localLoader = this.loader;
        if (localLoader == null)
            return null;

        Playlist playlist = null;
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            final long now = System.currentTimeMillis();
            this.loader.load(this, fileName);

            if (this.loader.isCancelled() || this.loader.isFailed())
                return null;

            // A positive maximum age rejects saved playlists that are too old or dated in the future.
            final long age = now - this.loader.timestamp;
            // Example: with a maximum age of 86400000 and a timestamp 90000000 ms before now, the
            // age exceeds the limit and gives STALE; a timestamp 1000 ms after now gives an age of
            // -1000, also STALE.
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.loader.buildPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the new playlist before the caller sends its broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so setStatus must run before this call for the
     * broadcast to report the right outcome; the file name and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_CACHE_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences cache = this.getSharedPreferences(STATUS_CACHE, Context.MODE_PRIVATE);
        if (cache == null)
            return;
        final SharedPreferences.Editor editor = cache.edit();
        if (editor == null)
            return;
        editor.putString(key, value.name());
        // commit writes synchronously, so a status set on the worker thread is already stored when
        // a later readStatus runs.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value is turned back into a
     * constant by name, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences cache = context.getSharedPreferences(STATUS_CACHE, Context.MODE_PRIVATE);
        if (cache != null && cache.contains(STATUS_CACHE_STATUS))
            status = PlaylistStatus.valueOf(cache.getString(STATUS_CACHE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context even when
     * no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return Radio97284_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio97284_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Radio97284_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Radio97284_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio97284_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader only when no save is in progress, so a save is left to finish; a running
     * or pending expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING)
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so load,
        // expand and save never overlap within this service.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (Radio97284_PlaylistManager.ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(Radio97284_PlaylistManager.EXTRA_FILENAME);
            // 86400000 ms is 24 hours; this default applies only when the extra is missing, and
            // createLoadIntent sets the extra to 0.
            final long maxAgeMilliseconds = intent.getLongExtra(Radio97284_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or missing file name fails at once with ERROR_LOADING, before any loader is
            // created.
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliseconds);
            // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
            // even when the loader returned null. A cancelled expander left from an earlier expand
            // on this instance also counts.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // A null result carries the status name, for example STALE or NOT_FOUND, so receivers
            // learn why nothing was loaded.
            if (playlist == null) {
                final Intent intent2 = new Intent();
                intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_STATUS, this.status.name());
                intent2.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(intent2);
                return;
            }
            if (playlist != null) {
                final Intent intent2 = new Intent();
                intent2.setAction(ACTION_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist sees the new one.
                Radio97284_PlaylistManager.currentPlaylist = playlist;
                intent2.putExtra(EXTRA_FILENAME, fileName);
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(intent2);
                return;
            }
            return;
        } else if (Radio97284_PlaylistManager.ACTION_EXPAND.equals(action)) {
            // Expanding builds a new playlist from the current one's metadata plus tracks from
            // four string-array resources named by the intent extras.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = Radio97284_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            // Kept so that error broadcasts name the playlist that was being expanded.
            final String originalPlaylistId = playlist.id;
            // Each resource id defaults to 0 when its extra is missing, so callers must supply all
            // four for getStringArray to find the arrays.
            final int filesResId = intent.getIntExtra(Radio97284_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Radio97284_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Radio97284_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Radio97284_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(Radio97284_PlaylistManager.EXTRA_FILENAME);
            // Saving after expansion needs the flag and a file name that is not empty. A null file
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(Radio97284_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the original, so the expanded playlist keeps its
                        // description, version, category and creation time while its tracks come
                        // from the arrays.
                        this.expander.description = playlist.description;
                        this.expander.version = playlist.version;
                        this.expander.category = playlist.category;
                        this.expander.createdAt = playlist.createdAt;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reached the expander during addTracks or build wins over any playlist
            // that was built.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, originalPlaylistId);
                return;
            }
            // On success the order is: status EXPANDED, AudioService notified, shared playlist
            // replaced, broadcast sent, then the optional save, which moves the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                final Intent intent2 = new Intent();
                intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                Radio97284_PlaylistManager.currentPlaylist = expandedPlaylist;
                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(intent2);
                if (saveAfter) {
                    this.savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, originalPlaylistId);
            }
        } else if (Radio97284_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Saves whatever is in the shared playlist; if nothing was loaded or expanded first,
            // savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(Radio97284_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(Radio97284_PlaylistManager.currentPlaylist, fileName);
        } else if (Radio97284_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request instead of waiting behind
        // it.
        if (intent != null && Radio97284_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // The superclass call below still hands the cancel intent on for queuing, and
            // onHandleIntent does nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
