/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop buttons, a title, and a time display. The playlist is
 * either built directly from resource arrays or requested from Radio97271_PlaylistManager, whose
 * LOADED, EXPANDED and ERROR broadcasts install the result in the adapter and the service. State
 * broadcasts from the audio service set the title, time and play/pause visibility; a one-second
 * Runnable refreshes the time while playing, and a blinker flashes it while paused. Context menu
 * entries open track info dialogs, share text, start downloads or set ringtones after permission
 * checks. Service binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.galravik.unitedstatesradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The two callbacks named a receive row taps and context menu creation from PlaylistAdapter, and
 * onClick handles the control buttons, so every user action passes through this activity before
 * reaching the services.
 */
public class Radio97271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;

	/**
	 * Stays -1 until onCreate replaces it with the default station id; the share actions use it to
	 * name the station when no track text is available.
	 */
	int stationId = -1;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * On connect, the service reference is taken from the binder, the display is refreshed, the
	 * blinker restarts if this playlist is paused, and the two playlists are reconciled before any
	 * pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState playBackState = audioService.getState();
				if (playBackState == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Sync any changes to the playlist
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An idle service with no playlist or an empty one is given this activity's
				// playlist, so later play intents act on it.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				else
				{
					// When both sides hold the same playlist, the activity adopts the service's
					// instance. From then on both share one object, so the current index and state
					// the service changes are what the adapter draws.
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				// An explicit AutoPlayTrack takes precedence over the default start at track 0.
				// Both markers are cleared so a later rebind does not start playback again. As in
				// setupAdapter, playback starts only when the service is stopped, or paused on a
				// different playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSession cacheStatusTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// called when the connection is made
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio97271_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Dropping the status task here means a new one has to be created after the next
			// connection.
			cacheStatusTask = null;
		}
	};
	
	/**
	 * True when the resource arrays allow expansion. It decides whether onCreate loads the saved
	 * playlist, whether onStop saves it and whether onRestart reloads it, and it is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once
	 * setupAdapter or onServiceConnected has had the chance to start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being retained for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The last text given to setTrackTitle, kept even when the view is absent. onSaveInstanceState
	 * stores it, and the Stopped handler compares it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	/**
	 * A lazily found view cache. playTrack and onStop reset it to null, and updateNowPlaying
	 * writes the title only while it is null, so a reset forces a fresh title on the next update.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
		
	/**
	 * The playlist shown by the adapter. It can be replaced by the service's instance on connect,
	 * or by the manager's current playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistCacheSyncTask syncTask;
	/**
	 * Phase of the blink toggle; starting at false, the first tick hides the time and the second
	 * shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so posted Runnables run on the UI thread
	 * even when a lookup callback fires elsewhere.
	 */
	private final Handler handler = new Handler();

	/**
	 * These four flags decide both which context menu entries a adds and whether
	 * onContextItemSelected acts on them; as initialised, only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	// Toggles the visibility of the time display while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					if (blinkVisible)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					blinkVisible = ! blinkVisible;
				}
			}
	});
	
	/**
	 * Copies the service position into the seek bar and time text, then reposts itself one second
	 * later only while the service reports playing, so pausing or stopping ends the loop on its
	 * own.
	 */
	private Runnable progressUpdater = new Runnable() {
			@Override
			public void run()
			{
				if (audioService != null)
				{
					SeekBar seekBar = Radio97271.this.seekBar;
					if (seekBar != null)
					{
						int seekPosition = audioService.getPosition();
						// A position of -1 means no position is known; the text then reads 0:00
						// instead of a formatted value.
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							setTimeText(TimeFormatter.format(seekPosition));
						}
						else
						{
							seekBar.setProgress(seekPosition);
							setTimeText("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
					else
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
							setTimeText(TimeFormatter.format(seekPosition));
						else
							setTimeText("0:00");
						if (audioService.isPlaying())
							timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
	};


	/**
	 * Reacts to the audio service's local broadcasts, but only while the service holds this
	 * activity's playlist, so another station's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingThisPlaylist())
				return;
			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not the exact name of a
				// PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title, switches to the pause button, stops the blink
					// with the time visible, and resets the bar and time to zero before the first
					// position arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					
					case Playing:
						updateNowPlaying();
						updateControls(true);
						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused brings back the play button and starts the blinker, which keeps
					// toggling the time view until another state stops it.
					case Paused:
						updateControls(false);
						if (blinker != null)
							blinker.start();
						break;
					
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset to zero.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);
						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// On stop the title is blanked, unless it already shows the no_track text,
						// which is left as it is.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					default:
						break;
				}

				// Every state change redraws the list, so rows that show playing or paused marks
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is replaced by an empty
				// title while the service is stopped and the current title is not no_track, so a
				// stopped player does not show a track name.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && ! statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				// A null message is ignored; otherwise the error text takes the title's place
				// until the next title update.
				String msg = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED starts an expansion instead, and an ERROR_EXPANDING status only hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistChanged = true;
				// Evaluated against the old playlist before it is replaced. The flag is true only
				// when the service exists and has no playlist or the same one. Example: while the
				// service plays another station's list, it stays false and that playback is left
				// alone.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& ! audioService.getPlaylist().isSamePlaylist(playlist))
					playlistChanged = false;
				// The repeat mode is read from the old playlist and the shuffle mode from
				// preferences before the swap, so the user's choices carry over to the loaded
				// list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio97271_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is reconciled first, then the adapter shows the list, then the
					// list is written back to its file.
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (playlistChanged)
					{
						// Safe to dereference because playlistChanged is only true when
						// audioService was non-null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState playBackState = audioService.getState();
						if (playBackState == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If we failed to load it, just expand it
				expandPlaylist();
			}
			else if ("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED except that nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding. The spinner is hidden
				// even when no playlist came back.
				boolean playlistChanged = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& ! audioService.getPlaylist().isSamePlaylist(playlist))
					playlistChanged = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio97271_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Codes other than ERROR_EXPANDING are accepted but change nothing.
				String statusCode = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					// The STATUS extra must be the exact name of a PlaylistStatus constant,
					// or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	private int lastRotation = -1;
	/**
	 * Decides whether the options menu keeps its refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
	 * refreshMenuItem is set.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * The SAVE intent carries only the file name, so the playlist to save is handed to the manager
	 * through its static setter before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.action.SAVE", null, this, Radio97271_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97271_playlist.json");
		Radio97271_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * holds a different playlist, it returns early and the service keeps its own list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkInitialized();
				// The identity test is against the field playlist, not newPlaylist; when the
				// service already holds that exact object, no index is carried over and only the
				// state is copied.
				if (! servicePlaylist.isIdentical(playlist))
				{
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only if it still points at the item
					// the service is playing. Otherwise the item is searched in newPlaylist, first
					// as an item, then by URI. Example: index -1, with the current item at
					// position 2 of the new list, gives 2.
					if (index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// A found index that does not fit newPlaylist, or -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the two playlists are identical, so the
				// adapter can draw the right mark.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updateNowPlaying()
	{
		// Does nothing unless the service plays this playlist. Otherwise it refreshes the title
		// only when the title view cache was reset, sets the time, and matches the buttons to the
		// play state.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isTrackLoaded())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
					setTimeText(TimeFormatter.format(seekPosition));
				else
					setTimeText("0:00");
				// Starts the one-second progress loop only while playing; progressUpdater stops
				// re-posting on its own. An earlier post is removed first, so only one loop runs.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Sets the activity's index first so the playlist handed to the service already points at the
	 * track. Nothing happens when the adapter has no item at that index or no service reference
	 * exists.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
			startService(intent);
			// Resetting the cache makes the following updateNowPlaying write the new track's
			// title.
			trackTitleView = null;
			// audioService stays set after onStop, so the binding can be gone here; the same play
			// intent is then used to bind, and onServiceConnected refreshes the display instead.
			if (! serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup so the text survives in instance state even while the
		// layout has no title view.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Expanding the refresh item's action view is how progress is shown. With no menu item yet,
	 * the request waits in progressPending.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Cleared in both cases so a later menu creation does not show a stale spinner.
		progressPending = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97271_activity_title);

		// The stub is filled with the radio_controls layout. With NO_ID as inflated id, the
		// inflated view keeps the id from its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null)
				viewStub.setVisibility(View.GONE);
		}
		
		// Only play, pause and stop are wired here; onClick also handles the prev, next, shuffle
		// and repeat ids.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationInfo.getDefaultStationId(this);
		boolean gettingExpansionInfo = false;
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// The local copy feeds the playlist age decision below; the field copy tells the
			// dialog code that the info dialog was open.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a track info lookup was running; it also forces an immediate
			// playlist check below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingExpansionInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh start, so recreation after rotation does
			// not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: opening the activity from a notification gives false, so returning to a playing
		// station does not restart it at track 0.
		autoPlayPending = (savedInstanceState == null && ! fromNotification) ? true : false;

		// A new load or build is started only when the manager is idle; otherwise its broadcast is
		// awaited and the receivers registered in onStart apply the outcome.
		if (! Radio97271_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97271_track_types, R.array.Radio97271_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;   // we have/can refresh the playlist
				// Check for changes to the playlist but don't expand it now
				long maxAge = showingTrackInfo || gettingExpansionInfo ? 0 : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built directly from the resource arrays and shown
				// at once, with no manager round trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.url = "Radio97271/radio_playlist_468636_504518_97271";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio97271_track_files, R.array.Radio97271_track_titles, R.array.Radio97271_track_descriptions, R.array.Radio97271_track_types);
				playlistExpander.source = Playlist.Source.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = this.getClass().getName();
				playlist = playlistExpander.build();
				setupAdapter();
			}
		}
		else
		{
			// On recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97271_track_types, R.array.Radio97271_track_files);
				needRefreshAction = playlistExpandable;   // we have/can refresh the playlist
			}
			
			if (Radio97271_PlaylistManager.isExpanding(this))
				// Still expanding, so keep showing the progress spinner
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Passing -1 makes applyToolbarTheme take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the share text for a track. Example: title "Song", album "A", year "1999" gives "Song
	 * (A, 1999)"; title only gives "Song". With no title the URI is used. A non-empty result is
	 * wrapped in the listening_to string; with neither title nor URI it is empty.
	 */
	private String describeTrack(AudioItem track)
	{
		String details = "";
		
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// Example: title "Song", artist "B", year "2001" and no album gives "Song (B,
				// 2001)"; only a year gives "Song (2001)".
				if (haveAlbum || haveArtist || haveYear)
				{
					details = title + " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
							details += ", " + artist;
						if (haveYear)
							details += ", " + year;
					}
					else
					{
						if (haveArtist)
						{
							details += artist;
							if (haveYear)
								details += ", " + year;
						}
						else if (haveYear)
							details += year;
					}
					details += ")";
				}
				else
					details = title;
					
				// A shareable URI is appended after a space, so "Song (A, 1999)" becomes that text
				// followed by the URI.
				if (track.hasShareableUri())
				{
					if (details.length() > 0)
						details += " ";
					details += track.uri;
				}
			}
			else
			{
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					details = track.uri;
			}
		}
		
		return details.length() > 0 ? getString(R.string.listening_to, details) : "";
	}
	
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		if (id == 2)
		{
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel stops the dialog from being shown
						// again after the activity is recreated.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
		}
		else if (id == 3)
		{
			dialog = new ProgressDialog(this);
			ProgressDialog progressDlg = (ProgressDialog)dialog;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);

			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling aborts a running lookup and removes the dialog, so the next
					// showDialog(3) builds a new one; with no task running nothing is cleared.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
		}
		else
			dialog = super.onCreateDialog(id);
		
		return dialog;
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
	 * outcome arrives through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.action.LOAD", null, this, Radio97271_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97271_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		// Built on the application context. Before the request starts, the manager is given a
		// track-less playlist with the same url, id and modes that the expanded list should have.
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97271_PlaylistManager.class);
		
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.url = "Radio97271/radio_playlist_468636_504518_97271";
		playlistExpander.source = Playlist.Source.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();
		Playlist expandingPlaylist = playlistExpander.build();
		Radio97271_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
		
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97271_track_files);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97271_track_titles);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97271_track_descriptions);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97271_track_types);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97271_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Show progress spinner until the playlist has been expanded
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and only swaps its playlist later, then restores the scroll
	 * position. It then runs the pending auto-play if the service is already bound; if it is not,
	 * the markers stay set for onServiceConnected.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(Radio97271.this, this, this, playlist, R.layout.audio_list_row_radio97271));
        else
        {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
        	// An explicit AutoPlayTrack wins over the default start at track 0. Both markers are
        	// cleared afterwards, whether or not playback was allowed to start.
        	if (autoPlayTrack >= 0)
        	{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
        	}
        	else if (autoPlayPending)
        	{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThisPlaylist))
					playTrack(0);
        	}
        	else
				return;
        	autoPlayPending = false;
        }
	}

	/**
	 * Shuffle and repeat modes are stored in this shared file, while the list scroll position and
	 * the last track use the activity's own preferences.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * A stored preference wins, then the playlist's mode, then the service's, and SEQUENTIAL last.
	 * valueOf throws if the stored name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		if (storedMode != null)
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Missing data gives index 0, so the list starts at the top.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; when no row is fully visible it saves 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The state name and current index are written with the scroll position,
						// synchronously through commit.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The index from the launching intent's AutoPlayTrack extra; -1 means none was requested or it
	 * has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Text for the track info dialog. The lookup callbacks fill these fields, and they are saved
	 * and restored so a recreated dialog shows the same values.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	boolean showingTrackInfo;
	/**
	 * The description scroll offset; it is captured in onSaveInstanceState and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with current
	 * playback, returning true if any entry changed so onPostExecute can redraw the list. The
	 * activity field must be set before execute.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio97271 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.cacheService != null)
			{
				boolean haveWifi = NetworkState.isAvailable();
				boolean online = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// The current item is taken from the service only when it plays this playlist;
					// otherwise an empty item is compared, so no row is treated as current.
					boolean playlistsEqual = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistsEqual ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isSameItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// An entry flagged as cached loses the flag when the file cannot be
							// confirmed. A DOWNLOADED entry without the flag is flagged when its
							// file exists, or reset to NONE when it does not.
							boolean persistent = cacheItem.cached;
							if (persistent)
							{
								boolean fileAvailable = haveWifi
									&& activity.cacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (! fileAvailable)
								{
									activity.cacheService.setFlag(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileAvailable = haveWifi
										&& activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (fileAvailable)
									activity.cacheService.setFlag(uri, true);
								else
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								result = true;
							}
			
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only when downloads are allowed,
							// and never for live streams or items that are not downloadable.
							if (online && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && ! item.type.isLiveStream())
									activity.cacheService.download(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark left on any row other than the
								// service's current item is turned into STOPPED.
								if (! playlistsEqual || ! isSameItem)
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current item's entry mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (playlistsEqual && isSameItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								result = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run; playback marks are left as they
					// are.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							boolean persistent = cacheItem.cached;
							if (persistent)
							{
								boolean fileAvailable = haveWifi
										&& activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (! fileAvailable)
								{
									activity.cacheService.setFlag(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileAvailable = haveWifi
										&& activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
								if (fileAvailable)
									activity.cacheService.setFlag(uri, true);
								else
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task never redraws, and an unchanged cache does not redraw either.
			if (! isCancelled())
			{
				if (result.booleanValue())
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Negative positions are ignored; any other tap starts that row through playTrack.
	 */
	@Override public final void a(int pos)
	{
		if (pos < 0)
			return;
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each optional field shows or hides its heading, divider and text together, depending
			// on whether its string is non-empty; a missing title is replaced by a placeholder
			// instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// show a placeholder when the title is missing
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description text has been
							// laid out; scrolling earlier could be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			// With no pending item there is nothing to look up. Removal is posted so it happens
			// after this preparation returns.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							removeDialog(3);
						}
					});
				}
				return;
			}
			
			// A live stream's status page is fetched only when it differs from the last page that
			// could not be read; otherwise the dialog opens at once with empty metadata.
			if (item.type.isLiveStream())
			{
				if (isNewHtml(item.uri))
				{
					pendingItem = item;
					StreamInfoListener notifier = new StreamInfoListener()
					{
						@Override
						public void infoReady(StreamMetadata metadata)
						{
							// A status page that can't be read is remembered, so it is not asked for again.
							if (metadata == StreamMetadata.empty())
								lastBadHtml = item.uri;
							showTrackInfo(item, metadata);
						}
					};
					StreamInfoTask infoTask = new StreamInfoTask(notifier);
					pendingTask = infoTask;
					infoTask.execute(new String[] { item.uri });
					return;
				}
				showTrackInfo(item, StreamMetadata.empty());
				return;
			}
			pendingItem = item;
			// The URL and asset lookups share this listener. It clears the pending markers, then
			// fills the dialog on the UI thread, taking the title from the tags when they have a
			// non-empty one and falling back to the item's title.
			UrlInfoListener notifier = new UrlInfoListener() {

				@Override
				public void infoReady(final AudioTags mediaData)
				{
					pendingTask = null;
					pendingItem = null;
					if (handler == null)
						return;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							trackTitle = mediaData != null && mediaData.title != null && mediaData.title.length() > 0 ? mediaData.title : item.title;
							trackAlbum = mediaData != null ? mediaData.album : "";
							trackArtist = mediaData != null ? mediaData.artist : "";
							trackYear = mediaData != null ? mediaData.year : "";
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
				}
			};
			if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(notifier);
				pendingTask = assetTask;
				try
				{
					String uri = item.uri;
					// Asset paths are joined with the playlist folder when it is set. Example:
					// folder "audio" and URI "a.mp3" open "audio/a.mp3".
					String assetFolder = playlist != null ? playlist.folder : null;
					if (assetFolder != null && ! "".equals(assetFolder))
						uri = assetFolder + '/' + uri;
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
				}
				catch (IOException e)
				{
					// If the asset cannot be opened, the dialog still opens, showing only the
					// item's own title and description.
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null)
					{
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								removeDialog(3);
								trackTitle = item.title;
								trackDescription = item.description;
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
								trackShoutcast = "";
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
					return;
				}
			}
			else
			{
				UrlInfoTask urlTask = new UrlInfoTask(notifier);
				pendingTask = urlTask;
				urlTask.execute(new String[] { item.uri });
			}
		}
	}

	/**
	 * Used by the stream lookup. The dialog work is posted to the UI thread, so it can be called
	 * from whatever thread the metadata arrives on.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler == null)
			return;
		handler.post(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					removeDialog(3);
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String sep = System.getProperty("line.separator");
						// Example: item title "Station" with song "Song" gives "Station", two line
						// separators, then "Song"; an empty song title leaves just "Station".
						trackTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
						// A non-zero status picks the online string. The listener counts, peak,
						// maximum and bitrate are placed on separate lines under it.
						trackShoutcast = 
								getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) 
								+ sep
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ sep
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ sep
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ sep
								+ getString(R.string.metadata_bitrate, metadata.bitrate)
								;
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
				}
			}
		);
	}
	
	/**
	 * Ends the track info lookup: no task and no pending item remain.
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Shows refreshed track info from its top.
	 */
	void refreshTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the track info dialog, so the next show builds it anew.
	 */
	void dismissTrackInfoDialogs()
	{
		removeDialog(2);
	}

	/**
	 * Changes the activity's playlist and the service's, which may be one object, and stores the
	 * choice. The toast appears only for a non-empty message; the options menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The service is told through its setter, the activity's playlist field is set directly, and
	 * the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	/**
	 * Shared by all instances; it decides through its material theme check whether the parent
	 * screen is reachable.
	 */
	private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isThemeEnabled(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void updateControls(boolean isPlaying)
	{
		// The pause button is shown only when playback is on and the service holds this playlist.
		// Example: with another station playing, isPlaying is true but the play button stays
		// visible.
		boolean playing = false;
		if (isPlaying && isPlayingThisPlaylist())
			playing = true;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		Context context = this;
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist before the play intent, and the intent
					// names the current index, or 0 without a playlist. If no service reference
					// exists, the click does nothing.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
					intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
					startService(intent);
					return;
				}
			}
			else if (id == R.id.prev)
			{
				// When another playlist is playing, prev and next only move this list's selection
				// and redraw it; no audio starts.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();							
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();							
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getPlaylistMode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// it starts from OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);	
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept out of the bundle.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Remembers the status page URI whose metadata came back empty; volatile, so a write made on
	 * another thread is seen by the next isNewHtml check.
	 */
	volatile String lastBadHtml;

	private boolean isNewHtml(String html)
	{
		// A null URI is never treated as new; any other URI is new unless it equals the remembered
		// one.
		if (html == null)
			return false;
		return ! html.equals(lastBadHtml);
	}
	
	/**
	 * The item being looked up and its running task. The item is saved in instance state, and
	 * onCreate restores it and marks the lookup as in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	@Override public void onPause()
	{
		super.onPause();
		// Saving the scroll here lets restoreListScroll return to the same row after recreation or
		// a playlist reload.
		saveListState();
		configChanging = false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// 50 is the request code requestWriteSettings uses for the system settings screen. If the
		// permission is now granted, the stored request resumes; otherwise it is forgotten.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingSettingsCode != -1)
					setRingtoneWithPermission(pendingPermissionCode, pendingSettingsCode);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingSettingsCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override public void onResume()
	{
		super.onResume();
	}
	
	@Override public void onDestroy()
	{
		// The lookup task is cancelled so its callback cannot post dialog work to a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		// The service reference is dropped only here, so between onStop and onDestroy it may still
		// point at an unbound service.
		audioService = null;

		super.onDestroy();
	}

	@Override public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// (Re)bind to player service
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets it back to null, so registrations never pile up.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filterPlayer = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			filterPlayer.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterPlayer.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			filterPlayer.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			filterPlayer.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			filterPlayer.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filterPlayer);
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filterRingtone = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			filterRingtone.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
		}
		
		if (playlistReceiver == null)
		{
			final IntentFilter filterPlaylist = new IntentFilter("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylist.addAction("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylist.addAction("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylist.addAction("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterPlaylist.addAction("com.galravik.unitedstatesradio.Radio97271.PlaylistManager.broadcast.ERROR");
			filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
		}

		// Restarts the progress loop that onStop removed, if the service is already bound and
		// playing.
		updateNowPlaying();
	}
	
	/**
	 * Set whenever bindService is called and cleared only in onStop, so a started activity never
	 * binds twice.
	 */
	private boolean serviceBinding = false;
	private PlayerType playerType = PlayerType.STREAM;
	
	@Override protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, an EXPANDED status makes the list expand again, and a SAVED
		// status reloads it when the file is older than 24 hours; other statuses are left alone.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio97271_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	@Override public void onStop()
	{
		super.onStop();
		
		// Saved unless the manager is already saving or expanding, so a running write is not
		// overlapped.
		if (playlistExpandable && ! Radio97271_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinds even while only binding, since bindService was already called; afterwards the
		// next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop stops here; updateNowPlaying in the next onStart starts it again.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// The cached title view and seek bar are dropped, so the next lookups find the views
		// afresh and updateNowPlaying rewrites the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private Toast toast = null;
	
	/**
	 * One Toast is reused, so fast repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast == null)
			return;

		toast.setText(message);
		toast.show();
	}

	/**
	 * The context menu group of a ringtone request (1 ringtone, 2 notification, 3 alarm) and the
	 * playlist position, kept while a permission or settings screen is pending; -1 means none.
	 */
	private int pendingPermissionCode = -1;
	private int pendingSettingsCode = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 map to ringtone types 1, 2 and 4, as in setRingtoneWithPermission.
		// An empty grantResults counts as denied, and both pending values are cleared after any
		// result.
		switch (requestCode) 
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingSettingsCode, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingSettingsCode, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingSettingsCode, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionCode = -1;
		pendingSettingsCode = -1;
	}

	private boolean canWriteSettings()
	{
		// Before Android M no write-settings grant exists, so it always returns true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens this package's write-settings
	 * screen with request code 50; any other button, or cancelling, forgets the request.
	 */
	private void requestWriteSettings(int permissionCode, int settingsCode)
	{
		pendingPermissionCode = permissionCode;
		pendingSettingsCode = settingsCode;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int item)
				{
					switch (item)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// OK
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel
						default:
							pendingPermissionCode = -1;
							pendingSettingsCode = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingSettingsCode = -1;
				}
			}
		);
	}

	@Override public final void a(ContextMenu menu, int pos)
	{
		// Positions outside the playlist produce no entries. Each entry uses the row position as
		// its item id and the action as its group, which onContextItemSelected decodes.
		if (playlist == null || ! playlist.isValidIndex(pos))
			return;
		AudioItem item = playlist.getItem(pos);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneEnabled && hasTelephony())
			menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
	}
	
	private boolean hasTelephony()
	{
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    
	    // A missing telephony service counts as having telephony; only a reported PHONE_TYPE_NONE
	    // rules it out.
	    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position; -1 marks entries that are not row actions and
		// is passed to the superclass.
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);
		int group = item.getGroupId();
		
		boolean updateList = false;
		switch (group)
		{
			case 6:
				// track info
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null)
					{
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				// ringtone
				if (ringtoneEnabled)
				{
					// Without write-settings permission the request goes through the confirmation
					// flow first; the same position is resumed from onActivityResult.
					if (canWriteSettings())
						setRingtoneWithPermission(1, id);
					else
						requestWriteSettings(1, id);
				}
				break;
				
			case 2:
				// notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, id);
					else
						requestWriteSettings(2, id);
				}
				break;
				
			case 3:
				// alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, id);
					else
						requestWriteSettings(3, id);
				}
				break;

			case 4:
				// share
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
							String title = describeTrack(selectedItem);
							// An empty description falls back to "listening to" the station name,
							// so the share text is never empty.
							if (title.length() == 0)
								title = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
			
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();							
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();							
					if (intent != null)
						startActivity(intent);
				}
				break;

			case 11:
				// download, then play
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream())
					{
						// The play PendingIntent and the load PendingIntent use separate generated
						// request codes, so the system keeps them as distinct PendingIntents.
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class); 
						playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97271_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty())
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
						Intent loadPlaylistIntent = Radio97271_PlaylistManager.createLoadIntent(this, "Radio97271_playlist.json");
						playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (autoPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download with auto-play is requested through a DOWNLOAD intent to
							// AudioCacheService.
							if (cacheService != null)
								cacheService.downloadItem(selectedItem.uri, false, true, autoPlayIntent);
							else
							{
								Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12:
				// download
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							cacheService.download(selectedItem.uri);
					}
				}
				break;

			case 13:
				// cancel download
				if (playlist != null)
				{
					if (cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
							cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
				
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			case 16:
				// pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				// stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case 18:
				// reload
				if (audioService != null && playlist != null)
				{
					// For the row now playing, the service's position is reset too; for any other
					// row only the cached progress is zeroed, and only if the cache service is
					// bound. The list is redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);
						audioService.resetPosition();
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(id), 0);
						updateList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(id), 0);
						updateList = true;
					}
					if (updateList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				// delete
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null)
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						else
							cacheService.deleteItem(selectedItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		
		// Every handled group reports true, even when its guards skipped the action.
		return true;
	}

	/**
	 * Stores the request, then makes sure the external storage write permission is granted,
	 * showing the rationale dialog first if the platform asks for one. With the permission
	 * granted, groups 1 to 3 map to ringtone types 1, 2 and 4.
	 */
	private void setRingtoneWithPermission(int permissionRequestCode, int setRingtonePosition)
	{
		pendingPermissionCode = permissionRequestCode;
		pendingSettingsCode = setRingtonePosition;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted. Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int item)
						{
							switch (item)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// OK
									ActivityCompat.requestPermissions(
											Radio97271.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel
								default:
									break;
							}
							pendingPermissionCode = -1;
							pendingSettingsCode = -1;
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingSettingsCode = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio97271.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		}
		else
		{
			switch (permissionRequestCode)
			{
				case 1:
					setRingtone(setRingtonePosition, 1);
					break;
				case 2:
					setRingtone(setRingtonePosition, 2);
					break;
				case 3:
					setRingtone(setRingtonePosition, 4);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingSettingsCode = -1;
		}
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// Checks run in this order: storage mounted, valid item, not a live stream, then telephony
		// for type 1. Each failure shows a toast and returns before the service is started.
		if (! isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			if (! hasTelephony() && ringtoneType == 1)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			// The item, the playlist folder and the type go to SetRingtoneService; its outcome
			// comes back as RINGTONE_SET or ERROR broadcasts.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * OK and cancel share one listener, which tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener)
			.create()
		.show();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private String ringtoneTypeName(int ringtoneType)
	{
		int stringId;
		// Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			case 4:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +ringtoneType);
		}
		return getString(stringId);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only with a bound service reference, a playlist, and isSamePlaylist agreeing; most
		// display updates in this activity depend on it.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// With refresh enabled, the item is kept and any spinner request made before the menu
		// existed is replayed now; otherwise the item is removed and its reference cleared.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				// start in the 'in progress' state
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean result = false;
        switch (item.getItemId())
        {
        	case R.id.refresh:
				// The scroll is saved first, so the refreshed list reopens at the same row.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
        		break;

        	case R.id.repeat_mode_off:
        		// Repeat choices need a playlist; the shuffle choices return false and fall
        		// through to the superclass after updating the mode.
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			result = true;
        		}
        		break;
        	
        	case R.id.repeat_mode_all:
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			result = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_single:
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			result = true;
        		}
        		break;
        		
        	case R.id.shuffle_mode_off:
        		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;

        	case R.id.shuffle_mode_on:
        		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        		
        	case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
        		break;
        		
        	case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
        		break;
        		
        	case R.id.share:
        	{
				String title = "";
				// With a loaded track, the share text uses the service's now-playing text, with
				// no_track treated as empty, and appends a shareable URI. Otherwise the playlist's
				// current track is described.
				if (audioService != null && audioService.isTrackLoaded())
				{
					title = audioService.getNowPlayingText();
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
						title = "";
					else
						title = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (title.length() > 0)
							title += " ";
						title += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						title = describeTrack(playlist.getCurrentItem());
				}
				// An empty result falls back to naming the station, so the share text is never
				// empty.
				if (title.length() == 0)
					title = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(intent);
				result = true;
				break;
        	}

        	default:
        		break;
        }
        
        return result || super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the activity as changing configuration before the superclass builds the retained
		// object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97271_activity_title);
	}
	
	private static String getEventName()
	{
		// Always returns "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 means no colour was found, so the controls keep their background and
		// only the text colour is applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	private int textColor = -536870913;
	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	
	private void applyToolbarTheme(int textColor)
	{
		// -1 asks for the colour to be read from the toolbar theme. If that theme resolves to 0,
		// the previous text colour is kept.
		if (textColor == -1)
		{
			int resolvedToolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (resolvedToolbarTheme != 0)
			{
				Context resolvedTheme = ThemeAttrs.wrapTheme(this, resolvedToolbarTheme);
				textColor = ThemeAttrs.getTextColor(resolvedTheme);
				this.textColor = textColor;
			}
		}
		else
			this.textColor = textColor;

		// The accent colour derived from the same theme goes to toolbarTextColor, while the
		// buttons and the title and time texts are tinted with textColor.
		toolbarTextColor = this.textColor;
		int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context resolvedTheme = ThemeAttrs.wrapTheme(this, toolbarTheme);
			toolbarTextColor = ThemeAttrs.getAccentColor(resolvedTheme, this.textColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.textColor);

		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}
}
