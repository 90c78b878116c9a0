/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and can reject it as stale. An expand takes the static last playlist,
 * adds tracks from four string-array resources through Playlist.PlaylistExpander, and can then
 * save the result. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so other components can poll it through the static helpers. Cancel requests are caught in
 * onStartCommand on the main thread and flag the running loader or expander.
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

public class Radio97270_PlaylistManager extends IntentService
{
	/**
	 * Shared across instances. It is set after a successful load or expand and read by expand and
	 * save, so an expand needs an earlier load or setLastPlaylist call in the same process.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Current step. broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio97270_PlaylistManager()
	{
		super("Radio97270_PlaylistManager");
	}

	/**
	 * Returns null when the load fails, is cancelled, is stale or throws. Only a fresh load builds
	 * the playlist and hands it to AudioService. A failed or cancelled load leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading doesn't count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// load cancelled or failed
				} else {
					long age = now - loader.timestamp;
					// A max age of zero or less turns the check off, and a negative age (a
					// timestamp in the future) also counts as stale. Example: with the one-day
					// default of 86,400,000 ms, a file stamped 36 hours earlier has age
					// 129,600,000 and is STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is reported as a save error without touching
		// any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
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

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent. createLoadIntent always passes 0,
			// which turns the age check off.
			final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Checked before the null test so that a cancelled load is reported as cancelled
				// even if loadPlaylist returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
	    			// Covers not found, stale and read errors, which receivers tell apart through
	    			// EXTRA_STATUS. A loader that failed without throwing leaves the status at
	    			// LOADING.
	    			Intent localIntent = new Intent();
	    	    	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	localIntent.putExtra(EXTRA_STATUS, status.name());
	    	    	localIntent.putExtra(EXTRA_FILENAME, filename);
	    	    	broadcaster.sendBroadcast(localIntent);
				} else if (playlist != null) {
	    			Intent localIntent = new Intent();
	    	    	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	// Stored before broadcasting so a receiver that calls getLastPlaylist sees
	    	    	// this playlist.
	    	    	Radio97270_PlaylistManager.setLastPlaylist(playlist);
	    	    	localIntent.putExtra(EXTRA_FILENAME, filename);
	    	    	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	    	broadcaster.sendBroadcast(localIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on whatever playlist the last load or expand left behind, not on a
			// file named in the intent.
			Playlist playlist = Radio97270_PlaylistManager.lastPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The filename only serves as the save target. A null filename passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				boolean save =
						(!"".equals(filename) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Carries over the id, name, description, version, category and creation
						// time from the source playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.category = playlist.category;
							expander.createdAt = playlist.createdAt;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancel during addTracks takes precedence over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
	 	    			Intent localIntent = new Intent();
	 	    	    	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	 	    	    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 	    	    	// Replaced before broadcasting so a later save or expand works on the
	 	    	    	// expanded version.
	 	    	    	Radio97270_PlaylistManager.setLastPlaylist(expandedPlaylist);
	 	    	    	localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	 	    	    	broadcaster.sendBroadcast(localIntent);
					}
					// Runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED before
					// PLAYLIST_SAVED.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static last playlist. If there is none yet, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = Radio97270_PlaylistManager.getLastPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService handles intents one at a time on its worker thread, so a cancel queued
		// behind a running load would arrive too late. Catching it here on the main thread flags
		// the current loader or expander at once. The intent still goes to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisted with commit, which writes synchronously, so readStatus in another component
		// sees the new value once this returns.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.galravik.unitedstatesradio.Radio97270.PlaylistManager", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Otherwise it returns the last persisted
	 * value, which remains after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.galravik.unitedstatesradio.Radio97270.PlaylistManager", 0);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    private void broadcastPlaylistSaved(String filename)
    {
		Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(localIntent);
    }

	/**
	 * EXTRA_STATUS takes the current status field, so every caller sets the status first. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		localIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here, before any onHandleIntent call, because every branch broadcasts through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone. Otherwise a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static private final String BROADCAST_PREFIX =
			"com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.";

	static private final String ACTION_PREFIX =
			"com.galravik.unitedstatesradio.Radio97270.PlaylistManager.action.";

	static private final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static private final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extra keys use their own prefix, which lacks the Radio97270 part found in the action and
	 * broadcast names.
	 */
	static private final String EXTRA_PREFIX =
			"com.galravik.unitedstatesradio.PlaylistManager.extra.";

	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static private final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "PLAYLIST_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Returns the common start shared by BROADCAST_PREFIX and ACTION_PREFIX.
	 */
	public static String getPrefix() { return "com.galravik.unitedstatesradio.Radio97270.PlaylistManager."; }

	/**
	 * Builds a load request with a max age of 0, so any readable file is accepted regardless of
	 * age.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio97270_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	static Playlist getLastPlaylist()
	{
		return Radio97270_PlaylistManager.lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist)
	{
		Radio97270_PlaylistManager.lastPlaylist = playlist;
	}
	
	/**
	 * These read the persisted status rather than the field, so they work from any context without
	 * a service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
}
