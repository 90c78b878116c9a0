/*
 * Shows one station's playlist in a RecyclerView and controls playback through a bound audio
 * service, keeping a play/pause/stop bar and a time display in step with it. onCreate either
 * builds the playlist in place from resource arrays or asks a playlist manager service to load or
 * expand it. onStart binds the audio service and registers three local broadcast receivers, and
 * onStop undoes both and saves the playlist. Commands leave as service intents; state, position,
 * now-playing text and playlist results come back through the receivers and the service
 * connection. Fields such as autoPlayTrack, autoPlayPending, pendingPermissionRequest,
 * pendingTrackIndex and pendingTrackItem carry a user's request across these asynchronous
 * callbacks, so they must be cleared once the request is served.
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
import android.support.v4.view.MenuItemCompat;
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
 * Item clicks and context-menu building from the playlist adapter both arrive through the two
 * methods named a. The control buttons are routed to onClick.
 */
public class Radio97285
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the two file names below, so the playlist manager reads and writes
     * "Radio97285_playlist.json" for this screen.
     */
    private final static String RadioId = "Radio97285";
    private final static String PlaylistFilename = RadioId + "_playlist.json";
    /**
     * Passed to mergeAndDelete when the cache service connects, after the shared "audio_cache.dat"
     * has been selected.
     */
    private final static String AudioFilename = RadioId + "_cache.dat";

    /**
     * Returned as the analytics activity type; eventName lowercases it to give "radio_event".
     */
    private final static String RadioName = "Radio";

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" theme is enabled.
     */
    private static MaterialChecker parentChecker = new MaterialChecker();

    /**
     * Each receiver is null while unregistered; onStart creates and registers it only when null,
     * and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts only reach receivers in this process; set in onCreate before onStart
     * registers anything with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the service connects and set to null in onDestroy; a disconnect leaves it in place
     * and only clears audioBound, so every use checks for null rather than relying on the flag.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop if one is running.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * When true the playlist goes through the playlist manager (load, save, expand, refresh on
     * restart); when false it is built once in onCreate from resource arrays and never saved.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * The adapter is created lazily by refreshAdapter; playTrack and several handlers cast its
     * adapter to PlaylistAdapter, so it must stay that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private Playlist playlist;

    /**
     * -1 means no station chosen; onCreate replaces it with StationInfo's default, which the share
     * actions use as a fallback name.
     */
    int stationId = -1;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * expand it once it has found the refresh item.
     */
    private boolean startProgress;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track string by the receiver.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The six trackInfo strings feed dialog 2; onPrepareDialog hides any section whose string is
     * null or empty, and all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the fetch,
     * and it is saved as a parcelable so a recreated screen reports a fetch in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled with interruption when the progress dialog is cancelled or
     * the screen is destroyed.
     */
    TrackInfoTask pendingTask;
    boolean showingTrackInfo;
    /**
     * Volatile, so a write made by an info callback on one thread is seen by the next read on
     * another; holds the uri of the last status page that gave empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info dialog, reset to 0 for each new result and restored by a
     * posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * One toast is reused and its text replaced, so a fast run of messages updates one toast
     * rather than queuing several.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Default tint kept until applyToolbarTheme finds a theme colour or receives a contrast
     * colour.
     */
    private int toolbarTint = -536870913;
    private int toolbarTintAlt = -536870913;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingStatus;
    /**
     * audioBound turns true only in onServiceConnected; bindRequested marks that bindService was
     * already called, so onStart does not bind again before the connection arrives.
     */
    private boolean audioBound = false;
    /**
     * onStop unbinds when either flag is set, so a bind still waiting for its connection is
     * released too.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * True only on a fresh launch that did not come from a notification; consumed once both the
     * playlist and the service exist, by refreshAdapter or onServiceConnected, whichever comes
     * later.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over the plain start at track 0.
     */
    private int autoPlayTrack = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index, kept while the
     * write-settings screen or a permission dialog is open; both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags gate both the context-menu entries and their handlers: with the values set here
     * only share is offered, and the three sound types stay off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for the audio service, bound in onStart and in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may return null, which is why the code below checks audioService
            // before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Brings the title, time and buttons up to date with whatever the service is already
            // doing.
            syncPlaybackUi();
            // Reconnecting to a service paused on this playlist restarts the blinking time
            // display.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service is given this playlist; a service already holding the same list
            // keeps its own instance, which this screen and the adapter adopt so the current index
            // and state match what is playing. A service on a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the plain start at track 0.
                // Both are cleared, so a later connect does not start playback again. As in
                // refreshAdapter, playback starts only when the service is stopped, or paused on a
                // different playlist.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection for the cache service; the shown code reads cacheBound and audioCacheService but
     * never calls bindService with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected first, so the merge in the next call goes into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(AudioFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A cache status held for the old connection is dropped along with it.
            pendingStatus = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible, so while the blinker runs the
     * paused position flashes; callers that stop it set the view VISIBLE themselves, because the
     * last flip may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * State the next flip will apply; it starts false, so the first flip hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the thread that built it; the info callbacks use
     * it to touch dialogs from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the position, shows it on the seek bar when there is one and always as text, then
     * re-posts itself 1000 ms later only while the service still reports playing. The loop
     * therefore ends on its own after pause or stop, and onStop removes any queued run from both
     * views.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    // A position of -1 shows as "0:00"; any other value is formatted by
                    // TimeFormatter.
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    }
                    else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {

                    // Without a seek bar the loop posts on the time view instead, which
                    // syncPlaybackUi checked for null before starting the loop.
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return RadioName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and every caller in the class passes one of the three constants.
     */
    private String ringtoneTypeName(int which) {

        int resId;

        switch (which) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Unknown types are rejected here rather than labelled with an empty string.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
        }

        return getString(resId);
    }

    /**
     * Gives "radio_event", built from RadioName.
     */
    private static String eventName() {
        return RadioName.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeEnabled(this, "material");
    }

    /**
     * The view is looked up the first time it is needed; if the layout has no time view the text
     * is dropped.
     */
    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is set before the view lookup, so saved state and the receiver's comparisons see
     * the text even when no title view exists.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ringtone setting is refused unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean getExternalStorageMountedFlag() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise it sets
     * startProgress, and onCreateOptionsMenu calls back here once the item is found, which then
     * clears the flag.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clears startProgress in every case, so a spinner requested before the menu existed is not
     * shown later.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * True only when the service and the playlist both exist and the service's list is the same
     * playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null  && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Does nothing unless the service plays this playlist; the buttons are updated only in that
     * case.
     */
    private void syncPlaybackUi() {

        boolean playing = false;

        if (audioService != null) {

            if (isPlayingThisPlaylist()) {

                if (audioService.isTrackLoaded()) {

                    // The title is read from the service only while trackTitleView is null, which
                    // is after playTrack or onStop reset it; setTrackTitle then caches the view,
                    // so later calls leave a title set by broadcasts alone.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getPosition();
                    String timeString = "0:00";

                    if (msec != -1) {
                        timeString = TimeFormatter.format(msec);
                    }

                    setTimeText(timeString);

                    // The update loop is started only while playing; a paused or stopped track
                    // keeps the time just set.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // An earlier post is removed first, so only one update loop runs.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }

                playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * A playing flag is forced to false when the service plays another playlist, so this screen
     * then shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the adapter on the first call with this screen's row layout, afterwards swaps the
     * playlist into it, then restores the saved scroll row and handles a pending auto-play.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97285));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without both a playlist and a service, autoPlayTrack and autoPlayPending stay set and
        // onServiceConnected handles them later.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||: play when stopped, or when paused on a different
                // playlist; a service playing anything, or paused on this list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing is pending, so the flags are left as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Cleared after either branch, so the explicit track also cancels the plain start at
            // track 0.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to expand the station from its resource arrays and save the
     * result; the answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent bi = new Intent("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97285_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.url = "Radio97285/radio_playlist_468636_504518_97285";
        playlistExpander.source = Playlist.Source.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        // The starting playlist is handed over statically before startService, so the manager
        // finds it when the intent arrives.
        Radio97285_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The service receives resource ids for the four parallel arrays (files, titles,
        // descriptions, types), not their contents.
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97285_track_files);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97285_track_titles);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97285_track_descriptions);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97285_track_types);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PlaylistFilename);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(bi);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshing();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; on NOT_LOADED the receiver
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent bi = new Intent("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.LOAD", null, this, Radio97285_PlaylistManager.class);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PlaylistFilename);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(bi);
    }

    /**
     * The current playlist is handed over statically, then the save is started on the manager
     * service.
     */
    private void savePlaylist() {

        Intent bi = new Intent("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.action.SAVE", null, this, Radio97285_PlaylistManager.class);
        bi.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PlaylistFilename);

        Radio97285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(bi);
    }

    /**
     * Stores the first fully visible row; when no row is fully visible the reported -1 becomes row
     * 0. The playlist's state and current index are stored with it, and commit writes
     * synchronously before onPause returns.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_index == -1) {
                list_index = 0;
            }

            // getPreferences gives a file private to this activity class, unlike getPrefs, which
            // opens a named file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", list_index);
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
     * Only the row index is read back; the stored player state and current track are not applied
     * here.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int list_index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }
    }

    /**
     * Builds the share text for one item. When there is a title, the non-empty album, artist and
     * year follow it in brackets, in that order and comma-separated, then the uri for web
     * items. Title "Live", artist "Band" and year "1999" give "Live (Band, 1999)". Without a
     * title, the uri is used, or an empty string. A non-empty result is wrapped in listening_to;
     * a null item, or one with neither title nor uri, gives an empty string.
     */
    private String formatNowPlaying(AudioItem item) {

        String trackArtist = "";
        String metadataTitle = "";
        String metadataArtist = "";
        String metadataAlbum = "";

        if (item != null) {

            trackArtist = item.title;

            if (trackArtist != null  &&  trackArtist.length() > 0) {

                // The bracket content reads album, artist and year; the year is held in
                // metadataTitle.
                metadataAlbum = item.album;
                metadataArtist = item.artist;
                metadataTitle = item.year;

                boolean hasAlbum = (metadataAlbum != null && metadataAlbum.length() > 0);
                boolean hasArtist = (metadataArtist != null && metadataArtist.length() > 0);
                boolean hasTitle = (metadataTitle != null && metadataTitle.length() > 0);

                if (hasAlbum || hasArtist || hasTitle) {

                    trackArtist += " (";

                    if (hasAlbum) {
                        trackArtist += metadataAlbum;
                        if (hasArtist) {
                            trackArtist += ", " + metadataArtist;
                        }
                        if (hasTitle) {
                            trackArtist += ", " + metadataTitle;
                        }
                    }
                    else {
                        if (hasArtist) {
                            trackArtist += metadataArtist;
                            if (hasTitle) {
                                trackArtist += ", " + metadataTitle;
                            }
                        }
                        else if (hasTitle) {
                            trackArtist += metadataTitle;
                        }
                    }

                    trackArtist += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackArtist.length() > 0) {
                        trackArtist += " ";
                    }
                    trackArtist += item.uri;
                }
            }
            else {
                // An item with an empty title falls back to its uri alone, without the bracketed
                // details.
                trackArtist = item.uri;
                if (trackArtist == null  ||  trackArtist.length() == 0) {
                    trackArtist = "";
                }
            }
        }

        return trackArtist.length() > 0 ? getString(R.string.listening_to, trackArtist) : "";
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; on older versions no such check exists and true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE cannot take a ringtone; when no TelephonyManager is
     * available the method answers true.
     */
    private boolean hasTelephony() {

        boolean canDoVoice = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (telMgr != null)   {

            int telType = telMgr.getPhoneType();
            canDoVoice = (telType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return canDoVoice;
    }

    /**
     * False without a cache service or for a null or empty name; otherwise the name is resolved by
     * getItemPath and the file is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Records the request first, because the answer returns through onActivityResult with request
     * code 50, which then continues to the storage permission step with these values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                myIntent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                // Request code 50 is the value onActivityResult tests to recognise
                                // the return from the settings screen.
                                startActivityForResult(myIntent, 50);

                                break;
                            }
                            // Declining, any other button or cancelling the dialog clears the
                            // pending request, so a later settings result does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then either acts at once when storage permission is held, or asks for
     * it with the request type as request code, so onRequestPermissionsResult can map codes 1 to 3
     * back to the sound type and use pendingTrackIndex.
     */
    private void requestStoragePermission(int requestType, int position) {

        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the explanation is shown first and the
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which_button) {

                                switch (which_button) {

                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Uses the stored request type, which equals requestType
                                        // set above unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Radio97285.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {

            // Permission is already held, so the sound is set now; values outside 1 to 3 do
            // nothing.
            switch (requestType) {

                case 1:  setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will follow this path.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A named preferences file, so playlist and repeat modes are shared by any code that opens the
     * same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without it the mode comes from this playlist, then the
     * service, then SEQUENTIAL. A stored "SHUFFLE" gives SHUFFLE whatever the playlist holds, and
     * valueOf throws on a name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode psMode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            psMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (psMode == null) {
            if (playlist != null) {
                psMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                psMode = audioService.getShuffleMode();
            }
            else {
                psMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return psMode;
    }

    /**
     * Writes the mode into this screen's playlist, the service's playlist and the preferences, so
     * getPlaylistMode returns it from now on; a non-empty status text is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service may hold a different Playlist instance, so both are updated.
        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Sets the mode on the service and this playlist and stores it under REPEAT_MODE; a non-empty
     * status text is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null  &&  statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {

        if (text != null  &&  text.length() > 0) {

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
     * Moves the playlist's current index, takes the item from the adapter, and only when both the
     * item and the service exist hands the playlist to the service and starts playback of that
     * index.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The adapter must already be set, which refreshAdapter does; without it no item is found
        // and nothing plays, though the index above has moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null  &&  audioService != null) {

            // The service receives the whole playlist before the play intent, so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent bi = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            bi.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
            startService(bi);

            // Forces syncPlaybackUi to read the new track's title from the service.
            trackTitleView = null;

            // When not yet bound, binding with the same intent leads to onServiceConnected, which
            // syncs the UI; otherwise it is synced now.
            if (!audioBound) {
                bindRequested = true;
                bindService(bi, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * The one listener receives both OK and Cancel, so it must switch on the button it is given.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void a(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the track position, which
     * onContextItemSelected reads back with getGroupId and getItemId. Nothing is added for an
     * index the playlist rejects.
     */
    @Override
    public final void a(ContextMenu contextMenu, int position) {

        if (playlist != null  && playlist.isValidIndex(position)) {

            AudioItem item = null;

            item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item itself could be read.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs a voice-capable device, unlike notification and alarm sounds.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and for ringtones that the device has telephony; each failure
     * ends with a long toast. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {

        String message;
        AudioItem item = null;

        // An out-of-range index leaves item null and ends in the could-not-get-item toast.
        if (getExternalStorageMountedFlag()) {

            if (playlist != null) {

                if (playlist.isValidIndex(trackIndex)) {
                    item = (AudioItem)playlist.getItem(trackIndex);
                }

                if (item != null) {

                    // A live stream has no file to set, so it is refused with the type's label.
                    if (item.type.isLiveStream()) {

                        message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {

                        if (!hasTelephony() &&  type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; managed
     * dialogs are kept until removeDialog, and onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg;

        switch (id) {

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch, forgets the item
                        // and removes the dialog, so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progress;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * True for a non-null uri other than the last one whose status page gave empty metadata; null
     * gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null  &&  !html.equals(lastBadHtml));
    }

    /**
     * May be called from an info task callback, so the dialog work is posted to the handler. It
     * removes the progress dialog, fills the title and listener statistics, clears artist, album
     * and year so their sections hide, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                public final void run() {

                    removeDialog(3);

                    // Null metadata, or the very instance StreamMetadata.empty() returns (compared
                    // by reference), gives only the item's title.
                    if (metadata == null  ||  metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {

                        String separator = System.getProperty("line.separator");

                        // The song title follows the item title after a blank line: title
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status other than 0 counts as online; the other four lines give
                        // current and unique, peak and maximum listeners, and bitrate.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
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
        removeDialog(2);
    }

    /**
     * A tint of -1 means take the text colour of the toolbar theme; when that theme attribute is
     * missing, toolbarTint keeps its earlier value. Any other tint is used as given. The result
     * colours the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarTheme(int tint) {

        if (tint == -1) {

            int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tint = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeResId));
                toolbarTint = tint;
            }
        } else {
            toolbarTint = tint;
        }

        // The alternate tint starts equal to the main tint and becomes the theme's accent colour,
        // falling back to the main tint, when the theme exists.
        toolbarTintAlt = toolbarTint;

        int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTintAlt = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, themeResId), toolbarTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        TextView textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(toolbarTint);
        }

        ImageView imageview_stop = (ImageView) findViewById(R.id.stop);
        if (imageview_stop != null) {
            imageview_stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch colour of -1 leaves the control bar background as it is; the contrast value is
     * passed on, so -1 there also means use the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int contrast) {

        if (vibrantSwatchColor != -1) {

            toolbarColor = vibrantSwatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contrast);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item is kept only while needRefresh is set and is remembered so showRefreshing
     * can expand it; a refresh that started before the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share stays as an action with the share icon; with showShareAction false it is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgress) {
                showRefreshing();
            }
        }
        else {
            // Without a refresh item, showRefreshing records startProgress instead of expanding
            // anything.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave handled false, so the superclass also sees them after the mode is
     * changed; repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.ShuffleMode psMode;
        Playlist.RepeatMode prMode;
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_off:
                psMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(psMode, null);
                break;
            case R.id.shuffle_mode_on:
                psMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(psMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    prMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(prMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    prMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(prMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    prMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(prMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {

                String srcText = "";
                // With a loaded track the text is "listening to" the service's now-playing text
                // plus a shareable uri; otherwise it comes from this playlist's current item
                // through formatNowPlaying.
                if (audioService != null && audioService.isTrackLoaded()) {

                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        srcText = getString(R.string.listening_to, title);
                    }

                    AudioItem item_onwifi = audioService.getCurrentItem();
                    if (item_onwifi != null && item_onwifi.hasShareableUri()) {
                        if (srcText.length() > 0) {
                            srcText += " ";
                        }
                        srcText += item_onwifi.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        srcText = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // With nothing found, the station name is shared, using the default station picked
                // in onCreate.
                String messageText = srcText.length() == 0 ? getString(R.string.listening_to, StationInfo.getStationName(this, stationId)) : srcText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The scroll row is saved before the expand replaces the list, and refreshAdapter
            // restores it when the expanded playlist arrives.
            case R.id.refresh: {

                savePlaylistState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track position set when the menu was built; -1 means no position and goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent shareIntent;
        String message;

        int which = item.getItemId();

        if (which != -1) {

            switch (item.getGroupId()) {

                // Groups 1 to 3 go through the same two steps: the write-settings grant first,
                // then the storage permission, and only then setRingtone.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, which);
                        }
                        else {
                            requestWriteSettingsPermission(1, which);
                        }
                    }

                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, which);
                        }
                        else {
                            requestWriteSettingsPermission(2, which);
                        }
                    }

                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, which);
                        }
                        else {
                            requestWriteSettingsPermission(3, which);
                        }
                    }
                    break;
                // Shares the chosen track's formatted text, or the station name when the text is
                // empty.
                case 4:
                    if (shareAllowed) {
                        shareIntent = null;
                        AudioItem item_onwifi = null;
                        if (playlist != null) {
                            item_onwifi = (AudioItem)playlist.getItem(which);
                            if (item_onwifi != null) {
                                message = formatNowPlaying(item_onwifi);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog for dialog 3
                // then starts the fetch.
                case 6:

                    if (playlist != null) {
                        AudioItem item_onwifi = playlist.getItem(which);
                        if (item_onwifi != null) {
                            pendingTrackItem = item_onwifi;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live item and attaches a PendingIntent that later starts
                // AudioService playing this track of this playlist, with a second PendingIntent
                // the service can use to reload the playlist file.
                case 11:
                    // download the track, then play it
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(which);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents that differ only in extras would otherwise match an
                            // existing one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;

                            Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", which);
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97285_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio97285_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flag 0 leaves default PendingIntent behaviour; a null result is
                            // reported as a failure to start the audio service.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // The bound cache service is called directly; without it the
                                // download is started as a DOWNLOAD intent carrying the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(downloadItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, either through the bound cache service or a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(which);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cachedItem = playlist.getItem(which);
                        if (cachedItem != null) {
                            audioCacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(which);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets the saved progress of a track: for the playing track the service position
                // is reset too; other tracks only get cache progress 0, which needs the cache
                // service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(which), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(which), 0);
                            changed = true;
                        }

                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(which);
                        if (cachedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", cachedItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteItem(cachedItem.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass answer; every handled group returns true
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Codes 1 to 3 are the storage requests made in requestStoragePermission; an empty result
     * array, as when the request is interrupted, sets nothing. The pending fields are cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play, pause and stop always go to the service; previous and next do so only when it plays
     * this playlist, otherwise they move this list's own index and redraw the rows.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            Intent intent;
            int buttonId = v.getId();

            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 without a playlist.
                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (buttonId == R.id.stop) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (buttonId == R.id.prev) {
                        if (isPlayingThisPlaylist()) {
                            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        else {
                            // Without a playlist the user gets the no-playlist toast instead.
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (buttonId == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else {
                                if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Toggles between SEQUENTIAL and SHUFFLE from the current mode and
                            // toasts which one is now on.
                            if (buttonId == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode psMode = getPlaylistMode();
                                if (psMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (buttonId == R.id.indicator_repeat) {
                                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                                    // without a playlist the cycle starts from OFF, so the first
                                    // tap gives ONE_TRACK.
                                    Playlist.RepeatMode rMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                    switch (rMode) {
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
                    }
                }
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {

            // The view is filled only while the dialog is meant to be shown, which also skips it
            // after a restore with the flag off.
            if (showingTrackInfo && trackInfoView != null) {

                // An empty title shows the track_has_no_title text.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider and text are shown with the value when it is non-empty, and all three
                // are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll is restored only when a description is shown.
                        final ScrollView outerScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (outerScroll != null) {
                            // Posted, so scrollTo runs on a later pass of the UI thread rather
                            // than before the new text is laid out.
                            outerScroll.post(new Runnable() {
                                public final void run() {
                                    outerScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            // A local copy is captured by the listeners below, since the field is cleared when a
            // result arrives.
            final AudioItem item = pendingTrackItem;

            if (item != null) {

                // Live streams query their status page, unless the same uri already failed, in
                // which case the dialog shows the title only.
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {

                        pendingTrackItem = item;

                        // The listener calls showTrackInfo directly, which posts its dialog work
                        // to the handler.
                        StreamInfoListener listener = new StreamInfoListener() {
                            public final void infoReady(final StreamMetadata metadata) {
                                // A status page that can't be read is remembered, so it is not asked for again.
                                lastBadHtml = (metadata == StreamMetadata.empty()) ? item.uri : null;
                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});

                        // The progress dialog stays up until showTrackInfo removes it.
                        return;
                    }
                    else {
                        // A page that failed before is not asked for again; the dialog opens at
                        // once with the title only.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {

                    pendingTrackItem = item;

                    // Fills the dialog from the file's tags; a missing tag title falls back to the
                    // item title, and no stream status is shown.
                    UrlInfoListener listener = new UrlInfoListener() {
                        public final void infoReady(final AudioTags metadata) {

                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {

                                handler.post(new Runnable() {

                                    public final void run() {

                                        removeDialog(3);

                                        String title = (metadata != null) ? metadata.title : null;
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        // Null metadata leaves album, artist and year empty; null
                                        // tag values also hide their sections in onPrepareDialog.
                                        trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                        trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                        trackInfoYear = (metadata != null) ? metadata.year : "";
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

                    // Asset tracks are read from the app's assets; other tracks are read from
                    // their uri by UrlInfoTask.
                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "Radio" and uri
                            // "a.mp3" give "Radio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {

                            // A failed open ends the fetch and shows the basic info without tags.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {

                                handler.post(new Runnable() {

                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }

                            return;
                        }
                    }
                    else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        pendingTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {

                // No item is pending, as after a fetch was cancelled, so the progress dialog is
                // removed.
                handler.post(new Runnable() {

                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Sets up the controls and list, restores track info and refresh state, reads the auto-play
     * request from the intent, then gets a playlist: it waits on a busy manager, asks it to load,
     * or builds the list in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97285_activity_title);

        // The stub for the control bar is replaced by the radio_controls layout; if nothing is
        // inflated the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and given this activity as click listener.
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

        // The recycler view must exist here, as later code calls methods on it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        final Intent intent = getIntent();
        boolean showingTrackInfo = false;
        boolean fromNotification = false;

        // A recreated screen gets back its track info, refresh flags and title; the local
        // showingTrackInfo also turns true while a fetch was in progress, but the field keeps the
        // saved value.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (intent != null) {
            // The intent's track is honoured only on a fresh launch, so recreation does not
            // restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from the notification never auto-play.
        autoPlayPending = (savedInstanceState == null)  &&  !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; its result
        // reaches the receiver registered in onStart.
        if (Radio97285_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97285_track_types, R.array.Radio97285_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio97285_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        else {

            // With an expandable playlist a saved copy is loaded; otherwise the list is built from
            // the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97285_track_types, R.array.Radio97285_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when the track info dialog is or was showing, otherwise 86400000
                // ms, which is 24 hours.
                long expirationMillis = (this.showingTrackInfo  ||  showingTrackInfo) ? 0 : 86400000L;
                loadPlaylist(expirationMillis);
            }
            else {

                // Uses the same url, source, modes and id as expandPlaylist, so isSamePlaylist can
                // match this list with one the service already holds.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.url = "Radio97285/radio_playlist_468636_504518_97285";

                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .addTracks(this, R.array.Radio97285_track_files, R.array.Radio97285_track_titles, R.array.Radio97285_track_descriptions, R.array.Radio97285_track_types);
                trackExpander.source = Playlist.Source.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();

                // refreshAdapter may auto-play here only if the service is already connected;
                // otherwise onServiceConnected does it.
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Request code 50 is the return from the write-settings screen; if the grant was given the
     * stored request continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            // When nothing is pending both fields are -1 and nothing more happens.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service, registers the three receivers and refreshes the playback UI; this
     * runs on every return to the foreground, after onStop released all of it.
     */
    @Override
    public void onStart() {

        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and
        // PLAYER_TYPE travel in the binding intent.
        if (!audioBound  &&  !bindRequested) {

            bindRequested = true;

            Intent bi = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
            bi.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(bi, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver follows state, position, now-playing text, track change and error
        // broadcasts from the service.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver hears the set and error results of SetRingtoneService.
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver hears the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives audioService may be null, and then this call changes
        // nothing.
        syncPlaybackUi();
    }

    /**
     * Only expandable playlists refresh here: an EXPANDED status runs the expansion again, a SAVED
     * status reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97285_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is saved on every pause, so refreshAdapter can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds, unregisters the receivers and stops the update loop.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Skipped while the manager is busy, since an expansion already saves its result.
        if (playlistExpandable  &&  !Radio97285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only the bind request was made, then resets both flags so onStart
        // binds again.
        if (audioBound || bindRequested) {

            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {

            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The update loop stops here; syncPlaybackUi starts it again on the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Forgetting these views makes the next syncPlaybackUi read the title afresh and the next
        // stop broadcast look up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgress, so a spinner is not restored by the next menu build.
        hideRefreshing();
    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the failed status page, the dialog flag and contents, refresh
     * flags and title for onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // A fetch still running is saved as its item, so onCreate knows one was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // key is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View outerScroll = trackInfoView.findViewById(R.id.scrollview);
            if (outerScroll != null) {
                trackInfoScrollY = outerScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let a recreated screen rebuild its menu and refresh spinner without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track and player state when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkInitialized();

                // When the service already holds this screen's current list, only the player state
                // is copied below.
                if (!servicePlaylist.isIdentical(playlist)) {

                    // A service playing some other playlist keeps it; the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played; otherwise the item is searched for in the new list, by item first
                    // and then by uri. If the service's list is at -1 while it plays an item found
                    // at index 4 of the new list, the new list's index becomes 4.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            trackIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index not valid in the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state, so later checks on its state
                // agree with the service.
                newPlaylist.state = audioService.getState();
            }

            // Reached when the service has no playlist or has the same one, so the service now
            // plays from the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback bar from audio service broadcasts, ignoring all of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String nowPlaying = null;
            int msec;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Each state sets the buttons and the blinking time; after any state change the rows
            // are redrawn so the adapter can mark the current track.
            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing already shows pause, stops the blinking, resets the bar to 0:00
                    // and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // syncPlaybackUi starts the once-a-second update loop.
                    case Playing:
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused leaves the time where it is and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    // Stopped resets the bar to 0:00 and blanks the title unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing SEEK_POSITION counts as 0, shown as the formatted time.
                if (seekBar != null) {
                    msec = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setTimeText(TimeFormatter.format(msec));
                }
                else {
                    msec = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows no_track; while stopped, a real text replaces the title only
                // when that title is null or no_track. With title "Song A" and state Stopped, a
                // text "Song B" turns into "".
                nowPlaying = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {

                // An error message replaces the track title; an error without one changes nothing.
                String message = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs through the playlist off the UI thread, bringing each cache entry in line with network
     * state, file presence and the service's current item, and returns whether any entry changed.
     * The activity field must be assigned before execute, as doInBackground uses it without a null
     * check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio97285 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {

            int trackCount = 0;
            boolean playing = false;
            AudioItem currentItem = null;
            AudioItem item = null;
            String itemUri = null;
            CacheItem cacheItem = null;
            CacheItem.CacheState state = CacheItem.CacheState.NONE;
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // wifiStatus is NetworkState.isAvailable; autoDownload allows queued downloads to
                // start.
                boolean wifiStatus = NetworkState.isAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                cacheItem = null;

                if (activity.audioService != null) {

                    // When the service plays another list, every item is compared with
                    // AudioItem.empty() instead of the service's item.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = (playlistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);

                        if (item != null) {

                            itemUri = item.uri;
                            playing = item.isSameAs(currentItem);

                            // Only items the cache already knows are reconciled.
                            if (activity.audioCacheService.hasItem(itemUri)) {

                                cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // A cached entry loses its flag when the network check fails or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!wifiStatus || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry without the flag gets it when the network
                                    // check passes and its file exists; otherwise it drops back to
                                    // NONE.
                                    if (wifiStatus && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                state = cacheItem.state;

                                // Queued entries start downloading only when auto download is
                                // allowed and the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()  &&  !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current item on this playlist.
                                    if (!playlistActive || !playing) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; checks for isCancelled stop the
                            // loop between items.
                            if (playlistActive  &&  playing) {
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(itemUri, state);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags and downloaded states are
                    // reconciled.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);

                        if (item != null) {

                            itemUri = item.uri;

                            if (activity.audioCacheService.hasItem(itemUri)) {

                                cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.cached) {
                                    if (!wifiStatus || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiStatus && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean modified = (Boolean)result;

            if (!isCancelled() && modified && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adopts playlists loaded or expanded by the manager, falls back to expanding when nothing
     * could be loaded, and ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // wasPlaying is true when the service has no playlist or holds the same one as the
                // list being replaced, so the new instance is handed to it below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode prMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode psMode = getPlaylistMode();

                // The manager passes the result through a static, the same one expandPlaylist and
                // savePlaylist write.
                Playlist newPlaylist = Radio97285_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // Repeat mode is kept from the replaced list, and shuffle comes from
                    // getPlaylistMode.
                    playlist.repeatMode = prMode;
                    playlist.shuffleMode = psMode;

                    // Syncs before refreshAdapter, so a pending auto-play decides with the
                    // service's list as it now stands.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The merged modes are saved back at once.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The title, time and buttons follow the new list, and a paused service on it
                    // makes the time blink.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, except that nothing is saved here: the expand request
                // already asked the manager to save afterwards.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode prMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode psMode = getPlaylistMode();

                Playlist newPlaylist = Radio97285_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = prMode;
                    playlist.shuffleMode = psMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshing();
            }
            else if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.galravik.unitedstatesradio.Radio97285.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING reacts, by hiding the spinner; a status name that is not a
                // PlaylistStatus makes valueOf throw.
                String status_value = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                PlaylistStatus status = (status_value != null) ? PlaylistStatus.valueOf(status_value) : null;

                if (status != null) {

                    switch (status) {

                        case ERROR_EXPANDING:   hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are recognised, and neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
