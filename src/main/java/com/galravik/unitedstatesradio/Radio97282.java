/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. When the resource arrays describe an expandable playlist,
 * Radio97282_PlaylistManager loads, expands and saves it in a service, and reports back through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist, list and service state.
 * Otherwise the playlist is built straight from the same arrays. AudioServiceReceiver and a
 * once-per-second runnable keep the title, time and buttons current. Per-track context menu
 * actions cover ringtone setting behind permission steps, sharing, track info dialogs fetched on
 * worker tasks, and download, cache and delete requests. Receivers and the audio binding are set
 * up in onStart and torn down in onStop.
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
import android.os.Parcelable;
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
 * The adapter reports a tap through a(int) and asks for a row's menu through a(ContextMenu, int);
 * onClick handles the transport buttons and the shuffle and repeat indicators.
 */
public class Radio97282 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it whether the "material" theme
	 * is enabled.
	 */
	private static AndromoActivity.MaterialChecker sharedHelper = new AndromoActivity.MaterialChecker();

	/**
	 * Set only from onToolbarSwatchReady when a real swatch arrives, and painted onto the music
	 * controls bar.
	 */
	private int toolbarColor;

	/**
	 * An asynchronous task that synchronizes the cache state of the playlist items with the cache service
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * Runs on a worker thread. It walks the playlist and brings each cached entry's flag and
		 * state in line with file presence and the service's current track. It returns true
		 * if anything changed, so the list is redrawn once, not per item.
		 */
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			// Becomes true when any entry's flag or state is written, so onPostExecute redraws the
			// list once at the end.
			boolean update = false;

			// With no playlist or no cache service there is nothing to compare, and the task
			// returns false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The first value decides whether a cached file still counts as usable; the second
				// decides whether queued downloads are started.
				boolean wifiConnected = NetworkState.isAvailable();
				boolean deviceIsOnline = NetworkState.isOnline();

				if (activity.audioService != null)
				{
					AudioItem currentItem;
					// When the service holds another playlist, isCurrentItem is only read together
					// with isThisPlaylist below, so no entry in this list gets a playing state.
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isThisPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					} else
					{
						currentItem = AudioItem.empty();
					}

					int num = activity.playlist.size();
					for (int i = 0; i < num; ++i)
					{
						// onStop cancels this task; the check ends the walk early, and
						// onPostExecute skips the redraw for a cancelled task.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(key))
							{
								CacheItem info = activity.cacheService.getCacheItem(key);

								// A cached entry loses its flag when its file is gone or
								// availability is off; for example, a deleted file turns cached
								// true into false and marks the list for redraw.
								if (info.cached)
								{
									if (!(wifiConnected && activity.isCacheFileAvailable(info.fileName)))
									{
										// The file no longer exists
										activity.cacheService.setFlag(key, false);
										update = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download without the flag gets the flag when its
									// file is there; otherwise its state drops to NONE. Both
									// outcomes change what the row shows, so update is set either
									// way.
									if (wifiConnected && activity.isCacheFileAvailable(info.fileName))
									{
										activity.cacheService.setFlag(key, true);
									} else
									{
										// We can't use the cache
										activity.cacheService.setState(key, CacheItem.CacheState.NONE);
									}

									update = true;
								}

								CacheItem.CacheState state = info.state;

								// Queued entries are handed to the download queue only while
								// online and only if downloadable and not a live stream; this
								// alone changes no stored state, so update stays as it is.
								if (deviceIsOnline && state == CacheItem.CacheState.QUEUED)
								{
									// Queue the download
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING))
								{
									// An entry still marked playing or streaming that is no longer
									// the service's current track is set to STOPPED.
									if (!isThisPlaylist || !isCurrentItem)
									{
										// Not the current file anymore so mark it stopped
										activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}

							// The current entry gets PLAYING, STREAMING or PAUSED from the service
							// on every run, so a playing track causes a redraw each time the task
							// runs.
							if (isThisPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;

									activity.cacheService.setState(key, state);
									update = true;
								} else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else
				{
					// Make sure the cache flags in the playlist are up to date
					int num = activity.playlist.size();
					// Without an audio service only the flag and file checks run; stored playback
					// states are left as they are.
					for (int i = 0; i < num; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String key = item.uri;

						if (activity.cacheService.hasItem(key))
						{
							CacheItem info = activity.cacheService.getCacheItem(key);

							if (info.cached)
							{
								if (!(wifiConnected && activity.isCacheFileAvailable(info.fileName)))
								{
									// The file no longer exists
									activity.cacheService.setFlag(key, false);
									update = true;
								}
							} else if (info.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (wifiConnected && activity.isCacheFileAvailable(info.fileName))
								{
									activity.cacheService.setFlag(key, true);
								} else
								{
									activity.cacheService.setState(key, CacheItem.CacheState.NONE);
								}
								update = true;
							}
						}
					}
				}
			}

			return update;
		}

		/**
		 * Runs on the UI thread, so it can touch the adapter directly.
		 */
		@Override
		protected void onPostExecute(Boolean update)
		{
			// Refresh the playlist if we're not canceled and an item has changed
			if (!isCancelled() && update)
			{
				if (activity.listView != null)
				{
					RecyclerView.Adapter adapter = activity.listView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		/**
		 * doInBackground reads all state through this reference, so it must be assigned before
		 * execute; the task does not set it itself.
		 */
		Radio97282 activity;

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Resolves the stored name to a full path through the cache service; a missing service, null
	 * or empty name gives false without touching the file system.
	 */
	private boolean isCacheFileAvailable(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Codes 1 to 3 go to both runtime permission requests and pendingRequestCode; 50 is the
	 * write-settings screen, matched in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int PERMISSION_WRITE_SETTINGS_REQUEST = 50;

	/**
	 * The code and position are stored first because the rationale dialog and
	 * onRequestPermissionsResult run later and read them back. There are three paths: explain then
	 * request, request at once, or start the ringtone job now if the permission is already held.
	 */
	private void saveWithStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// OK requests the permission with the stored code; Cancel, any other button or a
				// dismissed dialog clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
											{
												// Request the permission
												ActivityCompat.requestPermissions(Radio97282.this,
																				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																				pendingRequestCode);
												break;
											}

											case DialogInterface.BUTTON_NEGATIVE:
											default:
											{
												// Permission has been denied
												pendingRequestCode = -1;
												pendingPosition = -1;
												break;
											}
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										pendingRequestCode = -1;
										pendingPosition = -1;
									}
								});
			} else
			{
				// It's okay to request the permission now
				ActivityCompat.requestPermissions(Radio97282.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												requestCode);
			}

		} else
		{
			// Permission has been granted
			switch (requestCode)
			{
				default:
					break;

				// Each request code maps to one RingtoneManager type: 1 ringtone, 2 notification,
				// 3 alarm; other codes start nothing.
				case PERMISSION_REQUEST_RINGTONE:
				{
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_REQUEST_NOTIFICATION:
				{
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_REQUEST_ALARM:
				{
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared here only on the granted path; when a request was sent,
			// onRequestPermissionsResult clears them.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The last text passed to setTrackTitle; saved across recreation and compared with the
	 * no_track string by the service receiver.
	 */
	String statusText;

	/**
	 * Matches the two ringtone service results but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Okay
			} else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action))
			{
				// Okay
			} else
			{
				// Unexpected broadcast message
			}
		}
	}

	protected RecyclerView listView;
	/**
	 * Used by saveScrollPosition and restoreScrollPosition to keep the first visible row across
	 * refreshes.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes
	 * one day (86400000 ms) or 0 while a track info dialog is being restored; onRestart passes one
	 * day.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent;

		// Ask the playlist manager to load the playlist
		intent = new Intent("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.action.LOAD", null, this, Radio97282_PlaylistManager.class);

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the one shown until now; a service with no playlist also counts as
				// a match.
				boolean isThisPlaylist = false;

				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						isThisPlaylist = true;
					}
				}

				// Preserve the playlist modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the field is replaced: getRepeatMode takes the mode from the old
				// playlist, and getPlaylistMode prefers the stored preference.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands the loaded playlist over through a static slot, not through
				// the broadcast.
				Playlist currentPlaylist = Radio97282_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;

					// Restore the playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service is synced first so the current track index
					// carries over, then the adapter shows the new list, then the merged result is
					// written back.
					syncServicePlaylist(playlist);
					setupList();

					// Save the updated playlist
					savePlaylist();

					// syncServicePlaylist returns early when the playlists differ, so this hands
					// the playlist over again when the old one matched.
					if (isThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A paused service gets the blinking time, as the Paused broadcast does, since
					// no state broadcast arrives for a load.
					if (audioService != null && isPlayingThisPlaylist())
					{
						// A paused service blinks the time, as the Paused state does.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
			} else if ("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
					// No saved file could be used, so the playlist is rebuilt from the resource
					// arrays; that request also saves it.
					expandPlaylist();
			} else if ("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as the loaded case without a save here, since the expand request
				// asks the manager to save after expanding.
				boolean isThisPlaylist = false;

				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						isThisPlaylist = true;
					}
				}

				// Preserve the playlist modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist currentPlaylist = Radio97282_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;

					// Restore the playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupList();

					if (isThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist was handed over, so the refresh spinner does not stay
				// on.
				hideRefreshProgress();
			} else if ("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name; valueOf throws on a name PlaylistStatus does
				// not define. Only ERROR_EXPANDING acts, by stopping the spinner.
				String statusString =
								intent.getStringExtra(
												"com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						default:
							break;

						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hand the new playlist to the audio service, keeping the service's current track if the playlists match
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist otherPlaylist = audioService.getPlaylist();
			if (otherPlaylist != null)
			{
				// Playlist.checkInitialized runs before the isIdentical and isSamePlaylist comparisons below.
				Playlist.checkInitialized();
				// Callers assign the field before calling, so this compares the service's playlist
				// with the new one; an identical playlist skips the index search.
				if (!otherPlaylist.isIdentical(playlist))
				{
					// A different playlist is left with the service and the new one is not handed
					// over.
					if (!otherPlaylist.isSamePlaylist(newPlaylist))
						return;

					// For example, if the service's index 4 still holds its current item, index 4
					// is kept; otherwise the current item is searched in the new list, first as an
					// item, then by uri.
					int otherIndex = otherPlaylist.getCurrentIndex();
					if (otherIndex == -1 ||
									!AudioItem.isSame(
													otherPlaylist.getItem(otherIndex),
													audioService.getCurrentItem()))
					{
						// The other playlist matches the items but not
						//  necessarily the current track, so find the
						//  track in the other (updated) playlist

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							otherIndex = newPlaylist.indexOf(currentItem);
							if (otherIndex == -1)
							{
								otherIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							otherIndex = -1;
						}
					}

					// A failed search leaves -1, which is not valid, so the new playlist keeps its
					// own index.
					if (newPlaylist.isValidIndex(otherIndex))
						newPlaylist.setCurrentIndex(otherIndex);
				}
				// Preserve the previous player state
				newPlaylist.state = audioService.getState();
			}

			// Reached when the service had no playlist or the checks above passed.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Show a confirmation dialog
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons; it tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	/**
	 * Kept until applyThemeColors replaces them; with -1 passed and no toolbar theme, textColor
	 * keeps this value.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * -1 means read the text color from the toolbar theme. The chosen color tints the play, pause
	 * and stop icons and the title and time text.
	 */
	private void applyThemeColors(int primaryTextColor)
	{
		if (primaryTextColor == -1)
		{
			int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
			}
		} else
		{
			textColor = primaryTextColor;
		}
		accentColor = textColor;

		int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int primaryTextColor)
	{
		// -1 means no swatch, so the controls keep their background; the text colors are applied
		// in both cases.
		if (rgb != -1)
		{
			toolbarColor = rgb;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryTextColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97282_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decided by the shared theme checker for the "material" theme.
		return sharedHelper.isThemeEnabled(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Receivers are created and registered in onStart and set back to null in onStop, so a null
	 * field means not registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Start the set ringtone service
	 */
	private void startSetRingtone(int position, int ringtoneType)
	{
		// Check that we have external storage before calling get folder
		if (isExternalStorageMounted())
		{
			// Each failing check ends with a toast naming the reason instead of starting the
			// service.
			if (playlist != null)
			{
				// Check the audio item at position is set and not a stream
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed without it.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// Start the set ringtone service
							Intent intent = new Intent(Radio97282.this, SetRingtoneService.class);
							intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
							intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to a display name; for example TYPE_ALARM gives alarm_sound. A
	 * type other than the three handled throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	// Handle a result from a permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The track index comes from pendingPosition, saved before the request. An empty result
		// array, as on an interrupted request, counts as denied and starts nothing.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0 &&
								grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared on every code, including ones passed to super, so a later request starts clean.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Get true if the external storage is mounted
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * One Toast reused by showToast, so a quick series of mode changes replaces the text instead
	 * of queueing toasts.
	 */
	private Toast toast;

	/**
	 * Looked up lazily by setTimeText; the blink runnable and the progress loop use it only after
	 * that lookup.
	 */
	private TextView currentTimeView;

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Set when the track info dialog is created; onSaveInstanceState reads the scroll offset from
	 * it.
	 */
	private View trackInfoView;	// Cache for the view showing the track information
	int trackInfoScrollY;

	String trackInfoTitle;		// Which are separate to make preserving them easier
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * bindPending is set when a bind is requested and serviceBound when it connects; onStart binds
	 * only if both are false, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * -1 means no permission flow in progress; set before a flow starts and cleared when it ends
	 * or is refused.
	 */
	int pendingRequestCode = -1;
	int pendingPosition = -1;

	/**
	 * -1 until onCreate asks StationInfo for the default; share uses it to name the station when
	 * no track text exists.
	 */
	int stationId = -1;

	/**
	 * Below API 23 this is true; from 23 it follows Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean okay = true;
		if (android.os.Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this))
		{
			okay = false;
		}
		return okay;
	}

	/**
	 * Opens the system write-settings screen for this package; onActivityResult then continues
	 * with the storage step using the stored code and position.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
						Radio97282.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; false only for PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyService != null)
		{
			int phoneType = telephonyService.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The pause button shows only when asked and the service holds this playlist; for example,
	 * showPause true while the service plays another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		if (showPause && isPlayingThisPlaylist())
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		} else
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The menu item id carries the track index and the group id carries the action. The menu
	 * builder in this class adds groups 1, 2, 3, 4 and 6; an item id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		// Switch on the group of the selected item
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				default:
					result = super.onContextItemSelected(item);
					break;

				// Write-settings access is checked first, then storage access; the item counts as
				// handled even when the action is not allowed.
				case 1:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							saveWithStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
						} else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
						}
					}
					result = true;
					break;
				}

				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							saveWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
						} else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
						}
					}
					result = true;
					break;
				}

				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							saveWithStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
						} else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
						}
					}
					result = true;
					break;
				}

				case 4:
				{
					if (shareAllowed)
					{
						AudioItem item1;
						String message;
						String name;

						if (playlist != null)
						{
							item1 = playlist.getItem(itemId);
							if (item1 != null)
							{
								// An empty result from buildNowPlayingText falls back to
								// "listening to" with the station name.
								message = buildNowPlayingText(item1);
								if (message.length() == 0)
								{
									name = StationInfo.getStationName(this, stationId);
									message = getString(R.string.listening_to, name);
								}

								// Set up the intent for sharing
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);

								// Share now-playing information
								startActivity(shareIntent);
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					result = true;
					break;
				}

				case 6:
				{
					// Preserve the item to get the track info for
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null)
						{
							// The item must be stored before showDialog, because onPrepareDialog
							// for the progress dialog reads it to start the fetch.
							pendingItem = item1;

							// Show the track info on a worker thread
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					result = true;
					break;
				}

				case 11:
				{
					// Download
					AudioItem item1;
					if (playlist != null)
					{
						item1 = playlist.getItem(itemId);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							// Set up the intent to start playback after download completes
							int intentId = IdGenerator.next();
							Playlist playlist1 = playlist;
							String title = item1.title;
							Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", itemId);

							// Pass the player type
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

							// Set up a unique identifier for the playlist to use
							if (playlist1 != null)
								playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist1.name);
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97282_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);

							// Intent for reloading the playlist
							Intent loadIntent = Radio97282_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// The reload intent lets the audio service ask the playlist manager to
							// load this playlist file.
							playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);

							if (playPendingIntent != null)
							{
								// A known cache service is called directly; otherwise the cache
								// service is started with an intent that carries the play intent
								// for autoplay.
								if (cacheService != null)
								{
									cacheService.downloadItem(item1.uri, false, true, playPendingIntent);
								} else
								{
									// Start the download service if it's not running yet, to start playing after downloading finishes
									Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item1.uri);
									cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}

								getEventTag();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					result = true;
					break;
				}

				case 12:
				{
					// Cache
					AudioItem item1;

					if (playlist != null)
					{
						item1 = playlist.getItem(itemId);
						// Same checks as download, but no play intent is attached, so the file is
						// only cached.
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							// Start caching downloadable audio items without waiting for playback
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item1.uri);
								// Don't start playback when finished
								cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else
							{
								cacheService.download(item1.uri);
							}
						}
					}

					result = true;

					break;
				}

				case 13:
				{
					// Cancel download
					AudioItem item1;

					if (playlist != null)
					{
						// Cancelling needs a service reference; without one nothing is sent.
						if (cacheService != null)
						{
							item1 = playlist.getItem(itemId);
							if (item1 != null)
							{
								cacheService.cancelDownload(item1.uri);
							}
						}
					}

					result = true;
					break;
				}

				// Falls through to the next case, so both groups play the track.
				case 14:
				{
					// Play
				}
				case 15:
				{
					playTrack(itemId);

					getEventTag();
					getActivityTitleForAnalytics();

					result = true;
					break;
				}

				case 16:
				{
					// Pause
					Intent pauseIntent;

					// Only the current track of the playlist the service holds can be paused;
					// other rows are ignored.
					if (audioService != null && playlist != null)
					{
						boolean isCurrentPlaylist = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								isCurrentPlaylist = true;
							}
						}

						if (isCurrentPlaylist)
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}

					result = true;
					break;
				}

				case 17:
				{
					// Stop
					Intent stopIntent;

					if (audioService != null && playlist != null)
					{
						boolean isCurrentPlaylist = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								isCurrentPlaylist = true;
							}
						}

						if (isCurrentPlaylist)
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}

					result = true;
					break;
				}

				case 18:
				{
					// Reset the playback position
					boolean changed = false;

					// For the current track the service rewinds and the cached progress is zeroed;
					// for any other row only the cached progress is zeroed, which needs a cache
					// service. The list is redrawn when either happened.
					if (audioService != null && playlist != null)
					{
						boolean isCurrentPlaylist = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								isCurrentPlaylist = true;
							}
						}

						if (isCurrentPlaylist)
						{
							audioService.playerType = 3;
							audioService.setResumePending(false);
							audioService.resetPosition();

							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(itemId), 0);
							changed = true;
						} else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(itemId), 0);
								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = listView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					result = true;
					break;
				}

				case 19:
				{
					// Delete
					AudioItem item1;

					if (playlist != null)
					{
						item1 = playlist.getItem(itemId);
						if (item1 != null)
						{
							// Without a service reference the delete is sent as an intent to the
							// cache service.
							if (cacheService == null)
							{
								Intent intent;
								intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item1.uri);
								startService(intent);
							} else
							{
								cacheService.deleteItem(item1.uri);
							}
						}
					}
					result = true;
					break;
				}
			}
		} else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	private boolean retainedInstance;

	private AudioService audioService;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service; the checks below cover a reference that
			// yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls before the playlist handover below.
			updatePlaybackUi();

			boolean isThisPlaylist = false;
			if (audioService != null)
				isThisPlaylist = isPlayingThisPlaylist();

			if (audioService != null && isThisPlaylist)
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
						blinkTask.start();
				}
			}

			// Three cases: an empty service gets this playlist; a matching one is adopted so
			// activity, adapter and service share one object; a different one is left playing.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// The audio service does not have our playlist so transfer it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				} else if (playlist.isSamePlaylist(audioPlaylist))
				{
					// The playlists match so re-use the audio service's
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setResumePending(false);

					PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// A track index from the launching intent wins over the generic start at track 0.
				// Both are cleared so a later reconnect does not start playback again. As in
				// setupList, playback starts only if the service is stopped, or paused on a
				// matching playlist.
				boolean canAutoPlay = audioService.isStopped() ||
								(audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);

					// Clear the auto-play track and pending state
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction = false;
	private MenuItem refreshItem;

	/**
	 * Collapsing the action view ends the spinner, and the pending request is dropped.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Accessor for creating the event tag for actions
	 */
	private static String getEventTag()
	{
		String tag = "Radio";

		tag = tag.toLowerCase();
		tag += "_event";

		return tag;
	}

	private static final String PLAYLIST_FILENAME = "Radio97282_playlist.json";

	/**
	 * The manager's static slot gets a playlist with this name, id and modes before the EXPAND
	 * request; the service fills it from the resource arrays and saves it, and PLAYLIST_EXPANDED
	 * brings it back.
	 */
	private void expandPlaylist()
	{
		Intent intent;

		// Ask the playlist manager to expand the playlist
		intent = new Intent("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97282_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio97282/radio_playlist_468636_504518_97282";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat starts OFF; the receiver restores the user's mode after expansion.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio97282_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97282_track_files);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97282_track_titles);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97282_track_descriptions);
		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97282_track_types);

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Starts the refresh spinner, or defers it until the menu exists.
		updateRefreshProgress();
	}

	/**
	 * Set up the list with the playlist information
	 */
	private void setupList()
	{
		// Without a list there is nowhere to show the playlist, and auto-play is skipped as well.
		if (listView == null)
			return;

		// The adapter is built once; later calls only swap its playlist.
		if (listView.getAdapter() == null)
		{
			PlaylistAdapter adapter;
			int rowResId =  R.layout.audio_list_row_radio97282;
			adapter = new PlaylistAdapter(this, this, this, playlist, rowResId);

			listView.setAdapter(adapter);
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// For example, AutoPlayTrack 2 in the launching intent with a stopped service plays
			// track 2; both markers are cleared whether or not playback starts.
			if (autoPlayTrack >= 0)
			{
				boolean isNewPlaylist = true;
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					isNewPlaylist = false;
				}

				// Auto-play happens only if the service is stopped, or paused on a matching
				// playlist. A paused service with a different playlist is left alone.
				if (audioService.isStopped() ||
								(audioService.isPaused() && !isNewPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending)
			{
				boolean isNewPlaylist = true;
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					isNewPlaylist = false;
				}

				if (audioService.isStopped() ||
								(audioService.isPaused() && !isNewPlaylist))
				{
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// One preferences file shared by the audio activities holds the shuffle and repeat modes;
		// per-activity scroll data uses getPreferences instead.
		return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Radio97282.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then this playlist, then the service, then SEQUENTIAL. valueOf
	 * throws on a stored name ShuffleMode does not define.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The order differs from getPlaylistMode: the playlist comes first, then the stored name, with
	 * an unknown name ignored, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		if (playlist != null)
			return playlist.repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", null);
			if (name != null)
			{
				try
				{
					return Playlist.RepeatMode.valueOf(name);
				} catch (IllegalArgumentException e)
				{
					// Unknown name, use the default below
				}
			}
		}
		return Playlist.RepeatMode.OFF;
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Radio97282.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the first row when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(Radio97282.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						// The player state and current track are saved with the scroll position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the position is stored before the activity
					// goes on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and this playlist, stores it for getRepeatMode, and shows
	 * the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Apply the repeat mode
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// Save the new mode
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

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Also sets the service's playlist, which may be the same object as this one after a handover.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Apply the shuffle mode
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (audioService != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				audioPlaylist.shuffleMode = mode;
			}
		}

		// Save the new mode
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

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play
			if (audioService != null)
			{
				// The service gets this playlist and starts at its current index, or 0 without a
				// playlist.
				Intent startIntent;
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				// Pass the player type
				startIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				getEventTag();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause)
		{
			// Pause
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop)
		{
			// Stop
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev)
		{
			// Prev
			if (isPlayingThisPlaylist())
			{
				// When the service holds this playlist it moves the track; otherwise only the
				// selection in the shown list moves.
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else
			{
				// Use the visible playlist
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next)
		{
			// Next
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else
			{
				// Use the visible playlist
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle)
		{
			// Cycle the playlist modes
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat)
		{
			// Cycle the repeat state
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97282_activity_title);

		// Inflate the playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated before the buttons are looked up, since the buttons come from
		// radio_controls; NO_ID lets the inflated root keep the id from its layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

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

		// Fixed size lets RecyclerView skip remeasuring itself when rows change.
		listView = (RecyclerView) findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationInfo.getDefaultStationId(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// These keys must match what onSaveInstanceState writes.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending item means a fetch was under way, so the state is treated as restoring
			// track info.
			if (pendingItem != null)
				restoringTrackInfo = true;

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

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// The launching track is read only on a fresh start, so recreation does not start it
			// again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else
		{
			fromNotification = false;
		}

		// A fresh start not coming from the notification starts track 0 once the service connects,
		// unless a launching track was given.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// A second request is not sent while the manager is busy; its broadcast will deliver the
		// playlist.
		if (!Radio97282_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97282_track_types, R.array.Radio97282_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A shown or restored track info dialog asks for age 0 instead of one day.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else
			{
				// A non-expandable playlist is built here from the resource arrays, with no
				// manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio97282/radio_playlist_468636_504518_97282";
				Playlist.PlaylistExpander loaded = expander.addTracks(this,
								R.array.Radio97282_track_files,
								R.array.Radio97282_track_titles,
								R.array.Radio97282_track_descriptions,
								R.array.Radio97282_track_types);
				loaded.source = Playlist.Source.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				setupList();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				// A fresh start while the manager is busy recomputes expandability, which decides
				// the refresh item.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97282_track_types, R.array.Radio97282_track_files);
			}
			if (Radio97282_PlaylistManager.isExpanding(this))
			{
				updateRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the fetch and dropping the pending item keeps a late result from opening a
		// dialog for a gone activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Ids for the managed dialogs: showDialog builds them in onCreateDialog and refreshes them in
	 * onPrepareDialog; preparing the progress dialog starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	AudioItem pendingItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask infoTask;

	/**
	 * Clears the task fields at once, then posts the dialog work to the handler, so it runs on the
	 * UI thread where the handler was created.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Clear the task
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// For example, item title "X" with song title "Y" gives "X", two line breaks,
					// then "Y"; empty metadata gives only the item title and no status text.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						final String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Any nonzero status value is shown as online.
						trackInfoShoutcast = getString(metadata.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
										lineSeparator +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result opens at the top of the dialog.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info fetch: no task and no pending item remain.
	 */
	void clearTrackInfoState()
	{
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * The track info views show the new info from its top; onPrepareDialog fills them.
	 */
	void bindTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the track info dialog, so the next show builds it anew.
	 */
	void refreshTrackInfoView()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Holds the uri of the last stream whose metadata came back empty; volatile so a write on one
	 * thread is seen on another. Saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Called with a uri; for example null gives false, and the uri stored in lastBadHtml gives
	 * false.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancel the track info request when the dialog is cancelled
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio97282.this);

				dialog = builder.setCancelable(true)
								// Specify the view to show
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialogInterface, int i)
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
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Update the item information
				if (showingTrackInfo)
				{
					// Each section below shows its heading, divider and text only when the value
					// is non-empty, and hides all three otherwise.
					if (trackInfoView != null)
					{
						TextView textView;
						View view;

						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							// An empty or null title shows the track_has_no_title text instead.
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						{
							view = trackInfoView.findViewById(R.id.artist_heading);
							View viewLine = trackInfoView.findViewById(R.id.artist_line);

							textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
							if (trackInfoArtist != null && trackInfoArtist.length() > 0)
							{
								if (view != null)
									view.setVisibility(View.VISIBLE);
								if (viewLine != null)
									viewLine.setVisibility(View.VISIBLE);

								if (textView != null)
								{
									textView.setText(trackInfoArtist);
									textView.setVisibility(View.VISIBLE);
								}
							} else
							{
								if (view != null)
									view.setVisibility(View.GONE);
								if (viewLine != null)
									viewLine.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}

						{
							view = trackInfoView.findViewById(R.id.album_heading);
							View viewLine = trackInfoView.findViewById(R.id.album_line);

							textView = (TextView)trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
							{
								if (view != null)
									view.setVisibility(View.VISIBLE);
								if (viewLine != null)
									viewLine.setVisibility(View.VISIBLE);
								if (textView != null)
								{
									textView.setText(trackInfoAlbum);
									textView.setVisibility(View.VISIBLE);
								}
							} else
							{
								if (view != null)
									view.setVisibility(View.GONE);
								if (viewLine != null)
									viewLine.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}

						{
							view = trackInfoView.findViewById(R.id.year_heading);
							View viewLine = trackInfoView.findViewById(R.id.year_line);

							textView = (TextView)trackInfoView.findViewById(R.id.year_text);
							if (trackInfoYear != null && trackInfoYear.length() > 0)
							{
								if (view != null)
									view.setVisibility(View.VISIBLE);
								if (viewLine != null)
									viewLine.setVisibility(View.VISIBLE);
								if (textView != null)
								{
									textView.setText(trackInfoYear);
									textView.setVisibility(View.VISIBLE);
								}
							} else
							{
								if (view != null)
									view.setVisibility(View.GONE);
								if (viewLine != null)
									viewLine.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}

						{
							view = trackInfoView.findViewById(R.id.shoutcast_heading);
							View viewLine = trackInfoView.findViewById(R.id.shoutcast_line);

							textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
							if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
							{
								if (view != null)
									view.setVisibility(View.VISIBLE);
								if (viewLine != null)
									viewLine.setVisibility(View.VISIBLE);
								if (textView != null)
								{
									textView.setText(trackInfoShoutcast);
									textView.setVisibility(View.VISIBLE);
								}
							} else
							{
								if (view != null)
									view.setVisibility(View.GONE);
								if (viewLine != null)
									viewLine.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}

						{
							view = trackInfoView.findViewById(R.id.description_heading);
							View viewLine = trackInfoView.findViewById(R.id.description_line);

							textView = (TextView)trackInfoView.findViewById(R.id.description_text);
							if (trackInfoDescription != null && trackInfoDescription.length() > 0)
							{
								if (view != null)
									view.setVisibility(View.VISIBLE);
								if (viewLine != null)
									viewLine.setVisibility(View.VISIBLE);
								if (textView != null)
								{
									textView.setText(trackInfoDescription);
									textView.setVisibility(View.VISIBLE);
									// Posted so the scroll runs after layout; the saved offset is
									// applied only when a description is shown.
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
							} else
							{
								if (view != null)
									view.setVisibility(View.GONE);
								if (viewLine != null)
									viewLine.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// Set up the handler to get information about the selected track
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					// Live streams fetch stream metadata; a uri that failed last time gets the
					// dialog at once with empty metadata instead of another request.
					if (item.type.isLiveStream())
					{
						// Get the stream metadata on a worker thread in case the metadata server hangs
						if (isDifferentFromLastBad(item.uri))
						{
							pendingItem = item;
							StreamInfoListener callback = new StreamInfoListener()
							{
								@Override
								public void infoReady(StreamMetadata metadata)
								{
									// A status page that can't be read is remembered, so it is not asked for again.
									lastBadHtml = (metadata == StreamMetadata.empty()) ? item.uri : null;
									showTrackInfo(item, metadata);
								}
							};

							StreamInfoTask task = new StreamInfoTask(callback);

							// Preserve the task to cancel it if needed
							infoTask = task;

							task.execute(new String[]{item.uri});
						} else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else
					{
						pendingItem = item;
						// Plain tracks read audio tags, from a bundled asset or from the remote
						// uri.
						UrlInfoListener callback = new UrlInfoListener()
						{
							@Override
							public void infoReady(AudioTags tags)
							{
								// The tags fill the title (the item's own title when they have none),
								// artist, album and year; the description is the item's.
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								clearTrackInfoState();
								trackInfoTitle = (tags != null && tags.title.length() > 0) ? tags.title : item.title;
								trackInfoArtist = (tags != null) ? tags.artist : "";
								trackInfoAlbum = (tags != null) ? tags.album : "";
								trackInfoYear = (tags != null) ? tags.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								bindTrackInfo();
								showingTrackInfo = true;
								refreshTrackInfoView();
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						boolean isAsset = item.isAsset();
						if (isAsset)
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

							// Preserve the task to cancel it if needed
							infoTask = assetInfoTask;

							try
							{
								String uri = item.uri;
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3";
								// an empty or missing folder opens the uri as given.
								String folder = (playlist != null) ? playlist.folder : null;
								String assetPath;
								if (folder != null && !"".equals(folder))
									assetPath = folder + "/" + uri;
								else
									assetPath = uri;
								AssetFileDescriptor afd = getAssets().openFd(assetPath);

								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e)
							{
								// When the asset cannot be opened, the task is dropped and
								// TrackInfoFallback is posted with the item.
								e.printStackTrace();

								// Clear the pending item
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new TrackInfoFallback(this, item));
								}
							}
						} else
						{
							UrlInfoTask task = new UrlInfoTask(callback);

							// Preserve the task to cancel it if needed
							infoTask = task;

							task.execute(new String[]{item.uri});
						}
					}
				} else
				{
					// Missing information
					if (handler != null)
					{
						// Without a pending item there is nothing to fetch, and TrackInfoFailure
						// is posted.
						handler.post(new TrackInfoFailure(this));
					}
				}

				break;
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Each run flips the time view between visible and invisible; Paused starts it, and the other
	 * states stop it and force the view visible.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				} else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private int displayRotation = -1;
	/**
	 * -1 means no launching track is waiting for the service.
	 */
	private int autoPlayTrack = -1;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Start playing the track with the specified index
	 */
	private void playTrack(int trackIndex)
	{
		// The index is set first so the playlist handed to the service points at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		AudioItem item = null;
		// The item comes from the adapter, so without an adapter nothing starts.
		if (adapter != null)
			item = (AudioItem) adapter.getItem(trackIndex);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setResumePending(false);

				Intent intent;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// The same intent starts the service and, if needed, binds to it.
				intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the view lets updatePlaybackUi set the title from the service, since it
				// sets the title only when this view is null.
				trackTitleView = null;

				// Bind to the audio service if not bound yet
				if (!serviceBound)
				{
					// Binding here covers a tap before onStart's bind connected;
					// onServiceConnected then refreshes the controls.
					bindPending = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Create the text for now-playing information
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Shareable
		// items append " " and the uri, and an item without a title uses its uri. A non-empty
		// result is wrapped in listening_to; an item with neither title nor uri gives "".
		String nowPlaying = "";

		if (item != null)
		{
			String songTitle = item.title;

			if (songTitle != null && songTitle.length() > 0)
			{
				{
					String artist = item.artist;
					String album = item.album;
					String year = item.year;

					boolean haveArtist = artist != null && artist.length() > 0;
					boolean haveAlbum = album != null && album.length() > 0;
					boolean haveYear = year != null && year.length() > 0;

					if (haveArtist || haveAlbum || haveYear)
					{
						// Only the parts present are joined with ", "; for example, album "B"
						// alone gives "Song (B)".
						songTitle += " (";
						if (haveArtist)
						{
							songTitle += artist;
							if (haveAlbum)
							{
								songTitle += (", " + album);
							}
							if (haveYear)
							{
								songTitle += (", " + year);
							}
						} else if (haveAlbum)
						{
							songTitle += album;
							if (haveYear)
							{
								songTitle += (", " + year);
							}
						} else if (haveYear)
						{
							songTitle += year;
						}
						songTitle += ")";
					}
				}

				// Append the link only for shareable items
				if (item.hasShareableUri())
				{
					if (songTitle.length() > 0)
						songTitle += " ";
					songTitle += item.uri;
				}

				nowPlaying = songTitle;
			} else
			{
				String resolved = item.uri;
				if (resolved != null && resolved.length() > 0)
					nowPlaying = item.uri;
			}
		}

		nowPlaying = (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";

		return nowPlaying;
	}

	/**
	 * Handle received broadcast messages from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts from other playlists
			if (!isPlayingThisPlaylist())
			{
				// Every action is dropped while the service holds another playlist or either
				// playlist is missing.
				return;
			}

			if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							// Preparing shows the service's now-playing text, shows pause, stops
							// the blink and resets the time to 0:00.
							setTrackTitle(audioService.getNowPlayingText());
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
					}

					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTask != null)
						{
							blinkTask.start();
						}
						break;
					}

					default:
					{
						// NOP
						break;
					}
				}

				// Rows show playback state, so the list is redrawn after any state change.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is formatted by TimeFormatter for the time text; the seek bar
					// is moved only when it has been looked up.
					int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else
				{
					int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update
			} else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, a new text is blanked if the title
				// shows something other than no_track, for example an error message that is still
				// on screen.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				} else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// The service's error message replaces the title.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isPlaying;
	}

	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isTrackLoaded())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int duration;
				// Holds the current position; -1 shows 0:00.
				duration = audioService.getPosition();
				if (duration != -1)
				{
					setTimeText(TimeFormatter.format(duration));
				} else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Starts the once-per-second progress loop. The runnable reposts itself only
					// while playing, so the loop ends on pause or stop. An earlier post is removed
					// first, so only one loop runs.
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reposts itself on the seek bar when it exists and on the time view otherwise; onStop removes
	 * it from both. A position of -1 sets the bar to -1 and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					} else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * The playlist goes into the manager's static slot before the SAVE request, which carries only
	 * the file name.
	 */
	private void savePlaylist()
	{
		Intent intent;

		// Ask the playlist manager to save the playlist
		intent = new Intent("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.action.SAVE", null, this, Radio97282_PlaylistManager.class);

		intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Pass the playlist
		Radio97282_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void a(int itemIndex)
	{
		// A negative index from the adapter means no row and is ignored.
		if (itemIndex < 0)
			return;

		playTrack(itemIndex);

		getEventTag();
		getActivityTitleForAnalytics();
	}

	@Override
	public void a(ContextMenu contextMenu, int itemIndex)
	{
		// Entries use the track index as item id and the action as group, the keys
		// onContextItemSelected reads; invalid indexes get no menu.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in startSetRingtone.
			if (ringtoneAllowed && hasTelephony())
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The title of the current item
	 */
	private TextView trackTitleView;

	/**
	 * The track's progress
	 */
	private SeekBar seekBar;

	/**
	 * The play button
	 */
	private ImageButton playButton;

	/**
	 * The pause button
	 */
	private ImageButton pauseButton;

	/**
	 * The stop button
	 */
	private ImageButton stopButton;

	/**
	 * The playlist being played
	 */
	private Playlist playlist;

	/**
	 * The cache session
	 */
	private CacheSession cacheTask;

	/**
	 * Handler for posting work to the UI thread
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask loadTask;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case PERMISSION_WRITE_SETTINGS_REQUEST:
			{
				// Check that the user granted the permissions
				if (canWriteSettings())
				{
					// Okay
					if (pendingRequestCode != -1 && pendingPosition != -1)
					{
						saveWithStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else
				{
					// Nothing to do
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			}

			default:
			{
				// Unknown/unexpected request code
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Expands the refresh action view now, or sets the pending flag when the menu item does not
	 * exist yet.
	 */
	private void updateRefreshProgress()
	{
		boolean needAction = false;

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else
		{
			needAction = true;
		}
		startProgressPending = needAction;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved here so a refresh or a return to the screen restores the same row.
		saveScrollPosition();

		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: EXPANDED re-expands and saves, SAVED reloads
		// with a one-day limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio97282_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				// This will save the playlist when finished
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Check for expired playlist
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds once; the START action carries the same player type as the other intents sent from
		// here.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, Radio97282.this, AudioService.class);
			intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered only when null; onStop clears them, so each start registers
		// fresh ones.
		if (audioReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedstatesradio.Radio97282.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs after registration so the controls match the service at once.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if (playlistExpandable)
		{
			// The playlist is saved only when the manager is not already saving or expanding it.
			if (!Radio97282_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindPending)
		{
			// Unbinds when a bind is pending as well, so the connection is not left behind.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Unregister from broadcasts from the AudioService
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			// Unregister the SetRingtoneReceiver
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			// Unregister the PlaylistManagerReceiver
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop stops here; updatePlaybackUi starts it again on the next start.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		trackTitleView = null;
		seekBar = null;

		// A spinner left running is ended, and the pending request is dropped.
		hideRefreshProgress();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown)
		{
			// The share item is forced into the action bar with its icon when shown; otherwise it
			// is removed.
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
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept only for expandable playlists, and a spinner request made
			// before the menu existed is replayed.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				updateRefreshProgress();
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				// Repeat items need a playlist; without one the item goes on to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			// The shuffle items leave result false, so super also receives them.
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.share:
			{
				String message = "";
				String name1;

				// With a loaded track the service's text is used, unless it equals no_track,
				// followed by the item's uri when shareable; otherwise the playlist's current
				// item; and when both give "", the station name.
				if (audioService != null && audioService.isTrackLoaded())
				{
					// Share now-playing information
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri())
					{
						if (message.length() > 0)
							message += " ";
						message += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item1 = playlist.getCurrentItem();
					message = buildNowPlayingText(item1);
				}

				if (message.length() == 0)
				{
					name1 = StationInfo.getStationName(this, stationId);
					message = getString(R.string.listening_to, name1);
				}

				// Set up the intent for sharing
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				// Share now-playing information
				startActivity(shareIntent);
				result = true;
				break;
			}

			case R.id.stop:
			{
				// Stop
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				result = true;
				break;
			}

			// Only shows a toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh:
			{
				// Saving first lets setupList restore this row when the expanded playlist arrives.
				saveScrollPosition();	// Save the position so it can be restored after the refresh

				expandPlaylist();

				getEventTag();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Null until CacheConnection connects; callers send intents to the cache service instead while
	 * it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private CacheConnection cacheConnection = new CacheConnection();

	private class CacheConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Binds to the shared cache file and passes this activity's own cache file name to
			// mergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Select the cache files
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio97282_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears cacheBound and cacheTask; cacheService keeps its value.
			cacheBound = false;
			cacheTask = null;
		}
	}

}
