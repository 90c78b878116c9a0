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
 * This service loads, expands and saves playlists.
 */
public class Radio97293_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty, and static callers read and set it without an instance.
	 */
	private static Playlist currentPlaylist;
	/** Has this request been cancelled? */
	private volatile boolean cancelled;
	/** The current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Broadcaster */
	private LocalBroadcastManager broadcaster;
	/** The loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** The current expander. */
	private volatile Playlist.PlaylistExpander expander;
	/** Prefix of this service's intent actions and broadcasts. */
	private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.galravik.unitedstatesradio.Radio97293.PlaylistManager.";
	/** Prefix of this service's intent extras. */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager.extra.";
	/** An intent action for use when loading this app's playlist. */
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "action.LOAD";
	/** An intent action for use when saving this app's playlist. */
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "action.SAVE";
	/** An intent action for use when expanding this app's playlist. */
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "action.EXPAND";
	/** An intent action for use when cancelling the current operation. */
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "action.CANCEL";
	/**
	 * A broadcast action indicating that the playlist has been saved. Extras
	 * indicate the filename.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * A broadcast action indicating that a playlist has been loaded. Extras
	 * indicate the filename and the playlist's id.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * A broadcast action indicating that the playlist could not be loaded.
	 * Extras indicate the filename and the status of the service.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A broadcast action indicating that an error occurred while performing
	 * some operation.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "broadcast.ERROR";
	/**
	 * A broadcast action indicating that the playlist has been expanded.
	 * Extras indicate the expanded playlist's id.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_INTENT_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/** Preference filename for preference storing the playlist status. */
	private static final String PLAYLIST_MANAGER_PREF_FILE = "com.galravik.unitedstatesradio.Radio97293.PlaylistManager";
	/** Preference key of the stored status. */
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	/**
	 * Extra keys share one prefix so they cannot collide with extras put by other components on
	 * the same intent.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_FLAG = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Creates an intent that loads the given playlist regardless of its age.
	 * 
	 * @param context
	 the application context.
	 * @param filename
	 the filename of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// onHandleIntent dispatches on the action, so every start intent must carry one of the
		// ACTION constants.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio97293_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		// Zero means any age is accepted. Without this extra, onHandleIntent falls back to its
		// one-day default.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the prefix of this service's intent actions and broadcasts.
	 * 
	 * @return the prefix.
	 */
	public static String getPrefFilename() {
		return PLAYLIST_MANAGER_INTENT_PREFIX;
	}

	/**
	 * Returns this service's saved status.
	 * 
	 * @param context
	 the context, including the SharedPreferences.
	 * @return the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the preference file has never held a status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
			String name = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a status constant affects values already saved.
			return PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public Radio97293_PlaylistManager() {
		// The name passed to super names the worker thread that runs onHandleIntent.
		super(Radio97293_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param p
	 the playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Loads the specified playlist, unless it is older than the given age.
	 * 
	 * @param filename
	 the playlist's filename
	 * @param maxAge
	 the maximum age in milliseconds; zero or less for any age
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null unless a playlist is created. Status is set for stale, missing and unreadable
		// files, and is left unchanged when the loader reports failure or cancellation.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// towards the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					// With maxAge 86400000 and a save 90000000 ms ago, the status is STALE. A
					// negative age (saved time in the future) is rejected unless maxAge <= 0.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = true;
		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			success = false;
		}
		if (success) {
			// SAVING is set first, so onDestroy leaves the loader alone and isSavingOrExpanding
			// reports true during the save.
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so a CANCEL intent also sets this loader's state
			// during a save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets and saves the status of the service.
	 * 
	 * @param s
	 the status.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is set before the preference, so both the in-memory copy and readStatus see
		// the new value. Broadcasts sent afterwards carry it.
		status = s;
		putStatusPref(PLAYLIST_MANAGER_PREF_STATUS, s);
	}

	/**
	 * Puts a preference in response to a status change.
	 * 
	 * @param key
	 the key.
	 * @param status
	 the status.
	 */
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Radio97293_PlaylistManager.PLAYLIST_MANAGER_PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a message when a playlist has been saved.
	 * 
	 * @param filename
	 the filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		// broadcaster is set in onCreate, and local broadcasts stay inside this app.
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts an error together with the current status.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A single ERROR action covers loading, saving, expanding and cancellation, so the status
		// extra tells receivers which one failed.
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			// Null filename or id are left out rather than put as null extras.
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the most recently loaded or expanded playlist.
	 * 
	 * @return the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks whether the saved status is EXPANDING.
	 * 
	 * @param context
	 the application context.
	 * 
	 * @return whether a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The status is read from preferences, so callers with no service instance see the last
		// status any instance set.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the saved status is LOADING or EXPANDING.
	 * 
	 * @param context
	 the application context.
	 * @return whether a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the saved status is SAVING or EXPANDING.
	 * 
	 * @param context
	 the application context.
	 * @return whether a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading or expanding (or other) when not saving
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation, so isLoadingOrExpanding reports true for
				// the whole time this intent is handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Defaults to one day
				long maxPlaylistAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 86400000L);
				Playlist result = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				result = loadPlaylist(filename, maxPlaylistAgeMillisecs);
				// Checked after the load returns, because a CANCEL handled by onStartCommand on
				// the main thread can arrive mid-load. Cancellation takes priority over a loaded
				// result.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
					if (result != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers calling getCurrentPlaylist get the new
						// playlist.
						currentPlaylist = result;
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached for STALE, NOT_FOUND, ERROR_LOADING or a loader failure; the status
				// extra tells receivers which.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String id = null;
				if (playlist != null) {
					id = playlist.id;
					// Absent resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras must be supplied.
					int files = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int items = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename passes this check. Saving then reaches savePlaylist's own
					// check and ends in ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_FLAG, false);
					// cancelled is only ever set, never cleared, so after a CANCEL every later
					// expand on this instance reports CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(files);
								String[] titlesArray = resources.getStringArray(titles);
								String[] descriptionsArray = resources.getStringArray(descriptions);
								String[] itemsArray = resources.getStringArray(items);
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.category = playlist.category;
								expander.createdAt = playlist.createdAt;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, itemsArray)
										.build();
							}
						}
					}
					// Expander cancellation wins even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// is sent.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast, so receivers learn of the
						// expansion even if the save fails.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Saves whatever getCurrentPlaylist holds; a null playlist gives ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread, so CANCEL takes effect mid-operation instead of waiting in the queue.
				// This is why these fields are volatile.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
