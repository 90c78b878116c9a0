/*
 * Plays this station's playlist through a bound AudioService and shows it in a RecyclerView, with
 * play, pause and stop buttons, a now-playing title and an elapsed-time label. onCreate either
 * builds the playlist from string-array resources or has Radio97293_PlaylistManager load or expand
 * it, and the manager's broadcasts hand the finished playlist back to PlaylistManagerReceiver.
 * onStart binds AudioService and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them again. The service callbacks and the receivers first check that the
 * service is playing this same playlist before they touch the controls. Long-press menu items
 * fetch track info into managed dialogs, set ringtone, notification or alarm sounds once storage
 * and write-settings permission are granted, share text, and drive the audio cache.
 */
package com.galravik.unitedstatesradio;

import android.Manifest;
import android.app.Activity;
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
 * refreshList passes this activity into the PlaylistAdapter constructor, so taps and long presses
 * on rows come back through the two a methods below, and the control buttons come back through
 * onClick.
 */
public class Radio97293 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();

	/**
	 * The parent is treated as reachable only when the shared static checker reports the
	 * "material" theme as enabled for this activity.
	 */
	@Override
	protected boolean isParentReachable() {return materialChecker.isThemeEnabled(this, "material");}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a resource array, so they can be changed without
		// touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled(){return true;}
	@Override
	protected boolean isDetailActivity(){return false;}

	/**
	 * -1 means no station has been chosen yet; onCreate then takes StationInfo's default, and the
	 * share actions fall back to that station's name when no track text can be built.
	 */
	int stationId = -1;

	@Override
	protected String getActivityTypeForAnalytics() {return "Radio";}
	@Override
	protected String getActivityTitleForAnalytics(){return getString(R.string.Radio97293_activity_title);}
	@Override
	protected void setContentView() {setContentView(R.layout.audio_main);}
	@Override
	protected boolean getHandleCustomWindowColor(){return false;}

	/**
	 * Request code for the system write-settings screen. It is kept apart from the
	 * storage-permission request codes, which reuse the sound types 1 to 3, so onActivityResult
	 * and onRequestPermissionsResult cannot mistake one for the other.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index of a sound request
	 * that is waiting on a permission answer. -1 in both means nothing is pending, and every path
	 * that ends a request, whether granted, refused or cancelled, resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
	 */
	private boolean retainingInstance;
	
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, and on recreation a
	 * non-null value makes onCreate treat the track info as still showing.
	 */
	AudioItem gettingTrackInfo;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared after the
	 * first chance to start playback, in either refreshList or the connection callback, whichever
	 * has both a playlist and a service first.
	 */
	private boolean autoPlayFirst;
	
	/**
	 * Whether the track resources need the playlist manager to expand them; this decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistIsExpandable;
	
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh animation that was asked for before the options
	 * menu existed; onCreateOptionsMenu starts it once the refresh item is found.
	 * needRefreshAction keeps that refresh item in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private Playlist playlist;
	
	TrackInfoTask trackInfoTask;
	private String statusText;
	private int toolbarColor;
    
    /**
     * The track info dialog's contents are kept in fields so that onPrepareDialog can fill the
     * reused dialog view, and so that onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    // Metadata
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    
	/**
	 * The uri of the last live stream whose status lookup returned nothing. isNewHtml compares
	 * against it so that the same uri is not fetched again; it is saved in the bundle and restored
	 * in onCreate.
	 */
	volatile String lastBad7Html;
    
    private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Both colours are replaced by applyToolbarColors; iconColor tints the play, pause and stop
	 * buttons and the two text labels.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind twice. onStop unbinds when either flag is true and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * The Handler is created with the activity on the main thread, so the runnables that
	 * showTrackInfo and the error paths post to it touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * A track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over autoPlayFirst and is reset to -1 after the first attempt to use it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Bound in onStart and in playTrack. On connection it adopts or hands over the playlist,
	 * refreshes the now-playing views and performs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceRef, and every use of audioService
			// below checks it for null.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			
			updateNowPlaying();
			// When the service is paused on this playlist, the elapsed time starts blinking
			// straight away instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null) blinkController.start();
			}

			if (playlist != null && audioService != null)
			{
				// Prefer the playlist already held by the service, if it is the same one.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is handed this one; playerType 3
				// and setResumePending(false) are set on every hand-over in this class.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				else
				{
					// When both lists are the same playlist, this activity switches to the
					// service's instance, so the current index and state it shows match what is
					// playing, and the adapter is rebound to that instance.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePending(false);
						
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A track index passed in the launch intent takes priority over starting track 0.
				// Both flags are cleared so a later reconnect, for example after onStop and
				// onStart, does not restart playback. As in refreshList, playback starts only if the
				// service is stopped, or paused on another playlist.
				boolean mayPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a launch with AutoPlayTrack 2 while the service is stopped plays index
				// 2; the same launch while the service plays this playlist only clears the flags
				// and leaves the track running.
				if (autoPlayTrack >= 0)
				{
					if (mayPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (mayPlay) playTrack(0);
					autoPlayFirst = false;
				}
			}
		}
	 
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Once connected, the cache service is told which cache file to use before the per-activity
	 * file name is passed on, so the merge has a selected cache as its target.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			
			final String STREAM_CACHE_NAME = "audio_cache.dat";
			final String CURRENT_CACHE_NAME = "Radio97293_cache.dat";
			
			// setup cache
			cacheService.selectCache(STREAM_CACHE_NAME);
			cacheService.mergeAndDelete(CURRENT_CACHE_NAME);
		}
	 
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// A disconnect also drops the cache session, so nothing keeps using a session from the
			// lost connection.
			cacheSession = null;
		}
	};
	
	// toggles the time display while paused
	private BlinkController blinkController = new BlinkController(
		new Runnable()
		{
			// Each tick flips the label. blinkVisible starts false, so the first tick hides the
			// time and the second shows it again; the state handlers that stop blinking force the
			// label back to VISIBLE afterwards.
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	
	/**
	 * Updates the seek bar and time label once and then reposts itself every 1000 ms while the
	 * service is playing, so the loop ends by itself when playback stops. onStop removes it from
	 * both views, and updateNowPlaying restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int currentPosition;
				if (seekBar != null)
				{
					currentPosition = audioService.getPosition();
					// getPosition returns -1 when no position is known; the label then reads
					// "0:00" while the seek bar receives the -1 as it is.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
				else
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setTimeText(TimeFormatter.format(currentPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000L);
				}
			}
		}
	};
	
	/**
	 * Builds the share or now-playing line for one item. Example: title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)". A remote item then gets " " and its uri appended.
	 * With no title the uri alone is used. The result passes through R.string.listening_to, and is
	 * empty when nowPlaying stays empty.
	 */
	private String getNowPlayingText(final AudioItem audioItem)
	{
		String nowPlaying = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					// The artist comes first, followed by album and year, each after a comma.
					// Example: no artist, album "B" and year "2001" give "Title (B, 2001)", and a
					// year alone gives "Title (2001)".
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum)
						{
							title = title + ", " + album;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title = title + album;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							title = title + year;
						}
					}
					title = title + ")";
				}
				
				// Only items that report a shareable uri get it appended, so local assets do not
				// leak a file name into the shared text.
				if (audioItem.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
				
				nowPlaying = title;
			}
			else
			{
				// With no title, the uri stands in for the whole line; an item with neither title
				// nor uri gives the empty string.
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0)
				{
					nowPlaying = audioItem.uri;
				}
			}
		}
		
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	/**
	 * Records the request as pending first, so that the rationale dialog and
	 * onRequestPermissionsResult can find it later. The sound type doubles as the permission
	 * request code, so the result handler knows which sound to set without any other state.
	 */
	private void startSetAudio(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						final Activity activity = Radio97293.this;
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is pendingType, which is still the type this
								// method stored, because the dialog's own paths only clear it on
								// refusal.
								ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}	
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// Without a rationale to show, the system prompt is raised directly, again using
				// the sound type as the request code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		// With the permission already held, the type maps straight to a RingtoneManager type; any
		// value other than 1 to 3 sets nothing, but the pending pair is still cleared below.
		switch (type)
		{
			case 1:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Asks the user to let the app change system settings, which setting a sound needs on newer
	 * releases; the positive button opens the system screen, and onActivityResult resumes the
	 * request when it returns with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The system screen is opened for this app's own package uri, so the user
						// lands directly on its write-settings toggle.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * One listener serves both buttons and switches on the button id it is given; dismissing the
	 * dialog with back or an outside tap goes to cancelListener instead, which clears the pending
	 * request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds. onCreate and onRestart pass 86400000, which is 24 hours; onCreate passes 0
	 * while track info is showing. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void startPlaylistLoad(final long maxAgeMilliseconds)
	{
		final Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.action.LOAD", null, this, Radio97293_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97293_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * The fetch bookkeeping is cleared at once on the calling thread, while the dialog work is
	 * posted to the handler. The posted runnable removes the progress dialog, builds the title and
	 * status text, and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					
					String trackInfoShoutcast;
					// The info counts as missing when it is null or is the very instance that
					// StreamMetadata.empty() returns; the title is then the item's own title.
					if (info == null || info == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						// A known song title is added below the item title after a blank line.
						// Example: item "Jazz FM" playing "Blue Note" gives "Jazz FM", an empty
						// line, then "Blue Note".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						// The status line reads online for any nonzero status; the listener, peak,
						// maximum and bitrate lines follow, each on its own line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					Radio97293.this.trackInfoShoutcast = trackInfoShoutcast;
					// Stream metadata carries no artist, album or year, so these are emptied, and
					// onPrepareDialog then hides their rows instead of showing values from an
					// earlier track.
					Radio97293.this.trackInfoArtist = "";
					Radio97293.this.trackInfoAlbum = "";
					Radio97293.this.trackInfoYear = "";
					Radio97293.this.trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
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
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * Inflated anew each time onCreateDialog builds the info dialog, and filled by
	 * onPrepareDialog; it is also read in onSaveInstanceState for the scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * A row tap plays that row. Negative positions, such as the -1 a row reports once it has left
	 * the adapter, are ignored.
	 */
	@Override
	public void a(int position)
	{
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the long-press menu. The group id encodes the action (6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected reads back. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void a(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The order matters: the controls stub must be inflated before the buttons are looked up, the
	 * saved state must be read before the playlist source is chosen, and the RecyclerView must
	 * exist before refreshList can fill it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio97293_activity_title);
		
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// The stub is replaced by radio_controls; -1 for the inflated id keeps the ids set
			// inside that layout. A null inflation result hides the stub.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
		}
		
		// Each button is looked up only if it is still null, and each sends its clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself, so it can skip relayout of its own
		// bounds on adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1)
			stationId = StationInfo.getDefaultStationId(this);
		
		// This local value shadows the field. It is true when the info dialog was showing or a
		// fetch was under way; for example, rotating during a fetch restores gettingTrackInfo, the
		// local turns true, and the load below asks for a maximum age of 0.
		boolean showingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title text is put back at once, so the label is not blank until the
			// service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// A recreation gets -1, so a rotation does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first launch from the launcher gives true; a launch with fromNotification
		// set, or any recreation, gives false, so a rotation never restarts playback.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the playlist source is decided here: expandable resources go
		// through the manager and arrive later by broadcast, while plain resources build the
		// playlist on the spot and fill the list at once.
		if (!Radio97293_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97293_track_types, R.array.Radio97293_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				startPlaylistLoad(showingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The name, source, modes and id match the ones expandPlaylist sets, so both paths
				// build playlists that compare as the same list.
				expander.name = "Radio97293/radio_playlist_468636_504518_97293";
				final Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
						R.array.Radio97293_track_files,
						R.array.Radio97293_track_titles,
						R.array.Radio97293_track_descriptions,
						R.array.Radio97293_track_types);
				tracksExpander.source = Playlist.Source.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = getClass().getName();
				this.playlist = tracksExpander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, its broadcast will deliver the playlist. Only a fresh
			// launch recomputes the flags, because a recreation already restored them from the
			// bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97293_track_types, R.array.Radio97293_track_files);
			}
			if (Radio97293_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();	
			}
		}
		// Hardware volume keys control the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 means no text colour was supplied, so applyToolbarColors reads the colours from the
		// toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(Radio97293.this);
		
		// The START action and player type 3 go with the bind intent; BIND_AUTO_CREATE creates the
		// service if needed, and the result arrives in playbackConnection.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent playbackService = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
			playbackService.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
	    	bindService(playbackService, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field back to null, so every start registers each receiver exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Returns early while the service is not yet connected; playbackConnection calls it again
		// once the binding arrives.
		updateNowPlaying();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only for expandable playlists, and not while the manager is
		// already saving or expanding, so two writes to the same JSON file do not overlap.
		if (playlistIsExpandable && !Radio97293_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// A running cache sync is cancelled, since its result would redraw a list that is no
		// longer visible.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The progress loop stops here; updateNowPlaying starts it again on the next start.
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		
		// Dropping the cached title view makes updateNowPlaying rewrite the title on the next
		// start, because it sets the title only when this field is null; the seek bar is looked up
		// again by the Stopped handler.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}	
	
	/**
	 * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog
	 * refreshes them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing the dialog with OK or cancel clears the flag, so a later
							// recreation does not reopen it.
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
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and clears its item, then
				// removes the dialog so that the next request builds and prepares a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}					
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
    }
	
	/**
	 * Runs on every showDialog call. For the info dialog it fills the view from the trackInfo
	 * fields; for the progress dialog it starts one info fetch per showing.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each of the five sections (artist, album, year, stream status, description)
				// shows its heading, divider line and text only when its value is non-empty, and
				// otherwise hides all three with GONE.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or null title is replaced by the "no title" string, so the
						// dialog is not left with a blank header.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll restore is posted so that it runs after the dialog has
							// laid out the description text; it applies only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}	
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null)
				{
					// For live streams, the status page is fetched only when isNewHtml says the
					// uri is not the last one that failed; otherwise the dialog opens at once with
					// empty metadata.
					if (audioItem.type.isLiveStream())
					{
						final boolean newHtml = isNewHtml(audioItem.uri);
						if (newHtml)
						{
							gettingTrackInfo = audioItem;
							StreamInfoListener callback = new StreamInfoListener()
							{
								@Override
								public void infoReady(final StreamMetadata info)
								{
									// A status page that can't be read is not asked for again.
									lastBad7Html = (info == null || info == StreamMetadata.empty()) ? audioItem.uri : null;
									showTrackInfo(audioItem, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					}
					else
					{
						// Other items read their tags instead: assets through a file descriptor
						// from the app's assets, and everything else through its uri.
						gettingTrackInfo = audioItem;
						UrlInfoListener callback = new UrlInfoListener()
						{
							@Override
							public void infoReady(final AudioTags info)
							{
								new Radio97293$16(Radio97293.this, audioItem).onTrackInfo(info);
							}
						};
						if (audioItem.isAsset())
						{
							final AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String filename = audioItem.uri;
								// The playlist folder, when set, prefixes the asset name. Example:
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								task.execute(getAssets().openFd(filename));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showToast(getString(R.string.unable_to_get_track_info, audioItem.title));
										}
									});
								}
							}
						}
						else
						{
							final UrlInfoTask task = new UrlInfoTask(callback);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// No item was chosen, so the progress dialog is removed again and a toast
					// explains why; the posted runnable runs after showDialog has finished.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								showToast(getString(R.string.no_selected_track_for_info));
							}
						});
					}
				}
				break;
			}
		}
	}
	
	private boolean isNewHtml(final String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The scroll position is saved on every pause, so restoreListPosition can bring the list
		// back after a reload.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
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
		// Marks that a configuration change is keeping this instance's state; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled, the share item is shown in the toolbar when there is room;
        // otherwise it is removed from the inflated menu.
        if (shareActionEnabled)
        {
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null)
	        {
	        	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        	if (shareMenuItem != null)
	        	{
	        		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
		// The refresh item is kept only for manager-driven playlists. If a load started before the
		// menu existed, startProgressWhenReady is set, and the animation starts here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
	    		startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		
	    switch (menuItem.getItemId())
		{
			case R.id.refresh:
			{
				// The current scroll position is stored first, so refreshList can return to it
				// when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The service's now-playing text is used when it has a loaded track and the text is
			// not the "no track" placeholder, followed by the uri when shareable. Otherwise the
			// playlist's current item is formatted; if both give nothing, the text names the
			// station.
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.hasShareableUri())
						{
							if (nowPlaying.length() > 0)
							{
								nowPlaying = nowPlaying + " ";
							}
							nowPlaying = nowPlaying + audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a loaded track in the service, this playlist's current item is
					// formatted; -1 means no item is selected, and the station fallback below
					// applies.
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
				}
				
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// handled stays false for both shuffle items, so the menu item is also passed to
				// the superclass.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// The repeat items count as handled only when a playlist exists; otherwise they
				// fall through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
	    
	    return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{		
			final int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts at its current index, or at 0
				// when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playbackService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playbackService.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playbackService.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
					startService(playbackService);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes and names the new mode in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}					
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
				// playlist the cycle starts as if from OFF.
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}					
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Item id -1 carries no row, so it goes straight to the superclass; otherwise the group id
		// picks the action and the item id is the row.
		if (itemId != -1)
		{
			Intent intent;
			switch (item.getGroupId())
			{
				// The sound groups first check that system settings may be written; startSetAudio
				// then checks the storage permission, so a request can pass through both prompts.
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							startSetAudio(1, itemId);
						}
						else
						{
							requestWriteSettings(1, itemId);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							startSetAudio(2, itemId);
						}
						else
						{
							requestWriteSettings(2, itemId);
						}
					}
					break;
				}	
				case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							startSetAudio(3, itemId);
						}
						else
						{
							requestWriteSettings(3, itemId);
						}
					}
					break;
				}
				// Shares one row's text as plain text; with no text for the row, the station name
				// is shared instead, and a missing item or playlist gives an error toast.
				case 4:
				{
					if (shareMenuEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String nowPlaying = getNowPlayingText(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				}
				// Stores the row's item and shows the progress dialog, whose onPrepareDialog
				// starts the fetch.
				case 6:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				// Downloads the item, then plays it. The play intent carries the row index,
				// playlist id, manager prefix, title and a pending load intent, so the service can
				// rebuild the playlist when the download finishes. Each PendingIntent gets its own
				// IdGenerator request code.
				case 11:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								if (!audioItem.type.isLiveStream())
								{
									int notificationId = IdGenerator.next();
									Playlist autoPlayPlaylist = playlist;
									String autoPlayTitle = audioItem.title;
									Intent autoPlayIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
									autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", itemId);
									autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
									if (autoPlayPlaylist != null)
									{
										autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", autoPlayPlaylist.id);
									}
									autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
											Radio97293_PlaylistManager.getPrefFilename());
									if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
									{
										autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", autoPlayTitle);
									}
									Intent playlistLoadIntent = Radio97293_PlaylistManager.createLoadIntent(this, "Radio97293_playlist.json");
									autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
									PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
									if (pendingIntent != null)
									{
										// download, then start playback when finished
										if (cacheService != null)
										{
											cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
										}
										else
										{
											Intent intent1 = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent1.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
											intent1.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
											intent1.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(intent1);
										}
										getEventName();
										getActivityTitleForAnalytics();
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show( );
									}
								}
							}
						}
					}
					break;	
				}
				// Downloads without playing afterwards; live streams and items that cannot be
				// downloaded are skipped.
				case 12:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService == null)
								{
									intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
									startService(intent);
								}
								else
								{
									cacheService.download(audioItem.uri);	
								}
							}
						}
					}
					break;	
				}
				// A download can be cancelled only through a bound cache service; without one,
				// this item does nothing.
				case 13:
				{
					if (playlist != null && cacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
					}
					break;	
				}
				case 14:
				case 15:
				{
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the long-pressed row is the current track of the
				// playlist the service is playing.
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isPlaying)
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isPlaying)
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Rewinds the row's saved progress to 0, and also the player's position when it is
				// the playing track; the list is redrawn only when something changed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						boolean update = false;
						if (isPlaying)
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							audioService.resetPosition();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(itemId), 0);
							}
							update = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(itemId), 0);
								update = true;
							}
						}
						
						if (update)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the cached copy, directly through a bound service or otherwise by
				// sending a DELETE intent.
				case 19:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService == null)
							{
								intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else
							{
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass; every case above returns true after its
				// break.
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Moves the playlist cursor to the row, then sends the play intent only when both the adapter
	 * row and the service exist. If the service is not yet bound, the same intent is reused to
	 * bind, and the connection callback updates the views.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);
			
			Intent playbackService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playbackService.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
			startService(playbackService);
			
			trackTitleView = null; // force refresh using updateNowPlaying()
			if (serviceBound)
			{
				updateNowPlaying();
			}
			else
			{
				bindRequested = true;
				bindService(playbackService, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState still saves
	 * the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The mode goes to the service, to the playlist and to the REPEAT_MODE preference; commit
	 * writes synchronously before the toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Passing -1 takes the text colour from the toolbar theme. If the theme has none, iconColor
	 * keeps its previous value. The highlight is the theme's accent, with the icon colour as
	 * fallback.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			final int toolbarThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				textColor = iconColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeResId));
			}
		}
		else
		{
			iconColor = textColor;
		}
		
		highlightColor = iconColor;
		final int toolbarThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			highlightColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarThemeResId), iconColor);
		}
		
		ImageView imageView;
		
		// music controls
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * for ringtones a telephony-capable device. Each failure shows its own toast; only when all
	 * pass is SetRingtoneService started with the item, folder and type.
	 */
	private void setSound(int trackIndex, int type)
	{
    	if (isExternalStorageMounted())
    	{
	    	if (playlist != null)
	    	{
	    		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	    		if (audioItem != null)
	    		{
	    			if (audioItem.type.isLiveStream())
	    			{
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    			}
	    			else
	    			{
	    				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
	    				{
	    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				}
	    				else
	    				{
		    				Intent intent = new Intent(this, SetRingtoneService.class);
		    				intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
		    				intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    				intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
		    				startService(intent);
	    				}
	    			}				
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else
	    	{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();		    	
	    	}
    	}
    	else
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();		    	
    	}
	}
	
	/**
	 * The label is looked up once and cached, and stays null if the layout has no time view.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * The request code is the sound type that startSetAudio used. An empty result array, as when
	 * the prompt is interrupted, sets nothing, and the pending pair is cleared in every case, the
	 * default included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * On return from the write-settings screen, a granted permission restarts the request, which
	 * may still prompt for storage; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					startSetAudio(pendingType, pendingIndex);
				}				
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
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
	
	// Adopts the new playlist, keeping the service's current track if it plays the same list.
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// A null service or null new playlist leaves the service untouched.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.checkInitialized();
				
				// When the service already holds the very same list object, the index search is
				// skipped; when it holds a different playlist, the method returns without handing
				// anything over.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// If the service playlist's index does not point at the item the service
					// plays, the item is looked up in the new list, first as an item and then by
					// uri. Example: the service plays X, which sits at index 4 of the new list, so
					// index 4 becomes current.
					int currentServiceTrack = servicePlaylist.getCurrentIndex();
					
					// if saved track is not the one from service
					if (currentServiceTrack == -1 ||
							!AudioItem.isSame(servicePlaylist.getItem(currentServiceTrack), audioService.getCurrentItem()))
					{
						final AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null)
						{
							currentServiceTrack = newPlaylist.indexOf(serviceAudioItem);
							if (currentServiceTrack == -1)
							{
								currentServiceTrack = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						}
						else
						{
							currentServiceTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentServiceTrack))
					{
						newPlaylist.setCurrentIndex(currentServiceTrack);
					}
				}
				
				// The playback state is copied so the new list shows playing or paused to match
				// the service.
				newPlaylist.state = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// updateService is computed before the playlist field is replaced, because it compares
			// the service's list against the old playlist. Repeat and shuffle modes carry over
			// from the old list.
			if ("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Radio97293_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();	
					// A freshly loaded playlist is saved again right away.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null) blinkController.start();
						}
					}
				}
			}
			else if ("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If the saved playlist could not be loaded, it is built from the resources
				// instead.
				expandPlaylist();
			}
			else if ("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a load, but without saving here, because expandPlaylist
				// asked the manager to save after expanding; the refresh animation stops either
				// way.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Radio97293_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();						
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra carries a PlaylistStatus name; of all the statuses, only
				// ERROR_EXPANDING ends the refresh animation.
				String errorName = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (errorName != null)
				{
					PlaylistStatus errorCode = PlaylistStatus.valueOf(errorName);
					switch (errorCode)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reconciles cache entries with the files on disk and with the player's state, off the main
	 * thread, and returns true when any entry changed so that onPostExecute can redraw the list.
	 * onStop cancels it, and the loops stop early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio97293 radio;
		
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean update = false;
			if (radio.playlist != null && radio.cacheService != null)
			{
				final boolean cachedPlayAllowed = NetworkState.isAvailable();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (radio.audioService != null)
				{
					// With no match, audioItem is the empty item, so no row counts as current.
					final boolean isCurrent = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					final AudioItem audioItem = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean currentItem = item.isSameAs(audioItem);
							if (radio.cacheService.hasItem(uri))
							{
								final CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// A cached flag survives only while cached play is allowed and
									// the named file exists; otherwise it is cleared.
									if (!(cachedPlayAllowed && radio.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													(new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists())))
									{
										radio.cacheService.setFlag(uri, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry without the flag gets the flag if its
									// file is present, or falls back to NONE if not.
									if (cachedPlayAllowed && radio.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													(new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists()))
									{
										radio.cacheService.setFlag(uri, true);
									}
									else
									{
										radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
								
								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only while downloads are allowed, and
								// never for live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.cacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// PLAYING or STREAMING on any row other than the service's
									// current item is stale and becomes STOPPED.
									if (!isCurrent || !currentItem)
									{
										radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}
							
							if (isCurrent && currentItem)
							{
								// The current row takes its state from the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and no change when
								// stopped.
								CacheItem.CacheState setState = null;
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										setState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										setState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (radio.audioService.isPaused())
								{
									setState = CacheItem.CacheState.PAUSED;
								}
								if (setState != null)
								{
									radio.cacheService.setState(uri, setState);
									update = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the cached flags are reconciled; continue skips the
					// update mark for entries that already match.
					final int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (radio.cacheService.hasItem(uri))
							{
								final CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (cachedPlayAllowed && radio.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													(new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists()))
									{
										continue;
									}
									radio.cacheService.setFlag(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachedPlayAllowed && radio.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													(new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists()))
									{
										radio.cacheService.setFlag(uri, true);
									}
									else
									{
										radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								update = true;
							}
						}
					}			
				}
			}
			return update;		    	
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean update = (Boolean) result;
			// The result unboxes to a Boolean; a cancelled task never redraws.
			if (!isCancelled() && update && radio.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}		
	}
	
	/**
	 * Builds the playlist's shell with the same name, source, modes and id as onCreate, parks it
	 * with the manager, and asks the manager to fill it from the four resource arrays and save it;
	 * a PLAYLIST_EXPANDED broadcast brings it back.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio97293_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio97293/radio_playlist_468636_504518_97293";
		playlistExpander.source = Playlist.Source.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio97293_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97293_track_files);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97293_track_titles);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97293_track_descriptions);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97293_track_types);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97293_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and otherwise rebinds it to the current playlist, restores
	 * the scroll position, then performs any pending auto-play once a service is bound.
	 */
	private void refreshList()
	{	
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio97293));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another playlist. A service playing or paused on this
				// playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying)
				{
					playTrack(0);
				}
				autoPlayFirst= false;
			}
		}
	}
	
	/**
	 * This shared file holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
	}

	private void restoreListPosition()
	{
		// The scroll position is kept in this activity's private preferences; 0, the top, is used
		// when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, so the top is stored
			// instead.
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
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
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// A stored PLAYLIST_MODE, written by setShuffleMode, takes priority over both fallbacks
		// below.
		String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// Both lists get the mode, which is harmless when they are the same object; the preference
		// keeps it for the next launch.
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (newPlaylist != null) newPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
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
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled before super.onDestroy, so its callback does not post dialog work
		// for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}	
	
	/**
	 * Expands the refresh item's action view as the busy indicator; without a menu yet, it records
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// menu not created yet; start once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending request is cleared even without a menu, so a later onCreateOptionsMenu does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void updateNowPlaying()
	{
		// Nothing is updated unless the service plays this playlist. The title is rewritten only
		// when the cached view is null, as after onStop or playTrack.
		if (audioService == null || !isPlayingPlaylist()) return;
		if (audioService.isTrackLoaded())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1)
				setTimeText(TimeFormatter.format(currentPosition));
			else
				setTimeText("0:00");
			
			if (audioService.isPlaying())
			{
				if (timeCurrentView != null)
				{
					// Removing before posting keeps a single progress loop queued, however often
					// this method runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
		else
		{
			setTimeText("0:00");
		}

		updatePlayPause(audioService.isPlaying());
	}
	
	private void updatePlayPause(boolean playing)
	{
		// The play button shows unless this playlist is the one playing; the pause button shows
		// only then. The buttons found are cached for next time.
		playing = playing && isPlayingPlaylist();
		
		ImageButton imageButton = null;
		imageButton = playButton;
		if (imageButton == null)
			imageButton = (ImageButton) findViewById(R.id.play);
		if (imageButton != null)
		{
			imageButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		playButton = imageButton;
		
		imageButton = pauseButton;
		if (imageButton == null)
			imageButton = (ImageButton) findViewById(R.id.pause);
		if (imageButton != null)
		{
			imageButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
		pauseButton = imageButton;
	}
	
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) no special permission is needed, so this is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;	
	}
	
	private boolean isPhoneCapable()
	{
		// false on devices without telephony, such as Wi-Fi-only tablets
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as capable.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void savePlaylist()
	{
		// The playlist is handed to the manager through setCurrentPlaylist, and the intent names
		// the JSON file to write.
		final Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97293.PlaylistManager.action.SAVE",
				null, this, Radio97293_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97293_playlist.json");
		Radio97293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only for expandable playlists: an EXPANDED status re-expands the list, SAVED reloads it
		// with a 24-hour maximum age, and any other status does nothing.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio97293_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor)
	{
		// -1 means no swatch colour; the controls background is then left as it is, while the text
		// colour passes through, where -1 falls back to the theme.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(titleTextColor);	
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// ignore broadcasts that do not concern this playlist
			if (!isPlayingPlaylist()) return;
			
			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name must be one of PlaybackState's constants for valueOf. Every state
				// change redraws the adapter after the switch.
				String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Preparing shows the pause button and resets the time to 0:00 before the
						// first position arrives.
						updatePlayPause(true);
						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
			
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPause(false);
						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title, unless it already shows the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPause(true);
						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPause(false);
						if (blinkController != null)
							blinkController.start();
						break;
					default:
						break;
				}
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null)
		        {
					adapter.notifyDataSetChanged();		        	
		        }			
			}
			else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position comes from SEEK_POSITION, 0 when the extra is missing; the seek
					// bar moves only if it has been found.
					int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// Non-empty text is blanked while the player is stopped, unless the title is
					// null or already "no track". Example: stopped with title "Song" and new text
					// "Song2" gives an empty title.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one changes nothing.
				String error = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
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

}
