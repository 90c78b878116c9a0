/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, or saves it, and reports each result through local broadcasts.
 * onStartCommand runs on the main thread and acts on cancel requests at once, while onHandleIntent
 * runs LOAD, EXPAND and SAVE one at a time on the worker thread. The static currentPlaylist links
 * these steps: a load sets it, an expand reads it and replaces it with the expanded version, and a
 * save writes it out, so expand and save need an earlier load or setCurrentPlaylist. Each status
 * change goes through setStatus, which also persists it so the static readStatus helpers can
 * report progress without a service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97281_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts are built from this prefix, while extra keys use the shorter
	 * extraPrefix below, so the two sets of strings differ.
	 */
	private static final String
		prefix = "com.galravik.unitedstatesradio.Radio97281.PlaylistManager.";
	/** Prefix used with intent actions */
	public static String getActionPrefix() { return prefix; }
	
	/** Prefix used with intent extras */
	private static final String
		extraPrefix = "com.galravik.unitedstatesradio.PlaylistManager.";
	
	/** Name of the shared preferences that hold the status */
	private static final String
		PREFERENCES_NAME = "com.galravik.unitedstatesradio.Radio97281.PlaylistManager";
	
	private static final String
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Actions of the local broadcasts sent back to listeners; ERROR carries the status name in
	 * EXTRA_STATUS plus whichever of filename and playlist ID is known.
	 */
	private static final String
		PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** Argument to the intent to pass the filename of the file to save or load */
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String
		EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	
	/** Current playlist, returned by getCurrentPlaylist() */
	private static Playlist currentPlaylist = null;

	/**
	 * Created in onCreate, and every broadcast helper uses it, so no broadcast can be sent before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set to true when a cancel request is received */
	private volatile boolean cancelled;
	
	/**
	 * Hold the job on the worker thread so cancel requests can reach it; each is replaced by the
	 * next job and never cleared, so after a job ends the field still refers to it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
		
	// Java API
	//
	
	public Radio97281_PlaylistManager() {
		super("Radio97281_PlaylistManager");
	}
    
    /**
     * Max age 0 makes loadPlaylist skip the age check; an intent built without this extra gets the
     * one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97281_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/** 
	 * Loads a playlist from file unless it is older than maxAgeMilliSecs
	 * 
	 * This is only called by onHandleIntent()
	 * 
	 * Returns a populated Playlist object if sucessful, or null if not
	 * 
	 * setStatus is called to indicate the status of the loader
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return playlist; // On error
		
		try {
			// t0 is taken before the read so age counts from the request; with a limit of 86400000
			// and a file timestamp 90000000 ms before t0, the age exceeds the limit, giving STALE
			// and a null playlist.
			long t0 = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// A cancelled or failed load sets no status here, so the status stays LOADING from
			// onHandleIntent and null is returned.
			if(!loader.isCancelled() && !loader.isFailed()) {
				long maxAge = t0 - loader.timestamp;
				
				// If a max age was given and the file's age is negative
				// or larger than maxAgeMilliSecs, report it as stale
				if(maxAgeMilliSecs > 0 && (maxAge < 0 || maxAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException exc) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; the stored value outlives the service, so
	 * it still holds the last state after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = 
			wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast, the same end as an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {	
			
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return; // On error
	    	
	    	try {
	    		loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (IOException e) {
				// Fall through to handle the error
				e.printStackTrace();
			}
		}
		
		// On error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The only path that changes status: the field feeds this instance's broadcasts and the
	 * persisted copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	// Lifecycle
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is left alone, so destroying the service does not mark a
		// running save cancelled; pending or running loads and expansions are cancelled.
		if(status != PlaylistStatus.SAVING && 
				(loader != null && (loader.isPending() || loader.isRunning() )))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86400000 ms) applies only when the extra is absent.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);


			if (filename == null || "".equals(filename)) {
				// On error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Checked after loading because onStartCommand can cancel while loadPlaylist runs; the
			// expander here is from an earlier EXPAND, so a cancelled earlier expansion also makes
			// this load report CANCELLED_LOADING.
			if (cancelled || loader != null && loader.isCancelled() || this.expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The NOT_LOADED broadcast carries the status explaining why, such as STALE, NOT_FOUND
			// or ERROR_LOADING.
			if (playlist == null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
				
				return;
			}
			
			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				currentPlaylist = playlist;
				
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);	
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expansion works on whatever currentPlaylist holds at this moment.
			Playlist unexpandedPlaylist = currentPlaylist;
			
			if(unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = unexpandedPlaylist.id;
			
			// Missing resource IDs default to 0; the four arrays are passed to addTracks side by
			// side.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving but a null one does not: with the flag set and no
			// filename, savePlaylist runs and reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if(unexpandedPlaylist != null) {			
				Resources resources = getResources();
				if(resources != null) {
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					if(expander != null) {
						String [] files = resources.getStringArray(filesResId);
						String [] titles = resources.getStringArray(titlesResId);
						String [] descriptions = resources.getStringArray(descriptionsResId);
						String [] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Copies the unexpanded playlist's metadata so the built playlist keeps
						// its version, description, category and creation time.
						expander.version = unexpandedPlaylist.version;
						expander.description = unexpandedPlaylist.description;
						
						expander.category = unexpandedPlaylist.category;
						expander.createdAt = unexpandedPlaylist.createdAt;

						
						playlist = 
							expander.addTracks(
								files, 
								titles, 
								descriptions, 
								trackTypes)
									.build();
					}
				}
			}
			
			
			// A cancel from onStartCommand can stop the expander during the build; the result is
			// then discarded and currentPlaylist is left unchanged.
			if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
			}
			
			// Report success or failure
			if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist, before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);
			
				if(playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);	
				}
				
				// Saving runs only after the expanded playlist has become currentPlaylist and the
				// EXPANDED broadcast is sent.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
				
			} else {
				// On error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves currentPlaylist, not a playlist carried by the intent.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);


		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}	
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job already
		// running; cancelled is only ever set to true, so later LOAD and EXPAND requests on this
		// instance also report cancellation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/** Saves the status string so that readStatus() can report it */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = 
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if(preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit() writes on the calling worker thread before returning.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name; filename and playlist ID are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add all extras that make sense
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
		
	}

    // Static API
    //
    
    /** Provides access to the most recently loaded, expanded or set playlist */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
        
    /**
     * These helpers compare the persisted status rather than the live field, so they work from any
     * component with a context.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
