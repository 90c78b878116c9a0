/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records the latest status in shared preferences.
 * A LOAD reads a saved playlist through PlaylistLoader, rejects it as stale past a maximum age,
 * and keeps it in the static currentPlaylist. An EXPAND rebuilds that playlist from four resource
 * string arrays with PlaylistExpander and can then save it, and a SAVE writes currentPlaylist to a
 * file. CANCEL is acted on as soon as it is delivered, outside the queue, by flagging the running
 * loader or expander. Static helpers read the stored status back from any context.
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

public class Radio97283_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the status under key STATUS; readStatus and
	 * saveStatus must both use it.
	 */
	private static final String PREFS_NAME = "com.galravik.unitedstatesradio.Radio97283.PlaylistManager";

	/**
	 * Last status set by setStatus. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;

	/**
	 * Loader for the load or save in progress, kept so that CANCEL and onDestroy can set its state
	 * to CANCELLED while it works.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist from one LOAD is still there for a later EXPAND or SAVE intent, even
	 * after the service stops once its queue empties.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by CANCEL and never reset here, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio97283_PlaylistManager() {
		super("Radio97283_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here, on the main thread when it is delivered, because
		// onHandleIntent works through intents in order and would see it only after the running
		// request finishes.
		if (intent != null) {
			String action = intent.getAction();

			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still queued; onHandleIntent does nothing with CANCEL.
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so a file write is not cut short when the
		// service is destroyed; a loader that is loading is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is absent;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						Extras.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMillisecs);

					// Cancellation wins over a result, so even a loaded playlist is dropped and an
					// error is broadcast. Because && binds tighter than ||, each worker is tested
					// only when it is non-null.
					if (cancelled || playlistStore != null
							&& playlistStore.isCancelled() || playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent message = new Intent();
							message.setAction(Broadcasts.PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast goes out, so
							// receivers can fetch it with getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							message.putExtra(Extras.FILENAME, filename);
							message.putExtra(Extras.PLAYLIST_ID,
									loadedPlaylist.id);
							broadcaster.sendBroadcast(message);
						}
					} else {
						Intent message = new Intent();
						message.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason set by loadPlaylist, such as NOT_FOUND or
						// STALE.
						message.putExtra(Extras.STATUS, status.name());
						message.putExtra(Extras.FILENAME, filename);
						broadcaster.sendBroadcast(message);
					}
				}
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; when there is none it ends in ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;

					final int filesResId = intent.getIntExtra(
							Extras.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Extras.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Extras.TRACK_TYPES_RES_ID, 0);
					final String expandedFileName = intent
							.getStringExtra(Extras.FILENAME);
					// Saving needs the flag and a filename other than the empty string. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(expandedFileName)
							&& intent.getBooleanExtra(
									Extras.SAVE_AFTER_EXPANDING, false);

					Playlist explodedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist == null) {
						} else {
							Resources res = getResources();
							if (res != null) {
								// Kept in the field so that a CANCEL arriving during addTracks can
								// stop it.
								playlistExpander = new PlaylistExpander(
										playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] filesArr = res
											.getStringArray(filesResId);
									String[] titlesArr = res
											.getStringArray(titlesResId);
									String[] descsArr = res
											.getStringArray(descriptionsResId);
									String[] trackTypesArr = res
											.getStringArray(trackTypesResId);
									// Copies metadata from the source playlist, so the expanded
									// one keeps its category, version, description and creation
									// time.
									playlistExpander.category = playlist.category;
									playlistExpander.version = playlist.version;
									playlistExpander.description = playlist.description;
									playlistExpander.createdAt = playlist.createdAt;
									explodedPlaylist = playlistExpander.addTracks(filesArr, titlesArr,
											descsArr, trackTypesArr).build();
								}
							}
						}
					}

					// Checked after build, so a cancel that arrives mid-expansion discards the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (explodedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(explodedPlaylist);
						{
							final Playlist expPlaylist = explodedPlaylist;
							if (expPlaylist != null) {
								Intent message = new Intent();
								message.setAction(Broadcasts.PLAYLIST_EXPANDED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one as current, so a
								// later SAVE writes the expanded form.
								currentPlaylist = expPlaylist;
								message.putExtra(Extras.PLAYLIST_ID,
										expPlaylist.id);
								broadcaster.sendBroadcast(message);
							}
						}

						// Saving comes after the EXPANDED broadcast, so listeners hear of the
						// expansion first; savePlaylist then sends its own SAVED or error
						// broadcast.
						if (save) {
							savePlaylist(explodedPlaylist, expandedFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// Saves whatever playlist is current. That is null until a LOAD or EXPAND succeeds
				// or setCurrentPlaylist is called, and null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (Actions.CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}

	}

	/**
	 * Each status change goes both into the field, which the broadcasts use, and into preferences,
	 * which readStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * A null playlist or a null or empty name sets ERROR_SAVING and broadcasts an error without
	 * writing anything.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load; while status is SAVING, onDestroy
			// does not cancel it.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}

		}
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is fresh
	 * enough. Every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					setStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// the age is over the limit and the status is STALE. A timestamp in the future
					// gives a negative age, which is also STALE. A limit of 0 or less skips the
					// check.
					long playlistAge = now - playlistStore.timestamp;
					if (maxAgeMillisecs > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (IOException e) {
				// A missing file is reported as NOT_FOUND without printing a stack trace.
				if (e instanceof FileNotFoundException) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} else {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctxWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusStr = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	private void saveStatus(String name, PlaylistStatus status) {

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the worker thread
				// moves on to the next step.
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status; the filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(Broadcasts.ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			message.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(message);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent message = new Intent();
		message.setAction(Broadcasts.PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(message);
	}

	/**
	 * Builds a reload that ignores age, since a max age of 0 disables the staleness check in
	 * loadPlaylist.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, ctx,
				Radio97283_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Also counts EXPANDING as loading.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared prefix for action and broadcast names; extras use their own fixed prefix.
	 */
	public static String getActionPrefix() {
		return "com.galravik.unitedstatesradio.Radio97283"
				+ ".PlaylistManager.";
	}

	/**
	 * Intent actions recognised by onStartCommand and onHandleIntent.
	 */
	private static class Actions {
		final static String LOAD = getActionPrefix() + "action.LOAD";
		final static String EXPAND = getActionPrefix() + "action.EXPAND";
		final static String SAVE = getActionPrefix() + "action.SAVE";
		final static String CANCEL = getActionPrefix() + "action.CANCEL";
	}

	/**
	 * Actions of broadcasts sent through LocalBroadcastManager, which delivers them only to
	 * receivers in this app's process.
	 */
	private static class Broadcasts {
		final static String PLAYLIST_LOADED = getActionPrefix()
				+ "broadcast.PLAYLIST_LOADED";
		final static String PLAYLIST_NOT_LOADED = getActionPrefix()
				+ "broadcast.PLAYLIST_NOT_LOADED";
		final static String PLAYLIST_EXPANDED = getActionPrefix()
				+ "broadcast.PLAYLIST_EXPANDED";
		final static String PLAYLIST_SAVED = getActionPrefix()
				+ "broadcast.PLAYLIST_SAVED";
		final static String ERROR = getActionPrefix() + "broadcast.ERROR";
	}

	private static class Extras {
		final static String FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
		final static String FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
		final static String TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
		final static String DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final static String TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final static String SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		final static String PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
		final static String MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
		final static String STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
	}
}
