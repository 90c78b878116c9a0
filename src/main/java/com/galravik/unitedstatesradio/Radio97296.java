/*
 * Shows one radio station's playlist in a RecyclerView and drives a bound AudioService with
 * intents sent through startService, while local broadcasts from the service move the title, time,
 * seek bar and play/pause buttons. The playlist is either built at once from resource arrays or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by Radio97296_PlaylistManager,
 * whose broadcasts swap the new list in and hand it to the service. Autoplay, shuffle and repeat
 * are shared between the activity's playlist and the service's, and the modes persist in
 * SharedPreferences. A long press opens a context menu whose ringtone, notification and alarm
 * entries go through a write-settings step, then a storage-permission step, before
 * SetRingtoneService is started. Its track-info entry shows a progress dialog while an async task
 * reads stream metadata or file tags.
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
import java.util.Map;

public class Radio97296 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Station whose name fills empty share text; -1 means unset, and onCreate then asks
     * StationInfo for the default station.
     */
    int stationId = -1;
    /**
     * List shown by the adapter. It may be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's loaded or expanded list.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * When true the options menu pins the share item as an always-visible icon; when false the
     * item is removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Flipped on each run of the blink runnable, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) instead of being
     * built in place. It is saved in instance state and also decides the saves in onStop and the
     * reloads in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh start that did not come from a notification. onServiceConnected or
     * refreshPlaylistAdapter, whichever first sees both a playlist and a service, plays track 0
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none. It
     * takes precedence over autoPlayPending and is cleared once checked, whether or not anything
     * played.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction holds; null until the options menu is
     * created.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for while no menu item existed, so
     * onCreateOptionsMenu starts it later; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action belongs in the menu. It is set when the playlist is expandable,
     * because only then can expandPlaylist rebuild it.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * Group ids matched in onContextItemSelected. In each context menu item the group id picks the
     * action and the item id carries the track's list position.
     */
    private static final int CONTEXT_QUEUE = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_MARK_NOT_VIEWED = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Ids for the deprecated showDialog/onCreateDialog pair: the track-info sheet and the
     * indeterminate progress shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVE = 3;

    // Preferences
    private static final String PERSISTENT_STATE_PREFERENCES_NAME = "com.galravik.unitedstatesradio.AudioActivity";
    private static final String PERSISTENT_STATE_CURRENT_TRACK = "currentTrack";
    private static final String PERSISTENT_STATE_LIST_INDEX = "listIndex";
    private static final String PERSISTENT_STATE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Shuffle mode is stored under the key "PLAYLIST_MODE" as the enum's name().
     */
    private static final String PERSISTENT_STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PERSISTENT_STATE_PLAYER_STATE = "playerState";

    /**
     * File the playlist manager loads from and saves to; it is also named in the load intent
     * attached to queued downloads.
     */
    private static final String PLAYLIST_FILENAME = "Radio97296_playlist.json";

    /**
     * Used as the expander's url for both the directly built and the manager-expanded playlist, so
     * the two identify the same list.
     */
    private static final String PLAYLIST_STORAGE_KEY_REGULAR = "Radio97296/radio_playlist_468636_504518_97296";

    /**
     * When the cache service connects, this per-station cache file is merged into the shared cache
     * and deleted.
     */
    private static final String CACHE_FILENAME_REGULAR = "Radio97296_cache.dat";

    /**
     * Bundle keys for onSaveInstanceState; onCreate reads the same keys back.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_ARTIST_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_ARTIST_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ARTIST_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_ARTIST_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_ARTIST_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_ARTIST_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_BEING_GOT_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Track-info layout inflated by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info sheet. It is saved across recreation, reset to 0 for freshly
     * fetched info, and applied after layout when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog; empty or null sections are hidden. The values survive
     * recreation so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be on screen; its OK button and cancel clear it, and
     * onPrepareDialog fills the sheet only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. Setting it before showDialog(DIALOG_RETRIEVE) makes
     * onPrepareDialog start the task; it is parcelled across recreation so the fetch restarts.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty. isNewHtml rejects that URI so
     * the next request skips the network fetch; it is written from the listener callback.
     */
    volatile String lastBadHtml;

    /**
     * Shared helper; isParentReachable asks it whether the "material" theme is enabled.
     */
    private static AndromoActivity.MaterialChecker activityHelper = new AndromoActivity.MaterialChecker();

    /**
     * Feature switches for the context menu. An entry is added, and its selection acted on, only
     * while the matching switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected. It is left in place on disconnect and cleared
     * only in onDestroy, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Set once the connection reports in; serviceBindRequested is set as soon as bindService is
     * called, so onStart never binds twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Bound cache service. Download and delete actions use it when present and otherwise send an
     * equivalent intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Action and playlist position waiting on a permission step; -1 in either means nothing is
     * pending. Each branch of the permission flow either consumes them or resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so a new message replaces the shown one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Text and accent colours for the playback controls, overwritten by applyToolbarColor.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Handler built on the thread that creates the activity. Dialog removal and display are posted
     * through it so they run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation; it stays -1 if no display could be read.
     */
    private int displayRotation = -1;

    @Override
    public void a(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void a(ContextMenu menu, int position) {
        AudioItem item;

        // With no playlist or an out-of-range position, nothing is added, so the menu is empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);

        // Track info is offered only for a real item; otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs telephony; isPhoneCapable treats a missing TelephonyManager as capable.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int id;
        int groupId;

        id = aItem.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(aItem);
        }

        AudioItem item;

        groupId = aItem.getGroupId();

        switch (groupId) {
            // Sound settings need two grants. When the app can already write system settings, the
            // storage-permission step runs; otherwise the write-settings screen is requested
            // first, and onActivityResult resumes the chain with the remembered position.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(RequestCodes.RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(RequestCodes.RINGTONE, id);
                    }
                }

                break;

            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(RequestCodes.NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(RequestCodes.NOTIFICATION_SOUND, id);
                    }
                }

                break;

            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(RequestCodes.ALARM_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(RequestCodes.ALARM_SOUND, id);
                    }
                }

                break;

            // The share text comes from getNowPlayingText. A missing playlist or item shows an
            // error toast and shares nothing, and an item with neither title nor URI falls back to
            // "listening to" plus the station name.
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent;
                    String nowPlaying;
                    String notAvailable;

                    shareIntent = null;

                    if (playlist != null) {
                        item = playlist.getItem(id);

                        if (item != null) {
                            nowPlaying = getNowPlayingText(item);
                            notAvailable = null;
                        }
                        else {
                            nowPlaying = "";
                            notAvailable = getString(R.string.error_could_not_get_selected_item);
                        }
                    }
                    else {
                        nowPlaying = "";
                        notAvailable = getString(R.string.error_no_playlist);
                    }

                    if (notAvailable != null) {
                        Toast.makeText(this, notAvailable, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    StationInfo.getStationName(this, stationId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Sets the pending item before showing the progress dialog, because onPrepareDialog
            // reads it to start the fetch.
            case 6: // Track Info
                if (playlist != null) {
                    item = playlist.getItem(id);

                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_RETRIEVE);
                    }
                }

                break;

            // Downloads a track and then plays it. A PendingIntent that starts AudioService on
            // this track and playlist rides along with the download, so the cache service fires it
            // when the file is ready. Live streams and items that cannot be downloaded are
            // skipped.
            case CONTEXT_QUEUE:
            {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(id);

                if (item == null) {
                    break;
                }

                if (!item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                // A fresh request code per call keeps each PendingIntent separate. With flags 0,
                // getService would otherwise return an existing matching PendingIntent, whose
                // extras could name another track.
                int requestCode = IdGenerator.next();
                Playlist localPlaylist = playlist;
                String title = item.title;

                Intent serviceIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", id);
                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                if (localPlaylist != null) {
                    serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
                            localPlaylist.id);
                }
                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio97296_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                }
                // Also attaches a PendingIntent that asks the playlist manager to load this
                // station's saved playlist file.
                Intent loadIntent = Radio97296_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                // If no PendingIntent could be made, a toast is shown and nothing is downloaded.
                if (playIntent == null) {
                    Toast.makeText(Radio97296.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // The bound cache service is called directly; without it the same request goes out
                // as a DOWNLOAD intent with autoplay on.
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(item.uri, false, true, playIntent);
                }
                else {
                    Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", playIntent);
                    startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Same eligibility rules as queueing, but the download carries no autoplay.
            case CONTEXT_DOWNLOAD:
            {
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(id);

                if (item == null) {
                    break;
                }

                if (!item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.download(item.uri);
                }
                else {
                    Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }

                break;
            }

            case CONTEXT_CANCEL_DOWNLOAD:
            {
                // Cancelling has no intent fallback and needs the bound cache service.
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                item = playlist.getItem(id);

                if (item == null) {
                    break;
                }

                audioCacheService.cancelDownload(item.uri);
                break;
            }

            // Play and resume both go through playTrack, which restarts the track at this
            // position.
            case CONTEXT_PLAY:
            case CONTEXT_RESUME:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pausing is allowed only when this row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case CONTEXT_PAUSE:
            {
                boolean isPlayingItem;

                if (audioService == null || playlist == null) {
                    break;
                }

                // Example: the service plays this playlist at index 2; pausing row 2 sends the
                // pause action, while pausing row 4 does nothing.
                isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);

                if (!isPlayingItem) {
                    break;
                }

                // Sets the player type value 3 and clears any pending resume before the pause
                // action goes to the service.
                audioService.playerType = 3;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);

                break;
            }

            // Same guard as pause, then sends the service's stop action.
            case CONTEXT_STOP:
            {
                boolean isPlayingItem;

                if (audioService == null || playlist == null) {
                    break;
                }

                isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);

                if (!isPlayingItem) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);

                break;
            }

            // Resetting the saved progress of the playing item first rewinds it, so that the
            // player does not write a position back. Without a cache service a non-playing item is
            // not handled and the list is not redrawn.
            case CONTEXT_MARK_NOT_VIEWED:
            {
                boolean isPlayingItem;
                boolean handled;

                handled = false;

                if (audioService != null && playlist != null) {
                    isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                    if (isPlayingItem) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }

                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        handled = true;
                    }

                    // Progress shows in the rows, so the whole list is redrawn once a reset has
                    // been applied.
                    if (handled) {
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Removes the cached copy through the bound service, or else through a DELETE intent.
            case CONTEXT_DELETE:
                if (playlist == null) {
                    break;
                }

                item = playlist.getItem(id);

                if (item == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteItem(item.uri);
                }
                else {
                    Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                    startService(cacheIntent);
                }

                break;

            // Unknown group ids go to the superclass, and the result is returned without the final
            // true.
            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the stored player type on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and player type 3 go in the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts cover state, now-playing text, position, track change and errors;
        // AudioServiceReceiver handles them only while this playlist is the service's.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts report loaded, not loaded, saved, expanded and error;
        // PlaylistManagerReceiver swaps playlists or restarts expansion in response.
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Fills the controls from the service if it is already bound; otherwise onServiceConnected
        // does this later.
        updatePlaybackUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Skips the save while the manager is saving or expanding, so a second save does not
        // overlap one in progress.
        if (playlistExpandable && !Radio97296_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a request was made, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress runnable may be queued on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // These views are looked up again on demand by setTrackTitle and resetProgress.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when the activity
        // is being recreated.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is parcelled so onCreate can restart it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_BEING_GOT_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not updated.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_ARTIST_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_ARTIST_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_ARTIST_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_ARTIST_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_ARTIST_INFO_DESCRIPTION, trackInfoDescription);

        // Saves whether a refresh animation is still waiting for its menu item.
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97296_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97296_activity_title);

        // Inflate view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the stub if nothing was inflated
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null and gets this activity as its click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content; its scroll position is restored later
        // from preferences.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an already set station; -1 falls back to the default.
        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores info dialog state; showing the dialog or a pending fetch both mark that track
        // info is being restored, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_BEING_GOT_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_ARTIST_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_ARTIST_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_ARTIST_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_ARTIST_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_ARTIST_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_ARTIST_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored status text is pushed to the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay index is read only for a fresh start, so a recreated activity does not
            // start a track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle the playlist is either loaded through it or built here. When it
        // is busy, its broadcasts deliver the result later.
        if (!Radio97296_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97296_track_types, R.array.Radio97296_track_files);

            if (playlistExpandable) {
                // Playlist is saved/restored and loading/expanding will be handled by PlaylistManager
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L
                        : 0L);  // need to get the playlist sooner rather than later when getting track info
            }
            else {
                // A playlist that cannot expand is built at once from the files, titles,
                // descriptions and types arrays, with the stored shuffle mode and repeat off, and
                // the activity's class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = PLAYLIST_STORAGE_KEY_REGULAR;
                expander = expander.addTracks(this,
                        R.array.Radio97296_track_files,
                        R.array.Radio97296_track_titles,
                        R.array.Radio97296_track_descriptions,
                        R.array.Radio97296_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // Installing the adapter also restores scroll and tries autoplay; no service is
                // bound yet, so the autoplay part waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Playlist is already loading or expanding
            if (savedInstanceState == null) {
                // Expandability is recomputed only without saved state, because saved state
                // already restored it.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97296_track_types, R.array.Radio97296_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh animation while an expansion started earlier is still running.
            if (Radio97296_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay is deprecated, hence the suppression; only the rotation is kept.
        @SuppressWarnings("deprecation") Display d = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads that loaded late are placed in the same content ad layout used at creation.
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97296_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item and starts any animation that was requested before the menu
        // existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and the menu with a third argument of false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
            // There is no jump to the current track; a toast says there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            // Stop goes straight to the service even when the service is playing another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Share text prefers live service data: "listening to" plus the now-playing text
            // unless it equals no_track, then a space and the item's URI if it can be shared.
            // Without a loaded track, the playlist's current item is used. An empty result falls
            // back to the station name.
            case R.id.share:
                Intent shareIntent;
                String text;
                AudioItem audioItem;

                text = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationInfo.getStationName(this, stationId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Saves scroll first because expansion replaces the list, then asks the manager to
            // rebuild the playlist.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        boolean handled = false;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    int trackIndex;

                    // The service gets this playlist before play, and starts at the current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // While the service plays this playlist, previous is sent to it. Otherwise only the
            // local selection moves and the rows are redrawn; with no playlist a toast appears.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // Same pattern as previous, with a MANUAL advance reason for the local move.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // Toggles between sequential and shuffle using the stored mode, and toasts the new
            // state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode;
                String message;

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(shuffleMode, message);

                break;

            // Cycles repeat modes OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; without a
            // playlist the cycle starts from OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode;

                repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

                    default:
                        break;
                }

                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info sheet is inflated into a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_RETRIEVE: {
                ProgressDialog progressDialog;

                // The progress dialog's cancel stops a running fetch and removes the dialog, so
                // the next showDialog builds a fresh one.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_RETRIEVE);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The sheet is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoView;
                    View heading, line;
                    String text;

                    infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoView != null) {
                        text = trackInfoTitle;
                        // A missing or empty title is replaced by the track_has_no_title string.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        infoView.setText(text);
                    }

                    // Each optional section (artist, album, year, stream stats, description) is a
                    // heading, a divider line and a text view, shown together when the value is
                    // non-empty and hidden together otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text is laid out; it
                            // happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_RETRIEVE:
                // A pending item starts exactly one fetch by type. Live streams get stream
                // metadata, assets get an asset task, and other items get a URL task.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    if (item.type.isLiveStream()) {
                        // A stream whose URI matched the last empty result skips the fetch and
                        // shows basic info.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoListener onResultListener = new StreamInfoListener() {
                                @Override
                                public void infoReady(StreamMetadata metadata) {
                                    // Empty metadata records the URI, so the next request for the
                                    // same stream skips the fetch.
                                    if (metadata == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfoDialog(item, metadata);
                                }

                                public void onResult(Map<String, String> params) {
                                }

                                public void onError(Exception e) {
                                    showTrackInfoDialog(item, StreamMetadata.empty());
                                }
                            };

                            trackInfoTask = new StreamInfoTask(onResultListener);
                            ((StreamInfoTask) trackInfoTask).execute(item.uri);
                        }
                        else {
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;

                        UrlInfoListener onResultListener = new UrlInfoListener() {
                            public void onResult(StreamMetadata metadata) {
                            }

                            // The file's tags fill the info dialog; without tags their sections
                            // stay hidden.
                            @Override
                            public void infoReady(AudioTags params) {
                                removeDialog(DIALOG_RETRIEVE);
                                resetTrackInfo();
                                setTrackInfo(item, StreamMetadata.empty());
                                if (params != null) {
                                    trackInfoArtist = params.artist;
                                    trackInfoAlbum = params.album;
                                    trackInfoYear = params.year;
                                }
                                refreshTrackInfo();
                                showingTrackInfo = true;
                                dismissTrackInfoDialogs();
                                showDialog(DIALOG_TRACK_INFO);
                            }

                            public void onError(Exception e) {
                                showTrackInfoDialog(item, StreamMetadata.empty());
                            }
                        };

                        // Asset paths are relative to the playlist folder when it is set: folder
                        // "music" with URI "a.mp3" opens "music/a.mp3".
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(onResultListener);

                            try {
                                String fullPath = item.uri;

                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fullPath = playlist.folder + "/" + fullPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                ((AssetInfoTask)trackInfoTask).execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_RETRIEVE);
                                            showTrackInfoDialog(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            trackInfoTask = new UrlInfoTask(onResultListener);
                            ((UrlInfoTask) trackInfoTask).execute(item.uri);
                        }
                    }
                }
                else {
                    // Make sure the dialog is dismissed and allow it to be
                    // shown again; dismiss may not be synchronous!
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_RETRIEVE);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts the swap from the progress dialog to the info
     * dialog. The new info opens at scroll position 0.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVE);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and any stream metadata. Artist, album and year are
     * always cleared here; the tag listener sets them afterwards for files.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator;

            lineSeparator = System.getProperty("line.separator");

            // With metadata the title gets two line separators and the song, e.g. "Jazz FM" and
            // "Blue" give "Jazz FM", a blank line, then "Blue".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Five lines of stream stats: online when status is non-zero, otherwise offline; then
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastInfo = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean isNewHtml(String html) {
        // Null is never new; any other URI is new unless it equals the last URI that returned
        // empty metadata.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Builds the share line. For title "T", artist "A", album "B" and year "Y" it gives "T (A, B,
     * Y)". Album and year alone give "T (B, Y)", and year alone gives "T (Y)". Streamable items
     * get " " plus the URL appended. With no title the URL is used, and a non-empty result is
     * wrapped in the listening_to string; an item with neither gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    }
                    else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = item.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCodes.MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                        requestStoragePermissionAndSave(pendingRequestCode, pendingRequestValue);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsArray,
                                           int[] grantResultsArray)
    {
        boolean handled = false;

        switch (requestCode) {
            case RequestCodes.RINGTONE:
                // The first grant result covers the single storage permission requested; an empty
                // array, as when the request was interrupted, counts as denied.
                if (grantResultsArray.length > 0
                        && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }

                handled = true;
                break;

            case RequestCodes.NOTIFICATION_SOUND:
                if (grantResultsArray.length > 0
                        && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }

                handled = true;
                break;

            case RequestCodes.ALARM_SOUND:
                if (grantResultsArray.length > 0
                        && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }

                handled = true;
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissionsArray, grantResultsArray);
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Remembers the action and position, then asks the user in a dialog before opening the system
     * write-settings screen for this package. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        DialogInterface.OnClickListener okListener;

        pendingRequestCode = requestCode;
        pendingRequestValue = position;

        okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                        startActivityForResult(intent, RequestCodes.MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Sets the chosen track as a sound once storage writing is allowed. Without the grant, it
     * either explains first or requests directly, and onRequestPermissionsResult finishes the job.
     * With the grant, it acts at once and clears the pending values.
     */
    private void requestStoragePermissionAndSave(final int requestCode, int value) {
        DialogInterface.OnClickListener okListener;

        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal the rationale dialog runs first; its OK button triggers the
            // real request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97296.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // requestCode is an app-defined int constant. The
                // callback method gets the
                // result of the request.
            }
        }
        else {
            // The request code chooses the RingtoneManager type; an unknown code does nothing, but
            // the pending values are still cleared.
            switch (requestCode) {
                case RequestCodes.RINGTONE:
                    setAsRingtoneOrSound(value, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RequestCodes.NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RequestCodes.ALARM_SOUND:
                    setAsRingtoneOrSound(value, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells OK from cancel; dismissing
     * the dialog runs the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener opListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, opListener)
                .setNegativeButton(android.R.string.cancel, opListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * On connection, takes the service instance the binder refers to, syncs the UI, and reconciles
     * the playlists. An empty service gets this list, a same-identity list replaces ours, and a
     * different list is left playing.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder baseBinder) {
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service on this playlist makes the time blink, matching the Paused
            // broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // same list
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    PlaylistAdapter adapter;
                    adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs only if the service is stopped, or is paused on a different
                // playlist, so a track this list is already playing or has paused is not
                // restarted. Both autoplay markers are cleared either way.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared "audio_cache.dat" cache and folds this station's own cache file into
        // it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder baseBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME_REGULAR);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Brings cache records in line with files on disk and with the playback service, off the main
     * thread. It returns true if any record changed; onPostExecute then redraws the list. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97296 activity;

        @Override
        protected final Object doInBackground(Object[] aParams) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            // Nothing to do without a playlist or a bound cache service; returns false.
            if (playlist == null || activity.audioCacheService == null) {
                return cacheChanged;
            }

            // A file counts as present only when NetworkState.isAvailable() is true, the record
            // names a file, and that file exists at the service's item path.
            boolean onWifi = NetworkState.isAvailable();
            boolean online = NetworkState.isOnline();

            if (activity.audioService != null) {
                String url;

                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, an empty item stands in for its current
                // item, so no row matches it.
                AudioItem servicePlaylistItem = samePlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                boolean isServicePlaylistItem;
                int count;

                count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    url = item.uri;

                    isServicePlaylistItem = item.isSameAs(servicePlaylistItem);

                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem;
                        boolean fileExists;

                        cacheItem = activity.audioCacheService.getCacheItem(url);

                        // A record flagged as cached but whose file is not found loses the flag. A
                        // DOWNLOADED record without the flag gets it when the file is found, and
                        // otherwise drops back to NONE.
                        if (cacheItem.cached) {
                            fileExists = onWifi && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            if (!fileExists) {
                                activity.audioCacheService.setFlag(url, false);
                                cacheChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            fileExists = onWifi && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            if (fileExists) {
                                activity.audioCacheService.setFlag(url, true);
                            }
                            else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }

                            cacheChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued downloads start once online, still subject to the downloadable
                        // and not-live checks.
                        if (online && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING)) {
                            if (!samePlaylist || !isServicePlaylistItem) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                    }

                    // The service's current item mirrors the player: STREAMING or PLAYING while
                    // playing, PAUSED when paused. A stopped player leaves the record as it is.
                    if (samePlaylist && isServicePlaylistItem) {
                        CacheItem.CacheState state;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            continue;
                        }

                        activity.audioCacheService.setState(url, state);
                        cacheChanged = true;
                    }
                }
            }
            else {
                int count;

                count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        boolean fileExists;

                        if (cacheItem.cached) {
                            fileExists = onWifi && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            if (fileExists) {
                                // still there
                                continue;
                            }

                            activity.audioCacheService.setFlag(url, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            fileExists = onWifi && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            if (fileExists) {
                                activity.audioCacheService.setFlag(url, true);
                            }
                            else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }

                        cacheChanged = true;
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged;

            cacheChanged = (Boolean)result;

            if (isCancelled()) {
                return;
            }

            if (cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies service broadcasts to the controls. Broadcasts arriving while the service plays
     * another playlist are dropped, so they cannot overwrite this station's display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aResult) {
            String action;

            action = aResult.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;

                String stateName = aResult.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                aResult.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // The state extra is the enum constant's name, turned back into the enum here.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new now-playing text and the pause button, stops any
                    // blinking, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // Stopped blanks the title unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();

                // Rows show playback state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    position = aResult.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    position = aResult.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;

                text = aResult.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes no_track. Any new text is blanked while the
                // service is stopped and the title is not no_track, so a stopped player keeps an
                // empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a broadcast without a message changes
                // nothing.
                String message = aResult.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aResult) {
            String action;

            action = aResult.getAction();

            if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. A loaded or expanded list keeps the current repeat and
         * shuffle modes and is handed to the service; a failed load starts an expansion.
         */
        @Override
        public void onReceive(Context aContext, Intent aResult) {
            PlaylistStatus status;
            String action;

            action = aResult.getAction();

            if ("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsCurrentPlaylist;
                Playlist currentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                sameAsCurrentPlaylist = true;
                // The service counts as on the same list when its playlist is null or matches
                // ours. A missing service makes it false, so the later setPlaylist call always has
                // a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsCurrentPlaylist = false;
                }

                repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                currentPlaylist = Radio97296_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // The loaded playlist keeps the current repeat and shuffle modes, whatever was
                    // saved with it.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is saved straight back; after an expansion the manager saves,
                    // because expandPlaylist requests SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (sameAsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            }
            else if ("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable on disk, so the playlist is rebuilt from its sources.
                expandPlaylist();
            }
            else if ("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsCurrentPlaylist;
                Playlist currentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                sameAsCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsCurrentPlaylist = false;
                }

                repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                currentPlaylist = Radio97296_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (sameAsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not the manager produced a playlist.
                stopRefreshAnimation();
            }
            else if ("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName;

                statusName = aResult.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only an ERROR_EXPANDING status needs handling here, to stop the refresh
                    // animation; other statuses are ignored.
                    status = PlaylistStatus.valueOf(statusName);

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

    // Hands the new playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist aPlaylist) {
        // Returns early, handing nothing over, when the service already plays a different
        // playlist. Otherwise the new list's current index is pointed at the service's playing
        // item and the player state is copied before the handoff.
        if (audioService == null || aPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.checkInitialized();

            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(aPlaylist)) {
                    return;
                }

                // The service's own index is trusted only if its item there is still the service's
                // current item. Otherwise the new list is searched by item, then by URI; e.g. a
                // playing URI at position 5 in the new list selects 5.
                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = aPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = aPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index that could not be found (-1) leaves the new list's selection unchanged.
                if (aPlaylist.isValidIndex(index)) {
                    aPlaylist.setCurrentIndex(index);
                }
            }

            aPlaylist.state = audioService.getState();
        }

        audioService.setPlaylist(aPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Expands the refresh action view to show progress. Without a menu item yet, the request is
     * remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present, and clears any remembered request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Syncs the controls with the service, but only while the service plays this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (!isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.isTrackLoaded()) {
            // The title is set only when the view has not been looked up yet; later titles come
            // from broadcasts.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position;

            position = audioService.getPosition();

            // -1 from the service means no position, shown as 0:00.
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing the runnable before posting again keeps just one update loop running.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Pause is shown, and play hidden, only while the service is playing this playlist; in every
     * other case play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean usingPlaylist;

        usingPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist has the same identity as ours.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Before Android M the write-settings permission does not need a runtime grant, so it
        // counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    private boolean isPhoneCapable()
    {
        boolean capable;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as phone-capable; otherwise a phone type
        // other than NONE is required.
        capable = tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return capable;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted;

        // Sounds can only be saved while external storage is mounted.
        mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return mounted;
    }

    /**
     * Refreshes the time text (and the seek bar, if it exists) once per second while playing. It
     * reposts itself on the view it used and stops when playback stops. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position;

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int position;

                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }


                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The time view is looked up lazily, so calls made before inflation or after onStop still find
     * it.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Each tick of the blink controller flips the current-time view between visible and invisible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops blinking and leaves the time visible, so a blink cycle never ends with the time
     * hidden.
     */
    private void showCurrentTime() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkCurrentTime() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop cleared it, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Stores the text even when no title view exists, so it can be saved and restored later.
     */
    private void setTrackTitle(String aTitle) {
        statusText = aTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(aTitle);
        }
    }

    /**
     * Selects the index and starts the service on it. It acts only when the adapter yields an item
     * at that index and a service is bound; otherwise only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter;
        AudioItem audioItem;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the view makes updatePlaybackUi write the service's now-playing text again.
            trackTitleView = null;

            // If the connection is not up yet, the play intent itself is used to bind;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager is first
     * given an empty list carrying this playlist's url, id and modes, so the result keeps the same
     * identity. The rebuilt list is saved afterwards, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97296_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = PLAYLIST_STORAGE_KEY_REGULAR;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97296_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97296_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97296_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97296_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97296_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file if it is no older than the given age; 0 requests the
     * file regardless of age. The receiver reacts to PLAYLIST_NOT_LOADED by expanding instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.action.LOAD",
                null, this, Radio97296_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * The list is handed to the manager through its static setter before the SAVE intent, so the
     * service writes this exact instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97296.PlaylistManager.action.SAVE",
                null, this, Radio97296_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio97296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tints the play, pause and stop buttons, the title and the time with one colour. -1 means the
     * toolbar theme's text colour; if no toolbar theme is set, the previous colour is kept. An
     * accent colour is also derived from the theme.
     */
    private void applyToolbarColor(int color) {
        int themeId;

        if (color == -1) {
            themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeId));
                toolbarColor = color;
            }
        }
        else {
            toolbarColor = color;
        }

        toolbarAccentColor = toolbarColor;
        themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, themeId), toolbarColor);
        }

        ImageView playButton;
        playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton;
        pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle;
        trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView timeCurrent;
        timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }

        ImageView stopButton;
        stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A real swatch colour, anything but -1, paints the controls' background; the text colour
        // is always applied.
        if (color != -1) {
            toolbarSwatchColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Starts SetRingtoneService for the track at position. It refuses, with a toast, when storage
     * is unmounted, the playlist or item is missing, the item is a live stream, or a ringtone is
     * asked for on a device without telephony.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones can't be set on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes along so the service can locate files stored
                        // relative to it.
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for error messages; any type other than ringtone, notification or alarm
     * throws.
     */
    private String getRingtoneTypeName(final int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Codes 1 to 3 tag storage permission requests by sound type; 50 tags the return from the
     * write-settings screen in onActivityResult.
     */
    private static final class RequestCodes {
        static final int MANAGE_WRITE_SETTINGS = 50;
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
    }

    private void showToast(String aText) {
        // Null or empty text shows nothing.
        if (aText != null && aText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(aText);
                toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlist objects and saves it
     * with a synchronous commit. The optional message becomes a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PERSISTENT_STATE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies the repeat mode itself, the local playlist gets it too, and it is saved
     * the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PERSISTENT_STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PERSISTENT_STATE_PREFERENCES_NAME, 0);
    }

    /**
     * A stored mode wins. Otherwise the mode is taken from the local playlist, then from the
     * service, and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString(PERSISTENT_STATE_SHUFFLE_MODE, null);

        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Installs or updates the list adapter, restores scroll, then tries autoplay. autoPlayPending
     * is cleared only when one of the autoplay branches was checked.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is given this activity as both its click and context menu listener, plus
            // the station's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97296));
        }
        else {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Autoplay is attempted here as well as in onServiceConnected, because either the playlist
        // or the service may arrive second. It plays only while the service is stopped, or
        // when the service is paused on a different playlist. The explicit index is cleared even
        // if nothing played.
        if (playlist != null && audioService != null) {
            boolean sameAsCurrentPlaylist;

            if (autoPlayTrackIndex >= 0) {
                sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrackIndex);
                }
                else if (audioService.isPaused() && !sameAsCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !sameAsCurrentPlaylist) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first row saved by saveListState; 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences;

        preferences = getPreferences(0);

        if (preferences != null) {
            int listIndex = preferences.getInt(PERSISTENT_STATE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 if none is), and with a playlist also its state name
     * and current index, into the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences;

        preferences = getPreferences(0);

        if (preferences != null) {
            SharedPreferences.Editor editor;
            editor = preferences.edit();

            if (editor != null) {
                editor.putInt(PERSISTENT_STATE_LIST_INDEX, listIndex);

                if (playlist != null) {
                    editor.putString(PERSISTENT_STATE_PLAYER_STATE, playlist.state.name());
                    editor.putInt(PERSISTENT_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
}
