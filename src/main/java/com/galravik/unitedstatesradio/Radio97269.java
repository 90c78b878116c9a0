/*
 * Runs a radio station screen: a RecyclerView list of the station's tracks, a bar of play, pause
 * and stop buttons, and a per-track context menu, all tied to the bound AudioService. The playlist
 * is either built at once from resource arrays or obtained through Radio97269_PlaylistManager.
 * That manager's load, expand and error broadcasts replace the playlist field and hand it to the
 * service. AudioServiceReceiver turns the service's broadcasts into title, elapsed-time, blinking
 * and button updates, and progressUpdater polls the position once a second while playing. The
 * service binding and the three local receivers are made in onStart and released in onStop.
 * autoPlayTrack and startupPlay are consumed once, by whichever of onServiceConnected and
 * refreshList first has both a playlist and a service. Track info is fetched asynchronously: a
 * progress dialog (id 3) starts the lookup and an info dialog (id 2) shows the result.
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

public class Radio97269 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this screen shares it. isParentReachable asks it whether the
     * "material" theme is enabled.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();
    /**
     * Holds the last toolbar colour other than -1 given to onToolbarSwatchReady, which also paints
     * the music control bar with it.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists yet. It is saved
     * as "StatusText" and compared with the no_track placeholder to decide whether a stop or a new
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null only in onDestroy.
     * It can therefore still be set after unbinding in onStop, which is why playTrack checks
     * serviceBound separately.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService are set by cacheConnection. While cacheService is null, the
     * cache commands in onContextItemSelected send intents to AudioCacheService instead of calling
     * it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers are registered on this local manager in onStart and unregistered from it
     * in onStop, so they only hear broadcasts from this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Its loops check isCancelled between tracks, so a cancel
     * ends the scan early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The layout inflated for dialog 2. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is reset to 0 whenever new info is shown,
     * captured on save only while the dialog is open, and reapplied after layout in
     * onPrepareDialog.
     */
    int scrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and an empty or null value
     * hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info lookup is under way, or null. It is saved as "GettingTrackInfo",
     * so a recreated screen knows a lookup was running and loads the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup task. Canceling dialog 3 or destroying the screen cancels it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose lookup returned StreamMetadata.empty().
     * isNewHtml compares against it, so dialog 3 shows empty info at once for that uri instead of
     * fetching it again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist needs the playlist manager to build it. It keeps the refresh action,
     * makes onStop save the playlist and makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start that did not come from the service notification. It lets
     * refreshList or onServiceConnected play track 0 once, after which both clear it.
     */
    private boolean startupPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * applies it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
     * that the manager expands.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and its cancel both clear it, and
     * onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills it from StationInfo. The share actions use it for the station
     * name when a track yields no text.
     */
    int stationId = -1;
    /**
     * pendingRingtoneType (menu group 1 to 3) and pendingTrackIndex keep a set-as-sound request
     * alive across the settings and storage permission round trips. Every outcome resets both to
     * -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the previous
     * text rather than stacking a second toast.
     */
    private Toast toast = null;
    /**
     * iconColor tints the control icons and texts, and accentColor is derived from it.
     * applyThemeColors, which onCreate calls, replaces both initial values.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindPending is set as soon as bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so each bind gets exactly one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags decide both whether a context menu entry is added and whether its selection is
     * acted on. shareVisible separately controls the share action in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blinker tick. It decides whether that tick shows or hides the elapsed time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it is bound to the thread that constructs the activity.
     * showTrackInfo and dialog 3 post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index requested by the launching intent's "AutoPlayTrack" extra, or -1 when there is
     * none. It is consumed once in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is dropped unless the
     * bound service holds this screen's playlist, so another screen's playback never touches this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only accept broadcast intents if we're bound to the service and the service
            // is playing our playlist.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and stops any blinking. It puts the seek
                    // bar and the time back to zero before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped shows the play button, resets the progress and leaves the time
                    // steadily visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Only a real status is cleared. The no_track placeholder and a null
                        // status stay as they are.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear status text
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs updatePlaybackUi, which restarts the once-a-second
                    // progressUpdater and refreshes the buttons.
                    case Playing:
                        isSeekingEnabled();
                        isTimeDisplayed();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the play button visible and makes the elapsed time blink until
                    // the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // tell adapter to update the currently playing icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value feeds both the seek bar progress and the formatted
                // elapsed time. Without a seek bar, only the text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayed();
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to the no_track placeholder. A real text is blanked
                // while the service is stopped and a non-placeholder status is showing, so the
                // stop status is not overwritten.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Don't overwrite the status text while stopped.
                    nowPlaying = "";
                }

                // Set the track title text
                setTrackTitle(nowPlaying);
            } else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
                // No action taken.
            } else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title untouched.
                String msg = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts. Neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action taken.
            } else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action)) {
                // No action taken.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was read. It becomes this screen's playlist, is written back
            // through savePlaylist and is handed to the service.
            if ("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the player only if it has no playlist or is playing ours.
                boolean restartPlayer;

                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // restartPlayer is computed while playlist still holds the old list, so it
                    // asks whether the service had no playlist or was playing the list being
                    // replaced.
                    restartPlayer = (existingPlaylist == null) || existingPlaylist.isSamePlaylist(playlist);
                } else {
                    restartPlayer = false;
                }

                // getRepeatModeDefault reads the old playlist, so the repeat mode carries over.
                // The shuffle mode comes from the stored preference first.
                Playlist.RepeatMode newRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode newShuffleMode = getPlaybackOrder();
                // The manager publishes its result through this static getter rather than through
                // the intent. A null result leaves the screen unchanged.
                Playlist newPlaylist = Radio97269_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // syncPlaylistWithService lets the new list keep the service's current index
                    // before the adapter redraws it and before it is saved.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();

                    // restartPlayer can only be true when audioService is non-null, so the calls
                    // below cannot see a null service.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the "currently playing" controls.
                    isSeekingEnabled();
                    isTimeDisplayed();
                    updatePlaybackUi();

                    // A screen rebuilt while its playlist is paused resumes blinking the elapsed
                    // time.
                    if ((audioService != null) && isServicePlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    isCachingEnabled();
                }
            } else if ("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist to load. Try expanding our playlist.
                expandPlaylist();
            } else if ("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean restartPlayer;

                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    restartPlayer = (existingPlaylist == null) || existingPlaylist.isSamePlaylist(playlist);
                } else {
                    restartPlayer = false;
                }

                Playlist.RepeatMode newRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode newShuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio97269_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // The spinner started by expandPlaylist is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action; ignore the intent
            } else if ("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, or valueOf throws.
                String statusStr = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        // Only an expansion error ends the spinner. Other error statuses are
                        // ignored.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Whatever broadcast it receives, it only calls isCachingEnabled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    // This monitors the connection to the audio service. This is how we get a
    // reference to the service instance.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bind made in onStart or playTrack completes. It syncs the controls,
        // reconciles this screen's playlist with the service's, and may start the track requested
        // at launch.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The reference from serviceRef may be null. The checks below guard against that
            // before the service is used.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Initialize all the fields in the music controls.
            isTimeDisplayed();
            updatePlaybackUi();

            // Reopening the screen while its playlist is paused restarts the blinking of the
            // elapsed time.
            if ((audioService != null) && isServicePlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Make sure service is using the correct player type and playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty list keeps it. This screen adopts that
                // list only when it is the same playlist. A different playlist is left alone and
                // nothing is handed over.
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Both are the same playlist; use the one the service has.
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        // isCachingEnabled returns false, so the service is told not to resume a
                        // pending position.
                        audioService.setResumePending(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Audio Service has no playlist. Just give it the one we have.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(isCachingEnabled());
                }

                isCachingEnabled();

                // An explicit track from the launching intent wins over the start-up play of track
                // 0. Both are consumed here so that refreshList does not start playback again. As
                // in refreshList, playback starts only when the service is stopped, or paused on a
                // different playlist.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupPlay = false;
                    // Returning here skips the startup play of track 0, which the line above
                    // already cleared.
                    return;
                }

                // Example: a fresh launch with no AutoPlayTrack extra and a stopped service plays
                // track 0 once. Launching from the notification leaves startupPlay false and plays
                // nothing.
                if (startupPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    startupPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // This monitors the connection to the cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Binds the cache service. selectCache chooses "audio_cache.dat" before the screen's own
        // cache file is passed to mergeAndDelete.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97269_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService is not cleared here. Code that checks it for null can still reach the
            // disconnected instance.
            cacheBound = false;
            cacheHelper = null;
            isCachingEnabled();
        }
    };

    // Makes the elapsed time blink while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips the elapsed time between visible and invisible. BlinkController decides
        // when the ticks happen, and stopBlinking makes the time visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself 1000 ms later only while the service reports isPlaying, so the loop
        // ends by itself on pause or stop. onStop removes it from both views.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none. The text then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar, only the elapsed time text is updated, and the next tick is
                // posted on the time view instead.
                isTimeDisplayed();
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Builds the "listening to" text for a track. Empty attributes are skipped.
    private String describeTrack(AudioItem audioItem) {
        // Example: title "T", album "A" and year "Y" give "T (A, Y)". Only an artist "B" gives "T
        // (B)". A shareable item then gets a space and its url appended. Without a title, the url
        // alone is used, with no attributes and no appended url. A null item, or one with neither
        // title nor url, yields an empty string.
        String stationName = "";

        if (audioItem != null) {
            String artist = "";
            String album = "";
            String year = "";

            // Without a title the uri stands in as the name. No attributes and no second copy of
            // the uri are added.
            if ((audioItem.title == null) || (audioItem.title.length() <= 0)) {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    // Display URL
                    stationName = audioItem.uri;
                }
            } else {
                stationName = audioItem.title;

                if (audioItem.album != null) {
                    album = audioItem.album;
                }

                if (audioItem.artist != null) {
                    artist = audioItem.artist;
                }

                if (audioItem.year != null) {
                    year = audioItem.year;
                }

                boolean haveAlbum = (album.length() > 0);
                boolean haveArtist = (artist.length() > 0);
                boolean haveYear = (year.length() > 0);

                // Create description in this format:
                //      title (album, artist, year)
                //      where only the available attributes are shown.
                if (haveAlbum || haveArtist || haveYear) {
                    stationName += " (";

                    if (haveAlbum) {
                        stationName += album;

                        if (haveArtist) {
                            stationName += (", " + artist);
                        }

                        if (haveYear) {
                            stationName += (", " + year);
                        }
                    } else if (haveArtist) {
                        stationName += artist;

                        if (haveYear) {
                            stationName += (", " + year);
                        }
                    } else if (haveYear) {
                        stationName += year;
                    }

                    stationName += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (stationName.length() > 0) {
                        stationName += " ";
                    }

                    stationName += audioItem.uri;
                }
            }
        }

        // The name is wrapped in the listening_to format. An empty result stays empty so that
        // callers can fall back to the station name.
        String desc = (stationName.length() > 0) ? getString(R.string.listening_to, stationName) : "";
        return desc;
    }

    // Android M+ requires explicit user approval to modify any of the user's settings.
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Save the ringtone type and track index for use once the user returns.
        pendingRingtoneType = ringtoneType;
        // These values survive the trip to the system settings screen and are picked up again in
        // onActivityResult under request code 50.
        pendingTrackIndex = trackIndex;

        // Tell the user what's going on.
        String message = getString(R.string.write_settings_permission_request);

        // Both dialog buttons share one listener, which tells them apart by the which argument.
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens this app's own page of the Modify system
                                // settings screen. Its result returns to onActivityResult with
                                // code 50.
                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            // Any button other than OK, including the explicit cancel, drops the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // If the user dismisses the dialog without making a choice, clear out
                        // the ringtone info so we don't inadvertently set the ringtone later.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Requests the storage permission at runtime if needed, then sets the track as a sound.
    private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
        // The pending values are set before any permission check, so an asynchronous permission
        // answer can still find the track.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Check if the "WRITE_EXTERNAL_STORAGE" permission has been granted
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // Without storage permission the request either waits for a rationale dialog or goes
        // straight to the system prompt. Either way, onRequestPermissionsResult finishes it.
        if (!hasPermission) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to save a file to external storage
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is the menu group (1 ringtone, 2
                                    // notification, 3 alarm), which onRequestPermissionsResult
                                    // maps back to a sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user accepted the explanation; request the permission.
                                        ActivityCompat.requestPermissions(Radio97269.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // If the user dismisses the dialog without making a choice, clear out
                                // the ringtone info so we don't inadvertently set the ringtone later.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is necessary. Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // The pending values stay set here, because the permission answer arrives later.
            return;
        }

        // Have permission. Map the menu group to the sound type.
        switch (ringtoneType) {
            // Menu group 3 (alarm) maps to sound type 4. Groups 1 and 2 pass through unchanged,
            // matching the types soundTypeName accepts.
            case 1:
                setTrackAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                setTrackAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                setTrackAsSound(pendingTrackIndex, 4);
                break;

            default:
                break;
        }

        // The request finished synchronously, so nothing is left pending.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read "Radio97269_playlist.json" if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one triggers expandPlaylist.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.action.LOAD",
                null, this, Radio97269_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97269_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup ends, possibly off the main thread. It clears the lookup state at once
     * and posts the dialog work through handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed before dialog 2 is shown, so the progress spinner never
                    // stays behind the result.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // New info always opens at its top rather than at a scroll position saved for
                    // earlier info.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: no task and no pending track remain.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Shows refreshed track info from its top.
     */
    void refreshTrackInfo() {
        scrollY = 0;
    }

    /**
     * Removes the track info dialog, so the next show builds it anew.
     */
    void dismissTrackInfoDialogs() {
        removeDialog(2);
    }

    /**
     * Fills the trackInfo fields for dialog 2 from the item and, for streams, the fetched
     * metadata.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;

        // The comparison is by identity with the shared empty instance. A null or empty result
        // gives only the item's title and no server block.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Jazz" and song title "Tune" give "Jazz", a blank line and then
            // "Tune". An empty song title leaves just "Jazz".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so onPrepareDialog hides those rows. The description
        // comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Set both playlist and the audio service, if they are existing. That is,
        // don't create them, as that is extra work for no reason.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        // Save the shuffle mode to the preferences
        SharedPreferences prefs = getPreferences2();

        // Stored as "PLAYLIST_MODE", which getPlaybackOrder reads before anything else, so the
        // choice also applies to playlists built later. commit writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String modeStr = mode.name();
                editor.putString("PLAYLIST_MODE", modeStr);
                editor.commit();
            }
        }

        // Show the message, if the caller supplied one.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its setter rather than by
     * changing its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored as "REPEAT_MODE" in the same preferences file, again with a synchronous commit.
        SharedPreferences prefs = getPreferences2();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String modeStr = mode.name();
                editor.putString("REPEAT_MODE", modeStr);
                editor.commit();
            }
        }

        // Show the message, if the caller supplied one.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener. Dismissing the dialog with back or by touching outside
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Example: with lastBadHtml "u1", "u2" gives true and "u1" gives false. A null uri is never
     * treated as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the name through cacheService.getItemPath and checks the file on disk. It gives
     * false while the cache service is unbound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Brings the new playlist in line with what the audio service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service. With a service that has no playlist, the new list is
        // handed over directly at the end.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.checkInitialized();

                // When the service plays exactly the old list, the new one takes over without
                // index recovery. When the service plays some other playlist, this returns early
                // and the service keeps its own.
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The audio service was playing this playlist, so recover the index.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only if its item is the one actually
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // item and then by uri. Example: the playing item moved from index 4 to 2, so
                    // indexOf returns 2.
                    if ((currentIndex == -1)
                            || !AudioItem.isSame(audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // When recovery finds nothing (-1), the new list's own current index is kept.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so saveListState and the
                // adapter see the real state.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass optional text straight through.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A statusColor of -1 means none was supplied, and the text colour of the toolbar theme is
     * used instead. If that theme attribute is missing, iconColor keeps its previous value.
     */
    private void applyThemeColors(int statusColor) {
        if (statusColor == -1) {
            int colorResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

            if (colorResId != 0) {
                statusColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, colorResId));
                iconColor = statusColor;
            }
        } else {
            iconColor = statusColor;
        }

        // The accent starts as the icon colour and is replaced by the toolbar theme's accent when
        // that theme exists. iconColor is the fallback.
        accentColor = iconColor;

        int colorResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

        if (colorResId != 0) {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, colorResId), iconColor);
        }

        // Play, pause and stop are tinted with SRC_IN so that only their shapes take iconColor.
        // The title and elapsed time get it as text colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the text color for the Track title text
        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        // Set the icon color for the stop button.
        ImageView imageView2 = (ImageView) findViewById(R.id.stop);

        if (imageView2 != null) {
            imageView2.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The guards run in order: storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for ringtones. Each failure shows a toast and stops. soundType must be 1, 2 or 4.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        // An out-of-range index yields a null item, so it gets the same message as a missing item.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to install as a sound, so they are refused for every sound
        // type.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone (type 1) needs telephony. Notification and alarm sounds are allowed on
        // devices without a phone.
        if (!hasPhone() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The actual work happens in SetRingtoneService. Its result and error broadcasts reach
        // SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Every caller in this class passes one of
     * these three, and any other value throws.
     */
    private String soundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event". It is static, so it needs no activity state.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist with no tracks as the manager's current list, then asks the manager to
     * fill it from the four resource arrays. The spinner stays until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97269_PlaylistManager.class);
        // Repeat always starts OFF here, while shuffle follows the stored preference.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97269/radio_playlist_468636_504518_97269";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same as the list onCreate builds from resources, so
        // both describe the same playlist.
        expander.id = getClass().getName();
        Radio97269_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids, not the arrays themselves, and reads the files,
        // titles, descriptions and track types on its own.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97269_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97269_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97269_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97269_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97269_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and, once both a playlist and a service exist,
     * consumes any pending auto-play the same way onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once. Later calls just swap its playlist, so the view keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97269));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied after each refresh, so reloading the list does
        // not jump back to the top.
        restoreListState();

        if ((playlist != null) && (audioService != null)) {
            // An explicit launch track wins over the startup play of track 0. Example:
            // AutoPlayTrack 5 with a stopped service plays track 5, and track 0 is never started.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||: a stopped service, or one paused on a different
                // playlist, may start. Otherwise the index is just consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending startup play there is nothing to consume, and startupPlay is
                // already false.
                if (!startupPlay) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Cleared in both branches, so a later refresh from a playlist broadcast cannot start
            // playback again.
            startupPlay = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat choices. getPreferences(0) separately
     * holds the list position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", 0);
    }

    /**
     * Priority order: the stored "PLAYLIST_MODE" preference, then the playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences2();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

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

    private Playlist.RepeatMode getRepeatModeDefault() {
        // Taken from the current playlist only. Without one, the default is OFF.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads "listIndex" from the activity's own preferences. It defaults to 0, the top of the
     * list.
     */
    private void restoreListState() {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is completely visible (-1). The
     * playlist's state and current index are stored alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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

    // True when the audio service is playing the playlist shown here.
    private boolean isServicePlayingPlaylist() {
        // Only the playlists are compared, so this is true while paused or stopped on this
        // playlist too.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime approval exists, so writing settings is always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE rules a phone
     * out.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Until the options menu has been built there is no item to expand, so the request is recorded
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Show it once the menu item exists.
            progressPending = true;
        }
    }

    /**
     * Also cancels any deferred request, so a spinner cannot appear after the work has already
     * ended.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * The intent carries only the file name, so the playlist reaches the manager through
     * setCurrentPlaylist, which must run before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.action.SAVE",
                null, this, Radio97269_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97269_playlist.json");
        Radio97269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The time is forced visible because the last tick may have left it hidden. Without a time
     * view this does nothing, not even stopping the blinker.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up lazily, because onStop drops the reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Fixed feature switches for this screen: the time display and the now-playing text are on,
     * while seeking and caching are off.
     */
    private static boolean isTimeDisplayed() {
        return true;
    }

    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * This false result is what setResumePending receives in onServiceConnected.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Selects the index in the playlist, then starts playback only when the adapter has an item
     * there and a service reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The adapter's item at index is only checked for presence. Playback itself is requested
        // by index.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // A new track starts from its beginning rather than at a remembered position.
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updatePlaybackUi re-read the now-playing
            // text, since it only sets the title when the reference is null.
            trackTitleView = null;

            // A service reference can outlive its binding, for example after onStop. The play
            // intent then also rebinds, and onServiceConnected later refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi() {
        // When called, there is no guarantee that the audio service is ready or
        // that the playlist has loaded or even exists. So, check for issues.

        if ((audioService != null) && isServicePlayingPlaylist()) {
            // Without a loaded track only the time is reset. The buttons below are still synced
            // with the service.
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int positionSecs = audioService.getPosition();

                // -1 means the service has no position and is shown as "0:00".
                if (positionSecs != -1) {
                    setTimeText(TimeFormatter.format(positionSecs));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Old callbacks are removed before reposting, so repeated calls keep a single
                    // update loop running instead of several.
                    if (currentTimeView != null) {
                        // update the elapsed time
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // No track loaded
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing this screen's playlist, and the play button shows
     * otherwise. Both take their visibility from the same flag, so exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                // Hide play button
                playButton.setVisibility(View.GONE);
            } else {
                // Show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                // Show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up lazily and cached. The cached view also serves as the target that
     * progressUpdater posts to.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Request codes 1 to 3 are the menu groups sent by setAsSoundWithPermission. Group 3 becomes
     * sound type 4. An empty grantResults, as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;

            // Other request codes go to the parent, but the pending ringtone data is still cleared
            // below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every answer, granted or not, ends the pending request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Plays the tapped row. A negative index means no valid row and is ignored.
     */
    @Override
    public void a(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's item id is the track index and its group id
     * is the command, which onContextItemSelected decodes.
     */
    @Override
    public void a(ContextMenu menu, int index) {
        // An index outside the playlist adds nothing, so no header appears either.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        // Track info (group 6) is offered only when the row has an item.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone. Notification, alarm and share depend only on
        // their flags.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Used as the screen title both by the toolbar and by the analytics calls in click handlers.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Depends on whether the shared checker finds the "material" theme on.
     */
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
        // Request code 50 comes from requestWriteSettingsPermission. The grant is re-checked with
        // canWriteSettings, because the result code from that screen is not used.
        if (requestCode == 50) {
            // The user just came back from the "Modify system settings" screen.
            if (canWriteSettings()) {
                // Permission is now available; finish the pending request.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // The user still has not granted this permission, so clear any pending data.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Music button bar click callback.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Each bar button is matched by view id. Buttons that need the service do nothing while
        // audioService is null.
        int id = view.getId();

        // Play does not require this playlist to be the service's. It always hands over this
        // playlist and plays its current index, which may be -1 when nothing is selected.
        if (id == R.id.play) {
            if (audioService != null) {
                // Give the service our playlist and player type before sending the intent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                audioIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                // Player type 3 is sent both on the service field and in the intent.
                audioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseAudio = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseAudio);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopAudio);
            }
        } else if (id == R.id.prev) {
            // ONLY send play previous intent if the service is playing our playlist.
            // If not, then simply select the previous track in the playlist.
            if (isServicePlayingPlaylist()) {
                Intent prevAudio = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevAudio);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // ONLY send play next intent if the service is playing our playlist.
            // If not, then simply select the next track in the playlist.
            if (isServicePlayingPlaylist()) {
                Intent nextAudio = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextAudio);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getPlaybackOrder();

            // The current mode comes from getPlaybackOrder, so the stored preference decides the
            // toggle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode curMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
            // again, with a toast for each step. The mode is read from the playlist, or OFF
            // without one.
            switch (curMode) {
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
     * Carries out a context menu command. The group id selects the command and the item id is the
     * track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();  // menu ids equal list indices

        // An item id of -1 carries no track index, so the parent handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id identifies the command; the item id identifies the track.
        switch (item.getGroupId()) {
            // The item is stored before showDialog(3), because onPrepareDialog for dialog 3 reads
            // pendingTrack to start the lookup.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Groups 1 to 3 first need the Modify system settings grant, then the storage
            // permission, and only then set the sound.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        // Ask for the settings permission first.
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            // Shares text from describeTrack, or the station name when that is empty, through any
            // app that accepts plain text.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(itemId);

                        if (sharedItem != null) {
                            String trackDescription = describeTrack(sharedItem);

                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        StationInfo.getStationName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download, then play. The play request is packed into a PendingIntent that the cache
            // service fires after the download, carrying the track index, player type, playlist
            // id, manager prefix, title and a reload of the saved playlist.
            case 11: {
                // Download the track to the cache, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97269_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                        }

                        // The nested PendingIntent lets the service reload
                        // "Radio97269_playlist.json" through the manager without this screen.
                        Intent loadIntent = Radio97269_PlaylistManager.createLoadIntent(this, "Radio97269_playlist.json");
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay != null) {
                            // When bound, the cache service is called directly. Otherwise an
                            // AUTOPLAY download intent carrying the same PendingIntent starts it.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(cacheIntent);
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

            // Downloads without playing, through the bound service when there is one or through a
            // DOWNLOAD intent with AUTOPLAY false otherwise. Live streams and non-downloadable
            // items are skipped.
            case 12: {
                // Download the track to the cache without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Canceling is done only through a bound cache service. Without one, nothing happens.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both simply play the chosen track.
            case 14:
            case 15: {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause (16) and stop (17) act only when the service holds this playlist and the
            // chosen row is its current track. Otherwise they do nothing.
            case 16: {
                // Pause the track if the service is playing our playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                // Stop the track if the service is playing our playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Resets the saved progress. For the track that is playing, the service's position is
            // reset too, and the list is redrawn only when something was reset.
            case 18: {
                // Erase the track's playback progress.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    // Another track's progress can be reset only through the cache service.
                    // Without it, nothing changes.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case 19: {
                // Delete the cached copy of the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every known group reports the selection as handled, even when its guards skipped the
        // action.
        return true;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons and list, restores the
     * saved state, reads the launch intent and then builds or requests the playlist. The colours
     * are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97269_activity_title);

        // The control bar lives in a ViewStub. Inflating it here lets the button lookups below
        // find play, pause and stop.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id set in radio_controls rather than taking a
            // new one.
            controls.setInflatedId(View.NO_ID);
            View addedView = controls.inflate();

            if (addedView == null) {
                controls.setVisibility(View.GONE);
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

        // Set up the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id set earlier is kept. Only the -1 default is replaced.
        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;

        Bundle savedState;

        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            savedState = savedInstanceState;

            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            scrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            savedState = null;
        }

        // If coming from the service notification, don't start playing the track.
        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // -1 means no track was requested, or the screen is recreated. The value is consumed by
            // onServiceConnected or refreshList, whichever first has both a playlist and a service.
            autoPlayTrack = (savedState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Both a recreated screen and a launch from the notification skip the startup play.
        startupPlay = (savedState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it. Otherwise the
        // list is built here from resources. When the manager is busy, its coming broadcast
        // delivers the list.
        if (!Radio97269_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97269_track_types, R.array.Radio97269_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; it is rebuilt if missing or too old.
                long tooOldMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                // The saved list may be up to 86400000 ms (one day) old. A max age of 0 is passed
                // instead while track info is shown or being fetched.
                schedulePlaylistLoad(tooOldMillis);
            } else {
                // The playlist can be created directly from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = "Radio97269/radio_playlist_468636_504518_97269";
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio97269_track_files,
                        R.array.Radio97269_track_titles,
                        R.array.Radio97269_track_descriptions,
                        R.array.Radio97269_track_types);
                withResources.source = Playlist.Source.AUTOMATIC;
                withResources.shuffleMode = getPlaybackOrder();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();

                // The service is usually not bound yet, so auto-play here normally waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start recomputes them.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97269_track_types, R.array.Radio97269_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running keeps its spinner across recreation.
            if (Radio97269_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();

        // The rotation is recorded only when the window manager returns a display.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built here once per id and reused until removeDialog. onPrepareDialog
     * runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;

        switch (id) {
            // Dialog 3 is the indeterminate "getting track info" spinner. Canceling it stops the
            // running lookup.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // A cancel with no task running only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Dialog 2 inflates trackInfoView once. dismissTrackInfoDialogs and removeDialog(2)
            // force a fresh build.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu and applies the share and refresh settings before the parent adds
     * its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is always shown as an action with the share icon. Otherwise it is
        // removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner deferred by
        // showRefreshSpinner is started here, once the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and drops the service reference. The binding itself was already released
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Anything not marked processed goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position is saved first, so the rebuilt list returns to the same rows.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The three repeat items act only with a playlist. Without one, the parent receives
            // them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    processed = false;  // let parent class handle the item
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    processed = false;  // let parent class handle the item
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    processed = false;  // let parent class handle the item
                }
                break;
            }

            // Text priority: the service's now-playing text plus the shareable uri of its item,
            // then describeTrack of the selected track, then the station name. Example: "X"
            // playing with uri "u" gives listening_to("X") followed by " u".
            case R.id.share: {
                // Share the currently playing track
                String trackDegree = "";

                // The no_track placeholder is never shared as a title.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String stationName = audioService.getNowPlayingText();

                    if ((stationName != null) && (stationName.length() > 0) && !stationName.equals(getString(R.string.no_track))) {
                        trackDegree = getString(R.string.listening_to, stationName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (trackDegree.length() > 0) {
                            trackDegree = trackDegree + " ";
                        }

                        trackDegree = trackDegree + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when no track is loaded but the playlist has a selected index.
                    trackDegree = describeTrack(playlist.getCurrentItem());
                }

                // The station name is the last fallback, so the shared text is never empty.
                if (trackDegree.length() == 0) {
                    trackDegree = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDegree);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                processed = false;  // the parent class also sees the item
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                processed = false;  // the parent class also sees the item
                break;
            }

            case R.id.stop: {
                // Stop music playback.
                if (audioService != null) {
                    Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudio);
                }
                break;
            }

            default: {
                processed = false;  // let parent class handle the item
                break;
            }
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * The list position is saved on every pause, so restoreListState finds it after a return or a
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Runs before each show of a managed dialog. For dialog 2 it fills the rows, and for dialog 3
     * it starts the info lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Rows are filled only while the info is meant to be shown and its view has been
                // inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    // Each optional field follows one pattern: heading, divider line and text are
                    // shown together for a non-empty value, and all three are set to GONE
                    // otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. Only the description row restores scrollY.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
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

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Each prepare of dialog 3 starts one lookup for pendingTrack. The result comes back
            // through showTrackInfo, which swaps dialog 3 for dialog 2.
            case 3: {
                final AudioItem item = pendingTrack;

                if (item != null) {
                    // Live streams are queried for server metadata. Files and assets are read for
                    // tags.
                    if (item.type.isLiveStream()) {
                        // Get live stream info
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoListener callback = new StreamInfoListener() {
                                @Override
                                public void infoReady(StreamMetadata metadata) {
                                    // An empty result records the uri, so the next request for
                                    // this stream skips the network.
                                    if (metadata == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task is kept in trackInfoTask, so canceling dialog 3 or
                            // destroying the screen can cancel it.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;

                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            streamTask.execute(urls);
                        } else {
                            // No sense trying the same URL twice
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Get track info from an asset or from a file on a server
                        pendingTrack = item;
                        UrlInfoListener callback = new UrlInfoListener() {
                            @Override
                            public void infoReady(AudioTags tags) {
                                new TrackInfoLoadedCallback(Radio97269.this, item).onTrackInfo(tags);
                            }
                        };

                        // Files on a server are read from their uri. Assets are opened from the
                        // APK, relative to the playlist's folder.
                        if (!item.isAsset()) {
                            // Get info for Internet file
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;

                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            urlTask.execute(urls);
                        } else {
                            // Get info for asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                // Open the file from the assets
                                String fileName = item.uri;
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". An
                                // empty or null folder opens "a.mp3".
                                String folderName = (playlist != null) ? playlist.folder : null;

                                if ((folderName != null) && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                AssetFileDescriptor[] fileDescriptors = new AssetFileDescriptor[1];
                                fileDescriptors[0] = fileDescriptor;
                                assetTask.execute(fileDescriptors);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the lookup ends with empty metadata, so dialog 3 is
                                // still replaced by dialog 2.
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // Without a pending track there is nothing to fetch. The spinner is removed
                    // through a posted call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back to the screen refreshes ads and picks the playlist up again from the manager's
     * stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97269_PlaylistManager.readStatus(this);

            // EXPANDED means expanded but not saved, so the expansion runs again. SAVED reloads
            // the file if it is at most one day old. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist is expanded but unsaved.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist is saved.
                schedulePlaylistLoad(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back. The keys must stay in step with it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup runs. Its presence makes the recreated screen load the
        // playlist with a max age of 0.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is open. Otherwise no key is written,
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service at most once, registers the receivers and refreshes the controls in case
     * playback changed while the screen was hidden.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player preference is read again each time, so a change made elsewhere applies on
        // return.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first is still connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent simpleIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this,
                    AudioService.class);
            simpleIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

            // onServiceConnected synchronizes with the audio service once bound.
            bindService(simpleIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcast from audio service.
        if (audioReceiver == null) {
            // Each receiver is created only if it was not already registered, and onStop sets it
            // back to null after unregistering.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for broadcast from playlist manager.
        if (playlistReceiver == null) {
            // These five actions match the branches handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update with playing status, in case things got changed while out of sight.
        updatePlaybackUi();
    }

    /**
     * Releases everything onStart acquired and saves the playlist when the manager is idle.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A busy manager will save on its own, for example expandPlaylist with
        // SAVE_AFTER_EXPANDING, so saving here is skipped.
        if (playlistExpandable && !Radio97269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is unbound too, because bindService already registered the
        // connection.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // The view references are dropped and the posted updates removed, so no update loop
        // outlives the visible screen.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A toolbar colour of -1 leaves the control bar's background unchanged. The status colour is
     * passed on, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the parent method.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of each playlist track in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the main thread. With a service, it syncs each track's cache flag and playing
         * state. Without one, it syncs only the flags. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Without both a playlist and a cache service, nothing is checked and false is
            // returned.
            if ((playlist == null) || (cacheService == null)) {
                if (playlist != null) {
                    AudioCacheService cachey = cacheService;
                }
            } else {
                boolean storageAvailable = NetworkState.isAvailable();
                boolean connected = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;

                    // Tracks of another playlist are compared against an empty item, so none of
                    // them counts as current.
                    if (samePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = playlist.size();

                    // isCancelled is checked before each track, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackUri);

                                // A pinned track whose file is gone is unpinned. A downloaded but
                                // unpinned track is pinned when its file exists and reset to NONE
                                // when it does not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        // The pinned track is no longer in the cache, so unpin it
                                        cacheService.setFlag(trackUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setFlag(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued tracks start downloading once downloads are allowed. Live
                                // streams and non-downloadable items stay queued.
                                if (connected && (itemState == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading queued tracks.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // This track is no longer the one being played.
                                    cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current one is set back to STOPPED.
                                    cacheChanged = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && isCurrentItem) {
                                AudioCacheService cachey;
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cachey = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cachey = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    cachey = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cachey.setState(trackUri, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned flags are synced. Playing states are left
                    // alone.
                    int trackCount = playlist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;

                            if (cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackUri);

                                // A pinned track whose file still exists needs no change. continue
                                // skips the change flag.
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    // The pinned track is no longer in the cache, so unpin it
                                    cacheService.setFlag(trackUri, false);
                                } else {
                                    // Unpinned tracks other than DOWNLOADED need no change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setFlag(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag is autoboxed to Boolean and read back by onPostExecute on the main thread.
            return cacheChanged;
        }

        /**
         * A cancelled run skips onPostExecute, so the list is not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the run finished uncancelled, changed something and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean cacheChanged = (Boolean) object;

            if (!isCancelled() && cacheChanged && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
