/*
 * Runs a radio playlist screen: it lists the station's tracks in a RecyclerView, drives playback
 * through AudioService, and gets its playlist from Radio97268_PlaylistManager, either by loading a
 * saved copy or by expanding the track resource arrays. The service is bound in onStart and
 * unbound in onStop. Three local-broadcast receivers are registered and dropped in the same pair,
 * and they keep the buttons, time text, seek bar and rows in step with service and manager events.
 * The activity's playlist and the service's playlist are reconciled whenever the service connects
 * or a new playlist arrives, and auto-play is tried at most once per fresh launch. Row context
 * menus set a track as ringtone, notification or alarm sound after permission checks, share it,
 * fetch track info into dialogs through background tasks, or queue downloads with
 * AudioCacheService.
 */
package com.galravik.unitedstatesradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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

public class Radio97268 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" theme is enabled
	 * for this activity.
	 */
	private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved under
	 * StatusText, and it is compared with the no_track string to decide whether a stop or a
	 * stopped service should blank the title.
	 */
	private String statusText;
	/**
	 * Swatch colour painted behind the music controls; a swatch of -1 leaves the previous value in
	 * place.
	 */
	private int swatchColor;

	// PRIVATE MEMBERS
	protected RecyclerView recyclerView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Refresh action item, null until onCreateOptionsMenu finds it or when the refresh action was
	 * removed; while it is null, startRefreshing only records the request in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's instance
	 * when both name the same playlist, and from then on index and mode changes made here land on
	 * the service's list object too.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Found lazily by setTimeText. It also hosts progressUpdater callbacks and is the view
	 * blinkController shows and hides.
	 */
	private TextView timeCurrentView;
	/**
	 * Cached title view. playTrack and onStop set it to null, which makes the next
	 * updatePlaybackUi pull the now-playing text from the service again.
	 */
	private TextView trackTitleView;
	/**
	 * Only looked up in the Stopped branch of AudioServiceReceiver and cleared in onStop; while it
	 * is null, position updates write only the time text.
	 */
	private SeekBar seekBar;

	private AudioService audioService;

	// STATE-TRACKING MEMBERS
	int stationId = -1;
	/**
	 * Request code (one of the REQUEST_SET_* values) and track index of a sound-setting request
	 * waiting on a permission. A value of -1 in both means nothing is pending. pendingSoundType
	 * holds the track index that callers pass along as soundType.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The single Toast reused by showToast.
	 */
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call whose
	 * connection may still be pending, so onStart does not bind a second time and onStop unbinds
	 * in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context-menu entries added in a(ContextMenu, int) and the matching
	 * branches of onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Flipped on each blinkController tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with the activity, so runnables posted to it run on the thread that created the
	 * activity; the track-info callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotationIndex = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start. A value of -1
	 * means none, and the field goes back to -1 once an auto-play attempt has used it.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Bound cache service, or null. When it is null, download and delete actions go to
	 * AudioCacheService as intents instead of direct calls, and cancelling a download is skipped.
	 */
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	private boolean cacheBound;



	/*************
	 * CONSTANTS *
	 *************/



	// REQUEST CODES
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as ActivityCompat.requestPermissions codes and as pendingRequestCode
	 * values, so a permission result can be mapped back to a RingtoneManager type.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, returned to onActivityResult.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;

	// DIALOGS
	private static final int DIALOG_GETTING_TRACK_INFO = 3;


	/*******************
	 * STATE TRACKING *
	 *******************/

	private boolean retainingInstance;
	/**
	 * True only for a fresh start that did not come from a notification. It is cleared after the
	 * first auto-play attempt in refreshList or onServiceConnected.
	 */
	private boolean autoPlayOnStart;

	// TRACK INFO DIALOG STATE
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings and the scroll offset hold the content of dialog 2.
	 * onSaveInstanceState stores them and onCreate reads them back, so onPrepareDialog can rebuild
	 * the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set before the progress dialog opens. If it is
	 * present in a saved state, onCreate treats track info as being restored.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	/**
	 * Running info task, cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed. hasNewHtml compares against it, so
	 * a repeat request for that stream shows basic info without fetching.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when refresh progress is wanted before the options menu exists; onCreateOptionsMenu then
	 * starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is set true whenever the playlist turns out
	 * to be expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the track arrays need expansion by the playlist manager. This chooses between
	 * manager-driven loading and a playlist built directly from resources, and it decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * Yields "radio_event".
	 */
	private static String getEventPrefix()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97268_activity_title);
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

	/**
	 * Parent navigation is offered only while the parent checker reports the material theme as
	 * enabled.
	 */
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

	/**
	 * A swatch of -1 leaves the controls background unchanged. The text colour goes to
	 * applyToolbarTheme either way, and there -1 means falling back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch, final int textColour)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;

			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(textColour);
	}

	/**
	 * With textColor -1 the primary colour comes from the toolbar theme's text colour, and keeps
	 * its previous value if no toolbar theme is set. The secondary colour is the theme's accent,
	 * with the primary colour passed as its fallback. The primary colour then tints the play,
	 * pause and stop icons with SRC_IN and colours the title and time texts; views missing from
	 * the layout are skipped.
	 */
	private void applyToolbarTheme(final int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), primaryColor);
		}

		final ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView imagePause = (ImageView)findViewById(R.id.pause);
		if (imagePause != null)
		{
			imagePause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView track_title = (TextView)findViewById(R.id.track_title);
		if (track_title != null)
		{
			track_title.setTextColor(primaryColor);
		}
		final TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
		{
			time_current.setTextColor(primaryColor);
		}
		final ImageView imageStop = (ImageView)findViewById(R.id.stop);
		if (imageStop != null)
		{
			imageStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, reads auto-play
	 * requests from the intent, and starts getting a playlist. The playlist is shown either at
	 * once from the resource arrays or later, when the manager broadcasts.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97268_activity_title);

		// The radio controls layout goes into the music_controls stub. With NO_ID the inflated
		// root keeps whatever id its own layout gives it.
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(android.view.View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(android.view.View.GONE);
			}
		}

		// Each button is looked up only if not already cached, and is then wired to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
		// skip a full relayout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationInfo.getDefaultStationId(this);
		}

		boolean restoringTrackInfo;
		// On recreation, every piece of track-info and refresh state written by
		// onSaveInstanceState is read back under the same keys.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was cut short, so this case also counts as
			// restoring track info.
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Puts back the last title text before the service has reported anything.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Only a fresh start honours AutoPlayTrack, so a rotation does not start the track
			// again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Example: a first launch from the launcher sets autoPlayOnStart. A launch with
		// fromNotification true, or any recreation, leaves it false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, its broadcast will deliver the playlist; otherwise
		// the playlist is requested or built here.
		if (!Radio97268_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97268_track_types, R.array.Radio97268_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist, accepting one up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable tracks are built straight from the four resource arrays and shown
				// at once, using the stored shuffle mode and repeat off.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.url = "Radio97268/radio_playlist_468636_504518_97268";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio97268_track_files,
					R.array.Radio97268_track_titles,
					R.array.Radio97268_track_descriptions,
					R.array.Radio97268_track_types);
				loaded.source = Playlist.Source.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the expandable flags are worked out again; after recreation
				// they already came from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97268_track_types, R.array.Radio97268_track_files);
			}
			// Shows refresh progress while the manager is still expanding.
			if (Radio97268_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotationIndex = display.getRotation();
		}
		// Colours the controls inflated above; -1 means no toolbar text colour is known yet.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets a track as a sound once storage write permission is granted. rqst is a REQUEST_SET_*
	 * code and soundType carries the track index. Both are kept in the pending fields, so the
	 * rationale dialog or the permission result can finish or drop the request. If permission is
	 * missing, the system request uses rqst as its code, and onRequestPermissionsResult maps it
	 * back. With permission, the action runs at once and the pending fields are cleared.
	 */
	private void setSoundWithPermission(final int rqst, final int soundType)
	{
		pendingRequestCode = rqst;
		pendingSoundType = soundType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request waits for OK. Cancel, dismissal or any other
			// button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(android.content.DialogInterface dialog, final int which)
						{
							switch (which)
							{
							case android.content.DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio97268.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}

							case android.content.DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}
						}
					},
					new android.content.DialogInterface.OnCancelListener()
					{
						public void onCancel(android.content.DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingSoundType = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, rqst);
			}
		}
		else
		{
			// Request code to RingtoneManager type: 1 is ringtone, 2 notification and 3 alarm. Any
			// other code does nothing, but still clears the pending fields.
			switch (rqst)
			{
			case REQUEST_SET_RINGTONE:
				setTrackAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setTrackAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM_SOUND:
				setTrackAsSound(soundType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * menuId is the playlist index and soundType a RingtoneManager type. A toast refuses the
	 * request when external storage is not mounted, there is no playlist, the index is invalid,
	 * the item is a live stream, or a ringtone is asked for on a device without phone service.
	 * Otherwise SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(final int menuId, final int soundType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(menuId))
				{
					item = playlist.getItem(menuId);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						final Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					if (!hasCellService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						final Toast toast = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
				{
					final Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			final Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Starts the track at menuId in the service. The index is first set on the local playlist. The
	 * item is looked up through the adapter, so nothing plays before refreshList has installed one
	 * or while the service is unbound. The service gets this playlist, then a play intent carrying
	 * TRACK_INDEX. If not yet bound, binding uses the same intent, and the UI catches up in
	 * onServiceConnected.
	 */
	private void playTrack(final int menuId)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(menuId);
		}

		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(menuId);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", menuId);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch the new now-playing text
			// instead of keeping the old title.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Row tap from PlaylistAdapter. Negative indices are ignored; any other index plays that track
	 * through playTrack.
	 */
	@Override
	public void a(final int index)
	{
		if (index < 0)
		{
			return;
		}

		final int menuId = index;

		playTrack(menuId);
		final String eventPrefix = getEventPrefix();
		final String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry uses the row index as item id and the action as
	 * group: 6 for track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
	 * switches on the group and reads the index back from the id. Track info is offered only for a
	 * non-null item, and the ringtone entry also needs phone service.
	 */
	@Override
	public void a(final ContextMenu menu, final int index)
	{
		if (playlist == null)
		{
			return;
		}

		if (playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasCellService())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen. Service
	 * broadcasts and UI updates for any other playlist are filtered out through it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so access counts as given.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The item id is the playlist index and the group picks the action. An id of -1 and unknown
	 * groups go to the superclass. Every handled group returns true, even when a guard stopped it
	 * from acting.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int menuId = item.getItemId();
		final int groupId = item.getGroupId();

		switch (menuId)
		{
		case -1:
			return super.onContextItemSelected(item);

		default:
		{
			switch (groupId)
			{
			case 1:
			{
				// Set as Ringtone
				if (ringtoneAllowed)
				{
					// Without system write-settings access, the user is first sent to the settings
					// screen, and the request resumes in onActivityResult; the same pattern holds
					// for groups 2 and 3.
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_SET_RINGTONE, menuId);
					}
					else
					{
						requestSettingsPermission(REQUEST_SET_RINGTONE, menuId);
					}
				}
				break;
			}

			case 2:
			{
				// Set as Notification Sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, menuId);
					}
					else
					{
						requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, menuId);
					}
				}
				break;
			}

			case 3:
			{
				// Set as Alarm Sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_SET_ALARM_SOUND, menuId);
					}
					else
					{
						requestSettingsPermission(REQUEST_SET_ALARM_SOUND, menuId);
					}
				}
				break;
			}

			case 4:
			{
				// Share
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						final AudioItem playlistItem = playlist.getItem(menuId);
						if (playlistItem != null)
						{
							// Example: title "T" with album "A" gives the listening_to text around
							// "T (A)". An item with neither title nor uri yields an empty string,
							// which falls through to the station text below.
							String message = buildListeningText(playlistItem);
							if (message.length() == 0)
							{
								// Share an invitation to listen along with the station name
								message = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else
						{
							final Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			case 6:
			{
				// Track info
				if (playlist != null)
				{
					// The fetch itself starts in onPrepareDialog for the progress dialog, which
					// reads pendingTrackInfoItem.
					final AudioItem trackInfoItem = playlist.getItem(menuId);
					if (trackInfoItem != null)
					{
						pendingTrackInfoItem = trackInfoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11:
			{
				// Queue for download and play when available
				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(menuId);
					if (playlistItem != null)
					{
						// Only downloadable, non-live items are queued. A play intent for this
						// track and playlist is wrapped in a PendingIntent and given to the cache
						// service along with the download. A second PendingIntent wraps the
						// manager's load intent for Radio97268_playlist.json and travels as
						// PLAYLIST_LOAD_INTENT. Fresh IdGenerator codes keep the two
						// PendingIntents from matching each other or earlier ones, since equal
						// intents with equal codes would share one PendingIntent.
						if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
						{
							final int requestCode = IdGenerator.next();

							Intent intent = null;
							Intent intent2 = null;
							final Playlist currentPlaylist = playlist;
							final String trackTitle = playlistItem.title;

							intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
								null,
								Radio97268.this,
								com.galravik.unitedstatesradio.AudioService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", menuId);
							intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
							{
								intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97268_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
							{
								intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", trackTitle);
							}

							intent2 = Radio97268_PlaylistManager.createLoadIntent(this, "Radio97268_playlist.json");
							intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this,
								IdGenerator.next(),
								intent2,
								0));

							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true and the
								// play PendingIntent attached.
								if (cacheService != null)
								{
									cacheService.downloadItem(playlistItem.uri, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										com.galravik.unitedstatesradio.AudioCacheService.class);
									intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
									intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								final String eventPrefix = getEventPrefix();
								final String activityTitle = getActivityTitleForAnalytics();
							}
							else
							{
								final Toast toast = Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
				}
				break;
			}

			case 12:
			{
				// Download - Queue for download for later listening
				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(menuId);
					if (playlistItem != null)
					{
						// Same checks as group 11, but with no play intent and AUTOPLAY false, so
						// the file is only fetched.
						if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
						{
							Intent intent = null;
							if (cacheService == null)
							{
								intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									com.galravik.unitedstatesradio.AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								cacheService.download(playlistItem.uri);
							}
						}
					}
				}
				break;
			}

			case 13:
			{
				// Disable - Unqueue for download
				if (playlist != null && cacheService != null)
				{
					// Cancelling needs the bound cache service; without it this group does
					// nothing.
					final AudioItem playlistItem = playlist.getItem(menuId);
					if (playlistItem != null)
					{
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				// Both groups just play the track, as a row tap does.
				playTrack(menuId);
				final String eventPrefix = getEventPrefix();
				final String activityTitle = getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause this
				if (audioService != null && playlist != null)
				{
					// Acts only when the tapped row is the current track of the playlist the
					// service is playing; a tap on any other row is ignored. Group 17 follows the
					// same rule with the stop action.
					final boolean tappedPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (tappedPlaylistIsPlaying && playlist.isCurrentIndex(menuId))
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);

						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17:
			{
				// Stop this
				if (audioService != null && playlist != null)
				{
					final boolean tappedPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (tappedPlaylistIsPlaying && playlist.isCurrentIndex(menuId))
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);

						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18:
			{
				// Delete
				if (audioService != null && playlist != null)
				{
					// Resets saved listening progress for the row. Example: with the service
					// playing this playlist at row 2, choosing row 2 resets the service position
					// and sets the cache progress for that uri to 0. Choosing row 5 only resets
					// the cache progress, and only if the cache service is bound. The list is
					// redrawn when anything changed.
					final boolean tappedPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					boolean needToNotifyAdapter = false;

					if (tappedPlaylistIsPlaying && playlist.isCurrentIndex(menuId))
					{
						audioService.playerType = 3;
						audioService.setResumePending(false);
						audioService.resetPosition();
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(menuId), 0);
						}

						needToNotifyAdapter = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(menuId), 0);

						needToNotifyAdapter = true;
					}

					if (needToNotifyAdapter)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				// Clean - Unqueue download and delete
				if (playlist != null)
				{
					// Deletion goes straight to the bound cache service, or otherwise out as a
					// DELETE intent.
					final AudioItem playlistItem = playlist.getItem(menuId);
					if (playlistItem != null)
					{
						Intent intent = null;
						if (cacheService == null)
						{
							intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								com.galravik.unitedstatesradio.AudioCacheService.class);
							intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", playlistItem.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteItem(playlistItem.uri);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Asks the user to grant write-settings access, keeping rqst and the track index pending. OK
	 * opens the system screen for this package with REQUEST_SETTINGS_PERMISSION. onActivityResult
	 * then checks access again and continues with setSoundWithPermission. Any other outcome clears
	 * the pending request.
	 */
	private void requestSettingsPermission(final int rqst, final int soundType)
	{
		pendingRequestCode = rqst;
		pendingSoundType = soundType;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new android.content.DialogInterface.OnClickListener()
			{
				public void onClick(android.content.DialogInterface dialog, final int which)
				{
					switch (which)
					{
					case android.content.DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
						startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
						break;
					}

					case android.content.DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					}

					default:
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					}
					}
				}
			},
			new android.content.DialogInterface.OnCancelListener()
			{
				public void onCancel(android.content.DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
			});
	}

	/**
	 * Installs the adapter on first use, or hands the current playlist to the existing one, then
	 * restores the saved scroll position. It tries auto-play only when both a playlist and the
	 * service are present.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as item-click and context-menu listener, which routes taps and
			// menus to the two a methods.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97268));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays
			// and autoPlayIndex becomes -1. If the service is paused on this same playlist,
			// nothing plays, but the index is still used up.
			if (autoPlayIndex >= 0)
			{
				final boolean invokePlay = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !invokePlay))
				{
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			}
			else
			{
				if (!autoPlayOnStart)
				{
					return;
				}
				final boolean invokePlay = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !invokePlay))
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			// The service runs in our own process, so its binder gives direct access to it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// The time text starts blinking at once if the service is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. If the service already holds the same
				// playlist, its instance replaces the local one so the current index and state
				// stay shared, and the adapter is pointed at it. A different, non-empty playlist
				// in the service is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setResumePending(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// As in refreshList, auto-play starts only when the service is stopped, or is paused
				// on a different playlist. An explicit AutoPlayTrack index wins over
				// autoPlayOnStart, and each runs at most once.
				final boolean invokePlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayIndex >= 0)
				{
					if (invokePlay)
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (invokePlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference.
		public void onServiceDisconnected(final ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * The shared cache file is selected before mergeAndDelete is given this screen's own cache
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio97268_cache.dat");
		}

		public void onServiceDisconnected(final ComponentName className)
		{
			// cacheService keeps its reference; only the bound flag and cacheSession are cleared.
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. Callers that stop the
	 * controller set the view VISIBLE themselves, so it does not stay hidden halfway through a
	 * blink.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				final int visibilityState;
				if (blinkVisible)
				{
					visibilityState = android.view.View.VISIBLE;
				}
				else
				{
					visibilityState = android.view.View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibilityState);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Finds the view lazily; the text is dropped when the layout has no time view.
	 */
	private void setTimeText(final String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}


	/**
	 * Applies AudioService broadcasts to the controls, title and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing this screen's playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the pause button as if playing, stops any blink, and sets
					// progress to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(android.view.View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					}

					// Stopped clears progress and shows the play button. It blanks the title
					// unless the title already reads no_track.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(android.view.View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					// updatePlaybackUi here also restarts the one-second progress updater.
					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(android.view.View.VISIBLE);
						}

						break;
					}

					// Paused blinks the time text until another state stops it.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkController != null)
						{
							blinkController.start();
						}

						break;
					}

					default:
						break;
				}

				// Rows are redrawn after each state change, so the adapter can show the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// SEEK_POSITION goes to the seek bar when it has been found, and is formatted into
				// the time text in both cases.
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and the title is not already no_track, which matches the Stopped branch.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& (statusText != null && !statusText.equals(getString(R.string.no_track))))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text; a missing message leaves it as it was.
				final String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// PURPOSE:  Updates the UI according to the current playback state from AudioService.
	private void updatePlaybackUi()
	{
		// Does nothing unless this playlist is playing. With a loaded track it sets the title, but
		// only when the title view was cleared, and shows the position, or 0:00 for -1. While
		// playing, it reschedules progressUpdater one second out; removing it first keeps a single
		// pending copy.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isTrackLoaded())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				setTimeText((position != -1 ? TimeFormatter.format(position) : "0:00"));
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Polls the service position once a second while playing and reschedules itself; a position of
	 * -1 shows 0:00. The chain ends when the service no longer reports playing, and onStop removes
	 * it from both host views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		// Save the expanded playlist
		final Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.action.SAVE", null, this, Radio97268_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97268_playlist.json");
		Radio97268_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAgeMillis travels as MAX_AGE_MILLISECS. Callers pass 86400000, which is 24 × 60 × 60 ×
	 * 1000 ms or one day, or 0. PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and
	 * expands on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		// Load the saved playlist if it has not expired
		final Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.action.LOAD", null, this, Radio97268_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97268_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A playlist built without tracks, carrying this screen's url, id and modes, is placed in the
	 * manager first. The intent then names the four resource arrays to expand and asks for a save
	 * afterwards. Refresh progress starts here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		// Have the playlist manager expand the playlist and save it afterwards
		final Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97268_PlaylistManager.class);
		final  Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.url = "Radio97268/radio_playlist_468636_504518_97268";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio97268_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97268_track_files);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97268_track_titles);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97268_track_descriptions);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97268_track_types);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97268_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. If the service holds a playlist
		// that is neither identical to the activity's nor the same playlist as newPlaylist, the
		// service keeps its own and nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkInitialized();
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is kept if it still points at the service's
					// current item. Otherwise the item is searched for in newPlaylist, first as an
					// item and then by uri. Example: the service's index no longer matches its
					// item, and that item sits at 6 in the new list, so 6 becomes current.
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied onto the new list before the service
				// receives it.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// PURPOSE:  Receives playlist status broadcasts from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to the manager's status broadcasts by adopting loaded or expanded playlists,
		 * starting an expansion when loading fails, and ending refresh progress.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: true when the service exists and
				// either has no playlist or has the same playlist as the old local one.
				final boolean invokePlay = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat is kept from the previous playlist
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Shuffle comes from the stored preference, or from the old playlist's mode when
				// none is stored.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Attempt to get the loaded playlist
				final Playlist localPlaylist = Radio97268_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null)
				{
					// Apply the playlist to the activity
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// refreshList may auto-play. The save right after writes the adopted playlist,
					// with its modes, back through the manager.
					refreshList();
					savePlaylist();

					if (invokePlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Use the service playback state to set the blink state
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
			}
			else if ("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so the resource arrays are expanded instead.
				expandPlaylist();
			}
			else if ("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean invokePlay = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat is kept from the previous playlist
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Attempt to get the expanded playlist
				final Playlist localPlaylist = Radio97268_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null)
				{
					// Apply the playlist to the activity
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No save here, because the expand request already asked for
					// SAVE_AFTER_EXPANDING.
					syncServicePlaylist(playlist);

					refreshList();

					if (invokePlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops even when the manager returned no playlist.
				stopRefreshing();
			}
			else if ("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing
			}
			else if ("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusName = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only ERROR_EXPANDING is acted on, by ending refresh progress.
					switch (status)
					{
					case ERROR_EXPANDING:
					{
						stopRefreshing();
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
	 * Both ringtone-service actions are received, but nothing is done with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing
			}
			else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasCellService()
	{
		final TelephonyManager mgr = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * statusText is updated even when no title view exists, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		final String dirType = Environment.MEDIA_MOUNTED;
		String rootDir = Environment.getExternalStorageState();

		if (!dirType.equals(rootDir))
		{
			return false;
		}
		return true;
	}

	private void startRefreshing()
	{
		// Set the refresh action into progress, or remember to do so once the menu exists
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing startProgressWhenReady keeps a later onCreateOptionsMenu from showing progress
	 * again.
	 */
	private void stopRefreshing()
	{
		// Cancel the refresh action
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Id 3 is the indeterminate progress dialog shown while info is fetched, id 2 the track info
	 * dialog; other ids go to the superclass.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
		{
			final ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
			{
				public void onCancel(android.content.DialogInterface dialog)
				{
					// Cancelling only acts while a task runs. The task is cancelled and the dialog
					// removed, so the next request builds a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = d;
			break;
		}

		case 2:
		{
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(android.content.DialogInterface dialog, final int which)
						{
							// OK and cancel both clear showingTrackInfo, so a recreated activity
							// does not show the dialog again.
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(
					new android.content.DialogInterface.OnCancelListener()
					{
						public void onCancel(android.content.DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
				.create();
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog d)
	{
		// Dialog 2 is filled from the trackInfo fields each time it is shown, so its content comes
		// from the last fetch or from the saved state. Dialog 3 starts the fetch for
		// pendingTrackInfoItem.
		super.onPrepareDialog(id, d);

		switch (id)
		{
		case 2:
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText;

					titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// A null or empty title shows track_has_no_title.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					}

					View artistHeading;
					View artistLine;
					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, shoutcast, description) shows its
					// heading, divider line and text only when its value is non-empty, and hides
					// all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(android.view.View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(android.view.View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(android.view.View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(android.view.View.GONE);
						}
					}

					View albumHeading;
					View albumLine;
					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(android.view.View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(android.view.View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(android.view.View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(android.view.View.GONE);
						}
					}

					View yearHeading;
					View yearLine;
					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(android.view.View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(android.view.View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(android.view.View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(android.view.View.GONE);
						}
					}

					View shoutcastHeading;
					View shoutcastLine;
					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(android.view.View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(android.view.View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(android.view.View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(android.view.View.GONE);
						}
					}

					View descriptionHeading;
					View descriptionLine;
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(android.view.View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(android.view.View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(android.view.View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out,
							// where the saved offset can be reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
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
						{
							descriptionHeading.setVisibility(android.view.View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(android.view.View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(android.view.View.GONE);
						}
					}
				}
			}
			break;
		}

		case 3:
		{
			// Snapshot of the pending item; the callbacks below capture it, so later changes to
			// the field do not affect them.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					// A stream whose last fetch failed, meaning its uri equals lastBadHtml, skips
					// the network and is shown at once with empty metadata.
					if (hasNewHtml(trackItem.uri))
					{
						// Get the stream metadata from the stream URL
						pendingTrackInfoItem = trackItem;
						final StreamInfoListener callback = new StreamInfoListener()
						{
							@Override
							public void infoReady(final StreamMetadata metadata)
							{
								// StreamMetadata.empty() is compared by reference and marks a
								// failed fetch.
								if (metadata != StreamMetadata.empty())
									streamInfoReady(metadata);
								else
									streamInfoFailed();
							}

							public void streamInfoReady(final StreamMetadata metadata)
							{
								showTrackInfo(trackItem, metadata);
							}

							public void streamInfoFailed()
							{
								// Recording the uri makes the next request for this stream skip
								// the fetch.
								lastBadHtml = trackItem.uri;
								showTrackInfo(trackItem, StreamMetadata.empty());
							}
						};
						final StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{ trackItem.uri });
						break;
					}
					showTrackInfo(trackItem, StreamMetadata.empty());
					break;
				}

				pendingTrackInfoItem = trackItem;
				// For files, tags come from AssetInfoTask or UrlInfoTask. A null tag set falls
				// back to the basic item info through showTrackInfo.
				final UrlInfoListener callback = new UrlInfoListener()
				{
					@Override
					public void infoReady(final AudioTags tags)
					{
						if (tags != null)
							trackInfoReady(tags.title, tags.album, tags.artist, tags.year);
						else
							trackInfoFailed();
					}

					public void trackInfoReady(final String title, final String album, final String artist, final String year)
					{
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// The dialog changes are posted to handler instead of being made inside
						// the callback.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								// An empty or missing tag title falls back to the playlist title;
								// the description always comes from the item.
								trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = trackItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}

					public void trackInfoFailed()
					{
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				};

				if (trackItem.isAsset())
				{
					final AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						// Prepackaged audio files are placed in the playlist folder, which is prepended here
						final String fromFile = trackItem.uri;
						final String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3";
						// with a null or empty folder, the uri is used as it is.
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fromFile : fromFile;
						// Extract the track info in a background task
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
					}
					catch (final IOException e)
					{
						// If the asset cannot be opened, the task is dropped and basic info is
						// shown instead.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(trackItem, StreamMetadata.empty());
								}
							});
						}
					}
				} // Local file
				else
				{
					final UrlInfoTask urlTask = new UrlInfoTask(callback);
					trackInfoTask = urlTask;
					urlTask.execute(new String[]{ trackItem.uri });
				} // HTTP stream
			}
			else if (handler != null)
			{
				// With no pending item, the progress dialog is simply removed.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
		} // switch (id)
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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
	 * True for any non-null uri other than the last one that failed.
	 */
	private boolean hasNewHtml(final String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty file name, then checks whether the file at the
	 * service's item path exists.
	 */
	private boolean isCachedFileAvailable(final String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Clears the fetch state at once, then, on the handler, removes the progress dialog and fills
	 * the dialog fields. Example: item title "S" with song title "Song" gives "S", two line
	 * separators, then "Song"; an empty song title leaves just "S". A non-zero status picks the
	 * online text. Artist, album and year are set empty on both paths.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						final String sep = System.getProperty("line.separator");
						// Show the station and song on two lines
						trackInfoTitle = (metadata.getSongTitle().length()>0
							? item.title + sep + sep
							+ metadata.getSongTitle()
							: item.title);
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ sep + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the local and the service playlist and stores its name under
	 * PLAYLIST_MODE, where getPlaylistMode reads it first. A non-empty message is shown as a
	 * toast; null stays silent, as the options-menu callers pass.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		final Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, while the local playlist's field is set directly.
	 * The name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the current toast
	 * instead of creating another.
	 */
	private void showToast(final String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType)
	{
		final String name;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			throw new java.lang.IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * With title "T", album "A" and year "Y" the result is "T (A, Y)". A sharable url is appended
	 * after a space. Without a title the uri alone is used. The text is wrapped in the
	 * listening_to string; with neither title nor uri the result is empty.
	 */
	private String buildListeningText(final AudioItem item)
	{
		String info = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				final boolean hasAlbum = (item.album != null && item.album.length() > 0);
				final boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				final boolean hasYear = (item.year != null && item.year.length() > 0);
				// Example: artist "B" and year "Y" without an album give "T (B, Y)"; a title alone
				// gives just "T".
				if (hasAlbum || hasArtist || hasYear)
				{
					info = item.title + " (";
					if (hasAlbum)
					{
						info += item.album;
						if (hasArtist)
						{
							info += ", " + item.artist;
						}
						if (hasYear)
						{
							info += ", " + item.year;
						}
					}
					else if (hasArtist)
					{
						info += item.artist;
						if (hasYear)
						{
							info += ", " + item.year;
						}
					}
					else if (hasYear)
					{
						info += item.year;
					}
					info += ")";
				}
				else
				{
					info = item.title;
				}

				// Append the item's URL when it may be shared
				if (item.hasShareableUri())
				{
					if (info.length() > 0)
					{
						info += " ";
					}
					info += item.uri;
				}
			}
			else
			{
				// Without a title, the uri is used whether or not it is shareable.
				if (item.uri != null && item.uri.length() > 0)
				{
					info = item.uri;
				}
			}
		}

		// Create a presentation string for user share dialog
		return info.length() > 0 ? getString(R.string.listening_to, info) : "";
	}

	/**
	 * Private preferences file shared by getPlaylistMode, setPlaylistMode and setRepeatMode.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins. Without one, the local playlist's mode is used, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getAudioPrefs();
		final String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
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

	/**
	 * Scrolls to the listIndex saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListScroll()
	{
		final android.content.SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
		if (activityPrefs != null)
		{
			final int listIndex = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when the layout manager reports -1 for none, plus
	 * the playlist's playback state and current index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1)
			{
				firstVisibleIndex = 0;
			}

			final SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
			if (activityPrefs != null)
			{
				final SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);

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
	 * The same click listener serves OK and Cancel and tells them apart by the button value it
	 * receives.
	 */
	private void showPermissionDialog(final String message, final android.content.DialogInterface.OnClickListener onClickListener, final android.content.DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Make sure the current list index and state is saved
		saveListState();

		// Note that the user is no longer actually retaining the instance
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The running info task is cancelled and the pending item dropped. The service reference is
	 * cleared before the superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		// Terminate track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Clear any pending track info request
		pendingTrackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set the retaining flag, which will get cleared in onPause()
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror the reads in onCreate. The scroll offset is taken live from the dialog only
	 * while it shows; otherwise no offset is written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle toSave)
	{
		super.onSaveInstanceState(toSave);
		if (pendingTrackInfoItem != null)
		{
			toSave.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		toSave.putString("LastBad7Html", lastBadHtml);
		toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		toSave.putString("TrackInfoTitle", trackInfoTitle);
		toSave.putString("TrackInfoAlbum", trackInfoAlbum);
		toSave.putString("TrackInfoArtist", trackInfoArtist);
		toSave.putString("TrackInfoYear", trackInfoYear);
		toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
		toSave.putString("TrackInfoDescription", trackInfoDescription);
		toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		toSave.putBoolean("NeedRefreshAction", needRefreshAction);
		toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
		toSave.putString("StatusText", statusText);
	}

	/**
	 * The share item is pinned to the action bar or removed, depending on shareVisible.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A refresh that began before the
		// menu existed shows its progress now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * handled gates each case, so a fall-through runs nothing more. Stop has no break: it falls
	 * into share with handled already true and reaches share's break. Items left unhandled,
	 * including the shuffle cases and repeat cases without a playlist, go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (!handled)
			{
				handled = true;

				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

		case R.id.share:
			if (!handled)
			{
				handled = true;

				// Share text is the service's now-playing text plus a shareable uri when a track
				// is loaded. Otherwise it is the current playlist item through buildListeningText,
				// and with neither it is an invitation naming the station.
				String info = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						info = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (info.length() > 0)
						{
							info += " ";
						}
						info += item2.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						final AudioItem tappedItem = playlist.getCurrentItem();
						info = buildListeningText(tappedItem);
					}
				}
				if (info.length() == 0)
				{
					// Share an invitation to listen along with the station name
					info = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
				}

				final android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
				startActivity(intent);
			}
			break;

		case R.id.refresh:
			if (!handled)
			{
				handled = true;

				// The scroll position is saved before the playlist is rebuilt.
				saveListState();

				expandPlaylist();

				final String eventPrefix = getEventPrefix();
				final String activityTitle = getActivityTitleForAnalytics();
			}
			break;

		case R.id.shuffle_mode_on:
			if (!handled)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

		case R.id.shuffle_mode_off:
			if (!handled)
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

		case R.id.goto_current_track:
			if (!handled)
			{
				final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (!handled)
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

		case R.id.repeat_mode_single:
			if (!handled)
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

		case R.id.repeat_mode_all:
			if (!handled)
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

		default:
			break;
		}

		if (handled)
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}



	// Called when returning from the write-settings screen
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{

		case REQUEST_SETTINGS_PERMISSION:
			if (canWriteSettings())
			{
				// The pending request survives the trip to the settings screen and resumes here;
				// setSoundWithPermission may still ask for storage permission.
				if (pendingRequestCode != -1 && pendingSoundType != -1)
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
			}
			else
			{
				 pendingRequestCode = -1;
				 pendingSoundType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code matches the REQUEST_SET_* code that setSoundWithPermission used, and
	 * pendingSoundType holds the track index. Denial or an empty result only clears the pending
	 * fields, and so does any other code after the superclass handles it.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Example: if the manager last reported SAVED, the saved copy is loaded again when at most a
	 * day old. EXPANDED starts a new expansion, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refresh the playlist according to the playlist manager's last status
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio97268_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * Binding and each receiver are guarded by flags or null checks, so a repeated onStart without
	 * onStop does not bind or register twice. The final updatePlaybackUi works with whatever
	 * service reference is already held.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97268.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Expandable playlists are saved unless the manager is already saving or expanding. Unbinding
	 * also covers a bind still in flight. Receivers are unregistered and nulled so onStart
	 * registers fresh ones. progressUpdater is removed from both host views so no update runs
	 * while stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio97268_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		seekBar = null;
		// Ending refresh progress here also clears startProgressWhenReady.
		stopRefreshing();
	}

	/**
	 * Shows pause instead of play only when playing is true and this screen's playlist is the one
	 * playing; otherwise play is shown.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		final boolean playPause = playing && isPlayingThisPlaylist();

		// Update the user interface as indicated
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playPause)
			{
				playButton.setVisibility(android.view.View.GONE);
			}
			else
			{
				 playButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playPause)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					final String eventPrefix = getEventPrefix();
					final String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause the audioService player
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// Stop the audioService player
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While this playlist is playing, the service moves between tracks. Otherwise only
				// the local cursor moves, and the list is redrawn to show it; next works the same
				// way.
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
					}
					else
					{
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
					}
					else
					{
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle the shuffle mode
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle the repeat mode
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				// Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; without a playlist
				// the mode counts as OFF.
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

	// Brings the cache states of the playlist's items in line with the files on storage and the playback state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Screen whose playlist, audio service and cache service the task reads and updates.
		 */
		Radio97268 activity;

		/**
		 * Returns whether any cache entry changed; without a playlist or a bound cache service it
		 * returns false. With the audio service bound, each item's entry is checked. A cached flag
		 * is cleared when storageAvailable (from NetworkState) is false or the file is gone. A
		 * DOWNLOADED entry without the flag gets it when the file exists, or goes back to NONE.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				final boolean storageAvailable = NetworkState.isAvailable();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							final String uri = playlistItem.uri;
							final boolean isCurrent = playlistItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when downloads are allowed. A
								// PLAYING or STREAMING entry that is not the item being played
								// becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
									{
										activity.cacheService.download(playlistItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item being played is then marked STREAMING, PLAYING or PAUSED,
							// following the service.
							if (playingThisPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the cached flag and DOWNLOADED entries are
					// reconciled. Entries needing no change are skipped with continue, so changed
					// stays as it was.
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							final String uri = playlistItem.uri;
							if (activity.cacheService.hasItem(uri))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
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

		/**
		 * Redraws the list only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
