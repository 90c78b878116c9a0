/*
 * Drives one radio screen: it shows a station playlist in a RecyclerView, binds to AudioService to
 * play, pause, stop and step through tracks, and mirrors the service's state in the play and pause
 * buttons, the time label and the title. The playlist is either built directly from resource
 * arrays or, when Playlist.isExpandable says so, requested from Radio97290_PlaylistManager through
 * LOAD, EXPAND and SAVE service calls whose broadcasts PlaylistManagerReceiver turns back into the
 * shared playlist field. onStart binds the service and registers three local receivers, and onStop
 * unbinds and unregisters them, so service calls and broadcasts are handled between those two
 * callbacks. Long presses open a context menu for track info, ringtone sounds, sharing and cache
 * downloads. Track info is fetched by background tasks behind a progress dialog and kept in fields
 * that the saved-instance bundle carries across recreation.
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
 * The activity is its own button click listener and both PlaylistAdapter listeners, whose
 * callbacks are the two methods named a: a row tap reaches playTrack and a long press builds the
 * context menu for that row.
 */
public class Radio97290 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Station whose name fills share text when no track text can be built; -1 means none chosen
     * yet, and onCreate then replaces it with StationInfo's default.
     */
    int stationId = -1;

    /**
     * Request code of a sound-setting request that is waiting on a permission dialog; -1 means
     * nothing is pending. It is cleared on every outcome of the dialogs.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the track chosen for the pending sound
     * request, not a sound type; -1 means nothing is pending.
     */
    private int permissionType = -1;

    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private static boolean trackInfoEnabled = true;

    /**
     * Single toast reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queueing one toast after another.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons, title and time text until applyToolbarTheme replaces it with a
     * color from the toolbar theme or from a swatch.
     */
    private int toolbarTintColor = 0xDFFFFFFF;
    /**
     * Accent color, set from the toolbar theme's accent with the tint color as the fallback.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * Background color for the controls bar, set only when onToolbarSwatchReady receives a real
     * color rather than -1.
     */
    private int toolbarColor;

    /*-----------*
     * Constants *
     *-----------*/

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs: TRACK_INFO_DIALOG shows the collected fields, and
     * GETTING_TRACK_INFO_DIALOG is the spinner whose preparation starts the fetch.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /*----------------------------*
     * Common classes and objects *
     *----------------------------*/

    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

    /**
     * The local broadcast manager.
     */

    private LocalBroadcastManager broadcastManager;

    /**
     * The audio service.
     */

    private AudioService audioService;

    /**
     * True if the audio service is bound, false otherwise.
     */

    private boolean serviceBound = false;

    /**
     * True if a request to bind the audio service is in progress.
     */

    private boolean serviceStarting = false;

    /**
     * A ServiceConnection object. Used to connect to the audio service.
     */

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once bindService completes. It stores the service and refreshes the controls, then
        // reconciles the two playlists and carries out any auto-play that was deferred because the
        // service was not yet available.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; the result is still null-checked below
            // before the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // updatePlaybackUi does nothing unless the service already plays this activity's
            // playlist, so a fresh service leaves the controls as they are.
            updatePlaybackUi();

            /*
                If we reconnected to an audio service that's paused, pause the blinker.
             */

            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A service found paused on this playlist makes the time label blink, the same as
                // a Paused broadcast would.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            /*
                If we don't have a playlist yet, or if we have no audio service, don't do anything regarding the playlist.
             */

            if ((playlist != null) && (audioService != null)) {

                // Read once and used both for the hand-over decision and for the auto-play rule
                // below.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist that is empty is treated like a missing one, so the else
                // branch gives the service this activity's list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    /*
                        If the audio service already plays this playlist, use its copy.
                     */

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's own object keeps its current index and state, and
                        // pointing the adapter at it makes the rows show the service's view of the
                        // list.
                        playlist = servicePlaylist;
                        // The same player type value, 3, is set on every hand-over to the service
                        // in this class.
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                /*
                    If the audio service doesn't have a playlist, give it this one.
                 */

                else {
                    // The service has no usable list, so it receives this one; the else belongs to
                    // the size check above, not to the same-playlist test.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                /*
                 * autoPlayTrack has a track to jump to; if autoPlayPending is set,
                 * jump to the first track.
                 */

                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && (! playlist.isSamePlaylist(servicePlaylist)));

                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist, so reconnecting to this list while it is playing or paused never
                // restarts it. Example: the service is paused on this list, so mayAutoPlay is
                // false and the request is dropped.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared and the method returns, so a named track wins over
                    // autoPlayPending and refreshPlaylistView will not start playback again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // With no named track, a first launch starts the first item under the same rule.
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A ServiceConnection object. Used to connect to the audio cache service.
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service and then prepares its data: the shared cache file is selected
        // before the call that names this activity's own cache file, so that call has a target.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97290_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Both the bound flag and the session are dropped; cacheService itself keeps its
            // reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /*
     * If not negative, jump to this track when the playlist is loaded.
     */

    private int autoPlayTrack = -1;

    /*
     * If true, jump to the first track when the playlist is loaded.
     */

    private boolean autoPlayPending;

    /**
     * A handler for this activity.
     */

    private final Handler handler = new Handler();

    /**
     * A BlinkController object that handles blinking the time indicator label.
     */

    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each call flips the time label between visible and invisible, so repeated calls from
        // BlinkController make it blink; titleBlinkVisible holds the state for the next call.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * A one-second polling loop: each run reads the service position, shows it, and reposts itself
     * only while the service is playing, so a pause or stop ends the loop without any explicit
     * cancel. It posts on the seek bar when there is one and on the time label otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // -1 means the service has no position, which is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The loop continues only while playing; onStop and updatePlaybackUi
                        // remove pending posts so at most one loop runs.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop posts on the time label, the same view whose
                        // callbacks updatePlaybackUi and onStop remove.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True if the time indicator is shown on the next blink.
     */

    private boolean titleBlinkVisible = false;

    /*------------*
     * Playlists  *
     *------------*/

    /**
     * The current playlist.
     */

    private Playlist playlist;

    /**
     * If this is true, the playlist can be expanded by the playlist manager.
     */

    private boolean playlistExpandable;

    /*--------------------*
     * Cache data         *
     *--------------------*/

    /**
     * True if the cache service is bound, false otherwise.
     */

    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheBinding;

    /**
     * Bound cache service, null when not connected; the cache menu items start AudioCacheService
     * with intents when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /*----------------------*
     * Playlist UI elements *
     *----------------------*/

    protected RecyclerView recyclerView;

    /**
     * Used to save the first fully visible row in saveListState and to scroll back to it in
     * restoreListIndex.
     */
    protected LinearLayoutManager layoutManager;

    /*----------*
     * UI Views *
     *----------*/

    /**
     * The "play" button view.
     */

    private ImageButton playButton;

    /**
     * The "pause" button view.
     */

    private ImageButton pauseButton;

    /**
     * The "stop" button view.
     */

    private ImageButton stopButton;

    /**
     * The current time view.
     */

    private TextView currentTimeView;

    /**
     * The SeekBar view.
     */

    private SeekBar seekBar;

    /**
     * The track title view.
     */

    private TextView trackTitleView;

    /**
     * Broadcast receivers that receive messages sent by the various services.
     */

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers them, and onStop unregisters and nulls them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The Refresh menu item, set only when the options menu is built with refreshNeeded; while it
     * is null, showRefreshProgress defers the progress animation through progressStartPending.
     */
    private MenuItem refreshItem;

    /* *************************************************
     * The following properties describe options on
     * the context menu of a playlist item.
     * *************************************************/

    /**
     * If true, the context menu has a "Set as Ringtone" item.
     */
	
	private boolean ringtoneAllowed = false;

    /**
     * If true, the context menu has a "Set as Notification Sound" item.
     */
	
	private boolean notificationAllowed = false;

    /**
     * If true, the context menu has a "Set as Alarm Sound" item.
     */
	
	private boolean alarmAllowed = false;

    /**
     * If true, the context menu has a "Share" item.
     */

    private boolean shareAllowed = true;

    /**
     * If true, the options menu shows the "Share" item.
     */

    private boolean shareMenuVisible = true;
	
	/*
	 * The device rotation when the activity was created.
	 */
	
	private int rotation = -1;

    /**
     * Last text passed to setTrackTitle, saved in the bundle and compared with the no_track string
     * to decide whether a stopped player should clear its title.
     */
    private String statusText;

	/* *****************************************
     * Current track info shown in the track   *
     * info dialog.                            *
     *******************************************/

    String trackInfoTitle;
    /**
     * The track-info fields are filled by showTrackInfo or by the URL listener and read by
     * onPrepareDialog; a null or empty field hides its whole section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /*
     * The ScrollView's scroll Y position.
     */

    int trackInfoScrollY;

    /*
     * True if the track info dialog is showing.
     */

    boolean showingTrackInfo;

    /*
     * View that shows the track metadata dialog.
     */

    private View trackInfoView;

    /*
     * The asynchronous task that gets track information.
     */

    TrackInfoTask trackInfoTask;

    /*
     * The item that we're getting track information for.
     */

    AudioItem pendingTrackInfoItem;

    /*
     * The last stream URI whose status page gave no metadata.
     */

    volatile String lastBadHtml;

    /**
     * If true, a Refresh menu item is present.
     * If false, the Refresh menu item is removed.
     */

    private boolean refreshNeeded;

    /**
     * If true, start the progress animation in the Refresh menu item when it becomes available.
     */

    private boolean progressStartPending;

    /**
     * A flag used to show if we're retaining the activity instance or not.
     */

    private boolean retainingInstance;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is offered only while the shared checker reports the material
        // theme as enabled.
        return parentChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio97290_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The base layout holds the music_controls stub that onCreate fills with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the saved track-info and menu state, decides whether
     * to auto-play, and then either asks the playlist manager for an expandable list or builds the
     * list from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97290_activity_title);

        // The controls are a stub that is swapped for the radio_controls layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking the stub's id.
            controls.setInflatedId(-1);

            View contentView = controls.inflate();

            if (contentView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Buttons are looked up once and share this activity as click listener; onClick tells
            // them apart by view id.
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

        /* ****************************************************
         * Get the recyclerView element and create its layout   *
         * manager.                                           *
         ******************************************************/

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that item changes do not change the RecyclerView's own size, which lets it skip
        // relayout of itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            // A station id set before onCreate is kept; only the -1 default is replaced.
            stationId = StationInfo.getDefaultStationId(this);
        }

        boolean fromNotification = false;

        /*
         * True if track info was showing or being fetched when the state was saved.
         */

        boolean trackInfoPending;

        /*
         * If there's a savedInstanceState, get the view state properties
         * out of the bundle.
         */

        if (savedInstanceState != null) {

            // The dialog flag is restored first; trackInfoPending may be widened below when a
            // fetch was under way.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // The key must match the one onSaveInstanceState writes, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            /*
             * An item that we were getting track info for.
             */

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means the progress dialog was up, which also counts as track
            // info being pending.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            // Restoring the collected values lets onPrepareDialog refill the track-info dialog
            // after recreation without fetching again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            /*
             * Saved ScrollView position.
             */

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The saved title is shown again straight away; setTrackTitle also stores it back
                // in statusText.
                setTrackTitle(statusText);
            }

            /*
             * If true, start the progress animation in the Refresh menu item.
             */

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            /*
             * If true, show the Refresh item in the options menu.
             */

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            /*
             * If true, the playlist is able to be expanded.
             */

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else {
            trackInfoPending = false;
        }

        /*
         * If there's an activity Intent, it may name a track to play.
         * The track index starts with 0, so negative values are invalid.
         */

        Intent intent = getIntent();

        // Only a fresh launch may name a track to auto-play.
        if (intent != null) {
            // Track indexes start at 0. A missing extra yields -1 and is ignored, and so does a
            // recreation, so a rotation doesn't replay the track.
            int index = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            if (index >= 0) {
                autoPlayTrack = index;
            }

            // Set by intents from the playback notification; such a launch must not start the
            // first track.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first item happens only on a first creation that did not come from the
        // notification. Example: a rotation has a bundle, so it is false; a notification tap has
        // the extra, so it is false.
        autoPlayPending = ((savedInstanceState == null) && (! fromNotification));

        /* *******************************************************
         * Set up the track list.                                *
         *                                                       *
         * While the playlist manager is idle, an expandable     *
         * playlist is loaded by the playlist manager, and any   *
         * other playlist is built from the track resources.     *
         *********************************************************/

        if (! Radio97290_PlaylistManager.isLoadingOrExpanding(this)) {

            // While the manager is idle, an expandable list is requested from the playlist
            // manager. Any other list is built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio97290_track_types,
                    R.array.Radio97290_track_files);

            // An expandable list offers Refresh in the options menu and is loaded from the saved
            // file.
            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved list up to one day old (86400000 ms) is accepted, but 0 is passed when
                // track info was showing or pending at save time.
                long maxAge = ((! showingTrackInfo) && (! trackInfoPending)) ?
                        86400000L :
                        0L;

                loadPlaylistIfStale(maxAge);
            }

            else {

            /*
             * If the playlist is not expandable, we simply build it from the
             * resource arrays.
             */

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same url, modes and id as expandPlaylist uses, so both sources produce lists
                // that compare as the same playlist.
                expander.url = "Radio97290/radio_playlist_468636_504518_97290";

                // Tracks come from four parallel resource arrays: files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(
                                this,
                                R.array.Radio97290_track_files,
                                R.array.Radio97290_track_titles,
                                R.array.Radio97290_track_descriptions,
                                R.array.Radio97290_track_types);

                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this class's name; the comparisons of activity and service playlists
                // in this class rely on both sources using the same values.
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // Attaches or updates the adapter and may auto-play if the service is already
                // bound.
                refreshPlaylistView();
            }
        }

        else {

            // While the manager is busy, the flags are recomputed only on first creation; a
            // recreation keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio97290_track_types,
                        R.array.Radio97290_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expansion under way shows refresh progress. If the menu doesn't exist yet, the
            // request waits in progressStartPending.
            if (Radio97290_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        /* *****************************************************
         * Allow the hardware volume keys to control the       *
         * music stream.                                       *
         *******************************************************/

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the contentAdLayout container; onDelayedAdLoad loads into the same container
        // later.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        /*
         * Save the current device rotation.
         */

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Stored when the activity is created.
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * -1 means no swatch color, in which case the controls background is left as it is; the second
     * argument is passed on as the tint color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int theme) {
        if (color != -1) {
            toolbarColor = color;

            // The inflated controls root is expected to be a LinearLayout carrying the
            // music_controls id.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(theme);
    }

    /**
     * Applies the tint color to the player controls.
     *
     * @param color The tint color, or -1 to take it from the toolbar theme.
     */

    private void applyToolbarTheme(int color) {

        /*
         * If no color is passed in, take the tint color from the toolbar theme.
         */

        if (color == -1) {
            // A resource id of 0 means the theme has no toolbar_theme attribute, and the previous
            // tint is kept.
            int colorResource = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

            if (colorResource != 0) {
                toolbarTintColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, colorResource));
            }
        }

        else {
            toolbarTintColor = color;
        }

        /*
         * The accent color defaults to the tint color.
         */

        toolbarAccentColor = toolbarTintColor;

        // The accent comes from the toolbar theme when there is one and falls back to the tint
        // color.
        int colorResource = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

        if (colorResource != 0) {
            toolbarAccentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, colorResource), toolbarTintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces all of its colors with the tint.
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(toolbarTintColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(toolbarTintColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class handles its own delayed load first; the content ads are then loaded into
        // the same container as in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the running fetch, and nulling the fields drops the
        // references to the item and the service before the activity goes away.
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

        // Saves the scroll position and player state each time the activity leaves the foreground.
        saveListState();

        // Reset here and set again in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);

        /*
         * If there's an item we're trying to get track info on,
         * save it so we know we were in the process of looking.
         */

        if (pendingTrackInfoItem != null) {
            // Present only while a fetch is under way; onCreate treats its presence as pending
            // track info.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        /*
         * Save the flag that determines if we're showing
         * track info.
         */

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        /*
         * If the dialog is showing, save the ScrollView's position.
         */

        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll position is taken only while the dialog shows; otherwise the key is
            // absent and onCreate reads the default of 0.
            View root = trackInfoView.findViewById(R.id.scrollview);

            if (root != null) {
                trackInfoScrollY = root.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Menu and playlist flags are saved so a recreation does not recompute them while the
        // playlist manager is still busy.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        /*
         * The status text.
         */

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service, registers the broadcast receivers that are missing, and syncs the
     * controls with whatever is already playing.
     */
    @Override
    public void onStart() {
        super.onStart();

        /*
         * Get the player type.
         */

        playerMode = PodcastPreferences.getPlayerType(this);

        /* *****************************************************************
         * Bind the audio service with the START action.
         *******************************************************************/

        if ((! serviceBound) && (! serviceStarting)) {
            // Set before bindService so no second bind is issued until onStop resets it.
            serviceStarting = true;

            // The START action and the player type extra are in the binding intent.
            Intent startIntent = new Intent(
                    "com.galravik.unitedstatesradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service when it does not yet run; the result arrives
            // later in playerConnection.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /* *****************************************************
         * Register for audio service broadcasts if necessary. *
         *******************************************************/

        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts all go to one
            // receiver, which ignores them unless the service plays this activity's playlist.
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");

            filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /*
         * Register for set ringtone broadcasts if necessary.
         */

        if (ringtoneReceiver == null) {
            // Success and error results of the ringtone service.
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /*
         * Register for playlist manager broadcasts if necessary.
         */

        if (playlistReceiver == null) {
            // Results of the LOAD, SAVE and EXPAND requests this activity sends to the playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With a service bound from an earlier start, the controls are synced at once instead of
        // waiting for the next broadcast.
        updatePlaybackUi();
    }

    /**
     * Syncs the title, time, progress loop and play/pause buttons with the service, doing nothing
     * unless the service plays this activity's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.isTrackLoaded()) {
            // onStop and playTrack null trackTitleView, so the title is filled from the service
            // once after each start or track change.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            // A position of -1 means no position and shows 0:00.
            String time = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
            setCurrentTime(time);

            if (audioService.isPlaying() && currentTimeView != null) {
                // This starts the one-second progress loop, which keeps itself going only while
                // the service is playing. An earlier post is removed first, so only one loop runs.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }

        // updatePlayPauseButtons repeats the same-playlist check itself.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onStop() {
        // Saves the playlist if needed, stops background work, unbinds the service and unregisters
        // the receivers; onStart performs the reverse.
        super.onStop();

        /*
         * If the playlist is expandable and not saved,
         * save it.
         */

        if (playlistExpandable && (! Radio97290_PlaylistManager.isSavingOrExpanding(this))) {
            // An expandable list that the manager isn't already saving or expanding is saved
            // before the activity stops.
            savePlaylist();
        }

        /*
         * Cancel the CacheSyncTask and set it to null.
         */

        if (cacheSyncTask != null) {
            // Cancelling may interrupt the sync; onPostExecute skips its redraw for a cancelled
            // task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /*
         * Unbind the audio service.
         */

        if (serviceBound || serviceStarting) {
            // The service is unbound when bound or when a bind was requested. serviceStarting is
            // reset along with it, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        /*
         * Unregister broadcast receivers.
         */

        if (audioServiceReceiver != null) {
            // Nulling each receiver lets onStart create and register a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop stops here; updatePlaybackUi starts it again on the next start.
        if (currentTimeView != null) {
            // Removing from both views covers either view the loop may have posted on.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The views are looked up again on demand, and a null title view makes updatePlaybackUi
        // refill the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred start, so a progress animation is not left
        // running in the stopped activity.
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        // Runs only for an expandable playlist: ads are refreshed and the manager's saved status
        // decides the next step.
        super.onRestart();

        /*
         * If the playlist is expandable, check its
         * status and do whatever should be done.
         */

        if (playlistExpandable) {
            AdManager.refresh();

            /*
             * Get the playlist's status value.
             */

            PlaylistStatus status = Radio97290_PlaylistManager.readStatus(this);

            /*
             * EXPANDED - expand the list again.
             */

            if (status == PlaylistStatus.EXPANDED) {
                // The EXPANDED status triggers a new expansion, and the method returns so no load
                // is requested as well.
                expandPlaylist();
                return;
            }

            /*
             * SAVED - reload it if it's stale.
             */

            if (status == PlaylistStatus.SAVED) {
                // A saved list is reloaded only if it is older than one day; any other status
                // leaves the list alone.
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns from the system write-settings screen. When the permission is now granted and a
     * request is pending, the flow continues with the storage permission check; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERM_REQUEST_SYSTEM_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both fields must still be set; a dialog cancelled in between leaves them at -1
                // and nothing happens.
                if ((permissionRequestCode != -1) && (permissionType != -1)) {
                    checkPermissionAndSetRingtone(permissionRequestCode, permissionType);
                }
            }

            else {
                permissionRequestCode = -1;
                permissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage permission request that checkPermissionAndSetRingtone started;
     * permissionType carries the track position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_MENU_RINGTONE_PERMISSION_ID:
                // An empty result array, which a cancelled request can produce, is treated like a
                // denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case AUDIO_MENU_NOTIFICATION_PERMISSION_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case AUDIO_MENU_ALARM_PERMISSION_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        permissionType = -1;
    }

    /**
     * Creates the managed dialogs once; later showDialog calls reuse them until removeDialog
     * discards them, and onPrepareDialog refreshes their content before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog return_dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:

                /*
                 * For the track info dialog, inflate the content view and
                 * set it as the custom view.
                 */

                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not bring the dialog back.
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

                return(dialog);

            case GETTING_TRACK_INFO_DIALOG:

                return_dialog = new ProgressDialog(this);

                return_dialog.setMessage(getString(R.string.getting_track_info));
                // The fetch time is unknown, so the spinner has no progress value.
                return_dialog.setIndeterminate(true);

                /*
                 * If the user cancels the operation, cancel the task.
                 */

                return_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also stops the fetch and removes the dialog, so
                        // the next showDialog builds a fresh one; with no task the cancel only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return(return_dialog);

            default:
                return(super.onCreateDialog(id));
        }
    }

    /**
     * Runs before each show. For the spinner, preparing the dialog is what starts the fetch, so
     * showing GETTING_TRACK_INFO_DIALOG is the only trigger for it; for the info dialog it copies
     * the fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG: {

                // A final local copy is captured because the callbacks run later, after the field
                // may have been cleared or replaced.
                final AudioItem pendingItem = pendingTrackInfoItem;

                if (pendingItem != null) {

                    /*
                     * If this is a stream, get its metadata from the stream.
                     */

                    if (pendingItem.type.isLiveStream()) {

                        /*
                         * If this stream gave no metadata last time, show the
                         * track info without it.
                         */

                        if (! isDifferentFromLastHtml(pendingItem.uri)) {
                            // The same stream gave no metadata last time, so no request is made
                            // and the dialog opens at once with empty metadata. Example:
                            // lastBadHtml equals this URI, so isDifferentFromLastHtml returns
                            // false.
                            Radio97290.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                            return;
                        }

                        // Live streams get their metadata from the stream's status page.
                        StreamInfoTask asyncTask = new StreamInfoTask(

                                new StreamInfoListener() {

                                    @Override
                                    public void infoReady(StreamMetadata metadata) {

                                        /*
                                         * Remember the stream if it gave no metadata.
                                         */

                                        if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                                            // Identity comparison with the shared empty instance;
                                            // a null or empty result marks this URI so the next
                                            // request for it is skipped.
                                            lastBadHtml = pendingItem.uri;
                                        }

                                        Radio97290.this.showTrackInfo(pendingItem, metadata);
                                    }
                                });

                        // Stored so onDestroy and the spinner's cancel listener can stop it.
                        trackInfoTask = asyncTask;
                        asyncTask.execute(new String[]{pendingItem.uri});
                        return;
                    }

                    // One listener serves both the asset and the URL task; onResult turns tags
                    // into the dialog fields.
                    UrlInfoListener listener = new UrlInfoListener() {

                        @Override
                        public void infoReady(AudioTags tags) {
                            if (tags != null) {
                                onResult(tags.title, tags.album, tags.artist, tags.year);
                            }
                            else {
                                // Without tags, a null title falls back to the item's title and
                                // the empty strings hide the other sections.
                                onResult(null, "", "", "");
                            }
                        }

                        public void onResult(final String title, final String album, final String artist, final String year) {
                            // The fetch is marked finished before the UI work is posted, so a save
                            // in between does not record a pending item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // The dialog changes are posted through the handler created with the
                            // activity, so they run on that thread whatever thread calls the
                            // listener.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                    // Example: tags with an empty title for an item titled "Intro"
                                    // show "Intro".
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : pendingItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Non-stream items never have SHOUTcast text, so that section
                                    // stays hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    };

                    // Bundled files are read from the app's assets instead of over the network.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask asyncTask = new AssetInfoTask(listener);

                        trackInfoTask = asyncTask;

                        try {
                            String path = pendingItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) && (! "".equals(folder))) {
                                // The playlist folder is prefixed when it is set; for example
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened, and the
                            // catch below reports that.
                            AssetFileDescriptor fd = getAssets().openFd(path);

                            asyncTask.execute(new AssetFileDescriptor[]{fd});
                            return;
                        }

                        catch (IOException error) {
                            // On failure the fetch state is cleared and the spinner is replaced by
                            // an error toast.
                            error.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Toast.makeText(Radio97290.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            return;
                        }
                    }

                    // Any other item is read from its URI.
                    UrlInfoTask asyncTask = new UrlInfoTask(listener);

                    trackInfoTask = asyncTask;

                    asyncTask.execute(new String[]{pendingItem.uri});
                    return;
                }

                /*
                 * There's no pending item to get track info for.
                 */

                if (handler != null) {
                    // No pending item: the spinner is removed in a later pass of the handler's
                    // queue, after the current show has completed.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }

                break;
            }

            case TRACK_INFO_DIALOG:
                // Fills the dialog only while it is meant to be visible. Each section follows one
                // rule: a non-empty value shows its heading, divider line and text, and a null or
                // empty value hides all three with GONE so no gap is left.
                if (showingTrackInfo && (trackInfoView != null)) {

                    /*
                     * Title.
                     */

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty title still shows the track_has_no_title text rather than a
                        // blank line.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    /*
                     * Artist.
                     */

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Album.
                     */

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Year.
                     */

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * SHOUTcast string
                     */

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Description.
                     */

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the new text has been
                            // laid out; it is done only when a description exists.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                scroll.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Returns true if the given URI differs from the last stream that gave no metadata.
     */

    private boolean isDifferentFromLastHtml(String uri) {
        // Returns false for a null URI as well as for the URI last recorded as having no metadata;
        // any other URI returns true.
        if ((uri != null) && (! uri.equals(lastBadHtml))) {
            return(true);
        }

        else {
            return(false);
        }
    }

    /**
     * Initiate the expansion of the playlist.
     */

    private void expandPlaylist() {
        /* ******************************************
         * Expand the playlist by launching the     *
         * playlist manager service.                *
         ********************************************/

        Intent intent = new Intent(
                "com.galravik.unitedstatesradio.Radio97290.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio97290_PlaylistManager.class);

        // A playlist with no tracks carries the url, modes and id and is set as the manager's
        // current playlist through a static setter before the service starts; the manager builds
        // the tracks from the resource array ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97290/radio_playlist_468636_504518_97290";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio97290_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97290_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97290_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97290_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97290_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97290_playlist.json");
        // The manager is asked to save the expanded list to Radio97290_playlist.json, the same
        // file that loads read.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner in the Refresh item, or defers it until the options menu exists.
        showRefreshProgress();
    }

    /**
     * Refresh the view of the playlist. This is called when the playlist is loaded or
     * replaced.
     */

    private void refreshPlaylistView() {

        // Nothing can be shown before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        /* *********************************************
         * Update the adapter or create it if needed. *
         ***********************************************/

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and only gets its playlist replaced later; the activity
            // is passed as context and as both listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97290));
        }

        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each refresh scrolls back to the position that saveListState stored.
        restoreListIndex();

        // Same auto-play rules as onServiceConnected; whichever of the two runs with both a
        // playlist and a service carries out the deferred request and clears it.
        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;

            /*
             * If there's a specific track to play, play it.
             */

            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                /*
                 * Play it if the service is stopped, or if it's paused on a different playlist.
                 */

                if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            /*
             * If autoPlayPending is true, play the first item in the list under the same rules.
             */

            else {

                // Returns without touching autoPlayPending when it is already false.
                if (! autoPlayPending) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                    playTrack(0);
                }
            }

            // Cleared after either branch, so a first launch auto-plays at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Saves the playlist by launching the playlist manager service.
     */

    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.action.SAVE", null,
                this,
                Radio97290_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97290_playlist.json");

        // The playlist goes to the manager through the static setter before the SAVE request
        // starts the service.
        Radio97290_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     *
     * @param maxAge The maximum age in milliseconds of the saved playlist.
     */

    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent(
                "com.galravik.unitedstatesradio.Radio97290.PlaylistManager.action.LOAD",
                null,
                this,
                Radio97290_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97290_playlist.json");
        // The manager receives the age limit in milliseconds; onCreate passes one day or 0, and
        // onRestart passes one day.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Ends the track info fetch behind the progress dialog: no task and no pending item remain.
     */

    void stopDialogTimer() {
        // Clears the fetch state without touching any dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Shows refreshed track info from its top.
     */

    void refreshTrackInfoDlg() {
        // Makes the next show of the info dialog start at its top.
        trackInfoScrollY = 0;
    }

    /**
     * Starts the track info dialog anew: the next show builds it from the fields.
     */

    void startDialogTimer() {
        // Discards the managed info dialog so the next showDialog creates and fills it anew.
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Shows track information for an item.
     *
     * @param metadata       StreamMetadata with information about
     *                       the stream item (null or empty if there's none)
     */

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called by the stream task's listener and directly from onPrepareDialog; the fetch state
        // is cleared first and the dialog work is posted to the handler's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String info = "";

                    // Without metadata only the item title is shown and the SHOUTcast section
                    // stays empty.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                    }

                    else {
                        String nl = System.getProperty("line.separator");

                        // The song title is added after a blank line. Example: item "Jazz FM" and
                        // song "Blue" give "Jazz FM", two separators, then "Blue"; an empty song
                        // title leaves just "Jazz FM".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + nl + nl + metadata.getSongTitle()) : item.title;

                        // A status of 0 selects the offline text and any other value the
                        // online text. The five lines are joined with the platform line separator.
                        info = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stream items have no artist, album or year, so those sections are hidden by
                    // the empty strings.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // onPrepareDialog fills the views from the fields just set.
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected in it.
     */

    private void adoptPlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service and keeps the track the service
        // is on selected in it. A service playlist that is not the same playlist blocks the
        // hand-over, and a missing service playlist lets it through unchanged.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkInitialized();

                // When the service holds the very object the activity had, no index mapping is
                // needed.
                if (! servicePlaylist.isIdentical(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the item the
                    // service is on; otherwise the item is looked up in the new list, first by
                    // item and then by URI. Example: the item moved from 4 to 2, so indexOf
                    // returns 2.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }

                        else {
                            index = -1;
                        }
                    }

                    // An index that stays -1 or falls outside the new list leaves the new list's
                    // own index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list reports the same state the service
                // is in.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handle click events for the player buttons.
     *
     * @param view View object that was clicked.
     */

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the transport actions and to the shuffle and repeat indicators;
        // unknown ids are ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            doPlay();
        }

        else if (id == R.id.pause) {
            doPause();
        }

        else if (id == R.id.stop) {
            doStop();
        }

        else if (id == R.id.prev) {
            doPrev();
        }

        else if (id == R.id.next) {
            doNext();
        }

        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }

            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts as if OFF.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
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

    /**
     * Start playing.
     */

    private void doPlay() {

        /* *************************************************
         * Give AudioService the current playlist and tell *
         * it to start playing.                            *
         ***************************************************/

        if (audioService != null) {
            // The whole playlist is handed over before the play command, so the service plays this
            // list even if it held another one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // The service starts at the playlist's current index, or 0 when there is no playlist.
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause.
     */

    private void doPause() {
        if (audioService != null) {
            // The service class and action come from the bound service; nothing is sent while it
            // is unbound.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Stop playing.
     */

    private void doStop() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Go to the previous track.
     */

    private void doPrev() {
        // When the service plays this list, the step is sent to the service; otherwise only the
        // local selection moves and the rows are redrawn. isPlayingCurrentPlaylist also guarantees
        // audioService is not null here.
        if (isPlayingCurrentPlaylist()) {
            Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());

            startService(intent);
        }

        else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Go to the next track.
     */

    private void doNext() {
        // Same split as doPrev; a local step is marked MANUAL for the playlist.
        if (isPlayingCurrentPlaylist()) {
            Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());

            startService(intent);
        }

        else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the shuffle mode on both playlists and stores it.
     */

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to both the activity's and the service's playlist, which may be
        // different objects, then stored under PLAYLIST_MODE, which getPlaylistMode reads first.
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

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // mode.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            // The menu paths pass null and get no toast; the indicator buttons pass a message.
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the audio service and the playlist and stores it.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Goes to the service itself and to the local playlist, then is stored under REPEAT_MODE
        // in the shared audio preferences.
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a message in a reused toast.
     */

    private void showToast(String message) {
        // The toast is made once with empty text and then only has its text replaced, so a new
        // message replaces the one on screen.
        if ((message != null) && (message.length() > 0)) {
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
     * Shows the pause button while playing the current playlist, the play button otherwise.
     */

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this activity's list. Example: the service plays
        // another list, so playing is true but the play button is shown.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        // The time view is looked up lazily and kept for the blink and progress code.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the bundle and the stopped-state checks still
        // see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects a track and tells the audio service to play it.
     */

    private void playTrack(int index) {
        // The index is selected first, and playback starts only when the adapter has an item at
        // that index and the service exists; otherwise only the selection moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            // The play intent names the index explicitly, so the service starts on this track
            // whatever index its previous list had.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces updatePlaybackUi to fetch the new track's title.
            trackTitleView = null;

            // Not bound yet: the same play intent is used to bind, and onServiceConnected
            // refreshes the controls once it arrives.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */

    private boolean isPlayingCurrentPlaylist() {
        // True only with a service and a playlist that the service also holds, as judged by
        // isSamePlaylist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /* *******************************************************
     * Method showPermissionDialog provides the dialog box   *
     * for the permission requests.                          *
     *********************************************************/

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks permission to write external storage, which is needed to set a ringtone,
     * notification or alarm sound. If permission is needed, it's requested from the user.
     *
     * If permission has been granted, the sound is set.
     *
     * @param requestCode The permission request code (it varies with the type of sound).
     * @param selectedTrack The position in the list of the selected audio item.
     */

    private void checkPermissionAndSetRingtone(int requestCode, int selectedTrack) {

        /*
         * Save the request code and track.
         */

        permissionRequestCode = requestCode;
        // Stored so the answer, which arrives in another callback, can continue the request; every
        // path below clears them again.
        permissionType = selectedTrack;

        // Setting a sound needs storage write access; without it the user is asked, and the sound
        // is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            /*
             * If the user denied the permission before, explain why it's needed.
             */

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After an earlier denial, an explanation dialog comes first; only its OK button
                // starts the system request.
                showPermissionDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code so the result reaches the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio97290.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio97290.this.permissionRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio97290.this.permissionRequestCode = -1;
                                        Radio97290.this.permissionType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio97290.this.permissionRequestCode = -1;
                                Radio97290.this.permissionType = -1;
                            }
                        }
                );

                return;
            }

            // The request code names the sound type, and the fields stay set until the result
            // arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            return;
        }

        /*
         * The app has permission to write external storage, so it can set the sound.
         */

        switch (requestCode) {
            case AUDIO_MENU_RINGTONE_PERMISSION_ID:
                setRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case AUDIO_MENU_NOTIFICATION_PERMISSION_ID:
                setRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case AUDIO_MENU_ALARM_PERMISSION_ID:
                setRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        /*
         * Clear the permission request fields.
         */

        permissionRequestCode = -1;
        permissionType = -1;
    }

    /**
     * Starts the set ringtone service for the selected track.
     *
     * @param position The location in the list of the selected track.
     * @param type The type of ringtone to set.
     */

    private void setRingtone(int position, int type) {
        // Checks run in this order: mounted storage, playlist, valid index, not a live stream, and
        // for ringtones only, a phone. Example: a device without telephony may set a notification
        // sound but gets the Wi-Fi toast for a ringtone.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (! isPhoneAvailable()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                /* ************************************************************
                 * Start SetRingtoneService to set the ringtone on a          *
                 * background thread.                                         *
                 **************************************************************/

                Intent intent = new Intent(this, SetRingtoneService.class);

                // The item, its playlist folder and the sound type go to SetRingtoneService, which
                // reports back through the broadcasts registered in onStart.
                intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }

            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the readable name used in the error toasts; a type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return(name);
    }

    /*
     * Method isExternalStorageMounted checks that external storage
     * is mounted.
     */

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or absent storage returns false.
        return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Called when an item in the recycler view is clicked.
     *
     * @param index The position of the item in the recycler view.
     */

    @Override
    public void a(int index) {
        // Row tap: a negative position is ignored, and any other one is selected and played.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a long press occurs on an item in the recycler view.
     *
     * @param index The position of the item in the recycler view.
     */

    @Override
    public void a(ContextMenu menu, int index) {
        // Long press: each item uses the action as its group id and the list position as its item
        // id, which onContextItemSelected reads back. With the default flags only Track Info and
        // Share are added.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);

            /*
             * The header title is the item's title if there is an item.
             */

            if (item != null) {
                // A valid index with a null item still gets a menu, with a generic title and no
                // Track Info entry.
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_MENU_TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);
            }

            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs a phone, so devices without telephony never show it.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(AUDIO_MENU_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
			
			if (notificationAllowed) {
				menu.add(AUDIO_MENU_NOTIFICATION_ID, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(AUDIO_MENU_ALARM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
			}

            if (shareAllowed) {
                menu.add(AUDIO_MENU_SHARE_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu group ids that select the action in onContextItemSelected; the item id carries
     * the list position.
     */
    private static final int AUDIO_MENU_TRACK_INFO_ID = 6;
    private static final int AUDIO_MENU_RINGTONE_ID = 1;
    private static final int AUDIO_MENU_NOTIFICATION_ID = 2;
    private static final int AUDIO_MENU_ALARM_ID = 3;
    private static final int AUDIO_MENU_SHARE_ID = 4;

    /*-----------------------------------------------*
     * Permission request codes for setting a        *
     * ringtone, notification or alarm sound.        *
     *-----------------------------------------------*/

    private static final int AUDIO_MENU_RINGTONE_PERMISSION_ID = 1;
    /**
     * Permission request codes share numbers with some menu groups but are used only as request
     * codes, so they never meet the group switch.
     */
    private static final int AUDIO_MENU_NOTIFICATION_PERMISSION_ID = 2;
    private static final int AUDIO_MENU_ALARM_PERMISSION_ID = 3;

    /**
     * Called when a context menu item is clicked.
     *
     * @param item The menu item.
     *
     * @return true if the menu item has been handled, false if not.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position; -1 means an item this activity did not add, which goes
        // to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return(super.onContextItemSelected(item));
        }

        switch (item.getGroupId()) {
            case AUDIO_MENU_TRACK_INFO_ID: {

                /*
                 * Set the item as the pending one and show the getting
                 * track info dialog, which fetches the info.
                 */

                if (playlist != null) {
                    // The item becomes the pending one, and showing the spinner makes
                    // onPrepareDialog start the fetch.
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;
            }

            case AUDIO_MENU_RINGTONE_ID:
                // Two steps: write-settings permission first, then storage permission in
                // checkPermissionAndSetRingtone.
                if (ringtoneAllowed) {
					if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(AUDIO_MENU_RINGTONE_PERMISSION_ID, position);
                    }

					else {
					    requestWriteSettingsPermission(AUDIO_MENU_RINGTONE_PERMISSION_ID, position);
                    }
				}

				break;
				
			case AUDIO_MENU_NOTIFICATION_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(AUDIO_MENU_NOTIFICATION_PERMISSION_ID, position);
                    }

					else {
					    requestWriteSettingsPermission(AUDIO_MENU_NOTIFICATION_PERMISSION_ID, position);
                    }
				}

				break;
				
			case AUDIO_MENU_ALARM_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(AUDIO_MENU_ALARM_PERMISSION_ID, position);
                    }

					else {
					    requestWriteSettingsPermission(AUDIO_MENU_ALARM_PERMISSION_ID, position);
                    }
				}

				break;

            case AUDIO_MENU_SHARE_ID:
                if (shareAllowed) {
                    String text = "";

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            // Share text comes from the item's details; when that yields an empty
                            // string, the station name is used instead.
                            text = buildListeningText(selectedItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }

                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    /*
                     * If an intent was created, start the activity.
                     */

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            /* ****************************************
             * Cache-related menu items.              *
             ******************************************/

            /*
             * Download the item through the cache service and play it
             * when the download allows.
             */

            case AUDIO_MENU_PIN_AND_START_ID:
                // Downloads the item through the cache service, which is given a PendingIntent to
                // start playing when the download allows. Live streams and items not marked
                // downloadable are skipped without a message.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    /*
                     * Streams can't be downloaded.
                     */

                    if ((selectedItem != null) && selectedItem.isDownloadable() && (! selectedItem.type.isLiveStream())) {
                        // A fresh request code per PendingIntent matters because PendingIntents
                        // with equal intents and codes are matched even when their extras differ.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;

                        String title = selectedItem.title;

                        Intent trackIntent = new Intent(
                                "com.galravik.unitedstatesradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        trackIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
                        trackIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            trackIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The playlist id, manager prefix and a nested PendingIntent for reloading
                        // the playlist travel with the play request.
                        trackIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97290_PlaylistManager.getPrefix());

                        if ((title != null) && (! title.isEmpty())) {
                            trackIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                        }

                        /*
                         * The intent that reloads the playlist.
                         */

                        Intent playlistIntent = Radio97290_PlaylistManager.buildLoadIntent(
                                this,
                                "Radio97290_playlist.json");

                        trackIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent intent = PendingIntent.getService(
                                this,
                                requestCode,
                                trackIntent,
                                0);

                        if (intent != null) {

                            /* ***************************************
                             * If the cache service is bound, use    *
                             * it. Otherwise start it with the       *
                             * download intent.                      *
                             *****************************************/

                            if (cacheService != null) {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same
                                // PendingIntent.
                                cacheService.downloadItem(selectedItem.uri, false, true, intent);
                            }

                            else {
                                Intent cacheIntent = new Intent(
                                        "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", intent);

                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }

                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            /*
             * Download the item through the cache service.
             */

            case AUDIO_MENU_PIN_ITEM_ID:
                // Same download without autoplay; live streams and items not marked downloadable
                // are skipped.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if ((selectedItem != null) && selectedItem.isDownloadable() && (! selectedItem.type.isLiveStream())) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        else {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }

                break;

            case AUDIO_MENU_CANCEL_DOWNLOAD_ID:
                // Cancel works only through a bound cache service; without one nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;

            /*
             * Play the item.
             */

            case AUDIO_MENU_PLAY_ITEM_ID:
            // Group 15 plays the row as well.
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            /*
             * Pause - only if the audio service plays this playlist and
             * the item can be selected.
             */

            case AUDIO_MENU_PAUSE_ITEM_ID:
                // Pause and stop act only when the service plays this list and the row is its
                // current item; other rows are ignored.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            /*
             * Stop - under the same conditions as pause.
             */

            case AUDIO_MENU_STOP_ITEM_ID:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            /*
             * Clear the item in the cache, stopping it first if it's
             * the one the audio service plays.
             */

            case AUDIO_MENU_CLEAR_ID: {
                // Resets the row's cache progress to 0; for the service's current item the
                // playback position is reset too. The rows are redrawn only if something changed.
                boolean listChanged = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        listChanged = true;
                    }

                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            /*
             * Delete a cached item.
             */

            case AUDIO_MENU_DELETE_CACHED_ITEM_ID:
                // Deletes the item's cached data, through the bound service when there is one and
                // through a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }

                        else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }

                break;

            default:
                return(super.onContextItemSelected(item));
        }

        // Every case handled above consumes the selection, even when its conditions stopped it
        // from doing anything.
        return(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown in the action bar with its own icon, or removed entirely.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else {
            menu.removeItem(R.id.share);
        }

        /*
         * If a refresh is needed, show that item in the menu.
         */

        if (refreshNeeded) {
            // The Refresh item is kept only for expandable playlists, and a spinner deferred while
            // the menu did not yet exist is started now.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                showRefreshProgress();
            }
        }

        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return( super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean menuAccepted;

        switch (item.getItemId()) {

            // Jumping to the current track only shows a message here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuAccepted = true;
                break;

            // Saves the scroll position first, so refreshPlaylistView can scroll back after the
            // expanded list arrives.
            case R.id.refresh:

                /*
                 * Save the list view state, then expand the playlist again.
                 */

                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                menuAccepted = true;
                break;

            // The repeat options need a playlist; without one the item passes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuAccepted = true;
                    break;
                }

                menuAccepted = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuAccepted = true;
                    break;
                }

                menuAccepted = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuAccepted = true;
                    break;
                }

                menuAccepted = false;
                break;

            case R.id.share: {
                String title = "";

                // A loaded track is shared as "listening to" plus its now-playing text and its
                // shareable URI, where the no_track placeholder does not count as text. With no
                // loaded track, the playlist's current item is used, and the station name is the
                // last fallback.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (! nowPlaying.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildListeningText(playlist.getCurrentItem());
                }

                /*
                 * If we don't have a title, use the app name.
                 */

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);

                menuAccepted = true;
                break;
            }

            // The shuffle options set the mode but leave menuAccepted false, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuAccepted = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuAccepted = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                menuAccepted = true;
                break;

            default:
                menuAccepted = false;
                break;
        }

        // Items not accepted here fall through to the superclass.
        return menuAccepted || super.onOptionsItemSelected(item);
    }

    /**
     * Worked example: title "Song", album "Album", no artist, year "1999" and URI u give "Song
     * (Album, 1999) u", which is then wrapped in the listening_to string. Without a title, only
     * the URI is used; with neither, the result is an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Only the details present are listed, comma-separated, inside the parentheses;
                // with none of them the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";

                    if (hasAlbum) {
                        trackInfo += album;

                        if (hasArtist) {
                            trackInfo += (", " + artist);
                        }

                        if (hasYear) {
                            trackInfo += (", " + year);
                        }
                    }

                    else if (hasArtist) {
                        trackInfo += artist;

                        if (hasYear) {
                            trackInfo += (", " + year);
                        }
                    }

                    else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                else {
                    trackInfo = title;
                }

                // The URI is appended only when the item reports it as shareable.
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += item.uri;
                }
            }

            else {
                String uri = item.uri;

                if ((uri != null) && (uri.length()) > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty so
        // callers can fall back to the station name.
        return((trackInfo.length() > 0) ? getString(R.string.listening_to, trackInfo) : "");
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;

        // A stored mode wins; valueOf throws IllegalArgumentException for a stored name that is
        // not a ShuffleMode. Without one, the mode comes from the playlist, then the service, then
        // SEQUENTIAL.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);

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

        return(mode);
    }

    private void showRefreshProgress() {
        // Expands the Refresh item's action view when the menu exists; otherwise remembers the
        // request, which onCreateOptionsMenu carries out.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }

        else {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Also clears a deferred start, so a menu built later does not show a finished refresh as
        // running.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    /**
     * Saves the list position and the playlist state in the activity's preferences.
     */

    private void saveListState() {

        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1) {
            index = 0;
        }

        // Per-activity preferences, separate from the shared audio preferences that hold the
        // modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    // The state name and current index are stored only when there is a playlist.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Scrolls the list to the saved position.
     */

    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Defaults to the top when nothing has been saved.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Returns the shared preferences of the audio activities.
     *
     * @return The SharedPreferences object.
     */

    private SharedPreferences getAudioPreferences() {
        // A fixed name, so every activity that reads this file shares the shuffle and repeat
        // modes.
        return(getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE));
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return( "Radio".toLowerCase() + "_event" );
    }

    private boolean canWriteSettings() {
        // The runtime write-settings check exists from Android M; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return(Settings.System.canWrite(this));
        }

        return(true);
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param requestCode The permission request code.
     * @param selectedTrack The position in the list of the selected audio item.
     */

    private void requestWriteSettingsPermission(int requestCode, int selectedTrack) {

        /*
         * Save the request code and track.
         */

        permissionRequestCode = requestCode;
        // Stored so onActivityResult can continue the request after the user returns from the
        // system screen.
        permissionType = selectedTrack;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package; the
                                // answer arrives in onActivityResult with this request code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                Radio97290.this.startActivityForResult(intent, PERM_REQUEST_SYSTEM_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio97290.this.permissionRequestCode = -1;
                                Radio97290.this.permissionType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio97290.this.permissionRequestCode = -1;
                        Radio97290.this.permissionType = -1;
                    }
                }
        );
    }

    private boolean isPhoneAvailable() {
        // A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE returns
        // false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return(true);
        }

        return(false);
    }

    /**
     * Returns true if the cached file at the given path exists.
     */

    private boolean isCachedFilePresent(String filePath) {
        // Needs a bound cache service and a non-empty name; the service maps the name to a path,
        // which is then checked on disk.
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(cacheService.getItemPath(filePath)).exists();
    }

    /* ********************************************
     * Request codes and context menu groups.     *
     **********************************************/

    private static final int PERM_REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;
	/**
	 * Cache-related context menu groups handled in onContextItemSelected.
	 */
	private static final int AUDIO_MENU_PIN_AND_START_ID = 11;
	private static final int AUDIO_MENU_PIN_ITEM_ID = 12;
	private static final int AUDIO_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int AUDIO_MENU_PLAY_ITEM_ID = 14;
	private static final int AUDIO_MENU_PAUSE_ITEM_ID = 16;
	private static final int AUDIO_MENU_STOP_ITEM_ID = 17;
	private static final int AUDIO_MENU_DELETE_CACHED_ITEM_ID = 19;
	private static final int AUDIO_MENU_CLEAR_ID = 18;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The playlist manager event receiver.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Turns the playlist manager's results into the activity's playlist: a load or expansion
         * replaces the playlist and redraws the list, a failed load starts an expansion, and an
         * expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * The playlist was loaded.
             */

            if ("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: the service gets the
                // new list only if it had none or had the same playlist.
                boolean jumpToTrack = false;

                /*
                 * Hand the loaded playlist to the audio service if it has
                 * none or has the same playlist.
                 */

                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        jumpToTrack = true;
                    }
                }

                // Repeat mode is taken from the old list and shuffle mode from the preferences, so
                // the file's own modes do not override the user's choice.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio97290_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio97290.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Maps the service's current track into the new list before the list is
                    // redrawn.
                    adoptPlaylist(playlist);

                    /*
                     * Refresh the recycler view.
                     */

                    refreshPlaylistView();

                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (jumpToTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load the controls are synced, and a service paused on this list
                    // starts the blinker.
                    updatePlaybackUi();

                    /*
                     * If the audio service is paused on this playlist, pause the blinker.
                     */

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            /*
             * The playlist could not be loaded, so expand it.
             */

            else if ("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved list is rebuilt by expansion, which saves its result.
                expandPlaylist();
            }

            /*
             * The playlist was expanded.
             */

            else if ("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without the save, because the expansion request
                // already asked the manager to save.
                boolean jumpToTrack = false;

                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        jumpToTrack = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio97290_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio97290.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshPlaylistView();

                    if (jumpToTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped whether or not a playlist arrived.
                hideRefreshProgress();
            }

            else if ("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.galravik.unitedstatesradio.Radio97290.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // Only ERROR_EXPANDING has an effect, stopping the spinner; valueOf throws
                    // IllegalArgumentException for a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Receives playback events sent by the audio service.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies playback broadcasts to the controls; everything is ignored while the service
         * plays a different playlist, so another list's events never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            /*
             * The playback state has changed.
             */

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");

                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state extra, so the service is expected
                // to always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, and the time and seek bar are
                        // reset for the new track.
                        updatePlayPauseButtons(true);

                        /*
                         * Reset the blinker and time indicators.
                         */

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // Playing restarts the one-second progress loop through updatePlaybackUi
                        // and stops any blinking.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

					/*
					 * When we pause, we pause the blinker.
					 */

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            // A paused player blinks its time label until the next Playing,
                            // Preparing or Stopped state.
                            blinkTimer.start();
                        }

                        break;

					/*
					 * When we stop, we reset the player controls.
					 */

                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is looked up here only; onStop drops it again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A real title is cleared on stop, while the no_track placeholder is kept.
                        if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current item's marking follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            /*
             * The position in the track has changed.
             */

            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Broadcast positions update the time even without a seek bar; a missing extra
                    // reads as 0.
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                else {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; real text is blanked while the
                // service is stopped and a real title is showing, so a stopped player keeps an
                // empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }

                else {

                    /*
                     * If playback is stopped and a title is showing, show no title.
                     */

                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                    (! statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            }

            /*
             * An error occurred.
             */

            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /* ************************************************************
     * Class CacheSyncTask                                        *
     *                                                            *
     * Brings the cache states of the playlist items in line with *
     * the cached files and the audio service's playback.         *
     **************************************************************/

    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads and updates; it must be set
         * before execute.
         */
        Radio97290 radio;

        @Override
        protected Object doInBackground(Object[] arg) {
            // Compares every playlist item's cache record with the files on disk and with the
            // service's playback, and returns whether any record changed. The loops check
            // isCancelled on each item, so a cancel ends the work early.
            boolean listChanged = false;

            /*
             * Without a playlist and a cache service there's nothing to sync.
             */

            if ((radio.playlist != null) && (radio.cacheService != null)) {

                // Whether cached files can be checked and whether downloads may start are read
                // once for the whole pass.
                boolean canCheckExternalCache = NetworkState.isAvailable();

                boolean isOnline = NetworkState.isOnline();

                if (radio.audioService != null) {

                    /*
                     * Get the item that's playing if the audio service plays
                     * the activity's playlist.
                     */

                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    // When the service plays another playlist, the empty item is used so no row
                    // matches as playing.
                    AudioItem playingItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = radio.playlist.size();

                    for (int i = 0; (i < itemCount) && (! isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;

                        boolean isSame = item.isSameAs(playingItem);

                        if (radio.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);

                            /*
                             * A pinned item whose file isn't available loses its pin.
                             */

                            if (cacheItem.cached) {
                                // A pinned item whose file cannot be confirmed loses its pin;
                                // files cannot be confirmed while canCheckExternalCache is false.
                                if (! (canCheckExternalCache && radio.isCachedFilePresent(cacheItem.fileName))) {
                                    radio.cacheService.setFlag(itemUri, false);
                                    listChanged = true;
                                }
                            }

                            /*
                             * A downloaded item is pinned if its file is available,
                             * otherwise reset to NONE.
                             */

                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item is pinned if its file is present and reset to
                                // NONE otherwise; either way the list has changed.
                                if (canCheckExternalCache && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    radio.cacheService.setFlag(itemUri, true);
                                }

                                else {
                                    radio.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }

                                listChanged = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            /*
                             * Start queued downloads of downloadable items that aren't streams.
                             */

                            if (isOnline && (itemState == CacheItem.CacheState.QUEUED)) {
                                // Queued downloads start only while online, and only for
                                // downloadable items that are not live streams.
                                if (item.isDownloadable() && (! item.type.isLiveStream())) {
                                    radio.cacheService.download(item.uri);
                                }
                            }

                            /*
                             * If the item's state says it's playing but it isn't the
                             * item that's playing, set it to STOPPED.
                             */

                            else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) {
                                // A record still marked PLAYING or STREAMING for an item the
                                // service is not on is set to STOPPED.
                                if ((! samePlaylist) || (! isSame)) {
                                    radio.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        /*
                         * Set the state of the item that's playing from the playback state.
                         */

                        if (samePlaylist && isSame) {
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; stopped leaves it as it was.
                            if (radio.audioService.isPlaying()) {
                                radio.cacheService.setState(itemUri, radio.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                listChanged = true;
                            }

                            else if (radio.audioService.isPaused()) {
                                radio.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }

                else {
                    // Without an audio service only the pins and downloaded states are checked;
                    // nothing is treated as playing.
                    int itemCount = radio.playlist.size();

                    for (int i = 0; (i < itemCount) && (! isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;

                        if (radio.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);

                            if (cacheItem.cached) {
                                if (canCheckExternalCache && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }

                                radio.cacheService.setFlag(itemUri, false);
                            }

                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (canCheckExternalCache && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    radio.cacheService.setFlag(itemUri, true);
                                }

                                else {
                                    radio.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                            }

                            listChanged = true;
                        }
                    }
                }
            }

            else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return(Boolean.valueOf(listChanged));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after the background work; the rows are redrawn only if the
            // task was not cancelled and a record changed.
            Boolean listChanged = (Boolean) result;

            /*
             * Redraw the list so the user sees the changed cache states.
             */

            if ((! isCancelled()) && listChanged.booleanValue() && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
