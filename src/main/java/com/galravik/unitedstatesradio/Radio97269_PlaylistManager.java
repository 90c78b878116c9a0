/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it, handling one intent at a time on the IntentService worker thread. Each
 * step calls setStatus, which writes the status both to a volatile field and to a private
 * SharedPreferences file, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved or error) carrying the
 * status name, filename or playlist id. The playlist from the last successful load or expand sits
 * in a static field, and later expand and save requests act on it. Cancel requests are handled in
 * onStartCommand, which flags the running loader and expander.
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

public class Radio97269_PlaylistManager extends IntentService {

	/**
	 * Holds only the STATUS key; the static readStatus reads it, so the last recorded status is
	 * visible without a running service instance.
	 */
	private static final String PREFS_FILE_NAME = "com.galravik.unitedstatesradio.Radio97269.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.galravik.unitedstatesradio.Radio97269.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager.extra.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Value is in milliseconds; onHandleIntent falls back to 86400000 (one day) when the extra is
	 * absent, while createLoadIntent passes 0, which turns the age check off.
	 */
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static so the playlist outlives a service instance; IntentService stops itself once its
	 * queue drains, which would drop an instance field between a load and a later expand or save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio97269_PlaylistManager() {
		super("Radio97269_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio97269_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/**
	 * Returns the built playlist only when the load finishes without cancellation or failure and
	 * passes the age check; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the caller's LOADING in place when the loader reports cancelled or
	 * failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlistInstance = null;

		if (loader != null) {
			PlaylistStatus tmpStatus = PlaylistStatus.UNKNOWN;

			try {
				// Taken before load, so the age is measured from the start of the request.
				// Example: maxAge 86400000 and timestamp 25 h before now gives age 90000000, so the
				// result is STALE and null is returned.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					// A negative age means the stored timestamp is later than now, and it is
					// treated as stale whenever a positive maximum age is given.
					long playlistAge = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return playlistInstance;
					}
					playlistInstance = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlistInstance);
				}
				return playlistInstance;
			} catch (FileNotFoundException e) {
				tmpStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				tmpStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(tmpStatus);
		}
		return playlistInstance;
	}

	/**
	 * A missing key yields UNKNOWN; a stored name is turned back into the enum with valueOf, which
	 * throws for a name matching no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

		SharedPreferences myPrefs = activity.getSharedPreferences(Radio97269_PlaylistManager.PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if ((myPrefs != null) && (myPrefs.contains(PREFS_KEY_STATUS))) {
			statusValue = PlaylistStatus.valueOf(myPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        // onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Skipped while SAVING, because savePlaylist reuses the loader field for writing and a
		// save should not be marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before any file I/O so that isLoading reports true while the read is
				// in progress.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Checked before the null test because a cancelled load also returns null; a
					// cancelled expander left from an earlier expand also makes this load report
					// cancelled.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed load leaves the previous
							// playlist in place for expand and save.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was loaded, for example STALE or NOT_FOUND, or
						// LOADING when the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
				// does not change the input mid-expansion.
				Playlist unExpanded = currentPlaylist;
				Playlist expanded = null;
				if (unExpanded != null) {
					String playlistID = unExpanded.id;

					// Missing extras leave 0, which is not a valid resource id, so getStringArray
					// throws Resources.NotFoundException and nothing here catches it.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes the empty test: with the flag true and no path,
					// saveAfterExpansion is true, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(filePath)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unExpanded.id);
						return;
					} else if (unExpanded != null) {
						Resources r = getResources();

						if (r != null) {
							// Metadata is copied from the unexpanded playlist, and the tracks come
							// from the four resource arrays passed together to addTracks.
							expander = new Playlist.PlaylistExpander(unExpanded.id, unExpanded.url);

							if (expander != null) {
								String[] files = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descs = r.getStringArray(descsResID);
								String[] trackTypes = r.getStringArray(trackTypesResID);

								expander.version = unExpanded.version;
								expander.category = unExpanded.category;
								expander.createdAt = unExpanded.createdAt;
								expander.description = unExpanded.description;

								expanded = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Cancellation wins even when build returned a playlist, so a cancelled
					// expansion never replaces currentPlaylist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpansion) {
							// Runs on the same worker thread, moving status from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Reached when nothing has been loaded or set yet, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null playlist or a missing or empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader, which replaces the shared field, and writes it; failed
	 * preconditions and IOException both fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistInstance, String filename) {
		if ((playlistInstance != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistInstance);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preferences in step; broadcastError reads the field, so callers set
	 * the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus tmpStatus) {
		this.status = tmpStatus;
		persistStatus(PREFS_KEY_STATUS, tmpStatus);
	}

	private void persistStatus(String prefKey, PlaylistStatus statusValue) {
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefKey, statusValue.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread; its result is not checked.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so the broadcast names the failure stage.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other components seed the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can flag a load or expansion
		// that onHandleIntent is still running; the cancel intent is still queued by super, and
		// onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These read the persisted value, so they reflect the last recorded step even with no service
	 * instance running.
	 */
	static boolean isExpanding(ContextWrapper mainActivity) {
		return readStatus(mainActivity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper mainActivity) {
		PlaylistStatus tmpStatus = readStatus(mainActivity);
		// An expansion also counts as loading here.
		return (tmpStatus == PlaylistStatus.LOADING) || (tmpStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper mainActivity) {
		PlaylistStatus tmpStatus = readStatus(mainActivity);
		return (tmpStatus == PlaylistStatus.SAVING) || (tmpStatus == PlaylistStatus.EXPANDING);
	}
}
