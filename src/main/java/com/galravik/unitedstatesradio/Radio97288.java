/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView and drives a separately
 * started audio service through intents and a bound connection. The playlist is either built at
 * once from resource arrays, or loaded, expanded and saved by a playlist manager service whose
 * results come back as local broadcasts. onStart binds the audio service and registers the
 * receivers, and onStop undoes both. When the connection arrives, this screen and the service
 * agree on one shared Playlist instance and may autoplay. Context menu choices lead to track info
 * dialogs, to a permission chain that sets a track as a ringtone, notification or alarm sound, and
 * to cache actions.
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
 * The adapter's item clicks and context menu requests reach this activity through the two
 * PlaylistAdapter listener interfaces, and the player buttons through onClick.
 */
public class Radio97288 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;

	/**
	 * Passed to the playlist manager as the file to save to and load from, and used to build the
	 * load intent that goes inside the cache autoplay PendingIntent.
	 */
	static final String PLAYLIST_FILENAME = "Radio97288_playlist.json";
	/**
	 * Selected in the cache service as soon as the cache connection comes up, before
	 * MERGED_CACHE_FILENAME is passed to mergeAndDelete.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";
	static final String MERGED_CACHE_FILENAME = "Radio97288_cache.dat";

	// Context menu groups
	private static final int GROUP_ID_RINGTONE = 1;
	/**
	 * Context menu items carry their action in the group id and the playlist position in the item
	 * id, and onContextItemSelected switches on the group. The menu builder in this class adds
	 * only the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_CACHE = 11;
	private static final int GROUP_ID_DOWNLOAD = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_PLAY_CACHED = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_RESET = 18;
	private static final int GROUP_ID_DELETE = 19;

	/**
	 * Passed to requestPermissions and echoed back to onRequestPermissionsResult, where each code
	 * maps to one RingtoneManager type for setAsMedia.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
	 * time showDialog runs.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	private static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in the shared preferences file returned by getPrefs; each stores an enum name().
	 * getShuffleMode reads the shuffle key back, while the repeat key is only written in this
	 * class.
	 */
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	/**
	 * Set when a refresh starts before the refresh menu item exists, so that onCreateOptionsMenu
	 * can show the progress later. It is kept across recreation in the saved state bundle.
	 */
	private boolean progressOnActionReady;
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resources. It decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
	 * is false.
	 */
	private boolean refreshNeeded;

	// Track the current playlist
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
	 * path checks it for null, so controls do nothing until the service is connected.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called, so onStart does not bind a second time while the
	 * connection is still pending. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	private boolean audioCacheBound;
	private CacheSession pendingLoader;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// UI elements
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private String statusText;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the main thread; callbacks from background
	 * tasks post through it before they touch views or dialogs.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * Stays -1 until onCreate replaces it with the default station id; share text falls back to
	 * that station's name.
	 */
	int stationId = -1;
	private int toolbarTint = 0xDFFFFFFF;
	private int toolbarTintAlt = 0xDFFFFFFF;

	// Needed for permissions requests
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index of the track waiting for permissions, not a media type. -1 in both
	 * fields means no request is pending, and every path that ends or cancels a request resets
	 * both.
	 */
	private int pendingRequestType = -1;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * request when this code comes back.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means no particular track was requested.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch that did not come from a notification. It asks for track 0 to
	 * autoplay once both the list and the service are ready.
	 */
	private boolean autoPlayPending;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The track info dialog's contents. onPrepareDialog reads them, and they are saved and
	 * restored through the instance state bundle so the dialog can be shown again after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is in progress, and it
	 * is stored as a parcelable so onCreate can tell a fetch was running.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back empty. It is volatile because the
	 * stream info callback writes it while UI code reads it, and isNewErrorHtml uses it to skip
	 * asking the same server again.
	 */
	volatile String lastBadHtml;
	/**
	 * A single Toast reused by showToast, so that quick repeated presses replace the text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97288_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * One checker is shared by all instances; isParentReachable asks it whether the "material"
     * theme is enabled for this activity.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isThemeEnabled(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called by the adapter when a row is tapped. A negative position is ignored and any other
	 * position is played through playTrack.
	 */
	@Override
	public void a(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventTag();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position as current in the local playlist even when the service is not connected,
	 * so the selection is kept. It then hands the playlist to the service and starts it with the
	 * track index. startService keeps playback running apart from this binding. It returns early
	 * when the adapter has no item at the position or the service is not connected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem pendingItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (pendingItem == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setResumePending(false);

		// Start playing this track
		Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio97288.this,
				audioService.getClass());
		audioIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
		startService(audioIntent);

		// Clearing the cached title view makes syncPlayerUi, which sets the title only while this
		// reference is null, write the service's now-playing text for the new track.
		trackTitleView = null;
		// When no binding exists yet, the connection callback runs syncPlayerUi later. Otherwise
		// the UI is synced at once.
		if (!serviceBound)
		{
			// Bind the service if not already bound
			serviceBindRequested = true;
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncPlayerUi();
	}

	/**
	 * Builds the context menu for one row. Every item's id is the row position, and
	 * onContextItemSelected reads it back as the playlist index. Track info is offered only for a
	 * non-null item, ringtone only when ringtoneEnabled is set and the device has telephony, and
	 * the other entries follow their enabled flags.
	 */
	@Override
	public void a(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Joins this activity to the audio service. On connect it syncs the controls, agrees with the
	 * service on one playlist instance and runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			syncPlayerUi();

			// When the service is paused on this playlist, the time text starts blinking at once,
			// as the Paused broadcast would have done.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
						blinkTask.start();
				}
            }

			// Reconciles the two playlists. If the service holds a non-empty copy of the same
			// playlist, that instance replaces the local one in the activity and the adapter, so
			// both show the service's current track and state. If the service holds nothing or an
			// empty list, it is given the local one. A different non-empty playlist is left as it
			// is.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}

				// An explicit track from the launching intent wins over the plain autoplay of
				// track 0. Both are cleared so autoplay happens at most once per launch. As in
				// setupList, it plays only when the service is stopped, or paused on another
				// playlist.
				boolean keepPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					// && binds tighter than ||, so this reads stopped or (paused and not this
					// playlist). For example, with autoPlayTrack 2 and the service paused on this
					// same playlist, keepPlaying is true and nothing starts, but both autoplay
					// flags are still cleared.
					if (audioService.isStopped() || audioService.isPaused() && !keepPlaying)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || audioService.isPaused() && !keepPlaying)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is reset here; audioService keeps its last reference until
		// onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
		}
	};

    /**
     * Connection for the cache service. It selects CACHE_FILENAME first, then calls mergeAndDelete
     * with MERGED_CACHE_FILENAME, and clears pendingLoader when the service drops.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
	        audioCacheBound = true;
	        audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(MERGED_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
	        pendingLoader = null;
        }
    };

	// Blinks the current time while playback is paused
	private BlinkController blinkTask = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Used to update the current time display and seek bar (if one is applicable)
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Normal code path for regular seek bar
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					// Special code path when layout does not include seek bar
			      	int pos = audioService.getPosition();
					if (pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Handles the player buttons. Play, pause and stop need a connected service. Previous and next
	 * go to the service when it is playing this playlist; otherwise they move only the local
	 * current index and redraw the list so the highlight follows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			// A play press before the service connects does nothing. The current index is sent, or
			// 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio97288.this,
						audioService.getClass());
				audioIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
				startService(audioIntent);

                getEventTag();
                getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, Radio97288.this,
						audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent audioIntent = new Intent(audioService.getStopAction(), null, Radio97288.this,
						audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent audioIntent = new Intent(audioService.getPreviousAction(), null, Radio97288.this,
						audioService.getClass());
				startService(audioIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
	
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Radio97288.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent audioIntent = new Intent(audioService.getNextAction(), null, Radio97288.this,
						audioService.getClass());
				startService(audioIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
	
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Radio97288.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The current mode comes from preferences first, so the toggle flips whatever was last
			// stored rather than only the local playlist's field.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
			// counts as OFF, so the first press stores ONE_TRACK in the service and in
			// preferences.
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
			}
		}
	}

	/**
	 * Maps the echoed request code to a media type and applies it to the stored index when the
	 * first result is granted. A denial or an empty result does nothing. Both pending fields are
	 * cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingRequestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Records the pending request and then takes one of three paths: a rationale dialog whose OK
	 * button asks for the permission, a direct request, or, when the permission is already held,
	 * setAsMedia at once. The two request paths finish in onRequestPermissionsResult.
	 */
	private void requestStoragePermissionFor(int requestCode, int item)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = item;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Any button other than OK or Cancel falls through to the clearing
							// below, so no request stays pending.
							switch (which)
							{
								case Dialog.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRequestType = -1;
									return;   // Cancelled
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio97288.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									return;
							}
							// Error: Cancel
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel request
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsMedia(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsMedia(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsMedia(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * The item id is the playlist position set when the menu was built, and -1 goes to super.
	 * Unknown groups also go to super; every handled group returns true, even when its action did
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			// Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case GROUP_ID_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(index);
					if (ai != null)
					{
						pendingTrackItem = ai;
						showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
					}
				}
				break;
			case GROUP_ID_RINGTONE:
				if (ringtoneEnabled)
				{
					// Write-settings access is obtained first and storage permission second. Below
					// Android M canWriteSettings is always true, so the flow goes straight to
					// storage.
					if (canWriteSettings())
						requestStoragePermissionFor(PERMISSION_REQUEST_RINGTONE, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
				}
				break;
			case GROUP_ID_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionFor(PERMISSION_REQUEST_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);

				}
				break;
			case GROUP_ID_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionFor(PERMISSION_REQUEST_ALARM, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
				}
				break;
			case GROUP_ID_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Send the URL of the selected track
							String msg = buildListeningText(audioItem);
							// An empty result from buildListeningText, for an item with neither
							// title nor URI, falls back to "listening to" the station name.
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
							Toast.makeText(Radio97288.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Radio97288.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Downloads a track and plays it afterwards. The PendingIntent given to the cache
			// service restarts the audio service on this index with the playlist id, the manager's
			// prefs name, the title and a pending intent that reloads the playlist file. When the
			// cache service is not bound, the same request goes out as a DOWNLOAD intent.
			case GROUP_ID_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code from IdGenerator for each PendingIntent keeps a new
						// one from matching, and so reusing, an earlier one with an equal intent.
						int requestCode = IdGenerator.next();

						Playlist p = playlist;
						String title = audioItem.title;

						Intent audioIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
								null, Radio97288.this, AudioService.class);
						audioIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
						audioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
						if (p != null)
							audioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", p.id);
						audioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio97288_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty())
							audioIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);

						Intent loadIntent = Radio97288_PlaylistManager.createLoadIntent(Radio97288.this,
								PLAYLIST_FILENAME);

						audioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Radio97288.this, IdGenerator.next(),
										loadIntent, 0));

						PendingIntent audioPendingIntent = PendingIntent.getService(Radio97288.this, requestCode,
								audioIntent, 0);
						if (audioPendingIntent == null)
						{
							Toast.makeText(Radio97288.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true, audioPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT",
										audioPendingIntent);
								startService(intent);
							}
							getEventTag();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case GROUP_ID_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The same download as above, without autoplay. It goes straight to a
						// bound cache service or falls back to a started DOWNLOAD intent.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_ID_CANCEL_DOWNLOAD:
				// Unlike download and delete, a cancel has no intent fallback; it is dropped when
				// the cache service is not bound.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case GROUP_ID_PLAY_CACHED:
			case GROUP_ID_PLAY:
				playTrack(index);
				getEventTag();
				getActivityTitleForAnalytics();
				break;
			case GROUP_ID_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the chosen row is the service's current track
					// on this same playlist; choosing them on any other row does nothing.
					boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (current)
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);
						Intent audioIntent = new Intent(audioService.getPauseAction(), null, Radio97288.this,
								audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case GROUP_ID_STOP:
				if (audioService != null && playlist != null)
				{
					boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (current)
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);
						Intent audioIntent = new Intent(audioService.getStopAction(), null, Radio97288.this,
								audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case GROUP_ID_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteItem(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// For the current track, both the service's position and the cached progress go back
			// to zero. For other rows only the cached progress is reset, and only while the cache
			// service is bound. The list is redrawn only when something changed.
			case GROUP_ID_RESET:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (current)
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the pending request and explains why settings access is needed. OK opens the system
	 * write-settings page for this package, and the answer returns through onActivityResult with
	 * REQUEST_CHANGE_WRITE_SETTINGS, where the pending values are still set.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = index;
		// When permission is not granted by user, show them message why this permission is needed.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_NEGATIVE:
								// Cancel request
								pendingRequestCode = -1;
								pendingRequestType = -1;
								return;
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
								startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
								return;
						}
						// Error: Cancel request
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel request
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

    /**
     * After the write-settings screen, continues to the storage step with the saved code and index
     * if access is now granted, and clears them otherwise. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
			case REQUEST_CHANGE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestType != -1)
						requestStoragePermissionFor(pendingRequestCode, pendingRequestType);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Repeat entries count as handled only when a playlist exists. Shuffle entries change the mode
	 * but are not marked handled, so super also sees them. The repeat and shuffle setters get a
	 * null message, so no toast appears.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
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
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist, so
				// setupList can scroll back to it afterwards.
				saveListState();
				expandPlaylist();
				getEventTag();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null, Radio97288.this,
							audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
			case R.id.share:
			{
				// The share text comes from the service when a track is loaded. It uses the
				// now-playing text unless that is empty or equals the no_track string, then adds a
				// space and the item's URI when that can be shared. Otherwise it uses the local
				// current item, and finally the station name. For example, now-playing text "Song
				// A" with no shareable URI gives the listening_to string formatted with "Song A".
				String currentTrack = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					String noTrack = getString(R.string.no_track);
					if (title != null && title.length() > 0 && !title.equals(noTrack))
						currentTrack = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (currentTrack.length() > 0)
							currentTrack += " ";
						currentTrack += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					currentTrack = buildListeningText(playlist.getCurrentItem());
				}

				if (currentTrack.length() == 0)
					currentTrack = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(Radio97288.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Pins the share item with its icon or removes it, and keeps the refresh item only while
	 * refreshNeeded is set. The refresh item is remembered for showRefreshAction, and a refresh
	 * that started before the menu existed has its progress shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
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
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressOnActionReady)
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the info task here keeps its callback from posting dialogs to a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving the first fully visible row lets restoreListPosition scroll back to it later.
		saveListState();
		retainingInstance = false;    // Can be changed back to true in onRetainCustomNonConfigurationInstance()
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed. Status EXPANDED starts a new
	 * expansion, and status SAVED reloads the file if it is older than 1L*24*60*60*1000 =
	 * 86,400,000 ms, one day; the leading 1L keeps the product in long arithmetic.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio97288_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylistIfStale(1L * 24 * 60 * 60 * 1000);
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
		retainingInstance = true;    // Changed back to false in onPause()
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state so onCreate can reopen the dialog or resume the fetch after
	 * recreation. The scroll offset is read from the live dialog only while it is showing;
	 * otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v2 = trackInfoView.findViewById(R.id.scrollview);
			if (v2 != null)
			{
				trackInfoScrollY = v2.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * A toolbar color of -1 leaves the control bar's background alone, but the tint is applied in
	 * every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTintColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColors(toolbarTintColor);
	}

	/**
	 * Called when the activity is about to become visible.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// The player type is read from preferences again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action unless a binding exists or is pending. The connection callback
		// then finishes the setup.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls it again, so repeated start and stop cycles never register one twice.
		// broadcastManager has to be set in onCreate before this runs.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		syncPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, unbinds the audio service
	 * and unregisters all three receivers. It also stops the progress loop on both views and drops
	 * the cached title and seek bar references, so they are looked up again after the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio97288_PlaylistManager.isBusySaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbind audio manager
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		trackTitleView = null;
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Inflates the controls into the stub, wires the buttons and list, and restores the saved
	 * state. It then gets the playlist one of two ways. If the manager is not busy loading, either
	 * a load is started or the static list is built and set up at once. If it is busy, the list
	 * waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97288_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated root's own id rather than giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationInfo.getDefaultStationId(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// A launch extra asks for autoplay only on a fresh start; after recreation it is
			// ignored so the track does not restart.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Radio97288_PlaylistManager.isBusyLoading(this))
		{
			// See if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97288_track_types, R.array.Radio97288_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The stored file may be up to 24L*60*60*1000 = 86,400,000 ms, one day, old. When
				// the track info dialog was showing or its fetch was running, the max age is 0
				// instead.
				loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0 : 24L * 60 * 60 * 1000);
			}
			else
			{
				// Use static version of playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio97288/radio_playlist_468636_504518_97288";
				Playlist.PlaylistExpander loadedExpander = playlistExpander
	                    .addTracks(this, R.array.Radio97288_track_files, R.array.Radio97288_track_titles,
	                            R.array.Radio97288_track_descriptions, R.array.Radio97288_track_types);
				loadedExpander.source = Playlist.Source.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				setupList();
			}
		}
		else
		{
			// After recreation these flags came from the bundle; only a fresh start recomputes
			// them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97288_track_types, R.array.Radio97288_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio97288_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

        applyToolbarColors(-1);
    }

	/**
	 * Both dialogs are managed, so they are built once and reused. Cancelling the progress dialog
	 * stops a running fetch and removes the dialog, which makes the next show build it again.
	 * Dismissing the info dialog clears showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
            case DIALOG_AUDIO_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel the background task if necessary
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
							}
						}
					});
				return progressDialog;
            }
			case DIALOG_AUDIO_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
						.create();
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Refills the dialogs on every show. For the info dialog, each of the five sections (heading,
	 * separator line and text) is shown only when its value is non-empty, and an empty title falls
	 * back to track_has_no_title.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog d)
    {
		super.onPrepareDialog(id, d);
		switch (id)
		{
			case DIALOG_AUDIO_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					// Setup track info dialog
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}

					final View description_heading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (description_heading != null)
							description_heading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The scroll is posted so that it runs after the current layout pass,
							// when the restored offset can be reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
									{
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
						if (description_heading != null)
							description_heading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Starts the fetch that showing the progress dialog stands for. A live stream asks its
			// server for metadata unless the same URI last came back empty. An asset is read
			// through a file descriptor, and anything else is read from its URL. With no pending
			// item, both dialogs are removed and an error toast appears, posted so that it runs
			// after this preparation ends.
			case DIALOG_AUDIO_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Query the stream server unless it last answered with the same error page
						if (isNewErrorHtml(item.uri))
						{
							pendingTrackItem = item;
							StreamInfoListener streamCallback = new StreamInfoListener()
							{
								@Override
								public void infoReady(StreamMetadata streamInfo)
								{
									// An empty answer records the URI in lastBadHtml, so the next
									// request for the same stream shows the empty info at once.
									if (streamInfo == StreamMetadata.empty())
										lastBadHtml = item.uri;
									showTrackInfo(item, streamInfo);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						}
						else
							showTrackInfo(item, StreamMetadata.empty());
						break;
					}

					pendingTrackItem = item;
					UrlInfoListener infoCallback = new UrlInfoListener()
					{
						@Override
						public void infoReady(AudioTags tags)
						{
							new Radio97288$16(Radio97288.this, item).onTrackInfo(tags);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						trackInfoTask = assetTask;
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is joined before the asset path; for example,
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Show what is known about the track
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
							}
						}
						break;
					}

					UrlInfoTask urlTask = new UrlInfoTask(infoCallback);
					trackInfoTask = urlTask;
					urlTask.execute(new String[] {item.uri});
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
									removeDialog(DIALOG_AUDIO_TRACK_INFO);
									Toast.makeText(Radio97288.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
					}
				}
				break;
			}
		}
    }

	/**
	 * True when the URI is non-null and differs from the last one that returned empty metadata. A
	 * null URI counts as not new, so no query is made for it.
	 */
	private boolean isNewErrorHtml(String error)
	{
		return error != null && !error.equals(lastBadHtml);
	}

	/**
	 * May be called from a background callback, so it clears the fetch state at once and posts the
	 * dialog work to the handler. With real metadata, the song title follows the item title after
	 * two line separators, and the server statistics become five lines built from string
	 * resources, where a non-zero status reads as online.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);

					String shoutcast = "";
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
						shoutcast = getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Shows the track info dialog's text from its top.
	 */
	void setDialogTextViewInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog's saved state, so the next show builds it anew from the fields.
	 */
	void saveListingDialogState()
	{
		removeDialog(DIALOG_AUDIO_TRACK_INFO);
	}

	/**
	 * Builds the "listening to" text shared for the given track
	 * @param item
	 * @return the wrapped text, or an empty string when the item has neither title nor URI
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningTo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)", followed by a space and the URI when it can be shared. With no title,
				// the bare URI is used and the shareable check is skipped.
				if (hasAlbum || hasArtist || hasYear)
				{
					listeningTo = title + " (";
					if (hasAlbum)
					{
						listeningTo += album;
						if (hasArtist)
							listeningTo += ", " + artist;
						if (hasYear)
							listeningTo += ", " + year;
					}
					else if (hasArtist)
					{
						listeningTo += artist;
						if (hasYear)
							listeningTo += ", " + year;
					}
					else if (hasYear)
						listeningTo += year;
					listeningTo += ")";
				}
				else
					listeningTo = title;
	
				if (item.hasShareableUri())
				{
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					listeningTo = item.uri;
			}
		}
		// The result is wrapped in the listening_to string only when listeningTo is not empty.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Checks, in order, external storage, a valid index, that the item is not a live stream, and
	 * that a ringtone is set only on a device with telephony. It then hands the item, the playlist
	 * folder and the RingtoneManager type to SetRingtoneService. Each failed check ends with a
	 * toast.
	 */
	private void setAsMedia(int index, int type)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(Radio97288.this, getString(R.string.unable_to_set_no_external_storage,
					getMediaTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (audioItem != null)
			{
				if (!audioItem.type.isLiveStream())
				{
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Radio97288.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Radio97288.this, SetRingtoneService.class);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(Radio97288.this, getString(R.string.unable_to_set_live_stream,
							getMediaTypeName(type)), Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Radio97288.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Radio97288.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * The same listener serves both buttons, so callers tell OK from Cancel by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener cb,
			DialogInterface.OnCancelListener canceled)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, cb)
				.setNegativeButton(android.R.string.cancel, cb)
				.setOnCancelListener(canceled);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The playlist is passed to the manager through its static setCurrentPlaylist before the SAVE
	 * intent starts, so the service can read it from there.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.action.SAVE",
				null, Radio97288.this, Radio97288_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio97288_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist carrying this screen's name, id, source and modes, plus
	 * the resource ids of the track arrays, and asks it to save after expanding. Refresh progress
	 * stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistManagerIntent = new Intent(
				"com.galravik.unitedstatesradio.Radio97288.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97288_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio97288/radio_playlist_468636_504518_97288";
		playlistExpander.source = Playlist.Source.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio97288_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		playlistManagerIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97288_track_files);
		playlistManagerIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97288_track_titles);
		playlistManagerIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97288_track_descriptions);
		playlistManagerIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97288_track_types);
		playlistManagerIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		playlistManagerIntent.putExtra(
				"com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);

		showRefreshAction();
	}

	/**
	 * True when the service holds the same playlist as this screen, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as a phone device.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The cache service turns the stored file name into a real path; a missing service or an empty
	 * name counts as not cached.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Builds the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. Autoplay runs here only when the service is already connected; otherwise the flags
	 * stay set and onServiceConnected handles them.
	 */
	private void setupList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio97288);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean keepPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !keepPlaying)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
				return;
			else
			{
				boolean keepPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !keepPlaying)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void restoreListPosition()
	{
		// Uses this activity's own preference file, separate from getPrefs; with no saved value
		// the list scrolls to row 0.
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// When no row is fully visible, -1 is stored as 0. commit writes at once, which
			// matters because this runs from onPause.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * statusText is kept even when the view is not found yet, and onCreate restores the title from
	 * it after recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Used to respond to audio service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				// The STATE extra has to hold a PlaybackState name, because valueOf throws for
				// null or any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the new title and resets the time. Playing syncs everything,
					// and both stop the blink with the time left visible. Paused starts the blink.
					// Stopped resets the seek bar and time and clears the title unless it already
					// reads no_track.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						syncPlayerUi();

						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				// The list is redrawn after every state change so the row highlight follows
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows no_track. While the service is stopped and the title shows
				// something other than no_track, the new text is replaced by an empty title.
				String track = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				if (track == null || track.length() == 0)
					track = getString(R.string.no_track);
				else
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						track = "";
					}
				}
				setTrackTitle(track);
			}
			else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				// An error message takes the title's place, and a null message leaves the title
				// unchanged.
				String error = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Receives results from the ringtone service
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist is a different instance but the same logical playlist as the
		// new one, the service's current track is carried over. The old index is used when that
		// slot still holds the service's current item; otherwise the item is looked up by
		// identity, then by URI. A playlist for a different list stops the merge before anything
		// is handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				Playlist.checkInitialized();
				if (!p.isIdentical(playlist))
				{
					if (!p.isSamePlaylist(newPlaylist))
						return;
					// If the playlist has a current item, use that
					int index = p.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(p.getItem(index), audioService.getCurrentItem()))
					{
						// If the playlist does not have the exact current item, find it by url
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state, so its rows show the same
				// state as the player.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Used to respond to playlist manager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		/**
		 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's
		 * playlist, merge it into the service and rebuild the list; LOADED also saves it back and
		 * restarts the blink when the service is paused. NOT_LOADED starts an expansion instead,
		 * and an ERROR with status ERROR_EXPANDING hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the local playlist is replaced: the service counts as playing
				// this screen's list if it holds no playlist or one that matches the old local
				// list.
				boolean isPlayingCurrent = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Loaded playlists keep the current repeat and shuffle modes, whatever was stored in
				// the file.
				Playlist.RepeatMode newRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio97288_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					mergeServicePlaylist(playlist);

					setupList();
					savePlaylist();

					if (isPlayingCurrent)
					{
						// Update the live copy of the playlist with the local one
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
				return;
			}
			if ("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingCurrent = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode newRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio97288_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					mergeServicePlaylist(playlist);

					setupList();

					if (isPlayingCurrent)
					{
						// Update the live copy of the playlist with the local one
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide the refresh menu option
				hideRefreshAction();
				return;
			}
			if ("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			if ("com.galravik.unitedstatesradio.Radio97288.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
				return;
			}
		}
	}

	/**
	 * With the menu item present, the progress action view expands now; without it, the flag makes
	 * onCreateOptionsMenu do so once the menu is built.
	 */
	private void showRefreshAction()
	{
		boolean hasMenu = refreshMenuItem != null;
		if (hasMenu)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressOnActionReady = !hasMenu;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressOnActionReady = false;
	}

	/**
	 * Sends a LOAD request with the file name and maximum age. The answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent playlistManagerIntent = new Intent(
				"com.galravik.unitedstatesradio.Radio97288.PlaylistManager.action.LOAD", null, this,
				Radio97288_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistManagerIntent.putExtra(
				"com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistManagerIntent);
	}

	/**
	 * Applies the mode to the service, then to the local playlist, then stores it. A toast appears
	 * only for a non-empty message, so menu choices, which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(value);
		if (playlist != null)
			playlist.repeatMode = value;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor e = pref.edit();
			if (e != null)
			{
				e.putString(PREFS_REPEAT_MODE, value.name());
				e.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Besides the local playlist, the mode is written straight onto the service's own playlist
	 * instance, which may be a different object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String msg)
	{
		if (playlist != null)
			playlist.shuffleMode = value;
		Playlist live = audioService != null ? audioService.getPlaylist() : null;
		if (live != null)
			live.shuffleMode = value;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor e = pref.edit();
			if (e != null)
			{
				e.putString(PREFS_PLAYLIST_MODE, value.name());
				e.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * The stored preference wins, then the local playlist, then the service, and SEQUENTIAL last.
	 * A stored string that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode newShuffleMode = null;
		SharedPreferences pref = getPrefs();
		String stored = (pref != null) ? pref.getString(PREFS_PLAYLIST_MODE, null) : null;
		if (stored != null)
			newShuffleMode = Playlist.ShuffleMode.valueOf(stored);
		if (newShuffleMode == null)
		{
			if (playlist != null)
				newShuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				newShuffleMode = audioService.getShuffleMode();
			else
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return newShuffleMode;
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private PlaylistCacheSyncTask cacheSyncTask;

	// Brings the cache state of each playlist item in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask<Object, String, Object>
    {
    	Radio97288 activity;

        /**
         * Runs off the main thread over the activity's playlist and cache service and returns a
         * Boolean that tells whether anything changed. Cached items whose file is missing lose
         * their flag, and DOWNLOADED items gain the flag or fall back to NONE. With the service
         * connected, QUEUED items are downloaded when allowed, and stale PLAYING or STREAMING rows
         * become STOPPED. The loop stops early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
        	boolean changed = false;
        	if (activity.playlist == null || activity.audioCacheService == null)
        	{
	            if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                return changed;
            }

            // When NetworkState.isAvailable() is false, every cached file counts as missing.
            boolean storageReady = NetworkState.isAvailable();
            boolean canDownload = NetworkState.isDownloadAllowed();
            if (activity.audioService != null)
            {
                boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, isCurrent is false, so updateItemState
                // stays false for every row.
                AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
	            int count = activity.playlist.size();
	            for (int i = 0;  i < count && !isCancelled();  i++)
	            {
	            	AudioItem item = activity.playlist.getItem(i);
	                if (item == null)
	                    continue;
	                String url = item.uri;
	                boolean updateItemState = isCurrent && item.isSameAs(currentItem);
	                if (activity.audioCacheService.hasItem(url))
	            	{
	                	// Make sure the item is valid
	                	CacheItem ci = activity.audioCacheService.getCacheItem(url);
	                	if (ci.cached)
	                	{
	                    	boolean exists = storageReady && activity.cachedFileExists(ci.fileName);
	                        if (!exists)
	                        {
	                            activity.audioCacheService.setFlag(url, false);
	                            changed = true;
	                        }
	                	}
	                	else if (ci.state == CacheItem.CacheState.DOWNLOADED)
	                	{
	                    	boolean exists = storageReady && activity.cachedFileExists(ci.fileName);
	                    	if (exists)
	                        	activity.audioCacheService.setFlag(url, true);
	                    	else
                        	    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                        	changed = true;
	                    }
	                	CacheItem.CacheState state = ci.state;
	                    if (canDownload && state == CacheItem.CacheState.QUEUED)
	                    {
	                    	if (item.isDownloadable() && !item.type.isLiveStream())
	                    		activity.audioCacheService.download(item.uri);
	                    }
	                    else if (state == CacheItem.CacheState.PLAYING
	                    || state == CacheItem.CacheState.STREAMING)
	                    {
	                    	if (!updateItemState)
	                    	{
		                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
		                        changed = true;
	                    	}
	                    }

	            	}
	                if (updateItemState)
	            	{
	                	CacheItem.CacheState state;
	                    if (activity.audioService.isPlaying())
	                    {
	                        state = activity.audioService.isStreaming()
	                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
	                    }
	                    else if (activity.audioService.isPaused())
	                    {
	                        state = CacheItem.CacheState.PAUSED;
	                    }
	                    else
	                    	continue;
	                    activity.audioCacheService.setState(url, state);
	                    changed = true;
	            	}
	            }
            }
            else
            {
            	int count = activity.playlist.size();
	            for (int i = 0;  i < count && !isCancelled();  i++)
	            {
	                AudioItem item = activity.playlist.getItem(i);
	                if (item == null)
	                    continue;
	                String url = item.uri;
	                if (activity.audioCacheService.hasItem(url))
	            	{
	                	// Make sure the item is valid
	                	CacheItem ci = activity.audioCacheService.getCacheItem(url);
	                	if (ci.cached)
	                	{
	                    	boolean exists = storageReady && activity.cachedFileExists(ci.fileName);
	                        if (!exists)
	                        {
	                            activity.audioCacheService.setFlag(url, false);
	                            changed = true;
	                        }
	                	}
	                	else if (ci.state == CacheItem.CacheState.DOWNLOADED)
	                	{
	                    	boolean exists = storageReady && activity.cachedFileExists(ci.fileName);
	                    	if (exists)
	                        	activity.audioCacheService.setFlag(url, true);
	                    	else
                        	    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                        	changed = true;
	                    }
	            	}
	            }
            }
        	return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The list is redrawn only for a completed, uncancelled run that reported a change.
         */
        @Override
        protected void onPostExecute(Object result)
        {
        	Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Acts only while the service holds this screen's playlist. The title is set only when the
	 * view reference has been cleared, the time always, and the progress loop is restarted, with
	 * any pending run removed first, only while playing. The play and pause buttons follow the
	 * service.
	 */
	private void syncPlayerUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			boolean hasTrack = audioService.isTrackLoaded();
			if (hasTrack)
			{
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				boolean playing = audioService.isPlaying();
				if (playing && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while the service is playing this playlist, and the play
		// button shows in every other case, so at most one of the two is visible.
		boolean visibile = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (visibile)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visibile)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A tint of -1 means it is taken from the toolbar theme's text color, and if no such theme
	 * exists the previous toolbarTint is kept. The alternate tint is the theme's accent color,
	 * with toolbarTint as its fallback. The control icons and texts all get toolbarTint.
	 */
	private void applyToolbarColors(int toolbarTintColor)
	{
		if (toolbarTintColor != -1)
		{
			toolbarTint = toolbarTintColor;
		}
        else
        {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarTintColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeId));
                toolbarTint = toolbarTintColor;
            }
        }
		toolbarTintAlt = toolbarTint;
		int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			toolbarTintAlt = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, themeId), toolbarTint);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		ImageView stop = (ImageView)findViewById(R.id.pause);
		if (stop != null)
			stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(toolbarTint);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(toolbarTint);
		ImageView pause = (ImageView)findViewById(R.id.stop);
		if (pause != null)
			pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getMediaTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventTag()
	{
		return "Radio".toLowerCase() + "_event";
	}
}
