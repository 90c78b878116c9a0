/*
 * Runs one radio station screen: it gets the station's playlist, shows it in a RecyclerView, binds
 * to AudioService to drive playback, and keeps the control bar's title, elapsed time and buttons
 * in step with the service. onCreate either builds the playlist from resource arrays or asks
 * Radio97292_PlaylistManager to load or expand it. The manager answers through
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the service and refreshes
 * the adapter. onStart binds the service and registers the local receivers, and onStop undoes
 * both. Row context actions share pendingType and pendingIndex across permission prompts, and
 * trackInfoItem and trackInfoTask across the two track info dialogs.
 */
package com.galravik.unitedstatesradio;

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
 * Listens for clicks on the control buttons, and serves as the PlaylistAdapter's row click and
 * context menu listener through the two methods named a.
 */
public class Radio97292 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean flagEnabled = true;
	private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();
	/**
	 * Station whose name fills the share text when no track text is available; it stays -1 until
	 * onCreate asks StationInfo for the default.
	 */
	int stationId = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist row waiting on a permission
	 * answer. The type doubles as the permission request code, so onRequestPermissionsResult can
	 * map the answer back. Both return to -1 once the request is granted, refused or cancelled.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * One Toast that showToast reuses, so each new mode message replaces the text of the last one
	 * instead of making another toast.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
	 * first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSession cacheSession;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	private android.widget.ImageButton stopButton;
	/**
	 * Flipped by the blink runnable on each tick; it decides whether the next tick shows or hides
	 * the elapsed time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view can't be found, and it
	 * is saved across recreation.
	 */
	private String statusText;

	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation that was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True when the track resources need the playlist manager to expand them; this enables the
	 * refresh item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Play the first row once the service and playlist are both ready; set only on a fresh launch
	 * that did not come from the notification.
	 */
	private boolean autoPlayFirst;
	private boolean retainedInstance;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra; -1 means none. It takes priority
	 * over autoPlayFirst.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Content of the track info dialog (id 2). setTrackInfo or the tag callback fill these fields
	 * and onPrepareDialog reads them. They are saved in onSaveInstanceState, so an open dialog
	 * comes back after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched, and the task fetching it. They are set while the progress
	 * dialog (id 3) is up, and cleared when results arrive, fail or are cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status query gave no metadata. The next info request for
	 * that uri skips the query. The field is volatile because the stream task's callback writes
	 * it.
	 */
	volatile String lastBad7Html;

	private int toolbarColor;
	/**
	 * Colors for the play, pause, stop, title and time views; these are the defaults until
	 * applyToolbarColor runs.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int altIconColor = 0xDFFFFFFF;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread, where dialogs and toasts may be touched.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * On connection it takes the service, updates the control bar and reconciles the playlists. If
	 * the service holds the same playlist, the activity adopts the service's instance so both
	 * share one current index and state. If the service has none or an empty one, it gets this
	 * screen's playlist. If it holds a different non-empty playlist, that playlist is left alone.
	 * Pending autoplay then runs at most once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, and the checks below run only when
			// get() gave a service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service on this playlist starts the elapsed time blinking, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same playlist: the screen switches to the service's object and gives it to
					// the adapter, so the rows show the service's current index and playback
					// state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every hand-off from this screen sets the service's playerType to 3; the
						// same value goes into the PLAYER_TYPE extra elsewhere.
						audioService.playerType = 3;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no tracks yet, so it receives this screen's playlist without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				// An explicit AutoPlayTrack from the launch intent wins over autoPlayFirst. Both
				// are cleared so a later reconnect does not restart playback. As in refreshAdapter,
				// playback starts only when the service is stopped, or paused on another playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: if the service is paused on another playlist, mayPlay is true and
				// autoplay runs. If it is paused on this one, mayPlay is false, so the user's
				// pause is kept.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing serviceBound makes playTrack bind again on its next call.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service selects the shared audio_cache.dat file, and is then handed
	 * the station-specific file for mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio97292_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * The tick that BlinkController runs flips the elapsed time between visible and invisible, so
	 * a paused track's time blinks. Each caller that stops the blink then sets the view VISIBLE,
	 * because a stop can land on the hidden phase.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Refreshes the playback position once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Two branches do the same work. With a seek bar, the position drives both bar and
			// text and the next tick is posted on the bar. Without one, only the text changes and
			// the tick is posted on the time view. A new tick is posted only while isPlaying, so a
			// pause or stop ends the loop until updatePlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the text falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio97292.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio97292.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public final void a(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share text. Title, album and year give "Song (Album, 1999)". Title and artist
	 * give "Song (Artist)". A web link's uri is appended after a space. Without a title the uri
	 * alone is used. A null item, or one with neither title nor uri, yields an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			if (title != null && title.length() > 0) {
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", artist "Band", year "1999" and no album: hasAlbum is
				// false, so "Song (" gets "Band", then ", 1999", then ")", giving "Song (Band,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Only an item whose hasShareableUri approves gets its uri appended; for the
				// others the title stands alone.
				if (item.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				result = title;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					result = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to string. Empty text stays empty, so both
		// share paths can put the station name in its place.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Runs the chosen sound action once storage write permission is held. If it is granted, menu
	 * types 1, 2 and 3 map to setSound types 1, 2 and 4, and the pending pair is cleared. If not,
	 * the pair is saved and the permission is requested with the type as request code. A rationale
	 * dialog comes first when the platform asks for one. onRequestPermissionsResult finishes the
	 * job.
	 */
	private void applySoundWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		// A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio97292.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
										return;
									default:
										// The negative button uses this same listener, so Cancel
										// lands here and drops the pending request.
										pendingType = -1;
										pendingIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// Example: an alarm comes in as type 3 and becomes setSound(index, 4), which
		// getSoundTypeName reads as alarm_sound.
		switch (type) {
			case 1:
				setSound(index, 1);
				break;
			case 2:
				setSound(index, 2);
				break;
			case 3:
				setSound(index, 4);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks Radio97292_PlaylistManager to load Radio97292_playlist.json, passing maxAge in
	 * milliseconds as MAX_AGE_MILLISECS. The reply comes back as PLAYLIST_LOADED, which swaps the
	 * playlist in, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.action.LOAD",
				null, this, Radio97292_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
				"Radio97292_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Takes live stream metadata from the stream task callback. It clears the fetch state at once,
	 * then posts the UI work to the handler: remove the progress dialog, fill the fields, reset
	 * the scroll and show dialog 2. Posting keeps the dialog calls on the UI thread whichever
	 * thread delivers the callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Clears the dialog's scroll offset, so refreshed track info shows from its top.
	 */
	void clearTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the track info dialog, so the next show builds it anew.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's, which may be the same
	 * object. It then stores the mode under PLAYLIST_MODE, which getShuffleMode reads first. A
	 * null or empty message shows no toast, which is how the options menu calls it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit stores the value before returning, so a getShuffleMode call right after
				// sees the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: the service gets setRepeatMode, the screen's playlist field is set,
	 * and the mode name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the track info fields for a live stream. With real metadata, the title gains two line
	 * breaks and the current song, and the shoutcast block lists status, listeners, peak, maximum
	 * and bitrate, one per line. With none, only the item title shows and the block is empty,
	 * which onPrepareDialog then hides. In both cases artist, album and year are cleared.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		// The empty() value is compared by reference, the same test the stream callback uses when
		// it records lastBad7Html.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * the dialog by back or by a tap outside goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause instead of play only when the service is playing this screen's playlist, so
	 * playback of another playlist leaves the play button showing. The buttons are looked up on
	 * first use because the layout may lack them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is connected, a file name is given, and a file exists at
	 * the path the service reports for it.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * A null uri counts as not different, so an item without a uri skips the query and shows empty
	 * metadata.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * From API 23, changing system sounds needs the user to grant write settings on a Settings
	 * screen. After the explanation, OK opens that screen for this package with request code 50.
	 * onActivityResult then rechecks and, if the permission was granted, continues with the saved
	 * pair.
	 */
	private void requestWriteSettingsAndSet(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
								startActivityForResult(intent, 50);
								return;
							}
							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new one is simply handed over. If the service's playlist
		// is this screen's current object, only the playback state is copied. If it is another
		// instance of the same playlist, the current row is carried over. If it is a different
		// playlist, the method returns and the service keeps what it has.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInitialized();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item; otherwise the item is searched in the new playlist, first by equality
					// and then by uri. Example: the item at index 4 moved to row 6 after
					// expansion, so the isSame check fails, indexOf returns 6, and row 6 becomes
					// current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							index = newPlaylist.indexOf(serviceCurrentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one that is out of range for the new playlist, leaves its
					// current row unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means none was given: the toolbar theme's text color is used when that theme
	 * attribute is set, and iconColor keeps its value otherwise. altIconColor starts as iconColor
	 * and becomes the theme's accent color when a toolbar theme exists. onCreate passes -1, and
	 * onToolbarSwatchReady passes the swatch text color.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		altIconColor = iconColor;
		int toolbarThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			altIconColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarThemeId), iconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts SetRingtoneService for one row after checks made in this order: external storage is
	 * mounted, there is a playlist, the row is valid, the item is not a live stream, and for a
	 * ringtone the device has a phone radio. Each failed check shows a long toast instead. The
	 * type is 1, 2 or 4; any other value makes getSoundTypeName throw when a message needs the
	 * type's name.
	 */
	private void setSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is a ringtone; on a device with no phone radio it is refused, while
					// notification and alarm sounds go on.
					if (!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks the row current, then acts only when the adapter has an item at that row and the
	 * service is connected. It hands the playlist to the service and sends the play action with
	 * TRACK_INDEX through startService, so playback continues after unbinding. When not yet bound,
	 * it binds with the same intent and the connection callback refreshes the UI; otherwise the UI
	 * is refreshed at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes updatePlaybackUi fetch the now-playing text again for the new
			// track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Records the text in statusText even when the view can't be found. playTrack and onStop null
	 * trackTitleView, and updatePlaybackUi treats null as the cue to set the title again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps setSound's type to a display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager. First a
	 * bare playlist goes to setCurrentPlaylist, with the station url, the shuffle mode from
	 * getShuffleMode, repeat off and the class name as id. Then the EXPAND intent carries the
	 * resource array ids, the file name and a save-after flag. The refresh animation started here
	 * stops on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio97292_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.url = "Radio97292/radio_playlist_468636_504518_97292";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio97292_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97292_track_files);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97292_track_titles);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97292_track_descriptions);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97292_track_types);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
				"Radio97292_playlist.json");
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use with this activity and the row layout, or else gives the
	 * existing adapter the current playlist. It then restores the saved scroll position and runs
	 * pending autoplay if the service is connected. autoPlayTrack takes priority over
	 * autoPlayFirst. Both are cleared even when playback was not allowed, so later refreshes do
	 * not start it. Without a service, both wait for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97292));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// As on connection, playback starts only when the service is stopped, or paused on
				// another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Private preference file holding the PLAYLIST_MODE and REPEAT_MODE values written by the mode
	 * setters.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", 0);
	}

	/**
	 * The stored preference is used first, then the screen's playlist, then the service, and
	 * SEQUENTIAL when none of them exists. valueOf throws IllegalArgumentException if the stored
	 * name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Writes to the activity's private preferences the first fully visible row, or 0 when no row
	 * is fully visible. With a playlist it also writes the playlist's state name and current
	 * index. restoreListPosition reads back only listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whether it is playing, paused
	 * or stopped. AudioServiceReceiver ignores every broadcast while this is false.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write settings permission comes with install, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only phone type 0,
	 * PHONE_TYPE_NONE, returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Only the MEDIA_MOUNTED state passes; a read-only mount fails.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service's playlist is this screen's. With a track loaded, it fills the
	 * title if trackTitleView was reset, shows the position, and restarts the one-second progress
	 * loop while playing. Without a loaded track, the time reads 0:00. In both cases play and
	 * pause follow isPlaying.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isTrackLoaded()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing the pending tick first keeps repeated calls from running two loops
					// at once.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Gives the current playlist to setCurrentPlaylist and asks the manager to write
	 * Radio97292_playlist.json, the file startPlaylistLoad reads. The PLAYLIST_SAVED reply is
	 * ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.action.SAVE",
				null, this, Radio97292_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
				"Radio97292_playlist.json");
		Radio97292_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void a(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97292_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return materialChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write settings screen. If the permission is now held and a
	 * request is pending, the flow resumes in applySoundWithPermission, which may still ask for
	 * storage permission. Otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					applySoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int ACTION_CANCEL_CACHE = 13;
		final int ACTION_DELETE_FROM_CACHE = 19;
		final int ACTION_DOWNLOAD = 11;
		final int ACTION_DOWNLOAD_INACTIVE = 12;
		final int ACTION_PAUSE = 16;
		final int ACTION_PLAY = 14;
		final int ACTION_PLAY_INACTIVE = 15;
		final int ACTION_RESTART = 18;
		final int ACTION_STOP = 17;

		final int GROUP_ALARM_SOUND = 3;
		final int GROUP_NOTIFICATION_SOUND = 2;
		final int GROUP_RINGTONE = 1;
		final int GROUP_SHARE = 4;
		final int GROUP_TRACK_INFO = 6;

		int position = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != GROUP_TRACK_INFO) {
				switch (groupId) {
					case GROUP_RINGTONE: {
						if (ringtoneAllowed) {
							// Changing system sounds needs write settings, so that permission is
							// checked first and storage permission comes after it in
							// applySoundWithPermission.
							if (canWriteSettings()) {
								applySoundWithPermission(1, position);
							} else {
								requestWriteSettingsAndSet(1, position);
							}
						}
						break;
					}
					case GROUP_NOTIFICATION_SOUND: {
						if (notificationAllowed) {
							if (canWriteSettings()) {
								applySoundWithPermission(2, position);
							} else {
								requestWriteSettingsAndSet(2, position);
							}
						}
						break;
					}
					case GROUP_ALARM_SOUND: {
						if (alarmAllowed) {
							if (canWriteSettings()) {
								applySoundWithPermission(3, position);
							} else {
								requestWriteSettingsAndSet(3, position);
							}
						}
						break;
					}
					case GROUP_SHARE: {
						if (shareAllowed) {
							String extraText = null;
							Intent extra = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									extraText = getListeningText(audioItem);
									// An item with neither title nor uri gives empty text, so the
									// station name is shared instead.
									if (extraText.length() == 0) {
										String name = StationInfo.getStationName(this, stationId);
										extraText = getString(R.string.listening_to, name);
									}
									extra = new Intent(Intent.ACTION_SEND);
									extra.setType("text/plain");
									extra.putExtra(Intent.EXTRA_TEXT, extraText);
								} else {
									int errorMessageId = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
								}
							} else {
								int errorMessageId = R.string.error_no_playlist;
								Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
							}
							if (extra != null) startActivity(extra);
						}
						break;
					}
					// Downloads a file track and plays it when done. A PLAY intent for
					// AudioService with row, player type, playlist id, manager prefix and optional
					// title is wrapped in a PendingIntent. It carries another pending intent that
					// reloads the saved playlist file. The cache service receives it directly when
					// connected, or through a DOWNLOAD start intent otherwise.
					case ACTION_DOWNLOAD: {
						if (playlist != null) {
							AudioItem aItem = playlist.getItem(position);
							if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from IdGenerator.
								// With flags 0, an existing PendingIntent that matches the same
								// code and an equal intent would be returned with its old extras.
								int suffix = IdGenerator.next();
								Playlist tempPlaylist = playlist;

								String title = aItem.title;
								Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null,
										this, AudioService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
								intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
								if (tempPlaylist != null) {
									intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
											tempPlaylist.id);
								}
								intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio97292_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
								}
								Intent intent2 =
										Radio97292_PlaylistManager.createLoadIntent(this, "Radio97292_playlist.json");

								intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, suffix, intent, 0);
								if (autoplayIntent != null) {

									if (audioCacheService != null) {
										audioCacheService.downloadItem(aItem.uri, false, true, autoplayIntent);

									} else {
										Intent cIntent = new Intent(
												"com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										cIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
												aItem.uri);
										cIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
										cIntent.putExtra(
												"com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT",
												autoplayIntent);
										startService(cIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					// The same download without playback afterwards; when the cache service is not
					// connected, the start intent sets AUTOPLAY to false and carries no pending
					// intent.
					case ACTION_DOWNLOAD_INACTIVE: {
						if (playlist != null) {
							AudioItem aItem = playlist.getItem(position);
							if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(aItem.uri);
								} else {
									Intent cIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", aItem.uri);
									cIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
									startService(cIntent);
								}
							}
						}
						break;
					}
					// Cancelling needs a connected cache service; unlike download and delete,
					// there is no start-intent fallback.
					case ACTION_CANCEL_CACHE: {
						if (playlist != null && audioCacheService != null) {
							AudioItem aItem = playlist.getItem(position);
							if (aItem != null) {
								audioCacheService.cancelDownload(aItem.uri);
							}
						}
						break;
					}
					case ACTION_PLAY:
					case ACTION_PLAY_INACTIVE: {
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}
					// Pause and stop act only when the row is the current row of the playlist the
					// service holds, so choosing them on another row does nothing.
					case ACTION_PAUSE: {
						if (audioService != null && playlist != null && playlist.isSamePlaylist(
								audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setResumePending(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
						break;
					}

					case ACTION_STOP: {
						if (audioService != null && playlist != null && playlist.isSamePlaylist(
								audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setResumePending(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
						break;
					}
					// For the row now playing, the service position is reset and the cached
					// progress set to 0. For any other row, only the cached progress is set to 0,
					// which needs the cache service. The list redraws only when one of these ran.
					case ACTION_RESTART: {
						boolean changed = false;
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(
									audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								changed = true;
								audioService.playerType = 3;
								audioService.setResumePending(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemUri(position), 0);
								}
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemUri(position), 0);
									changed = true;
								}
							}
						}
						if (changed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						break;
					}
					case ACTION_DELETE_FROM_CACHE: {
						if (playlist != null) {
							AudioItem aItem = playlist.getItem(position);
							if (aItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(aItem.uri);
								} else {
									Intent cIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									cIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", aItem.uri);
									startService(cIntent);
								}
							}
						}
						break;
					}
					default: {
						return super.onContextItemSelected(item);
					}
				}
			} else if (playlist != null) {
				AudioItem aItem = playlist.getItem(position);
				if (aItem != null) {
					trackInfoItem = aItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97292_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationInfo.getDefaultStationId(this);
		}
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the state was saved counts as showing info, so the
			// load below uses an age of 0.
			if (trackInfoItem != null) showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A recreation gets -1, so a rotation does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first row happens only on a fresh launch that did not come from the
		// notification.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		if (!Radio97292_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio97292_track_types, R.array.Radio97292_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start sends 86,400,000 ms, which is 24 hours; while the info
				// dialog is shown or being fetched, it sends 0.
				long ageLimit = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
				startPlaylistLoad(ageLimit);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.url = "Radio97292/radio_playlist_468636_504518_97292";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio97292_track_files,
						R.array.Radio97292_track_titles, R.array.Radio97292_track_descriptions,
						R.array.Radio97292_track_types);
				tracks.source = Playlist.Source.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// After recreation the saved flags are kept; only a fresh launch works out
			// expandability again.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio97292_track_types, R.array.Radio97292_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the refresh animation for an expansion still running across recreation.
			if (Radio97292_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		// The hardware volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentadview = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, contentadview);
		WindowManager wMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wMgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder trackInfoDialog =
						new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
				trackInfoDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = trackInfoDialog.create();
				break;
			case 3:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable playlist. An animation asked for before
		// the menu existed starts now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		Playlist.ShuffleMode mode = null;

		switch (id) {
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(mode, null);
				break;

			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
				String sharedelText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is left out, so only a real title is shared.
					// Example: "Song" with a shareable uri gives the listening_to text for "Song",
					// a space, then the uri.
					if (title != null && title.length() > 0 && !title.equals(
							getString(R.string.no_track))) {
						sharedelText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						String link = currentItem.uri;
						if (sharedelText.length() > 0) {
							sharedelText += " ";
						}
						sharedelText += link;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem aItem = playlist.getCurrentItem();
					sharedelText = getListeningText(aItem);
				}
				if (sharedelText.length() == 0) {
					String name = StationInfo.getStationName(this, stationId);
					sharedelText = getString(R.string.listening_to, name);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedelText);
				startActivity(intent);
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						textView.setText(title);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {

						// A uri whose last query gave nothing skips the query and shows the empty
						// result directly.
						if (differsFromLastBad(item.uri)) {
							trackInfoItem = item;
							StreamInfoListener callback =
									new StreamInfoListener() {
										@Override
										public void infoReady(
												StreamMetadata metadata) {
											// A status page that can't be read is not asked for again.
											lastBad7Html = (metadata == null || metadata == StreamMetadata.empty()) ? item.uri : null;
											showTrackInfo(item, metadata);
										}
									};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						trackInfoItem = item;
						UrlInfoListener callback =
								new UrlInfoListener() {
									@Override
									public void infoReady(AudioTags tags) {
										trackInfoTask = null;
										trackInfoItem = null;
										removeDialog(3);

										if (tags != null) {
											// An empty tag title falls back to the item's own
											// title; the shoutcast block is cleared since this is
											// not a stream.
											trackInfoTitle = (tags.title.length() > 0) ? tags.title : item.title;
											trackInfoAlbum = tags.album;
											trackInfoArtist = tags.artist;
											trackInfoYear = tags.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
										else gettingTrackInfoFailed(null);
									}

									// Runs when the tags come back null and clears the fetch
									// state. It then posts to the handler to close the progress
									// dialog and show a toast naming the item.
									public void gettingTrackInfoFailed(Exception ex) {
										trackInfoTask = null;
										trackInfoItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(3);
													String msg =
															getString(R.string.getting_track_info_failed,
																	item.title);
													Toast.makeText(Radio97292.this, msg, Toast.LENGTH_LONG)
															.show();
												}
											});
										}
									}
								};
						// Asset items are opened relative to the playlist's folder; a null or
						// empty folder uses the uri as the whole path. Example: folder "music" and
						// uri "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String pathName = item.uri;

								String folderName = (playlist != null) ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName)) {
									pathName = folderName + "/" + pathName;
								}
								// openFd throws IOException when the asset can't be opened as a
								// file descriptor; the catch reports this the same way as a failed
								// fetch.
								AssetFileDescriptor desc = getAssets().openFd(pathName);
								assetTask.execute(new AssetFileDescriptor[]{desc});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											String msg = getString(R.string.getting_track_info_failed,
													item.title);
											Toast.makeText(Radio97292.this, msg, Toast.LENGTH_LONG)
													.show();
										}
									});
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio97292.this, R.string.no_current_track,
									Toast.LENGTH_LONG)
									.show();
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97292_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio97292_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService throws IllegalArgumentException for a connection that was never bound, so
		// the two flags guard the call.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The progress loop stops here; updatePlaybackUi starts it again on the next start.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
					intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String modeText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, modeText);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String modeText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, modeText);
				}
			} else if (id == R.id.indicator_repeat) {
				// The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: with
				// ONE_TRACK, a tap sets ALL_TRACKS and shows repeating_all_songs.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						String modeText = getString(R.string.repeating_current_song);
						setRepeatMode(mode, modeText);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						modeText = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, modeText);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						modeText = getString(R.string.repeat_is_off);
						setRepeatMode(mode, modeText);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Applies the manager's replies. LOADED and EXPANDED both swap in the manager's playlist with
	 * the repeat and shuffle modes carried over, sync it with the service, and refresh the list.
	 * LOADED also writes the playlist back and restores the paused blink. NOT_LOADED falls back to
	 * expanding from resources. An ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean playing = false;
				// Checked against the old playlist before the swap. If the service has no playlist
				// or is on this one, it is given the new playlist afterwards.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
						playlist))) {
					playing = true;
				}

				// A loaded playlist keeps the repeat mode of the one it replaces and takes the
				// shuffle mode from getShuffleMode. Any saved repeat or shuffle value is
				// overwritten here.
				Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Radio97292_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Saving right after the load writes the carried-over modes back into the
					// playlist file.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playing = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
						playlist))) {
					playing = true;
				}

				Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Radio97292_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galravik.unitedstatesradio.Radio97292.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the control bar from AudioService's local broadcasts and ignores every one while the
	 * service holds another playlist. STATE_CHANGED sets the title, buttons, blink and time for
	 * each state, then redraws the rows. POSITION_CHANGED sets the bar and time.
	 * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
				String serviceStateString = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				AudioService.PlaybackState serviceState =
						AudioService.PlaybackState.valueOf(serviceStateString);
				String text = null;
				switch (serviceState) {
					// Preparing shows the pause button early, stops any blink with the time left
					// visible, and resets the time so the new track starts from 0:00.
					case Preparing:
						if (audioService != null) {
							text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						if (blinkController != null) {
							if (timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkController != null) {
							if (timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// After a stop a real title is blanked, while the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
							setTrackTitle(text);
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkController != null) {
							if (timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused swaps in the play button and blinks the elapsed time until the next
					// state change stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}

						break;

					default:
						break;
				}
				// The rows are redrawn after each state change so they reflect the new playback
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
				int position = 0;
				if (seekBar != null) {
					position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. A non-empty title arriving after a stop blanks the
				// title, unless it already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the task reads and updates from its worker thread.
		 */
		Radio97292 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = radio.playlist;
			boolean create = false;
			if (currentPlaylist != null && radio.audioCacheService != null) {
				// The cache counts as usable only while NetworkState.isAvailable reports true, and
				// queued downloads start only when isDownloadAllowed does.
				boolean allowUseCache = NetworkState.isAvailable();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean arePlaylistsSame = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as the
					// current item, so no row counts as current.
					AudioItem currentItem = arePlaylistsSame ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.playlist.size();
					// isCancelled is checked on each row, so a cancel from onStop ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (radio.audioCacheService.hasItem(itemId)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemId);
								if (cacheItem.cached) {
									if (!(allowUseCache && radio.isCachedFileAvailable(cacheItem.fileName))) {
										radio.audioCacheService.setFlag(itemId, false);
										create = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowUseCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
										radio.audioCacheService.setFlag(itemId, true);
									} else {
										radio.audioCacheService.setState(itemId,
												CacheItem.CacheState.NONE);
									}
									create = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!arePlaylistsSame || !isCurrent)) {
									radio.audioCacheService.setState(itemId,
											CacheItem.CacheState.STOPPED);
									create = true;
								}
							}
							// The current item's state is set even when it has no cache entry yet.
							if (arePlaylistsSame && isCurrent) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setState(
												itemId, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setState(itemId,
												CacheItem.CacheState.PLAYING);
									}
									create = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setState(itemId,
											CacheItem.CacheState.PAUSED);
									create = true;
								}
							}
						}
					}
				} else {
					// Without the player, only the cached flag and the DOWNLOADED state are
					// reconciled; rows in any other state are skipped by continue.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							if (radio.audioCacheService.hasItem(itemId)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemId);
								if (cacheItem.cached) {
									if (allowUseCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setFlag(itemId, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowUseCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
										radio.audioCacheService.setFlag(itemId, true);
									} else {
										radio.audioCacheService.setState(itemId,
												CacheItem.CacheState.NONE);
									}
								}
								create = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return create;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object param) {
			Boolean changed = (Boolean) param;
			if (!isCancelled()) {
				if (changed) {
					if (radio.recyclerView != null) {
						final RecyclerView.Adapter adapter =
								radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

}
