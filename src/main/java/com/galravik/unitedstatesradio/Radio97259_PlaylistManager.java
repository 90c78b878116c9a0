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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. It
 * reports results through local broadcasts and keeps its status in shared preferences so that
 * readStatus can see it.
 */
public class Radio97259_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. The cast keeps the product in long arithmetic. This is
	 * the default maximum age when a load intent carries no age extra.
	 */
	public static final long MAX_STALENESS_MILLISECS = (long)1000 * 60 * 60 * 24; // 1 day
	
	/**
	 * Static, so a playlist loaded by one intent stays available to later expand and save intents,
	 * even in a new service instance.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio97259_PlaylistManager()
	{
		super("Radio97259_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} for starting the playlist loading process.
	 * 
	 * @param context Context for the intent. Cannot be null.
	 * @param filename Filename from which to load the playlist.
	 * @return Newly created {@link Intent}.
	 */
	static Intent createLoadIntent (final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97259_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 switches off the staleness check in loadPlaylist, so intents built here load
		// the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file.
	 * 
	 * @return The loaded playlist, or null if it could not be loaded or is
	 *		older than maxAgeMillis.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		// Instantiate loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try
		{
			// Load the playlist.
			long now = System.currentTimeMillis();
			loader.load(Radio97259_PlaylistManager.this, filename);
			// On cancel this returns null without changing the status, so the caller reports the
			// cancel. On failure the status becomes ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed())
			{
				// The loading was cancelled or did not succeed.
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// Check if the playlist is not too old for our liking.
			long timeOfLoad = now - loader.timestamp;
			// Example: now 100,000,000 minus timestamp 10,000,000 gives 90,000,000, which is
			// over one day, so the result is STALE. A negative age means a timestamp later than
			// now, and it is also treated as stale.
			if (maxAgeMillis > 0 && (timeOfLoad < 0 || timeOfLoad > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// Build the playlist.
			playlist = loader.buildPlaylist(Radio97259_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
					
			// AudioService hears about the playlist before currentPlaylist is replaced and before
			// the LOADED broadcast goes out.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Reads the saved status from preferences, so it works without a running instance. It returns
	 * UNKNOWN when nothing is saved. A stored name that matches no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in saveStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.galravik.unitedstatesradio.Radio97259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * @return The prefix used by this service's names.
	 */
	public static String getPrefix ()
	{
		return "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.";
	}

	/**
	 * @param playlist Sets the current playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		Radio97259_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to a file.
	 * @param playlist The playlist to save.
	 * @param filename The file name.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel now targets the save loader. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(Radio97259_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status and saves it to the shared preferences.
	 * 
	 * @param status Status to save.
	 */
	private void setStatus (final PlaylistStatus status)
	{
		// The field is set before it is saved, so broadcasts that read status.name() report the
		// new value.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts the "playlist saved" message.
	 * 
	 * @param filename Filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved (final String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves the status to the shared preferences.
	 * 
	 * @param key Key of the status value.
	 * @param status Status value.
	 */
	private void saveStatus (String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.galravik.unitedstatesradio.Radio97259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the calling thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * 
	 * @param filename File name of the playlist. Can be null.
	 * @param playlistId Id of the playlist. Can be null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy ()
	{
		// A save in progress is not cancelled on destroy, so the file write can finish. Load and
		// expand work is cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent (final Intent intent)
	{
		// Null intents are ignored.
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is one day. createLoadIntent always sends 0,
			// which disables the check.
			long maxStaleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_STALENESS_MILLISECS);
			
			// Make sure the filename is not null or empty.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist.
			Playlist playlist = loadPlaylist(filename, maxStaleness);

			// Report a cancellation that happened while loading.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				// A cancel takes precedence over the null-result branch below, so the broadcast is
				// ERROR rather than NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If the playlist has failed to load correctly, just quit.
			if (playlist == null) 
			{
				// Need to broadcast with status.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			// Not null, loaded successfully. Broadcast that we've loaded it.
			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success, so a failed load keeps the previous
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		// Expand the current playlist.
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Current playlist.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String remoteSourceUrl = null;
			Playlist playlist = null;
			// Read the resource ids and options from the intent.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			boolean saveAfterExpanding = false;
			// An empty filename turns off saving. A null filename passes this check, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (playlistToExpand != null) ? playlistToExpand.id : null);
				return;
			}
			else if (playlistToExpand != null)
			{
				remoteSourceUrl = playlistToExpand.url;
				Resources resources = getResources();
				if (resources != null)
				{
					// Recreate playlist expander.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, remoteSourceUrl);
					if (expander != null)
					{
						// All four resource ids must be supplied. The default of 0 is not a valid
						// resource id, and getStringArray throws for it.
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The header fields are copied from the current playlist before build, so the
						// expanded playlist keeps them.
						expander.version = playlistToExpand.version;
						expander.description = playlistToExpand.description;
						expander.category = playlistToExpand.category;
						expander.createdAt = playlistToExpand.createdAt;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, 
						(playlistToExpand != null) ? 
								playlistToExpand.id : null);
				return;
			}

			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService, the broadcast and currentPlaylist all use the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast the new playlist.
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later SAVE writes the
					// expanded version.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Commit playlist to disk.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, 
						(playlistToExpand != null) ? 
								playlistToExpand.id : null);
			}
		}
		
		// Save the playlist.
		else if (ACTION_SAVE.equals(action))
		{
			// Set the status of the service.
			setStatus(PlaylistStatus.SAVING);
			
			// Current playlist.
			Playlist playlistToSave = currentPlaylist;
			// SAVE always writes the shared current playlist. The intent supplies only the
			// filename.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs before the queued intent is handled, so the cancel reaches
				// work already in progress. No branch in onHandleIntent matches CANCEL. stopSelf
				// leads to onDestroy, which cancels again.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
