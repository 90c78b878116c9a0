/*
 * Runs playlist work on one background worker thread for four intent actions: load a playlist
 * file, expand the shared current playlist with tracks from string-array resources, save it, and
 * cancel. Load and expand store their result in the static currentPlaylist, and later expand and
 * save requests read it from there. Each step writes a PlaylistStatus to private
 * SharedPreferences, so other components can query progress through the static getters even after
 * the service stops. Results go out as local broadcasts: loaded, expanded, saved, not loaded, or
 * an error that carries the status. Cancel is intercepted in onStartCommand on the main thread,
 * because the worker handles one intent at a time.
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

public class Radio97272_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status written by setStatus. It is written on the worker thread
	 * and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a cancel intent on the main thread and read by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds either the loader of a load or the loader built by savePlaylist; onDestroy uses status
	 * to tell them apart.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
   /**
    * Static, so a playlist loaded by one service instance is still there for a later expand or
    * save after the service has stopped and been recreated.
    */
   private static Playlist currentPlaylist;
   
	/**
	 * Name of the preferences file that holds the persisted status string under K_STATUS_KEY.
	 */
	private static final String PREFERENCES = "com.galravik.unitedstatesradio.Radio97272.PlaylistManager";
	private static final String PACKAGE_PREFIX = "com.galravik.unitedstatesradio.Radio97272.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager.extra.";
	/**
	 * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT.
	 */
	private static final String K_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String K_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String K_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String K_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String K_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	/**
	 * Intent actions dispatched in onHandleIntent; cancel is also acted on in onStartCommand.
	 */
	private static final String K_ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String K_ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String K_ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String K_ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	/**
	 * Extra keys, public so senders and broadcast receivers can build and read intents.
	 */
	public static final String K_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String K_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String K_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String K_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String K_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String K_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String K_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String K_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String K_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Default maximum age is 1 day.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	/**
	 * Key within the preferences file; the value is a PlaylistStatus constant name.
	 */
	private static final String K_STATUS_KEY = "STATUS";
    
	public Radio97272_PlaylistManager()
	{
		super("Radio97272_PlaylistManager");
		// Initial in-memory value only; nothing is persisted until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
    * Creates an intent which will start the service and load the given
    * playlist file.
    *
    * @return the intent for starting the service.
    */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent naming this class, so the load action reaches this service directly.
		Intent intent = new Intent(K_ACTION_LOAD, null, context, Radio97272_PlaylistManager.class);
		intent.putExtra(K_FILENAME, filename);
		// Zero means we don't care how old the playlist is.
		intent.putExtra(K_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the built playlist only when the load succeeded and the playlist is young enough;
	 * otherwise it returns null. Stale, missing and IO-error cases set their own status. A
	 * cancelled or failed load that throws nothing leaves status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{		
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Time is taken before loading, so the time spent loading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// With the one-day default, a timestamp 25 hours old gives an age of
					// 90,000,000 ms, which exceeds 86,400,000 and so gives STALE. A timestamp in
					// the future gives a negative age and is also treated as stale. A maxAgeMillis
					// of 0 skips the check.
					long playlistAge = now - playlistLoader.timestamp;
					// If the max playlist age is exceeded, don't return the playlist.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException fileNotFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
	   currentPlaylist = newPlaylist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
	   return currentPlaylist;
	}
	/**
	 * Gets the status of the playlist service.
	 * 
	 * @return the status of the playlist service.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(K_STATUS_KEY))
		{
			String listStatus = preferences.getString(K_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(listStatus);
		}
		return status;
	}
	
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	/**
	 * Indicates whether a playlist expander is running.
	 * 
	 * @return true if a playlist is being expanded, false if the expander is not running.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether a playlist is being loaded or expanded.
	 * 
	 * @return true if a playlist is being loaded or expanded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether a playlist is being expanded or saved.
	 * 
	 * @return true if a playlist is being expanded or saved, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so they rely on onCreate having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
	   // A save in progress is left to finish; only a load or an expansion that is pending or
	   // running is cancelled.
	   if (status != PlaylistStatus.SAVING)
	   {
	      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
         {
	         playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
         }
	   }
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * A null or empty filename, or no playlist, fails at once with ERROR_SAVING. On success the
	 * method returns early, so the error lines after the try run only after an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader so the loader's save routine writes it.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status and saves it to the preferences.
	 * 
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus(K_STATUS_KEY, newStatus);
	}
	
	/**
	 * Broadcasts that the playlist has been saved.
	 * 
	 * @param filename the name of the playlist file.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(K_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(K_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves the playlist manager status.
	 * 
	 * @param key the preference key.
	 * @param status the status to save.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so getStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error with the playlist manager.
	 * 
	 * @param filename the name of the playlist file (optional).
	 * @param playlistId the playlist Id (optional).
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(K_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell which step failed from this status, for example ERROR_LOADING,
		// CANCELLED_EXPANDING or ERROR_SAVING.
		intent.putExtra(K_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(K_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(K_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued for
	 * onHandleIntent. This lets a cancel reach a load or expansion that is already running on the
	 * worker. The cancel intent is still queued by super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (K_ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (K_ACTION_LOAD.equals(action))
			{
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(K_FILENAME);
				// If the extra is absent, the one-day default applies; createLoadIntent always
				// sets 0, meaning no age limit.
				long maxAgeMillis = intent.getLongExtra(K_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist =  loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so even a fully loaded playlist
					// is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(K_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(K_STATUS, status.name());
						notLoadedIntent.putExtra(K_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(K_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so a receiver calling getCurrentPlaylist
							// already sees the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(K_FILENAME, filename);
							loadedIntent.putExtra(K_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (K_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load, expansion or
				// setCurrentPlaylist; without one it reports ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist playlist = null;
					// The expanded playlist keeps the id of the playlist it extends.
					String newPlaylistId = playlistToExpand.id;
					int filesResId = intent.getIntExtra(K_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(K_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(K_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(K_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(K_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion is only read from the intent when the filename is not
					// empty; savePlaylist itself rejects a null filename.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(K_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before reading resources, so a cancel that arrived during an earlier
					// load also stops this expansion.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new PlaylistExpander(newPlaylistId, playlistToExpand.name);
							if (playlistExpander != null)
							{
								// Four parallel arrays passed together to addTracks.
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes description, name, category and createdAt from the
								// current playlist. Only the entries come from resources.
								PlaylistExpander expander = playlistExpander;
								expander.description = playlistToExpand.description;
								expander.name = playlistToExpand.name;
								expander.category = playlistToExpand.category;
								expander.createdAt = playlistToExpand.createdAt;
								playlist = expander
										.addTracks(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel that landed during the build takes precedence over a built
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(K_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(K_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs in the same worker call, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				}
			}
			else if (K_ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(K_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (K_ACTION_CANCEL.equals(action))
			{
				// Do nothing as cancel is already handled in onStartCommand.
			}
		}
	}
}
