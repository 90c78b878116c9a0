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
 * Receives control button clicks through onClick, and row clicks and row context menu requests
 * from PlaylistAdapter through the two overridden a methods; all three paths end in playTrack,
 * service intents or the context menu handling further down.
 */
public class Radio97298 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean flag = true;

    /**
     * Set up once in onCreate, but the adapter it holds is created lazily by
     * refreshPlaylistAdapter, so callers that reach getAdapter before the first refresh get null
     * and must check for it.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and restoreListScroll to persist and restore the first fully
     * visible row across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Local broadcasts only; each receiver below is registered in onStart and unregistered in
     * onStop through this manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receiver fields double as registration flags: non-null means registered, and
     * onStart skips creating a receiver that already exists.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Blinks the current time while the player is paused
    private BlinkController blinkScheduler = new BlinkController(new Runnable() {
        // Each tick applies the current flag to the time view and then flips it, so the elapsed
        // time alternates between shown and hidden while paused; stopBlinking forces it back to
        // visible.
        @Override
        public void run() {
            // The time view is found lazily by setCurrentTimeText, so ticks before that first
            // lookup do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * Taken from the binder on connection and cleared in onDestroy; onServiceDisconnected only
     * clears serviceBound and leaves this reference set, so callers test the reference for null
     * rather than relying on the flag.
     */
    private AudioService audioService;
    /**
     * When null, cache actions fall back to starting AudioCacheService with an intent carrying the
     * request, except queue removal, which needs this reference and otherwise does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no request. Whichever of onServiceConnected or refreshPlaylistAdapter first sees both
     * a playlist and a service consumes it and resets it to -1.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved in instance state so the
     * menu matches after recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources can be expanded by the playlist manager; such playlists are
     * loaded from and saved to a JSON file rather than built in place.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Play from the first track once the service is available; set only on a fresh start that was
     * not launched from a notification, and cleared after the first chance to act on it.
     */
    private boolean autoPlayOnStart;

    /**
     * Ringtone request waiting on a permission: the group constant for ringtone, notification or
     * alarm, and the track index. -1 in both means nothing is waiting; the cancel paths and the
     * permission results reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * True while dialog 2 should be on screen; cleared by the dialog's OK and cancel handlers and
     * carried through instance state.
     */
    boolean showingTrackInfo;

    /**
     * Text for dialog 2, filled by showTrackInfo or the info task listener and read by
     * onPrepareDialog; saved and restored with instance state. A null or empty field hides its
     * whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState, reapplied
     * after the dialog is prepared, and reset to 0 for freshly fetched info.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; set by the context menu just before showDialog(3) and read
     * when that dialog is prepared. It is saved as a parcelable, and onCreate treats a restored
     * one as info being shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, if any; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this flag set.
     */
    private boolean progressWhenReady;

    /**
     * -1 until onCreate resolves the default station; the station name is the fallback text for
     * sharing.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * Starting colors, which applyToolbarTheme can overwrite from the toolbar theme in onCreate
     * and from the swatch's text color later.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Playlist shown in the list; replaced by the service's instance when both describe the same
     * playlist, and by the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    /**
     * Cleared together with the cache service binding when that service disconnects.
     */
    private CacheSession pendingLoader;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBinding is set just before bindService and serviceBound on connection; onStart skips
     * binding if either is set, and onStop unbinds if either is set, so a bind still in progress
     * is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries: a(ContextMenu, int) adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action shows on the toolbar; when false the item is removed from the
     * options menu instead.
     */
    private boolean shareActionVisible = true;

    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Last text put in the track title, kept even when the view is missing; saved in instance
     * state, and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    private int lastRotation = -1;
    private boolean retainingInstance;

    /**
     * Connection for the AudioService binding made in onStart or playTrack; its connect callback
     * is where the local and service playlists are reconciled and pending auto-play is applied.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons straight away, before any playlist swap;
            // updatePlaybackUi does nothing unless the service already holds this playlist.
            updatePlaybackUi();

            // If the current track is paused, start the blink scheduler
            if ((audioService != null) && isPlaylistPlaying()) {
                // Resumes the blink when the screen reopens on a track that was paused while the
                // activity was away.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconcile playlists: an empty service gets the local playlist, a service holding the
            // same playlist supplies its own instance, and a service holding some other playlist
            // is left alone.
            if ((playlist != null) && (audioService != null)) {

                // Get the service's playlist
                Playlist newPlaylist = audioService.getPlaylist();
                // Each handover in this activity comes with player type 3 and
                // setResumePending(false), including this one for an empty service.
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // Replace the local playlist with the service's playlist
                else {
                    // Adopting the service's object means index and state changes the service
                    // makes are seen directly by the list; the adapter is repointed so the rows
                    // show that same instance.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        // Update the recycler view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // See if we need to start playing
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // canAutoPlay, worked through: service stopped gives true; service paused on
                // another playlist gives true; paused on this playlist, or playing anything, gives
                // false, so auto-play does not cut into a playing track. A pending index wins over
                // autoPlayOnStart, and both are cleared here so refreshPlaylistAdapter cannot
                // start playback a second time.
                if (pendingAutoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(pendingAutoPlayIndex);
                    }
                    pendingAutoPlayIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Without a specific track, auto-play starts at index 0, still only when
                // canAutoPlay allows it.
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still holds the last reference it was given.
            serviceBound = false;
        }
    };

    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select the non-encrypted cache
            audioCacheService.selectCache("audio_cache.dat");

            // Check for an old cache, and merge it
            audioCacheService.mergeAndDelete("Radio97298_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping pendingLoader here keeps no loader tied to a cache service that is gone.
            pendingLoader = null;
        }
    };

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the screen, restores dialog and refresh state from the bundle, then obtains the
     * playlist one of three ways: wait for a busy playlist manager, ask the manager to load the
     * saved file for an expandable playlist, or build a fixed playlist from resources and show it.
     * Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Create local managers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97298_activity_title);

        // Get references to controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub; a layout without the stub skips this, and the button
        // lookups below tolerate missing views.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls with the id from their own layout rather than
            // assigning a new one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet set, and gets this activity as click listener
        // only when present.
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

        // Get references to views
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes never change the list view's own size, so RecyclerView can
        // skip resizing itself.
        recyclerView.setHasFixedSize(true);

        // Create a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station as not yet chosen.
        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        // Get saved state
        boolean showingTrackInfo;
        // The local showingTrackInfo shadows the field: the field gets the bundle value, while the
        // local is also forced true when a fetch was pending; both feed the reload age chosen
        // below.
        if (state != null) {

            // Whether the track info dialog is showing
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restoring the stream whose metadata came back empty keeps isNewHtml from fetching it
            // again after recreation.
            lastBadHtml = state.getString("LastBad7Html");

            // Track info item
            pendingTrackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            // A pending fetch counts as info being shown, which forces a fresh playlist load
            // below.
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            // Track info data
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            // Defaults to 0 when no scroll was saved, as happens when the dialog was not showing.
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = state.getString("StatusText");
            // The saved title is shown at once, before the service connects and supplies its own
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Progress when ready
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");

            // Need refresh action (do before loading playlist!)
            needRefresh = state.getBoolean("NeedRefreshAction");

            // Whether the playlist can be expanded at runtime
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else {
            // Fresh start: nothing to restore, so the info dialog counts as hidden.
            showingTrackInfo = false;
        }

        // Get extras from the intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start honours AutoPlayTrack; on recreation the index stays -1 so a
            // rotation does not restart the track.
            pendingAutoPlayIndex = (state == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from a notification suppresses autoPlayOnStart below, so returning to the
            // player does not restart from the first track.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Determine whether to auto-play on start
        autoPlayOnStart = (state == null) && !fromNotification;

        // If the playlist manager isn't loading, then load the playlist from scratch
        if (!Radio97298_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable track lists go through the playlist manager, whose PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast later supplies the playlist; needRefresh keeps the
            // refresh item for them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97298_track_types, R.array.Radio97298_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load the saved playlist, forcing a reload when the track info is being shown
                long age = ((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
                // Age worked through: with no info dialog showing or pending, the maximum age is
                // 86400000 ms, which is 24 hours; with either, it is 0, forcing a reload.
                loadPlaylistIfStale(age);
            }

            // Otherwise, just create a playlist
            else {
                // Fixed track list: the builder takes files, titles, descriptions and types from
                // four parallel resource arrays, and its id is this class's name, the same id
                // startPlaylistExpand gives its playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.url = "Radio97298/radio_playlist_468636_504518_97298";
                builder = builder.addTracks(this,
                    R.array.Radio97298_track_files,
                    R.array.Radio97298_track_titles,
                    R.array.Radio97298_track_descriptions,
                    R.array.Radio97298_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                // Shuffle comes from the stored preference through getPlaylistOrder; repeat always
                // starts off here.
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Show the list
                refreshPlaylistAdapter();
            }
        }

        // If the playlist manager was being used, just reacquire it later.
        else {
            // On recreation the bundle already restored playlistExpandable and needRefresh, so
            // they are derived again only on a fresh start.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97298_track_types, R.array.Radio97298_track_files);
                needRefresh = playlistExpandable;
            }

            // If the playlist manager is expanding, show the refresh spinner
            if (Radio97298_PlaylistManager.isExpanding(this)) {
                // The manager is mid-expand, so the spinner shows now; PLAYLIST_EXPANDED, an
                // expand error or onStop hides it.
                showRefreshSpinner();
            }
        }

        // Set volume control on music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of the rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initiate custom theme settings
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One checker shared by every instance through a static field.
     */
    private static AndromoActivity.MaterialChecker parentCheckHelper = new AndromoActivity.MaterialChecker();

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the material theme check passes.
        return parentCheckHelper.isThemeEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97298_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the lower-cased type name plus a suffix: "Radio" gives "radio_event".
     */
    private static String getEventPrefix() {
        String lowerPackage = "Radio".toLowerCase();
        String eventPrefix = lowerPackage + "_" + "event";
        return eventPrefix;
    }

    /**
     * Request codes here are the group constants passed by requestStoragePermissionForSave, so
     * each maps to its ringtone type. Only the first grant result is checked, and the track index
     * comes from the pending field rather than the callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_ITEMS_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_ITEMS_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_ITEMS_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending fields are cleared after any result, granted or not, including codes handled by
        // the superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * One toast is reused for all messages: setText on the same instance lets a new message update
     * it rather than create another toast.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing; the toast is created on first use with empty text and
     * filled before each show.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Radio97298.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Uri of the last live stream whose metadata came back empty; isNewHtml refuses that uri so
     * the same stream is not fetched again, and the value is kept in instance state under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null uri different from lastBadHtml. Example: with lastBadHtml "u", the
     * uri "u" gives false, "v" gives true, and null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Fills the dialog fields from a live stream item and its metadata, then shows dialog 2. Task
     * and pending item are cleared first, and the UI work is posted through handler so it runs on
     * the handler's thread even when called from a fetch listener.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove the progress dialog
                    removeDialog(3);

                    // Create the track title
                    if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {

                        String separator = System.getProperty("line.separator");
                        // Title example: item title "Station" and song "Song" give "Station", two
                        // line separators, then "Song"; an empty song title leaves the item title
                        // alone.
                        trackInfoTitle = (streamMetadata.getSongTitle().length() > 0 ? item.title + separator + separator + streamMetadata.getSongTitle() : item.title);

                        // Any non-zero status counts as online.
                        String status = getString(streamMetadata.status != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline);
                        // Builds five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each from a format string resource.
                        trackInfoShoutcast = new StringBuilder()
                            .append(status).append(separator)
                            .append(getString(R.string.metadata_current_listeners,
                                streamMetadata.currentListeners, streamMetadata.uniqueListeners)).append(separator)
                            .append(getString(R.string.metadata_peak_listeners,
                                streamMetadata.peakListeners)).append(separator)
                            .append(getString(R.string.metadata_max_listeners,
                                streamMetadata.maxListeners)).append(separator)
                            .append(getString(R.string.metadata_bitrate,
                                streamMetadata.bitrate)).toString();
                    }
                    else {
                        // Reached for null metadata or for the shared empty instance, which is
                        // matched by identity; only the item title remains and the statistics
                        // section will be hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live stream info carries no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Create the description
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // Every field must be set before this call, because showing the dialog runs
                    // onPrepareDialog, which copies them into the views.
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
        removeDialog(2);
    }

    /**
     * Asks for the system write-settings permission needed before a sound can be set. OK opens the
     * settings screen for this package with request code 50, and onActivityResult resumes from the
     * pending fields; the other button or a cancel forgets the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // Display a dialog that requests permission
        String attribution = getString(R.string.write_settings_permission_request);
        showPermissionDialog(attribution,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            }
        );
    }

    /**
     * Second permission step: with storage write permission the sound is set at once; without it
     * the system request goes out, preceded by an explanation dialog when the platform asks for
     * one, and the request code is the group constant so onRequestPermissionsResult can map it
     * back.
     */
    private void requestStoragePermissionForSave(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If we don't have write permission, then request it
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // If we should show an explanation for the request, then display a dialog that requests permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String attribution = getString(R.string.file_save_permission_request);
                showPermissionDialog(attribution,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingPermissionType still holds type here, so this request
                                    // code matches the one used for the direct request below.
                                    ActivityCompat.requestPermissions(Radio97298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                }

                                default: {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
                );
            }

            // Otherwise, just request permission
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Pending fields stay set on this path because the permission result callback needs
            // them.
            return;
        }

        // If we do have write permission, do the save normally
        switch (type) {
            case RINGTONE_ITEMS_GROUP: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_ITEMS_GROUP: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_ITEMS_GROUP: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String attributionString,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(attributionString)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Looks the time view up on first use and keeps it; a missing view is silently skipped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Pause shows only when the caller reports playing and the service holds this playlist;
     * otherwise play shows. Example: the service playing another station's playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean currentTrack = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as the list, whatever its
     * playback state; broadcasts and UI updates are filtered by this.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    // Whether a cached file exists for the given cache file name
    private boolean cacheFileExists(String filename) {
        // False for no cache service, a null or empty file name, or a path whose file does not
        // exist.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
            && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Creates the adapter on the first call and otherwise repoints it at the current playlist;
     * then restores the saved scroll and, with a service available, applies the same one-shot
     * auto-play rules as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // Create a new adapter
        if (adapter == null) {
            adapter = new PlaylistAdapter(Radio97298.this, Radio97298.this, Radio97298.this, playlist, R.layout.audio_list_row_radio97298);
            recyclerView.setAdapter(adapter);
        }

        // Just update the list
        else {
            PlaylistAdapter myAdapter = (PlaylistAdapter)adapter;
            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }

        // Restore the last list offset
        restoreListScroll();

        // If the audio service is available
        if ((playlist != null) && (audioService != null)) {

            // We need to start playing at a certain index
            if (pendingAutoPlayIndex >= 0) {

                // If the service is stopped OR
                // If the service is paused AND this IS NOT the same playlist, then play
                boolean isStopped = audioService.isStopped();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as canAutoPlay in onServiceConnected: play only if stopped, or paused
                // on some other playlist.
                if (isStopped || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(pendingAutoPlayIndex);
                }
                // Cleared even when playback was refused, so the request does not fire on a later
                // refresh.
                pendingAutoPlayIndex = -1;
            }

            // Otherwise, if we should just start playing at the beginning
            else if (autoPlayOnStart) {
                // autoPlayOnStart is cleared after this check, but only when a service exists, so
                // a refresh before the service connects leaves it for onServiceConnected.
                boolean isStopped = audioService.isStopped();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isStopped || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Do not auto-play after the first layout
            autoPlayOnStart = false;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, and callers pass only the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String name = getString(resId);
        return name;
    }

    /**
     * Checks, in order, external storage, a playlist, a valid item, that the item is not a live
     * stream and, for ringtones only, telephony; each failure shows a toast and stops.
     * SetRingtoneService then receives the item, the playlist folder and the type as extras.
     */
    private void setRingtoneFromItem(final int index, final int type) {

        // Check for external storage
        boolean isExternalStorageMounted = isExternalStorageMounted();
        if (!isExternalStorageMounted) {
            String msgText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An out-of-range index leaves the item null and leads to the toast below.
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure the item is not a live stream
        if (audioItem.type.isLiveStream()) {
            String msgText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure the phone is active if setting a ringtone
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone in the background service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Selects the track in the local playlist, then asks the service to play it. If the adapter
     * has no item at that index or no service reference exists yet, only the selection changes.
     */
    private void playTrack(final int trackIndex) {

        // Select the item in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter at the same index rather than from the playlist.
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        // Start playback for the track
        if ((item != null) && (audioService != null)) {

            // Set the service data
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            // Play the current file
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next updatePlaybackUi set the title from
            // the service, since it does so only when this field is null.
            trackTitleView = null;

            // If not bound, bind to the service
            if (!serviceBound) {
                // Binds with the play intent; onServiceConnected then runs updatePlaybackUi in
                // place of the call below.
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Otherwise, the service is already bound
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Builds the text to share for an audio item; empty when it has neither title nor URI
    private String buildNowPlayingText(AudioItem item) {
        // Examples: title "Song" with artist "A", album "B", year "Y" gives "Song (A, B, Y)";
        // album and year only give "Song (B, Y)"; year only gives "Song (Y)"; a title alone stays
        // "Song". A shareable uri follows after a space. With no title the uri alone is used, and
        // the result is wrapped in the listening_to string, or empty when nothing was found.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a shareable uri is always joined to it
                // with one space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Builds managed dialogs: 2 is the track info view and 3 an indeterminate progress dialog for
     * the fetch. The activity keeps each until removeDialog, and onPrepareDialog fills them on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case 2: {

                // Create a dialog that shows the track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the flag saved in
                            // instance state reads false once the dialog is gone.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and removes the
                        // dialog; with no task running, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {

                // Set the dialog's data
                if ((showingTrackInfo) && (trackInfoView != null)) {

                    // Set the title
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = "";
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText = trackInfoTitle;
                        }
                        else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    // Set the artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast info
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out the
                                // new text.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            // The fetch starts whenever the progress dialog is prepared, using
            // pendingTrackInfoItem set just before showDialog. Live streams fetch stream metadata
            // only when isNewHtml accepts the uri; otherwise the info dialog opens at once with
            // empty metadata. Assets and URLs use their own info tasks, whose listener shows
            // their tags in the info dialog.
            case 3: {

                // Start fetching the info for the selected item
                final AudioItem item = pendingTrackInfoItem;
                // pendingTrackInfoItem stays set while the fetch runs, so onSaveInstanceState can
                // store it.
                if (item != null) {

                    // If the item is a live stream
                    if (item.type.isLiveStream()) {
                        // A repeat request for a stream already recorded in lastBadHtml skips the
                        // network and goes straight to empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            // Fetch the stream metadata
                            StreamInfoListener listener = new StreamInfoListener() {
                                // On failure the progress dialog is removed and no info dialog
                                // opens.
                                public void onError(String error) {
                                    removeDialog(3);
                                }
                                @Override
                                public void infoReady(StreamMetadata streamMetadata) {
                                    // A status page that can't be read is not asked for again.
                                    if (streamMetadata == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamMetadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            // The progress dialog stays up until the listener calls showTrackInfo
                            // or removes it.
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;

                    // Create the listener
                    UrlInfoListener statusListener = new UrlInfoListener() {
                        public void onError(String error) {
                            removeDialog(3);
                        }
                        @Override
                        public void infoReady(AudioTags metadata) {
                            new Radio97298$16(Radio97298.this, item).onTrackInfo(metadata);
                        }
                    };

                    // If the item is an asset
                    if (item.isAsset()) {
                        // Asset items are read from the app's assets through a file descriptor
                        // opened below; the task is stored first so cancelling the dialog can stop
                        // it.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(statusListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Path example: folder "f" and uri "t.mp3" give "f/t.mp3"; a null or
                            // empty folder leaves "t.mp3".
                            String path = ((assetFolder != null) && (!"".equals(assetFolder))) ? assetFolder + "/" + filename : filename;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets a dialog: the progress
                            // dialog is removed and the item's title and description are shown
                            // with empty metadata.
                            e.printStackTrace();

                            // Stop the current task
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Otherwise, the item is a URL
                    UrlInfoTask urlInfoTask = new UrlInfoTask(statusListener);
                    // Any other item is treated as a URL, and UrlInfoTask fetches its tags,
                    // reporting through the same listener.
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                    return;
                }

                // If there is no item, then dismiss the dialog
                if (handler != null) {
                    // With no item to fetch, the removal is posted to run after this prepare call
                    // returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Binds the audio service if it is neither bound nor binding, registers the three local
     * receivers that onStop removes, and refreshes the playback UI from whatever the service
     * already knows.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the streaming player type
        streamType = PodcastPreferences.getPlayerType(this);

        // Make sure the service is bound, which will keep it started
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 is the binding intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the audio receiver
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver, which ignores each one unless
            // the service holds this playlist.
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

        // Initialize the set ringtone receiver
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Initialize the playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Playlist manager results for this station, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the playback UI
        updatePlaybackUi();
    }

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to load Radio97298_playlist.json with the given maximum
     * age in milliseconds; PlaylistManagerReceiver adopts a loaded playlist, or expands from
     * resources when PLAYLIST_NOT_LOADED arrives.
     */
    private void loadPlaylistIfStale(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.action.LOAD", null, this, Radio97298_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97298_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist receives
        // the new one as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // Both callers pass the field playlist, which already equals newPlaylist, so an
                // identical service playlist needs no index carried over; a different playlist
                // altogether stays with the service and the method returns.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track into the new instance: its index is
                    // trusted only if the item there is still the service's current item;
                    // otherwise the item is searched by equality, then by uri. Example: service
                    // index 4, with the current item now at 2 in the new playlist, gives 2; not
                    // found gives -1 and no index is set.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new instance reports what the service is
                // doing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles playlist manager broadcasts: adopts a loaded or expanded playlist, expands when
     * loading did not succeed, and hides the spinner on an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember whether the service should get the loaded playlist
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)));
                // updateService is decided before the swap: true when the service exists and holds
                // no playlist or the same playlist. Example: a service playing another station
                // gives false, so its playlist is not replaced. Repeat mode carries over from the
                // old local playlist, while shuffle comes from preferences.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // Get the loaded playlist
                Playlist loadedPlaylist = Radio97298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // Set the repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Replace the playlist in the adapter and save it
                    refreshPlaylistAdapter();
                    // The adopted playlist is written back to its file through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If the audio service is paused, then enable the blink scheduler
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Restarts the blink if the service is paused on this playlist.
                        startBlinking();
                    }
                }
                return;
            }

            // If the playlist was not loaded, expand from the built-in assets
            if ("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The expand result arrives later as PLAYLIST_EXPANDED, which also hides the
                // spinner this call shows.
                startPlaylistExpand();
                return;
            }
            if ("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Remember whether the service should get the expanded playlist
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same carry-over of repeat and shuffle as the load branch, but the expanded
                // playlist is not saved here; startPlaylistExpand already asked the manager to
                // save after expanding.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // Get the expanded playlist
                Playlist expandedPlaylist = Radio97298_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    // Set the repeat and shuffle modes
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Replace the playlist in the adapter
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh spinner
                hideRefreshSpinner();
                return;
            }
            // Only the ERROR action with status ERROR_EXPANDING has an effect, hiding the spinner;
            // PLAYLIST_SAVED and other statuses are ignored.
            if (!"com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.unitedstatesradio.Radio97298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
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
            }
            else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service playback broadcasts into the title, time, seek bar, buttons and blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {

                        // Reset the seek bar and current time
                        if (audioService != null) {
                            // Preparing: title from the service, pause button shown, blink
                            // stopped, and progress reset to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped: progress reset and play shown; the title is cleared unless it
                        // already reads no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        // Playing: updatePlaybackUi restarts the one-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws every row, so each row's playback state stays current.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar and the current time
                if (seekBar != null) {
                    // The position extra, 0 when absent, goes to the seek bar when there is one
                    // and to the time text in both branches.
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title shows
                // anything but no_track, the title is blanked instead. Example: stopped, title
                // "Song", new text "Song" gives an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                // Update the track title
                setTrackTitle(text);
            }
            else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up: cancels the cache sync, unbinds the service, unregisters receivers
     * and stops the progress updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio97298_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Destroy the audio receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destroy the set ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Destroy the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the progress updates; updatePlaybackUi starts them again on the next start
        if (currentTimeView != null) {
            // The updater can be posted on either view, so it is removed from both.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling the title view makes updatePlaybackUi set the title from the service on the next
        // start; the seek bar is found again by resetProgress.
        trackTitleView = null;
        seekBar = null;

        // Discard any refresh spinner that is on the screen
        hideRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are saved on every pause, not only on stop.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog state for onCreate to restore: the pending item only when set, the info
     * dialog's scroll only while it shows, plus the title text and refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view at save time and also kept in the field.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // Compares against the "mounted" state string that Environment.MEDIA_MOUNTED holds.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Context menu group ids; the first three double as permission request codes for the three
     * sound types, and onContextItemSelected switches on all of them.
     */
    final static int RINGTONE_ITEMS_GROUP = 1;
    final static int NOTIFICATION_ITEMS_GROUP = 2;
    final static int ALARM_ITEMS_GROUP = 3;
    final static int SHARE_ITEMS_GROUP = 4;
    final static int TRACK_INFO_ITEM_GROUP = 6;
    final static int ENQUEUE_ITEM_GROUP = 11;
    final static int ENQUEUE_LAST_ITEM_GROUP = 12;
    final static int REMOVE_QUEUED_ITEM_GROUP = 13;
    final static int PLAY_ITEM_GROUP = 14;
    final static int PLAY_TOP_ITEM_GROUP = 15;
    final static int PAUSE_ITEM_GROUP = 16;
    final static int STOP_ITEM_GROUP = 17;
    final static int RESET_ITEM_GROUP = 18;
    final static int CACHE_DELETE_ITEM_GROUP = 19;

    /**
     * Row click: negative indexes are ignored, and any other index plays that track.
     */
    @Override
    public void a(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Routes control clicks by view id; a null view is ignored.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The local playlist is handed to the service, then its current index is played,
                // or index 0 when there is no playlist.
                intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // local selection moves and the rows are redrawn, with a toast when there is no
            // playlist.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the
            // cycle starts from OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context menu items carry the track index as their item id and the action as their group id,
     * as set by a(ContextMenu, int). An id of -1 and unknown groups go to the superclass; handled
     * groups return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle the context item
        switch (item.getGroupId()) {
            case TRACK_INFO_ITEM_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The pending item must be set before showDialog(3), because preparing
                        // that dialog reads it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case RINGTONE_ITEMS_GROUP: {
                if (ringtoneEnabled) {
                    // Write-settings permission is checked first; once it is held, storage
                    // permission is checked next, and then the sound is set.
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(RINGTONE_ITEMS_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_ITEMS_GROUP, trackIndex);
                    }
                }
                break;
            }
            case NOTIFICATION_ITEMS_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(NOTIFICATION_ITEMS_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_ITEMS_GROUP, trackIndex);
                    }
                }
                break;
            }
            case ALARM_ITEMS_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(ALARM_ITEMS_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_ITEMS_GROUP, trackIndex);
                    }
                }
                break;
            }
            case SHARE_ITEMS_GROUP: {
                if (shareEnabled) {
                    Intent intent = null;

                    // Get the playlist item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            // Create the text to share from the audio item
                            String text = buildNowPlayingText(audioItem);

                            // If no text was generated then use the player name
                            if (text.length() == 0) {
                                // An item yielding no text falls back to the station name.
                                String player = StationInfo.getStationName(this, stationId);
                                text = getString(R.string.listening_to, player);
                            }

                            // Build the share intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    // If there is no playlist, then report it
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start the share activity
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Queues a download that starts playback when done: a PendingIntent wraps an
            // AudioService PLAY intent carrying the track index, player type, playlist id, manager
            // action prefix and optional title, plus a nested PendingIntent that reloads the
            // playlist file.
            case ENQUEUE_ITEM_GROUP: {

                // Download the track and play it when the download is ready
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {

                        // Create the pending intent that will be fired when the cached item is ready
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97298_PlaylistManager.getActionPrefix());

                        // If the track title is not an empty string, add it to the intent
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", trackTitle);
                        }

                        // Attach an intent that will load the playlist when the download completes
                        Intent loadIntent = Radio97298_PlaylistManager.createLoadIntent(this, "Radio97298_playlist.json");
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Fresh request codes from IdGenerator matter here: intents that differ
                        // only in extras would otherwise resolve to the same PendingIntent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {

                            // Queue up the download if the cache service is available
                            if (audioCacheService != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // service is started with a DOWNLOAD intent carrying the uri, the
                                // autoplay flag and the pending intent.
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            }

                            // Otherwise, start the cache service with the download
                            else {
                                Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ENQUEUE_LAST_ITEM_GROUP: {

                // Add the track to the end of the download queue
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                        // Same download without autoplay: a direct call when bound, otherwise a
                        // DOWNLOAD intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case REMOVE_QUEUED_ITEM_GROUP: {

                // Remove the track from the download queue
                if ((playlist != null) && (audioCacheService != null)) {
                    // Removal from the queue needs a bound cache service; without one, nothing
                    // happens.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case PLAY_ITEM_GROUP:
            case PLAY_TOP_ITEM_GROUP: {
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track in this
            // playlist.
            case PAUSE_ITEM_GROUP: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case STOP_ITEM_GROUP: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case RESET_ITEM_GROUP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    // Reset: for the service's current track, the playback position and cached
                    // progress both go to 0; for any other track only the cached progress does,
                    // which needs a bound cache service. Rows are redrawn only when something was
                    // reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        refresh = true;
                    }

                    // Force an update of the adapter
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CACHE_DELETE_ITEM_GROUP: {

                // Delete the track from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // If there's no audio cache service, then start it with the delete request
                        if (audioCacheService == null) {
                            // Without a bound cache service, the delete goes out as a DELETE
                            // intent carrying the uri.
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the options menu, then applies the share and refresh switches; a kept refresh item
     * is stored in refreshMenuItem for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or remove the "Share" button
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Vector icons have to be set in code
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If a refresh is needed, then get the menu item.  Start the progress spinner if it
        // is needed
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            // With no refresh item, showRefreshSpinner falls back to setting progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for items handled here; the shuffle items apply their mode but leave consumed
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {

                // Save the current list position and the player state
                saveListState();

                // Start expanding the playlist
                startPlaylistExpand();
                getEventPrefix();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            // Share text comes from the service when a track is loaded, else from the playlist's
            // current item, else from the station name. Example: now-playing text "Song" with a
            // shareable uri gives listening_to("Song"), a space and the uri; a now-playing text
            // equal to no_track is ignored.
            case R.id.share: {
                String text = "";

                // If the music service has a track, then build the text from the track
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null) {
                        if ((name.length() > 0) && (!name.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, name);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                }

                // Otherwise, use the current item of the playlist
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a loaded track, the playlist's current item builds the text,
                    // provided an index is selected.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If no text was generated then use the player name
                if (text.length() == 0) {
                    String player = StationInfo.getStationName(this, stationId);
                    text = getString(R.string.listening_to, player);
                }

                // Create the share intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                consumed = true;
                break;
            }
            default: {
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Starts false, so the very first blink tick hides the time; stopBlinking does not reset this
     * flag.
     */
    private boolean progressBlinkVisible = false;

    /**
     * Polls the service position into the seek bar and time text. It reposts itself one second
     * later only while the service is playing, so pausing or stopping ends the loop. A position of
     * -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    // Update the seek bar and the current time
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    // Update the progress every second if the player is playing
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }

                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Update the progress every second if the player is playing
                boolean playing = audioService.isPlaying();
                if (playing) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkScheduler != null) {
            blinkScheduler.start();
        }
    }

    /**
     * Acts only once the time view is known; the view is forced visible because a tick may have
     * hidden it.
     */
    private void stopBlinking() {
        if ((blinkScheduler != null) && (currentTimeView != null)) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, then puts both the seek bar and the time text back at zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs title, time and buttons from the service, but only when it holds this playlist. While
     * playing, it starts the progress updater one second out, removing any earlier post first so
     * repeated calls keep one pending updater.
     */
    private void updatePlaybackUi() {

        // Only update when the audio service is playing the current playlist
        if ((audioService != null) && isPlaylistPlaying()) {

            if (audioService.isTrackLoaded()) {

                // Set the title to the current track name
                if (trackTitleView == null) {
                    // The title is set only when the view is not yet cached, that is before the
                    // first lookup or after playTrack or onStop dropped it, so broadcast titles
                    // are not overwritten on each call.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                setCurrentTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");

                boolean playing = audioService.isPlaying();
                if (playing && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Show the correct play or pause button
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Cancels any fetch still running and drops the service reference before the activity is
     * destroyed.
     */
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

    private boolean canWriteSettings() {

        boolean canWrite = true;

        // Below API 23 the write-settings permission needs no runtime grant, so the answer stays
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Retry the pending request only if write settings permission was granted
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    // On success the request resumes at the storage check, which ends by setting
                    // the sound or asking for storage permission.
                    requestStoragePermissionForSave(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                // Permission still missing, so the request is dropped.
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are reloaded into the same container used in onCreate.
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Restores the saved list position
    private void restoreListScroll() {
        // Uses this activity's own preferences; 0 scrolls to the top when nothing was saved.
        SharedPreferences thisPrefs = getPreferences(MODE_PRIVATE);
        if (thisPrefs != null) {
            int listIndex = thisPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Saves the list index and the player state
    private void saveListState() {

        if (layoutManager != null) {

            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            int listIndex = completelyVisiblePosition != RecyclerView.NO_POSITION ? completelyVisiblePosition : 0;

            SharedPreferences thisPrefs = getPreferences(MODE_PRIVATE);
            if (thisPrefs != null) {
                SharedPreferences.Editor editor = thisPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current track index are stored alongside the
                        // list index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A colorAndAlpha of -1 means no background color, leaving the controls as they are; the text
     * color always goes through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorAndAlpha, int textColor) {

        // Propagate the background and text color to controllable views
        if (colorAndAlpha != -1) {
            toolbarColor = colorAndAlpha;

            // Set the controls background
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the toolbar text or icon color, which may be overridden by a custom theme
        applyToolbarTheme(textColor);
    }

    /**
     * -1 means read the text color from the toolbar_theme attribute, and a theme id of 0 keeps the
     * previous color. The play, pause and stop icons and the title and time text are then tinted
     * with the text color.
     */
    private void applyToolbarTheme(int textColor) {

        // Check for a custom theme override
        if (textColor == -1) {
            int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, theme));
            }
        }
        else {
            toolbarTextColor = textColor;
        }

        // Set the default toolbar icon color to the toolbar text color
        toolbarIconColor = toolbarTextColor;
        int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The icon color defaults to the text color and takes the theme's accent when a
            // toolbar theme is set.
            toolbarIconColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, theme), toolbarTextColor);
        }

        // Apply the colors
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: setCurrentPlaylist runs before startService, so the playlist is in the
     * manager's slot when the SAVE request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.action.SAVE", null, this, Radio97298_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97298_playlist.json");
        Radio97298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to the local and service playlists, stores it under PLAYLIST_MODE,
     * and toasts the message if one is given.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {

        // Set the shuffle mode on the local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Set the shuffle mode on the service's playlist
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember the shuffle mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name outside ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode currentShuffleMode = null;
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            currentShuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            }
            else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it under REPEAT_MODE,
     * and toasts the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the repeat mode on the service and the playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * On return to an expandable playlist, reacts to the manager's last status: EXPANDED starts a
     * new expand, SAVED reloads the file with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, then expand or reload it depending on the manager's status
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Sends the manager an EXPAND request: a playlist built like the fixed one in onCreate but
     * without adding tracks goes into the manager's slot, and the four track resource array ids
     * travel in the intent with a request to save to Radio97298_playlist.json afterwards. The
     * spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
     */
    private void startPlaylistExpand() {

        // Create the expander intent
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97298_PlaylistManager.class);

        // Build the playlist to expand
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.url = "Radio97298/radio_playlist_468636_504518_97298";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio97298_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97298_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97298_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97298_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97298_track_types);

        // Write the playlist file after expanding
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97298_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress
        showRefreshSpinner();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
     * so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        boolean showWhenSet;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showWhenSet = false;
        }
        else {
            showWhenSet = true;
        }
        progressWhenReady = showWhenSet;
    }

    /**
     * Collapses the action view if present and clears any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Fills a row's context menu. Each entry uses the row's track index as item id and an action
     * group constant as group id. An invalid index or missing playlist leaves the menu empty; the
     * track info entry needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void a(ContextMenu menu, int trackIndex) {

        // Set the track options only if a playlist is available
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {

                // Set the context menu caption
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(TRACK_INFO_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add the ringtone option if the device can set ringtones
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(RINGTONE_ITEMS_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                // Add the notification sound menu item
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_ITEMS_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                // Add the alarm menu item
                if (alarmEnabled) {
                    menu.add(ALARM_ITEMS_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Add the share menu item
                if (shareEnabled) {
                    menu.add(SHARE_ITEMS_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; each step reads the activity's playlist and services through
         * it.
         */
        Radio97298 activity;

        /**
         * Walks every playlist item that has a cache entry and corrects its cache state, returning
         * Boolean changed for onPostExecute. Both loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Read once per run; a cached file counts as present only when storageAvailable is
                // true and the file exists.
                boolean storageAvailable = NetworkState.isAvailable();
                // Queued items are restarted only when networkAvailable is true.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used as current,
                    // and isCurrentPlaylist keeps the playback state updates below from applying.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item whose file is gone, or with storage unavailable,
                                // loses its cached flag. A downloaded item without the flag gets
                                // it when the file exists, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: QUEUED with networkAvailable true and a downloadable,
                                // non-live item restarts its download; PLAYING or STREAMING on a
                                // row that is not the service's current item becomes STOPPED.
                                if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other service state it is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service: only the cached flag and DOWNLOADED checks run, and no
                    // playback states are touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
