/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with an AudioCacheService for downloads. onStart binds the audio service and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so service
 * events reach the screen only between those two calls. The playlist is either built straight from
 * resource arrays or loaded and expanded by Radio97287_PlaylistManager, which answers through
 * broadcasts that PlaylistManagerReceiver handles. Buttons and menus send command intents to the
 * service. The service's state, position and now-playing broadcasts then update the title, time,
 * seek bar and play/pause buttons. Context menu actions open track info dialogs, share a track,
 * manage cached downloads, and set a track as a ringtone, notification or alarm once the needed
 * permissions are granted.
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that plays internet radio stations and podcasts.
 */
public class Radio97287 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean enabledByDefault = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled
	 * for this activity.
	 */
	private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();

	/**
	 * Station colour from onToolbarSwatchReady, painted onto the music controls layout when a
	 * swatch other than -1 arrives.
	 */
	private int controlsBackgroundColor;
	/**
	 * Every setTrackTitle call writes it, even when the title view is missing. The Stopped and
	 * now-playing handlers compare it with the no_track text to decide whether to blank the title.
	 */
	private String statusText;  // saved in onSaveInstanceState and restored in onCreate
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. Almost every method
	 * null-checks it, because clicks and broadcasts can arrive before the connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, the download and delete context actions start AudioCacheService with an
	 * intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * and registers only when the field is null, and onStop unregisters and nulls it, so a
	 * receiver is never registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * onStop cancels this task and drops it; the task checks isCancelled between playlist items.
	 */
	private CacheSyncTask cacheTask;

	// The track info dialog's view, which is used to fill in the artist, album and title text fields.

	private View trackInfoView;
	int trackInfoScrollY;                // used to scroll the track info shown after an orientation change
	/**
	 * The track info fields are filled by fillTrackInfo or by the asset-failure path in
	 * onPrepareDialog. onPrepareDialog reads them for dialog 2, and onSaveInstanceState stores
	 * them so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;  // used for the Description: line
	/**
	 * Item whose info the progress dialog 3 is fetching; non-null means a lookup is pending. It is
	 * saved as a parcelable, so onCreate treats a restored value as a pending lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. Cancelling dialog 3 or destroying the activity cancels it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewFailedUrl compares against this, so a stream whose metadata query already failed skips
	 * straight to the basic info dialog on the next request.
	 */
	volatile String lastFailedUrl;  // stream that failed with a "Bad 7 HTML" error
	/**
	 * True when the resource arrays say PlaylistManager must build the playlist. It picks the load
	 * path in onCreate and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set once in onCreate and consumed by whichever of onServiceConnected and refreshPlaylistView
	 * first has both a playlist and a service, then cleared so playback starts only once.
	 */
	private boolean shouldAutoPlay;
	private boolean isRetainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item. showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that progress was requested before the refresh item existed. onCreateOptionsMenu
	 * starts the progress when it sees this flag, and the flag survives recreation through the
	 * saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists, and it is also saved and restored.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is showing; its OK button and cancel clear it. onCreate uses the
	 * restored value to load the playlist with a zero maximum age instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown by this activity. It is replaced by the service's copy when the two match,
	 * and by PlaylistManager results when they arrive.
	 */
	private Playlist playlist;
	private CacheSession statusCallback;

	/**
	 * seekBar is looked up lazily by resetSeekBar; onStop drops it together with trackTitleView so
	 * the next use looks the views up again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until it is read from StationInfo in onCreate.
	 */
	int stationId = -1;
	/**
	 * Set-as request (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * answer, with -1 meaning none. They carry the choice across the settings screen and the
	 * permission dialog, and are reset after any answer or refusal.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showMessage, so a quick series of shuffle or repeat taps replaces the
	 * text instead of queueing separate toasts.
	 */
	private Toast toast = null;
	/**
	 * applyToolbarTheme overwrites both from the toolbar theme or the swatch. iconColor tints the
	 * play, pause and stop icons and the title and time text.
	 */
	private int iconColor = -536870913;
	private int iconTint = -536870913;

	/**
	 * serviceBinding is set before bindService and serviceBound in onServiceConnected. onStart
	 * binds only when both are false, and onStop unbinds when either is true and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Visibility flags for the context menu and share action.

	private boolean ringtoneMenuEnabled = false;
	/**
	 * These flags are set only here in this class. The context menu builder adds an item only for
	 * a true flag, and onContextItemSelected checks the same flag again before acting.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled by each blink tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that constructs the activity. Task callbacks post dialog changes through
	 * it so they run on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * This is read from the launching intent on a fresh onCreate only; a recreation sets -1.
	 */
	private int autoPlayTrackIndex = -1;  // Autoplay selected track, or -1 for don't autoplay.

	/**
	 * On connect, stores the service, refreshes the controls, reconciles the activity's playlist
	 * with the service's, and then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The later null checks cover the case where the binder's reference yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// This does nothing unless the service already holds this playlist, so right after a
			// fresh bind the UI is filled by the state broadcasts instead.
			updatePlaybackUi();

			// A service left paused on this playlist resumes the blinking time display that marks
			// the paused state.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist aPlaylist = audioService.getPlaylist();
				// A service playlist that isSamePlaylist matches replaces the activity's own, so
				// the list shows the service's live current index and state and not a stale copy.
				if (aPlaylist != null && aPlaylist.size() != 0)
				{
					// The service already has a playlist. If it is ours, use the service's copy.

					if (playlist.isSamePlaylist(aPlaylist))
					{
						playlist = aPlaylist;
						audioService.playerType = 3;
						audioService.setResumePending(false);   // don't actually start the player

						PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.setPlaylist(aPlaylist);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, receives this activity's
					// playlist, but with the resume flag off so nothing plays yet.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);   // don't actually start the player
				}

				// An explicit auto-play index from the launching intent wins over the plain
				// auto-play flag. Both are cleared so a later reconnect does not start playback
				// again. As in refreshPlaylistView, playback starts only when the service is
				// stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, launched with AutoPlayTrack 2 while the service is stopped: track 2
				// plays, both auto-play markers are cleared, and the early return skips the plain
				// auto-play branch.
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
						playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
					return;
				}
				if (shouldAutoPlay)
				{
					if (canAutoPlay)
						playTrackAt(0);
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared audio_cache.dat cache and passes this activity's own cache file name to
	 * mergeAndDelete once the cache service connects.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio97287_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The cache status callback is tied to the connection, so it is dropped with it.
			statusCallback = null;
		}
	};

	// Blinks the current time while playback is paused.

	private BlinkController blinkTicker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// The view is shown when the flag is true and the flag then flips, so successive
				// ticks alternate visible and invisible. stopBlinking forces it back to visible.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text once, then reposts itself every 1000 ms while the
	 * service is playing. Pausing or stopping ends the loop. It is posted on either the seek bar
	 * or the time view, so onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position, and the time then reads
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Only update if we're still playing

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}

				// Without a seek bar only the time text changes, and the time view hosts the next
				// tick.
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");

				// Only update if we're still playing

				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};


	private static String getEventName()
	{
		// Lowercases the activity type, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * toolbarSwatch -1 means no swatch: the text colour of the toolbar_theme attribute is used if
	 * that theme exists, otherwise iconColor keeps its previous value. iconTint then takes the
	 * theme's accent colour, with iconColor as the fallback. Views missing from the current layout
	 * are skipped.
	 */
	private void applyToolbarTheme(int toolbarSwatch)
	{
		if (toolbarSwatch == -1)
		{
			int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			// A result of 0 means the theme does not define toolbar_theme.
			if (toolbarTheme != 0)
			{
				toolbarSwatch = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
				iconColor = toolbarSwatch;
			}
		}
		else
			iconColor = toolbarSwatch;

		iconTint = iconColor;
		int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			iconTint = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), iconColor);

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(iconColor);

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(iconColor);

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Broadcast receivers
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every service event is ignored while the service is playing some other playlist, so
			// another screen's playback never changes these controls.
			if (!isPlayingThisPlaylist())
			{
				// If we are not currently playing this playlist, the event does not affect this activity.
				return;
			}

			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or does not name a
				// PlaybackState.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					case Preparing:
						// Preparing shows the pause button, stops the paused blink and resets the
						// slider and time, because a new track is loading.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();

						// Slider and current time are reset when the track is being prepared.

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Either playback is complete or the user pressed stop.

						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title when the service stops the stream.

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Redrawing every row lets the adapter update its per-track state markers after
				// any state change.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
				return;
			}

			// Update the position if it has changed.

			if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// SEEK_POSITION defaults to 0 when absent. With no seek bar only the time text
				// changes.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}

			if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");

				// For empty names, use the "no track" text.

				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);

				// While stopped, clear the title unless it already shows "no track".

				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED takes no action here. Only ERROR is handled, and only when it carries
			// a message, which replaces the title.
			if (!"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action);
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// PlaylistManager receiver
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is swapped, so it tests the old playlist. It is
				// true when the service has no playlist yet or holds one matching the old list.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The repeat mode comes from the old list and the shuffle mode from
				// getPlaylistMode. Both are captured before the swap.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio97287_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// The repeat mode is kept from the old playlist, and the shuffle mode comes from
					// getPlaylistMode. Settings stored inside the loaded file do not survive.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is carried over first, then the adapter switches
					// to the new list, and then savePlaylist writes it back through
					// PlaylistManager.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					// When the service was on the old list, it is handed the new one, even if
					// updateServicePlaylist already did so.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
				return;
			}

			// No saved playlist was found, so it is expanded from the resource arrays;
			// expandPlaylist also starts the refresh progress.
			if ("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			// Same swap as for a loaded list, but without saving here because the expand request
			// asked the manager to save afterwards. The refresh progress is hidden even when no
			// playlist arrived.
			if ("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio97287_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				return;
			}

			// PLAYLIST_SAVED needs no action. For ERROR, only an ERROR_EXPANDING status changes
			// anything: it hides the refresh progress. PlaylistStatus.valueOf throws on a status
			// name it does not know.
			if (!"com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */

	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Both callers pass the field itself, so the identity test compares the service's list
		// with this one. When the service holds a different object for the same playlist, the
		// service's current item is located in the new list, by item and then by uri, and selected
		// there. Example: the service plays uri U at its index 4 and the new list has U at index
		// 6, so the new list's current index becomes 6.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkInitialized();
				if (!servicePlaylist.isIdentical(playlist))
				{
					// A service playing some other playlist is left untouched; the method returns
					// before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is kept when it still points at the item the
					// service reports as current.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
					// An index of -1, or one outside the new list, leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the adapter shows the service's state on the new
				// list.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// AudioCache Receiver
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * An AsyncTask that goes through the playlist items and verifies that
	 * their cache state matches what is in the cache, and that items cached on
	 * disk have their files.
	 */

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by whoever creates the task. Both background and post-execute code read the
		 * playlist, services and list through it.
		 */
		Radio97287 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a cache entry is rewritten. onPostExecute uses it to decide
			// whether to redraw the list.
			boolean changed = false;

			Playlist p = activity.playlist;
			if (p != null && activity.audioCacheService != null)
			{
				// Read once per run. When isAvailable is false, every cached or downloaded entry
				// fails the file test below and is cleared or reset.
				boolean useDiskCache = NetworkState.isAvailable();
				boolean enableDownloading = NetworkState.isDownloadAllowed();
				AudioService as = activity.audioService;

				if (as != null)
				{
					// We have an audio playback service.

					boolean isPlaying = p.isSamePlaylist(as.getPlaylist());
					// When the service holds another playlist, items are compared against
					// AudioItem.empty(), so no item counts as current.
					AudioItem currentItem = isPlaying ? as.getCurrentItem() : AudioItem.empty();

					int size = p.size();
					for (int i = 0; i < size; ++i)
					{
						// Checked before each item, so the cancel in onStop ends the scan early.
						if (isCancelled())
							break;

						AudioItem item = p.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							// An entry flagged as cached keeps the flag only if its file name is
							// non-empty and the file exists under the cache service's item path.
							if (cacheItem.cached)
							{
								// A disk cache item - if its file is missing, clear the flag.

								if (useDiskCache && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									;       // file exists
								else
								{
									activity.audioCacheService.setFlag(fromUri, false);
									changed = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (useDiskCache && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									// File exists - set it here in case the flags are messed up
									activity.audioCacheService.setFlag(fromUri, true);
								else
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued entries start downloading only when downloading is allowed,
							// and only for downloadable items that are not live streams.
							if (enableDownloading && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// Marked as playing: keep it only if it is the current track of the playing playlist.

								if (isPlaying && isCurrentItem)
								{
								}
								else
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// If this is the current track in the currently-playing playlist,
						// mark it as such in the cache.

						if (isPlaying && isCurrentItem)
						{
							CacheItem.CacheState cacheState;

							if (as.isPlaying())
							{
								if (as.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							}
							else if (as.isPaused())
								cacheState = CacheItem.CacheState.PAUSED;

							else
								continue;

							activity.audioCacheService.setState(fromUri, cacheState);
							changed = true;
						}
					}
				}
				else
				{
					// Here, we have no audio service so everything is stopped.

					int size = p.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = p.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;

						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							if (cacheItem.cached)
							{
								if (useDiskCache && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									;       // file exists
								else
								{
									activity.audioCacheService.setFlag(fromUri, false);
									changed = true;
								}
							}

							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (useDiskCache && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									// File exists - set it here in case the flags are messed up
									activity.audioCacheService.setFlag(fromUri, true);
								else
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The boxed result from doInBackground; a cancelled run or an unchanged cache leaves
			// the list as drawn.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			}
		}
	}


	private static boolean isExternalStorageMounted()
	{
		// setTrackAs refuses to run unless external storage reports MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97287_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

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
		return materialChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Asks PlaylistManager to load Radio97287_playlist.json with a maximum age in milliseconds.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes
	 * 86400000 (one day) or 0, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.LOAD", null,
				this,
				Radio97287_PlaylistManager.class);

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97287_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsAndSetAs uses for the system write-settings
		// screen. The result code is not examined; canWriteSettings is asked again, and a
		// still-missing permission drops the pending request.
		if (requestCode == 50)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handle button clicks.
	 */

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands this activity's playlist to the service and starts it at the list's
				// current index, or at 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
					intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev)
			{
				// When the service holds this playlist it moves to the previous track. Otherwise
				// only the local selection moves, the list redraws, and nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next)
			{
				// If we are playing this playlist, let the playback service advance.

				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}

				// Not playing, playlist exists: select next item and refresh the view

				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// If shuffling is "on", turn it off. Otherwise set to "on"

				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle through the repeat options

				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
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


	/**
	 * Handle context menu clicks.
	 */

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu builder stores the track index as the item id and the action as the
		// group id. An id of -1 is not a track action.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Setting a track as a sound chains several checks: write-settings permission, via the
			// settings screen and onActivityResult if needed, then storage permission, via
			// requestStorageAndSetAs and onRequestPermissionsResult, then setTrackAs. Groups 2 and
			// 3 follow the same chain.
			case 1:
			{
				// Set the ringtone after verifying we can write settings

				if (ringtoneMenuEnabled && canWriteSettings())
					requestStorageAndSetAs(1, position);

				else if (ringtoneMenuEnabled)
					requestWriteSettingsAndSetAs(1, position);
				break;
			}

			case 2:
			{
				if (notificationMenuEnabled && canWriteSettings())
					requestStorageAndSetAs(2, position);

				else if (notificationMenuEnabled)
					requestWriteSettingsAndSetAs(2, position);
				break;
			}

			case 3:
			{
				if (alarmMenuEnabled && canWriteSettings())
					requestStorageAndSetAs(3, position);

				else if (alarmMenuEnabled)
					requestWriteSettingsAndSetAs(3, position);
				break;
			}

			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null)
						{
							// An empty label, from an item with neither title nor uri, falls back
							// to the listening_to text with the station name.
							String currentTrackName = formatTrackLabel(mediaItem);
							// If we have nothing, use the station name
							if (currentTrackName.length() == 0)
								currentTrackName = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, currentTrackName);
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
			}

			// The item is stored first, because showing dialog 3 runs onPrepareDialog, which
			// starts the lookup for that item.
			case 6:
			{
				// Get more information on this track in the background.

				if (playlist != null)
				{
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null)
					{
						trackInfoItem = mediaItem;
						showDialog(3);
					}
				}
				break;
			}

			// Downloads the track into the cache and plays it afterwards. The cache service fires
			// the play PendingIntent once the download completes.
			case 11:
			{
				// Download the item to the cache, then play it.

				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
					{
						// Two PendingIntents are built here, the play intent and the load intent,
						// and each gets its own code from IdGenerator.next(). Android treats
						// PendingIntents that differ only in their extras as the same intent.
						// Sharing a request code would make one of them replace the other.
						int requestCode = IdGenerator.next();

						// The play intent carries the track index, playlist id, manager action
						// prefix, title, and a PendingIntent that reloads the saved playlist file,
						// so the service can rebuild the list if needed before playing.
						Playlist thisPlaylist = playlist;
						String title = cacheItem.title;
						Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
						intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null)
							intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", thisPlaylist.id);

						intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97287_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);

						Intent loadIntent = Radio97287_PlaylistManager.createLoadIntent(this, "Radio97287_playlist.json");
						intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

						// A null PendingIntent shows the unable-to-start toast instead.
						if (playIntent != null)
						{
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent carries the same play PendingIntent as
							// AUTOPLAY_INTENT.
							if (audioCacheService != null)
								audioCacheService.downloadItem(cacheItem.uri, false, true, playIntent);
							else
							{
								// The audio cache service is not bound yet - start it with the download request.

								intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", playIntent);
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
			}

			// Download only: the same eligibility test as download-and-play, with AUTOPLAY false
			// and no play intent.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.download(cacheItem.uri);
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling needs a bound cache service; without one this action does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null)
						audioCacheService.cancelDownload(cacheItem.uri);
				}
				break;
			}

			// Both groups start playback of the chosen track.
			case 14:
			case 15:
			{
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause acts only when the chosen track is the current one in the playlist the
				// service holds, so pausing from another row is ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 18:
			{
				// For the service's current track, both the player position and the cached
				// progress go back to zero. For any other track, only the cached progress is
				// reset, and only when the cache service is bound. The list redraws only when
				// something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:
			{
				// Delete from the cache, by direct call when bound and by a DELETE intent
				// otherwise.
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null)
					{
						if (audioCacheService == null)
						{
							// The audio cache service is not bound yet - start it with the delete request.

							Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", cacheItem.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteItem(cacheItem.uri);
					}
				}
				break;
			}

			// Unknown groups go to the superclass. Every handled group returns true, even when its
			// checks let nothing happen.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Handle context menu creation for a track.
	 */

	@Override
	public final void a(ContextMenu menu, int trackIndex)
	{
		// Builds the per-track menu. Each item's group id is the action code read by
		// onContextItemSelected, and its item id is the track index. An invalid index leaves the
		// menu empty, and the ringtone item also requires a phone-capable device.
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && isPhoneCapable())
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97287_activity_title);

		// Inflate the bottom audio controls.

		final ViewStub stubBottomControls = (ViewStub) findViewById(R.id.music_controls);
		// The bottom controls are inflated from radio_controls into the stub. A failed inflate
		// hides the stub.
		if (stubBottomControls != null)
		{
			stubBottomControls.setLayoutResource(R.layout.radio_controls);
			stubBottomControls.setInflatedId(ViewStub.NO_ID);
			if (stubBottomControls.inflate() == null)
				stubBottomControls.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already cached, and clicks go to onClick.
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

		// recyclerView is assumed present in audio_main; several later methods call getAdapter on
		// it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// Get the station ID

		if (stationId == -1)
			stationId = StationInfo.getDefaultStationId(this);

		// Restore the track info and internal state if this is a restart of a previous instance.

		boolean trackInfoPending;
		// A recreation restores the dialog flags, the track info text, the title and the refresh
		// flags. A restored lookup item also counts as pending track info.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle puts the restored text back on screen and keeps statusText for the
			// next save.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		// Auto-play only when the activity is created anew and not from the notification.

		boolean resetAutoPlay = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			resetAutoPlay = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play happens only on a fresh creation that was not launched from the playback
		// notification. autoPlayTrackIndex is read from the intent on a fresh creation only.
		shouldAutoPlay = savedInstanceState == null && resetAutoPlay == false;

		// If PlaylistManager is currently loading the playlist, then just wait for it
		// to arrive via the broadcast receiver. Otherwise, load or build it now.

		boolean isManagerBusy = Radio97287_PlaylistManager.isLoadingOrExpanding(this);
		// While PlaylistManager is busy, its result arrives later through PlaylistManagerReceiver,
		// registered in onStart. Otherwise the playlist is loaded or built right here.
		if (isManagerBusy == false)
		{
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio97287_track_types,
					R.array.Radio97287_track_files);

			// Example: a fresh start or a plain rotation gives true and a one-day maximum age
			// (86400000 ms). A recreation with the info dialog open or a lookup pending gives
			// false and a maximum age of 0.
			boolean needNewPlaylist = showingTrackInfo == false && trackInfoPending == false;
			if (playlistIsExpandable)
			{
				// The playlist needs to be loaded by PlaylistManager. We always need the "Refresh" button in this case.

				needRefreshAction = true;
				loadPlaylist(needNewPlaylist ? 86400000L : 0L);
			}

			// We are using a hard-coded playlist - build it from the resources.

			else
			{
				// The hard-coded list uses the same name and id that expandPlaylist sets, and
				// refreshPlaylistView then installs it in the adapter.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio97287/radio_playlist_468636_504518_97287";

				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio97287_track_files,
						R.array.Radio97287_track_titles,
						R.array.Radio97287_track_descriptions,
						R.array.Radio97287_track_types);

				resourceExpander.source = Playlist.Source.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		else
		{
			// Restore these flags manually if there is no saved state.

			if (savedInstanceState == null)
			{
				// With saved state these flags were already read from the bundle, so they are
				// derived again only on a fresh start.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97287_track_types, R.array.Radio97287_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// The options menu does not exist yet, so this only sets startProgressWhenReady, which
			// onCreateOptionsMenu acts on.
			if (Radio97287_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyToolbarTheme(-1);
	}


	/**
	 * Create the dialogs for getting and displaying the track info.
	 */

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Dialog 2 is the info dialog. Its inflated view is kept in trackInfoView so
		// onPrepareDialog can fill it, and dismissing it by OK or cancel clears showingTrackInfo.
		// Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// Removing the managed dialog makes the next showDialog(3) build a
							// fresh one.
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Add the options.
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled, the share item is always shown in the toolbar with its share
		// icon; otherwise it is removed.
		if (shareActionEnabled == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);


		// Add the refresh option only if the playlist can be refreshed.

		if (needRefreshAction == true)
		{
			// The kept refresh item is remembered for the progress indicator, and a progress
			// request made before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, layout);
	}


	/**
	 * Handle cleanup.
	 */

	@Override
	public void onDestroy()
	{
		// The running info task is cancelled and the service reference dropped, so no callback
		// works against a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);   // cancel the running task
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		boolean handled = false;
		Playlist.ShuffleMode mode;

		switch (mi.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Refresh saves the list position first, then expands the playlist again from the
				// resources, which also shows the progress.
				saveState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Set the repeat mode if we have a playlist
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:

				// If there is a current track in the playing playlist, use its title.
				// Otherwise, see if the displayed playlist has a current item and use that.
				// If there is none, then use the station name.

				String currentTrackName = "";
				// Example: while the service plays a track whose now-playing text is "Jazz" and
				// whose item has a shareable uri, the text becomes listening_to with "Jazz", a
				// space, and that uri.
				if (audioService != null && audioService.isTrackLoaded())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						currentTrackName = getString(R.string.listening_to, nowPlaying);

					AudioItem mediaItem = audioService.getCurrentItem();
					if (mediaItem != null && mediaItem.hasShareableUri())
					{
						if (currentTrackName.length() > 0)
							currentTrackName = currentTrackName + " ";
						currentTrackName = currentTrackName + mediaItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					currentTrackName = formatTrackLabel(playlist.getCurrentItem());

				// If we have nothing, use the station name

				if (currentTrackName.length() == 0)
					currentTrackName = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentTrackName);
				startActivity(intent);
				handled = true;
				break;

			// Both shuffle items report handled as false, so the superclass also receives them
			// after the mode is set.
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		// Anything this switch did not handle goes to the superclass.
		return handled || super.onOptionsItemSelected(mi);
	}

	@Override
	public void onPause()
	{
		// saveState writes the list position and the current track before the process can be
		// killed.
		super.onPause();

		// Save the state here in case we get killed before onStop gets called.

		saveState();
		isRetainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Fill in the dialog with the track metadata.

				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoText != null)
						trackInfoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (trackInfoText != null)
						{
							trackInfoText.setText(trackInfoArtist);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}


					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (trackInfoText != null)
						{
							trackInfoText.setText(trackInfoAlbum);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (trackInfoText != null)
						{
							trackInfoText.setText(trackInfoYear);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (trackInfoText != null)
						{
							trackInfoText.setText(trackInfoShoutcast);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (trackInfoText != null)
						{
							trackInfoText.setText(trackInfoDescription);
							trackInfoText.setVisibility(View.VISIBLE);

							// Scroll to the saved position once the views have been laid out.

							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// Posting defers the scroll until after layout. trackInfoScrollY
								// is the restored offset after recreation, or 0 for fresh info.
								scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				// Every time progress dialog 3 is prepared, a lookup starts for trackInfoItem.
				// Live streams query stream metadata, asset tracks read their asset file, and all
				// other tracks read their URL.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Query the stream for its metadata unless it already failed before.

						if (isNewFailedUrl(item.uri))
						{
							trackInfoItem = item;
							StreamInfoListener callback = new StreamInfoListener()
							{
								public void handleWebConnectionFailed()
								{
									lastFailedUrl = item.uri;
									showTrackInfo(item, StreamMetadata.empty());
								}

								@Override
								public void infoReady(StreamMetadata metadata)
								{
									// The empty result is detected by reference against
									// StreamMetadata.empty() and treated as a failed connection,
									// which records the uri and shows the basic info.
									if (metadata == StreamMetadata.empty())
										handleWebConnectionFailed();
									else
										showTrackInfo(item, metadata);
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, StreamMetadata.empty());
						break;
					}

					trackInfoItem = item;
					UrlInfoListener callback = new UrlInfoListener()
					{
						// A failed or empty tag lookup closes the progress dialog without showing
						// any info.
						public void onNetworkConnectionFailed()
						{
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}

						@Override
						public void infoReady(AudioTags tags)
						{
							if (tags == null)
								onNetworkConnectionFailed();
							else
								new Radio97287$16(Radio97287.this, item).onTrackInfo(tags);
						}
					};

					if (item.isAsset())
					{
						// The track is in the assets: read its info from the asset file.

						AssetInfoTask trackTask = new AssetInfoTask(callback);
						trackInfoTask = trackTask;

						try
						{
							// A non-empty playlist folder is prefixed to the uri. Example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetPath = item.uri;
							if (assetFolder != null && "".equals(assetFolder) == false)
								assetPath = assetFolder + "/" + assetPath;
							trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							// When the asset cannot be opened, the lookup state is cleared and the
							// dialog swap is posted to run after the current dialog callback
							// returns.
							trackInfoItem = null;

							// If the asset cannot be opened, the progress dialog is swapped for
							// the info dialog, showing only the item's title and description.
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						break;
					}

					// Otherwise read the info from the track's URL.

					UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
					trackInfoTask = urlInfoTask;
					urlInfoTask.execute(new String[]{item.uri});
				}

				// No item to look up, so just close the progress dialog.

				else
				{
					// Without an item there is nothing to look up, so the progress dialog is
					// closed on a later pass of the handler.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the set-as code (1 to 3) that was passed to requestPermissions. When
		// the grant succeeds, the pending track is set as that sound type. The pending values are
		// cleared after every answer, including ones for other request codes.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If we have an expandable playlist, see what PlaylistManager has for us.

		if (playlistIsExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio97287_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the current state in case of activity restart.
	 */

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The lookup item is stored only when one is pending, so onCreate sees null and treats
		// nothing as pending when none was.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset can only be read from the live dialog view, so it is refreshed only
		// while the dialog is showing; otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio service and register the receivers.
	 */

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The serviceBinding flag stops
		// a second bind before the connection callback arrives.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null,
					this,
					AudioService.class);
			intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// All receivers use LocalBroadcastManager, so they receive only broadcasts sent inside
		// this app process.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}


		// Set up the ringtone receiver.

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Set up the playlistManager receiver.

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// audioService is not cleared in onStop, so after a restart this can use the previous
		// reference before the new connection completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, because an expansion
		// saves on its own.
		if (playlistIsExpandable)
			if (Radio97287_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding runs even if only a bind was started, and both flags are reset so the next
		// onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drop the cached views; the layout may differ when we come back.

		trackTitleView = null;
		// progressUpdater may be queued on either the time view or the seek bar, so it is removed
		// from both before the views are dropped.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int stationSwatch, int toolbarSwatch)
	{
		// Set the controls' background to the station color.

		if (stationSwatch != -1)
		{
			controlsBackgroundColor = stationSwatch;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(controlsBackgroundColor);
		}
		applyToolbarTheme(toolbarSwatch);

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// METHODS
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void savePlaylist()
	{
		// The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
		// starts, so the service finds it when the request runs. The intent carries only the file
		// name.
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.SAVE", null,
				this,
				Radio97287_PlaylistManager.class);

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97287_playlist.json");
		Radio97287_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Event handler for selecting a media item.
	 */

	@Override
	public final void a(int trackIndex)
	{
		// Negative indexes, which mean no row, are ignored.
		if (trackIndex < 0)
			return;
		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * An example with title "Song", album "A" and artist "B" gives "Song (A, B)". A track without
	 * a title falls back to its uri. The result is wrapped in the listening_to text, and a null
	 * item, or one with neither title nor uri, gives an empty string.
	 */
	private String formatTrackLabel(AudioItem item)
	{
		String currentTrackName = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				// Add some metadata to the displayed track title string.

				String album = item.album;
				String artist = item.artist;
				// The year is the third part of the parenthesised list. Example: title "Song", no
				// album, artist "B" and year "1999" give "Song (B, 1999)".
				String shoutcastTitle = item.year;
				boolean hasInfo = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcastTitle = shoutcastTitle != null && shoutcastTitle.length() > 0;

				if (hasInfo || hasArtist || hasShoutcastTitle)
				{
					trackTitle = trackTitle + " (";
					if (hasInfo)
					{
						trackTitle = trackTitle + album;
						if (hasArtist)
							trackTitle = trackTitle + ", " + artist;
						if (hasShoutcastTitle)
							trackTitle = trackTitle + ", " + shoutcastTitle;
					}
					else if (hasArtist)
					{
						trackTitle = trackTitle + artist;
						if (hasShoutcastTitle)
							trackTitle = trackTitle + ", " + shoutcastTitle;
					}
					else if (hasShoutcastTitle)
						trackTitle = trackTitle + shoutcastTitle;
					trackTitle = trackTitle + ")";
				}

				// A shareable uri is appended after a space, for example "Song (A, B) " followed
				// by the uri.
				if (item.hasShareableUri())
				{
					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";
					trackTitle = trackTitle + item.uri;
				}

				currentTrackName = trackTitle;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					currentTrackName = item.uri;
			}
		}
		return currentTrackName.length() > 0 ? getString(R.string.listening_to, currentTrackName) : "";
	}

	private void requestWriteSettingsAndSetAs(final int code, final int trackIndex)
	{
		// The request is stored before the dialog opens, because the answer arrives later in
		// onActivityResult. OK opens the system write-settings screen for this package with
		// request code 50, while the negative button or a cancel clears the request.
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void requestStorageAndSetAs(final int code, final int trackIndex)
	{
		// The request is stored first because the answer may come back in
		// onRequestPermissionsResult. Without the storage permission, the user sees a rationale
		// dialog when Android asks for one, or the request goes straight to the system, using the
		// set-as code as the request code.
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code is used here; it equals the code
										// argument unless another request replaced it while the
										// dialog was open.
										ActivityCompat.requestPermissions(Radio97287.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		}
		else
		{
			// The permission is already granted, so set the item right away.

			switch (code)
			{
				case 1:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode goes onto both the activity's list and the service's list, which may be the
		// same object. It is then stored under PLAYLIST_MODE, which getPlaylistMode reads before
		// anything else.
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showMessage(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The repeat mode goes through the service's setter, onto the local list, and into the
		// shared preferences under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showMessage(message);
	}

	private void setTrackAs(int trackIndex, int ringtoneType)
	{
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and a phone-capable device for ringtones. Only then does SetRingtoneService
		// get the item, the playlist folder and the ringtone type.
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream cannot be set as a ringtone, notification or alarm.

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					this.startService(i);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Set the text in the current time indicator.
	 */

	private void setCurrentTimeText(String time)
	{
		// The view is looked up lazily and kept until onStop does not clear it; a layout without a
		// time view ignores the text.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private SharedPreferences getPrefs()
	{
		// A private preferences file that holds the shuffle and repeat settings under fixed keys.
		return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Task callbacks call this, so the task fields are cleared at once while the dialog swap
		// is posted to uiHandler. Inside the post, the progress dialog is removed, the fields are
		// filled, the scroll is reset, and showingTrackInfo is set before showDialog so
		// onPrepareDialog fills the view.
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		// With metadata, the song title goes under the item title after a blank line, and the
		// stream section lists status, listeners, peak, maximum and bitrate. Example: item
		// "Station" and song "Tune" give "Station", two line separators, then "Tune". Artist,
		// album and year are always blanked, so those sections are hidden.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String eol = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;

			shoutcast =
					getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ eol
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Shows refreshed track info from its top.
	 */
	void refreshTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog's saved state, so the next show builds it anew from the fields.
	 */
	void saveTrackInfoState()
	{
		removeDialog(2);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument; a
		// back-press cancel goes to the separate cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

	private void showMessage(String message)
	{
		// Null or empty messages are skipped. The Toast is created once and only its text changes
		// afterwards.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void playTrackAt(int position)
	{
		// Select the current item

		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Start playing this item.

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi rewrite the title from the
			// service's now-playing text, because it sets the title only when that view is null.
			trackTitleView = null;
			// When not yet bound, the play intent itself is used to bind. The UI refresh then
			// happens in onServiceConnected instead of here.
			if (!serviceBound)
			{
				// Not connected to the service yet: connect now.

				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view is missing, so the title is still saved and
		// restored.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Return the text describing what the item is being set as: an alarm,
	 * ringtone or notification sound.
	 */

	private String getSetAsLabel(int type)
	{
		int typeId;
		// Only the three RingtoneManager types used by setTrackAs are accepted; any other value
		// throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97287.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Radio97287_PlaylistManager.class);

		// Registers a list with the manager that has this playlist's name, id and modes but no
		// tracks added. The EXPAND intent then names the four resource arrays to build from and
		// asks for a save to the playlist file afterwards. The result arrives as PLAYLIST_EXPANDED
		// or ERROR.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio97287/radio_playlist_468636_504518_97287";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio97287_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97287_track_files);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97287_track_titles);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97287_track_descriptions);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97287_track_types);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97287_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		showRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The first call creates the adapter with the radio row layout; later calls only swap its
		// playlist, which keeps the adapter and its listeners.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97287));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		// Handle a pending auto-play now that the playlist is available.

		if (playlist != null && audioService != null)
		{
			// An explicit auto-play index wins over the plain flag. Either one plays only when the
			// service is stopped, or paused on another playlist. Both markers are then cleared so
			// the list refresh cannot trigger playback again.
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSamePlaylist)
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!shouldAutoPlay)
					return;

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSamePlaylist)
				{
					playTrackAt(0);
				}
			}
			shouldAutoPlay = false;
		}
	}

	/**
	 * Return the shuffle mode to use for the playlist.
	 */

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name wins and is parsed with valueOf, which throws on a name that is not a
		// ShuffleMode. Without one, the mode comes from the local list, then from the service, and
		// finally defaults to SEQUENTIAL.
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

	/**
	 * Scroll the list to the saved position.
	 */

	private void restoreScrollPosition()
	{
		// Reads the row index saved by saveState from this activity's own preferences, defaulting
		// to the top row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Save the list position, the player state and the current track.
	 */

	private void saveState()
	{
		if (layoutManager != null)
		{
			// No fully visible row gives RecyclerView.NO_POSITION, which is saved as 0. The player
			// state and current track are written alongside only when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Returns 'true' if this playlist is the one loaded in the audio service.
	 */

	private boolean isPlayingThisPlaylist()
	{
		// Playlists are compared with isSamePlaylist, not by reference, so a reloaded copy of the
		// same list still counts.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 onward writing system settings needs a grant from the user; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns whether the device has telephony, which is needed to set a ringtone.
	 */

	private boolean isPhoneCapable()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony service is treated as phone-capable; only PHONE_TYPE_NONE
		// rules out ringtones.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start the refresh progress indicator, or remember to start it once the menu item exists.
	 */

	private void showRefreshProgress()
	{
		// With the refresh item present the progress starts now and no flag is left behind;
		// otherwise the flag makes onCreateOptionsMenu start it later.
		boolean startProgress = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		startProgressWhenReady = startProgress;
	}

	/**
	 * Stop the refresh progress indicator.
	 */

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Updates the title, current time and play/pause buttons from the audio service.
	 */

	private void updatePlaybackUi()
	{
		// Nothing is updated unless the service holds this playlist.
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.isTrackLoaded())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			// The value is the current playback position, shown as 0:00 when it is -1.
			int duration = audioService.getPosition();
			String timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
			setCurrentTimeText(timeText);

			// The pending updater is removed before reposting, so only one 1000 ms tick is ever
			// queued on the time view.
			if (audioService.isPlaying() && timeCurrentView != null)
			{
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}


	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only when the service is on this playlist. Play and pause are then shown
		// one at a time: pause while playing, play otherwise.
		if (isPlaying)
			isPlaying = isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);

			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);

			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	private void resetSeekBar()
	{
		// Looks up the seek bar lazily, zeroes it when present, and always resets the time text.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTicker != null)
			blinkTicker.start();
	}

	private void stopBlinking()
	{
		// Blinking is stopped only when the time view exists, and the view is then forced visible
		// so it does not stay hidden mid-blink.
		if (blinkTicker != null && timeCurrentView != null)
		{
			blinkTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isNewFailedUrl(String url)
	{
		// A null url gives false. Example: with lastFailedUrl "u1", "u1" gives false and "u2"
		// gives true.
		return url != null && !url.equals(lastFailedUrl);
	}
}
