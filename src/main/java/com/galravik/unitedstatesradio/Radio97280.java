/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService that it sends command intents to. It also talks to
 * a cache service and to the Radio97280_PlaylistManager service, which report back through local
 * broadcasts that the receiver classes turn into UI updates. onCreate either builds the playlist
 * straight from resource arrays or asks the manager to load or expand it. onStart binds the player
 * and registers the receivers, and the service connection then reconciles the activity's playlist
 * with the service's and may auto-play a track. onStop saves, unbinds and unregisters in turn.
 * Track info, ringtone and share actions begin in the context menu and continue through managed
 * dialogs, permission callbacks and background tasks that post their results back to the UI
 * thread.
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
 * Listens for clicks on the control buttons and for item clicks and context menus from its own
 * PlaylistAdapter; refreshAdapter passes this activity to the adapter three times, once for each
 * role.
 */
public class Radio97280 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is replaced by StationInfo's default station id in onCreate; the share
     * actions use it to name the station when no track text is available.
     */
    int stationId = -1;
    /**
     * Name of the SharedPreferences file that holds REPEAT_MODE and PLAYLIST_MODE; setRepeatMode
     * and setPlaylistOrder write it, and getStoredRepeatMode and getPlaylistOrder read it back.
     */
    private static final String PREF_CLASS = "com.galravik.unitedstatesradio.AudioActivity";
    /**
     * Playlist file name sent to the playlist manager in every LOAD, SAVE and EXPAND intent, and
     * used when building the load intent for downloads.
     */
    private static final String PLAYLIST_NAME = "Radio97280_playlist.json";
    /**
     * Per-station cache file that the cache connection passes to mergeAndDelete after MERGE_FILE
     * has been selected.
     */
    private static final String CACHE_FILE = "Radio97280_cache.dat";
    /**
     * Cache file that the cache service selects as soon as the connection is made, before the
     * merge.
     */
    private static final String MERGE_FILE = "audio_cache.dat";
    private static boolean enabled = true;
    /**
     * Shared helper used only by isParentReachable to check whether the "material" theme is
     * enabled.
     */
    private static AndromoActivity.MaterialChecker navigationHelper = new AndromoActivity.MaterialChecker();
    /**
     * Starting tint for the control icons and texts; applyToolbarColor overwrites it from either
     * the swatch color or the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's playlist. It can be replaced by the service's own instance when both describe
     * the same playlist, so the two then share index and state.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession loadTask;
    /**
     * Last text passed to setTrackTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped state should blank the title.
     */
    private String statusText;
    /**
     * Chooses the playlist source: when true the manager service loads or expands the playlist,
     * and when false onCreate builds it directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The service connection or
     * refreshAdapter consumes it, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only when the menu was built with needRefresh set; it stays null otherwise, so the
     * refresh progress can't be shown until the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu item existed;
     * onCreateOptionsMenu replays it and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * Id of the ViewStub that onCreate inflates with the radio_controls layout;
     * onToolbarSwatchReady looks the same id up as a LinearLayout to color it.
     */
    private static final int MUSIC_ACTIVITY_CONTROLS_RESID = R.id.music_controls;

    /**
     * Values 1 to 3 serve as context-menu group ids, as permission request codes and as keys for
     * the RingtoneManager type in handleStoragePermission.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending ringtone request.
     */
    private static final int CHANGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Taken from the binder in playlistConnection and set to null in onDestroy; every caller
     * checks it for null, since clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Filled when cacheConnection connects. While it is null, the download and delete actions send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Together with pendingTrackIndex, carries a ringtone request across the permission dialogs
     * and the settings screen; -1 means that nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Ids of the two managed dialogs: the finished track info (2) and the indeterminate progress
     * shown while it is fetched (3).
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Scroll offset of the info dialog. onPrepareDialog restores it after layout, and
     * onSaveInstanceState refreshes it from the live view before saving.
     */
    int trackInfoScrollY;

    /**
     * Texts that onPrepareDialog puts into the info dialog. An empty or null value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value is saved as a parcelable, so a recreated
     * activity can show the progress dialog again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata came back as StreamMetadata.empty(); isNewBadHtml
     * returns false for it, so that stream is shown with empty metadata without being fetched
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen. OK or cancel clears it, and onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Next visibility for the blinking time view; each blink run applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so work posted from info-task callbacks runs
     * there and can touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh create, and -1
     * otherwise. It takes precedence over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the bind started in onStart or playTrack: it stores the service, brings the controls
     * in line with it, reconciles the playlists and then performs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef supplies the service instance; the checks below still allow
            // audioService to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            boundToPlayer = true;
            // Runs before the playlist reconciliation so the controls show the service's current
            // state right away.
            syncPlaybackUi();
            // A paused playback of this playlist, found on reconnect, starts the blinking time
            // display just as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // A non-empty service playlist that matches this one is adopted; a null or empty one
            // is replaced with ours. A different non-empty playlist is left with the service
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes on either side are seen by both.
                        playlist = serviceCurrentPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }
                // Auto-play may start only when the service is stopped, or paused on another
                // playlist; && binds tighter than ||. For example, paused on this same playlist
                // gives false, so a paused track is not restarted.
                boolean mayStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track wins. Both flags are cleared and the method returns, so
                // playTrack(0) is not issued as well.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Without an explicit track, a fresh launch plays the first entry, again only when
                // mayStart allows it.
                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            boundToPlayer = false;
        }
    };

    /**
     * boundToPlayer and bindingInProgress together keep onStart from binding twice and tell onStop
     * whether there is a binding to undo.
     */
    private boolean boundToPlayer = false;
    private boolean bindingInProgress = false;

    /**
     * Receives the cache service and at once folds this station's cache file into the shared one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef in the same way as for the
            // player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The merge target is selected first, and then CACHE_FILE is passed to mergeAndDelete;
            // swapping the two calls would merge into whatever cache was selected before.
            audioCacheService.selectCache(MERGE_FILE);
            audioCacheService.mergeAndDelete(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears loadTask along with the bound flag.
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * These flags gate the context-menu entries. As set here, only the share entry appears next to
     * track info, and the ringtone, notification and alarm items stay hidden.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Blinks the elapsed-time text while paused; the Playing, Preparing and Stopped broadcasts
     * stop it and force the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Applies the stored flag and then inverts it, so consecutive runs alternate
                // visible, invisible, visible.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text and reposts itself every 1000 ms
     * while the service is playing. A pause ends the chain, and onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means that the service has no position yet, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain is posted on the view that exists, the seek bar when present
                        // and the time view otherwise; onStop removes callbacks from both for that
                        // reason.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (album, artist, year)" using only the non-empty fields. With album "A" and
     * year "1999" but no artist it gives "Song (A, 1999)". Network uris are appended after a
     * space. With no title the uri alone is used. A non-empty result is wrapped in listening_to;
     * an item with neither title nor uri gives "".
     */
    private String getNowPlayingLabel(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Null and empty strings count the same, as missing.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;
                // Parentheses are added only when at least one extra field exists. For example,
                // title "Song" with only artist "B" gives "Song (B)", and with nothing else just
                // "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only a uri that hasShareableUri accepts is appended to a titled item; an
                // untitled item uses its uri without that check.
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Continues a ringtone, notification or alarm request once writing settings is allowed. The
     * second argument is a playlist position from the callers and is stored as pendingTrackIndex.
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        // Saved first because the rationale dialog and onRequestPermissionsResult run later and
        // can only read these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = ringtoneType;

        // When the storage permission is missing, the request goes either through a rationale
        // dialog or straight to the system; the result then arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97280.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, drops the pending request so a
                            // later result can't act on it.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the request code to the RingtoneManager type: 1 to ringtone, 2 to notification,
            // 3 to alarm.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared once the request has been carried out, so no stale index survives.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds through unchanged. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMS) {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.action.LOAD", null,
                this, Radio97280_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * In the background, reconciles the cache record of each playlist item with the files on disk
     * and with the player's state, then redraws the list if anything changed. Its activity field
     * must be assigned before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97280 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean haveNetworkConnection = NetworkState.isAvailable();
                boolean haveWiFiConnection = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playback states are written only for the service's current item, and only
                    // when the service holds this playlist; otherwise AudioItem.empty() is what
                    // each item is compared with.
                    boolean forCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling in onStop ends
                    // it early.
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean currentPlaying = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // The cached flag survives only when the network is available and the
                            // file exists. For example, a file deleted from storage gets its flag
                            // cleared and marks the list for a redraw.
                            if (cacheItem.cached) {
                                if (!(haveNetworkConnection && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (haveNetworkConnection && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // The state read here is from the record fetched before the updates
                            // above. Queued items start downloading only when downloads are
                            // allowed and the item is a downloadable non-live track, while
                            // leftover PLAYING or STREAMING states on any other item become
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (haveWiFiConnection && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!forCurrentPlaylist || !currentPlaying)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // Every item other than the service's current item in this playlist ends
                        // its pass here.
                        if (!forCurrentPlaylist || !currentPlaying) {
                            continue;
                        }
                        // A playing current item is marked STREAMING or PLAYING according to
                        // isStreaming, and a paused one PAUSED; any other player state leaves the
                        // record as it was.
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setState(uri, activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            updated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without a player service only the cached and downloaded reconciliation runs;
                    // queued downloads and playback states are left unchanged.
                    int length = activity.playlist.size();
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (!activity.audioCacheService.hasItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            if (haveNetworkConnection && activity.isCachedFilePresent(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (haveNetworkConnection && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.audioCacheService.setFlag(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; the list is redrawn only
            // for a run that wasn't cancelled and that changed something.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies the player's broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist, so another
            // station's playback leaves this screen alone.
            if (isPlayingPlaylist()) {
                if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");

                    // The STATE extra must name a PlaybackState constant; valueOf throws on any
                    // other value and on null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                                blinkController.start();
                            break;
                        // Playing does a full sync, which also restarts the one-second progress
                        // chain, and ends any blinking.
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the service's title text and resets the position to 0:00
                        // before the new track reports progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up again because onStop sets the field to null.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already reads no_track, so the "no
                            // track" text stays visible.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            break;
                        default:
                            break;
                    }

                    // The list redraws after every state change, so each row reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra reads as 0, which shows 0:00.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text arriving while the service is
                    // stopped blanks the title instead, unless it already shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitleText(nowPlaying);
                } else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update on a track change
                } else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title in place.
                    String message = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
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
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's one, and progress is hidden when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the old version of this one, so a service on another station
                // is not handed this list.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored repeat and shuffle modes are applied to the loaded list, so the saved
                // choice wins over whatever values it came with.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio97280_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is assigned, which is what its
                    // identity check compares against.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is written straight back through the manager.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the playlist is rebuilt from the resource
                // arrays by expanding.
                expandPlaylist();
            } else if ("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no save is sent here, because the EXPAND intent
                // already asks for saving after expanding.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Radio97280_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING acts, by
                    // hiding the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns true for a non-null url that differs from the last bad one. For example, after a
     * failure on uri X, X gives false and any other uri gives true; a null url always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the file name through the cache service and checks that the file exists; no
     * service, a null name or an empty name all give false.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track position when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist are required; otherwise the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // Callers in this document assign the field to the new playlist first, so this
                // asks whether the service already holds that very object; if it does, the index
                // work is skipped.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service holding another playlist keeps it; nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at its current item;
                    // otherwise the current item is searched for in the new list, first by item
                    // and then by uri, giving -1 when it isn't there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // state after the swap.
                newPlaylist.state = audioService.getState();
            }
            // A service with no playlist at all also reaches this point and is simply handed the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the result of a stream fetch, or of a failed asset open. It clears the fetch fields
     * at once and then, on the UI thread, swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String basicInfo = "";
                    // Compares identities, so only the exact instance returned by
                    // StreamMetadata.empty() counts as "no metadata".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line. For example, item
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title;
                        // Online is reported when status is non-zero; the listener counts and
                        // bitrate follow on their own lines.
                        basicInfo = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = basicInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info views show the new info from its top; onPrepareDialog fills them.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the track info dialog, so the next show builds it anew.
     */
    void dismissTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on whatever playlist the service holds,
     * stores it under PLAYLIST_MODE with a synchronous commit, and shows a toast only for a
     * non-empty message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name() so that getPlaylistOrder can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistOrder, but the service is updated through its setRepeatMode call rather than
     * through its playlist, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers tell them apart by the which argument; the
        // cancel listener covers dismissal by back or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Any "playing" is turned to false when the service isn't
     * on this playlist, so another station's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Item click from the adapter: a negative position is ignored, and any other position is
     * played.
     */
    @Override
    public void a(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each item's id is the row position and its group is the action,
     * which onContextItemSelected reads back; invalid positions get no items.
     */
    @Override
    public void a(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97280_activity_title);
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
        // The parent is reachable only while the "material" theme check passes.
        return navigationHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here; super is always called afterwards.
        switch (requestCode) {
            case CHANGE_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Once writing is allowed and a request is still pending, it goes on to the
                    // storage permission step; a refusal drops it.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Turns control taps into intents for the service, or changes the local playlist when the
     * service isn't on it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands the activity's playlist to the service and then sends a play intent for the
        // current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this playlist, the service moves; otherwise only the local index
            // moves and the list redraws, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles based on the stored order, not the playlist's field, and shows a toast for
            // the new state.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode newRepeatMode;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in the context-menu builder; -1 goes to super.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Remembers the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Each sound type needs writable system settings first. Without them, the settings
            // screen is requested and onActivityResult resumes the request.
            case RINGTONE_REQUEST_CODE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            case ALARM_REQUEST_CODE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            // Shares the item's label, or "listening to" plus the station name when the label is
            // empty.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingLabel(audioItem);
                            String shareText = nowPlaying.length() != 0 ? nowPlaying
                                    : getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the item and plays it afterwards. The play command travels as a
            // PendingIntent that carries the playlist id, the manager prefix, the title and a
            // PendingIntent for reloading the playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent, created with flags 0, from
                        // matching an earlier one with an equal intent, whose old extras would
                        // otherwise be reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97280_PlaylistManager.getActionPrefix());
                        // The title extra is added only when the title is non-empty.
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio97280_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the selected position.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Downloads without auto-play, for downloadable non-live items only.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached item through the bound service, or through a DELETE intent when
            // none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Pause applies only when the row is the current track of the playlist the service is
            // playing; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop uses the same guard as pause.
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the stored progress to 0. For the row the service is playing, the service's
            // position is reset as well, and the list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (sameAsCurrent) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        needUpdate = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, including ones whose guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97280_activity_title);

        // Fills the controls stub with radio_controls; when inflation returns null, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(MUSIC_ACTIVITY_CONTROLS_RESID);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 keeps the inflated layout's own id instead of giving it the stub's id.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Later code reads recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        // Set when a fetch was running at save time; it then forces a max age of 0 for the
        // playlist load below.
        boolean pendingShowingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // "LastBad7Html" must stay in step with the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingShowingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh create, so a rotation doesn't play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from the launcher sets it, while a launch from the
        // notification or a recreation leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is idle, the playlist is requested now; while it is busy, its result
        // will come by broadcast once onStart registers the receiver.
        if (!Radio97280_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97280_track_types,
                    R.array.Radio97280_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 when a track info dialog is involved, and 86400000 ms (24
                // hours) otherwise.
                loadPlaylistFile(showingTrackInfo || pendingShowingTrackInfo ? 0L : 86400000L);
            }
            else {
                // A non-expandable playlist is built here from the file, title, description and
                // type resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = "Radio97280/radio_playlist_468636_504518_97280";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio97280_track_files,
                        R.array.Radio97280_track_titles,
                        R.array.Radio97280_track_descriptions,
                        R.array.Radio97280_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id that expandPlaylist gives its playlist.
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // If the service is already bound, refreshAdapter may also start auto-play.
                refreshAdapter();
            }
        }
        else {
            // A recreation keeps the restored playlistExpandable and needRefresh; only a fresh
            // create recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97280_track_types,
                        R.array.Radio97280_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows its progress straight away, or marks it pending
            // until the menu exists.
            if (Radio97280_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means that no swatch text color exists yet, so the toolbar theme supplies the colors.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a recreated activity
                                // doesn't reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops a running fetch and removes the dialog so the next show builds a
                // fresh one; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
        // The share action is pinned to the toolbar with its icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and progress requested earlier
        // is shown now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled here; unbinding from the player already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected is still
            // called for them.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share prefers the service's now-playing text when a track is loaded, then the
            // playlist's current item, and finally the station name.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // A title equal to no_track is treated as having no title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isNetworkUri = audioItem != null && audioItem.hasShareableUri();

                    if (isNetworkUri) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingLabel already wraps the text in listening_to, or returns "".
                    AudioItem audioItem = playlist.getCurrentItem();

                    nowPlaying = getNowPlayingLabel(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Saves the scroll position first, then rebuilds the playlist through the manager with
            // refresh progress shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, state and current index each time the activity leaves the
        // foreground.
        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, so the views are refilled from the fields on
        // each showing.
        super.onPrepareDialog(id, dialog);

        TextView textView = null;
        View headerView = null;
        View separatorView = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, line and text only when its field is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    boolean hasText = false;

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    separatorView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasText = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; it is restored only
                            // when a description exists.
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
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starting the fetch here means that a progress dialog shown again after recreation
            // starts a new fetch for the saved item.
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A live stream gets its metadata fetched unless its uri is the last bad one,
                    // which shows empty metadata instead.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoListener listener = new StreamInfoListener() {
                                @Override
                                public void infoReady(StreamMetadata metadata) {
                                    // A status page that can't be read is remembered, so it is not asked for again.
                                    lastBadHtml = (metadata == StreamMetadata.empty()) ? audioItem.uri : null;
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        // A non-live item has its tags read, from a file descriptor for assets and
                        // from the uri otherwise.
                        trackInfoItem = audioItem;
                        UrlInfoListener listener = new UrlInfoListener() {
                            @Override
                            public void infoReady(final AudioTags tags) {
                                // The fetch fields are cleared before posting, so a cancel
                                // arriving now finds no task.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                            // A null tags object or an empty tag title falls back
                                            // to the item's title; a null tags object also gives
                                            // empty album, artist and year.
                                            trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                                            trackInfoAlbum = tags != null ? tags.album : "";
                                            trackInfoArtist = tags != null ? tags.artist : "";
                                            trackInfoYear = tags != null ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String playlistSource = audioItem.uri;
                                // A non-empty playlist folder is prefixed. For example, folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    playlistSource = audioFolder + "/" + playlistSource;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(playlistSource) });
                            } catch (IOException e) {
                                // When the asset can't be opened, the item's title and description
                                // are shown with empty metadata.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            infoTask = urlInfoTask;
                            urlInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed on the next UI turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The callback doesn't carry the row, so the saved pendingTrackIndex supplies it.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists only: EXPANDED expands again, and SAVED reloads with a max age
        // of 24 hours; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97280_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Set just before a configuration change hands on the non-configuration instance.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress, which is what lets onCreate resume it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        // These keys must match the ones that onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once and reused, so each call replaces the text on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with BIND_AUTO_CREATE, so the service is created if it
        // isn't running, and playlistConnection receives it.
        if (!boundToPlayer && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app's process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once when the service is already bound.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager isn't already saving or expanding.
        if (playlistExpandable && !Radio97280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, because bindService was already called
        // for it.
        if (boundToPlayer || bindingInProgress) {
            unbindService(playlistConnection);
            boundToPlayer = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Removing the callback from both views ends the one-second progress chain.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Setting the views to null forces fresh lookups, and lets syncPlaybackUi write the title
        // again on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // -1 means that no vibrant swatch exists; the control bar keeps its color, and only the
        // texts and icons are recolored.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout linearLayout = (LinearLayout) findViewById(MUSIC_ACTIVITY_CONTROLS_RESID);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // -1 takes the text color from the toolbar theme; any other value is used as it is.
        if (textColor == -1) {
            int baseThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (baseThemeResId != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, baseThemeResId));
            }
        } else {
            accentColor = textColor;
        }

        toolbarTextColor = accentColor;
        // toolbarTextColor starts at the accent color and is then derived from the toolbar theme
        // when one is set.
        int baseThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (baseThemeResId != 0) {
            toolbarTextColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, baseThemeResId), accentColor);
        }

        // Tints the play, pause and stop icons and colors the title and time texts with the
        // accent.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 writing system settings needs no grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a non-live item and
     * telephony for ringtones, showing a specific toast at the first failure; otherwise it starts
     * SetRingtoneService with the item, folder and type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws for any type other than ringtone, notification and alarm.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void setTrackTitleText(String text) {
        // The text is recorded even when the view can't be found, so it can still be saved and
        // compared.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the current index, reads the item from the adapter, and with a service present hands it
     * the playlist and sends a play intent for that index. Nothing is sent without an item or a
     * service.
     */
    private void playTrack(int playTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playTrackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(playTrackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playTrackIndex);
            startService(intent);

            // Clearing the view reference makes syncPlaybackUi write the new title.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the connection then
            // brings the UI in line.
            if (!boundToPlayer) {
                bindingInProgress = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter the first time or hands it the current playlist, restores the scroll,
     * and then runs the same auto-play check as the service connection.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97280));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The explicit track is consumed even when the service state blocks playing it, and then
        // autoPlayPending is cleared below.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // Plays track 0 only when the service is stopped, or paused on another playlist.
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(PREF_CLASS, 0);
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // With nothing stored, the repeat mode is OFF; a stored name must match a RepeatMode
        // constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Uses the stored mode first, then the playlist's, then the service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            // Reads the activity's own preferences and scrolls to the saved row, 0 when none is
            // saved.
            int target = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(target);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, as with an empty list, saves 0.
            int target = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (target == RecyclerView.NO_POSITION) {
                target = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", target);
                    // Also records the playlist's state and current index.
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
     * True only when the service holds a playlist that isSamePlaylist matches with this activity's
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Set when the info dialog is created, and read when it is prepared and when state is saved.
     */
    private View trackInfoView;

    /**
     * Expands the refresh item's action view as progress. Without the item yet, it marks the
     * request pending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears a pending request, so a later menu build doesn't show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.action.SAVE", null,
                this, Radio97280_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // The playlist isn't put in the intent; it is handed over through setCurrentPlaylist
        // before the SAVE intent starts.
        Radio97280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which answers
     * with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.galravik.unitedstatesradio.Radio97280.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97280_PlaylistManager.class);

        // Builds a playlist with this activity's url, source, modes and id, and passes it to the
        // manager through setCurrentPlaylist before the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97280/radio_playlist_468636_504518_97280";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio97280_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97280_track_files);
        serviceIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97280_track_titles);
        serviceIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97280_track_descriptions);
        serviceIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97280_track_types);
        serviceIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);
        // Asks for the result to be saved, which is why the PLAYLIST_EXPANDED branch sends no SAVE
        // of its own.
        serviceIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Brings the title, time, progress chain and play or pause buttons in line with the service,
     * but only while the service holds this playlist.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {

            boolean newTrackLoaded = audioService.isTrackLoaded();
            if (newTrackLoaded) {
                // The title is written only when the view reference is null, as it is after onStop
                // or playTrack, so a broadcast's later text isn't overwritten.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // A position of -1 shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The callback is removed before posting, so repeated syncs leave a single
                    // one-second chain running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // The buttons follow isPlaying, and updatePlayPauseButtons checks the playlist match
            // again.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
