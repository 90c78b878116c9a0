/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work by each
 * intent's action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in the volatile status field and also under the key STATUS in the preferences
 * file named by getActionPrefix(), so readStatus and the is* helpers can check progress from any
 * ContextWrapper. The static currentPlaylist is shared with callers: a successful load or expand
 * replaces it, and expand and save read it as their source. A cancel intent is handled in
 * onStartCommand on the main thread, so it can flag the running loader or expander while
 * onHandleIntent is still busy.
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

public class Radio97286_PlaylistManager extends IntentService {

	/**
	 * Replaced by each load and each save; volatile so the main thread (onStartCommand, onDestroy)
	 * sees the worker's current instance when cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each expand and kept afterwards, so later cancellation checks and onDestroy can
	 * still reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so for the rest of this service instance
     * every later load ends as CANCELLED_LOADING and every later expand as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts send it as EXTRA_STATUS,
     * and cancelLoadingOrExpanding reads it to spare a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist;

    public Radio97286_PlaylistManager() {
        super("Radio97286_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
     * extra falls back to one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97286_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a built playlist only when the loader neither failed nor was cancelled and the file
	 * is fresh enough; otherwise it returns null, and a cancelled or failed load leaves status at
	 * LOADING. Example: with maxAgeMillisecs 3600000 and a stamp 7200000 ms before t1, tDiff is
	 * 7200000, over the limit, so the status is STALE; a stamp later than t1 gives a negative
	 * tDiff and is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Taken before loading, so age is measured from the start of the request.
		long t1 = System.currentTimeMillis();
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long startTime = loader.timestamp;
                    long tDiff = t1 - startTime;
                    // a non-positive max age disables the staleness check
                    if (maxAgeMillisecs > 0 && (tDiff < 0 || tDiff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than an error, and onHandleIntent then sends
                // the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Returns UNKNOWN when STATUS was never written; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read only the persisted status, so any component can call them without binding
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Serves both as the prefix of every action string and as the name of the preferences file
	 * holding the status.
	 */
	public static String getActionPrefix() {
		return "com.galravik.unitedstatesradio.Radio97286.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every outcome is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelLoadingOrExpanding();
		super.onDestroy();
	}

	/**
	 * A loader whose status is SAVING is left running so a save is not cut off; a loading loader
	 * is stopped by writing CANCELLED into its state, and the expander through cancel().
	 */
	private void cancelLoadingOrExpanding() {
		if ((this.status != PlaylistStatus.SAVING) && (null != this.loader) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((null != this.expander) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
	}

	/**
	 * Handles one intent at a time on the worker thread; each branch first records its in-progress
	 * status. Any other action, including CANCEL, matches no branch and is ignored here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// For a null name the error broadcast carries no filename extra, since
				// broadcastError skips null values.
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load returns and overrides its result:
					// even a playlist already built and passed to AudioService is not broadcast,
					// and currentPlaylist stays unchanged.
					if (this.cancelRequested || (null != this.loader && this.loader.isCancelled())
							|| (null != this.expander && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null != playlist) {
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Expansion starts from the current playlist; with none set it ends as
				// ERROR_EXPANDING with a null playlist id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Each resource id names a string array in the app resources; the four arrays
					// are passed together to addTracks.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename other than the empty string; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that came before the work began ends the expand here, before any
					// resources are read.
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (null != sourcePlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// The expander takes the source's id and name, and below it copies
							// version, category, description and creation time.
							this.expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.version = sourcePlaylist.version;
								expander.category = sourcePlaylist.category;
								expander.description = sourcePlaylist.description;
								expander.createdAt = sourcePlaylist.createdAt;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// As in the load branch, a cancelled expander overrides any result and the
					// expanded playlist is not published.
					if ((null != this.expander && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						// After EXPANDED is recorded and broadcast, a requested save runs on the
						// same thread and overwrites the status with SAVING, then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. Unlike
	 * cancelLoadingOrExpanding, it also stops a loader that is saving. The cancel intent is still
	 * passed to super, which queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader that replaces the loader field. Success records SAVED and
	 * returns early; a null playlist, an empty filename or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates memory and preferences together, so broadcasts from this service and outside
	 * readStatus calls agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String fieldName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Radio97286_PlaylistManager.getActionPrefix(), Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(fieldName, status.name());
				// commit() writes synchronously, so readStatus sees the value as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio97286_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed.
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Radio97286_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Radio97286_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
			// see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Radio97286_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Radio97286_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Action strings use getActionPrefix(), while the extras below use their own fixed prefix;
	 * senders and receivers must use these constants.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
}
