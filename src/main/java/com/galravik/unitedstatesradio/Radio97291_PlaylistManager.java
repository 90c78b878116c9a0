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
 * The Playlist manager.
 * <p/>
 * This class loads, expands or saves playlists.
 * <ul>
 * <li>Loading reads and parses a playlist file, optionally rejecting it if it is older than a
 * given age.</li>
 * <li>Expanding builds a new playlist from the current one, using string array resources for the
 * files, titles, descriptions and track types.</li>
 * <li>Saving writes the current playlist back to a file.</li>
 * </ul>
 * This is an {@link IntentService}, i.e. these functions are invoked in the background
 * on a single thread.
 * <p/>
 * The following intent actions are supported:
 * <ul>
 * <li>'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.LOAD' - causes
 * the playlist to be loaded and parsed.</li>
 * <li>'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.EXPAND' - causes
 * the playlist to be expanded. It must have already been loaded.</li>
 * <li>'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.SAVE' - causes
 * the current playlist to be saved.</li>
 * <li>'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.CANCEL' -
 * cancels the running operations and stops the service.</li>
 * </ul>
 * <p/>
 * The class sends local broadcasts to report on the result of the operations.
 * <p/>
 * Parameters. An intent used to start the PlaylistManager service may have the following extra
 * parameters specified (depending on the operation):
 * <ul>
 * <li>'com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME' - name of the
 * playlist file which should be loaded or saved.</li>
 * <li>'com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS' - if a
 * positive value is passed, then this value will be used as threshold above which the playlist
 * will be considered stale.</li>
 * <li>'com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID',
 * '...extra.TITLES_RES_ID', '...extra.DESCRIPTIONS_RES_ID' and '...extra.TRACK_TYPES_RES_ID' -
 * the string array resources used for expanding.</li>
 * <li>'com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING' -
 * if set to 'true' and a non-empty file name is given, the expanded playlist is saved to that
 * file.</li>
 * </ul>
 * The following broadcast intents are sent by this class:
 * <ul>
 * <li>'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_LOADED'
 * - sent when a playlist could be loaded and parsed successfully, with the FILENAME and
 * PLAYLIST_ID extras. The cached Playlist instance can be obtained via the
 * {@link #getCurrentPlaylist} getter.</li>
 * <li>
 * 'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED'
 * - sent when no playlist was loaded, with the STATUS and FILENAME extras.</li>
 * <li>
 * 'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_EXPANDED'
 * - sent when a playlist expansion completed successfully, with the PLAYLIST_ID extra.</li>
 * <li>
 * 'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_SAVED'
 * - sent when the playlist was saved, with the FILENAME extra.</li>
 * <li>
 * 'com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.ERROR' - sent
 * when an operation failed or was cancelled, with the STATUS extra and, where known, the FILENAME
 * and PLAYLIST_ID extras.</li>
 * </ul>
 * <p/>
 * The current state of the operations is persisted under the key 'STATUS' in the
 * 'com.galravik.unitedstatesradio.Radio97291.PlaylistManager' SharedPreferences file.
 *
 * @see #createLoadIntent
 * @see #getCurrentPlaylist
 * @see #getStatus
 * @see #isLoading
 * @see #isExpanding
 * @see #isSaving
 */
public class Radio97291_PlaylistManager extends IntentService
{
    /**
     * The name of the file with the preferences for the sharedPreferences object in which the
     * status is kept persistently.
     */
    private static final String PREF_FILE = "com.galravik.unitedstatesradio.Radio97291.PlaylistManager";

    /**
     * The latest Playlist instance created as a result of successfully loading (and possibly
     * expanding) a playlist file.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The object that loads or saves the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The object that expands the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The broadcast manager with which we can send local broadcasts back to the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Whether the operations have been asked to be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates an Intent that will start the playlist loading/parsing task.
     *
     * @param packageContext A Context with which to resolve the Intent to a proper class.
     * @param filename       The name of the playlist file to load.
     * @return The intent that needs to be started.
     */
    static Intent createLoadIntent(final Context packageContext, final String filename)
    {
        // An explicit component is set, so the intent always resolves to this service whatever the
        // action string.
        Intent result = new Intent("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.LOAD", null,
                                   packageContext, Radio97291_PlaylistManager.class);

        result.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist. Playlists loaded through
        // this helper are therefore never reported as STALE. If the extra is missing, the default
        // is CACHE_THRESHOLD_MILLISECS.
        result.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return (result);
    }

    /**
     * The length of time after which the loaded playlist is considered stale. Defaults to 1 day.
     */
    static final long CACHE_THRESHOLD_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Loads and parses the playlist from the passed file.
     *
     * @param urlString       the name of the playlist file.
     * @param maxAgeMilliSecs if positive, the maximum age of the file; if the file is older (or
     *                        its age is negative), the status is set to STALE and {@code null}
     *                        is returned.
     * @return The loaded Playlist instance, or {@code null} if it was stale, not found, could not
     * be read, or loading did not complete.
     */
    private Playlist loadPlaylist(final String urlString, final long maxAgeMilliSecs)
    {
        Playlist result = null;
        // Each call replaces the previous loader. onDestroy and a cancel request act only on the
        // latest one.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load() runs, so the age is measured from when the
                // request started.
                long before = System.currentTimeMillis();
                this.loader.load(this, urlString);
                // The playlist is read only if the loader reports neither finished nor failed.
                // Otherwise the result stays null, and onHandleIntent treats a finished loader as
                // a cancellation.
                if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
                    // The file's age in milliseconds. For example, if before is 90,000,000 and
                    // lastModified is 10,000,000, then diff is 80,000,000, which is within the
                    // one-day limit of 86,400,000.
                    long diff = before - this.loader.timestamp;
                    // A non-positive maximum accepts any age. With a positive maximum, a negative
                    // age (a modification time in the future) counts as stale.
                    if (!(maxAgeMilliSecs > 0) || (diff >= 0 && diff <= maxAgeMilliSecs)) {
                        result = this.loader.buildPlaylist(this);
                        // FRESH is set only after the read succeeds. The same playlist is then
                        // handed to AudioService.
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (result);
    }

    /**
     * Retrieves the persisted status of the PlaylistManager Service.
     *
     * @param packageContext A Context with the help of which this static method gets access to
     *                       the Preferences for the current package.
     * @return The status, never null. If unknown, then the value returned will be
     * {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus getStatus(final ContextWrapper packageContext)
    {
        // If nothing has been persisted yet, the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE, the same mode saveStatus writes with.
        SharedPreferences sharedPref = packageContext.getSharedPreferences(PREF_FILE, 0x0000);
        if ((sharedPref != null) && sharedPref.contains("STATUS")) {
            String textStatus = sharedPref.getString("STATUS",
                                                     PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // constant, so renaming constants affects values already persisted.
            result = PlaylistStatus.valueOf(textStatus);
        }
        return (result);
    }

    /**
     * Checks whether playlist currently being expanded.
     *
     * @param packageContext A Context with the help of which this static method gets access to
     *                       the Preferences for the current package.
     * @return whether playlist is expanding.
     */
    static boolean isExpanding(final ContextWrapper packageContext)
    {
        // This reads the persisted status, so it shows the last value written, not necessarily an
        // operation that is still running.
        boolean result = getStatus(packageContext) == PlaylistStatus.EXPANDING;
        return (result);
    }

    /**
     * Checks whether playlist currently being loaded or expanded.
     *
     * @param packageContext A Context with the help of which this static method gets access to
     *                       the Preferences for the current package.
     * @return whether playlist is loading or expanding.
     */
    static boolean isLoading(final ContextWrapper packageContext)
    {
        PlaylistStatus status = getStatus(packageContext);
        // EXPANDING counts as loading.
        boolean result = (status == PlaylistStatus.LOADING) ||
                         (status == PlaylistStatus.EXPANDING);
        return (result);
    }

    /**
     * Checks whether playlist currently being saved or expanded.
     *
     * @param packageContext A Context with the help of which this static method gets access to
     *                       the Preferences for the current package.
     * @return whether playlist is saving or expanding.
     */
    static boolean isSaving(final ContextWrapper packageContext)
    {
        PlaylistStatus status = getStatus(packageContext);
        // EXPANDING also counts as saving, because an expansion may end with a save.
        boolean result = (status == PlaylistStatus.SAVING) ||
                         (status == PlaylistStatus.EXPANDING);
        return (result);
    }

    public static String getActionPrefix()
    {
        // Actions and broadcasts use this prefix. The extras use a different prefix without
        // "Radio97291.".
        return ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.");
    }

    /**
     * Default constructor.
     */
    public Radio97291_PlaylistManager()
    {
        // This is the name of the single worker thread.
        super("Radio97291_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must be set before any broadcast is sent. onHandleIntent runs only after onCreate
        // has returned.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save that is in progress is not cancelled on destroy. Only a loader that is active or
        // queued is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((this.expander != null) &&
            (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent
     * that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     *
     * @param intent The Intent with which the Service is launching.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is one day. createLoadIntent sends 0, which
                // turns the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", CACHE_THRESHOLD_MILLISECS);
                // A null or empty name gives ERROR_LOADING. A null name is left out of the
                // broadcast.
                if ((filename == null) || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(
                            filename, maxAgeMillisecs);
                    // Cancellation is checked after load returns and replaces any status set by
                    // loadPlaylist. A set flag, a finished loader or a cancelled expander all
                    // count.
                    if ((this.cancelled) || ((this.loader != null) && this.loader.isCancelled())
                        || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is updated before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new instance.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status left by loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed.
                            broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so this step works on a single instance.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int resIdFiles = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test. savePlaylist then reports ERROR_SAVING.
                    boolean resave = !("".equals(filename)) &&
                                     intent.getBooleanExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel request that arrives before expansion starts skips the expander
                    // entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypesStrings =
                                        resources.getStringArray(resIdTrackTypes);
                                // The expanded playlist takes its locations and options from the
                                // source playlist.
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                this.expander.category = playlist.category;
                                this.expander.createdAt = playlist.createdAt;
                                newPlaylist = this.expander.addTracks(
                                        files, titles, descriptions, trackTypesStrings).build();
                            }
                        }
                    }
                    // An expander cancelled during expand() takes precedence over any result it
                    // built.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before the cache is
                            // replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is set before the broadcast, for the same reason as
                                // after loading.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID",
                                                         newPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save comes after the EXPANDED broadcast, so the status then
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (resave) {
                                this.savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs a playlist from an earlier LOAD or from setCurrentPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
                // This saves the cached playlist. If none is cached, the result is ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Otherwise the status is ERROR_SAVING
     * and an error is broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) &&
            (filename != null) && !("".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one that wraps the playlist. While the status is SAVING,
            // onDestroy leaves it alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // SAVED is set only when save returns without an exception.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Caches the passed value for the status in the package's Preferences.
     *
     * @param status The status to be saved.
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first because broadcasts read it for their STATUS extra.
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    /**
     * Saves the status into the preferences.
     *
     * @param key   The key under which the status should be saved.
     * @param value The value to be saved.
     */
    private void saveStatus(final String key, final PlaylistStatus value)
    {
        SharedPreferences sharedPref = this.getSharedPreferences(PREF_FILE, 0x0000);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Creates and sends a broadcast informing the listener that an error has occurred.
     *
     * @param filename   the name of the file concerned, or null; if null, it will not be added
     *                   to the broadcast intent.
     * @param playlistId the Id of the playlist concerned, or null; if null, it will not be added
     *                   to the broadcast intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the current status, so setStatus must be called before broadcastError.
        broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Creates and sends a broadcast informing the listener that the playlist has been
     * saved into the file passed as parameter.
     *
     * @param filename the name of the file into which the playlist was saved.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the current Playlist instance.
     *
     * @param playlist the playlist to be kept as the current one.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // Replaces the instance that the EXPAND and SAVE actions work on.
        currentPlaylist = playlist;
    }

    /**
     * Returns the last Playlist that was loaded or expanded.
     *
     * @return the current Playlist instance, or null if none was set.
     */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Called for every start request; on a cancel request, the running operations are cancelled
     * and the service is stopped.
     *
     * @param intent   The intent that is passed to the Service via startService(intent)
     * @param flags    Flags with which to start the Service
     * @param startId  An ID for this request that can be used with stopSelfResult(startId)
     * @return The return value indicates what semantics the system should use for the service's
     * current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while onHandleIntent is busy on the worker, so
                // cancelling takes effect right away instead of waiting in the queue.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The CANCEL intent is still passed to the superclass below and queued, and
                // onHandleIntent ignores it.
                this.stopSelf();
            }
        }
        // The superclass queues the intent for the worker thread.
        return (super.onStartCommand(intent, flags, startId));
    }
}
