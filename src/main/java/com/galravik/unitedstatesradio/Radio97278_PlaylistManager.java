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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97278_PlaylistManager extends IntentService {

	/**
	 * The playlist that was loaded or expanded last, if any.
	 */
    private static Playlist loadedPlaylist = null;
	
	/** 
	 * Defines the current status of the playlist manager service.
	 * The status values will be written to and read from the shared preferences 
	 * for the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Manages local broadcasting from the application to the service or
	 * from the application to the application.  Intents sent with this
	 * manager will be entirely local, inter-process broadcasts are 
	 * more expensive.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set to true when the cancel action is received by the service.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The playlist loader is used to load a playlist object from disk
	 * and to save one to disk.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The playlist expander is used to expand a minimal playlist to add
	 * track metadata for each audio item in the playlist from local 
	 * string resources.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
    // Builds a load intent without an age limit for the loaded playlist
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.LOAD", 
        		                   null,
        		                   context, 
        		                   Radio97278_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", playlistFilename);
        // Zero turns the age check off, because loadPlaylist tests only a positive limit. Leaving
        // the extra out would give the one-day default in onHandleIntent instead.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
	// Loads the playlist from the given file; a positive maximum age rejects
	// playlists that were saved longer ago than that
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	// Kept in the field so that onStartCommand and onDestroy can cancel this load from another
    	// thread.
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return playlist;
    	}

    	try {
    		// Age is measured from when loading began. Example: with a limit of 86400000
    		// (24*60*60*1000), a file saved 90000000 ms before the start gives STALE.
    		long startTime = System.currentTimeMillis();
    		loader.load(this, playlistFilename);
    		
    		// A cancelled or failed load returns null and leaves the status unchanged, which is
    		// LOADING when called from onHandleIntent.
    		if (loader.isCancelled() || loader.isFailed()) {
    			return playlist;
    		}
    		
        	// Check to see if the age limit was exceeded
    		long ageMillisecs = startTime - loader.timestamp;
        	// A negative age, meaning a save time later than now, also counts as stale.
        	if (maxAgeMillisecs > 0 && 
        		(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
        		setStatus(PlaylistStatus.STALE);
        		return playlist;
        	}
        	
        	// Get the loaded playlist
    		playlist = loader.buildPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		
    		// Pass the loaded playlist on to the audio service
    		AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException fnfe) {
    		// FileNotFoundException must be caught ahead of IOException, its superclass, or this
    		// will not compile.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return playlist;
    }
    
    // Reads the status from the shared preferences
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	// Read from shared preferences, so static callers see the status without a service
    	// instance. UNKNOWN is returned when no status was ever written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences savedValues;
    	if ((savedValues = ctx.getSharedPreferences("com.galravik.unitedstatesradio.Radio97278.PlaylistManager",
    			                                   MODE_PRIVATE)) != null) {
    		String statusValue;
    		if (savedValues.contains("STATUS") &&
    			(statusValue = 
    				savedValues.getString("STATUS",
    			                         PlaylistStatus.UNKNOWN.name())) != null) {
    			// writeStatus stores enum names, so valueOf maps them back.
    			status = PlaylistStatus.valueOf(statusValue);
    		}
    	}
    	return status;
    }
	
    public static String getActionPrefix() {
		// The shared prefix of the action strings this service accepts.
		return "com.galravik.unitedstatesradio.Radio97278.PlaylistManager.";
	}
    
	public Radio97278_PlaylistManager() {
        super("Radio97278_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	// Static, so one playlist is shared by every service instance and its callers in this
    	// process.
    	loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, (String)null);
    		return;
    	}
 
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filename);
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, (String)null);
    	}    	
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	// The field serves this instance, and the preference copy serves the static readers.
    	status = newStatus;
    	writeStatus("STATUS", newStatus);
    }
    
	private void broadcastPlaylistSaved(String playlistFilename) {
		String intentID = "com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_SAVED";
		Intent intent = new Intent();

		intent.setAction(intentID);
		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", playlistFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus newStatus) {
    	SharedPreferences savedValues;
    	if ((savedValues = getSharedPreferences("com.galravik.unitedstatesradio.Radio97278.PlaylistManager",
                MODE_PRIVATE)) != null) {
    		SharedPreferences.Editor editor;
    		if ((editor = savedValues.edit()) != null) {
    			editor.putString(key, newStatus.name());
    			// commit writes synchronously, so readStatus sees the new value as soon as
    			// setStatus returns.
    			editor.commit();
    		}
    	}
    }

	private void broadcastError(String filename, String playlistID) {
		String intentID = "com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.ERROR";
		Intent intent = new Intent();

		intent.setAction(intentID);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		// Sends the current status field, so callers set the error status before calling this.
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status;
    	return (status = readStatus(ctx)) == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status;
    	return (status = readStatus(ctx)) == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
            super.onCreate();
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel a loader that is still at work, unless it's saving
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null &&(loader.isPending() ||	loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	
    	// Cancel an expander that is still at work
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }
   
    /**
     * Note that this method is called from the worker thread that services
     * the onHandleIntent method in IntentService. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.LOAD".equals(action)) {
        	// Set first, so isLoadingOrExpanding reports true while the filename is checked and
        	// the file is loaded.
        	setStatus(PlaylistStatus.LOADING);
        	final String playlistFilename = 
        			intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
        	
        	// The maximum age defaults to one day
        	final long maxAgeMillisecs = 
        			intent.getLongExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        					86400000L);
        	
			// A null or empty filename gives ERROR_LOADING and an error broadcast, and no load is
			// attempted.
			if (playlistFilename == null || "".equals(playlistFilename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(playlistFilename, (String)null);
				return;
			}

			Playlist playlist = loadPlaylist(playlistFilename, 
			                                 maxAgeMillisecs);

			// Check to see if there's a cancellation in effect
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
		    	(expander != null && expander.isCancelled())) {
	    		// cancelled is set by onStartCommand on another thread, so it is checked here
	    		// after the blocking load returns.
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(playlistFilename, (String)null);
				return;
			}
			
			// Error checks
			if (playlist == null) {
				
				// Broadcast an unable to load broadcast
	   			String intentID = "com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
				Intent returnIntent = new Intent();

				returnIntent.setAction(intentID);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT); 
				// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
				// the loader failed without an exception.
				returnIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS", status.name());
				returnIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", playlistFilename);
				localBroadcastManager.sendBroadcast(returnIntent);
				return;
			}
			
			// Broadcast a playlist-loaded intent
			if (playlist != null) {
				String intentID = "com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_LOADED";
				Intent returnIntent = new Intent();

				returnIntent.setAction(intentID);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);   
				// Stored before the broadcast, so receivers can read it through getLoadedPlaylist.
				loadedPlaylist = playlist;		// Save the playlist
				returnIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", playlistFilename);
				returnIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(returnIntent);
				return;
			}
        	return;
        }
        
        /*
         ********** EXPAND ACTION SECTION ************
         */
        else if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever LOAD or setLoadedPlaylist stored last. With none, it
			// fails with ERROR_EXPANDING.
			final Playlist playlist = loadedPlaylist;   // Get the currently loaded playlist
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			String playlistID = playlist.id;
			
			// Get the resource IDs of the string arrays
			int filesResID = 
				intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID =
				intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = 
				intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = 
				intent.getIntExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename =
				intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = 
				intent.getBooleanExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// An empty filename turns saving off. A null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			if ("".equals(filename)) {
				saveAfterExpanding = false;
			}

			Playlist expandedPlaylist = null;
	    	
	    	// Check to see if there's a cancellation in effect
			if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError((String)null, playlist.id);
				return;
			}
			
			else {
				Resources resources = getResources();
				if (resources != null) {
					// Create the expander
					expander = 
						new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						// Each of the four resource ID extras must name a string-array resource;
						// an absent extra gives 0.
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);		
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						expander.version = playlist.version;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.createdAt = playlist.createdAt;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
			    }
			}
			
			// Check to see if there's a cancellation in effect
			if (expander != null && expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError((String)null, playlistID);
				return;
			}
			
			// Broadcast a playlist-expanded intent
			if (expandedPlaylist != null) {
				// Send the status broadcast
				setStatus(PlaylistStatus.EXPANDED);
				
				// Pass the playlist on to the audio service
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Update the loaded playlist
			   	String intentID = "com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
				Intent returnIntent = new Intent();

				returnIntent.setAction(intentID);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);   
				// The expanded playlist replaces the loaded one before the broadcast goes out.
				loadedPlaylist = expandedPlaylist;		// Save the playlist
				returnIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				localBroadcastManager.sendBroadcast(returnIntent);

				// Save the expanded playlist
				if (saveAfterExpanding) {
					// Runs on the same worker thread after the broadcast, so the status moves from
					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlistID);
			}			
			return;
        }
        
        // Save the currently loaded playlist to the specified file
        else if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist LOAD or EXPAND stored last. If there is none, the result is
			// ERROR_SAVING.
			final Playlist playlist = loadedPlaylist;   // Get the currently loaded playlist
			final String playlistFilename = 
				intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME");
        	savePlaylist(playlist, playlistFilename);
		} else if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.CANCEL".equals(action)) { 
			// Cancellation is handled in onStartCommand
		}
    }
    
    // Handles the cancel action at once, before the queued intents are processed
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
   	  	if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.CANCEL".equals(action)) {
   	  		// This runs on the main thread while the worker may be busy, which is why these fields
   	  		// are volatile. cancelled stays set for the rest of this instance.
   	  		cancelled = true;
   	  		
			// Cancel the loader
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			// Cancel the expander
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels the loader and expander again
			// unless a save is under way.
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it matches no work.
		return super.onStartCommand(intent, flags, startId);
	}
}
