/*
 * Shows one radio station's playlist in a list and drives playback through a bound AudioService,
 * with an AudioCacheService bound for downloads and cached copies. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load or expand
 * it, and the result comes back as a local broadcast. onStart binds the player service and
 * registers three local receivers, and onStop saves the playlist and undoes both. When the player
 * connects, the two playlists are reconciled and one track may start automatically. Clicks and
 * context-menu choices become intents for the player or cache service. The track-info flow opens
 * progress dialog 3, whose preparation starts a fetch; the fetch result fills the info fields and
 * opens dialog 2.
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

public class Radio97286 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * 24 × 60 × 60 × 1000 = 86400000. This is the maximum age passed when loading the saved
	 * playlist file; onCreate passes 0 instead while a track-info dialog is being restored.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound assignment.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Name of the private preferences file that holds PLAYLIST_MODE and REPEAT_MODE, read through
	 * getAppPreferences.
	 */
	private static final String SETTINGS_FILENAME = "com.galravik.unitedstatesradio.AudioActivity";

	/**
	 * Static, so one checker serves every instance. isParentReachable asks it whether the
	 * "material" theme is enabled.
	 */
	private static AndromoActivity.MaterialChecker parentReachability = new AndromoActivity.MaterialChecker();

	/**
	 * Created when the activity is constructed, so its posts run on that thread's looper.
	 * showTrackInfo and the failure runnables use it to do their dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The list being shown. It is replaced by the service's copy when both describe the same
	 * playlist, and by the manager's copy after a load or expansion.
	 */
	private Playlist playlist;

	/**
	 * -1 until onCreate fills in the default station id. Share text falls back to this station's
	 * name.
	 */
	int stationId = -1;

	/**
	 * Set by playerConnection. It is kept after a disconnect and cleared in onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared on unbind, so that onStart does not issue a
	 * second bind while one is still in flight.
	 */
	private boolean bindPending = false;

	private AudioCacheService cacheService;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	private boolean cacheBound;

	/**
	 * Every receiver is registered and unregistered through this manager; a null receiver field
	 * means it is not currently registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private PlaylistCacheTask cacheTask;

	private static boolean enabled = true;
	/**
	 * True when the playlist comes from the manager service instead of resource arrays. It
	 * survives recreation, decides whether onStop saves the file, and decides whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed once the
	 * first automatic play decision has been made.
	 */
	private boolean autoStart;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action in the options menu. It stays null until the menu is built with that
	 * item, or when the item has been removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * needRefresh keeps the refresh item in the menu. progressPending records a spinner request
	 * made before the menu existed, and onCreateOptionsMenu applies it.
	 */
	private boolean needRefresh;
	private boolean progressPending;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Looked up lazily when a Stopped state arrives, and reset to null in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	/**
	 * Last text given to the title view. It is kept in the saved state and compared with the
	 * no_track string before the title is cleared.
	 */
	private String statusText;

	/**
	 * permissionRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingTrackIndex
	 * the playlist position waiting on a permission. -1 in both means nothing is pending, and
	 * every outcome resets them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * A single Toast is reused, so rapid messages replace each other instead of queuing.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * These start at a fixed default and are overwritten by applyToolbarColors.
	 */
	private int toolbarTextColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * These flags gate the context-menu entries and their handlers. With these initial values,
	 * share is the only one of the four that is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * True while dialog 2 should show track info. It is saved across recreation and cleared by the
	 * dialog's OK or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so that a fetch
	 * interrupted by recreation counts as still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The info fields below hold exactly what dialog 2 displays. Either fetch path fills them
	 * before showDialog(2), and they are saved in the state bundle.
	 */
	String infoTitle;
	String infoShoutcast;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoDescription;
	/**
	 * Scroll offset of the info dialog, captured on save and replayed after the dialog is laid
	 * out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The running fetch, cancelled from the progress dialog's cancel and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose metadata fetch failed, so that isNewHtml skips refetching it.
	 * It is volatile because listener callbacks may write it from another thread.
	 */
	volatile String lastBadHtml;

	/**
	 * The visibility the next blink tick will apply; each tick flips it.
	 */
	private boolean blinkState = false;
	// Toggles the elapsed time view on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * rotation is the display rotation captured in onCreate. autoPlayTrack is the AutoPlayTrack
	 * extra from a fresh launch, with -1 meaning none.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Runs when the player service binds. It reconciles the activity's playlist with the service's
	 * and makes the one-time auto-play decision.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries the service instance, which becomes the activity's handle for
			// direct calls.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// The progress UI is refreshed first so that title, time and buttons reflect a track
			// that is already playing.
			updateProgressUi();

			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				if(blinker != null)
					blinker.start();

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist simply adopts this one. When the service already
				// holds the same playlist, the activity adopts the service's copy, so its current
				// index and state match what is actually playing, and the adapter shows that copy.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				else
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePending(false);

						PlaylistAdapter adptr = (PlaylistAdapter)recyclerView.getAdapter();
						if(adptr != null)
							adptr.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play never interrupts playback. It starts only when the service is stopped,
				// or paused on a different playlist. For example, with autoPlayTrack 2 and the
				// service playing this playlist, nothing starts, yet the flags are still cleared
				// so a later rebind does not retry.
				if(autoPlayTrack >= 0)
				{
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStart = false;
				}
				else if(autoStart)
				{
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					autoStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag drops; audioService is left in place until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service. Nothing in this activity calls bindService with it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected before the activity-specific file is given to
			// mergeAndDelete, so the merge has a selected target.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio97286_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Polls the playback position once a second. It reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop without any explicit removal.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means none is available, and the time then reads 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The runnable reposts on whichever view exists; onStop removes it from both.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if(audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds "Title (Album, Artist, Year) uri", leaving out empty parts. For example, title
	 * "Song", no album and artist "Band" give "Song (Band)". With no title only the uri is used.
	 * The uri is appended only when the item has a shareable uri. A null item, or one with neither
	 * title nor uri, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem ai)
	{
		String nowPlaying = "";
		String title, album, artist, shoutcast;

		if(ai != null)
		{
			title = ai.title;
			album = ai.album;
			artist = ai.artist;
			shoutcast = ai.year;

			if(title != null && title.length() > 0)
			{
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				if(hasAlbum || hasArtist || hasShoutcast)
				{
					title += " (";
					if(hasAlbum)
					{
						title += album;
						if(hasArtist)
							title += ", " + artist;

						if(hasShoutcast)
							title += ", " + shoutcast;
					}
					else if(hasArtist)
					{
						title += artist;

						if(hasShoutcast)
							title += ", " + shoutcast;
					}
					else if(hasShoutcast)
						title += shoutcast;
					title += ")";
				}

				nowPlaying = title;

				if(ai.hasShareableUri())
				{
					if(nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += ai.uri;
				}
			}
			else if(ai.uri != null && ai.uri.length() > 0)
				nowPlaying = ai.uri;
		}

		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * The type and index are stored first because the permission answer arrives later, in
	 * onRequestPermissionsResult or a dialog callback. Without storage permission, a rationale
	 * dialog or a direct request is used, with the type as the request code.
	 */
	private void setSoundWithPermission(int type, int position)
	{
		permissionRequestCode = type;
		pendingTrackIndex = position;

		// If permission is already granted, the sound is set at once and the pending values are
		// cleared.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
								// The stored type is reused as the request code, so
								// onRequestPermissionsResult can tell which sound was being set.
								ActivityCompat.requestPermissions(Radio97286.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
			switch(type)
			{
				case 1:
					setSoundFromItem(position, 1);
					break;
				case 2:
					setSoundFromItem(position, 2);
					break;
				case 3:
					setSoundFromItem(position, 4);
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this activity's saved JSON file. The age limit is
	 * passed along, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long expiresInMilliseconds)
	{
		Intent expandIntent = new Intent("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.action.LOAD", null, this, Radio97286_PlaylistManager.class);
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97286_playlist.json");
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresInMilliseconds);
		startService(expandIntent);
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item. It closes the dialog and
	 * reports the failure.
	 */
	class NoTrackSelected implements Runnable
	{
		NoTrackSelected()
		{
			super();
		}

		@Override
		public void run()
		{
			removeDialog(3);
			Toast.makeText(Radio97286.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives the result of a stream metadata fetch. A null result is shown as empty metadata. A
	 * failure (StreamInfoTask hands StreamMetadata.empty()) records the stream's uri so later
	 * requests for the same uri skip the fetch.
	 */
	class StreamInfoListener implements com.galravik.unitedstatesradio.StreamInfoListener
	{
		private AudioItem item;

		StreamInfoListener(AudioItem item)
		{
			super();
			this.item = item;
		}

		@Override
		public void infoReady(StreamMetadata value)
		{
			// A null result shows empty metadata without recording the uri. Only the empty marker
			// goes through onError and marks the uri as failed.
			if(value == null)
				showTrackInfo(item, StreamMetadata.empty());
			else if(value == StreamMetadata.empty())
				onError(null);
			else
				showTrackInfo(item, (StreamMetadata)value);
		}

		public void onError(Throwable e)
		{
			// Once recorded, the next info request for this uri skips the fetch and shows the
			// item's own title and description.
			lastBadHtml = item.uri;
			showTrackInfo(item, StreamMetadata.empty());
		}

		public void onProgress(int n)
		{}
	}

	/**
	 * Receives file or asset metadata. Both callbacks hop to the UI thread because they open and
	 * close dialogs. The title is the tags' own, or the item's when they have none; a null result
	 * leaves artist, album and year empty.
	 */
	class TrackInfoListener implements UrlInfoListener
	{
		private AudioItem item;

		TrackInfoListener(AudioItem item)
		{
			super();
			this.item = item;
		}

		@Override
		public void infoReady(final AudioTags value)
		{
			// Both callbacks hop to the UI thread, so the task may call them from any thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AudioTags md = value;

					trackInfoTask = null;
					pendingItem = null;
					removeDialog(3);

					// For example, tags with an empty title and an item titled "Morning Show" give
					// infoTitle "Morning Show".
					infoTitle = (md != null && md.title.length() > 0) ? md.title : item.title;
					infoArtist = md != null ? md.artist : "";
					infoAlbum = md != null ? md.album : "";
					infoYear = md != null ? md.year : "";
					// File tags carry no stream statistics, so that section is blank.
					infoShoutcast = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}

		public void onError(final Throwable e)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					showingTrackInfo = false;
					// An exception without a message is shown by its class name, so the toast is
					// never blank.
					if(e.getMessage() == null)
						Toast.makeText(Radio97286.this, e.getClass().getName(), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(Radio97286.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void onProgress(int n)
		{}
	}

	/**
	 * Posted when an asset cannot be opened for its tags. It closes the progress dialog and shows
	 * the generic error.
	 */
	class AssetLoadFailed implements Runnable
	{
		private AudioItem item;

		AssetLoadFailed(AudioItem item)
		{
			super();
			this.item = item;
		}

		@Override
		public void run()
		{
			removeDialog(3);
			Toast.makeText(Radio97286.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the info text for a live stream and opens dialog 2. The task references are cleared
	 * on the calling thread, while the dialog work is posted through the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String shoutcast;
					StringBuilder sb;
					String eol;

					removeDialog(3);

					// Empty metadata, the empty marker included, falls back to the item's own
					// title with no statistics.
					if(metadata != null && metadata != StreamMetadata.empty())
					{
						eol = System.getProperty("line.separator");

						// With item title "Jazz One" and song "Blue Train", the title becomes
						// "Jazz One", a blank line, then "Blue Train".
						if(metadata.getSongTitle().length() > 0)
							infoTitle = item.title + eol + eol + metadata.getSongTitle();
						else
							infoTitle = item.title;

						sb = new StringBuilder();
						// A nonzero status reads as online, and zero reads as offline.
						sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(eol);
						sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
						sb.append(eol);
						sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
						sb.append(eol);
						sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
						sb.append(eol);
						sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
						shoutcast = sb.toString();
					}
					else
					{
						infoTitle = item.title;
						shoutcast = "";
					}

					infoShoutcast = shoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void clearPendingInfo()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Shows the updated info fields from their top.
	 */
	void updateInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the info dialog, so the next show builds it anew.
	 */
	void refreshInfoDialog()
	{
		removeDialog(2);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object. It then persists the enum name so getPlaybackOrder can restore it with valueOf;
	 * commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		Playlist servicePlaylist;

		if(playlist != null)
			playlist.shuffleMode = mode;

		servicePlaylist = null;

		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		settings = getAppPreferences();
		if(settings != null)
		{
			editor = settings.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The repeat mode goes through the service's setter and onto the local playlist, and is
	 * persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		if(audioService != null)
			audioService.setRepeatMode(mode);

		if(playlist != null)
			playlist.repeatMode = mode;

		settings = getAppPreferences();
		if(settings != null)
		{
			editor = settings.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * True for any non-null uri other than the last failed one. Only one failure is remembered, so
	 * a second failing stream replaces the first.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty name. The path comes from the cache service
	 * and is then checked on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The same click listener serves both buttons, so each caller switches on the button that was
	 * pressed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Play and pause are shown alternately. Pause shows only while this activity's playlist is the
	 * one playing; if the service is playing another playlist, play stays visible.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean playingPlaylist = isPlaying && isPlayingPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Used on API levels where writing system settings needs user approval. The positive button
	 * opens the system screen for this package, and onActivityResult resumes with the stored type
	 * and index.
	 */
	private void requestWriteSettings(final int type, int position)
	{
		permissionRequestCode = type;
		pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached. If the layout lacks it, the call does nothing.
	 */
	private void setTimeText(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * A textColor of -1 means "derive it from the toolbar theme". The accent color is taken from
	 * the same theme, falling back to the text color. The result tints the transport icons and
	 * colors the title and time texts.
	 */
	private void applyToolbarColors(int textColor)
	{
		int toolbarTheme;
		ImageView playImage;
		ImageView pauseImage;
		ImageView stopImage;
		TextView titleView;
		TextView timeView;

		if(textColor == -1)
		{
			toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
				toolbarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
		}
		else
			toolbarTextColor = textColor;

		// The accent defaults to the text color when the theme has no toolbar theme.
		accentColor = toolbarTextColor;

		toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), toolbarTextColor);

		playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
			pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(toolbarTextColor);

		timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setTextColor(toolbarTextColor);

		stopImage = (ImageView)findViewById(R.id.stop);
		if(stopImage != null)
			stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ringerType is 1, 2 or 4. The checks run in order: storage, then playlist, item, live stream,
	 * and telephony (ringtone only). Any failure shows a toast; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setSoundFromItem(int position, int ringerType)
	{
		Intent intent;
		AudioItem ai;

		if(isStorageMounted())
		{
			if(playlist != null)
			{
				ai = null;

				if(playlist.isValidIndex(position))
					ai = playlist.getItem(position);

				if(ai != null)
				{
					// A live stream has no file to assign, so it is refused.
					if(ai.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringerType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if(!hasTelephony() && ringerType == 1)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringerType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringerType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * statusText is recorded even when the view is missing, so the text survives into the saved
	 * state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Sets the local current index, then takes the item from the adapter. If the adapter or the
	 * service is missing, only the index changes. Otherwise the service receives this playlist and
	 * a play intent carrying the track index.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adptr = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;

		if(adptr != null)
			item = (AudioItem)adptr.getItem(position);

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached view makes updateProgressUi refresh the title, because it sets
			// the title only when this view is null.
			trackTitleView = null;

			// If the service is not yet bound, the play intent is also used to bind it; the
			// connection callback then updates the UI.
			if(!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateProgressUi();
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Maps the ringer types 1, 2 and 4 to display names. Any other value throws, and
	 * setSoundFromItem only passes these three.
	 */
	private String soundTypeName(int ringerMode)
	{
		int id;

		switch(ringerMode)
		{
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringerMode);
		}

		return getString(id);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	protected boolean isParentReachable()
	{
		return parentReachability.isThemeEnabled(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97286_activity_title);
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

	/**
	 * A primary color of -1 means no swatch color, and the controls keep their background. The
	 * predominant color then sets the text and icon tint, where -1 means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int predominantColor)
	{
		LinearLayout musicControls;

		if(primaryColor != -1)
		{
			toolbarColor = primaryColor;

			musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(predominantColor);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The order matters: controls are inflated before buttons are looked up, and the saved state
	 * is read before deciding whether to load the playlist or build it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean gettingTrackInfo;
		boolean fromNotification;
		Intent intent;
		ViewStub stub;
		Display display;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97286_activity_title);

		// The stub becomes the radio controls. With NO_ID as the inflated id, the inflated layout
		// keeps its own id, so R.id.music_controls refers to the layout.
		stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station id is filled in only if no id has been set yet.
		if(stationId == -1)
			stationId = StationInfo.getDefaultStationId(this);

		if(savedInstanceState != null)
		{
			// A pending item means a fetch was interrupted, so the restored state counts as
			// fetching track info.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				gettingTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed back into the title view.
			if(statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		intent = getIntent();
		if(intent != null)
		{
			// The auto-play index is honored only on first creation, so a rotation does not
			// replay.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		// Launches from a notification do not auto-start playback.
		autoStart = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file (a
		// maximum age of 0 while track info is pending); otherwise the playlist is built directly
		// from the resource arrays. When the manager is busy, its coming broadcast supplies the
		// playlist.
		if(!Radio97286_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97286_track_types, R.array.Radio97286_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MILLISECS : 0);
			}
			else
			{
				// The local playlist always starts with repeat off, and its shuffle order comes
				// from the saved preference.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.url = "Radio97286/radio_playlist_468636_504518_97286";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio97286_track_files, R.array.Radio97286_track_titles, R.array.Radio97286_track_descriptions, R.array.Radio97286_track_types);
				tracks.source = Playlist.Source.AUTOMATIC;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97286_track_types, R.array.Radio97286_track_files);
			// An expansion still in progress shows the refresh spinner, or defers it until the
			// menu exists.
			if(Radio97286_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();

		// -1 makes the text color come from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows fetch progress. Any other id falls through to
	 * the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progress;

		switch(id)
		{
			case 2:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets the pending
				// item, so nothing reopens the info dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its icon, or removed when sharing is off.
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when a refresh is possible. A spinner requested earlier is
		// applied now that the item exists.
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressPending)
				showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items the switch handles return true; everything else, including the shuffle cases that
	 * leave handled false, also goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent directIntent;
		int id = item.getItemId();
		String shareText;
		String nowPlaying;

		switch(id)
		{
			case R.id.refresh:
				// Refreshing saves the list position first, so the list can be restored after the
				// expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				shareText = "";
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus any shareable uri. Without a loaded track, the current
				// playlist item is used. If both are empty, the station name is used.
				if(audioService != null && audioService.isTrackLoaded())
				{
					nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, nowPlaying);
					AudioItem ai = audioService.getCurrentItem();
					if(ai != null && ai.hasShareableUri())
					{
						if(shareText.length() > 0)
							shareText += " ";
						shareText += ai.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
				directIntent = new Intent(Intent.ACTION_SEND);
				directIntent.setType("text/plain");
				directIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(directIntent);

				handled = true;
				break;
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each context entry uses the playlist position as its item id (see the menu builder), and
		// the group id picks the action.
		int index = item.getItemId();

		if(index != -1)
		{
			switch(item.getGroupId())
			{
				case 1:
					if(ringtoneEnabled)
					{
						// Setting a sound needs two approvals, in order: the write-settings
						// approval first, then storage permission inside setSoundWithPermission.
						if(canWriteSettings())
							setSoundWithPermission(1, index);
						else
							requestWriteSettings(1, index);
					}
					break;
				case 2:
					if(notificationEnabled)
					{
						if(canWriteSettings())
							setSoundWithPermission(2, index);
						else
							requestWriteSettings(2, index);
					}
					break;
				case 3:
					if(alarmEnabled)
					{
						if(canWriteSettings())
							setSoundWithPermission(3, index);
						else
							requestWriteSettings(3, index);
					}
					break;
				case 4:
					if(shareEnabled)
					{
						Intent intent = null;
						String shareText;
						String nowPlaying;

						if(playlist != null)
						{
							AudioItem ai = playlist.getItem(index);
							if(ai != null)
							{
								nowPlaying = buildNowPlayingText(ai);
								if(nowPlaying.length() == 0)
									shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
								else
									shareText = nowPlaying;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if(intent != null)
							startActivity(intent);
					}
					break;
				// Group 6 opens the progress dialog; onPrepareDialog then starts the info fetch
				// for the pending item.
				case 6:
					if(playlist != null)
					{
						AudioItem ai = playlist.getItem(index);

						if(ai != null)
						{
							pendingItem = ai;
							showDialog(3);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if(audioService != null && playlist != null)
					{
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service holds; otherwise they are ignored.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					if(audioService != null && playlist != null)
					{
						boolean updated = false;

						// Resetting progress rewinds the service when the row is the current
						// track, and zeroes the stored cache progress either way when the cache is
						// bound. The rows redraw only if something changed.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							audioService.resetPosition();
							updated = true;
							if(cacheService != null)
								cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(index), 0);
							updated = true;
						}

						if(updated)
						{
							RecyclerView.Adapter adptr = recyclerView.getAdapter();
							if(adptr != null)
								adptr.notifyDataSetChanged();
						}
					}
					break;
				case 11:
					if(playlist != null)
					{
						AudioItem ai = playlist.getItem(index);

						// Only downloadable, non-live items can be downloaded and played.
						if(ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
						{
							// Fresh request codes keep the two pending intents distinct from
							// earlier ones, because the platform reuses a PendingIntent whose
							// request code and intent match.
							int playType = IdGenerator.next();
							Playlist savedPlaylist = playlist;
							String playSource = ai.title;
							Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
							if(savedPlaylist != null)
								playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", savedPlaylist.id);
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97286_PlaylistManager.getActionPrefix());
							if(playSource != null && !playSource.isEmpty())
								playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", playSource);
							Intent loadIntent = Radio97286_PlaylistManager.createLoadIntent(this, "Radio97286_playlist.json");
							// The audio service receives a pending intent for loading this
							// activity's playlist file, alongside the playlist id and the manager
							// action prefix.
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, playType, playIntent, 0);
							if(playPendingIntent != null)
							{
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent starts it, carrying the same autoplay pending intent.
								if(cacheService != null)
								{
									cacheService.downloadItem(ai.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", ai.uri);
									downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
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
					if(playlist != null)
					{
						AudioItem ai = playlist.getItem(index);

						if(ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
						{
							// Without a bound cache, the download goes out as a service intent
							// with autoplay off.
							if(cacheService == null)
							{
								Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
								cacheService.download(ai.uri);
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if(playlist != null && cacheService != null)
					{
						AudioItem ai = playlist.getItem(index);

						if(ai != null)
							cacheService.cancelDownload(ai.uri);
					}
					break;
				case 19:
					if(playlist != null)
					{
						AudioItem ai = playlist.getItem(index);

						if(ai != null)
						{
							// Deletion falls back to a DELETE intent when the cache service is not
							// bound.
							if(cacheService == null)
							{
								Intent deleteIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", ai.uri);
								startService(deleteIntent);
							}
							else
								cacheService.deleteItem(ai.uri);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);

		// Every handled group, including ones skipped by their flag, reports the item as consumed.
		return true;
	}

	@Override
	public void onStart()
	{
		Intent startIntent;

		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind also starts the service with player type 3 through the START action.
		// bindPending blocks a duplicate bind before the connection arrives.
		if(!serviceBound && !bindPending)
		{
			bindPending = true;
			startIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so repeated onStart calls do
		// not register twice; onStop nulls the fields after unregistering.
		if(audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The UI is refreshed at once in case the service was already bound.
		updateProgressUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding.
		if(playlistExpandable && !Radio97286_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that is still pending, so a late connection is not leaked.
		if(serviceBound || bindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped and the progress loops removed, so no one-second tick runs while the
		// activity is stopped.
		trackTitleView = null;

		if(currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if(seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track-info fields and the menu flags. The dialog's scroll offset is captured only
	 * while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Coming back from stopped: an EXPANDED status re-runs expansion, and a SAVED status reloads
	 * the saved file with the one-day limit.
	 */
	@Override
	protected void onRestart()
	{
		PlaylistStatus status;

		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();
			status = Radio97286_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(ONE_DAY_MILLISECS);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The first fully visible row is saved on every pause, so the list position survives
		// navigation.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// The running fetch is cancelled and the item and service references are dropped before
		// teardown.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView titleText;
		View artistHeading;
		View artistLine;
		TextView artistText;
		View albumHeading;
		View albumLine;
		TextView albumText;
		View yearHeading;
		View yearLine;
		TextView yearText;
		View shoutcastHeading;
		View shoutcastLine;
		TextView shoutcastText;
		View descriptionHeading;
		View descriptionLine;
		TextView descriptionText;

		// Dialog 2 fills each field and hides its heading, divider and text when the field is
		// empty. Dialog 3 starts the fetch that will later fill those fields.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));

				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(infoArtist != null && infoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(infoAlbum != null && infoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(infoYear != null && infoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(infoDescription != null && infoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has been laid out;
						// before layout the offset would be lost. It is restored only when a
						// description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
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
				else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			AudioItem requestedItem = pendingItem;

			if(requestedItem != null)
			{
				// Live streams go to StreamInfoTask unless their uri failed before, in which case
				// the info shows at once from the item alone.
				if(requestedItem.type.isLiveStream())
				{
					if(isNewHtml(requestedItem.uri))
					{
						pendingItem = requestedItem;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener(requestedItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{requestedItem.uri});
					}
					else
						showTrackInfo(requestedItem, StreamMetadata.empty());
				}
				else
				{
					pendingItem = requestedItem;
					TrackInfoListener listener = new TrackInfoListener(requestedItem);

					// Bundled assets are opened from the playlist folder. For example, folder
					// "music" with uri "song.mp3" opens "music/song.mp3", and an empty folder uses
					// the uri as is. Other items are fetched by uri.
					if(requestedItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String fileName = requestedItem.uri;
							String path = (playlist != null) ? playlist.folder : null;
							if(path != null && !"".equals(path))
								fileName = path + "/" + fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if(handler != null)
								handler.post(new AssetLoadFailed(requestedItem));
						}
					}
					else
					{
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{requestedItem.uri});
					}
				}
			}
			else if(handler != null)
				handler.post(new NoTrackSelected());
		}
	}

	/**
	 * The request codes mirror the sound types, with 3 mapping to ringer type 4, and the item is
	 * the stored pending index. Pending values are cleared whether or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingTrackIndex, 1);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingTrackIndex, 2);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If write-settings access is now granted, the stored request resumes and goes on to the
		// storage-permission step. If not, the pending values are dropped.
		if(requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		Intent intent;

		if(view != null)
		{
			int id = view.getId();

			// Play hands the service this playlist and starts from its current index, or from
			// index 0 when there is no playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.prev)
			{
				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only the local index moves and the rows redraw, with nothing played.
				if(isPlayingPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adptr = recyclerView.getAdapter();
					if(adptr != null)
						adptr.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.next)
			{
				if(isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adptr = recyclerView.getAdapter();
					if(adptr != null)
						adptr.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Tapping the shuffle indicator toggles the saved order and announces the new
				// state.
				if(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist as OFF.
				switch((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
	}

	/**
	 * Builds the row context menu. Each entry uses the row position as its item id, and its group
	 * id names the action handled in onContextItemSelected. An invalid position leaves the menu
	 * empty.
	 */
	@Override
	public void a(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem ai = playlist.getItem(position);

			if(ai != null)
			{
				menu.setHeaderTitle(ai.title);

				// Track information
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires telephony.
			if(ringtoneEnabled && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A row tap plays that row; negative positions are ignored.
	 */
	@Override
	public void a(int position)
	{
		if(position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	 * A stored preference wins, then the activity's playlist, then the service, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAppPreferences();
		String storedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;

		if(storedMode != null)
			mode = Playlist.ShuffleMode.valueOf(storedMode);

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or to the top when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences pref = getPreferences(0);

		if(pref != null)
		{
			int index = pref.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first completely visible row in the activity's own preferences, using 0 when none
	 * is fully visible. It also stores the playlist's state name and current index.
	 */
	private void saveListState()
	{
		SharedPreferences pref;
		SharedPreferences.Editor editor;

		int firstVisible;

		if(layoutManager != null)
		{
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1)
				firstVisible = 0;

			pref = getPreferences(MODE_PRIVATE);
			if(pref != null)
			{
				editor = pref.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if(playlist != null)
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
	 * True only when both exist and the service's playlist is the same playlist as this one.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 no approval is needed, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			allowed = Settings.System.canWrite(Radio97286.this);
		return allowed;
	}

	/**
	 * A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm;

		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Applies player broadcasts to the UI. Every broadcast is ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String state;
			String nowPlaying;
			int position;
			RecyclerView.Adapter adptr;
			String text;

			if(!isPlayingPlaylist())
				return;

			if("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				state = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

				// The state extra holds a PlaybackState constant name.
				switch(AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop, the title is blanked unless it is already empty or shows
						// no_track.
						if(statusText == null || statusText.equals(getString(R.string.no_track)))
						{
						}
						else
							setTrackTitle("");
						break;
					// Playing restarts the progress loop through updateProgressUi and stops any
					// blinking.
					case Playing:
						updateProgressUi();
						updatePlayButtons(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if(blinker != null)
							blinker.start();
						break;
				}

				// Each state change redraws the rows so their play indicators follow.
				adptr = recyclerView.getAdapter();
				if(adptr != null)
					adptr.notifyDataSetChanged();
			}
			else if("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				nowPlaying = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, real text is blanked unless the
				// title already shows no_track, so a stale track name is not shown again.
				if(nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText == null || statusText.equals(getString(R.string.no_track)))
					{
					}
					else
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if(!"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				// Player errors replace the title text.
				text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");

				if(text != null)
					setTrackTitle(text);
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

			if(!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Takes the playlist produced by the manager service. Loaded and expanded playlists replace
	 * the activity's one and are synced to the service; a failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist.RepeatMode repeat;
			Playlist.ShuffleMode shuffle;
			Playlist p;
			boolean updateService;
			String action = intent.getAction();

			if("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is decided before the playlist is replaced: the service is updated only if
				// it has no playlist or holds the old one.
				updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded or expanded playlist keeps the current repeat mode and shuffle order,
				// whatever the file held.
				repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffle = getPlaybackOrder();

				p = Radio97286_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					// setPlaylist keeps the service's current track; the rows are then redrawn and
					// the loaded playlist saved again.
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setPlaylist(playlist);
					refreshList();
					savePlaylistFile();

					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressUi();

					if(audioService != null && isPlayingPlaylist())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
							if(blinker != null)
								blinker.start();
					}
				}
			}
			else if("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the playlist is built by expansion.
				expandPlaylist();
			}
			else if("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffle = getPlaybackOrder();

				p = Radio97286_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setPlaylist(playlist);
					refreshList();

					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Expansion has ended, so the spinner stops even when no playlist came back.
				hideRefreshItem();
			}
			else if(!"com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galravik.unitedstatesradio.Radio97286.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local variable shadows the field of the same name; it holds a
				// PlaylistStatus constant name.
				String statusText = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");

				if(statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void hideRefreshItem()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressPending = false;
	}

	/**
	 * Runs only while the service plays this playlist. It sets the title (when the view was
	 * dropped) and the time, restarts the one-second loop without duplicating it, and sets the
	 * buttons.
	 */
	private void updateProgressUi()
	{
		int position;

		if(audioService != null && isPlayingPlaylist())
		{
			if(audioService.isTrackLoaded())
			{
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				position = audioService.getPosition();
				if(position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before posting keeps exactly one pending progress tick.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayButtons(audioService.isPlaying());
		}
	}

	// Keeps the current track and playback state when the service is already playing an equivalent playlist
	private void setPlaylist(Playlist newPlaylist)
	{
		Playlist servicePlaylist;
		AudioItem currentItem;
		int index;

		if(audioService != null && newPlaylist != null)
		{
			servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.checkInitialized();

				if(!servicePlaylist.isIdentical(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is searched for in the new list, first by item and
					// then by uri. For example, if the current item moved from row 4 to row 2, the
					// new list's index becomes 2.
					index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes over the service's playback state before the service adopts
				// it.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with playback, in the background. When
	 * anything changed, onPostExecute redraws the rows, unless the task was cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio97286 activity;

		@Override
		protected void onCancelled()
		{
			// Nothing
		}

		@Override
		protected Boolean doInBackground(Void[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			boolean playlistIsPlaying;
			boolean isCurrent;
			CacheItem ci;
			CacheItem.CacheState state;
			AudioCacheService cache;
			AudioItem ai;
			String fileName;
			AudioItem currentItem;
			int n, i;
			boolean networkOK;
			boolean allowDownloads;

			if(playlist == null || activity.cacheService == null)
			{
				if(activity.playlist != null)
				{
					cache = activity.cacheService;
				}
			}
			else
			{
				// Cached files are treated as valid only when the network check passes and the
				// file exists.
				networkOK = NetworkState.isAvailable();

				allowDownloads = NetworkState.isDownloadAllowed();

				if(activity.audioService != null)
				{
					playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					if(playlistIsPlaying)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					i = 0;
					n = activity.playlist.size();

					for(; i < n && !isCancelled(); ++i)
					{
						ai = activity.playlist.getItem(i);

						if(ai != null)
						{
							fileName = ai.uri;
							isCurrent = ai.isSameAs(currentItem);

							if(activity.cacheService.hasItem(fileName))
							{
								ci = activity.cacheService.getCacheItem(fileName);

								// A record flagged as cached whose file is absent (or no network)
								// loses the flag. A DOWNLOADED record without the flag gains it
								// when the file is present, and otherwise is reset to NONE.
								if(ci.cached)
								{
									if(!(networkOK && activity.isCachedFilePresent(ci.fileName)))
									{
										activity.cacheService.setFlag(fileName, false);
										changed = true;
									}
								}
								else if(ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(networkOK && activity.isCachedFilePresent(ci.fileName))
										activity.cacheService.setFlag(fileName, true);
									else
										activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
									changed = true;
								}

								state = ci.state;

								// Queued items start downloading only when downloads are allowed,
								// and only for downloadable, non-live items.
								if(allowDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if(ai.isDownloadable() && !ai.type.isLiveStream())
										activity.cacheService.download(ai.uri);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrent))
								{
									activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if(playlistIsPlaying && isCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service, only the cached-flag reconciliation runs.
					i = 0;
					n = activity.playlist.size();

					for(; i < n && !isCancelled(); ++i)
					{
						ai = activity.playlist.getItem(i);

						if(ai != null)
						{
							fileName = ai.uri;
							if(activity.cacheService.hasItem(fileName))
							{
								ci = activity.cacheService.getCacheItem(fileName);
								if(ci.cached)
								{
									if(!(networkOK && activity.isCachedFilePresent(ci.fileName)))
									{
										activity.cacheService.setFlag(fileName, false);
										changed = true;
									}
								}
								else
								{
									if(ci.state == CacheItem.CacheState.DOWNLOADED)
									{
										if(networkOK && activity.isCachedFilePresent(ci.fileName))
											activity.cacheService.setFlag(fileName, true);
										else
											activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			RecyclerView.Adapter adptr;

			if(!isCancelled())
			{
				if(changed)
					if(activity.recyclerView != null)
					{
						adptr = activity.recyclerView.getAdapter();
						if(adptr != null)
							adptr.notifyDataSetChanged();
					}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's shared slot before the SAVE intent starts, so the
	 * manager service reads it from there; PLAYLIST_SAVED reports completion.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.action.SAVE", null, this, Radio97286_PlaylistManager.class);
		saveIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97286_playlist.json");
		Radio97286_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist. The saved scroll
	 * position is then restored, and the same auto-play rule as the service connection is applied.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97286));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if(playlist == null || audioService == null)
			return;

		// Auto-play starts only if the service is stopped, or paused on another playlist. The
		// index is consumed whether or not it played.
		if(autoPlayTrack >= 0)
		{
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

			if(audioService.isStopped() || (audioService.isPaused() && !isPlaying))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if(autoStart)
		{
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

			if(audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				playTrack(0);
		}
		else
			return;

		// Reached only after one of the auto-play branches, so the one-time start is used up.
		autoStart = false;
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's id, shuffle order and
	 * repeat-off setting. It passes the resource array ids and asks the manager to save after
	 * expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.galravik.unitedstatesradio.Radio97286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97286_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.url = "Radio97286/radio_playlist_468636_504518_97286";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio97286_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97286_track_files);
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97286_track_titles);
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97286_track_descriptions);
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97286_track_types);
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97286_playlist.json");
		expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshItem();
	}
}
