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
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * </p>
 */
public class Radio97290_PlaylistManager extends IntentService {

	/**
	 * Action strings share getPrefix(), so intents built elsewhere must use these constants rather
	 * than literal strings.
	 */
	static final String LOAD_ACTION = getPrefix() + "action.LOAD";
	static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
	static final String SAVE_ACTION = getPrefix() + "action.SAVE";
	static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";

	/**
	 * Name of the shared preferences that hold the stored status.
	 */
	private static final String PREFERENCES_NAME =
			"com.galravik.unitedstatesradio.Radio97290.PlaylistManager";

	/**
	 * Preference key of the stored status.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Argument name for a playlist filename.
	 */
	private static final String EXTRA_FILENAME =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";

	/**
	 * Argument name for a playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Argument name for the status name sent with error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";

	/**
	 * Argument names for the string array resources used to expand a playlist.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Argument name for the maximum permissible age of a playlist in milliseconds. The default is
	 * {@value #DEFAULT_MAX_AGE_MILLISECS}. If the age is 0 or less, then any playlist is considered
	 * to be fresh.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Argument name for a boolean extra that indicates whether a playlist should be saved after it
	 * is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast action that means that the current playlist was loaded from a file.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST =
			getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action that means that the loading of a playlist was unsuccessful.
	 */
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action that means that the current playlist was expanded.
	 */
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action that means that the current playlist was saved to a file.
	 */
	public static final String PLAYLIST_SAVED_BROADCAST =
			getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action that means that there was an error loading, expanding, or saving a playlist.
	 */
	public static final String ERROR_BROADCAST = getPrefix() + "broadcast.ERROR";


	/**
	 * The default maximum age of a playlist.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty; load, expand and save all work on this one reference.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio97290_PlaylistManager() {
		super("Radio97290_PlaylistManager");
	}

	/**
	 * Broadcasts an error together with the current status.
	 *
	 * @param targetFileName For the load or save actions, this is the file name. Otherwise, it is
	 * {@code null}.
	 * @param playlistID For the expand action, this is the ID for the pristine playlist.
	 * Otherwise, it is {@code null}.
	 */
	private void sendError(String targetFileName, String playlistID) {
		// The broadcast carries the status field as it stands, so callers must call setStatus
		// before sending the error.
		Intent e_intent = new Intent();
		e_intent.setAction(ERROR_BROADCAST);
		e_intent.addCategory(Intent.CATEGORY_DEFAULT);
		e_intent.putExtra(EXTRA_STATUS, status.name());
		if (targetFileName != null)
		e_intent.putExtra(EXTRA_FILENAME, targetFileName);
		if (playlistID != null)
		e_intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(e_intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so any component can call them
	 * without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent load_intent =
				new Intent(LOAD_ACTION, null, context, Radio97290_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes any saved playlist count as fresh, so the one-day default does not
		// apply to loads started through this intent.
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load_intent;
	}

	/**
	 * Loads and stores a playlist with a specified filename.
	 *
	 * @param targetFileName The filename.
	 * @param maxAgeMillis The maximum age of the playlist in milliseconds. If this is 0 or less,
	 * then any playlist is considered to be fresh.
	 */
	private Playlist loadPlaylist(String targetFileName, long maxAgeMillis) {
		// Returns null when the file is missing, unreadable, stale or cancelled; the status
		// records which of these happened.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when loading began. For example, a file saved 25 hours
				// earlier with the default 86,400,000 ms limit is STALE. A negative age, meaning a
				// saved time after the start, is also STALE unless maxAgeMillis is 0 or less.
				long startLoadTimeMillis = System.currentTimeMillis();
				loader.load(this, targetFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAgeMillis = startLoadTimeMillis - loader.timestamp;
					if ((maxAgeMillis <= 0) ||
							((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis))) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for a cancel.
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if ((p != null) && p.contains(STATUS_KEY))
			status =
					PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return "com.galravik.unitedstatesradio.Radio97290.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist with a specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a saving one means onDestroy sees status SAVING and leaves it
			// alone, though a CANCEL request still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				savedSuccessfully = true;
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) { e.printStackTrace(); }
		}
		if (!savedSuccessfully) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; always change status through
	 * here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}

	private void sendPlaylistSaved(String savedFilename) {
		Intent s_intent = new Intent();
		s_intent.setAction(PLAYLIST_SAVED_BROADCAST);
		s_intent.addCategory(Intent.CATEGORY_DEFAULT);
		s_intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(s_intent);
	}

	private void writeStatus(String code, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(code, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				e.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			// LOADING is written before validation, so isLoadingOrExpanding is true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A playlist already read is dropped on cancel: currentPlaylist is left unchanged and
			// no loaded broadcast is sent.
			if (this.cancelRequested ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent l_intent = new Intent();
					l_intent.setAction(PLAYLIST_LOADED_BROADCAST);
					l_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					l_intent.putExtra(EXTRA_FILENAME, filename);
					l_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(l_intent);
				}
			} else {
				Intent nl_intent = new Intent();
				nl_intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				nl_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
				// loader reported an error without throwing.
				nl_intent.putExtra(EXTRA_STATUS, status.name());
				nl_intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(nl_intent);
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist is current, so a load or setCurrentPlaylist
			// must come first.
			Playlist playlist = Radio97290_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistID = playlist.id;
			// Missing resource IDs default to 0, which is not a valid resource, so getStringArray
			// throws Resources.NotFoundException. The intent must carry all four IDs.
			int filesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayResID =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResID =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResID =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so saving can be requested with no
			// filename; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistID);
				return;
			} else {
				Resources res = this.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] filesArray = res.getStringArray(filesArrayResID);
						String[] titlesArray = res.getStringArray(titlesArrayResID);
						String[] descriptionsArray = res.getStringArray(descriptionsArrayResID);
						String[] trackTypesArray = res.getStringArray(trackTypesArrayResID);
						// Everything except the tracks is carried over from the playlist being
						// expanded.
						expander.description = playlist.description;
						expander.source = playlist.source;
						expander.version = playlist.version;
						expander.category = playlist.category;
						expandedPlaylist = expander.addTracks(filesArray, titlesArray,
								descriptionsArray, trackTypesArray).build();
					}
				}
			}
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistID);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent x_intent = new Intent();
					x_intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					x_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					x_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(x_intent);
				}
				// The save runs after the expanded broadcast, so receivers see EXPANDED before the
				// status moves to SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, saveFilename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistID);
			}
		} else if (SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Radio97290_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (CANCEL_ACTION.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a request already running on the worker thread. stopSelf() without an ID stops the
		// service even with other requests still queued.
		if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
