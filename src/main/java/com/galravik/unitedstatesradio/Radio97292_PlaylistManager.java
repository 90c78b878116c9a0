/*
 * Background IntentService that loads, expands and saves one playlist on its worker thread, driven
 * by intents whose actions are built from PREFIX. onHandleIntent picks the branch: load reads a
 * file through Playlist.PlaylistLoader and checks its age, expand rebuilds the current playlist
 * with extra tracks from string-array resources through Playlist.PlaylistExpander, and save writes
 * the current playlist through a loader. Each step records progress with setStatus, both in a
 * volatile field and in SharedPreferences under "STATUS", so the static is* helpers can read it
 * from other components. Results go out as local broadcasts, and a loaded or expanded playlist is
 * kept in the static currentPlaylist. CANCEL is acted on in onStartCommand, which runs on the main
 * thread when the intent arrives, so it can flag a loader or expander the worker is still running.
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

public class Radio97292_PlaylistManager extends IntentService
{
	/**
	 * Also the SharedPreferences file name used by readStatus and putStatus.
	 */
	static final String PREFIX = "com.galravik.unitedstatesradio.Radio97292.PlaylistManager";
	
	// Intent extras use a prefix without the "Radio97292" part
	private static final String EXTRA_PREFIX = "com.galravik.unitedstatesradio.PlaylistManager";
	
	private static final String LOAD       = PREFIX + ".action.LOAD";
	private static final String EXPAND     = PREFIX + ".action.EXPAND";
	private static final String SAVE       = PREFIX + ".action.SAVE";
	private static final String CANCEL = PREFIX + ".action.CANCEL";
	private static final String PLAYLIST_LOADED  = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED  = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED  = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED   = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR   = PREFIX + ".broadcast.ERROR";
	
	private static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String STATUS = EXTRA_PREFIX + ".extra.STATUS";

	private static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The same field holds the loader for loading and for saving, which is why onDestroy checks
	 * for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send this value as
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio97292_PlaylistManager()
	{
		super("Radio97292_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
	 * timestamp; an intent without the extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(LOAD, null, context, Radio97292_PlaylistManager.class);
		result.putExtra(FILENAME, filename);
		result.putExtra(MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status; if the
	 * loader ends cancelled or failed without throwing, the status stays at LOADING as set by the
	 * caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before the read, so age is measured from the start of the load.
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!(this.loader.isCancelled() || this.loader.isFailed()))
				{
					long age = currentTime - this.loader.timestamp;
					if (maxAgeMillisecs > 0L)
					{
						// Example: maxAge 86400000 and a timestamp 90000000 ms old gives age >
						// maxAge, so STALE and null; a timestamp in the future gives a negative
						// age and is also STALE.
						if ((age < 0L) || (age > maxAgeMillisecs))
						{
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = this.loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e1)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * UNKNOWN when nothing has been stored; a stored string that is not an enum name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFIX, 0);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getActionPrefix()
	{
		// Ends with a dot, so getActionPrefix() + "action.LOAD" equals LOAD.
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio97292_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if ((filename != null) && (!"".equals(filename)))
			{
				setStatus(PlaylistStatus.SAVING);
				// The loader wraps the playlist and does the writing.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader == null)
				{
					return;
				}	
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together so in-process and cross-component readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFIX, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value before the next
				// step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// Carries the status that led to the error so receivers can tell the causes apart;
		// filename and id are added only when known.
		intent.putExtra(STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any component with
	 * a context, not only the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing is left alone while status is SAVING; an active expander is
		// cancelled either way.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// 86400000 ms is 24 hours, used only when the intent carries no max age.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist came back.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(PLAYLIST_LOADED);
							intent1.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intent1.putExtra(FILENAME, filename);
							intent1.putExtra(PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(intent1);
						}
					}
					else
					{
						Intent intent1 = new Intent();
						intent1.setAction(PLAYLIST_NOT_LOADED);
						intent1.addCategory("android.intent.category.DEFAULT");
						// STATUS is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
						// loader failed without an exception.
						intent1.putExtra(STATUS, this.status.name());
						intent1.putExtra(FILENAME, filename);
						this.broadcastManager.sendBroadcast(intent1);
					}
				}
				else
				{
					// A missing or empty filename is reported as a loading error without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null)
				{
					String oldPlaylistID = oldPlaylist.id;
					Playlist newPlaylist = null;
					// All four resource IDs are required; the default 0 is not a valid resource,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test and is rejected later in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					Resources res;
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						res = getResources();
						if (res != null)
						{
							// The expander keeps the old id, name and metadata, so the new
							// playlist replaces the old one with extra tracks.
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								this.expander.description = oldPlaylist.description;
								this.expander.version = oldPlaylist.version;
								this.expander.category = oldPlaylist.category;
								this.expander.createdAt = oldPlaylist.createdAt;
								newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the build as well, since a CANCEL can arrive while tracks are
					// being added.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the new playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(PLAYLIST_EXPANDED);
							intent1.addCategory("android.intent.category.DEFAULT");
							// Replaced before the broadcast, after AudioService has been given the
							// new playlist.
							currentPlaylist = newPlaylist;
							intent1.putExtra(PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(intent1);
						}
						// Saving follows the broadcast, moving the status from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; none leads to ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
			}
			else if (CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here rather than in onHandleIntent, which would only see it after the
			// running job ends; the intent still goes to super and is queued, where it does
			// nothing.
			if (CANCEL.equals(intent.getAction()))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Leads to onDestroy, which cancels any loader or expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
