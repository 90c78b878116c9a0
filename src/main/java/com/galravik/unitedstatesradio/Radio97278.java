/*
 * Runs the radio playlist screen. It gets a playlist of stations, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, next and previous intents while showing the
 * service's state in the control bar. onStart binds the audio service and registers local
 * receivers for playback, ringtone and playlist-manager broadcasts; onStop saves the playlist,
 * unbinds and unregisters them. The playlist comes either straight from packaged resource arrays
 * or from the playlist manager service, whose LOADED and EXPANDED broadcasts replace the playlist
 * field and match it to the one the service already plays. Context-menu actions keep
 * pendingPermissionCode and pendingPermissionItem alive across permission round trips, and track
 * info is fetched by background tasks whose results reach a dialog through showTrackInfo.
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

public class Radio97278 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** Context menu groups; the first three are also used as permission request codes. */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int INFO_GROUP_ID = 6;
	private static final int CACHE_PLAY_GROUP_ID = 11;
	private static final int CACHE_GROUP_ID = 12;
	private static final int CANCEL_CACHE_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int RESUME_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int RESET_GROUP_ID = 18;
	private static final int UNCACHE_GROUP_ID = 19;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the group ids 1 to 3 that serve as storage permission request codes.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/** Dialogs */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Progress dialog shown while track info is fetched; onPrepareDialog starts the fetch for
	 * pendingItem, and showTrackInfo removes this dialog before it shows TRACK_INFO_DIALOG.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;

	private static boolean enabled = true;
	// We keep this parent checker as a static instance field to avoid rechecking unnecessarily.
	private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker ();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in
	 * instance state and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Comes from the binder in onServiceConnected and is cleared in onDestroy, so every use checks
	 * it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the cache service is connected; onServiceDisconnected clears it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache sync, cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog: captured in onSaveInstanceState, applied
	 * again in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Together with the next five fields, holds the text shown by the track info dialog;
	 * fillTrackInfo writes them, onPrepareDialog reads them, and they survive rotation through
	 * instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; it must be set before showDialog(GET_TRACK_INFO_DIALOG)
	 * because onPrepareDialog reads it to pick and start the task, and it is saved as a parcelable
	 * so a recreated activity fetches again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when its result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose metadata came back null or empty; isNewHtml checks it so
	 * the same stream is not queried again. Being volatile, a write from another thread is visible
	 * to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist is built by the playlist manager from resource arrays; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; onServiceConnected or
	 * refreshPlaylistAdapter consumes it, whichever first has both playlist and service, to start
	 * track 0.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set while a configuration change retains the instance, cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when the item was removed;
	 * showRefreshProgress expands its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh progress request made before refreshItem existed, so onCreateOptionsMenu
	 * can start it.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be visible; onPrepareDialog fills the dialog only
	 * when this is true.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no station chosen yet; onCreate then takes the default station id.
	 */
	int stationId = -1;
	private int pendingPermissionCode = -1; // not a valid permission code
	/**
	 * Track position for the operation waiting on permission, -1 when none; it is always set and
	 * reset together with pendingPermissionCode.
	 */
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null; // We save this in an instance variable so we can reuse it.
	private int themeIconColor = 0xdfffffff;  // color for the control icons and texts.
	private int themeTintColor = 0xdfffffff;  // color to tint seekbar.
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop; onServiceConnected does not clear it, so onStart
	 * cannot bind a second time while a connection is pending.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler ();
	private int lastRotation = -1; // not a valid rotation
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, -1 when none; it is consumed
	 * like startPlaybackPending but takes precedence over it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Binds the activity to AudioService; on connection it makes both sides share one playlist and
	 * starts any playback requested at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection ()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// The binder carries the service through serviceRef, whose get() may yield null, hence
			// the null checks below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get ();
			serviceBound = true;

			// Make sure we are showing the current state of the service.
			updatePlaybackUi ();
			// A paused service playing this playlist makes the time display blink.
			if (audioService != null && isPlayingCurrentPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused)
			{
				startBlinking ();
			}

			// Check if the playlist is loaded, and if it's the same as the
			// service's playlist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist ();
				if (servicePlaylist != null && servicePlaylist.size () != 0)
				{
					// The service has a playlist. Check if it equals the activity's
					// playlist.
					if (playlist.isSamePlaylist (servicePlaylist))
					{
						// Playlists match. Update activity's playlist.
						playlist = servicePlaylist;
						// Every call site in this activity tags the service with player type 3 and
						// clears the resume flag after handing over a playlist.
						audioService.playerType = 3;
						audioService.setResumePending (false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter ();
						if (adapter != null)
						{
							adapter.setPlaylist (servicePlaylist);
						}
					}
				}
				else
				{
					// The service is not active. Start a new playlist.
					audioService.setPlaylist (playlist);
					// The service had no playlist, so it adopts the activity's one with the same
					// player type and resume flag as elsewhere.
					audioService.playerType = 3;
					audioService.setResumePending (false);
				}

				// Example: a launch with AutoPlayTrack 4 plays track 4 if the service is stopped,
				// or paused on another playlist; a service paused on this playlist is left alone.
				// Both launch flags are then cleared, so playback starts at most once.
				if (autoPlayTrack >= 0)
				{
					boolean current = playlist.isSamePlaylist (audioService.getPlaylist ());
					if (audioService.isStopped () || (audioService.isPaused () && !current))
					{
						playTrack (autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
					// Returning skips the startPlaybackPending check, which the line above has
					// already cleared.
					return;
				}
				// Same rule as above, but starts track 0.
				if (startPlaybackPending)
				{
					boolean current = playlist.isSamePlaylist (audioService.getPlaylist ());
					if (audioService.isStopped () || (audioService.isPaused () && !current))
					{
						playTrack (0);
					}
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// The cache service arrives through the same ServiceBinder wrapper as the audio
			// service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
			cacheBound = true;
			// selectCache runs before mergeAndDelete, so the merge is requested after the cache
			// file has been chosen.
			audioCacheService.selectCache ("audio_cache.dat");
			audioCacheService.mergeAndDelete ("Radio97278_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			cacheBound = false;
			// A disconnected cache service drops any pending load session along with the bound
			// flag.
			pendingLoadTask = null;
		}
	};
	// Toggles the visibility of the current time while playback is paused.
	private BlinkController blinker = new BlinkController (new Runnable ()
	{
		@Override
		public final void run ()
		{
			if (currentTimeView != null)
			{
				// Each tick applies the stored visibility and then flips it, so the time text
				// alternates between shown and hidden.
				currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time text, then posts itself again after 1000 ms while the
	 * service is playing, so pausing or stopping ends the loop. It is posted on the seek bar when
	 * one exists, otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressRunnable = new Runnable ()
	{
		@Override
		public final void run ()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int p = audioService.getPosition ();
					// A position of -1 means there is no position, and the time reads 0:00.
					if (p != -1)
					{
						seekBar.setProgress (p);
						setTimeText (TimeFormatter.format (p));
					}
					else
					{
						seekBar.setProgress (p);
						setTimeText ("0:00");
					}
					if (audioService.isPlaying ())
					{
						seekBar.postDelayed (progressRunnable, 1000);
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the loop is carried by the
				// time view.
				int p = audioService.getPosition ();
				if (p != -1)
				{
					setTimeText (TimeFormatter.format (p));
				}
				else
				{
					setTimeText ("0:00");
				}
				if (audioService.isPlaying ())
				{
					currentTimeView.postDelayed (progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text. For title "Song", album "A", artist "B" and no shoutcast, the
	 * argument is "Song (A, B)". Link items add a space and their URI. With no title, the URI
	 * alone is used. A null item, or one with neither title nor URI, gives an empty string.
	 */
	private String buildListeningText (AudioItem item)
	{
		String listeningTo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length () > 0)
			{
				String album = item.album;
				String artist = item.artist;
				// The item's year field supplies the shoutcast part of the text.
				String shoutcast = item.year;
				boolean hasAlbum = (album != null && album.length () > 0);
				boolean hasArtist = (artist != null && artist.length () > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length () > 0);

				listeningTo = title;

				if (hasAlbum || hasArtist || hasShoutcast)
				{
					listeningTo += " (";
					if (hasAlbum)
					{
						listeningTo += album;
						if (hasArtist)
						{
							listeningTo += ", " + artist;
						}
						if (hasShoutcast)
						{
							listeningTo += ", " + shoutcast;
						}
					}
					else
					{
						if (hasArtist)
						{
							listeningTo += artist;
							if (hasShoutcast)
							{
								listeningTo += ", " + shoutcast;
							}
						}
						else if (hasShoutcast)
						{
							listeningTo += shoutcast;
						}
					}
					listeningTo += ")";
				}
				// Link items add their URI after the title text, separated by one space.
				if (item.hasShareableUri ())
				{
					if (listeningTo.length () > 0)
					{
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			}
			else
			{
				String address = item.uri;
				if (address != null && address.length () > 0)
				{
					listeningTo = item.uri;
				}
			}
		}
		// The collected text is put into the listening_to format string; an empty text gives an
		// empty result, which callers replace with the station name.
		return listeningTo.length () > 0 ? getString (R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Starts a ringtone, notification or alarm save behind the storage permission. The pending
	 * fields are set first so the dialog, the permission result and the settings return can all
	 * resume the same request; type 1, 2 or 3 doubles as the permission request code.
	 */
	private void saveWithPermission (int type, int trackPosition)
	{
		pendingPermissionCode = type;
		pendingPermissionItem = trackPosition;
		// Without WRITE_EXTERNAL_STORAGE the save waits for the permission flow; with it, the save
		// runs at once below.
		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, the request is sent only after the user confirms;
			// refusing or cancelling clears both pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener ()
				{
					@Override
					public final void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions (Radio97278.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Give up.
								pendingPermissionCode = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionItem = -1;
					}
				};
				showConfirmDialog (getString (R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions (this,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				type);
			// Returning here leaves both pending fields set; onRequestPermissionsResult reads them
			// and then clears them.
			return;
		}
		// Proceed with operation.
		switch (type)
		{
			case RINGTONE_GROUP_ID:
				setAudioAs (trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_GROUP_ID:
				setAudioAs (trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_GROUP_ID:
				setAudioAs (trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reset the pending permission data
		pendingPermissionCode = -1;
		// Clearing after the save means a later settings-screen return does not repeat it.
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	protected void loadPlaylist (long maxAge)
	{
		Intent intent = new Intent ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.LOAD",
			null, this, Radio97278_PlaylistManager.class);
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
			"Radio97278_playlist.json");
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService (intent);
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void resetTrackInfo ()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Shows refreshed track info from its top.
	 */
	void refreshTrackInfo ()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the track info dialog, so the next show builds it anew.
	 */
	void dismissTrackInfoDialogs ()
	{
		removeDialog (TRACK_INFO_DIALOG);
	}

	// Occurs when the async metadata fetch completes.
	void showTrackInfo (final AudioItem item, final StreamMetadata result)
	{
		// Both fields are cleared at once, so a rotation after this point does not start the fetch
		// again.
		pendingTask = null;
		pendingItem = null;
		// The dialog work is posted through the handler, which was created with the activity, so
		// it runs on that looper whatever thread delivered the result.
		if (handler != null)
		{
			handler.post (new Runnable ()
			{
				@Override
				public final void run ()
				{
					// The progress dialog is removed, not just dismissed, so the next info request
					// creates it anew and onPrepareDialog runs again.
					removeDialog (GET_TRACK_INFO_DIALOG);
					fillTrackInfo (item, result);
					trackInfoScrollY = 0;
					// Must be set before showDialog, because onPrepareDialog fills the dialog only
					// when it is true.
					showingTrackInfo = true;
					showDialog (TRACK_INFO_DIALOG);
					isNewHtml (item.uri);
				}
			});
		}
	}

	/**
	 * The activity playlist and the service playlist can be different objects, so the mode is set
	 * on both and saved under PLAYLIST_MODE, where getPlaylistMode finds it first. A null or empty
	 * message shows no toast, as the options menu passes.
	 */
	private void setPlaylistMode (Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist pList = (audioService != null) ? audioService.getPlaylist () : null;
		if (pList != null)
		{
			pList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("PLAYLIST_MODE", mode.name ());
				editor.commit ();
			}
		}
		if (message != null && message.length () > 0)
		{
			showToast (message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode: the service, the activity playlist and the REPEAT_MODE
	 * preference get the new mode, and a toast appears only for a non-empty message.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode (mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("REPEAT_MODE", mode.name ());
				editor.commit ();
			}
		}
		if (message != null && message.length () > 0)
		{
			showToast (message);
		}
	}

	// Fills the track info fields shown by the track info dialog.
	private void fillTrackInfo (AudioItem item, StreamMetadata result)
	{
		String shoutcastText;
		// The empty metadata object is compared by reference; that value or null gives just the
		// item's title and no stream section.
		if (result != null && result != StreamMetadata.empty ())
		{
			String eol = System.getProperty ("line.separator");
			// With a non-empty song title the title becomes the item title, two line separators
			// and the song title, for example "Station", blank line, "Song".
			trackTitle = (result.getSongTitle ().length () > 0) ? item.title + eol + eol + result.getSongTitle ()
					: item.title;
			// A status of 0 reads as offline and any other value as online; listeners, peak,
			// maximum and bitrate then follow, one per line.
			shoutcastText = getString (result.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + eol
				+ getString (R.string.metadata_current_listeners, Integer.valueOf (result.currentListeners),
					Integer.valueOf (result.uniqueListeners)) + eol
				+ getString (R.string.metadata_peak_listeners, Integer.valueOf (result.peakListeners)) + eol
				+ getString (R.string.metadata_max_listeners, Integer.valueOf (result.maxListeners)) + eol
				+ getString (R.string.metadata_bitrate, Integer.valueOf (result.bitrate));
		}
		else
		{
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Artist, album and year are emptied, so onPrepareDialog hides those rows for every
		// fetched item.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog (String confirmation,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder (this).setMessage (confirmation).setPositiveButton (android.R.string.ok, listener).setNegativeButton (android.R.string.cancel, listener).setOnCancelListener (cancelListener).create ().show ();
	}

	private void updatePlayPauseButtons (boolean playing)
	{
		// Pause is shown only while the service is playing this activity's playlist; in every
		// other case play is shown.
		boolean enabled = playing && isPlayingCurrentPlaylist ();

		// Buttons are looked up lazily because the controls are inflated from a stub and the
		// fields may still be null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null)
		{
			if (enabled)
			{
				playButton.setVisibility (View.GONE);
			}
			else
			{
				playButton.setVisibility (View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null)
		{
			if (enabled)
			{
				pauseButton.setVisibility (View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility (View.GONE);
			}
		}
	}

	private boolean hasCachedFile (String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and a file exists at
		// the path the service gives for it.
		return audioCacheService != null && fileName != null && fileName.length () > 0
			&& new File (audioCacheService.getItemPath (fileName)).exists ();
	}

	private boolean isNewHtml (String fromUri)
	{
		// A null URI is never new; with lastBadHtml null, any non-null URI counts as new.
		return fromUri != null && !fromUri.equals (lastBadHtml);
	}

	/**
	 * Asks the user to allow system-settings writes before saving a sound. OK opens the system
	 * screen for this package, and onActivityResult resumes the save with the stored fields;
	 * refusing or cancelling clears them.
	 */
	private void requestSettingsPermission (int type, int trackPosition)
	{
		pendingPermissionCode = type;
		pendingPermissionItem = trackPosition;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener ()
		{
			@Override
			public final void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData (Uri.parse ("package:com.galravik.unitedstatesradio"));
						startActivityForResult (intent, SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Give up.
						pendingPermissionCode = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener ()
		{
			@Override
			public final void onCancel (DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingPermissionItem = -1;
			}
		};
		showConfirmDialog (getString (R.string.write_settings_permission_request), listener, cancelListener);
	}

	// Brings a freshly loaded playlist in line with the state of the service's playlist.
	private void inlineLoadedPlaylist (Playlist loaded)
	{
		// Without a bound service or a loaded playlist nothing is handed over.
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist ();
			if (servicePlaylist != null)
			{
				Playlist.checkInitialized ();
				// When the service already holds the activity's current playlist object, the index
				// search is skipped and only the state is copied.
				if (!servicePlaylist.isIdentical (playlist))
				{
					// The service is playing a different playlist, so it keeps that one and the
					// loaded list is not handed over.
					if (!servicePlaylist.isSamePlaylist (loaded))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex ();
					// The service's index is kept only while it still points at the service's
					// current item; otherwise the current item is looked up in the loaded list,
					// first as an item and then by URI. With no current item the index becomes -1.
					if (index == -1 || !AudioItem.isSame (servicePlaylist.getItem (index), audioService.getCurrentItem ()))
					{
						AudioItem current = audioService.getCurrentItem ();
						if (current != null)
						{
							index = loaded.indexOf (current);
							if (index == -1)
							{
								index = loaded.indexOfUri (current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded list's
					// current index unchanged.
					if (loaded.isValidIndex (index))
					{
						loaded.setCurrentIndex (index);
					}
				}
				// The loaded list takes the service's playback state, so the rows show the right
				// play or pause state.
				loaded.state = audioService.getState ();
			}
			// Also reached when the service had no playlist, in which case the loaded list is
			// handed over without matching.
			audioService.setPlaylist (loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so quick messages replace each other instead of queuing; null or empty
	 * text shows nothing.
	 */
	private void showToast (String text)
	{
		if (text != null && text.length () > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText (text);
				toast.show ();
			}
		}
	}

	private void applyToolbarTheme (int light)
	{
		// -1 means no color was given: the icon color comes from the text color of the
		// toolbar_theme style, and stays at its default when the attribute is missing.
		if (light == -1)
		{
			int styleResId = ThemeAttrs.getThemeResId (this, R.attr.toolbar_theme);
			if (styleResId != 0)
			{
				themeIconColor = ThemeAttrs.getTextColor (ThemeAttrs.wrapTheme (this, styleResId));
			}
		}
		else
		{
			themeIconColor = light;
		}

		// The tint starts as the icon color and becomes the style's accent color when the
		// toolbar_theme style exists, with the icon color as fallback.
		themeTintColor = themeIconColor;
		int styleResId = ThemeAttrs.getThemeResId (this, R.attr.toolbar_theme);
		if (styleResId != 0)
		{
			themeTintColor = ThemeAttrs.getAccentColor (ThemeAttrs.wrapTheme (this, styleResId), themeIconColor);
		}

		ImageView play = (ImageView) findViewById (R.id.play);
		if (play != null)
		{
			// SRC_IN paints the icon shapes in the chosen color.
			play.setColorFilter (themeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById (R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter (themeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView track = (TextView) findViewById (R.id.track_title);
		if (track != null)
		{
			track.setTextColor (themeIconColor);
		}

		TextView time = (TextView) findViewById (R.id.time_current);
		if (time != null)
		{
			time.setTextColor (themeIconColor);
		}

		ImageView stop = (ImageView) findViewById (R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter (themeIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and for ringtones a cellular phone. The first failing check shows a long toast; if
	 * all pass, SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setAudioAs (int trackPosition, int ringtoneType)
	{
		if (isExternalStorageMounted ())
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex (trackPosition))
				{
					audioItem = playlist.getItem (trackPosition);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream ())
					{ // Can't set live streams as sound sources.
						Toast.makeText (this, getString (R.string.unable_to_set_live_stream,
								getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
						return;
					}
					if (!hasCellularPhone () && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{ // Can only set ringtones if we have a cellular phone on the device.
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
						return;
					}
					Intent intent = new Intent (this, SetRingtoneService.class);
					intent.putExtra ("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra ("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService (intent);
					return;
				}
				Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
				return;
			}
			Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			return;
		}
		Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage,
			getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
	}

	/**
	 * The time view is found lazily and the call does nothing until it exists.
	 */
	private void setTimeText (String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText (time);
		}
	}

	private void playTrack (int trackPosition)
	{
		if (playlist != null)
		{
			// The cursor moves even if no service is bound yet, so the chosen track becomes
			// current.
			playlist.setCurrentIndex (trackPosition);
		}
		// The item comes from the adapter; without an adapter or service nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter ();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem (trackPosition) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist (playlist);
			audioService.playerType = 3;
			audioService.setResumePending (false);
			// The play intent carries the index, so the service starts exactly this track.
			Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			intent.putExtra ("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackPosition);
			startService (intent);

			// Clearing the cached title view makes updatePlaybackUi, which sets the title only
			// when this view is null, load the new now-playing text.
			trackTitleView = null;
			// If unbound, the same intent binds the service and onServiceConnected refreshes the
			// UI; otherwise the UI is refreshed at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService (intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi ();
		}
	}

	private void setTrackTitle (String nowPlaying)
	{
		// The text is stored before the view lookup, so it can be saved and restored when no view
		// exists yet.
		statusText = nowPlaying;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText (nowPlaying);
		}
	}

	private String getRingtoneTypeName (int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by this activity have names.
				throw new IllegalArgumentException ("Invalid type: " + type);
		}
		return getString (stringId);
	}

	/**
	 * Gives "radio_event", the lower-cased type name followed by a suffix.
	 */
	private static String getAnalyticsEvent ()
	{
		return "Radio".toLowerCase () + "_event";
	}

	/**
	 * Rebuilds the playlist from the packaged track arrays through the playlist manager. A
	 * playlist shell with name, source, modes and id is handed over through setLoadedPlaylist
	 * before the EXPAND intent carries the array resource ids; the result comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist ()
	{
		Intent intent = new Intent ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.EXPAND",
			null, getApplicationContext (), Radio97278_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
		expander.name = "Radio97278/radio_playlist_468636_504518_97278";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode ();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, the same id the direct build in onCreate uses.
		expander.id = getClass ().getName ();
		// The shell goes over through a static slot, not the intent; PlaylistManagerReceiver later
		// reads the result from the same slot.
		Radio97278_PlaylistManager.setLoadedPlaylist (expander.build ());
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio97278_track_files);
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio97278_track_titles);
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio97278_track_descriptions);
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio97278_track_types);
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
			"Radio97278_playlist.json");
		// The manager is asked to save the result after expanding, so the EXPANDED handler does
		// not save it again.
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshProgress ();
	}

	/**
	 * Puts the current playlist into the list, restores the saved scroll position, and then starts
	 * any launch playback that was waiting for the playlist.
	 */
	private void refreshPlaylistAdapter ()
	{
		if (playlistView == null)
		{ // No view to refresh.
			return;
		}
		// The first call creates the adapter; later calls swap the playlist inside it, so the view
		// keeps its adapter.
		if (playlistView.getAdapter () == null)
		{
			playlistView.setAdapter (new PlaylistAdapter (this, this, this, playlist,
				R.layout.audio_list_row_radio97278));
		}
		else
		{ // Replace the existing adapter objects.
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter ();
			if (adapter != null)
			{
				adapter.setPlaylist (playlist);
			}
		}
		// Restore the list's position.
		restoreListIndex ();
		if (playlist != null && audioService != null)
		{
			// Same rule as in onServiceConnected: AutoPlayTrack wins, and a stopped service, or
			// one paused on another playlist, starts playing.
			if (autoPlayTrack >= 0)
			{
				boolean current = playlist.isSamePlaylist (audioService.getPlaylist ());
				if (audioService.isStopped () || (audioService.isPaused () && !current))
				{
					playTrack (autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending there is nothing to start.
				if (!startPlaybackPending)
				{
					return;
				}
				boolean current = playlist.isSamePlaylist (audioService.getPlaylist ());
				if (audioService.isStopped () || (audioService.isPaused () && !current))
				{
					playTrack (0);
				}
			}
			// Reached after either branch, so the launch start happens at most once.
			startPlaybackPending = false;
		}
	}

	/**
	 * Shared preference file for shuffle and repeat modes, apart from getPreferences, which holds
	 * this activity's list position.
	 */
	private SharedPreferences getPrefs ()
	{
		return getSharedPreferences ("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Shuffle mode, by priority: the saved preference, then the activity playlist, then the
	 * service, and SEQUENTIAL when none of them exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode ()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs ();
		String storedMode = (prefs != null) ? prefs.getString ("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf (storedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode ();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListIndex ()
	{
		SharedPreferences prefs = getPreferences (MODE_PRIVATE);
		if (prefs != null)
		{
			// With nothing saved, the position is 0 and the list opens at the top.
			int value = prefs.getInt ("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition (value); // restore saved list index
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current track;
	 * onPause calls it, and so does a refresh before expanding.
	 */
	private void saveListIndex ()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition ();
			if (index == -1)
			{ // View not found.
				index = 0;
			}
			SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit ();
				if (editor != null)
				{
					editor.putInt ("listIndex", index);
					if (playlist != null)
					{
						editor.putString ("playerState", playlist.state.name ());
						editor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}
					editor.commit ();
				}
			}
		}
	}

	private void stopBlinking ()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop ();
			// The time is made visible again so a stop during a hidden blink phase does not leave
			// it blank.
			currentTimeView.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * True only when the service and the activity hold the same playlist, by isSamePlaylist; many
	 * handlers use it to ignore a service playing something else.
	 */
	private boolean isPlayingCurrentPlaylist ()
	{
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist (audioService.getPlaylist ()));
	}

	/**
	 * Before API 23 there is no runtime check for system-settings writes, so it is treated as
	 * granted.
	 */
	private boolean canWriteSettings ()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite (this) : true;
	}

	private void resetProgress ()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById (R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress (0);
		}
		setTimeText ("0:00");
	}

	private boolean hasCellularPhone ()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE says there is none.
		return tm == null || tm.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted ()
	{
		return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets
	 * startProgressPending so onCreateOptionsMenu can start it later.
	 */
	private void showRefreshProgress ()
	{
		boolean startProgressPending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
			startProgressPending = false;
		}
		else
		{
			// The menu isn't ready yet; start the progress once it is.
			startProgressPending = true;
		}
		this.startProgressPending = startProgressPending;
	}

	/**
	 * Clears the pending flag as well, so a menu built later does not start a spinner.
	 */
	private void hideRefreshProgress ()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
		}
		startProgressPending = false;
	}

	private void startBlinking ()
	{
		if (blinker != null)
		{
			blinker.start ();
		}
	}

	private void updatePlaybackUi ()
	{
		// Nothing is updated while the service is unbound or playing another playlist.
		if (audioService != null && isPlayingCurrentPlaylist ())
		{
			if (audioService.isTrackLoaded ())
			{
				// The title is set only when the cached view is null, which playTrack and onStop
				// arrange, so a title from a broadcast is not overwritten.
				if (trackTitleView == null)
				{
					setTrackTitle (audioService.getNowPlayingText ());
				}
				int p = audioService.getPosition ();
				setTimeText ((p != -1) ? TimeFormatter.format (p) : "0:00");
				// Start the update if needed.
				if (audioService.isPlaying () && currentTimeView != null)
				{
					// Removing first keeps exactly one progress loop scheduled.
					currentTimeView.removeCallbacks (progressRunnable);
					currentTimeView.postDelayed (progressRunnable, 1000);
				}
			}
			else
			{ // The service isn't playing music.
				setTimeText ("0:00");
			}
			updatePlayPauseButtons (audioService.isPlaying ());
		}
	}

	/**
	 * Hands the current playlist to the manager through the static slot and asks it to save it to
	 * the JSON file.
	 */
	private void savePlaylist ()
	{
		// Save the playlist to local storage.
		Intent intent = new Intent ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.action.SAVE",
			null, this, Radio97278_PlaylistManager.class);
		intent.putExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
			"Radio97278_playlist.json");
		Radio97278_PlaylistManager.setLoadedPlaylist (playlist);
		startService (intent);
	}

	/**
	 * Row click from the adapter: a negative index is ignored, any other index starts that track.
	 */
	@Override
	public final void a (int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrack (index);
		getAnalyticsEvent ();
		getActivityTitleForAnalytics ();
	}

	/**
	 * Builds the row's context menu; each item's id is the track index and its group id is the
	 * action, which onContextItemSelected decodes. Ringtone also needs a cellular phone; the other
	 * entries follow their enabled flags.
	 */
	@Override
	public final void a (ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex (trackIndex))
		{
			AudioItem item = playlist.getItem (trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle (item.title);
				menu.add (INFO_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle (R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone ())
			{
				menu.add (RINGTONE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add (NOTIFICATION_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add (ALARM_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add (SHARE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Radio97278_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	/**
	 * Uses the shared static checker, so the theme check is cached across instances.
	 */
	@Override
	protected boolean isParentReachable ()
	{
		return parentChecker.isThemeEnabled (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	/**
	 * Called when the system write-settings screen returns: with the permission granted and a
	 * request pending, the save resumes through the storage permission step; otherwise both
	 * pending fields are cleared. The superclass is called in every case.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE)
		{
			if (canWriteSettings ())
			{
				// Check if we are in the middle of an operation that is waiting on permission.
				// If we are, try again.
				if (pendingPermissionCode != -1 && pendingPermissionItem != -1)
				{
					saveWithPermission (pendingPermissionCode, pendingPermissionItem);
				}
			}
			else
			{
				// Give up on the operation.
				pendingPermissionCode = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}

	@Override
	public void onClick (View v)
	{
		if (v != null)
		{
			int id = v.getId ();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the activity playlist to the service and resumes at its current
					// index, or index 0 without a playlist.
					audioService.setPlaylist (playlist);
					audioService.playerType = 3;
					Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex () : 0;
					intent.putExtra ("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra ("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
					startService (intent);
					getAnalyticsEvent ();
					getActivityTitleForAnalytics ();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
					startService (intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn to mark the new
				// current row.
				if (isPlayingCurrentPlaylist ())
				{
					Intent intent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
					startService (intent);
				}
				else if (playlist != null)
				{
					playlist.previous ();
					RecyclerView.Adapter adapter = playlistView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist ())
				{
					Intent intent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
					startService (intent);
				}
				else if (playlist != null)
				{
					playlist.next (Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter ();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL turns shuffle off, and SEQUENTIAL turns it on.
				if (getPlaylistMode () == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each press steps through the repeat modes: OFF to ONE_TRACK, to ALL_TRACKS, and
				// back to OFF, starting from OFF when there is no playlist.
				Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat)
				{
					case OFF:
						setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// Menu item ids carry the track index, so -1 marks an item this activity did not create,
		// and it goes to the superclass.
		int trackPosition = item.getItemId ();
		if (trackPosition == -1)
		{
			return super.onContextItemSelected (item);
		}
		int groupId = item.getGroupId ();
		if (groupId == INFO_GROUP_ID)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem (trackPosition);
				if (audioItem != null)
				{
					// The item is stored before showDialog because onPrepareDialog reads
					// pendingItem to choose and start the info task.
					pendingItem = audioItem;
					showDialog (GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case RINGTONE_GROUP_ID:
				if (ringtoneEnabled)
				{
					// Without system-settings write access the settings screen is asked for first;
					// with it, the save goes on to the storage permission step.
					if (canWriteSettings ())
					{
						saveWithPermission (RINGTONE_GROUP_ID, trackPosition);
					}
					else
					{
						requestSettingsPermission (RINGTONE_GROUP_ID, trackPosition);
					}
				}
				break;
			case NOTIFICATION_GROUP_ID:
				if (notificationEnabled)
				{
					if (canWriteSettings ())
					{
						saveWithPermission (NOTIFICATION_GROUP_ID, trackPosition);
					}
					else
					{
						requestSettingsPermission (NOTIFICATION_GROUP_ID, trackPosition);
					}
				}
				break;
			case ALARM_GROUP_ID:
				if (alarmEnabled)
				{
					if (canWriteSettings ())
					{
						saveWithPermission (ALARM_GROUP_ID, trackPosition);
					}
					else
					{
						requestSettingsPermission (ALARM_GROUP_ID, trackPosition);
					}
				}
				break;
			case SHARE_GROUP_ID:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem (trackPosition);
						if (audioItem != null)
						{
							String shareString = buildListeningText (audioItem);
							// An item that gives no share text falls back to the station's name.
							if (shareString.length () == 0)
							{
								shareString = getString (R.string.listening_to, StationInfo.getStationName (this, stationId));
							}
							shareIntent = new Intent (Intent.ACTION_SEND);
							shareIntent.setType ("text/plain");
							shareIntent.putExtra (Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
						}
					}
					else
					{
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
					}
					if (shareIntent != null)
					{
						startActivity (shareIntent);
					}
				}
				break;
			case CACHE_PLAY_GROUP_ID:
				// Cache the item and play it once it's downloaded.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackPosition);
					// Only downloadable items that are not live streams are cached; other rows do
					// nothing here.
					if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
					{
						// A fresh request code from IdGenerator keeps this pending intent from
						// reusing another one that matches the same service intent.
						int requestCode = IdGenerator.next ();
						Playlist activePlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent ("com.galravik.unitedstatesradio.audio.action.PLAY", null, this,
							AudioService.class);
						intent.putExtra ("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackPosition);
						intent.putExtra ("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
						if (activePlaylist != null)
						{
							intent.putExtra ("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", activePlaylist.id);
						}
						intent.putExtra ("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio97278_PlaylistManager.getActionPrefix ());
						if (title != null && !title.isEmpty ())
						{
							intent.putExtra ("com.galravik.unitedstatesradio.extra.TITLE", title);
						}
						// The play intent carries a pending intent that reloads the saved
						// playlist, along with the playlist id and manager prefix, so the service
						// can find the playlist when the download finishes.
						Intent plIntent = Radio97278_PlaylistManager.buildLoadIntent (this, "Radio97278_playlist.json");
						intent.putExtra ("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService (this, IdGenerator.next (), plIntent, 0));
						PendingIntent autoplay = PendingIntent.getService (this, requestCode, intent, 0);
						if (autoplay != null)
						{
							// A bound cache service gets the download directly; otherwise a
							// DOWNLOAD intent starts the service with the autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem (audioItem.uri, false, true, autoplay);
							}
							else
							{
								Intent cacheIntent = new Intent ("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext (), AudioCacheService.class);
								cacheIntent.putExtra ("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra ("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
								cacheIntent.putExtra ("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", autoplay);
								startService (cacheIntent);
							}
							getAnalyticsEvent ();
							getActivityTitleForAnalytics ();
						}
						else
						{ // we could not make a pending intent
							Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
						}
					}
				}
				break;
			case CACHE_GROUP_ID:
				// Cache the item.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackPosition);
					if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
					{
						// Same bound-or-intent choice as above, but with autoplay false.
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent ("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext (), AudioCacheService.class);
							cacheIntent.putExtra ("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra ("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
							startService (cacheIntent);
						}
						else
						{
							audioCacheService.download (audioItem.uri);
						}
					}
				}
				break;
			case CANCEL_CACHE_GROUP_ID:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem (trackPosition);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload (audioItem.uri);
					}
				}
				break;
			case PLAY_GROUP_ID:
			case RESUME_GROUP_ID:
				// Play the item.
				playTrack (trackPosition);
				getAnalyticsEvent ();
				getActivityTitleForAnalytics ();
				break;
			case PAUSE_GROUP_ID:
				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackPosition))
				{
					audioService.playerType = 3;
					audioService.setResumePending (false);
					startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
				}
				break;
			case STOP_GROUP_ID:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackPosition))
				{
					audioService.playerType = 3;
					audioService.setResumePending (false);
					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				}
				break;
			case RESET_GROUP_ID:
				// Stop and reset the item.
				if (audioService != null && playlist != null)
				{
					boolean refreshAdapter = false;
					// The current playing track is reset in the service and its cached progress
					// set to 0; another track only has its cached progress cleared, which needs
					// the cache service.
					if (playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackPosition))
					{
						audioService.playerType = 3;
						audioService.setResumePending (false);
						audioService.resetPosition ();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress (playlist.getItemUri (trackPosition), 0);
						}
						refreshAdapter = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress (playlist.getItemUri (trackPosition), 0);
						refreshAdapter = true;
					}
					// The list is redrawn only when something was reset.
					if (refreshAdapter)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter ();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged ();
						}
					}
				}
				break;
			case UNCACHE_GROUP_ID:
				// Delete the cached track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackPosition);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent ("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
								null, getApplicationContext (), AudioCacheService.class);
							cacheIntent.putExtra ("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
							startService (cacheIntent);
						}
						else
						{
							audioCacheService.deleteItem (audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected (item);
		}
		return true;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// The superclass runs first; the lookups below need the views in place.
		super.onCreate (savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Radio97278_activity_title);

		// The controls are inflated from a stub; if inflation returns null the stub is hidden.
		ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource (R.layout.radio_controls);
			// With NO_ID (-1), the inflated layout keeps the id of its own root view.
			stub.setInflatedId (-1);
			if (stub.inflate () == null)
			{
				stub.setVisibility (View.GONE);
			}
		}

		// Set up the button click listeners.
		if (playButton == null)
		{
			// Buttons are looked up only if still null and are wired to this activity's onClick.
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener (this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById (R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener (this);
		}

		// Set up the recycler view.
		playlistView = (RecyclerView) findViewById (R.id.recycler);
		// RecyclerView treats its size as fixed, so changes to its content do not lay the whole
		// view out again.
		playlistView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		playlistView.setLayoutManager (layoutManager);

		// Only the first creation picks the default station.
		if (stationId == -1)
		{
			stationId = StationInfo.getDefaultStationId (this);
		}

		boolean gettingTrackInfo;
		// After a restart, the track info state is restored; a saved pendingItem means a fetch was
		// in flight and must run again.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackYear = savedInstanceState.getString ("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString ("StatusText");
			if (statusText != null)
			{
				setTrackTitle (statusText);
			}
			// These restored flags control the refresh menu item and decide whether the playlist
			// is re-expanded.
			startProgressPending = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent ();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack is read only on a fresh launch, so a rotation does not restart
			// playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra ("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra ("fromNotification", false);
		}
		// A launch from a notification does not start playback.
		startPlaybackPending = savedInstanceState == null && !fromNotification;

		// If the PlaylistManager is not currently loading or expanding a playlist
		// then get our playlist by loading the expanded playlist, or
		// expanding it from the local resources.
		if (!Radio97278_PlaylistManager.isLoadingOrExpanding (this))
		{
			// The playlist is obtained only while the manager is idle; otherwise the manager's
			// broadcasts deliver it.
			playlistExpandable = Playlist.isExpandable (this, R.array.Radio97278_track_types, R.array.Radio97278_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the track
				// info dialog was showing or loading.
				loadPlaylist (!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{ // build the playlist straight from the packaged resources
				// A playlist that is not expandable is built directly from the four track resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
				expander.name = "Radio97278/radio_playlist_468636_504518_97278";
				Playlist.PlaylistExpander filled = expander.addTracks (this, R.array.Radio97278_track_files,
					R.array.Radio97278_track_titles, R.array.Radio97278_track_descriptions,
					R.array.Radio97278_track_types);
				filled.source = Playlist.Source.AUTOMATIC;
				filled.shuffleMode = getPlaylistMode ();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.id = getClass ().getName ();
				playlist = filled.build ();
				refreshPlaylistAdapter ();
			}
		}
		else
		{ // PlaylistManager is busy loading or expanding the playlist.
			// While the manager is busy, only a fresh instance recomputes the flags; a restored
			// one keeps the saved values.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable (this, R.array.Radio97278_track_types,
					R.array.Radio97278_track_files);
			}
			// An expansion in progress shows the refresh spinner, or marks it pending until the
			// menu exists.
			if (Radio97278_PlaylistManager.isExpanding (this))
			{
				showRefreshProgress ();
			}
		}

		// Set the volume control stream to music.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdManager.loadAds (this, (LinearLayout) findViewById (R.id.contentAdLayout));

		// Save the current display rotation.
		Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
		// The display rotation at creation is stored in lastRotation.
		if (display != null)
		{
			lastRotation = display.getRotation ();
		}

		// -1 derives the control colors from the theme until onToolbarSwatchReady passes a real
		// color.
		applyToolbarTheme (-1);
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog
			// and onSaveInstanceState can reach its fields.
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder (this).setCancelable (true).setView (trackInfoView).setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
				{
					@Override
					public final void onClick (DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel stops a restored activity from showing
						// the dialog again.
						showingTrackInfo = false;
					}
				}).setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create ();
				break;
			case GET_TRACK_INFO_DIALOG:
				// "Loading track info" dialog.
				ProgressDialog pd = new ProgressDialog (this);
				dialog = pd;
				pd.setMessage (getString (R.string.getting_track_info));
				pd.setIndeterminate (true);
				pd.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request creates it anew and onPrepareDialog starts a new
						// task.
						if (pendingTask != null)
						{
							pendingTask.cancel (true);
							pendingTask = null;
							pendingItem = null;
							removeDialog (GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog (id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.radio_list_options_menu, menu);

		// The share action is forced into the toolbar as an icon when sharing is on, and removed
		// otherwise.
		if (showShareAction)
		{
			MenuItem action = menu.findItem (R.id.share);
			if (action != null)
			{
				action.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (action != null)
				{
					action.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}

		// refreshItem exists only when the refresh item is kept; a spinner requested before the
		// menu existed starts here.
		if (needRefresh)
		{
			refreshItem = menu.findItem (R.id.refresh);
			if (startProgressPending)
			{
				showRefreshProgress ();
			}
		}
		else
		{
			// A null refreshItem turns showRefreshProgress into setting the pending flag only.
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		AdManager.loadAds (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	@Override
	public void onDestroy ()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel (true);
			pendingTask = null;
		}
		pendingItem = null;
		// The service reference is dropped so nothing here uses it after destruction.
		audioService = null;
		super.onDestroy ();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId ())
		{
			case R.id.goto_current_track:
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				saveListIndex ();
				expandPlaylist ();
				getAnalyticsEvent ();
				getActivityTitleForAnalytics ();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				{ // So we can scope these variables.
					String shareString = "";
					// With a loaded track, the share text is the service's now-playing text,
					// unless empty or the no_track text, followed by the item's shareable URI.
					if (audioService != null && audioService.isTrackLoaded ())
					{
						String nowPlayingText = audioService.getNowPlayingText ();
						if (nowPlayingText != null && nowPlayingText.length () > 0 && !nowPlayingText.equals (getString (R.string.no_track)))
						{
							shareString = getString (R.string.listening_to, nowPlayingText);
						}
						AudioItem aItem = audioService.getCurrentItem ();
						if (aItem != null && aItem.hasShareableUri ())
						{
							if (shareString.length () > 0)
							{
								shareString += " ";
							}
							shareString += aItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex () != -1)
					{
						// Without a loaded track, the share text comes from the playlist's current
						// item.
						shareString = buildListeningText (playlist.getCurrentItem ());
					}
					// As a last resort the station name is shared.
					if (shareString.length () == 0)
					{
						shareString = getString (R.string.listening_to, StationInfo.getStationName (this, stationId));
					}
					Intent shareIntent = new Intent (Intent.ACTION_SEND);
					shareIntent.setType ("text/plain");
					shareIntent.putExtra (Intent.EXTRA_TEXT, shareString);
					startActivity (shareIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// Both shuffle items leave handled false, so the superclass also receives them.
				setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// Stop the audio service.
				if (audioService != null)
				{
					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				}
				handled = true;
				break;
			default:
				break;
		}
		// If the activity didn't handle it, pass it on to the parent.
		return handled || super.onOptionsItemSelected (item);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		// The list position is saved each time the activity leaves the foreground.
		saveListIndex ();
		retainingInstance = false;
	}

	/**
	 * Fills or starts the dialogs just before they show. The track info dialog gets its fields
	 * from the stored strings; the progress dialog starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{ // We are supposed to be showing the dialog. Populate it.
				// An empty title falls back to the track_has_no_title text.
				TextView titleLabel = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (titleLabel != null)
				{
					titleLabel.setText ((trackTitle != null && trackTitle.length () > 0) ? trackTitle : getString (R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
				View artistLine = trackInfoView.findViewById (R.id.artist_line);
				TextView artistLabel = (TextView) trackInfoView.findViewById (R.id.artist_text);
				// Each of the next five info rows follows one rule: a non-empty value shows the
				// heading, the rule line and the text, while an empty value hides all three.
				if (trackArtist != null && trackArtist.length () > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility (View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility (View.VISIBLE);
					}
					if (artistLabel != null)
					{
						artistLabel.setText (trackArtist);
						artistLabel.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility (View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility (View.GONE);
					}
					if (artistLabel != null)
					{
						artistLabel.setVisibility (View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById (R.id.album_heading);
				View albumLine = trackInfoView.findViewById (R.id.album_line);
				TextView albumLabel = (TextView) trackInfoView.findViewById (R.id.album_text);
				if (trackAlbum != null && trackAlbum.length () > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility (View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility (View.VISIBLE);
					}
					if (albumLabel != null)
					{
						albumLabel.setText (trackAlbum);
						albumLabel.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility (View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility (View.GONE);
					}
					if (albumLabel != null)
					{
						albumLabel.setVisibility (View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById (R.id.year_heading);
				View yearLine = trackInfoView.findViewById (R.id.year_line);
				TextView yearLabel = (TextView) trackInfoView.findViewById (R.id.year_text);
				if (trackYear != null && trackYear.length () > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility (View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility (View.VISIBLE);
					}
					if (yearLabel != null)
					{
						yearLabel.setText (trackYear);
						yearLabel.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility (View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility (View.GONE);
					}
					if (yearLabel != null)
					{
						yearLabel.setVisibility (View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
				TextView shoutcastLabel = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length () > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility (View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility (View.VISIBLE);
					}
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setText (trackShoutcast);
						shoutcastLabel.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility (View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility (View.GONE);
					}
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility (View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById (R.id.description_line);
				TextView descriptionLabel = (TextView) trackInfoView.findViewById (R.id.description_text);
				if (trackDescription != null && trackDescription.length () > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility (View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility (View.VISIBLE);
					}
					if (descriptionLabel != null)
					{
						descriptionLabel.setText (trackDescription);
						descriptionLabel.setVisibility (View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog lays out its text;
							// scrolling earlier would be limited by an unmeasured height.
							scrollView.post (new Runnable ()
							{
								@Override
								public final void run ()
								{
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility (View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility (View.GONE);
					}
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility (View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG)
		{
			// Chooses the fetch by item type: live streams query stream metadata, assets read tags
			// from a file descriptor, and everything else reads tags from its URI.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream ())
				{ // A live stream. Fetch the stream's metadata.
					// A stream that already returned no metadata is not queried again; the empty
					// info shows at once.
					if (isNewHtml (item.uri))
					{
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask (new StreamInfoListener ()
						{
							@Override
							public void infoReady (StreamMetadata metadata)
							{
								// A null or empty result records the stream's URI so isNewHtml
								// skips it next time.
								if (metadata == null || metadata == StreamMetadata.empty ())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo (item, metadata);
							}
						});
						pendingTask = task;
						task.execute (new String[] {item.uri});
						return;
					}
					// This stream already gave no metadata; show what we have.
					showTrackInfo (item, StreamMetadata.empty ());
					return;
				}
				pendingItem = item;
				UrlInfoListener callback = new UrlInfoListener ()
				{
					@Override
					public void infoReady (AudioTags tags)
					{
						// Tags from the asset or URI tasks go to a Radio97278$16 built with this
						// activity and the item.
						new Radio97278$16 (Radio97278.this, item).onTrackInfo (tags);
					}
				};
				if (item.isAsset ())
				{ // A local asset on the device. Get the info directly.
					AssetInfoTask task = new AssetInfoTask (callback);
					pendingTask = task;
					try
					{
						String fromUri = item.uri;
						String audioFolder = (playlist != null) ? playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves the URI as it is.
						String path = (audioFolder != null && !"".equals (audioFolder)) ? audioFolder + "/" + fromUri : fromUri;
						task.execute (new AssetFileDescriptor[] {getAssets ().openFd (path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace ();
						// If the asset cannot be opened, the fetch ends and empty info is shown,
						// posted so it runs after onPrepareDialog returns.
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post (new Runnable ()
							{
								@Override
								public final void run ()
								{
									showTrackInfo (item, StreamMetadata.empty ());
								}
							});
						}
						return;
					}
				}
				// Fall back to reading the info from the remote file.
				UrlInfoTask task = new UrlInfoTask (callback);
				// The task is stored so cancelling the progress dialog or destroying the activity
				// can cancel it.
				pendingTask = task;
				task.execute (new String[] {item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// once this callback returns.
			if (handler != null)
			{
				handler.post (new Runnable ()
				{
					@Override
					public final void run ()
					{
						removeDialog (GET_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_GROUP_ID:
				// The request codes are the group ids that saveWithPermission used; a grant runs
				// the save for the stored track position.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs (pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs (pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs (pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared whether the request was granted, refused or handled by
		// the superclass.
		pendingPermissionCode = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart ()
	{
		super.onRestart ();
		// On returning to the activity, an expandable playlist is refreshed according to the
		// manager's saved status.
		if (playlistExpandable)
		{
			AdManager.refresh ();
			// EXPANDED starts a new expansion; SAVED loads the saved file with a one-day max age;
			// any other status does nothing.
			PlaylistStatus status = Radio97278_PlaylistManager.readStatus (this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist ();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist (24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks that a configuration change is keeping the instance; onPause clears the mark
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// A fetch in flight is saved as its item, so onCreate restarts it.
		if (pendingItem != null)
		{
			outState.putParcelable ("GettingTrackInfo", pendingItem);
		}
		// The keys written here must match the ones onCreate reads, including the spelling of
		// LastBad7Html.
		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved.
		if (showingTrackInfo && trackInfoView != null)
		{ // Save the scroll offset.
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY ();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString ("TrackInfoTitle", trackTitle);
		outState.putString ("TrackInfoAlbum", trackAlbum);
		outState.putString ("TrackInfoArtist", trackArtist);
		outState.putString ("TrackInfoYear", trackYear);
		outState.putString ("TrackInfoShoutcast", trackShoutcast);
		outState.putString ("TrackInfoDescription", trackDescription);
		outState.putBoolean ("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean ("NeedRefreshAction", needRefresh);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		outState.putString ("StatusText", statusText);
	}

	@Override
	public void onStart ()
	{
		super.onStart ();
		// The player type is re-read each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType (this);

		// Both flags are checked so a bind still in flight is not repeated.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent ("com.galravik.unitedstatesradio.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra ("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService (intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so the next onStart registers it again.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			filter.addAction ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			filter.addAction ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			filter.addAction ("com.galravik.unitedstatesradio.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver ();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver (ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver ();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver (playlistReceiver, filter);
			}
		}
		// Update the UI to reflect the current state.
		updatePlaybackUi ();
	}

	@Override
	public void onStop ()
	{
		super.onStop ();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio97278_PlaylistManager.isSavingOrExpanding (this))
		{
			savePlaylist ();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel (true);
			cacheTask = null;
		}
		// The bind is undone even if the connection never completed, and both flags are reset so
		// onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService (audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}
		// The progress loop may be scheduled on either view, so it is removed from both.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks (progressRunnable);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks (progressRunnable);
		}
		// The cached views are dropped so they are looked up again after restart, and a null title
		// view lets updatePlaybackUi set the title.
		trackTitleView = null;
		seekBar = null;
		// The refresh spinner is collapsed and any pending start is cleared.
		hideRefreshProgress ();
	}

	@Override
	protected void onToolbarSwatchReady (int swatchRgb, int titleColor)
	{
		// -1 means no swatch color; the controls keep their background, and the title color is
		// still applied.
		if (swatchRgb != -1)
		{
			// Set the controls' background to the toolbar color.
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor (toolbarColor);
			}
		}
		applyToolbarTheme (titleColor);
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if (!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals (action))
			{
				"com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals (action);
			}
		}
	}

	/**
	 * Handles playlist manager results: a loaded or expanded playlist replaces the activity's one,
	 * keeping the repeat and shuffle modes; a missing saved playlist starts an expansion; an
	 * expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				// Check if the service is playing this playlist.
				boolean playingCurrentPlaylist = true;
				// Decided before the swap: a null service counts as not playing this playlist,
				// while a service without a playlist counts as playing it.
				if (audioService == null || (audioService.getPlaylist () != null && !audioService.getPlaylist ().isSamePlaylist (playlist)))
				{
					playingCurrentPlaylist = false;
				}
				// The modes are read before the playlist field changes, so the new list keeps the
				// user's choices.
				final Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = getPlaylistMode ();
				Playlist loadResult = Radio97278_PlaylistManager.getLoadedPlaylist ();
				if (loadResult != null)
				{
					playlist = loadResult;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Matching with the service comes before the adapter refresh, so the list
					// shows the service's current index and state.
					inlineLoadedPlaylist (playlist);
					refreshPlaylistAdapter ();
					// The loaded result is saved back to the JSON file.
					savePlaylist ();
					if (playingCurrentPlaylist)
					{
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
					}
					// Make sure we are showing the current state of the service.
					updatePlaybackUi ();
					if (audioService != null && isPlayingCurrentPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused)
					{
						startBlinking ();
					}
				}
			}
			else if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{ // the saved playlist is missing, start a fresh expansion
				// A missing saved playlist falls back to building it from the packaged arrays.
				expandPlaylist ();
			}
			else if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
			{
				// Check if the service is playing this playlist.
				boolean playingCurrentPlaylist = true;
				// Same check and mode carry-over as for a loaded playlist; there is no save here
				// because the expansion was asked to save its result.
				if (audioService == null || (audioService.getPlaylist () != null && !audioService.getPlaylist ().isSamePlaylist (playlist)))
				{
					playingCurrentPlaylist = false;
				}
				final Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = getPlaylistMode ();
				Playlist expanded = Radio97278_PlaylistManager.getLoadedPlaylist ();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					inlineLoadedPlaylist (playlist);
					refreshPlaylistAdapter ();
					if (playingCurrentPlaylist)
					{
						// Update the service to reflect changes to the playlist.
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no expanded playlist was delivered.
				hideRefreshProgress ();
			}
			else if ("com.galravik.unitedstatesradio.Radio97278.PlaylistManager.broadcast.ERROR".equals (action))
			{
				String s = intent.getStringExtra ("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// The status string is turned into a PlaylistStatus; only ERROR_EXPANDING
					// needs action.
					PlaylistStatus status = PlaylistStatus.valueOf (s);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress ();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the control bar and the list, but only while the service
	 * plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if (!isPlayingCurrentPlaylist ())
			{
				// We only care about the service while it plays this playlist.
				return;
			}
			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals (action))
			{
				String stateString = intent.getStringExtra ("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra ("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show the pause button; Stopped and Paused show play.
				// Paused makes the time blink, and the other states stop it.
				switch (AudioService.PlaybackState.valueOf (stateString))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle (audioService.getNowPlayingText ());
						}
						updatePlayPauseButtons (true);
						stopBlinking ();
						if (seekBar != null)
						{
							seekBar.setProgress (0);
						}
						setTimeText ("0:00");
						break;
					case Stopped:
						resetProgress ();
						updatePlayPauseButtons (false);
						stopBlinking ();
						// A stopped service clears the title unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
						{
							setTrackTitle ("");
						}
						break;
					case Playing:
						updatePlaybackUi ();
						updatePlayPauseButtons (true);
						stopBlinking ();
						break;
					case Paused:
						updatePlayPauseButtons (false);
						startBlinking ();
						break;
					default:
						break;
				}
				// Every state change redraws the list so each row shows its play state.
				RecyclerView.Adapter adapter = playlistView.getAdapter ();
				if (adapter != null)
				{ // Redraw the list to show the updated state.
					adapter.notifyDataSetChanged ();
				}
				return;
			}
			if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals (action))
			{
				if (seekBar != null)
				{
					// The seek position drives both the seek bar and the time text; without a seek
					// bar only the text changes.
					int seekPosition = intent.getIntExtra ("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress (seekPosition);
					setTimeText (TimeFormatter.format (seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra ("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
				setTimeText (TimeFormatter.format (seekPosition));
				return;
			}
			if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
				String nowPlayingText = intent.getStringExtra ("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked when the service is stopped and the title is not
				// already the no_track text, so a stopped player shows no old track name.
				if (nowPlayingText != null && nowPlayingText.length () != 0)
				{
					if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals (getString (R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{ // we got a null or empty string
					// A null or empty text shows the no_track string.
					nowPlayingText = getString (R.string.no_track);
				}
				setTrackTitle (nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs no action here; an error message replaces the title.
			if (!"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals (action)
				&& "com.galravik.unitedstatesradio.broadcast.ERROR".equals (action))
			{
				String msg = intent.getStringExtra ("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle (msg);
				}
			}
		}
	}

	// Syncs the cache state of the playlist's items with the audio cache and the player.
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * The activity whose playlist and services the task reads; each access in doInBackground
		 * goes through it.
		 */
		Radio97278 host;

		@Override
		protected final Object doInBackground (Object... params)
		{
			// Records whether any cache entry changed, so the list is redrawn only when needed.
			boolean needRefresh = false;
			if (host.playlist != null && host.audioCacheService != null)
			{
				// When NetworkState.isAvailable() is false, every cached flag below is cleared;
				// NetworkState.isDownloadAllowed() decides whether queued items start downloading.
				boolean settingsAllowCache = NetworkState.isAvailable ();
				boolean settingsAllowQueue = NetworkState.isDownloadAllowed ();
				if (host.audioService != null)
				{
					boolean playingCurrentPlaylist = host.playlist.isSamePlaylist (host.audioService.getPlaylist ());
					// When the service plays another playlist, an empty item is compared instead
					// of the service's current item.
					AudioItem currentTrack = playingCurrentPlaylist ? host.audioService.getCurrentItem () : AudioItem.empty ();
					int trackCount = host.playlist.size ();
					// Cancellation is checked before each item, so a cancel from onStop stops the
					// loop between items.
					for (int i = 0; i < trackCount && !isCancelled (); ++i)
					{
						AudioItem item = host.playlist.getItem (i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean trackIsCurrent = item.isSameAs (currentTrack);
							if (host.audioCacheService.hasItem (fromUri))
							{
								CacheItem cacheItem = host.audioCacheService.getCacheItem (fromUri);
								// Sync the cached flag with the file on disk.
								if (cacheItem.cached)
								{
									// A flagged entry loses its flag when its file is missing or
									// the first NetworkState check failed.
									if (!(settingsAllowCache && host.hasCachedFile (cacheItem.fileName)))
									{
										host.audioCacheService.setFlag (fromUri, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry that is not flagged gets the flag if its
									// file exists, and falls back to NONE otherwise.
									if (settingsAllowCache && host.hasCachedFile (cacheItem.fileName))
									{
										host.audioCacheService.setFlag (fromUri, true);
									}
									else
									{
										host.audioCacheService.setState (fromUri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								// Start any queued downloads.
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading when allowed, but only for
								// downloadable items that are not live streams.
								if (settingsAllowQueue && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable () && !item.type.isLiveStream ())
									{
										host.audioCacheService.download (item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingCurrentPlaylist || !trackIsCurrent))
								{
									// Something else is playing now, so mark this item stopped.
									host.audioCacheService.setState (fromUri, CacheItem.CacheState.STOPPED);
									// An entry marked as playing or streaming that is not the
									// service's current track goes back to STOPPED.
									needRefresh = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays, and PAUSED while paused; in other states its entry is left as
							// it is.
							if (playingCurrentPlaylist && trackIsCurrent)
							{
								if (host.audioService.isPlaying ())
								{
									host.audioCacheService.setState (fromUri, host.audioService.isStreaming () ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									needRefresh = true;
								}
								else if (host.audioService.isPaused ())
								{
									host.audioCacheService.setState (fromUri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the cached flags are synced; queued and
					// playing states are left alone.
					int trackCount = host.playlist.size ();
					for (int i = 0; i < trackCount && !isCancelled (); ++i)
					{
						AudioItem item = host.playlist.getItem (i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (host.audioCacheService.hasItem (fromUri))
							{
								CacheItem cacheItem = host.audioCacheService.getCacheItem (fromUri);
								// Sync the cached flag with the file on disk.
								if (cacheItem.cached)
								{
									if (!(settingsAllowCache && host.hasCachedFile (cacheItem.fileName)))
									{
										host.audioCacheService.setFlag (fromUri, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (settingsAllowCache && host.hasCachedFile (cacheItem.fileName))
									{
										host.audioCacheService.setFlag (fromUri, true);
									}
									else
									{
										host.audioCacheService.setState (fromUri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService cacheService = host.audioCacheService;
			}
			return needRefresh;
		}

		@Override
		protected final void onPostExecute (Object result)
		{
			// The boolean from doInBackground arrives boxed as a Boolean.
			Boolean needRefresh = (Boolean) result;
			// The redraw runs on the main thread and is skipped when the task was cancelled or
			// nothing changed.
			if (!isCancelled () && needRefresh && host.playlistView != null)
			{
				RecyclerView.Adapter adapter = host.playlistView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}
			}
		}

		@Override
		protected final void onCancelled ()
		{
		}
	}
}
