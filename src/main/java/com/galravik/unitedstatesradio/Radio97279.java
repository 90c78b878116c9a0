/*
 * Runs a radio screen that shows a playlist and controls its playback through a bound
 * AudioService. The playlist is built from resource arrays right away, or it is loaded and
 * expanded by Radio97279_PlaylistManager, whose local broadcasts swap in the result. onStart binds
 * the service and registers the local receivers, and onStop undoes both, so UI updates arrive only
 * between the two. The playlist and audioService fields are shared by the receivers, the menus and
 * the row callbacks, and most actions first check that the service is playing this same playlist.
 * A pending auto-play, recorded in onCreate, is used once by whichever runs later with both a
 * playlist and a service: the service connection or setupAdapter.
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
 * Rows of the PlaylistAdapter report taps and context-menu requests back through the two a(...)
 * overloads below, because this activity is passed to the adapter as both listeners.
 */
public class Radio97279 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean isRadioActivity = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" theme is enabled
	 * for this activity.
	 */
	private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

	/**
	 * Obtained in onCreate, before onStart registers receivers on it, so it must not be null by
	 * the time onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only while it is registered; onStart creates and registers
	 * it when it is null, and onStop unregisters it and sets it back to null, so a receiver is
	 * never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means no station has been chosen; onCreate replaces it with StationInfo's default id,
	 * which the share actions use to name the station when there is no track text.
	 */
	int stationId = -1;
	private int controlsColor;

	/**
	 * Holds a permission request that is still waiting on the user: the code is the sound kind (1
	 * ringtone, 2 notification, 3 alarm, as the switch in setRingtoneWithPermission uses them) and
	 * the type field holds the playlist row index. -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast that showToast creates lazily and reuses, so a new message replaces the text on
	 * screen instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Both are ARGB colours, starting as white with alpha 0xdf; applyToolbarTheme overwrites them
	 * from the toolbar theme or the colour it is given.
	 */
	private int      toolbarTextColor = 0xdfffffff;
	private int      toolbarTintColor = 0xdfffffff;

	/**
	 * True only for a fresh launch that did not come from the notification; cleared the first time
	 * setupAdapter or the service connection has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true when the activity retains a non-configuration instance and back to false in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * Both flags go into the saved instance state. needRefreshAction decides whether
	 * onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Written from the stream info callback, which may run off the main thread, and read by
	 * isNewHtml; it holds the one stream URL whose status page gave empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Records a refresh-progress request made before the menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The three sound menus start disabled, and both the context-menu builder and
	 * onContextItemSelected check these flags.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationSoundMenuEnabled = false;
	private boolean alarmSoundMenuEnabled = false;
	/**
	 * shareAsAction places the share item on the toolbar; otherwise onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;
	private boolean cacheServiceBound;
	/**
	 * The visibility that Blinker will apply next to the time view; each run flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so the track info callbacks can post their
	 * dialog work to that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from the default display in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Row index to play on start, taken from the "AutoPlayTrack" extra only on a fresh creation;
	 * -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set by audioConnection and cleared in onDestroy; almost every method checks it for null,
	 * because service broadcasts and user actions can come before the connection.
	 */
	private AudioService audioService;
	/**
	 * The playlist this screen shows. The service connection may replace it with the service's own
	 * equal playlist so both sides change one object.
	 */
	private Playlist playlist;
	private AudioCacheService cacheService;
	private CacheSession cacheBinder;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle, saved and restored across recreation so the title
	 * line survives a rotation.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * Found in onCreateOptionsMenu; it stays null until the menu is built and whenever the refresh
	 * item is removed.
	 */
	private MenuItem refreshMenuItem;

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
	 * Handles the playlist manager's results: a loaded playlist replaces the current one, a
	 * playlist that could not be loaded starts an expansion, and an expanded playlist replaces the
	 * current one and ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist newPlaylist;
			String action = intent.getAction();

			if ("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist, or has one that matches the playlist being replaced.
				boolean needPlay = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The repeat mode comes from the outgoing playlist and the shuffle mode from
				// getShuffleMode, so a reload keeps the user's choices.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null result leaves the playlist, adapter and service untouched.
				newPlaylist = Radio97279_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// fix playlist position
					if (audioService != null && newPlaylist != null)
					{
						Playlist oldPlaylist = audioService.getPlaylist();
						if (oldPlaylist != null)
						{
							Playlist.checkInitialized();

							// When the service still holds a playlist with identical contents, its
							// position stands and only the player state is copied.
							if (!oldPlaylist.isIdentical(playlist))
							{
								if (oldPlaylist.isSamePlaylist(newPlaylist))  // the new playlist is basically the same as the old one
								{
									// set new playlist position from saved index
									int index = oldPlaylist.getCurrentIndex();
									AudioItem item = null;
									// The old index is kept when it still points at the service's
									// current item. Otherwise the service's current item is looked
									// up in the new playlist, first as an item and then by URI.
									// Example: old index 4 names a different track than the
									// service plays, and that track sits at index 7 of the new
									// list, so 7 is set. When nothing matches, index stays -1,
									// which isValidIndex rejects, and the new playlist keeps its
									// own position.
									if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
									{
										// find new item object matching the current item in old playlist
										item = audioService.getCurrentItem();
										if (item != null)
										{
											index = newPlaylist.indexOf(item);
											if (index == -1)
											{
												index = newPlaylist.indexOfUri(item.uri);
											}
										}
										else
										{
											index = -1;
										}
									}
									if (newPlaylist.isValidIndex(index))
									{
										newPlaylist.setCurrentIndex(index);
									}
								}
							}

							// copy player state
							newPlaylist.state = audioService.getState();
						}

						// update the playlist in audioService
						audioService.setPlaylist(newPlaylist);
						audioService.playerType = 3;
					}

					// Rebinds the adapter to the new playlist, restores the scroll position and
					// may start the pending auto-play.
					setupAdapter();

					// Hands the new playlist to the manager to be written to the playlist file.
					savePlaylist();

					if (needPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// The paused playlist on screen gets its time display flashing again, as the
					// Paused state broadcast would have done.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// need to expand playlist
				expandPlaylist();
			}
			else if ("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same steps as the loaded case, but without saving (expandPlaylist already
				// asks the manager to save after expanding) and without refreshing the now-playing
				// line.
				boolean needPlay = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Radio97279_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// fix playlist position
					if (audioService != null && newPlaylist != null)
					{
						Playlist oldPlaylist = audioService.getPlaylist();
						if (oldPlaylist != null)
						{
							Playlist.checkInitialized();

							if (!oldPlaylist.isIdentical(playlist))
							{
								if (oldPlaylist.isSamePlaylist(newPlaylist))  // the new playlist is basically the same as the old one
								{
									// set new playlist position from saved index
									int index = oldPlaylist.getCurrentIndex();
									AudioItem item = null;
									if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
									{
										// find new item object matching the current item in old playlist
										item = audioService.getCurrentItem();
										if (item != null)
										{
											index = newPlaylist.indexOf(item);
											if (index == -1)
											{
												index = newPlaylist.indexOfUri(item.uri);
											}
										}
										else
										{
											index = -1;
										}
									}
									if (newPlaylist.isValidIndex(index))
									{
										newPlaylist.setCurrentIndex(index);
									}
								}
							}

							// copy player state
							newPlaylist.state = audioService.getState();
						}

						// update the playlist in audioService
						audioService.setPlaylist(newPlaylist);
						audioService.playerType = 3;
					}

					setupAdapter();

					if (needPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not an expanded playlist was returned, so the refresh progress
				// always ends with this broadcast.
				stopRefreshProgress();
			}
			else if ("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// playlist has been saved
			}
			else if ("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws IllegalArgumentException for a status name it does not know; only
				// ERROR_EXPANDING acts here, by ending the refresh progress.
				String statusString = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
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

	/**
	 * Turns AudioService broadcasts into updates of the seek bar, time text, title and play/pause
	 * buttons. Every broadcast is dropped while the service plays some other playlist, so playback
	 * started elsewhere does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false)
			{
				return;
			}

			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the state extra is absent or names no PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Stopped resets progress to zero, shows play, stops the blinking and leaves
					// the time visible, because the blinker may have left it hidden.
					case Stopped:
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
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no-track message, which
						// is kept.
						if (Radio97279.this.statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Preparing shows the service's now-playing text and the pause button at once,
					// before audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						// updateNowPlayingUi also restarts the once-a-second position updater for
						// the playing track.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and flashes the time until a later state stops
					// the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
				}

				// Rows are redrawn so their playing markers follow the new state; recyclerView is
				// set in onCreate and is assumed to be present.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar and the time text show the same position value; without a seek bar
				// only the text changes.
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
				// An empty or absent text becomes the no-track message; a real text is blanked
				// while the service is stopped and the title shows something other than the
				// no-track message.
				String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the current title in place.
				String msg = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Brings the cache service's records for every playlist row into line with the files on disk
	 * and with the player's state, off the main thread. The activity field must be set before
	 * execute, because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio97279 activity;

		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// wifiConnected comes from NetworkState.isAvailable and takes part in every file
				// check below; networkConnected comes from isDownloadAllowed and gates only the
				// start of queued downloads.
				boolean wifiConnected = NetworkState.isAvailable();
				boolean networkConnected = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, nowPlayingItem is the empty item,
					// so no row is treated as the one playing.
					boolean audioServicePlaylistIsCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem nowPlayingItem = audioServicePlaylistIsCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks for cancellation before each row and skips null items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem activityItem = activity.playlist.getItem(i);

						if (activityItem == null)
						{
							continue;
						}

						String uri = activityItem.uri;
						boolean activityItemIsPlaying = activityItem.isSameAs(nowPlayingItem);

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem item = activity.cacheService.getCacheItem(uri);
							// A row marked cached keeps the mark only while wifiConnected is true,
							// the file name is non-empty and the file at getItemPath exists;
							// otherwise the mark is cleared.
							if (item.cached)
							{
								boolean mediaFileExists = (wifiConnected &&
										activity.cacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.cacheService.getItemPath(item.fileName)).exists());
								if (mediaFileExists == false)
								{
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
							}
							else
							{
								// A downloaded row that is not marked cached gets the mark when
								// its file is found, or goes back to NONE when it is not; both
								// outcomes count as a change.
								if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean mediaFileExists = (wifiConnected &&
											activity.cacheService != null &&
											item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(item.fileName)).exists());
									changed = true;
									if (mediaFileExists)
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
							}

							CacheItem.CacheState state = item.state;
							// A queued row starts downloading only when downloads are allowed, and
							// only for downloadable items that are not live streams.
							if (networkConnected && state == CacheItem.CacheState.QUEUED)
							{
								// start download
								if (activityItem.isDownloadable() && ! activityItem.type.isLiveStream())
								{
									activity.cacheService.download(activityItem.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
							{
								// if this item is not the one playing, set state to Stopped
								if (!audioServicePlaylistIsCurrentPlaylist || !activityItemIsPlaying)
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The row the service is on gets STREAMING or PLAYING while it plays, or
						// PAUSED while paused; a stopped player leaves its record as it is.
						if (audioServicePlaylistIsCurrentPlaylist && activityItemIsPlaying)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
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
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.cached)
							{
								boolean mediaFileExists = (wifiConnected &&
										activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
								if (mediaFileExists == false)
								{
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean mediaFileExists = (wifiConnected &&
											activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
									if (mediaFileExists)
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				// playlist but no cache service
			}

			return changed;
		}
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			if (isCancelled() == false && changed != null && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * trackInfoItem is the item whose information is being fetched, and a non-null value means the
	 * progress dialog is pending. The text fields fill the info dialog and are saved with the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;

	/**
	 * Receives the AudioService binding: it stores the service, refreshes the controls and
	 * reconciles this screen's playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to ServiceBinder, and the service object is taken from its
			// serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			updateNowPlayingUi();

			// set up now playing position
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			// set up playlist
			if (playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given this screen's playlist; a
				// service already holding the same playlist keeps it, and this screen adopts that
				// object so position and state changes are shared with the adapter.
				if (oldPlaylist == null || oldPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				else if (playlist.isSamePlaylist(oldPlaylist))
				{
					playlist = oldPlaylist;
					audioService.playerType = 3;
					audioService.setResumePending(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						((PlaylistAdapter)adapter).setPlaylist(oldPlaylist);
					}
				}

				boolean playingTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter than ||, this reads stopped OR (paused AND on another
				// playlist). Example: paused on this same playlist gives false, so auto-play does
				// not override the user's pause; paused on another playlist gives true.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && playingTheCurrentPlaylist == false;
				// A requested track index wins over the plain auto-play flag, and both are cleared
				// even when playing is not allowed, so auto-play is tried only once.
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it selects the shared cache file and then passes this
	 * screen's own cache file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio97279_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};

    /**
     * True only when both sides exist and the service's playlist counts as the same as this
     * screen's; most UI updates check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * Shows the service's position once a second while it plays, reposting itself on the seek bar,
	 * or on the time view when there is no seek bar; it stops rescheduling as soon as the service
	 * is not playing. A position of -1 is shown as "0:00".
	 */
	private class PositionUpdater implements Runnable
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(position);
						String timeString = "0:00";
						setTimeText(timeString);
					}

					if (audioService.isPlaying())
					{
						// schedule ourselves again
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else
					{
						String timeString = "0:00";
						setTimeText(timeString);
					}

					if (audioService.isPlaying())
					{
						// schedule ourselves again
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	}

	/**
	 * BlinkController schedules Blinker; receivers start it on pause and stop it on other states.
	 */
	private BlinkController blinker = new BlinkController(new Blinker());

	/**
	 * Each run flips the time view between visible and invisible; a null view ends the run with no
	 * change.
	 */
	private class Blinker implements Runnable
	{
		@Override
		public final void run()
		{
			if (Radio97279.this.timeCurrentView == null)
			{
				return;
			}

			Radio97279.this.timeCurrentView.setVisibility((Radio97279.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
			Radio97279.this.blinkVisible = Radio97279.this.blinkVisible == false;
		}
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97279_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen counts as reachable only when the checker reports the "material" theme
		// enabled.
		return parentChecker.isThemeEnabled(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screens are named by the activity_000_classes string array.
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestType != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null)
				{
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent;
		Display display;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97279_activity_title);

		ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
		if (controls != null)
		{
			// The stub is inflated before the buttons are looked up, so controls that come from
			// radio_controls can be found; setInflatedId with -1 lets the inflated root keep its
			// own id.
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			Object result = controls.inflate();
			if (result == null)
			{
				// failed to inflate layout; hide the view stub
				controls.setVisibility(View.GONE);
			}
		}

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

		// The list is required: many methods later call recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationInfo.getDefaultStationId(this);
		}

		// True when the activity was recreated while track info was still being fetched.
		boolean showingGettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showingGettingTrackInfo = trackInfoItem != null;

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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		intent = this.getIntent();
		if (intent != null)
		{
			// The extra is read only on a fresh creation, so a rotation does not replay the
			// requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null) && (fromNotification == false);

		// Only when the manager is not already loading does this start a load or build the
		// playlist; otherwise the manager's broadcast will deliver it.
		if (Radio97279_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97279_track_types, R.array.Radio97279_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A load asks for a saved playlist no older than 86,400,000 ms (24 x 60 x 60 x
				// 1000), or passes 0 when track info was showing or being fetched at save time.
				loadPlaylist((showingTrackInfo || showingGettingTrackInfo)? 0L : 86400000L); // 24 hours
			}
			else
			{
				// A playlist that cannot be expanded is built here from the track arrays and shown
				// at once, without any manager broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.url = "Radio97279/radio_playlist_468636_504518_97279";

				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio97279_track_files, R.array.Radio97279_track_titles, R.array.Radio97279_track_descriptions, R.array.Radio97279_track_types);
				tracks.source = Playlist.Source.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = this.getClass().getName();

				playlist = tracks.build();
				setupAdapter();
			}
		}
		else
		{
			// While the manager is busy, the flags are worked out again only on a fresh creation;
			// a recreated activity keeps its restored values. An expansion in progress brings back
			// the refresh progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97279_track_types, R.array.Radio97279_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio97279_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		// Ads go into contentAdLayout; onDelayedAdLoad repeats this call.
		AdManager.loadAds(this, layout);

		// get display rotation
		display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// bind/create AudioService
		if (serviceBound == false && serviceBinding == false)
		{
			// The flag is set before bindService so that another onStart before the connection
			// arrives does not bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, 1);
		}

		IntentFilter intentFilter;

		// register local broadcast receivers
		if (audioServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			intentFilter = new IntentFilter("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is connected; the connection callback repeats it.
		updateNowPlayingUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListIndex();

		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio97279_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (Radio97279_PlaylistManager.isSaving(this) == false)
			{
				savePlaylist();
			}
		}

		// cancel CacheSyncTask
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind from AudioService
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister local receivers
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

		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(positionUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(positionUpdater);
		}
		// Clearing the cached views makes the next lookup find them again; a null trackTitleView
		// is also what lets updateNowPlayingUi write the title anew.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// A running track info task is cancelled so it cannot post a dialog for a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.repeat_mode_all: {
				// The repeat items act only when a playlist exists, and show no toast because they
				// pass null text.
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
			}

			break;
			case R.id.repeat_mode_single: {
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
			}

			break;
			case R.id.repeat_mode_off: {
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
			}

			break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(newShuffleMode, null);
				handled = false;
			}

			break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newShuffleMode, null);
				handled = false;
			}

			break;
			case R.id.refresh: {
				// The scroll position is stored before expanding, so the rebuilt adapter returns
				// to the same rows.
				saveListIndex();
				expandPlaylist();
				// the analytics event values are computed but not reported
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}

			break;
			case R.id.goto_current_track: {
				// This item only shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}

			break;
			case R.id.share: {
				// Text comes first from the service's loaded track, then from the playlist's
				// current item, then from the station name. Example: now playing "Song" with a
				// shareable URI gives listening_to("Song") followed by a space and the URI.
				String trackTitle = "";

				if (audioService != null && audioService.isTrackLoaded())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					else
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}

					trackTitle = nowPlayingText;

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}
						trackTitle += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item = playlist.getCurrentItem();
					trackTitle = buildNowPlayingText(item);
				}

				String msg = trackTitle.length() == 0 ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : trackTitle;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				this.startActivity(sendIntent);
				handled = true;
			}

			break;
			case R.id.stop: {
				// Stop is sent to the service as an intent carrying its stop action, not as a
				// direct call.
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97279.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}

			break;
		}

		if (handled == false)
		{
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		Intent intent = null;

		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// Both groups play the row's track.
			case 14:
			case 15:
				{
					playTrack(index);

					// the analytics event values are computed but not reported
					getEventName();
					getActivityTitleForAnalytics();
				}

				break;
			case 11:
				{
					// download track and play it when done
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false)
						{
							// Hands the cache service a PendingIntent that asks AudioService to
							// play this row of this playlist, together with a PendingIntent that
							// loads the saved playlist file. Each PendingIntent gets a fresh
							// IdGenerator request code so one does not replace another.
							boolean autoPlay = true;

							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97279_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
							}
							Intent loadIntent = Radio97279_PlaylistManager.buildLoadIntent(this, "Radio97279_playlist.json");
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlayIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// download-and-play request goes out as a service intent.
								if (cacheService != null)
								{
									cacheService.downloadItem(item2.uri, false, autoPlay, autoPlayIntent);
								}
								else
								{
									intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
									intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", autoPlay);
									intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}

								// the analytics event values are computed but not reported
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;
			case 12:
				{
					// download track
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false)
						{
							// A plain download without auto-play, either as a service intent or by
							// calling the bound cache service.
							if (cacheService == null)
							{
								intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
								intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								cacheService.download(item2.uri);
							}
						}
					}
				}

				break;
			case 19:
				{
					// delete cached track
					if (playlist != null)
					{
						// The cached copy is deleted through the bound cache service when it
						// exists, or through a DELETE intent otherwise.
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(item1.uri);
							}
							else
							{
								intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
				}

				break;
			case 13:
				{
					// cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							cacheService.cancelDownload(item1.uri);
						}
					}
				}

				break;
			case 18:
				{
					// rewind the player if this track is current, then reset its cache entry
					boolean refreshList = false;
					if (audioService != null && playlist != null)
					{
						// If the row is the service's current track in this playlist, the player
						// goes back to its start before its cached progress is reset to 0.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							audioService.resetPosition();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
							refreshList = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(index), 0);
							refreshList = true;
						}

						if (refreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;
			case 16:
				{
					// Pause acts only when the row is the current track of the playlist the
					// service is playing; on any other row it does nothing.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							// pause it
							audioService.playerType = 3;
							audioService.setResumePending(false);
							intent = new Intent(audioService.getPauseAction(), null, Radio97279.this, audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			case 17:
				{
					// Stop follows the same rule as pause: only the service's current row of this
					// playlist.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							// stop it
							audioService.playerType = 3;
							audioService.setResumePending(false);
							intent = new Intent(audioService.getStopAction(), null, Radio97279.this, audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			case 4:
				{
					// Shares the selected row's text, falling back to the station name when the
					// row gives no text; a null row or playlist shows an error toast instead.
					if (shareMenuEnabled)
					{
						String trackTitle = "";

						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(index);

							if (item2 != null)
							{
								trackTitle = buildNowPlayingText(item2);

								String msg = trackTitle.length() == 0 ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : trackTitle;

								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
								intent = sendIntent;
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}

				break;
			case 6:
				{
					// track info
					if (playlist != null)
					{
						// Remembers the row and opens the progress dialog; onPrepareDialog for
						// that dialog starts the fetch.
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							trackInfoItem = item2;
							showDialog(3);
						}
					}
				}

				break;
			case 2:
				{
					// Each sound kind passes its group number as the request code. When system
					// settings cannot be written, the user is first asked to allow it.
					if (notificationSoundMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
				}

				break;
			case 3:
				{
					if (alarmSoundMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
				}

				break;
			case 1:
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;

		if (v == null)
		{
			return;
		}

		int vId = v.getId();

		if (vId == R.id.play)
		{
			// Hands the playlist to the service before asking it to play, starting at the
			// playlist's current index, or 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, Radio97279.this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
				intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				// the analytics event values are computed but not reported
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (vId == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, Radio97279.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (vId == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, Radio97279.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (vId == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, Radio97279.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Without playback of this playlist, only the cursor moves and the rows are
				// redrawn to show it.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, Radio97279.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vId == R.id.indicator_shuffle)
		{
			// toggle mode
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (vId == R.id.indicator_repeat)
		{
			// toggle mode
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	@Override
	public void a(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		// the analytics event values are computed but not reported
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void a(ContextMenu menu, int index)
	{
		// show context menu
		if (playlist == null || playlist.isValidIndex(index) == false)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ((ringtoneMenuEnabled && hasTelephony()))
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundMenuEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundMenuEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:

				// Each section shows its heading, divider and text only for a non-empty value;
				// otherwise all three are hidden.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or null title is replaced by the no-title message.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog lays out its
								// content, when the saved offset can be reached.
								scrollView.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				break;
			case 3:
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// A live stream's status page is fetched unless its URL already gave empty
					// metadata before; such a URL shows the dialog with empty metadata right away.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							this.trackInfoItem = item;
							final StreamInfoTask task = new StreamInfoTask(new StreamInfoListener()
							{
								@Override
								public void infoReady(StreamMetadata metadata)
								{
									// A status page that can't be read is remembered, so it is not asked for again.
									lastBadHtml = (metadata == StreamMetadata.empty()) ? item.uri : null;
									setTrackInfoHelper(item, metadata);
								}
							});
							trackInfoTask = task;

							// fetch stream info
							task.execute(new String[] { item.uri });
						}
						else
						{
							setTrackInfoHelper(item, StreamMetadata.empty());
						}
					}
					else
					{
						// A file track is read for tags, from the bundled asset or from its URL,
						// and the result goes through the callback below.
						this.trackInfoItem = item;

						final UrlInfoListener callback = new UrlInfoListener()
						{
							@Override
							public void infoReady(final AudioTags tags)
							{
								// The callback may arrive off the main thread, so the fields are
								// cleared here and all view work is posted to the handler. The
								// item's own title fills in a missing one; the description is the item's.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);

											trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : item.title;
											trackInfoArtist = tags != null ? tags.artist : "";
											trackInfoAlbum = tags != null ? tags.album : "";
											trackInfoYear = tags != null ? tags.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (item.isAsset())
						{
							// read info from the bundled asset
							final AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								// Asset names get the playlist folder as prefix. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3". If openFd throws,
								// the dialog shows only the item's title and description.
								String name = item.uri;
								String path = (playlist != null) ? playlist.folder : null;
								if (path != null && !path.equals(""))
								{
									name = path + "/" + name;
								}
								AssetFileDescriptor fd = getAssets().openFd(name);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);

											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							// get HTTP info
							final UrlInfoTask task = new UrlInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// With no item left, the progress dialog is removed and no info is shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case 3:
			{
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(this.getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// The dialog is removed only when a task was still running; otherwise the
						// cancel only closes it.
						TrackInfoTask task = trackInfoTask;
						if (task != null)
						{
							task.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = this.getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreListIndex()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListIndex()
	{
		// save state for next time
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					int currentSelection;
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						currentSelection = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentSelection);
					}

					editor.commit();
				}
			}
		}
	}

	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97279));
		}
		else
		{
			adapter = adapter == null ? null : recyclerView.getAdapter();
			if (adapter != null)
			{
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && playingTheCurrentPlaylist == false)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playingTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && playingTheCurrentPlaylist == false)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97279_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.url = "Radio97279/radio_playlist_468636_504518_97279";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio97279_PlaylistManager.setCurrentPlaylist(expander.build());
		expanderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97279_track_files);
		expanderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97279_track_titles);
		expanderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97279_track_descriptions);
		expanderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97279_track_types);
		expanderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97279_playlist.json");
		expanderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);

		startRefreshProgress();
	}

	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.action.SAVE", null, this, Radio97279_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97279_playlist.json");
		Radio97279_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setRingtoneWithPermission(int requestCode, final int index)
	{
		permissionRequestCode = requestCode;  // for onActivityResult
		permissionRequestType = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The field still holds the request code passed in, since it
									// was stored before the dialog opened.
									ActivityCompat.requestPermissions(Radio97279.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionRequestType = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestType = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio97279.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, final int index)
	{
		permissionRequestCode = requestCode;  // for onActivityResult
		permissionRequestType = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent;

					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
			});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	private void loadPlaylist(long maxAge)
	{
		Intent loaderIntent = new Intent("com.galravik.unitedstatesradio.Radio97279.PlaylistManager.action.LOAD", null, this, Radio97279_PlaylistManager.class);
		loaderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97279_playlist.json");
		loaderIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loaderIntent);
	}

	private void setRingtoneFromItem(int index, int type)
	{
		if (Radio97279.isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if ((hasTelephony() == false) && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int id = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	private static String getEventName()
	{
		String s = "Radio";
		String name = s.toLowerCase() + "_event";
		return name;
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song" with album "A", artist "B" and year "1999" gives "Song (A, B,
		// 1999)". Artist and year only give "Song (B, 1999)", and no metadata gives "Song". A web
		// URL is appended after a space. Without a title, the uri is used. A non-empty result is
		// wrapped in listening_to; a null item, or one with neither title nor uri, gives "".
		String result = "";

		if (item == null)
		{
			result = "";
		}
		else if (item.title != null && item.title.length() > 0)
		{
			result = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear)
			{
				result += " (";
				if (hasAlbum)
				{
					result += album;
					if (hasArtist)
					{
						result += ", ";
						result += artist;
					}
					if (hasYear)
					{
						result += ", ";
						result += year;
					}
				}
				else if (hasArtist)
				{
					result += artist;
					if (hasYear)
					{
						result = result + ", " + year;
					}
				}
				else if (hasYear)
				{
					result += year;
				}

				result += ")";
			}

			if (item.hasShareableUri())
			{
				result = result.length() > 0 ? result + " " : result;
				result += item.uri;
			}
		}
		else
		{
			String uri = item.uri;
			result = uri != null && uri.length() > 0 ? item.uri : "";
		}

		result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

		return result;
	}

	private void setTrackTitle(String text)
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

	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem)((PlaylistAdapter)adapter).getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setResumePending(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio97279.this, audioService.getClass());
				intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);

				startService(intent);

				// Clearing the view lets updateNowPlayingUi write the new track's title.
				trackTitleView = null;

				if (serviceBound)
				{
					updateNowPlayingUi();
				}
				else
				{
					serviceBinding = true;
					// If the service is not yet connected, the same play intent is used to bind,
					// and the connection callback refreshes the controls.
					bindService(intent, audioConnection, 1);
				}
			}
		}
	}

	private void updateNowPlayingUi()
	{
		if (audioService == null)
		{
			return;
		}

		if (isPlayingCurrentPlaylist())
		{
			if (audioService.isTrackLoaded())
			{
				if (trackTitleView == null)
				{
					String text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}

				int seekPosition = audioService.getPosition();
				String remaining = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
				setTimeText(remaining);
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(positionUpdater);
					timeCurrentView.postDelayed(positionUpdater, 1000);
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
	 * One shared Runnable, so removeCallbacks in onStop and here can find every pending post.
	 */
	private Runnable positionUpdater = new PositionUpdater();

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startRefreshProgress()
	{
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

	private boolean isNewHtml(String url)
	{
		return url != null && url.equals(lastBadHtml) == false;
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void updatePlayPauseButtons(boolean setButtons)
	{
		boolean playing = setButtons && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyToolbarTheme(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeId));

				toolbarTextColor = toolbarColor;
			}
		}
		else
		{
			toolbarTextColor = toolbarColor;
		}

		toolbarTintColor = toolbarTextColor;
		int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			toolbarTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, themeId), toolbarTextColor);
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarTextColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarTextColor);
		}

		img = (ImageView)findViewById(R.id.stop);
		if (img != null)
		{
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int colorDark, int color)
	{
		if (colorDark != -1)
		{
			controlsColor = colorDark;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarTheme(color);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null)
		{
			int callState = telMgr.getPhoneType();
			if (callState == TelephonyManager.PHONE_TYPE_NONE)
			{
				// no telephony on this device
				result = false;
			}
		}
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	void setTrackInfoHelper(final AudioItem item, final StreamMetadata stuff)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String shoutcastStuff = "";
					if (stuff != null && stuff != StreamMetadata.empty())
					{
						String delim = System.getProperty("line.separator");
						String format = stuff.getSongTitle().length() > 0 ? (item.title + delim + delim + stuff.getSongTitle()) : item.title;
						trackInfoTitle = format;
						// Any non-zero status counts as online.
						format = getString(stuff.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						format += delim;
						format += getString(R.string.metadata_current_listeners, stuff.currentListeners, stuff.uniqueListeners);
						format += delim;
						format += getString(R.string.metadata_peak_listeners, stuff.peakListeners);
						format += delim;
						format += getString(R.string.metadata_max_listeners, stuff.maxListeners);
						format += delim;
						format += getString(R.string.metadata_bitrate, stuff.bitrate);
						shoutcastStuff = format;
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStuff;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Cancels the track info fetch, if one is running: no task and no pending item remain.
	 */
	void cancelDownload()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
	}

	/**
	 * Refreshed track info is shown from its top.
	 */
	void markTrackInfoRefreshed()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * This screen posts no track info timeout, so there is none to stop.
	 */
	void cancelTrackInfoTimeout()
	{
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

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

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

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

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// reuse a single toast so messages replace each other
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoOnClickListener, DialogInterface.OnCancelListener cancelOnCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoOnClickListener).setNegativeButton(android.R.string.cancel, yesNoOnClickListener).setOnCancelListener(cancelOnCancelListener).create().show();
	}
}
