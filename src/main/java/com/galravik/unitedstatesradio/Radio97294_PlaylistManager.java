/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file
 * under an age limit, expanding the current playlist with tracks from string-array resources, and
 * saving a playlist to a file. Callers send LOAD, EXPAND, SAVE or CANCEL intents and learn the
 * results through local broadcasts that carry a status name, a filename or a playlist id. Each
 * status change is kept in a field and also written to shared preferences, so the static getStatus
 * helpers can report progress from anywhere in the app. The last loaded or expanded playlist lives
 * in a static field, and EXPAND and SAVE take their input from it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97294_PlaylistManager extends IntentService {
    /**
     * Actions, broadcasts and the shared-preferences file name are built from this prefix; the
     * preferences file uses it without its trailing dot.
     */
    private static final String NAME_PREFIX = "com.galravik.unitedstatesradio.Radio97294.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager.extra.";

    public static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";
    /**
     * Milliseconds a loaded playlist may be old; 0 or less turns the age check off, and a missing
     * extra means one day.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    /**
     * Only acted on together with EXTRA_FILENAME, which names the file the expanded playlist is
     * saved to.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = NAME_PREFIX
            + "broadcast." + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = NAME_PREFIX
            + "broadcast." + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME_PREFIX
            + "broadcast." + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = NAME_PREFIX
            + "broadcast." + "PLAYLIST_SAVED";

    /**
     * Sent for missing input, failed work and cancellation alike; receivers tell these apart by
     * the status extra.
     */
    public static final String BROADCAST_ERROR = NAME_PREFIX
            + "broadcast." + "ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives service instances; a successful load or expand replaces it, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so later LOAD and EXPAND intents handled by this instance
     * also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the job in progress so cancellation can reach it; savePlaylist reuses this field for
     * its saving loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio97294_PlaylistManager() {
        super("Radio97294_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, so the file is accepted however old its timestamp
     * is.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio97294_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Reads the status last written by setStatus and works from any component, not just a running
     * service; it returns UNKNOWN if nothing is stored yet. The stored name must match a
     * PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                NAME_PREFIX.substring(0, NAME_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getNamePrefix() {
        return NAME_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that
        // onHandleIntent is still running on the worker thread. It marks the loader CANCELLED,
        // cancels the expander and calls stopSelf, which leads to onDestroy. The cancel intent is
        // still queued by the superclass, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched; otherwise a load that is still
        // running or pending is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work starts, so isLoadingOrExpanding reports
                // true during the load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) applies only when the
                // extra is absent; newLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        24L * 60L * 60L * 1000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a cancel overrides whatever loadPlaylist
                    // returned.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist without cancellation is reported with the status that
                        // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intentAnnounceFailed = new Intent();

                        intentAnnounceFailed
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentAnnounceFailed
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        intentAnnounceFailed.putExtra(EXTRA_STATUS,
                                status.name());
                        intentAnnounceFailed.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intentAnnounceFailed);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static playlist is read once into a local, so later changes to it do not
                // affect this expansion; its id is kept for the error broadcasts.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String sourcePlaylistId = sourcePlaylist.id;

                // All four resource ids should be supplied; each defaults to 0 when absent and is
                // passed straight to getStringArray.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResourceId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, while a null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(saveFilename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A CANCEL that arrives before this point ends the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);

                            if (expander != null) {
                                String[] filenames = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);

                                // The source's metadata is copied onto the builder, so the
                                // expanded playlist keeps it alongside the added tracks.
                                expander.description = sourcePlaylist.description;
                                expander.version = sourcePlaylist.version;
                                expander.category = sourcePlaylist.category;
                                expander.createdAt = sourcePlaylist.createdAt;

                                playlist = expander.addTracks(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation during addTracks or build takes priority over any result they
                // produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist. The broadcast below then makes it
                    // current before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    // The expanded playlist is passed directly, so the save does not depend on the
                    // static field.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whichever playlist is current at this moment, whether it came from a
                // load, an expansion or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);

                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, stringExtra);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Accepts the loaded file only if the loader neither failed nor was cancelled and its
     * timestamp passes the age check, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING to match.
     * It returns null for every outcome except FRESH, and the caller turns that into a broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so time spent inside load does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;

                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;

                    // For example, maxAge 86,400,000 with a timestamp 90,000,000 ms before now
                    // gives age 90,000,000 > maxAge, so STALE; a timestamp later than now gives a
                    // negative age and is also STALE.
                    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                        playlist = null;

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the caller's broadcast makes
                        // it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it; a null playlist, a null or empty
     * filename, or an IOException leaves failed true and sends an ERROR_SAVING error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // From here on, onDestroy and CANCEL see this saving loader; onDestroy skips it while
            // status is SAVING, but CANCEL still marks it CANCELLED.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    failed = false;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field for broadcasts and onDestroy, and persists the same value for the static
     * getStatus readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status tells receivers whether this was a cancellation or an error, and in
        // which job.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus sees the value once
     * setStatus returns.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                NAME_PREFIX.substring(0, NAME_PREFIX.length() - 1),
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

}
