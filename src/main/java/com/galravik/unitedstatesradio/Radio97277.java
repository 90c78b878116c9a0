/*
 * Runs the playlist screen of one radio station. It shows the station's track list, drives a bound
 * AudioService with start-service intents, and keeps the play and pause buttons, elapsed time and
 * track title in step with the service through local broadcasts. The playlist is either built
 * directly from resource arrays in onCreate, or loaded and expanded by the
 * Radio97277_PlaylistManager service. In that second case the manager's broadcasts swap the shared
 * playlist field and push it to the player. The fields playlist and audioService are read by the
 * receivers, the service callbacks, the click handlers and the context menu alike. onStart binds
 * the service and registers receivers; onStop undoes both, stops the position loop and drops
 * cached views so onStart can rebuild them.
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

@SuppressWarnings("WeakerAccess")
public class Radio97277 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Handles the audio service's broadcasts registered in onStart. Every action, errors included,
	 * is ignored while the service's playlist is not this screen's playlist, so playback started
	 * from another list never drives these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! Radio97277.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {

				String stateString = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant; a missing or
				// unknown name makes valueOf throw instead of falling to the default branch.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// A new track is starting, so the title is taken from the service, the pause
					// button is shown, any blinking stops, and the seek bar and time go back to
					// 0:00 before the first position update arrives.
					case Preparing: {
						if (Radio97277.this.audioService != null) {
							Radio97277.this.setTrackTitle(Radio97277.this.audioService.getNowPlayingText());
						}

						Radio97277.this.updatePlayPauseButtons(true);
						Radio97277.this.stopBlinking();

						if (Radio97277.this.seekBar != null) {
							Radio97277.this.seekBar.setProgress(0);
						}

						Radio97277.this.setCurrentTimeText("0:00");

						break;
					}

					// The title is cleared only when it holds something other than the no_track
					// placeholder, so the placeholder itself stays on screen after a stop.
					case Stopped: {
						Radio97277.this.resetProgress();
						Radio97277.this.updatePlayPauseButtons(false);
						Radio97277.this.stopBlinking();

						if (Radio97277.this.statusText != null && ! Radio97277.this.statusText.equals(getString(R.string.no_track))) {
							Radio97277.this.setTrackTitle("");
						}

						break;
					}

					// syncPlaybackUi refreshes the time text and restarts the once-a-second
					// position loop, which ends on its own when the service stops playing.
					case Playing: {
						Radio97277.isShowingDuration();
						Radio97277.isShowingElapsedTime();
						Radio97277.this.syncPlaybackUi();
						Radio97277.this.updatePlayPauseButtons(true);
						Radio97277.this.stopBlinking();

						break;
					}

					// Pausing keeps the last position on screen but makes the time view blink.
					// stopBlinking in the other states restores it to visible.
					case Paused: {
						Radio97277.this.updatePlayPauseButtons(false);
						Radio97277.this.startBlinking();

						break;
					}

					default:
						break;
				}

				// Each state change redraws the whole list so the row for the current track shows
				// the new playback state.
				RecyclerView.Adapter<?> adapter = Radio97277.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {

				// The position extra defaults to 0 when absent. It sets the seek bar's progress
				// and is formatted for the time text; without a seek bar only the text changes.
				if (Radio97277.this.seekBar != null) {
					int pos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					Radio97277.this.seekBar.setProgress(pos);
					Radio97277.this.setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					Radio97277.isShowingElapsedTime();
					int pos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					Radio97277.this.setCurrentTimeText(TimeFormatter.format(pos));
				}

			} else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				Radio97277.isShowingNowPlayingText();
				String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. Real text is blanked
				// when the service is stopped and the title already shows something other than the
				// placeholder, so a stopped player does not keep announcing a track.
				if (text == null || text.length() == 0) {
					text = Radio97277.this.getString(R.string.no_track);
				} else if (Radio97277.this.audioService != null
						&& Radio97277.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio97277.this.statusText != null
						&& ! Radio97277.this.statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				Radio97277.this.setTrackTitle(text);

			} else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {

				// An error message replaces the track title; a broadcast without a message leaves
				// the title unchanged.
				String msg = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (msg != null) {
					Radio97277.this.setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Radio97277.isCachingEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent by schedulePlaylistLoad,
	 * expandPlaylist and savePlaylist. The new list is read from the manager's static current
	 * playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updatePlayer;
			Playlist newPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String statusName;
			PlaylistStatus status;

			if ("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old local one. It is true when the service has no list yet or was
				// already playing this list; comparing after the swap would test the new object
				// instead.
				updatePlayer = Radio97277.this.audioService != null
						&& (Radio97277.this.audioService.getPlaylist() == null || Radio97277.this.audioService.getPlaylist().isSamePlaylist(Radio97277.this.playlist));
				// The user's repeat and shuffle choices carry over to the freshly loaded list.
				// Repeat comes from the old list or OFF; shuffle comes from the stored preference,
				// else the old list, the service, or SEQUENTIAL.
				repeatMode = Radio97277.this.playlist != null ? Radio97277.this.playlist.repeatMode : Radio97277.getPlaylistRepeatMode();
				shuffleMode = Radio97277.this.getPlaylistShuffleMode();

				newPlaylist = Radio97277_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio97277.this.playlist = newPlaylist;
					Radio97277.this.playlist.repeatMode = repeatMode;
					Radio97277.this.playlist.shuffleMode = shuffleMode;

					// May move the new list's current index onto the track the service is playing
					// before the view is refreshed, so the highlighted row matches playback.
					Radio97277.this.syncServicePlaylist(Radio97277.this.playlist);

					Radio97277.this.refreshPlaylistView();
					// The loaded list is written back through the manager; savePlaylist also makes
					// it the manager's current playlist.
					Radio97277.this.savePlaylist();

					// The service is switched to the new object only when it was idle or on this
					// same list; playback of another list is left alone.
					if (updatePlayer) {
						Radio97277.this.audioService.setPlaylist(Radio97277.this.playlist);
						Radio97277.this.audioService.playerType = 3;
					}

					Radio97277.isShowingDuration();
					Radio97277.isShowingElapsedTime();
					Radio97277.this.syncPlaybackUi();

					// A paused service on this list needs the blinking time restarted, because the
					// refresh above leaves the time view steady.
					if (Radio97277.this.audioService != null && Radio97277.this.isPlayingThisPlaylist()
							&& Radio97277.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio97277.this.startBlinking();
					}

					Radio97277.isCachingEnabled();
				}

			} else if ("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When the manager reports that it could not load, the list is expanded from the
				// resource arrays instead. The answer comes back later as PLAYLIST_EXPANDED or
				// ERROR.
				Radio97277.this.expandPlaylist();

			} else if ("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same swap as for a loaded list, but without savePlaylist here, because
				// expandPlaylist already asks the manager to save after expanding.
				updatePlayer = Radio97277.this.audioService != null
						&& (Radio97277.this.audioService.getPlaylist() == null || Radio97277.this.audioService.getPlaylist().isSamePlaylist(Radio97277.this.playlist));
				repeatMode = Radio97277.this.playlist != null ? Radio97277.this.playlist.repeatMode : Radio97277.getPlaylistRepeatMode();
				shuffleMode = Radio97277.this.getPlaylistShuffleMode();

				newPlaylist = Radio97277_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio97277.this.playlist = newPlaylist;
					Radio97277.this.playlist.repeatMode = repeatMode;
					Radio97277.this.playlist.shuffleMode = shuffleMode;

					Radio97277.this.syncServicePlaylist(Radio97277.this.playlist);

					Radio97277.this.refreshPlaylistView();

					if (updatePlayer) {
						Radio97277.this.audioService.setPlaylist(Radio97277.this.playlist);
						Radio97277.this.audioService.playerType = 3;
					}

					Radio97277.isCachingEnabled();
				}

				// The refresh spinner is hidden whether or not the manager returned a playlist.
				Radio97277.this.hideRefreshAction();

			} else if ("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Only ERROR_EXPANDING is acted on, and it ends the refresh spinner. A status name
				// that is not a PlaylistStatus constant makes valueOf throw.
				statusName = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Radio97277.this.hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private static boolean enabledFlag = true;
	/**
	 * Shared by all instances. isParentReachable asks it whether the material theme is enabled.
	 */
	private static AndromoActivity.MaterialChecker parentResolver = new AndromoActivity.MaterialChecker();

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True only for a fresh launch that did not come from the notification. It is cleared after
	 * the first autoplay decision, so a rebind does not start playback again.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set when the track list must be expanded by the playlist manager. It enables the refresh
	 * item, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
	 */
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means none; it is consumed
	 * once, by onServiceConnected or refreshPlaylistView, whichever runs first with both playlist
	 * and service present.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
	 * StatusText so the title survives recreation, and the receivers compare it with no_track.
	 */
	private String statusText;

	/**
	 * Replaced by applyToolbarColors with a color from the toolbar theme or the swatch callback
	 * before the controls are tinted.
	 */
	private int textColor = -536870913;
	private int iconColor = -536870913;
	private int swatchColor;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 until onCreate picks the default station. Share texts use its name when no track text is
	 * available.
	 */
	int stationId = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list position carried across the
	 * permission dialogs, the system settings screen and the permission callback. Both return to
	 * -1 whenever the flow ends, is refused or is cancelled.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	private boolean configChanging;
	private Toast toast = null;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * touch views on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * serviceBinding becomes true at bindService and serviceBound at onServiceConnected. onStop
	 * unbinds when either is set, so a bind that has not connected yet is still undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Connects the bound AudioService to this screen. It reconciles the two playlists and applies
	 * any pending autoplay once both sides exist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Radio97277.this.audioService = (AudioService) binder.serviceRef.get();
			Radio97277.this.serviceBound = true;

			Radio97277.isShowingElapsedTime();
			Radio97277.this.syncPlaybackUi();

			if (Radio97277.this.audioService != null && Radio97277.this.isPlayingThisPlaylist()
					&& Radio97277.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio97277.this.startBlinking();
			}

			// An absent or empty service list receives this activity's list. An equivalent list
			// already in the service replaces the local one, so both share one object with the
			// service's current index and state, and the adapter is pointed at it. A different,
			// non-empty list is left playing.
			if (Radio97277.this.playlist != null && Radio97277.this.audioService != null) {
				Playlist servicePlaylist = Radio97277.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Radio97277.this.audioService.setPlaylist(Radio97277.this.playlist);
					Radio97277.this.audioService.playerType = 3;
					// isCachingEnabled returns false on this screen, so no resume is left pending.
					Radio97277.this.audioService.setResumePending(Radio97277.isCachingEnabled());
				} else if (Radio97277.this.playlist.isSamePlaylist(servicePlaylist)) {
					Radio97277.this.playlist = servicePlaylist;
					Radio97277.this.audioService.playerType = 3;
					Radio97277.this.audioService.setResumePending(Radio97277.isCachingEnabled());
					Radio97277.isCachingEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) Radio97277.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				Radio97277.isCachingEnabled();

				// A track requested by the launching intent wins over plain autoplay, which starts
				// at track 0. Both are cleared so playback starts once per launch, not on every
				// rebind. As in refreshPlaylistView, either plays only when the service is stopped,
				// or paused on a different list.
				boolean local = Radio97277.this.playlist.isSamePlaylist(Radio97277.this.audioService.getPlaylist());
				boolean mayPlay = Radio97277.this.audioService.isStopped()
						|| Radio97277.this.audioService.isPaused() && ! local;
				if (Radio97277.this.autoPlayTrack >= 0) {
					if (mayPlay) {
						Radio97277.this.playTrack(Radio97277.this.autoPlayTrack);
					}
					Radio97277.this.autoPlayTrack = -1;
					Radio97277.this.autoPlayOnStart = false;
				} else if (Radio97277.this.autoPlayOnStart) {
					if (mayPlay) {
						Radio97277.this.playTrack(0);
					}
					Radio97277.this.autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Radio97277.this.serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSession cacheClient;
	/**
	 * Set when the cache service connects and cleared of its session on disconnect. While
	 * audioCacheService is null, the context menu cache actions start AudioCacheService with an
	 * intent instead of calling it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Radio97277.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
			Radio97277.this.cacheBound = true;

			Radio97277.this.audioCacheService.selectCache("audio_cache.dat");
			Radio97277.this.audioCacheService.mergeAndDelete("Radio97277_cache.dat");
			Radio97277.isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Radio97277.this.cacheBound = false;
			Radio97277.this.cacheClient = null;
			Radio97277.isCachingEnabled();
		}
	};

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item has been
	 * removed because needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Shared by the receivers, the service callbacks, the adapter and the click handlers. It may
	 * be replaced by the service's own list object in onServiceConnected.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Cancelled and cleared in onStop, so a sync started while the screen is visible does not
	 * outlive it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Last live-stream URL whose metadata came back empty or null. isNewBadUrl compares against it
	 * so that URL is not queried again. It is volatile because a task callback writes it, and it
	 * is saved under LastBad7Html.
	 */
	volatile String lastBadUrl;

	// Info dialog data
	private View trackInfoView;
	/**
	 * Item whose info the progress dialog is fetching, or null. It is saved as a parcelable, so a
	 * fetch interrupted by recreation makes onCreate load the playlist with a zero maximum age.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState reads it from the scroll view, and
	 * onPrepareDialog scrolls back to it after the layout pass.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. While it is
	 * true, the dialog's scroll position is saved.
	 */
	boolean showingTrackInfo;

	/**
	 * Feature switches for the row context menu. Items for disabled features are neither added nor
	 * acted on, so only sharing is offered here.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Sets a sound once external storage may be written. Type 1, 2 or 3 maps to the ringtone,
	 * notification or alarm slot. Type and position are stored first because a permission answer
	 * arrives later in onRequestPermissionsResult, which reads them back. The request code equals
	 * the type.
	 */
	private void requestWriteStorageThenSet(int type, int position) {
		this.permissionRequestCode = type;
		this.pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The OK button requests the permission with the stored type as request code.
				// Cancel, back or any other button clears the pending state, so a stale position
				// is never reused.
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio97277.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Radio97277.this.permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Radio97277.this.permissionRequestCode = -1;
										Radio97277.this.pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio97277.this.permissionRequestCode = -1;
								Radio97277.this.pendingItemIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}

		} else {

			// Permission has already been granted
			switch (type) {
				case 1:
					this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					this.setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared here because no permission callback will follow when the permission was
			// already held.
			this.permissionRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer systems ask
	 * the user.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Explains why the write-settings permission is needed, then opens the system screen for this
	 * package with request code 50. onActivityResult then continues to the storage check with the
	 * stored type and position, so both permissions are held before setAsSound runs.
	 */
	private void requestWriteSettingsThenSet(int type, int position) {
		this.permissionRequestCode = type;
		this.pendingItemIndex = position;

		this.showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
								Radio97277.this.startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio97277.this.permissionRequestCode = -1;
								Radio97277.this.pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio97277.this.permissionRequestCode = -1;
						Radio97277.this.pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button constant it
	 * receives; back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Flipped on every blink tick. It starts false, so the first tick hides the time view and the
	 * next one shows it again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each tick toggles the time view between visible and invisible. The tick timing belongs to
	 * BlinkController.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Radio97277.this.currentTimeView != null) {
				Radio97277.this.currentTimeView.setVisibility(Radio97277.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio97277.this.blinkVisible = ! Radio97277.this.blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Stopping also forces the time view visible, so a stop during the hidden half of a blink does
	 * not leave the time invisible.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again when missing, because onStop sets the field to null.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the time view lazily, so it works before and after the controls layout is bound. It
	 * does nothing when the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Polls the service position and reschedules itself after 1000 ms, but only while the service
	 * reports playing, so the loop ends by itself after a pause or stop. It is posted on the seek
	 * bar when one exists, otherwise on the time view; onStop removes it from both.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Radio97277.this.audioService != null) {
				if (Radio97277.this.seekBar != null) {
					int pos = Radio97277.this.audioService.getPosition();

					// A position of -1 means no position is known and shows as 0:00.
					if (pos != -1) {
						Radio97277.this.seekBar.setProgress(pos);
						Radio97277.this.setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						Radio97277.this.seekBar.setProgress(pos);
						Radio97277.this.setCurrentTimeText("0:00");
					}

					if (Radio97277.this.audioService.isPlaying()) {
						Radio97277.this.seekBar.postDelayed(Radio97277.this.progressRunnable, 1000L);
					}

				} else {

					Radio97277.isShowingElapsedTime();
					int pos = Radio97277.this.audioService.getPosition();

					if (pos != -1) {
						Radio97277.this.setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						Radio97277.this.setCurrentTimeText("0:00");
					}

					if (Radio97277.this.audioService.isPlaying()) {
						Radio97277.this.currentTimeView.postDelayed(
								Radio97277.this.progressRunnable,
								1000L);
					}
				}
			}
		}
	};

	// Fixed layout flags of this player screen
	private static boolean isShowingDuration() {
		return false;
	}

	private static boolean isShowingElapsedTime() {
		return true;
	}

	private static boolean isShowingNowPlayingText() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Play, pause and stop send start-service intents to the service using its own action strings.
	 * Previous and next go to the service only while it plays this list; otherwise they just move
	 * the local current index and redraw the rows. Shuffle toggles between two modes and repeat
	 * cycles through three.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {

				if (this.audioService != null) {
					// The local playlist is pushed before starting, so TRACK_INDEX refers to this
					// list. With no playlist, index 0 is sent.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {

				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {

				// While another list (or none) is active in the service, previous and next only
				// move the highlighted track here; with no playlist at all a toast explains why
				// nothing happens.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// A null playlist counts as OFF. For example, a tap while repeat is OFF gives
				// ONE_TRACK with the repeating_current_song toast, the next gives ALL_TRACKS, and
				// the third returns to OFF.
				Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default: break;
				}
			}
		}
	}

	/**
	 * Row tap from PlaylistAdapter. Negative positions, which mean no valid row, are ignored; any
	 * other position is played through playTrack.
	 */
	@Override
	public void a(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. Each item's id is the row position and its group id
	 * selects the action, both read back in onContextItemSelected. Track info is offered only for
	 * an existing item, and the ringtone item only on a device with a phone radio.
	 */
	@Override
	public void a(ContextMenu menu, int position) {
		if (this.playlist == null || ! this.playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneEnabled) {
			if (isCellPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (this.notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches row menu actions by group id, with the row position as item id. Groups 1 to 3 set
	 * a sound after the permission chain, 4 shares, 6 shows track info, and 11 to 19 act on cache
	 * entries or playback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An id of -1 is not a row position, so the base class handles the item.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		Intent intent;
		String string;

		switch (group) {
			// Without write-settings permission the settings screen comes first and
			// onActivityResult continues to the storage check; with it, the storage check starts
			// at once.
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestWriteStorageThenSet(1, position);
					} else {
						this.requestWriteSettingsThenSet(1, position);
					}
				}

				break;

			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestWriteStorageThenSet(2, position);
					} else {
						this.requestWriteSettingsThenSet(2, position);
					}
				}

				break;

			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestWriteStorageThenSet(3, position);
					} else {
						this.requestWriteSettingsThenSet(3, position);
					}
				}

				break;

			// The share text comes from buildNowPlayingText. When that is empty, it falls back to
			// the listening_to text with the station name; a missing playlist or item gives an
			// error toast instead.
			case 4:
				if (this.shareEnabled) {
					int errorRes = 0;
					intent = null;

					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							string = buildNowPlayingText(audioItem);
							if (string.length() == 0) {
								string = getString(R.string.listening_to, StationInfo.getStationName(this, this.stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, string);
						} else {
							errorRes = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorRes = R.string.error_no_playlist;
					}

					if (intent != null) {
						startActivity(intent);
					} else if (errorRes != 0) {
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
				}

				break;

			// The item is stored before progress dialog 3 is shown, because onPrepareDialog for
			// that id reads pendingTrackItem to start the fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.pendingTrackItem = audioItem;
						showDialog(3);
					}
				}

				break;

			default:
				boolean startService;
				AudioService svc;

				switch (group) {
					// Download then play. Only downloadable items that are not live streams
					// qualify. A PLAY intent for AudioService carries the track index, playlist
					// id, manager prefix, optional title and a PendingIntent that reloads the
					// playlist file.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own IdGenerator request code, so the
								// system does not match it with an earlier PendingIntent for an
								// equal intent.
								int requestCode = IdGenerator.next();

								Playlist playlist = this.playlist;
								String trackTitle = audioItem.title;

								intent = new Intent(
										"com.galravik.unitedstatesradio.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
								intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

								if (playlist != null) {
									intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist.id);
								}

								intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio97277_PlaylistManager.getPrefix());

								if (trackTitle != null && ! trackTitle.isEmpty()) {
									intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", trackTitle);
								}

								Intent intent2 = Radio97277_PlaylistManager.createLoadIntent(this, "Radio97277_playlist.json");
								intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(),
												intent2, 0));

								PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (notifyIntent != null) {
									// A connected cache service is called directly. Otherwise
									// AudioCacheService is started with a DOWNLOAD intent whose
									// AUTOPLAY extras carry the same play PendingIntent.
									if (this.audioCacheService != null) {
										this.audioCacheService.downloadItem(audioItem.uri, false, true, notifyIntent);
									} else {
										intent2 = new Intent(
												"com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService.class);
										intent2.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
										intent2.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
										intent2.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", notifyIntent);
										this.startService(intent2);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}

						break;

					// Download only, with AUTOPLAY false, under the same downloadable and not-live
					// test as group 11.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(audioItem.uri);
								} else {
									intent = new Intent(
											"com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}

						break;

					// Cancelling a download needs the connected cache service; without it this
					// group does nothing.
					case 13:
						if (this.playlist != null) {
							if (this.audioCacheService != null) {
								AudioItem audioItem = this.playlist.getItem(position);
								if (audioItem != null) {
									this.audioCacheService.cancelDownload(audioItem.uri);
								}
							}
						}

						break;

					// Both groups play the chosen row, as a plain row tap does.
					case 14:
					case 15:
						this.playTrack(position);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();

						break;

					// Pauses only when the row is the current track of the list the service is
					// playing; a pending resume is cleared first, so the pause is not undone.
					case 16:
						startService = false;
						if (this.audioService != null && this.playlist != null) {
							startService = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						}

						if (startService) {
							this.audioService.playerType = 3;
							this.audioService.setResumePending(false);

							svc = this.audioService;
							intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
							startService(intent);
						}

						break;

					// Stops under the same rule as group 16: only the service's current track on
					// this list.
					case 17:
						startService = false;
						if (this.audioService != null && this.playlist != null) {
							startService = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						}

						if (startService) {
							this.audioService.playerType = 3;
							this.audioService.setResumePending(false);

							svc = this.audioService;
							intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
							startService(intent);
						}

						break;

					// Rewinds a track. On the service's current track, both the service position
					// and the cached progress return to 0; on any other row only the cached
					// progress does, and only when the cache service is connected. The list is
					// redrawn only when something was reset.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							boolean updateRecycler = false;

							startService = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

							if (startService) {
								this.audioService.playerType = 3;
								this.audioService.setResumePending(false);
								this.audioService.resetPosition();

								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
								}

								updateRecycler = true;
							} else {
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
									updateRecycler = true;
								}
							}

							if (updateRecycler) {
								RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}

						break;

					// Deletes the cached copy, either directly through the connected cache service
					// or through a DELETE intent naming the item's URI.
					case 19:
						if (this.playlist != null) {
							if (this.audioCacheService != null) {
								AudioItem audioItem = this.playlist.getItem(position);
								if (audioItem != null) {
									this.audioCacheService.deleteItem(audioItem.uri);
								}
							} else {
								AudioItem item2 = this.playlist.getItem(position);
								if (item2 != null) {
									intent = new Intent(
											"com.galravik.unitedstatesradio.AudioCache.action.DELETE",
											null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
									startService(intent);
								}
							}
						}

						break;

					// Unknown groups go to the base class; all groups handled above count as
					// consumed.
					default:
						return super.onContextItemSelected(item);
				}

				break;
		}

		// True even when an action did nothing, for example a disabled feature or a missing item,
		// so the menu event stops here.
		return true;
	}

	/**
	 * Order matters: the controls layout is inflated and wired first, then the list view, then
	 * saved state, then the autoplay decision. Finally either the manager is asked for the
	 * playlist, or the playlist is built from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio97277_activity_title);

		// The controls stub is replaced by radio_controls. NO_ID leaves the inflated layout's own
		// root id in place instead of overriding it with the stub's inflated id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; later code calls it without a null check.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.stationId == -1) {
			this.stationId = StationInfo.getDefaultStationId(this);
		}

		Bundle bundle = savedInstanceState;

		boolean handling = false;

		// Keys match those written in onSaveInstanceState. handling becomes true when a track-info
		// fetch was under way at recreation.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			handling = this.pendingTrackItem != null;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			// Retrieve track title
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so a rotation does not replay the
			// track.
			this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Opening from the notification, or recreating after a configuration change, leaves
		// current playback alone.
		this.autoPlayOnStart = bundle == null && ! fromNotification;

		// While the manager is idle, an expandable list is requested from it and a fixed list is
		// built here. While the manager is busy, only flags are set and its broadcast will bring
		// the list.
		if (! Radio97277_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio97277_track_types,
					R.array.Radio97277_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is 24*60*60*1000 = 86,400,000 ms, one day. It drops to 0 when a
				// track-info dialog was showing or being fetched at recreation.
				this.schedulePlaylistLoad(this.showingTrackInfo || handling ? 0L : 24L * 60L * 60L * 1000L);
			} else {
				// The four resource arrays are parallel: file, title, description and type for
				// each track.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Radio97277/radio_playlist_468636_504518_97277";
				expander = expander.addTracks(this,
						R.array.Radio97277_track_files,
						R.array.Radio97277_track_titles,
						R.array.Radio97277_track_descriptions,
						R.array.Radio97277_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this class's name, the same as in expandPlaylist, so lists built by
				// either path carry one id.
				expander.id = this.getClass().getName();
				this.playlist = expander.build();

				this.refreshPlaylistView();
			}

		} else {
			// Only on first creation; after recreation the saved flags stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97277_track_types,
						R.array.Radio97277_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio97277_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 means the text color comes from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Saves the fields that onCreate reads back: the info dialog's content and scroll, the
	 * refresh-spinner flags and the track title.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		View view;
		// The scroll position is read from the dialog only while it is showing; otherwise the key
		// is absent and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null
				&& (view = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
			this.trackInfoScrollY = view.getScrollY();
			outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// Save track title
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * background fetch whose callback later replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				View view;
				View layout;
				TextView textView;

				// An empty or missing title shows track_has_no_title instead of a blank line.
				if ((textView = (TextView) this.trackInfoView.findViewById(R.id.title_text)) != null) {
					textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
				}

				view = this.trackInfoView.findViewById(R.id.artist_heading);
				layout = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description follow one rule: an empty or
				// null value hides the heading, the divider line and the text together.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (layout != null) layout.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = this.trackInfoView.findViewById(R.id.album_heading);
				layout = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (layout != null) layout.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = this.trackInfoView.findViewById(R.id.year_heading);
				layout = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (layout != null) layout.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				layout = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (layout != null) layout.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = this.trackInfoView.findViewById(R.id.description_heading);
				layout = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (layout != null) layout.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll position is applied in a posted runnable, so it runs
						// after the dialog's layout pass when the content height is known.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio97277.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (layout != null) layout.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream metadata, unless the URL equals lastBadUrl, in which case
			// empty metadata is shown at once. Other items read tags from an asset or a URL.
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (this.isNewBadUrl(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener() {
							@Override
							public void infoReady(StreamMetadata info) {
								// A URL without usable metadata is remembered, so it is not queried again.
								Radio97277.this.lastBadUrl = (info == null || info == StreamMetadata.empty()) ? audioItem.uri : null;
								Radio97277.this.showTrackInfo(audioItem, info);
							}
						});
						this.pendingTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					} else {
						this.showTrackInfo(audioItem, StreamMetadata.empty());
					}

				} else {
					this.pendingTrackItem = audioItem;
					UrlInfoListener trackListener = new UrlInfoListener() {
						@Override
						public void infoReady(AudioTags info) {
							// For files the fetched tags fill artist, album and year.
							new Radio97277$16(Radio97277.this, audioItem).onTrackInfo(info);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackListener);
						this.pendingTask = assetTask;
						try {
							String fileName = audioItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// For example, folder music and file a.mp3 give music/a.mp3; a null or
							// empty folder leaves just a.mp3.
							String path = folder != null && ! "".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingTrackItem = null;

							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Radio97277.this.removeDialog(3);
										Toast.makeText(Radio97277.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(trackListener);
						this.pendingTask = urlTask;
						urlTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed and an error toast shown, again after the current showDialog call.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Radio97277.this.removeDialog(3);
							Toast.makeText(Radio97277.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				// Build a track info dialog

				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it.
				// Dismissing with OK or cancelling ends showingTrackInfo.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Radio97277.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio97277.this.showingTrackInfo = false;
							}
						})
						.create();

				break;

			case 3: {
				// Create a progress dialog

				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a fresh one. With no pending task the cancel only closes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Radio97277.this.pendingTask != null) {
							Radio97277.this.pendingTask.cancel(true);
							Radio97277.this.pendingTask = null;
							Radio97277.this.pendingTrackItem = null;

							Radio97277.this.removeDialog(3);
						}
					}
				});

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share item is always shown as an action. The refresh item is kept only when
	 * needRefreshAction is set. A spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remembered so showRefreshAction and hideRefreshAction can expand and collapse its action
		// view later.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Refresh saves the scroll and track state before expanding the list
	 * again. Share builds its text from the service, the local list or the station name, in that
	 * order. Items not handled fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// For example, with now-playing text Song and a shareable URI U, the text is the
			// listening_to string for Song, a space, then U. The no_track placeholder never counts
			// as now-playing text.
			case R.id.share: {
				String nowPlaying = "";

				if (this.audioService != null && this.audioService.isTrackLoaded()) {
					String elementText = this.audioService.getNowPlayingText();
					if (elementText != null
							&& elementText.length() > 0
							&& ! elementText.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, elementText);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
				}

				// With neither service text nor a current local item, the station name is shared.
				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to, StationInfo.getStationName(this, this.stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent2);
				}

				handled = true;
				break;
			}

			default:
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Gives radio_event: the lower-cased Radio followed by _event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Returning to an expandable list checks the manager's stored status: EXPANDED starts a new
	 * expansion, SAVED reloads the file with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio97277_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.schedulePlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. The reply arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void schedulePlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.galravik.unitedstatesradio.Radio97277.PlaylistManager.action.LOAD",
				null, this, Radio97277_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97277_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Makes the manager expand the track arrays into a playlist and save it afterwards, with the
	 * spinner shown meanwhile. The name, id and modes match the list built in onCreate.
	 */
	private void expandPlaylist() {
		Intent intent2 = new Intent(
				"com.galravik.unitedstatesradio.Radio97277.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio97277_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio97277/radio_playlist_468636_504518_97277";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		// The manager's current playlist is seeded with these settings and no tracks; the track
		// arrays travel in the intent as resource ids.
		Radio97277_PlaylistManager.setCurrentPlaylist(expander.build());

		intent2.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97277_track_files);
		intent2.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97277_track_titles);
		intent2.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97277_track_descriptions);
		intent2.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97277_track_types);

		intent2.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97277_playlist.json");
		intent2.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent2);

		this.showRefreshAction();
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in startProgressWhenReady,
	 * and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops a remembered request, so a menu created later does not start a spinner that is no
	 * longer wanted.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, with this activity as the click and context-menu listener;
	 * later calls only hand it the current playlist. It then restores the scroll and, once both
	 * playlist and service exist, applies autoplay by the same rules as onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, this.playlist,
					R.layout.audio_list_row_radio97277));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreScrollPosition();

		// Without a bound service, nothing here clears autoPlayTrack or autoPlayOnStart, so
		// onServiceConnected can still act on them.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean local = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| this.audioService.isPaused() && ! local) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else if (this.autoPlayOnStart) {
				boolean local = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| this.audioService.isPaused() && ! local) {
					this.playTrack(0);
				}
			} else {
				return;
			}

			this.autoPlayOnStart = false;
		}
	}

	/**
	 * Stores the list scroll position, playback state and current track in this activity's own
	 * preferences, with a synchronous commit.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as the top of the list.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads back only the scroll position; a missing value scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries written by the mode
	 * setters.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored choice wins. Without one, the local list's mode, then the service's mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private static Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to both the local and the service playlists and stores it. A null or empty
	 * status text, as from the options menu, shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			this.showToast(statusText);
		}
	}

	/**
	 * Updates the service, the local playlist and the stored REPEAT_MODE entry in that order; only
	 * a non-empty status text produces a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			this.showToast(statusText);
		}
	}

	/**
	 * One Toast object is reused, so quick repeated taps replace its text instead of queuing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Saves the scroll and track state every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		this.savePlaybackState();
		this.configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * -1 means no swatch, so the control bar keeps its background. The text color is passed on,
	 * where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	/**
	 * Chooses the text color from the argument or the toolbar theme, and derives iconColor from
	 * the theme's accent. It tints the play, pause and stop icons and the title and time texts
	 * with the text color.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.textColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeId));
			}
		} else {
			this.textColor = textColor;
		}

		this.iconColor = this.textColor;
		int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.iconColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, themeId), this.textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and replaces its colors with the text color.
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True when the material theme is enabled, as reported by parentResolver.
	 */
	@Override
	protected boolean isParentReachable() {
		return Radio97277.parentResolver.isThemeEnabled(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the audio service once per start, creating it if needed. It registers three local
	 * receivers, each only when its field is null, so a repeated onStart does not register twice.
	 * Then it syncs the controls with whatever is already playing.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Skipped while a bind is pending or connected, so onServiceConnected is not triggered
		// twice.
		if (! this.serviceBound && ! this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent(
					"com.galravik.unitedstatesradio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97277.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// If the playlist or player is present, sync up the UI
		this.syncPlaybackUi();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// WRITE_SETTINGS
		if (requestCode == 50) {
			// Granted: continue to the storage permission with the stored type and position.
			// Refused: the pending request is dropped.
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
					this.requestWriteStorageThenSet(this.permissionRequestCode, this.pendingItemIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The request code is the sound type from requestWriteStorageThenSet. A cancelled request has
	 * empty result arrays, so nothing is set. The pending state is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted, get on with it
					this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted, get on with it
					this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted, get on with it
					this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.permissionRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It unbinds the
	 * service, unregisters the receivers, stops the position loop and drops cached views so the
	 * next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (! Radio97277_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The position loop stops here; onStart's syncPlaybackUi starts it again while playing.
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressRunnable);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressRunnable);
		}

		// With trackTitleView null, the next syncPlaybackUi writes the service's now-playing text
		// into the title again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * Cancelling the fetch keeps its result callback from reaching a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Set while the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio97277_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * For example, with lastBadUrl null any non-null URL counts as new; a null URL never does.
	 */
	private boolean isNewBadUrl(String url) {
		if (url != null && ! url.equals(this.lastBadUrl)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void resetTrackInfo() {
		this.pendingTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * Shows refreshed track info from its top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the track info dialog, so the next show builds it anew.
	 */
	void dismissTrackInfoDialogs() {
		removeDialog(2);
	}

	/**
	 * Called when a fetch finishes. Pending state is cleared first, so cancelling the progress
	 * dialog no longer finds a task. The dialog swap is posted to the handler, so it runs on the
	 * main thread after the current callback.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		this.pendingTask = null;
		this.pendingTrackItem = null;

		if (this.handler != null) {
			// Removes progress dialog 3, fills the info fields, starts scrolling at the top and
			// shows dialog 2.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Radio97277.this.removeDialog(3);
					Radio97277.this.applyTrackInfo(audioItem, metadata);
					Radio97277.this.trackInfoScrollY = 0;
					Radio97277.this.showingTrackInfo = true;
					Radio97277.this.showDialog(2);
					Radio97277.this.isNewBadUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the info dialog fields for a live stream. Artist, album and year stay empty because
	 * stream metadata does not supply them here.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
		String shoutcast;

		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			String newLine = System.getProperty("line.separator");

			// For example, item title Station and song Tune give Station, a blank line, then Tune;
			// an empty song title leaves just Station.
			this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0
					? audioItem.title + newLine + newLine + streamMetadata.getSongTitle()
					: audioItem.title;

			// A status of 0 is shown as offline and any other value as online.
			shoutcast = new StringBuilder()
					.append(this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newLine)
					.append(this.getString(R.string.metadata_current_listeners,
							streamMetadata.currentListeners,
							streamMetadata.uniqueListeners))
					.append(newLine)
					.append(this.getString(R.string.metadata_peak_listeners,
							streamMetadata.peakListeners))
					.append(newLine)
					.append(this.getString(R.string.metadata_max_listeners,
							streamMetadata.maxListeners))
					.append(newLine)
					.append(this.getString(R.string.metadata_bitrate,
							streamMetadata.bitrate))
					.toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		// Five lines: online or offline, current and unique listeners, peak, maximum and bitrate.
		// It stays empty without metadata.
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * True only when a cache service is connected, a file name is given, and the file at the
	 * service's path for it exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	// Points the service at the new playlist, keeping its current track when the lists are equivalent
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInitialized();
				// An identical list needs no index matching; only the state is copied below.
				if (! servicePlaylist.isIdentical(this.playlist)) {
					// A list that is not the same playlist as the service's is not pushed at all,
					// so the service keeps playing its own list.
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();
					// When the service list's index is unset or names another item than the one
					// playing, the playing item is looked up in the new list by item, then by URI.
					if (currentTrack == -1 || ! AudioItem.isSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					// A track not found leaves -1, so the new list keeps its own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Copied so the new list's rows show the service's playback state.
				newPlaylist.state = this.audioService.getState();
			}

			// Reached also when the service had no list, which then receives the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Writes the playlist to its file through the manager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.galravik.unitedstatesradio.Radio97277.PlaylistManager.action.SAVE",
				null, this, Radio97277_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97277_playlist.json");
		// The SAVE intent names only the file; the list itself is handed over as the manager's
		// current playlist.
		Radio97277_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Builds share text from an item's tags. For example, title T, album A, year Y and no artist
	 * give T (A, Y). A shareable URI U adds a space and U, and the result is wrapped in the
	 * listening_to string. A null item gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;

				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;

				// Missing parts are skipped and the rest joined with commas: artist R and year Y
				// without an album give T (R, Y).
				if (haveAlbum || haveArtist || haveYear) {
					String text = trackTitle + " (";

					if (haveAlbum) {
						text += trackAlbum;
						if (haveArtist) {
							text += ", " + trackArtist;
						}

						if (haveYear) {
							text += ", " + trackYear;
						}

					} else if (haveArtist) {
						text += trackArtist;
						if (haveYear) {
							text += ", " + trackYear;
						}
					} else if (haveYear) {
						text += trackYear;
					}

					trackTitle = text + ")";
				}

				if (audioItem.hasShareableUri()) {
					nowPlaying = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else {
					nowPlaying = trackTitle;
				}
			} else {
				// Without a title the URI alone is used. A non-empty result is wrapped in the
				// listening_to text; with neither title nor URI it stays empty.
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// An empty result stays empty, so callers can fall back to the station name.
		return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Marks the row current, then starts the service on this playlist at that index. The item is
	 * read through the adapter, so a row the adapter cannot supply, or a missing service, starts
	 * nothing.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		// Highlight track
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setResumePending(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces syncPlaybackUi to write the new track's title.
			this.trackTitleView = null;

			// When the service is not bound, the play intent is reused to bind, and
			// onServiceConnected then syncs the controls.
			if (! this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.syncPlaybackUi();
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text is still saved and
	 * compared by the receivers.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Brings the title, time, position loop and buttons in line with the service, but only while
	 * the service plays this list; otherwise the controls are left as they are.
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.isTrackLoaded()) {
				// The title is written only after the cached view was dropped, as after onStop or
				// playTrack, so broadcast titles are not overwritten by each sync.
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int pos = this.audioService.getPosition();
				this.setCurrentTimeText(pos != -1 ?
						TimeFormatter.format(pos) : "0:00");

				// Any pending loop is removed before a new one is posted, so only one position
				// loop runs.
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.removeCallbacks(this.progressRunnable);
					this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.setCurrentTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * True when the service holds this list, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE, such as one without a phone radio, is not a
	 * phone; a missing TelephonyManager counts as a phone.
	 */
	private boolean isCellPhone() {
		boolean result = false;
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types used here are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int soundName;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				soundName = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return this.getString(soundName);
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio for ringtones. Each failure shows its own toast. SetRingtoneService then
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(position) ?
						this.playlist.getItem(position) :
						null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream,
										this.getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone needs a phone radio; notification and alarm sounds do not.
					if (! isCellPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					ringtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", soundType);
					this.startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Passing false, or playing another list, always
	 * shows play; for example Paused shows play.
	 */
	private void updatePlayPauseButtons(boolean checkPlaying) {
		boolean isPlaying = checkPlaying && this.isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * In the background, reconciles the cache records of every playlist item with the files on
	 * disk and the service's playback state. It returns whether any record changed, and
	 * onPostExecute redraws the list only for a change that was not cancelled. The loop checks
	 * isCancelled on each item, so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97277 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;

			if (playlist != null && this.activity.audioCacheService != null) {
				// The first flag gates the file checks and the second gates starting queued
				// downloads.
				boolean storageAvailable = NetworkState.isAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();

				if (this.activity.audioService != null) {
					boolean isLocal = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is compared with each
					// item instead of the service's current item.
					AudioItem currentItem = isLocal ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								// A record marked cached loses the flag when its file cannot be
								// confirmed.
								if (cacheItem.cached) {
									if (! (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
										this.activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										this.activity.audioCacheService.setFlag(uri, true);
									} else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isLocal || ! isCurrent)) {
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item of this list takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isLocal && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current item's record
									// unchanged.
									if (! this.activity.audioService.isPaused()) {
										continue;
									}
									service = this.activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the flag and file checks run; queued downloads and
					// playback states are left alone.
					int count = this.activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								// A cached record whose file is present is skipped without
								// counting as a change.
								if (cacheItem.cached) {
									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setFlag(uri, false);
								} else {
									// Only DOWNLOADED records are checked here; records in any
									// other state are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										this.activity.audioCacheService.setFlag(uri, true);
									} else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The Boolean from doInBackground decides the redraw; a cancelled task never redraws.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (! isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
