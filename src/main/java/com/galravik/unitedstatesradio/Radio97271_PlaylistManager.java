/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches by action to loadPlaylist,
 * the expansion block or savePlaylist, and each step records progress through setStatus. Status is
 * written to a private preferences file, so the static getStatus helpers can read it from any
 * context. The static currentPlaylist holds the last loaded or expanded playlist and is the input
 * for expand and save. A cancel intent is handled on the main thread in onStartCommand, which
 * flags the loader and expander the worker is using.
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

public class Radio97271_PlaylistManager extends IntentService {
    // Actions
    public static String getActionPrefix() {
        // Shared prefix for every action and broadcast name below; extra names use the separate
        // EXTRA_PREFIX, so receivers must match these exact strings.
        return "com.galravik.unitedstatesradio.Radio97271.PlaylistManager.";
    }

    /**
     * Actions are requests sent to this service; broadcasts are results sent back through
     * LocalBroadcastManager, with the extras filled in by the broadcast methods at the end of the
     * class.
     */
    private static final String ACTION_LOAD = 
        getActionPrefix() + "action.LOAD";
    private static final String BROADCAST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = 
        getActionPrefix() + "action.EXPAND";
    private static final String BROADCAST_EXPANDED = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = 
        getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_SAVED = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = 
        getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast.ERROR";

    // Extra Names
    private static final String EXTRA_PREFIX =
        "com.galravik.unitedstatesradio.PlaylistManager.";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Read only by ACTION_EXPAND; the save uses EXTRA_FILENAME and ends in ERROR_SAVING if that
     * name is null or empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name(), the string form of the status field at broadcast time.
     */
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Name of the preferences file holding the current status
    private static final String PREFS_NAME =
        "com.galravik.unitedstatesradio.Radio97271.PlaylistManager";

    // Default max age for stored playlists
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
            1000L * 60L * 60L * 24L; // 24 hours

    /**
     * Process-wide playlist shared by the static accessors and the broadcast methods, which
     * replace it on load and expand; expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, so
     * it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag this object
     * while onHandleIntent uses it on the worker thread; during a save it holds the PlaylistLoader
     * that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by a cancel intent on the main thread and checked by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean cancelled = false;

    /**
     * Every broadcast method uses this without a null check, so it must be assigned in onCreate
     * before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Radio97271_PlaylistManager() {
        super("Radio97271_PlaylistManager");
    }

    // *** Static utility methods ***

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is; the
        // 24-hour default applies only when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97271_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        // Reads the value persisted by saveStatus, so callers outside the service see the latest
        // state; a missing key yields UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    // *** Lifecycle methods ***

    @Override
    public void onCreate() {
        super.onCreate();

        // Invoke broadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// During a save the loader field holds the PlaylistLoader writing the file, so it is left
    	// alone to let the save finish; an expansion is cancelled in any state.
    	if (status != PlaylistStatus.SAVING) {
	    	// Cancel playlist load if it hasn't completed
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
	    			// It's currently running...cancel it
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    	}
    	}
    	// Cancel playlist expand if it hasn't completed
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			// It's currently running...cancel it
    			expander.cancel();
    		}
    	}
    	
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// If the Intent is to cancel whatever action is currently underway...
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
            // busy; the intent is still passed to super and queued, where onHandleIntent ignores
            // it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	// Mark to stop any loading
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	// Mark to stop any expanding
            	if (expander != null) {
            		expander.cancel();
            	}
            	// stopSelf() leads to onDestroy, which again flags any pending or running loader
            	// or expander.
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent aIntent) {
        if (aIntent != null) {
            final String action = aIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, and the
            	// not-loaded broadcast carries that value.
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// If the loading was cancelled, bail ...
            	if (cancelled ||
            			(loader != null && loader.isCancelled()) ||
            			(expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);	
            		broadcastError(filename, null);
            		return;
            	}
            	// broadcastPlaylistLoaded also makes the loaded playlist the currentPlaylist.
            	if (playlist != null) {
            		broadcastPlaylistLoaded(filename, playlist);
            	} else {
            		broadcastPlaylistNotLoaded(filename);
            	}
            	return;
            } //end if
            if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of currentPlaylist; null means nothing has been
                // loaded or expanded yet.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
                }
                // The original id is kept so cancel and error broadcasts refer to the playlist
                // that was asked for.
                String playlistId = origPlaylist.id;
                boolean saveAfterExpanding = false;
                // Four resource ids name parallel string arrays (URLs, titles, descriptions, track
                // types) that are handed together to addTracks.
                int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                if (!"".equals(filename) && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                	saveAfterExpanding = true;
                }
                
                Playlist playlist = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, origPlaylist.id);
                	return;
                } else {
            	Resources resources = getResources();
            	if (resources != null) {
        			// The expander is stored in the field before the arrays are read and built, so
        			// a cancel arriving meanwhile can reach it.
        			expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
        			
            		if (expander != null) {
            			String[] actualUrls = resources.getStringArray(filesResId);
            			String[] titles = resources.getStringArray(titlesResId);
            			String[] descriptions = resources.getStringArray(descResId);
            			String[] trackTypes = resources.getStringArray(trackTypesResId);
            			
            			// Carry the original playlist's settings over to the expanded one.
	                	expander.source = origPlaylist.source;
        				expander.version = origPlaylist.version;
        				expander.category = origPlaylist.category;
        				expander.createdAt = origPlaylist.createdAt;
            			playlist = expander.addTracks(actualUrls, titles, descriptions, trackTypes).build();
            		}
	            
                }}
            	// Cancellation is tested before the result, so a cancelled expansion reports
            	// CANCELLED_EXPANDING even if build() returned a playlist.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else if (playlist != null) {
            		// Order matters: the status is set, AudioService is told, the broadcast
            		// replaces currentPlaylist, and only then is the expanded playlist saved,
            		// whose SAVING and SAVED statuses replace EXPANDED.
            		setStatus(PlaylistStatus.EXPANDED);

            		AudioService.onPlaylistExpanded(playlist);
            		
            		broadcastPlaylistExpanded(playlistId, playlist);
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, filename);
            		}
            	} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
            	}
            	return;
            } //end if
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
            	// A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	return;
            } //end if
            if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            	return;
            } //end if

        }
    }

    /**
     * Loads through a fresh PlaylistLoader kept in the loader field so cancels can reach it, and
     * returns the playlist only when its stored timestamp is recent enough; otherwise it returns
     * null.
     */
    private Playlist loadPlaylist(String fromFilename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// The time is taken before loading, so time spent reading the file does not count
	        	// toward the playlist's age.
	        	long currentTimeMillisecs = System.currentTimeMillis();
	        	loader.load(this, fromFilename);
	            if (!loader.isCancelled() && !loader.isFailed()) {
	            	long age = currentTimeMillisecs - loader.timestamp;
		        	// With the 86,400,000 ms default, a timestamp 2 hours old gives age 7,200,000
		        	// and is accepted; 25 hours gives 90,000,000 and is STALE; a future timestamp
		        	// gives a negative age and is STALE; a max age of 0 or less accepts any age.
		        	if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
		        		playlist = loader.buildPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		// AudioService gets the playlist here, before onHandleIntent broadcasts
		        		// it.
		        		AudioService.onPlaylistLoaded(playlist);
		        	} else {
		        		// Stale playlist was on file, so just return null
		        		setStatus(PlaylistStatus.STALE);
		        		playlist = null;
		        	}
	            }
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is caught before its superclass IOException, so a missing
	        	// file becomes NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }
    
    /**
     * Keeps the in-memory status and the persisted "STATUS" key, the key getStatus reads, in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }

    /**
     * Writes through a PlaylistLoader wrapping the playlist, stored in the loader field; success
     * gives SAVED and a saved broadcast, and an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) { return; }
        try {
        	loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(filename);
        	return;
        } catch (IOException e) {
        	e.printStackTrace();
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
          	SharedPreferences.Editor editor = prefs.edit();
          	if (editor != null) {
          	  	editor.putString(preferenceName, status.name());
         		// commit() writes synchronously, so getStatus called right after this sees the new
         		// value.
         		editor.commit();
          	}
        }
    }

    private void broadcastPlaylistLoaded(String fromFilename, Playlist playlist) {
    	if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // currentPlaylist is replaced here, so receivers of this broadcast can fetch the
	        // playlist through getCurrentPlaylist.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, fromFilename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
    	}
    }

    private void broadcastPlaylistNotLoaded(String fromFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fromFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId, Playlist expandedList) {
    	if (expandedList != null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = expandedList;
	        intent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
	        broadcastManager.sendBroadcast(intent);
    	}
    }

    private void broadcastPlaylistSaved(String toFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, toFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(intent);
    }

}
