/*
 * Runs playlist work on the IntentService's single worker thread: loading from a file, expanding
 * with tracks from string-array resources, and saving to a file, each started by an action intent.
 * Each step records its progress in a volatile status field and also commits it to private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers
 * without binding to the service. Results go out as local broadcasts carrying the status name, the
 * filename or the playlist id. The playlist object itself is handed over through the static
 * loadedPlaylist field and AudioService callbacks. Cancel intents are acted on in onStartCommand,
 * which sets fields that the running handler checks.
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

public class Radio97273_PlaylistManager extends IntentService {
	// Used to broadcast playlist events to the activity
	//
	private LocalBroadcastManager broadcastManager;

	// Use a volatile field so the service-wide status will be updated in all threads immediately
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The most recently loaded or expanded playlist
	//
	private static Playlist loadedPlaylist;

	// Use this so we can cancel them
	//
	private volatile PlaylistLoader loader;
	/**
	 * The expander is replaced on each expand and read from the main thread by onStartCommand and
	 * onDestroy while onHandleIntent writes it on the worker thread, hence volatile.
	 */
	private volatile PlaylistExpander expander;

	// Set when a cancel request arrives
	private volatile boolean cancelled;

	
	/***** Service messages *****/

	private static final String ACTION_LOAD = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Radio97273 segment, so they differ from the action
	 * strings and from getPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file; saveStatus writes and readStatus reads the key STATUS
	 * in it, and both must use the same name.
	 */
	private static final String PREF_NAME = "com.galravik.unitedstatesradio.Radio97273.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/***** Constructor *****/
	
	public Radio97273_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Radio97273_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained before any intent is handled, because every broadcast below depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	
	/**
	 * Runs when the service stops, either because the queue has drained or because a cancel called
	 * stopSelf.
	 */
	@Override
	public void onDestroy() {
		
		// Don't cancel the loader if saving
		//
		if(status == PlaylistStatus.SAVING) {
			
		}
		else {
			// Cancel any playlist loader
			//
			if(loader != null) {
				// The loader's state is written directly. During SAVING the field holds the loader
				// that savePlaylist created, so the branch above leaves it alone.
				if(loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
			
		// Cancel any playlist expander
		//
		if(expander != null) {
			// The expander is cancelled whatever the status is, unlike the loader.
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
	 * EXPAND sets loadedPlaylist before the expand reads it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
		}
		else {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long ONE_DAY_MILLISECS = 86400000;
				// Without the extra, the limit defaults to one day: 24 × 60 × 60 × 1000 = 86400000
				// ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				
				// Verify that we have everything we need
				//
				if(filename == null || "".equals(filename)) {
					// Fails before any loader is created; broadcastError leaves out a null
					// filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast this bad news
					//
					broadcastError(filename, null);
				}
				else {
					// Load the playlist
					//
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// If the load was cancelled, tell the main activity
					
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Checked only after loadPlaylist returns, so a cancel during the load
						// discards any playlist it built. Any one of the flag, a cancelled loader
						// or a cancelled expander triggers this branch.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast this bad news
						//
						broadcastError(filename, null);	
					}
					else {
						// Tell the main activity whether the playlist was loaded
						//
						if(playlist == null) {
							
							// Broadcast the news
							//
							Intent broadcastIntent = new Intent();
							// A null result is reported here with the status loadPlaylist left:
							// NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the loader
							// reported cancelled or failed.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							
							if(playlist == null) {
							}
							else {
								// Broadcast the news
								//
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set this static field so anyone can read it
								//
								loadedPlaylist = playlist;

								// Only the id travels in the intent; receivers reach the playlist
								// object through getLoadedPlaylist.
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String		playlistId = null;
				Playlist	newPlaylist = null;
				
				// Read once into a local so that later writes to the static field don't change the
				// playlist in the middle of an expand.
				final Playlist playlistToExpand = loadedPlaylist;
				
				// Expanding needs an earlier LOAD or setLoadedPlaylist; with nothing loaded, the
				// error broadcast carries neither filename nor id.
				if(playlistToExpand == null) {
					
					// Error!
					//
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast the news
					//
					broadcastError(null, null);	
				}
				else {
					playlistId = playlistToExpand.id;

					// Extract the other parameters. If they are not present, use 0 as the resource ids
					//
					int filesResid			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResid			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResid	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResid		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename	= intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the extra is true and the filename isn't the empty
					// string. A missing filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked once before the resources are read; a later cancel is seen through
					// expander.isCancelled() below.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast the news
						//
						broadcastError(null, playlistToExpand.id);	
						return;
					}
					else if(playlistToExpand != null) {
						final Resources resources = getResources();
						if(resources == null) {
							
						}
						else {
							// Stored in the field so that a cancel from onStartCommand or
							// onDestroy reaches this expander.
							expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if(expander == null) {
								
							}
							else {
								final String[] filenames	 = resources.getStringArray(filesResid);
								final String[] titles		 = resources.getStringArray(titlesResid);
								final String[] descriptions = resources.getStringArray(descriptionsResid);
								final String[] trackTypes	 = resources.getStringArray(trackTypesResid);
								
								// Copy certain fields from the old playlist to the new expander.
								//
								expander.description = playlistToExpand.description;
								expander.version = playlistToExpand.version;
								expander.category = playlistToExpand.category;
								expander.createdAt = playlistToExpand.createdAt;
								
								// A null result and a cancel during build are both handled by the
								// checks that follow.
								newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// All done expanding
					//
					if(expander != null && expander.isCancelled()) {
						// A cancel wins even when build returned a playlist; newPlaylist is then
						// discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast the news
						//
						broadcastError(null, playlistId);
					}
					else if(newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast the news
						//
						broadcastError(null, playlistId);	
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the expanded playlist to the audio service
						//
						AudioService.onPlaylistExpanded(newPlaylist);

						if(newPlaylist != null) {
							// Broadcast the news
							//
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set this static field so anyone can read it
							//
							loadedPlaylist = newPlaylist;
							
							// AudioService has already received newPlaylist before loadedPlaylist
							// is replaced and the broadcast is sent.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs inside the same intent, so the SAVING status and the save
						// broadcasts come after the EXPANDED broadcast.
						if(saveAfterExpanding) {
							// Store the playlist to a file whose name equals the value of the filename variable
							//
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// Saves whatever loadedPlaylist holds when this intent is reached, which reflects
				// the loads and expands handled earlier in the queue.
				savePlaylist(loadedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	
	/**
	 * Runs on the main thread for every intent before it is queued, so a cancel can act while
	 * onHandleIntent is still busy with an earlier intent. The cancel intent itself is still
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Cancel the operation
				//
				cancelled = true;
				if(loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf() with no id stops the service even with intents still queued, so
				// pending loads and expands are dropped.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

	/***** Private methods *****/
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
	
		saveStatus(STATUS, newStatus);
	}
	
	
	private void saveStatus(String key, PlaylistStatus newStatus) {

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs == null) {
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor == null) {
			}
			else {
				// Stored as the enum name. readStatus converts it back with valueOf, which throws
				// for a name that no longer exists in PlaylistStatus.
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so the stored status is in place before the
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when the file reads without error and its age is within the limit.
	 * Every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		  
		// Create a PlaylistLoader object to use its load method
		//
		loader = new PlaylistLoader();
		if(loader == null) {
		}
		else {
			try {
				// Taken before the read, so the age is measured from the start of the load.
				final long now = System.currentTimeMillis();
			
				// Read the playlist file
				//
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
				}
				else {
					final long ageMillisecs = now - loader.timestamp;

					// See if the playlist is stale
					//
					if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before the caller checks for a
						// cancel or sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Overwrites the loader field with a loader wrapping the playlist, which is why onDestroy
	 * skips the loader cancel while SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast the news
			//
			broadcastError(filename, null);		
		}
		else {
			// Set again because the expand path reaches here after setting EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			// Create a PlaylistLoader object to use its save method
			//
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
			}
			else {
				try {
					// Save the new Playlist object to the filename
					//
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the news
					//
					broadcastPlaylistSaved(filename);
				}
				catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					// Broadcast the news
					//
					broadcastError(filename, null);	
				}
			}
		}
	}
	
	
	/**
	 * The status isn't included; receivers that need it can call readStatus, which by now returns
	 * SAVED.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Sends the status name as it is at the time of sending, so callers set the error status
	 * first. The filename and id are added only when they aren't null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/***** Static methods *****/
	
	static void setLoadedPlaylist(final Playlist playlist) {
		// Lets other components set the playlist that ACTION_EXPAND and ACTION_SAVE work on.
		loadedPlaylist = playlist;
	}


	// A max age of 0 means the stored playlist is never considered stale
	//
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent for this service, with no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97273_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	
	/***** PUBLIC API *****/
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Returns UNKNOWN until a status has been stored. After that it returns the last status
	 * committed, which persists in preferences beyond the service's lifetime.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Also returns true while expanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/***** Public methods *****/

	public static String getPrefix() {
		// Matches the prefix of the action and broadcast strings, but not that of the extra keys.
		return "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.";
	}
}
