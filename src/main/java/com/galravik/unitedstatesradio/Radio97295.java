/*
 * Shows one radio station's playlist in a list, plays it through a bound audio service, and asks a
 * playlist manager service to load, expand and save that playlist in the background. onCreate
 * either builds a fixed playlist from resource arrays or requests a load, and onStart binds the
 * audio service and registers local receivers for service, ringtone and playlist broadcasts. The
 * playlist field, the audioService reference and a few flags (autoPlayTrack, autoPlayPending,
 * refreshActionNeeded, startProgressWhenReady) are shared by these callbacks, whose arrival order
 * is not fixed, so each path re-checks them. The track list's context menu sets ringtones, shares,
 * downloads and opens a track info dialog filled by background tasks. onStop saves an expandable
 * playlist, unbinds and unregisters everything that onStart set up.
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
 * Besides the play, pause and stop buttons, the activity receives the list adapter's row click and
 * context menu callbacks; in the context menu each entry's group id names the action and its item
 * id carries the track index, which onContextItemSelected reads back.
 */
public class Radio97295 extends AndromoActivity
        implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy showDialog/removeDialog API; onCreateDialog and onPrepareDialog switch on
     * them, so each must be distinct and no other dialog here may reuse them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Intent actions understood by Radio97295_PlaylistManager; replies come back as broadcasts
     * whose action names are listed in onStart and handled by PlaylistManagerReceiver.
     */
    private static final String EXPAND_ACTION =
            "com.galravik.unitedstatesradio.Radio97295.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
            "com.galravik.unitedstatesradio.Radio97295.PlaylistManager.action.SAVE";
    private static final String LOAD_ACTION =
            "com.galravik.unitedstatesradio.Radio97295.PlaylistManager.action.LOAD";
    /**
     * The same file name goes into the load, save and expand requests, so all three work on one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio97295_playlist.json";

    /**
     * Once the cache service connects, this file's entries are merged into the shared
     * "audio_cache.dat" cache and the file is deleted.
     */
    private static final String CACHE_FILENAME = "Radio97295_cache.dat";
    /**
     * Put into audioService.playerType and into the PLAYER_TYPE extra of each play intent this
     * activity sends, so every request from here uses the same player type.
     */
    private static final int DEFAULT_PLAYER_TYPE = 0x03;
    /**
     * Used as the expander's url for both the fixed and the expanded playlist.
     */
    private static final String AUDIO_FOLDER = "Radio97295/radio_playlist_468636_504518_97295";

    /**
     * Bundle key for the track whose info is being fetched; onCreate restores it so
     * onPrepareDialog can restart the fetch after the activity is recreated.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Keys for the refresh and track-title state that onSaveInstanceState writes and onCreate
     * reads back.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Launch extras read only in onCreate: a track index to start playing, and a flag that turns
     * off the default auto-play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Shuffle and repeat modes go into this shared preferences file, while the list position,
     * player state and current track go into the activity's own getPreferences file.
     */
    private static final String MAIN_PREF_FILE = "com.galravik.unitedstatesradio.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" theme is on.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle; kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string.
     */
    private String statusText;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's result when a load or expand finishes.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSession cacheConnection;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;

    private TextView trackTitleText;
    private TextView timeText;

    private AudioCacheService audioCacheService;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;

    private int toolbarColor;
    /**
     * -1 means no station chosen; onCreate replaces it with the default station id, which sharing
     * uses for its fallback text.
     */
    int stationId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Track info dialog state; package visible, and filled by applyTrackInfo, restored by onCreate
     * and read by onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The running fetch task and the item it is for; both are null when no fetch is pending, and
     * cancelling the progress dialog cancels the task.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose metadata fetch came back empty. Written from the infoReady
     * callback and read by isNewHtml, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * While a permission dialog or the system settings screen is open these hold the ringtone kind
     * (1 ringtone, 2 notification, 3 alarm) and the track index; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playbackStateSetting = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Colours for the control icons and texts; applyToolbarColors overwrites them from the theme
     * or the toolbar swatch.
     */
    private int normalColor = -536870913;
    private int selectedColor = -536870913;

    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * This is set whenever a bind is requested and cleared only in onStop when it unbinds.
     */
    private boolean bindingInProgress = false;
    /**
     * With these false the context menu gets no ringtone, notification or alarm entry, and
     * onContextItemSelected ignores those groups; sharing is on in both the options menu and the
     * context menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept; startProgressWhenReady
     * records a spinner request made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;

    /**
     * The visibility the next blink step will give the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread; background task callbacks
     * post dialog work through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * autoPlayTrack (-1 for none) and autoPlayPending are one-shot requests; whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands back a ServiceBinder whose reference gives the service object; the
            // null checks below cover a null result.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get(); // Get service instance
            audioServiceBound = true; // Indicate that service is bound
            refreshPlaybackUi();

            // If this playlist is sitting paused in the service, the time text starts blinking
            // right away instead of waiting for a state broadcast.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                blinkController.start();
            }
            // A service with no playlist adopts this one. If it already holds the same playlist,
            // the activity takes the service's instance so the current index and state match what
            // is playing, and the adapter is pointed at it. A different playlist in the service is
            // left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = DEFAULT_PLAYER_TYPE;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                        audioService.setResumePending(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track is started only when the service is stopped, or paused on some other
                // playlist. For example, launched with AutoPlayTrack 4 and a stopped service,
                // track 4 plays; if this playlist is already playing, nothing starts. Both
                // requests are cleared either way, so each is tried once.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get(); // Get service instance
            cacheBound = true; // Indicate that service is bound

            // The cache is selected before the merge so the per-activity file is merged into the
            // shared cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // toggles the visibility of the time text while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips the time text's visibility; starting with blinkVisible false the first
        // run hides it and the next shows it, so BlinkController's timing sets the blink rate.
        public void run() {
            if (timeText != null) {
                timeText.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position each run and reposts itself one second later while the service is
     * playing, so the chain ends on its own when playback stops; onStop and refreshPlaybackUi
     * remove pending runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A", no album, year "1999" and a
     * url give "Song (A, 1999) " followed by the url, wrapped in listening_to. An item with no
     * title uses the url alone. An item with neither, or a null item, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem playingItem) {
        String trackTitle = "";
        if ((playingItem != null) && (playingItem.title != null) && (playingItem.title.length() > 0)) {
            trackTitle = playingItem.title;
            String artistName = playingItem.artist;
            String albumName = playingItem.album;
            String albumYear = playingItem.year;
            boolean hasArtist = (artistName != null) && (artistName.length() > 0);
            boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
            boolean hasYear = (albumYear != null) && (albumYear.length() > 0);
            // Only the parts that are present go in the brackets, joined by ", ".
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";
                if (hasArtist) {
                    trackTitle += artistName;
                    if (hasAlbum) {
                        trackTitle += ", " + albumName;
                    }
                    if (hasYear) {
                        trackTitle += ", " + albumYear;
                    }
                } else if (hasAlbum) {
                    trackTitle += albumName;
                    if (hasYear) {
                        trackTitle += ", " + albumYear;
                    }
                } else if (hasYear) {
                    trackTitle += albumYear;
                }
                trackTitle += ")";
            }
            if (playingItem.hasShareableUri()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += playingItem.uri;
            }
        } else if ((playingItem != null) && (playingItem.uri != null) && (playingItem.uri.length() > 0)) {
            trackTitle = playingItem.uri;
        }
        // The listening_to string takes the built text as its format argument; an empty text gives
        // an empty result so callers can swap in the station name.
        String nowPlayingText = (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
        return nowPlayingText;
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound, and the same code
     * is passed as the permission request code so onRequestPermissionsResult can map the answer
     * back. The pending fields keep the request alive across the dialog.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission already granted the ringtone is set at once and the pending
        // request is dropped; a code other than 1 to 3 does nothing and is dropped too.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {  // we have the necessary permissions
            int type = RingtoneManager.TYPE_ALL;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        } else {  // we need to ask for the permissions
            // The rationale check is true once the user has denied the permission before, so an
            // explanation is shown first and the system prompt is only raised if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // the system has already denied the permissions
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97295.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                // Answer arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * The argument is sent as the manager's max-age extra in milliseconds; the manager answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver
     * expand the playlist instead.
     */
    private void startPlaylistLoad(long minAge) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, this, Radio97295_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(loadIntent);
    }

    /**
     * Called when a fetch finishes, from the stream callback below and possibly off the main
     * thread, so the dialog work is posted to handler. The pending task and item are cleared first
     * so a later cancel of the progress dialog finds no task to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog only
                    // fills the views when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. Metadata that is null or
     * the shared empty instance (compared by reference) gives just the item title. Otherwise the
     * title gains two line breaks and the song title, e.g. "Radio X" and "Tune" give "Radio X",
     * blank line, "Tune", and a five-line block lists status, listeners, peak, maximum and
     * bitrate.
     */
    private void applyTrackInfo(final AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo = "";
        if ((metadata != null) && (metadata != StreamMetadata.empty())){
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += newLine + newLine + metadata.getSongTitle();
            }
            shoutcastInfo = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            shoutcastInfo += newLine
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked, so onPrepareDialog hides those rows for this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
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

    /**
     * The one click listener gets both OK and Cancel and tells them apart by its which argument;
     * dismissing with back or outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist, and play
     * shows otherwise; the buttons are looked up lazily because they come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isOurService = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Test if the cache file for the given specifier exists.
     * @param specifier URL/URI.
     * @return true if the cache file exists, false otherwise.
     */
    private boolean isCachedFile(String specifier) {
        boolean result = false;
        if (audioCacheService != null) {
            if ((specifier != null) && (specifier.length() > 0)) {
                String cacheUrl = audioCacheService.getItemPath(specifier);
                // The service maps the URI to a cache path and the file system says whether it is
                // there; without a connected service or with an empty specifier the answer is
                // false.
                result = new File(cacheUrl).exists();
            }
        }
        return result;
    }

    /**
     * True for any non-null URI other than the last one whose metadata fetch failed; with no
     * failure recorded every non-null URI passes.
     */
    private boolean isNewHtml(String html) {
        boolean result = (html != null) && !html.equals(lastBadHtml);
        return result;
    }

    private static String formatTime(int milliSecs) {
        return TimeFormatter.format(milliSecs);
    }

    /**
     * OK opens the system screen that grants WRITE_SETTINGS to this package, using request code
     * 50; onActivityResult picks the pending ringtone request up again from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its idea of the current track.
     * With no service playlist it is simply installed. If the service playlist is not identical to
     * the playlist field and is a different playlist from the new one, the service is left
     * untouched.
     */
    private void applyPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkInitialized();
                if (!oldPlaylist.isIdentical(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The old current index is kept when it still points at the playing item;
                    // otherwise the playing item is searched for in the new list, first as an
                    // item, then by URI. For example, index -1 with "b.mp3" playing and "b.mp3" at
                    // position 5 in the new list gives 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = playlist.indexOf(playingItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the service's playback state before it replaces the
                // service playlist.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = DEFAULT_PLAYER_TYPE;
        }
    }

    /**
     * The local and service playlists may be separate objects, so both get the mode; the name is
     * saved under PLAYLIST_MODE, where getPlaybackMode looks first. Menu items pass no message and
     * so show no toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, the local playlist through its field, and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means take the text colour of the toolbar theme; if the theme attribute is
     * missing, normalColor keeps its current value. The selected colour is the theme's accent,
     * with normalColor passed in to getAccentColor. Icons are tinted with SRC_IN so only their
     * shape takes the colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int styleResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, styleResId));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }
        selectedColor = normalColor;
        int styleResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            selectedColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, styleResId), normalColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and, for
     * the ringtone type only, a telephony radio. Each failure shows a long toast. On success the
     * item, the playlist folder and the type go to SetRingtoneService, whose result is broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {  // has no ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * The play request goes through startService so the service keeps running after the activity
     * unbinds. The item is looked up through the adapter, so an index outside its list does
     * nothing beyond moving the playlist's current index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem listItem = null;
        if (listAdapter != null) {
            listItem = (AudioItem) listAdapter.getItem(trackIndex);
        }
        if (listItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = DEFAULT_PLAYER_TYPE;
                audioService.setResumePending(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes refreshPlaybackUi reload the title, because
                // it only sets it when that view is null.
                trackTitleText = null;
                if (!audioServiceBound) {
                    bindingInProgress = true;
                    // When not yet bound, the connection callback refreshes the UI once the
                    // service arrives.
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The text is stored before the view lookup so it survives even when the title view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * The stored preference wins; otherwise the local playlist, then the service, then SEQUENTIAL.
     * A stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode listMode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            listMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (listMode == null) {
            if (playlist != null) {
                listMode = playlist.shuffleMode;
            } else if (audioService != null) {
                listMode = audioService.getShuffleMode();
            } else {
                listMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return listMode;
    }

    /**
     * Callers pass only the three RingtoneManager types; anything else throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Builds a playlist template with the folder, source, saved shuffle mode, repeat OFF and the
     * class name as id, and hands it to the manager through setLastPlaylist before sending the
     * track resource arrays. The manager replies with PLAYLIST_EXPANDED or an ERROR status, and
     * both hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(EXPAND_ACTION, null, getApplicationContext(), Radio97295_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.url = AUDIO_FOLDER;
        playlistExpander.source = Playlist.Source.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Radio97295_PlaylistManager.setLastPlaylist(playlist);
        expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97295_track_files);
        expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97295_track_titles);
        expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97295_track_descriptions);
        expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97295_track_types);
        expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing this activity as both its click and context menu
     * listener, and later only swaps the playlist in; then scrolls to the saved position and tries
     * any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97295));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Auto-play only starts a track when the service is stopped, or is paused on a
            // different playlist. A track already playing, or paused in this playlist, is not
            // interrupted.
            if (autoPlayTrack >= 0) {
                // if the service is stopped, or paused with another playlist
                // then start playing the requested track.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending means there is no flag to clear.
                if (!autoPlayPending) {
                    return;
                }
                // if the service is stopped, or paused with another playlist
                // then start playing the first track
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(MAIN_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The position comes from the activity's own preferences (getPreferences), not MAIN_PREF_FILE;
     * with nothing saved the list starts at 0.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is completely visible the index is -1 and 0 is saved instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != -1) ? listIndex : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        // Player state and current track are saved only when a playlist exists.
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return isThisPlaylist;
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS was granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE, as on
        // devices without a phone radio, does not.
        boolean hasService = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * Expands the refresh item's action view. Before onCreateOptionsMenu has run there is no item,
     * so the request is remembered and carried out when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only reconnects the UI when the service holds this playlist; otherwise the controls stay in
     * their idle state. A pending progress run is removed before one is posted so only one chain
     * runs from here.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            // if the service is playing this playlist then reconnect the UI to the service state.
            // otherwise do nothing, so UI is in default non-playing state
            if (isPlayingThisPlaylist()) {
                if (audioService.isTrackLoaded()) {
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText((position != -1) ? formatTime(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeText != null) {
                            timeText.removeCallbacks(progressUpdater);
                            timeText.postDelayed(progressUpdater, 1000);
                       }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published through setLastPlaylist before the SAVE request, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(SAVE_ACTION, null, this, Radio97295_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97295_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Row click from the adapter; negative positions are ignored and any other position starts
     * that track.
     */
    @Override  // PlaylistAdapter.ItemClickListener
    public void a(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share, and each entry's item id is the row position. Nothing is added for
     * an invalid position, and the ringtone entry also needs a telephony radio.
     */
    @Override  // PlaylistAdapter.ContextMenuListener
    public void a(ContextMenu menu, int position) {
        if (playlist != null) {

            if( playlist.isValidIndex(position)) {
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
                if (notificationSoundAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97295_activity_title);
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
        return parentChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the return from the write-settings screen. If the grant now exists and a
            // request is pending, it continues into the storage permission step; otherwise the
            // request is dropped.
            case 50:  // request for WRITE_SETTINGS callback
                if (canWriteSettings()) {  // if we have the permissions, then perform the original request
                    if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
                    }
                } else {  // don't have the permissions
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            default:
                break;
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override //OnClickListener
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play resumes at the playlist's current index (0 without a playlist) and needs a
        // connected service, since nothing here binds it.
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = DEFAULT_PLAYER_TYPE;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, previous and next go to it; otherwise only the
            // local cursor moves and the list redraws, so the highlight moves without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes and announces the new one in a
            // toast.
            Playlist.ShuffleMode mode = getPlaybackMode();
            String msg = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {  // mode == ShuffleMode.SHUFFLE
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setPlaybackMode(mode, msg);

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String msg = null;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, msg);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index from the context menu; an id of -1 or an unknown group
        // goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int ringtonePermissionRequest = item.getGroupId();
            switch (ringtonePermissionRequest) {
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a ringtone needs two grants in turn: WRITE_SETTINGS first, then
                        // storage permission in requestRingtonePermission.
                        if (canWriteSettings()) {  // we have access to WRITE_SETTINGS
                            requestRingtonePermission(ringtonePermissionRequest, trackIndex);
                        } else {  // don't have access to WRITE_SETTINGS
                            requestWriteSettingsPermission(ringtonePermissionRequest, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {  // we have access to WRITE_SETTINGS
                            requestRingtonePermission(ringtonePermissionRequest, trackIndex);
                        } else {  // don't have access to WRITE_SETTINGS
                            requestWriteSettingsPermission(ringtonePermissionRequest, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {  // we have access to WRITE_SETTINGS
                            requestRingtonePermission(ringtonePermissionRequest, trackIndex);
                        } else {  // don't have access to WRITE_SETTINGS
                            requestWriteSettingsPermission(ringtonePermissionRequest, trackIndex);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 4:
                    Intent sendIntent = null;
                    if (shareAllowed) {
                        String msg = "";
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(trackIndex);
                            if (playItem != null) {
                                String nowPlaying = buildNowPlayingText(playItem);
                                // An item that gives no share text falls back to "listening to"
                                // plus the station name.
                                msg = (nowPlaying.length() == 0) ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : nowPlaying;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 11:  // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each download gets fresh request codes from IdGenerator, so
                            // PendingIntents for different downloads do not match and overwrite
                            // one another.
                            int autoPlayRequestCode = IdGenerator.next();

                            // construct the pending intent
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The deferred play request carries the track index, player type,
                            // playlist id, manager action prefix, optional title and a pending
                            // load intent, so the service can restore this playlist when the
                            // download finishes.
                            final Intent serviceIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            String playlistManagerPrefix = Radio97295_PlaylistManager.getActionPrefix();
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio97295_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, serviceIntent, 0);

                            // submit the download request
                            if (pendingAutoPlayIntent != null) {
                                // A connected cache service gets the request directly; otherwise
                                // the same download with its auto-play intent is sent as a
                                // DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingAutoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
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

                case 12:  // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download without auto-play; same direct-or-intent choice as above.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:  // cancel download
                    // Cancelling needs a connected cache service; there is no intent fallback.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:  // play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:  // pause
                    // Pause and stop act only on the track that is current in this playlist while
                    // the service holds it; other rows are ignored.
                    if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                        audioService.setResumePending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:  // stop
                    if ((audioService != null) && (playlist != null) && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:  // reset
                    if ((audioService != null) && (playlist != null)) {
                        // Reset is reported only when something actually changed. A playing track
                        // in this playlist is rewound, then its saved progress is set to 0.
                        // Otherwise only the cached progress resets.
                        boolean reset = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = DEFAULT_PLAYER_TYPE;
                            audioService.setResumePending(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            reset = true;
                       } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:  // delete
                    // Deleting uses the connected cache service or, without one, a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores saved state, reads the launch extras, then starts or
        // builds the playlist; the list and the service may each become ready first, which is why
        // both paths try auto-play.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97295_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than an id
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        // parse the state bundle
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A launch track index is honoured only on a fresh start, so recreation after rotation
            // does not replay it; a notification launch also turns off the default auto-play.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // If the manager is idle, an expandable playlist is loaded with a one-day max age, or 0
        // when a track info dialog is shown or pending; a fixed playlist is built from the
        // resource arrays and shown at once.
        if (!Radio97295_PlaylistManager.isLoadingOrExpanding(this)) {  // playlist isn't loading so load or expand it
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97295_track_types, R.array.Radio97295_track_files);
            if (playlistExpandable) {  // load the saved playlist
                refreshActionNeeded = true;
                boolean skipReload = showingTrackInfo || (pendingTrackItem != null);
                startPlaylistLoad(skipReload ? 0 : 86400000L);
            } else {  // build the static playlist
                Playlist.PlaylistExpander listExpander = new Playlist.PlaylistExpander(this);
                listExpander.url = AUDIO_FOLDER;
                listExpander = listExpander.addTracks(this, R.array.Radio97295_track_files, R.array.Radio97295_track_titles, R.array.Radio97295_track_descriptions, R.array.Radio97295_track_types);
                listExpander.source = Playlist.Source.AUTOMATIC;
                listExpander.shuffleMode = getPlaybackMode();
                listExpander.repeatMode = Playlist.RepeatMode.OFF;
                listExpander.id = getClass().getName();
                playlist = listExpander.build();
                refreshList();
            }
        } else {
            // With the manager already busy its broadcast will deliver the playlist; on a fresh
            // start the refresh flag is worked out here since there is no bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97295_track_types, R.array.Radio97295_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio97295_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int degrees = display.getRotation();
            lastRotation = degrees;
        }

        // -1 makes the colours come from the toolbar theme until the swatch arrives.
        applyToolbarColors(-1);
   }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int overflowColor) {
        // -1 leaves the control bar's background unchanged; the overflow colour, which may also be
        // -1, sets the icon and text colours.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(overflowColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog result = null;
        switch (whichDialog) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoDialogBuilder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = trackInfoDialogBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                result = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops the fetch with interruption and removes the dialog so the next
                // request builds a fresh one; with no task running it does nothing.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(whichDialog);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        // The refresh item stays only for expandable playlists; a spinner asked for before the
        // menu existed is started now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled with interruption; the service reference is dropped since
        // unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String token;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share: {
                token = "";
                // With a loaded track the text comes from the service, skipping empty text and the
                // no_track placeholder, plus the item's URI when it may be shared; otherwise the
                // playlist's current item is used.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        token = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.hasShareableUri()) {
                        if (token.length() > 0) {
                            token += " ";
                        }
                        token += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    token = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to share falls back to the station name.
                String msg = (token.length() == 0) ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : token;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.refresh:
                // The list position is saved before expansion replaces the list, so refreshList
                // can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // The shuffle items leave result false, so the base class also sees them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(mode, null);
                break;
            }

            // The repeat items are consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

        }
        // The base class is asked only when nothing here handled the item.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition finds it when the list is rebuilt.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);
        switch (whichDialog) {
            // Each section's heading, divider and text are shown together when the text is
            // non-empty and hidden together otherwise; an empty title shows the track_has_no_title
            // string.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout; it is restored only
                                // when the description section is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Runs each time the progress dialog is shown, including after recreation, so a saved
            // pendingTrackItem restarts its fetch.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A stream whose last fetch failed skips the network and shows its dialog
                        // at once with empty metadata.
                        if (isNewHtml(trackItem.uri)) {  // discard the metadata if it was fetched for the same stream
                            pendingTrackItem = trackItem;
                            StreamInfoListener callback = new StreamInfoListener() {
                                @Override
                                public void infoReady(final StreamMetadata metadata) {
                                    // On a failed fetch, the stream's URL is remembered so isNewHtml
                                    // rejects the next request for the same stream.
                                    if (metadata == StreamMetadata.empty()) {
                                        // The empty instance marks a failed fetch; its URI is
                                        // remembered so the next request for this stream is not
                                        // fetched again.
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {  // not a live stream
                        pendingTrackItem = trackItem;
                        // The file's tags fill the info dialog.
                        Radio97295TrackInfoCallback callback = new Radio97295TrackInfoCallback(this, trackItem);
                        // Asset paths are prefixed with the playlist folder when it has one, e.g.
                        // folder "F" and uri "a.mp3" open "F/a.mp3".
                        if (trackItem.isAsset()) {
                            // assets are read from the playlist's audio folder when it has one
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String uri = trackItem.uri;
                                String assetPath = (playlist != null) ? playlist.folder : null;
                                if ((assetPath != null) && !"".equals(assetPath)) {
                                    uri = assetPath + "/" + uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // If the asset cannot be opened the fetch ends here and the dialog
                                // shows just the item's title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            applyTrackInfo(trackItem, StreamMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything else is read from its URI by UrlInfoTask.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                            pendingTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {  // track item is null
                    // Without an item the progress dialog is removed in a posted run, after this
                    // prepare call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Codes 1, 2 and 3 are the ringtone kinds passed to requestPermissions, and the stored
            // track index says which track to use.
            case 1:
            // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer and whatever the code.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a manager status of EXPANDED re-expands and SAVED reloads with
        // a one-day max age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97295_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle ss) {
        super.onSaveInstanceState(ss);
        if (pendingTrackItem != null) {
            ss.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        ss.putString("LastBad7Html", lastBadHtml);
        ss.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                ss.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        ss.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        ss.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        ss.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        ss.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        ss.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        ss.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        ss.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        ss.putBoolean(STATE_REFRESH_ACTION_NEEDED, refreshActionNeeded);
        ss.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        ss.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference takes effect.
        playbackStateSetting = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Covers a service that stayed bound across the stop; a new binding refreshes from
        // onServiceConnected instead.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // save the playlist
        if (playlistExpandable && !Radio97295_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (audioServiceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }

        // unregister the broadcast receivers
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
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache entries for this playlist in line with the files on disk
     * and the service's playback state, returning whether anything changed. The radio field must
     * be set before execute; cancellation is checked once per item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97295 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isDirty = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean isWifiAvailable = NetworkState.isAvailable();
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
                // With the service connected, the loop also updates play states; the item compared
                // against is the service's current item only when the service holds this playlist.
                if (radio.audioService != null) {  // cache is active
                    boolean activePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playingItem = (activePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = radio.playlist.size();
                    for (int i = 0; i < totalItems; i += 1) {
                        if (isCancelled()) {  // task was cancelled
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isPlaying = activePlaylist && item.isSameAs(playingItem);
                            if (radio.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUrl);
                                // The cached flag is kept only while NetworkState reports
                                // available and the file exists. An unflagged DOWNLOADED entry is
                                // reflagged when both hold, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!isWifiAvailable || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(itemUrl, false);
                                        isDirty = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifiAvailable && radio.isCachedFile(cacheItem.fileName)) {
                                            radio.audioCacheService.setFlag(itemUrl, true);
                                        } else {
                                            radio.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        isDirty = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloadable, non-live items are started when downloads
                                // are allowed; an entry still marked PLAYING or STREAMING that is
                                // not the playing item becomes STOPPED.
                                if (isDownloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }
                                // if item is marked as playing/streaming but isn't, then update its state
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaying) {
                                        radio.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }

                            // The playing item takes STREAMING, PLAYING or PAUSED from the
                            // service; if the service stopped meanwhile the item is skipped.
                            if (isPlaying) {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {  // stopped while syncing
                                    continue;
                                }
                                radio.audioCacheService.setState(itemUrl, cacheState);
                                isDirty = true;
                            }
                        }
                    }
                } else {  // cache is disabled at app level
                    int totalItems = radio.playlist.size();
                    for (int i = 0; i < totalItems; i += 1) {
                        if (isCancelled()) {  // our task was canceled
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            // Without the service only the cached flag and the DOWNLOADED state
                            // are reconciled, with the same rules as above; entries that already
                            // agree are skipped and do not mark the list dirty.
                            if (radio.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUrl);
                                // if item flagged, but not wifi available or not downloaded, then reset the flag
                                if (cacheItem.cached) {
                                    if (!isWifiAvailable || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(itemUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifiAvailable && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(itemUrl, true);
                                    } else {
                                        radio.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService audioCacheService = radio.audioCacheService;
                }
            }
            return isDirty;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean isDirty = ((Boolean)o).booleanValue();
            if (!isCancelled() && isDirty && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's replies. applyToPlayer is worked out before the playlist
     * field is replaced: true when the service has no playlist or holds the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applyToPlayer = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
            // A loaded playlist keeps the previous repeat mode and takes the saved shuffle mode,
            // is aligned with the service, shown (which may start auto-play), saved back, and
            // pushed to the player when applyToPlayer holds.
            if ("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Repeat is kept from the previous playlist. Shuffle is taken from getPlaybackMode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist fromService = Radio97295_PlaylistManager.getLastPlaylist();
                if (fromService != null) {
                    playlist = fromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (applyToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that fails falls back to expanding the playlist from its resources.
                expandPlaylist();
            } else if ("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without the save and UI refresh, then the spinner
                // stops.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist fromService = Radio97295_PlaylistManager.getLastPlaylist();
                if (fromService != null) {
                    playlist = fromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    if (applyToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                    }
                }
                hideRefreshAction();
            } else if ("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedstatesradio.Radio97295.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText1 = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusText1 != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText1);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, which also covers a
            // missing service.
            if (!isPlayingThisPlaylist()) {
                return;  // none of our business
            }
            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateId);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the clock to
                    // 0:00 with blinking stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeText != null) {
                                blinkController.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and clock and shows the play button; the title
                    // is cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (timeText != null) {
                                blinkController.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); //Clear track title of last played track
                        }
                        break;
                    // Playing runs refreshPlaybackUi, which restarts the progress updater, and
                    // stops any blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeText != null) {
                                blinkController.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar moves only if it has been found; the clock moves either way,
                    // and a missing position counts as 0.
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }

            } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and a real
                // title is shown, new text is blanked instead: stopped with "Song A" shown and
                // "Song B" arriving gives "".
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without one changes
                // nothing.
                String error = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

}
