/*
 * Runs a radio playlist screen: a list of stations or tracks with play, pause and stop controls,
 * driven by a bound AudioService that receives playback commands as intents and reports back
 * through local broadcasts. The playlist is either built at once from resource arrays or obtained
 * from Radio97272_PlaylistManager, a service that loads, expands and saves a JSON file and
 * announces each result with a broadcast handled by PlaylistManagerReceiver. onStart binds the
 * player and registers the receivers, and onStop undoes both, so service-dependent paths check for
 * a null service. A per-track context menu leads to a metadata dialog, to sharing, and to setting
 * a track as a system sound once the settings and storage permissions are granted.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and the list adapter's listener;
 * the adapter reports row clicks through a(int) and asks for context menu entries through
 * a(ContextMenu, int).
 */
public class Radio97272 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" theme is enabled.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; it stays null until the
     * bind completes, so each command path checks it before building intents from its action
     * names.
     */
    private AudioService               audioService;
    private AudioServiceReceiver       audioServiceReceiver;
    private boolean                    cacheServiceBound;
    /**
     * Set only by cacheConnection. While it is null, the download, download-and-play and delete
     * menu actions fall back to starting AudioCacheService with an intent, and the sync task
     * returns false.
     */
    private AudioCacheService          cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver    playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask         syncTask;
    private CacheSession          cacheLoader;
    private int                toolbarBackgroundColor;
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, which
     * share uses for its fallback text.
     */
    int                        stationId                     = -1;

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) should show filled-in content; cleared by its OK and
     * cancel handlers and persisted as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;

    String              trackInfoTitle;
    String              trackInfoAlbum;
    String              trackInfoArtist;
    String              trackInfoYear;
    String              trackInfoShoutcast;
    String              trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null while the progress dialog (id 3) runs. It
     * is saved as a parcelable, so after recreation onPrepareDialog for id 3 starts the fetch
     * again.
     */
    AudioItem          gettingTrackItem;
    /**
     * The running metadata fetch. Result callbacks check it is non-null, so clearing it on cancel
     * makes a late result be ignored.
     */
    TrackInfoTask             trackInfoTask;
    /**
     * URI of the last live stream whose status page could not be read. isNewBadHtml compares
     * against it so the same failing stream is not queried again; volatile makes a write from the
     * fetch callback visible to the UI thread.
     */
    volatile String           lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied
     * after the description text is set; reset to 0 for each newly fetched track.
     */
    int                trackInfoScrollY;
    /**
     * True when the resource arrays describe a playlist that Radio97272_PlaylistManager must load
     * or expand; decides whether onRestart and onStop talk to that manager at all.
     */
    private boolean    playlistExpandable;
    /**
     * Set only on a fresh launch not opened from the notification; refreshList or
     * onServiceConnected then plays track 0 once and clears it.
     */
    private boolean    autoPlayOnStart;
    /**
     * Both -1 when no sound choice waits. They hold the ringtone, notification or alarm request
     * across the settings screen and the storage permission prompt until a result handler uses or
     * clears them.
     */
    private int        pendingTrackIndex = -1;
    private int        pendingSoundType  = -1;
    private boolean    refreshProgressPending;// Persisted to Bundle as "StartProgressWhenActionReady"
    private boolean    needRefreshAction;// Persisted to Bundle as "NeedRefreshAction"
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType        = PlayerType.STREAM;
    /**
     * True from the moment the system retains the activity for a configuration change until the
     * next onPause.
     */
    private boolean    isRetaining;
    /**
     * One reused Toast, so a new message replaces the visible one instead of queuing behind it.
     */
    private Toast      toast             = null;

    /**
     * Starting tint values; applyToolbarColors overwrites themeColor when the toolbar theme
     * resolves, and onToolbarSwatchReady can overwrite it again.
     */
    private int               themeColor   = -536870913;
    private int               accentTint   = -536870913;
    /**
     * bindRequested is set when bindService is called and isPlayerBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still pending at stop is also
     * released.
     */
    private boolean           isPlayerBound         = false;
    private boolean           bindRequested         = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager    layoutManager;
    /**
     * Gates for the context menu: the ringtone, notification and alarm entries are added and acted
     * on only when their flag is true, and sharing only when shareMenuEnabled is true.
     */
    private boolean           ringtoneMenuEnabled   = false;
    private boolean           notificationMenuEnabled = false;
    private boolean           alarmMenuEnabled        = false;
    private boolean           shareMenuEnabled        = true;
    private boolean           shareActionVisible        = true;
    /**
     * The refresh menu item, or null when the menu has not been created or the item was removed;
     * startRefreshAnimation uses null to defer the spinner.
     */
    private MenuItem          refreshMenuItem;

    private TextView      timeCurrentView;
    private TextView      trackTitleView;

    private ImageButton   playButton;
    private ImageButton   pauseButton;
    private ImageButton   stopButton;
    private SeekBar       seekBar;

    /**
     * Toggled by the blinker runnable to flash the elapsed time while playback is paused.
     */
    private boolean           blinkState     = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; fetch callbacks use it
     * to dismiss and show dialogs.
     */
    private final Handler               handler        = new Handler();
    private Playlist          playlist;
    /**
     * Display rotation recorded in onCreate.
     */
    private int        lastRotation   = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; read only on a
     * fresh launch and reset to -1 once used.
     */
    private int        autoPlayTrack  = -1;
    /**
     * Last text given to setTrackTitle, persisted as "StatusText" so the title survives recreation
     * and checked by the stop handling against the no_track string.
     */
    private String     statusText;

    /**
     * Returning false leaves window colouring to the superclass defaults.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Inflates the control bar, wires the buttons, restores persisted state, chooses how the
     * playlist is obtained, loads ads and applies toolbar colours; service binding and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97272_activity_title);

        // The stub in the main layout is swapped for the radio controls; the play, pause and stop
        // buttons exist only after this inflate, so their lookups must follow it.
        ViewStub ctrls = (ViewStub) findViewById(R.id.music_controls);
        if (ctrls != null)
        {
            ctrls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own root.
            ctrls.setInflatedId(-1);
            View controlsView = ctrls.inflate();
            if (controlsView == null)
                ctrls.setVisibility(View.GONE);
        }

        // The null checks let these fields survive if they were already resolved; a missing button
        // is simply left without a listener.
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

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its content, letting RecyclerView skip some layout
        // passes on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationInfo.getDefaultStationId(this);

        // A null bundle means a fresh launch; only then are the auto-play extras honoured, so
        // recreation after rotation does not restart playback.
        boolean reset = (savedInstanceState == null);
        boolean trackInfoShown;

        if (savedInstanceState != null)
        {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShown;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still running counts as shown, which forces the playlist load below
            // to pass a max age of 0.
            if (gettingTrackItem != null)
                trackInfoShown = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the saved title through setTrackTitle also writes it to the track_title
            // view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoShown = false;

        Intent parentIntent = getIntent();
        boolean callFromNotification = false;
        if (parentIntent != null)
        {
            // Example: launched with AutoPlayTrack 3 and no bundle gives autoPlayTrack 3; any
            // recreation gives -1.
            autoPlayTrack = reset ? parentIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            callFromNotification = parentIntent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the playback notification must not restart playback, so auto-play is off in
        // that case.
        autoPlayOnStart = reset && !callFromNotification;

        // Set the playlist: If Radio97272_PlaylistManager is loading or expanding, we'll wait for the PlaylistManagerReceiver
        //                   Else if the playlist is expandable, we load the saved playlist
        //                   Else we build it from the resources
        if (!Radio97272_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Recomputed from the track type and file arrays each time the manager is idle; the
            // value restored from the bundle is overwritten here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97272_track_types, R.array.Radio97272_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh launch with no info dialog passes DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms) as the max-age extra; if the dialog was showing or being fetched
                // it passes 0.
                long loadMaxAge = (!showingTrackInfo && !trackInfoShown)
                        ? DateUtils.DAY_IN_MILLIS : 0;

                schedulePlaylistLoad(loadMaxAge);
            }
            else
            {
                // The non-expandable case builds the playlist synchronously from four parallel
                // resource arrays, using the same url, AUTOMATIC source and class-name id as
                // expandPlaylist, so both routes produce playlists with the same identity fields.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = "Radio97272/radio_playlist_468636_504518_97272";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio97272_track_files, R.array.Radio97272_track_titles,
                        R.array.Radio97272_track_descriptions, R.array.Radio97272_track_types);
                trackExpander.source = Playlist.Source.AUTOMATIC;
                // Shuffle comes from the stored preference while repeat starts at OFF.
                trackExpander.shuffleMode = getPlaylistShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();
                // The playlist exists now, so the adapter can be created straight away; in the
                // expandable case this waits for the manager's broadcast.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh launch still needs to know whether the playlist
            // is expandable to show the refresh action; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio97272_track_types, R.array.Radio97272_track_files);
            }

            // Expansion is already running, so the spinner starts now and stops on
            // PLAYLIST_EXPANDED or ERROR_EXPANDING.
            if (Radio97272_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, layout);

        // Remember the current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initialize the colors
        applyToolbarColors(-1);
    }

    /**
     * Only expandable playlists are refreshed. If the manager reports EXPANDED the playlist is
     * expanded again; if SAVED it is reloaded with a one-day max age; any other status does
     * nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (!playlistExpandable)
            return;

        AdManager.refresh();
        PlaylistStatus status = Radio97272_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            long loadMaxAge = DateUtils.DAY_IN_MILLIS;
            schedulePlaylistLoad(loadMaxAge);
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

    /**
     * Persists the list scroll position and playlist state to the activity preferences, which
     * restoreListScroll reads back after the next refreshList.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();

        isRetaining = false;
    }

    /**
     * Writes every key onCreate reads back; the key strings must match exactly, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when non-null, so an absent key reads back as null and no fetch restarts.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds AudioService once, registers the audio, ringtone and playlist
     * receivers, then refreshes the controls; updatePlaybackUi returns early until the bind
     * completes, and onServiceConnected calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the service
        if (!isPlayerBound && !bindRequested)
        {
            // Set before bindService so a repeated onStart does not bind twice and onStop knows to
            // unbind even if the connection never arrived.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the same value this activity puts on every command it sends to
            // AudioService.
            serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, so every start has one matching stop.
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for the results of LOAD, SAVE and EXPAND requests sent to
        // Radio97272_PlaylistManager.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update play buttons, etc.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync task, unbinds the player, unregisters all three receivers, stops the progress loop
     * and the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio97272_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Checking both flags covers a bind that was requested but not yet connected.
        if (isPlayerBound || bindRequested)
        {
            unbindService(playerConnection);
            isPlayerBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress runnable can be posted on either view, so it is removed from both.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Nulling trackTitleView makes the next updatePlaybackUi look it up and set the
        // now-playing title again, since it sets the title only when the field is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch so its callbacks find no task and leave the destroyed
     * activity alone.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to AudioService as intents. Previous
     * and next go to the service only when it plays this playlist; otherwise they move the local
     * cursor and redraw. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands the playlist to the service before the intent, so the service resolves
        // TRACK_INDEX against it.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Without a playlist the index sent is 0; with one it is its current index, for
                // example 2 after two taps on next.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service plays another playlist, or none, the buttons only move the
            // selection shown in the list.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Reads the stored preference first, so the toggle follows the last saved mode even if
            // the playlist object was replaced.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
            // mode reads as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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

    /**
     * Inflates the menu, shows share as an action when enabled, and keeps refresh only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // If a refresh started before the menu existed, refreshProgressPending is true and the
        // spinner starts now on the new item.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload with the inflater; its boolean result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items, otherwise defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The repeat items act only when a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Shuffle items are applied even without a playlist, because the mode is stored in
            // preferences, but are not marked handled, so the superclass also sees them.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Saving the list position first lets the rebuilt list scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Builds share text from the service's now-playing text and item URI when a track is
            // loaded, else from the selected playlist item, else from the station name.
            case R.id.share:
            {
                String text = "";
                // Example: now-playing "Song A" with a shareable item gives the listening_to text
                // for "Song A", then a space and the item URI.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // buildNowPlayingText already wraps its result in listening_to, or returns an
                    // empty string.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text at this point means nothing identifies a track, so the station name
                // is used instead.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            StationInfo.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        // A false result still reaches the superclass, for example the repeat items with no
        // playlist.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each context entry carries the track index as its item id and the action as its group id;
     * unknown groups and id -1 go to the superclass, known groups return true even when their
     * guards stop them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // actual fetch.
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: // ringtone
            {
                // Since API 23, changing system sounds needs the write settings grant; without it
                // the choice is parked and the system settings screen is offered first.
                if (ringtoneMenuEnabled)
                {
                    // Writing system settings needs permission on M and up
                    if (canWriteSettings())
                        applySoundChoice(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }
            case 2: // notification sound
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        applySoundChoice(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: // alarm sound
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        applySoundChoice(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }
            case 4: // share
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        StationInfo.getStationName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Builds a PLAY intent for the track, adding the playlist id, manager prefix, title
            // and a pending LOAD intent for the playlist file, wraps it in a PendingIntent and
            // hands it to the cache so playback starts when the download finishes.
            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so one
                        // download's auto-play intent does not match and replace another's.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;

                        String alertText = audioItem.title;
                        Intent autoPlayIntent = new Intent(
                                "com.galravik.unitedstatesradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        PendingIntent autoPlayPendingIntent;

                        autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist.id);
                        autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97272_PlaylistManager.getPackagePrefix());

                        if (alertText != null && !alertText.isEmpty())
                            autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", alertText);

                        // The embedded load intent lets the service reload this playlist file.
                        Intent loadIntent = Radio97272_PlaylistManager.createLoadIntent(this,
                                "Radio97272_playlist.json");
                        autoPlayIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        autoPlayPendingIntent = PendingIntent.getService(this, requestCode,
                                autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri,
                                        false, true, autoPlayPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download, with AUTOPLAY false on the intent path; live streams and items that
            // are not downloadable are skipped.
            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        Intent intent;
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: // play
            {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, like stop below, acts only when the chosen track is the current one in the
            // playlist the service is playing.
            case 16: // pause
            {
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                    }
                }
                break;
            }
            case 17: // stop
            {
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                    }
                }
                break;
            }
            // For the current track the service position is reset and cached progress set to 0;
            // for other tracks only the cached progress is reset, which needs the bound cache
            // service. The list redraws only if something changed.
            case 18: // mark unplayed
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached download, through the bound cache service or a DELETE intent.
            case 19: // delete download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Fills the long-press menu for one row: the header is the track title, and entries use the
     * group ids that onContextItemSelected dispatches on, with the track index as item id. Invalid
     * indexes or no playlist add nothing.
     */
    @Override
    public final void a(ContextMenu contextMenu, int trackIndex)
    {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone entry is offered only on devices with telephony.
            if (ringtoneMenuEnabled && isPhoneCapable())
                contextMenu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 is the return from the write settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50: // write settings
            {
                if (canWriteSettings())
                {
                    // If the grant arrived, the parked choice is retried through applySoundChoice,
                    // which may still ask for storage permission; otherwise the parked choice is
                    // dropped.
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        applySoundChoice(pendingSoundType, pendingTrackIndex);
                }
                else
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission requests use the sound type (1, 2 or 3) as request code, so each code
     * maps back to its RingtoneManager type; the parked choice is cleared afterwards for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    playSoundForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    playSoundForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    playSoundForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 is the metadata view and dialog 3 the indeterminate progress shown while metadata
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                // Dismissing by OK or by back clears showingTrackInfo, so the dialog is not
                // treated as open on recreation.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: // getting track info
            {

                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog; removal makes the
                        // next show build a fresh progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For id 2 fills the metadata fields each time the dialog is shown; for id 3 starts fetching
     * metadata for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // track info
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    // The title is always shown
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Handle the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section's heading, divider and text are shown or hidden
                    // together; the album, year, stream status and description sections below
                    // follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Handle the album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Handle the year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Handle the Shoutcast information
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Handle the description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position after the textView is updated
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The post defers the scroll until the new description has been
                                // laid out.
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
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: // getting track info
            {
                // No pending item, as after a restore where the fetch had ended, so the progress
                // dialog is removed through a post rather than while it is still being prepared.
                if (gettingTrackItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                final AudioItem item = gettingTrackItem;

                // Live streams get stream status metadata instead of file tags. A URI that already
                // failed is not queried again; its info shows at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        gettingTrackItem = item;
                        StreamInfoListener callbacks = new StreamInfoListener()
                        {
                            @Override
                            public void infoReady(StreamMetadata metadata)
                            {
                                // Empty metadata means the status page couldn't be read.
                                if (metadata == StreamMetadata.empty())
                                    onPostExecuteHtml();
                                else
                                    showTrackInfo(item, metadata);
                            }

                            // Records the failing URI, then shows what the item itself provides.
                            void onPostExecuteHtml()
                            {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        // Stored in trackInfoTask so the progress dialog's cancel handler can stop
                        // it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, StreamMetadata.empty());

                    break;
                }

                gettingTrackItem = item;
                // For files, tags are read; the title falls back to the item's title when the tags
                // have none, and the description always comes from the item.
                UrlInfoListener callbacks = new UrlInfoListener()
                {
                    @Override
                    public void infoReady(AudioTags tags)
                    {
                        // A null task means the fetch was cancelled, and the late result is
                        // dropped.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : item.title;
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            // Cause removeDialog() to get called from the UI thread
                            if (handler != null)
                            {
                                // Posted so the dialog switch happens on the UI thread.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                };

                // Based on the source type, get the metadata from assets or from the uri.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        // Example: folder "audio" and uri "track.mp3" open "audio/track.mp3"; a
                        // null or empty folder opens the uri as is.
                        String path = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder))
                            path = audioFolder + "/" + path;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    }
                    catch (IOException e)
                    {
                        // On a missing asset the fetch state is cleared, and the progress dialog
                        // is replaced by an error toast through a post.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Non-asset items are read from their URI.
                    UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                }

                break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97272_activity_title);
    }

    /**
     * Row click from the adapter; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void a(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Whether the parent screen is reachable depends on the "material" theme being enabled.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no background swatch, so only the foreground colour is applied; otherwise the
     * control bar takes the toolbar background colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarBackgroundColor);
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Resolves the elapsed time view lazily; progressUpdater and updatePlaybackUi rely on this
     * field being filled.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Formats a share line as "Title (artist, album, year)", leaving out absent parts, plus the
     * URI when it is shareable. Examples: artist "Band" and year "1999" give "Song (Band, 1999)";
     * album only gives "Song (Album)"; no details give "Song".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Title (artist, album, year)
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The artist leads the details, then the album, then the year, each after a
                    // comma.
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details += year;
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }

                // A shareable URI follows the title after one space.
                text = item.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else
            {
                // Without a title only the uri is used. With neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one is returned as
        // is, so the caller falls back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Makes the track current, then asks AudioService to play it. The index moves even when the
     * adapter or service is missing and playback does not start.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        // The item comes from the adapter, so a row index that the adapter cannot resolve aborts
        // playback.
        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setResumePending(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Nulling the title view makes the next updatePlaybackUi set the new track's title.
        trackTitleView = null;
        // If the player is not bound yet, binding with the same play intent lets
        // onServiceConnected refresh the controls; otherwise they refresh now.
        if (!isPlayerBound)
        {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE, which getPlaylistShuffleMode reads first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies repeat through the service, on the local playlist, and stores it under REPEAT_MODE;
     * a null toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays this
     * playlist.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playButtonGood = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playButtonGood)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playButtonGood)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a menu item,
     * refreshProgressPending stays true so onCreateOptionsMenu starts the spinner later; the flag
     * is also saved across recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshProgressPending = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressPending = false;
    }

    /**
     * Syncs title, elapsed time, progress loop and buttons with the service, only when the service
     * plays this playlist.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.isTrackLoaded())
        {
            // The title is set only after the field was cleared, by onStop or playTrack, so a
            // later broadcast title is not overwritten.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            // A position of -1 shows "0:00"; TimeFormatter formats the rest.
            setTimeText(position != -1
                    ? TimeFormatter.format(position)
                    : "0:00");

            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    // Removing first keeps a single once-per-second loop running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else
            setTimeText("0:00");

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Parks the choice and makes sure storage permission is granted before asking
     * SetRingtoneService. The request code is the sound type, so onRequestPermissionsResult
     * completes the choice when the grant arrives.
     */
    private void applySoundChoice(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // When the system advises a rationale, a confirm dialog explains the request first; OK
        // requests it and the other buttons or cancelling drop the parked choice.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio97272.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            // Returns with the choice still parked for the permission result.
            return;
        }

        // Maps menu types 1, 2 and 3 to ringtone, notification and alarm; any other value does
        // nothing.
        switch (soundType)
        {
            case 1:
                playSoundForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                playSoundForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                playSoundForType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves the foreground colour and tints the controls with it. -1 asks the toolbar theme for
     * its text colour; if no theme is set, themeColor keeps its previous value.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeAttrs.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeId));
                themeColor = color;
            }
        }
        else
            themeColor = color;

        // accentTint starts from themeColor and takes the theme's accent colour when a toolbar
        // theme exists.
        accentTint = themeColor;
        int themeId = ThemeAttrs.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentTint = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, themeId), themeColor);
        }

        // Play, pause, stop, title and elapsed time all use themeColor.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(themeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Names a RingtoneManager type for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringId = -1;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * True when the URI is non-null and differs from the last one whose status page failed,
     * meaning it is worth querying.
     */
    private boolean isNewBadHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file existing at the path
     * the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh playlist with this screen's url, id and modes as the manager's current
     * playlist, then asks the manager to expand it from the resource arrays and save it to the
     * JSON file; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97272_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97272/radio_playlist_468636_504518_97272";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97272_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97272_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97272_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97272_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97272_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97272_playlist.json");
        // Saving after expanding lets the next launch load the file instead of expanding again.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, restores the scroll, then
     * handles pending auto-play once both the playlist and the service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97272);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        // Scroll is restored even when the playlist is null.
        restoreListScroll();

        if (playlist == null)
            return;

        // Without a bound service the auto-play flags stay set for onServiceConnected.
        if (audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Reads as stopped, or paused on another playlist. Example: paused on this same
            // playlist does not restart; paused on a different one plays the track.
            if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart)
        {
            boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist)
                playTrack(0);
        }
        else
            return;

        // Reached only after one of the auto-play branches ran, so auto-play on start happens at
        // most once.
        autoPlayOnStart = false;
    }

    /**
     * Shuffle and repeat preferences live in this named file rather than in the activity's own
     * preferences.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the position saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListScroll()
    {
        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's state and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor e = sp.edit();
                if (e != null)
                {
                    e.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.state.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service's playlist is examined only when the service has one; a service with no
        // playlist just receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkInitialized();
                // When the service already holds this activity's playlist object the index fix-up
                // is skipped; when it holds a different playlist the new one is not handed over.
                if (!current.isIdentical(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if its item matches what the service
                    // is playing; otherwise the new playlist is searched by item, then by URI, and
                    // -1 means not found.
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem trackPlaying = audioService.getCurrentItem();
                        if (trackPlaying != null)
                        {
                            index = newPlaylist.indexOf(trackPlaying);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(trackPlaying.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that is invalid in the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis; success sends
     * PLAYLIST_LOADED and failure PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void schedulePlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.action.LOAD", null,
                this, Radio97272_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97272_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the fetch at once, then on the UI thread replaces the progress dialog with the info
     * dialog filled from the stream metadata.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            // The dialog calls and field writes must run on the UI thread, so everything is
            // posted.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String status = "";
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A song title is appended below the station title after a blank line.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine +
                                    metadata.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        status = getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    // Live streams have no artist, album or year, so those sections are hidden.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Ends the track info fetch: no task and no pending item remain.
    void resetTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    // Shows refreshed track info from its top.
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    // Removes the track info dialog, so the next show builds it anew.
    void dismissTrackInfoDialogs()
    {
        removeDialog(2);
    }

    /**
     * The stored PLAYLIST_MODE wins; with none stored, the mode comes from this playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        if (storedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Publishes this playlist as the manager's current one, then asks it to save the JSON file;
     * the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.action.SAVE", null,
                this, Radio97272_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97272_playlist.json");
        Radio97272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The gate for all playback UI: true only when the service exists and plays a playlist that
     * isSamePlaylist matches with this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write settings permission is granted at install time, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Parks the choice and asks for confirmation; OK opens the system write settings page for this
     * package with request code 50, handled in onActivityResult, while the other buttons or
     * cancelling drop the choice.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent;
                                intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE is treated as no
     * telephony.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // The external storage must be mounted; that is, "ready for use".
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Validates before handing off: external storage mounted, playlist present, valid item, not a
     * live stream, and telephony for ringtones; each failure shows its own toast.
     * SetRingtoneService then reports through RINGTONE_SET or ERROR broadcasts.
     */
    private void playSoundForType(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        //	Unable to set ringtone since you are not on phone capable device
        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }


    /**
     * The same listener serves OK and Cancel, telling them apart by the button constant;
     * cancelListener covers dismissal by back.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, and ignores them all while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Paused starts the elapsed time blinking; the other states stop it and leave
                    // the time view visible.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Preparing shows pause before audio starts and resets the seek bar and
                        // time to zero.
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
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

                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Stopping clears the title, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is updated only if resolved; the time text always is.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped blanks
                // the title instead, unless it already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Off the UI thread, reconciles each playlist item's cache entry with file existence, the
     * network flags and the current playback, and reports whether any entry changed so
     * onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must point at the activity before execute; every step reads its playlist and services
         * through it.
         */
        Radio97272 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Nothing can be reconciled without both the playlist and the cache service.
            if (activity.playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }

                return false;
            }

            boolean changed = false;

            // Both flags are read once for the whole pass.
            boolean wifiInUse = NetworkState.isAvailable();
            boolean downloadingAllowed = NetworkState.isDownloadAllowed();

            AudioService audioService = activity.audioService;
            if (audioService != null)
            {
                boolean playingCurrentPlaylist =
                        activity.playlist.isSamePlaylist(
                                activity.audioService.getPlaylist());
                // Items are compared against an empty item when the service plays another
                // playlist, so none counts as now playing.
                final AudioItem nowPlayingItem =
                        playingCurrentPlaylist
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                int itemsCount = activity.playlist.size();
                for (int index = 0; index < itemsCount; ++index)
                {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;
                    boolean isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);
                    if (activity.cacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // A cached entry loses its flag unless the network flag is set and its
                        // file exists; a DOWNLOADED entry gains the flag under the same test, or
                        // is reset to NONE.
                        if (cacheItem.cached)
                        {
                            if (!(wifiInUse && activity.isCachedFileAvailable(cacheItem.fileName)))
                            {
                                activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (wifiInUse && activity.isCachedFileAvailable(cacheItem.fileName))
                                activity.cacheService.setFlag(uri, true);
                            else
                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED entry gets its download started again when downloading is
                        // allowed, for downloadable non-live items only.
                        if (downloadingAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                            // Make sure there is a download for the uri
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                activity.cacheService.download(
                                        audioItem.uri);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                            // Was the service playing but has stopped
                            if (!playingCurrentPlaylist || !isNowPlayingItem)
                            {
                                // A PLAYING or STREAMING entry whose item is no longer playing is
                                // marked STOPPED.
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The now-playing item gets STREAMING, PLAYING or PAUSED from the service's
                    // current state.
                    if (playingCurrentPlaylist && isNowPlayingItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                                activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            else
                                activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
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
                // Without a service only the cached flags are reconciled; playback states are left
                // alone.
                int itemsCount = activity.playlist.size();
                for (int index = 0; index < itemsCount; ++index)
                {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;

                    if (activity.cacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached)
                        {
                            if (!wifiInUse || !activity.isCachedFileAvailable(cacheItem.fileName))
                            {
                                changed = true;
                                activity.cacheService.setFlag(uri, false);
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (wifiInUse && activity.isCachedFileAvailable(cacheItem.fileName))
                                activity.cacheService.setFlag(uri, true);
                            else
                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list redraws only for a completed pass that changed something.
            if (!isCancelled() && result &&
                    activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles Radio97272_PlaylistManager results: loaded or expanded playlists replace the current
     * one, a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap, against the old playlist: true when the service has no
                // playlist or plays a matching one.
                boolean matchedService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Radio97272.this.playlist));

                // Repeat carries over from the old playlist and shuffle from preferences, because
                // the loaded playlist brings its own values.
                Playlist.RepeatMode newPlaylistRepeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaylistShuffleMode =
                        getPlaylistShuffleMode();

                Playlist newPlaylist;
                newPlaylist = Radio97272_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newPlaylistRepeatMode;
                    playlist.shuffleMode = newPlaylistShuffleMode;
                    // Lets the service keep its current track in the new playlist before the list
                    // is rebuilt.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Publishes the loaded playlist back to the manager and saves it under the
                    // same file name.
                    savePlaylistFile();

                    // A service that had no playlist or a matching one is switched to the new
                    // object.
                    if (matchedService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED, but without saving or refreshing the controls, and
                // it stops the spinner even when no playlist arrived.
                boolean matchedService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Radio97272.this.playlist));
                Playlist.RepeatMode newPlaylistRepeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaylistShuffleMode =
                        getPlaylistShuffleMode();
                Playlist newPlaylist = Radio97272_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newPlaylistRepeatMode;
                    playlist.shuffleMode = newPlaylistShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (matchedService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.unitedstatesradio.Radio97272.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringValue = intent.getStringExtra(
                        "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");

                if (stringValue != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Started on pause and stopped on other states; each run flips the elapsed time between
     * visible and invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Receives the bound AudioService, refreshes the controls, blinks if paused on this playlist,
     * reconciles the two playlists and performs pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // The binder exposes the service through serviceRef; get() can return null, which the
            // later checks allow for.
            audioService = (AudioService) binder.serviceRef.get();

            isPlayerBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist sp = audioService.getPlaylist();
                // If the service holds a matching non-empty playlist, the activity adopts that
                // object so both share one cursor; if the service has none or an empty one, it
                // gets this playlist; a different non-empty playlist is left in place.
                if (sp != null && sp.size() != 0)
                {
                    if (playlist.isSamePlaylist(sp))
                    {
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sp);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // As in refreshList, this path plays only when the service is stopped, or paused
                // on another playlist. The flags are cleared either way.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // autoPlayTrack takes precedence and also clears autoPlayOnStart, so a later
                // refreshList does not play track 0.
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            isPlayerBound = false;
        }

    };

    /**
     * On connect the service opens the shared cache file before merging this screen's own cache
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97272_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Marks the cache unbound and drops the cache loader.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Runs once a second while playing, updating seek bar and time, and reposts itself only while
     * the service is still playing.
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
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The loop runs on the seek bar when it is resolved, otherwise on the time
                    // view; onStop removes it from both.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this,
                                DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
}
