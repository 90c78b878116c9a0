/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus tracks named by four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records its
 * progress through setStatus, which keeps the status in a field for broadcast extras and also
 * commits it to shared preferences, where the static getStatus and is... helpers read it from any
 * context. Results go out as local broadcasts and to AudioService, and a loaded or expanded
 * playlist is kept in the static currentPlaylist for getCurrentPlaylist. A CANCEL intent is caught
 * in onStartCommand on the main thread so it can flag and stop work already running on the worker
 * thread.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 */
public class Radio97285_PlaylistManager extends IntentService {
	/**
	 * Every broadcast action sent by this service begins with this prefix, followed by broadcast.
	 * and a name such as ERROR or PLAYLIST_LOADED.
	 */
	static final String BROADCAST_ACTION_PREFIX = "com.galravik.unitedstatesradio.Radio97285.PlaylistManager.";

	/**
	 * Age limit used when a LOAD intent carries no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000
	 * ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 1000L * 60 * 60 * 24;

	/**
	 * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast read its name, so
	 * it must be set before those are sent.
	 */
	volatile private PlaylistStatus status = null;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND on the worker
	 * thread; it is never reset within an instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE work on it, and it is
	 * replaced only after a successful LOAD or EXPAND or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio97285_PlaylistManager() {
		super("Radio97285_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 makes loadPlaylist accept the saved file whatever its age, instead of the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context radio, String filename) {
		Intent i = new Intent("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.LOAD", null, radio, Radio97285_PlaylistManager.class);

		i.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Loads a previously saved playlist file from disk, ignoring its age if
	 * maxAgeMillis is not positive.
	 * 
	 * @param filename  the playlist filename
	 * @param maxAgeMillis  the maximum age of the file; no age limit if 0 or
	 * less
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {		// load previously saved playlist
			try {
				// The start time is taken before loading so the age is measured from when the
				// request began.
				long loadStartTimeMs = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load sets no status here, so the status stays LOADING from
				// onHandleIntent and the result stays null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is start time minus the timestamp read from the file; with a one-day
					// limit, a file saved 10 hours earlier gives 36,000,000 ms and is FRESH, while
					// a future timestamp gives a negative age and is STALE unless the limit is 0
					// or less.
					long ageElapsedMs = loadStartTimeMs - loader.timestamp;
					if (maxAgeMillis <= 0 || (ageElapsedMs >= 0 && ageElapsedMs <= maxAgeMillis)) {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends its PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the status that setStatus committed, so any component can query it without holding the
	 * service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = null;
		SharedPreferences settings = null;

		result = PlaylistStatus.UNKNOWN;

		settings = context.getSharedPreferences("com.galravik.unitedstatesradio.Radio97285.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getActionPrefix() {
		return BROADCAST_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
	    currentPlaylist = p;
	}


	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING without writing; otherwise
	 * the playlist is wrapped in a new loader and written, ending in SAVED with a PLAYLIST_SAVED
	 * broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    } else {
			setStatus(PlaylistStatus.SAVING);

	    	// Storing it in the shared field lets a CANCEL in onStartCommand mark this loader
	    	// cancelled, while onDestroy leaves it alone as long as the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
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
	 * The field is updated first and then persisted, so a broadcast that follows and a later
	 * getStatus both see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String variableName, PlaylistStatus value) {
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;

		settings = getSharedPreferences("com.galravik.unitedstatesradio.Radio97285.PlaylistManager", 0);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(variableName, value.name());
				// commit writes synchronously, so the value is stored before this returns and
				// before any broadcast sent after it.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat them as
	 * optional; the STATUS extra is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio97285_PlaylistManager.getStatus(context);
		boolean result = (status == PlaylistStatus.EXPANDING);

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio97285_PlaylistManager.getStatus(context);
		boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio97285_PlaylistManager.getStatus(context);
		boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write can finish; a pending or
		// running load is marked cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistFilename = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;

				// Set before reading the extras so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				playlistFilename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAge);

					// A cancel may arrive while loadPlaylist runs, so the cancel flags are checked
					// after it returns and take precedence over any playlist it produced.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();

								loadedIntent.setAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", playlistFilename);
								loadedIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();

							notLoadedIntent.setAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
							// without throwing.
							notLoadedIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", playlistFilename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					Playlist newPlaylist = null;

					// Each id names a string array in the app resources; the four arrays are
					// handed together to addTracks.
					int filesResId = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					playlistFilename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving may be requested and then
					// rejected by savePlaylist as ERROR_SAVING.
					if (!"".equals(playlistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A CANCEL received before expansion starts ends the request here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist, and the id and
								// name go through the constructor, so the expanded playlist keeps
								// the same identity.
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.category = playlist.category;
								expander.createdAt = playlist.createdAt;

								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Expander cancellation is checked before the built playlist, so a cancelled
					// expansion is not published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();

							expandedIntent.setAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in LOAD, so receivers read the
							// expanded playlist.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				playlistFilename = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFilename);
			} else if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
			// takes queued intents one at a time, so CANCEL is acted on here to reach work already
			// in progress.
			if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expander again.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed to the superclass and queued, but its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
