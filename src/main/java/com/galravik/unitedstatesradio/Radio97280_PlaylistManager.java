/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and mirrors a status value into shared
 * preferences so other components can query it statically. A load reads a saved file through
 * PlaylistLoader, accepts it only if it is young enough, and stores it as the static current
 * playlist. An expand fills that current playlist with tracks from four string-array resources
 * through PlaylistExpander and replaces it, and a save writes the current playlist to a file, so
 * expand and save depend on an earlier load in the same process. Cancel intents are caught in
 * onStartCommand on the main thread and set volatile state that the worker checks after each long
 * step.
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

public class Radio97280_PlaylistManager extends IntentService {

	// Custom Intent actions that this class can handle
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * ACTION_CANCEL is acted on in onStartCommand, not onHandleIntent, so it can interrupt work
	 * already running on the worker thread.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Custom Intent broadcasts that this class can make
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * PLAYLIST_NOT_LOADED carries the status that explains the miss (for example STALE or
	 * NOT_FOUND); ERROR carries the status plus a filename or playlist id when one is known.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extra keys that this class can use for intent extra data
	private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
	/**
	 * These four extras name string-array resources that are read during an expand; each defaults
	 * to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
	 * the load uses a one-day default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Other keys this class can read/write
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	/**
	 * The preferences file name is the action prefix without its trailing dot, and the status is
	 * stored under this single key as an enum name.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and never cleared, so every later intent this
	 * instance handles sees it as set.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each task and kept in fields so onStartCommand and onDestroy can cancel
	 * whichever one is current.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static so it outlives the service instance: an IntentService stops itself once its queue is
	 * empty, and a later expand or save may run in a new instance within the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that starts this service to perform action ACTION_LOAD for the given filename.
	 * 
	 * @return a new Intent (with the given params added to the intent) to retrieve a playlist for the given filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio97280_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero max age means createLoadIntent accepts a saved playlist of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Performs the given action on a background thread. Extra parameters for the action are passed via the given Intent object.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist;

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set before the filename is checked, so isLoadingOrExpanding reports true as soon
				// as the request starts.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to one day
				long defaultTime = 1000L * 60 * 60 * 24;
				long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultTime);
				// A null filename also takes this branch, and the error broadcast then has no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING if the loader ended cancelled or failed.
					playlist = this.loadPlaylist(filename, maxAgeMilliSeconds);

					// Checked after loading because a cancel intent can arrive on the main thread
					// while the load runs; cancellation wins over any result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// The status is sent so receivers can tell a stale or missing file from a
						// read error.
						Intent onCompleteIntent = new Intent();
						onCompleteIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
						onCompleteIntent.putExtra(EXTRA_STATUS, status.name());
						onCompleteIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(onCompleteIntent);

					} else {

						if (playlist != null) {
							Intent onCompleteIntent = new Intent();
							onCompleteIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							Radio97280_PlaylistManager.setCurrentPlaylist(playlist);
							onCompleteIntent.putExtra(EXTRA_FILENAME, filename);
							onCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(onCompleteIntent);

						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Get a playlist
				playlist = Radio97280_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {

					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an exactly empty filename turns off saving after expanding; a null
					// filename leaves it on and savePlaylist then reports ERROR_SAVING.
					boolean canExpand = (!"".equals(filename)) ? true : false;
					boolean saveAfterExpanding = (canExpand) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					// Perform the expansion and optional save
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts ends the request here without
					// touching the playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before any work so a cancel on the main thread
							// can reach this expander.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copying the metadata lets the built playlist keep the same
								// description, version, category and creation time as the one it
								// expands.
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.category = playlist.category;
								expander.createdAt = playlist.createdAt;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {

						// AudioService hears of the expanded playlist before the broadcast goes
						// out and before it becomes the current playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent onCompleteIntent = new Intent();
							onCompleteIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later ACTION_SAVE writes the
							// expanded version.
							setCurrentPlaylist(expandedPlaylist);
							onCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(onCompleteIntent);
						}

						// The save runs on the same worker thread and leaves the persisted status
						// at SAVED or ERROR_SAVING instead of EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}

				} else {
					// Reached when no playlist has been loaded or expanded in this process yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = Radio97280_PlaylistManager.getCurrentPlaylist();

				// savePlaylist itself rejects a null current playlist or an empty filename.
				this.savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns the built playlist only when the load succeeded and passed the age check; every
	 * other case returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {

		Playlist result = null;

		loader = new PlaylistLoader();
		if (loader != null) {

			try {

				// Open the saved playlist file
				long now = System.currentTimeMillis();
				// The time is taken before loading, so the age is measured from the start of the
				// request rather than from when the file finished reading.
				loader.load(this, filename);

				// Only use the saved playlist if it was neither cancelled nor failed and is not older than the given age
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: a file stamped two hours before now gives an age of 7,200,000 ms,
					// which is within a one-day limit of 86,400,000 ms and so is FRESH; a
					// timestamp later than now gives a negative age, which counts as STALE unless
					// the limit is zero or less.
					long playlistAge = now - loader.timestamp;
					if (maxAgeMilliSeconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSeconds)) {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it and
				// needs its own status.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// Wraps the playlist in a new loader and replaces the field; onDestroy leaves the
			// loader alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Reads the persisted status, so callers can query it from any context without a reference to
	 * the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Each transition goes to memory and to preferences, which is what the static is... queries
	 * read.
	 */
	private void setStatus(PlaylistStatus status2) {
		status = status2;
		saveStatus(PREFS_KEY_STATUS, status2);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The trailing dot lets the action and broadcast names be built by plain concatenation;
	 * PREFS_NAME strips it.
	 */
	public static String getActionPrefix() {
		return "com.galravik.unitedstatesradio.Radio97280.PlaylistManager.";
	}

	public Radio97280_PlaylistManager() {
		// The name given to the superclass names the worker thread.
		super("Radio97280_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Obtained here, before any intent is handled, because every broadcast method uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this service is destroyed. Cancels any loading or expanding still in progress.
	 */
	@Override
	public void onDestroy() {

		// Cancel the loader only while it is still working and no save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Sets the loader's state directly rather than calling a cancel method.
			loader.state = LoadState.CANCELLED;
		}

		// Cancel the expander only while it is still working.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Sets a flag to cancel background work when a cancel intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so this flags the work in progress even while
		// onHandleIntent is busy; the intent is still passed on and queued, and onHandleIntent
		// later ignores it because no branch matches.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service as a whole, which leads to onDestroy cancelling any loader or
			// expander that is still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step; this
				// runs on the worker thread for every transition made there.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist2) {
		currentPlaylist = currentPlaylist2;
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent onCompleteIntent = new Intent();
		onCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

		onCompleteIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(onCompleteIntent);
	}

	/**
	 * Reads the status field, so callers must call setStatus first for the broadcast to carry the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent onCompleteIntent = new Intent();
		onCompleteIntent.setAction(BROADCAST_ERROR);
		onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

		onCompleteIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			onCompleteIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			onCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(onCompleteIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
