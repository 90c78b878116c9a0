/*
 * Radio screen that builds or loads one station playlist, lists it in a RecyclerView, and drives
 * playback through a bound AudioService. The play/pause buttons, title, time text and seek bar
 * follow local broadcasts from that service, which are acted on only while the service holds this
 * screen's playlist. Loading, expanding and saving the playlist are sent as service intents to
 * Radio97270_PlaylistManager; its PLAYLIST_* broadcasts swap in the result and pass it to the
 * audio service when that service has no playlist or the same one. onStart binds the audio service
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * broadcast handling happens between those two calls. Context-menu rows set ringtones after
 * storage and write-settings grants, manage cache downloads, and fetch track info in background
 * tasks whose results fill a dialog through the handler.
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
 * Radio station activity.
 */
public class Radio97270 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //**************************************************************************
    // Private Constants
    //**************************************************************************

    /**
     * Update progress this often while playing (milliseconds).
     */
    private static final int UPDATE_PLAYBACK_MILLISECS = 1000;

    /**
     * Permission request for setting the ringtone.
     */
    private static final int SET_RINGTONE_REQUEST = 1;

    /**
     * Permission request for setting the notification sound.
     */
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;

    /**
     * Permission request for setting the alarm sound.
     */
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to resume the stored ringtone request. It is kept apart from the
     * values 1 to 3, which onRequestPermissionsResult uses as storage-permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Track info dialog id.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Track info progress dialog id.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    //**************************************************************************
    // Private Variables
    //**************************************************************************

    private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();

    private static boolean enabled = true;

    /**
     * Created and registered in onStart and unregistered and nulled in onStop. A null value is
     * what makes the next onStart register a fresh receiver, so the field must be cleared whenever
     * the receiver is unregistered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Listens for the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts.
     * It follows the same register-in-onStart, clear-in-onStop rule as the audio receiver, so
     * playlist results that arrive while the activity is stopped are not delivered here.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions with the same
     * onStart/onStop lifetime as the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True if the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Track number to autoplay on if onCreate(). -1 to disable autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * When non-null, this toast queue is used to show Toast messages.
     */
    private Toast toast = null;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Stop button.
     */
    private ImageButton stopButton;

    /**
     * Seek bar for the playing track.
     */
    private SeekBar seekBar;

    /**
     * Text view that shows the title of the current track.
     */
    private TextView trackTitleView;

    /**
     * Text view that shows the time into the current track.
     */
    private TextView timeCurrentView;

    /**
     * Blink controller; toggles the time text while paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is fetched lazily by setTimeText, so until the first time text has
            // been written the blink runnable does nothing at all.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it has been applied, so it names the visibility for
                // the next run. Starting from false, the first run hides the text and sets the
                // flag to true, and the second run shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Toolbar background color.
     */
    private int toolbarColor;

    /**
     * Boolean that indicates whether we are currently connected to the audio playback service.
     */
    private boolean audioBound;

    /**
     * Cache service.
     */
    private AudioCacheService cacheService;

    /**
     * Boolean that indicates whether we are currently connected to the cache service.
     */
    private boolean cacheBound;

    /**
     * Boolean that indicates whether we are in the process of binding to the audio service.
     */
    private boolean audioBinding;

    /**
     * Current playlist.
     */
    private Playlist playlist;

    /**
     * Reference to the Audio Service object.
     */
    private AudioService audioService;

    /**
     * Task that updates the cache to match the current playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cache service session.
     */
    private CacheSession cacheSession;

    /**
     * Requested ringtone type.
     */
    private int pendingRingtoneType = -1;

    /**
     * Requested item index.
     */
    private int pendingItemIndex = -1;

    /**
     * Scroll position for track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Current track info list.
     */
    String trackInfoTitle;
    /**
     * These strings, together with trackInfoTitle, are the values onPrepareDialog writes into the
     * info dialog. A null or empty value hides that field's heading, divider and text. They are
     * saved and restored through the instance bundle, so a recreated dialog shows the same values.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream status lines built by showTrackInfo for live streams. File and asset paths
     * set it to an empty string, which hides its section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * When non-null, track info is being obtained for this item.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Task for obtaining track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL for which no stream info should be requested again.
     */
    volatile String lastBadHtml;

    /**
     * Track info dialog view.
     */
    private View trackInfoView;

    /**
     * Will be true while track info is shown.
     */
    boolean showingTrackInfo;

    /**
     * Status text (track title, buffering, playing, paused, error message).
     */
    private String statusText;

    /**
     * Station id.
     */
    int stationId = -1;

    /**
     * Player type from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handler object.
     */
    private final Handler handler = new Handler();

    /**
     * Recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * Recycler view layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Options menu item for refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Refresh menu item will show progress when it becomes available if TRUE.
     */
    private boolean progressPending;

    /**
     * True if the refresh action item is needed (i.e. playlist is expandable).
     */
    private boolean needRefreshAction;

    /**
     * True while the instance is being retained for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * True if playback should start when the playlist is ready.
     */
    private boolean startPlaybackOnReady;

    /**
     * Default text color.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Accent color.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * True if the Ringtone action is enabled.
     */
    private boolean ringtoneEnabled = false;

    /**
     * True if the Notification action is enabled.
     */
    private boolean notificationEnabled = false;

    /**
     * True if the Alarm action is enabled.
     */
    private boolean alarmEnabled = false;

    /**
     * True the Share action is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * True the Share action is visible.
     */
    private boolean shareVisible = true;

    /**
     * True if the blinker is visible, false if not.
     */
    private boolean blinkVisible = false;

    /**
     * Last device (screen) rotation.
     */
    private int lastRotation = -1;

    /**
     * Service connection for audio service component.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established.
         *
         * @param className Class name of the service object.
         * @param service Service binder that may be cast to ServiceBinder.
         */
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. If get() yields null,
            // audioService becomes null and the null checks below skip the playlist sync and the
            // autoplay step.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Set before updateNowPlaying and before any playTrack call below. playTrack checks
            // this flag to decide whether it must bind again, so setting it first keeps autoplay
            // from issuing a second bind.
            audioBound = true;

            // Refreshes the title, time and buttons now that the service can be reached. It does
            // nothing unless the service already holds this activity's playlist.
            updateNowPlaying();

            /* If we're paused, start blinking the time. */
            if ((audioService != null)  && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A paused service at connect time restarts the blinking time text that onStop's
                // teardown left behind, so the paused state reads the same after returning to the
                // screen.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Playlist sync needs both sides. If the playlist is still loading, audioService is
            // set but nothing is synced; the PLAYLIST_LOADED or EXPANDED handler does the hand-off
            // once the list arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                /* Sync the playlists.*/
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance. Both then share one current index and play state, and
                    // the adapter is repointed so rows show the service's progress.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it takes this activity's
                    // list and is then ready for the autoplay step below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // An explicit track from the launch intent wins over the general start-on-ready
                // flag. Both are cleared, so a later reconnect from onStart() does not restart
                // playback. As in refreshList(), playback starts only if the service is stopped, or
                // paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && (
                        !playlist.isSamePlaylist(audioService.getPlaylist())));
                // For example, if the launch intent asked for track 2 and the service is stopped,
                // track 2 plays. If the service is already playing this list, nothing starts, but
                // autoPlayTrack still returns to -1.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnReady = false;
                }
                else if (startPlaybackOnReady) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    startPlaybackOnReady = false;
                }
            }
        }

        /**
         * Called when the connection with the service disconnects.
         *
         * @param className Class name of the service object.
         */
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here. audioService keeps its last reference until
            // onDestroy clears it, so code that checks audioService rather than audioBound still
            // reaches that object.
            audioBound = false;
        }
    };

    /**
     * Service connection for cache service component.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established.
         *
         * @param className Class name of the service object.
         * @param service Service binder that may be cast to ServiceBinder.
         */
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache binder uses the same ServiceBinder type as the audio binder. The cast
            // requires the service to return that type from onBind.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before mergeAndDelete is called with this
            // station's own cache file name, so the merge call runs with the shared file already
            // selected.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97270_cache.dat");
        }

        /**
         * Called when the connection with the service disconnects.
         *
         * @param className Class name of the service object.
         */
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Broadcast receiver for audio broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action, including errors, is ignored while the service plays another playlist.
            // This keeps another screen's playback from changing these controls, the title or the
            // list rows.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            /* Audio state changed. */
            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {

                /* Need to change the play/pause. */
                String state = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared. The title takes the service's now-playing
                    // text, pause is shown, blinking stops, and the seek bar and time go to zero
                    // before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing refreshes the whole now-playing block, which also starts the
                    // one-second progress loop in updateNowPlaying, and stops a blink left over
                    // from a pause.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time. The blink
                    // continues until a Preparing, Playing or Stopped broadcast calls
                    // stopBlinking.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped zeroes the progress, shows play and stops the blink. The title is
                    // then cleared, but only when it holds something other than the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // Keeping the no-track message means a stop after an empty playlist still
                        // explains itself, while a track title or an error message is blanked. For
                        // example, a title of "Song A" becomes an empty string when playback
                        // stops.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list, so each row's play, pause or stop
                // indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            /* Track progress has changed. */
            if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar and the time text, matching
                // what progressRunnable writes on its one-second loop. A missing extra reads as 0.
                int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormatter.format(position));
                return;
            }

            /* Now playing text has changed. */
            if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Non-empty text is replaced by
                // an empty string when the service is stopped and the title already shows
                // something other than no-track, matching the Stopped case, so a title that
                // arrives after a stop does not bring back a stale song name.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            /* Track has changed. */
            if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            /* Error from service. */
            if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // A null message keeps the current title. Otherwise the error replaces it and
                // becomes statusText, so it survives a recreation through onSaveInstanceState.
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

                return;
            }
        }
    }

    /**
     * Broadcast receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for ringtone broadcasts from SetRingtoneService.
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

    /**
     * Broadcast receiver for playlist broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This check runs before the playlist field is replaced, so it compares the
                // service's list with the list being replaced. The service is updated only if it
                // has no playlist or holds that same playlist, which leaves a service playing
                // another station's list untouched.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is carried over from the playlist being replaced, without reading the
                // stored REPEAT_MODE preference.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle is taken from the stored PLAYLIST_MODE preference first, through
                // getShuffleMode. Repeat, as noted above, comes from the outgoing playlist
                // instead.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static last-playlist slot rather
                // than the intent. A null value means nothing is adopted and the current playlist,
                // which may itself be null, stays.
                Playlist savedPlaylist = Radio97270_PlaylistManager.getLastPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the adapter draws the service's current index and
                    // play state from the first frame after the swap.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Writes the adopted playlist back through the manager, now carrying this
                    // screen's repeat and shuffle modes.
                    savePlaylistToManager();

                    // Uses the check taken before the swap. syncPlaylistWithService may already
                    // have passed the playlist to the service, but it returns early without doing
                    // so when the service holds a different list, so this step depends on the
                    // earlier check.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // After the swap the paused state is checked against the new playlist object,
                    // so the time blinks only if the service is paused on this list.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

                return;
            }

            if ("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so the list is built anew. expandPlaylist also
                // shows progress on the refresh action until EXPANDED or an expansion error
                // arrives.
                expandPlaylist();
                return;
            }

            if ("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same pre-swap check as for PLAYLIST_LOADED. No save is sent here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Radio97270_PlaylistManager.getLastPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished whether or not a playlist came back, so the refresh
                // action's progress is collapsed in every case.
                hideRefreshAction();
                return;
            }

            if ("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }

            if ("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                /* Get the status value. This only refers to the playlist file. */
                String statusString = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra names no
                    // PlaylistStatus constant. A missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion failure changes the UI, by stopping the refresh
                        // progress. Load and save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }

        /**
         * Copies the current index and play state from the service playlist into the
         * loaded playlist, then hands the loaded playlist to the service.
         *
         * @param updatedPlaylist Playlist that was loaded.
         */
        private void syncPlaylistWithService(Playlist updatedPlaylist) {
            // Without a service there is no play state to copy. Without a playlist there is
            // nothing to hand over, so both cases return at once.
            if ((audioService == null) || (updatedPlaylist == null)) {
                return;
            }

            /* Save the play state from the service playlist into the UI playlist. */
            Playlist serviceLastPlaylist = audioService.getPlaylist();
            // With no service playlist there is no index or state to copy, and the loaded playlist
            // is simply given to the service below.
            if (serviceLastPlaylist != null) {
                Playlist.checkInitialized();
                // When isIdentical reports that the service playlist matches the activity's
                // current one, the index copy is skipped and only the play state is carried over.
                if (!(serviceLastPlaylist.isIdentical(playlist))) {
                    // A service list that is not the same playlist as the loaded one is left
                    // alone. The method returns without handing the loaded playlist to the
                    // service.
                    if (!serviceLastPlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }

                    /* Get the item that's being played in the service.*/
                    int serviceIndex = serviceLastPlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.isSame(serviceLastPlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = updatedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }

                    /* Select the item so the time can be seen/updated. */
                    if (updatedPlaylist.isValidIndex(serviceIndex)) {
                        updatedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The play state is copied even when the index was not, so rows can show playing
                // or paused for the service's item.
                updatedPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        // The up arrow to the parent screen is offered only when the material theme check passes
        // for this activity.
        return materialChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97270_activity_title);
    }

    /**
     * The override has an empty body and does not call super, so the base activity's handling of
     * this hint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Called once when the activity is first created.
     *
     * @param savedInstanceState If non-null, this activity is being re-initialized after previously
     * being shut down, or because its screen rotation
     * changed, and this Bundle contains the data it most
     * recently supplied in onSaveInstanceState. Note:
     * Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Store the broadcast manager instance */
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97270_activity_title);

        // The control bar comes from a ViewStub inflated with radio_controls. setInflatedId(NO_ID)
        // keeps the id given in the inflated layout instead of replacing it with the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /* Obtain view references. */
        if (playButton == null) {
            // Each button is looked up only if it is not cached yet. updatePlayControls repeats
            // the same lazy lookup, so either method can be the first to fetch a button.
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

        /* Setup the recycler view. */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change the list view's
        // own size, so those changes need not re-measure the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startedFromNotification = false;
        boolean gettingTrackInfo = false;

        /* Make sure we're pointing to the right station. */
        if (stationId == -1) {
            // stationId starts at -1 on every new instance, so onCreate takes the default station
            // id each time. That id is used later only to name the station in share texts.
            stationId = StationInfo.getDefaultStationId(this);
        }

        /* Restore other saved state. */
        if (savedInstanceState != null) {
            // Track-info state is restored so a dialog that was open, or a fetch that was running,
            // can be continued after a rotation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a fetch was running when the state was saved.
            // gettingTrackInfo then forces the playlist load delay below to zero.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and updateNowPlaying
            // or a broadcast replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored as saved. The else branch further down recomputes the
            // expandable flags only on a fresh start, so a recreation keeps these values.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* If we were launched with a track to play, start playback when the playlist loads. */
        Intent appIntent = getIntent();
        if (appIntent != null) {
            // -1 disables autoplay; a recreation gets -1, so a rotation does not replay the track.
            // The fromNotification flag suppresses the start-on-ready rule below.
            autoPlayTrack = (savedInstanceState == null) ? appIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            // fromNotification is read from the same launch intent and feeds the start-on-ready
            // rule that follows.
            startedFromNotification = appIntent.getBooleanExtra("fromNotification", false);
        }

        /* Do autoplay on a fresh launch (not recreated), but not from a notification. */
        startPlaybackOnReady = ((savedInstanceState == null) && !startedFromNotification);

        /* Load or build the playlist unless the playlist manager is already busy with it. */
        if (!Radio97270_PlaylistManager.isLoadingOrExpanding(this)) {

            // isExpandable looks at the track types and files arrays. An expandable list is loaded
            // or expanded through the manager service, while a plain list is built right here on
            // the main thread.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97270_track_types, R
                .array.Radio97270_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean longDelay = !showingTrackInfo && !gettingTrackInfo;
                // The delay is the maximum age given to the LOAD intent. On a normal launch it is
                // 86,400,000 ms, which is 24 hours. It is 0 when track info is being shown or
                // fetched.
                startPlaylistLoad(longDelay ? 86400000L : 0L);
            }
            else {

                /* Build the playlist directly. */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Uses the same url, source, modes and id as expandPlaylist, so a list built here
                // and one built by the manager match when isSamePlaylist compares them.
                expander.url = "Radio97270/radio_playlist_468636_504518_97270";
                expander = expander.addTracks(this,
                    R.array.Radio97270_track_files,
                    R.array.Radio97270_track_titles,
                    R.array.Radio97270_track_descriptions,
                    R.array.Radio97270_track_types);

                // The id is the activity class name, and the same value is sent as the PLAYLIST_ID
                // extra when a download is queued with autoplay.
                expander.source =  Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                // Repeat starts OFF for a directly built list, while shuffle follows the stored
                // preference through getShuffleMode.
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();


                playlist = expander.build();
                // refreshList installs the adapter now. Its autoplay branch needs a bound service,
                // which does not exist yet during onCreate, so the first autoplay happens in
                // onServiceConnected.
                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding, so no new request is sent. The playlist
            // stays null until a PLAYLIST_* broadcast arrives after onStart registers the
            // receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97270_track_types, R
                    .array.Radio97270_track_files);
                // Recomputed only on a fresh start. A recreation keeps the expandable and refresh
                // flags restored from the bundle.
                needRefreshAction = playlistExpandable;
            }

            if (Radio97270_PlaylistManager.isExpanding(this)) {
                // Shows progress on the refresh action, or sets progressPending so
                // onCreateOptionsMenu shows it once the menu exists.
                showRefreshAction();
            }
        }

        /* Volume keys control the music stream. */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Load Ads */
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        /* Get the initial screen rotation. */
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_* values. lastRotation stays -1 if
            // no display is available.
            lastRotation = display.getRotation();
        }

        /* Apply default color. */
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        /* Bind to the audio service. */
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts only once. audioBinding stays set until onStop, so a second onStart
        // before the connection arrives does not bind twice.
        if ((!audioBound) && (!audioBinding)) {
            audioBinding = true;

            Intent audioIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null,
                this, AudioService.class);

            audioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
            // then syncs the playlist and performs any pending autoplay.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register a broadcast receiver to respond to state changes from the audio service. */
        if (audioServiceReceiver == null) {
            // The filter lists all five actions that AudioServiceReceiver handles. An action
            // missing here would never reach the receiver, even though onReceive has a branch for
            // it.
            IntentFilter audioFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Despite its variable name, this filter lists the playlist manager's five actions for
            // PlaylistManagerReceiver, not ringtone actions.
            IntentFilter ringtoneFilter = new IntentFilter("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneFilter.addAction("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneFilter.addAction("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneFilter.addAction("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneFilter.addAction("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.broadcast.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, ringtoneFilter);
            }
        }

        /* Update the UI. */
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row together with the play state and current track in
        // this activity's private preferences. This runs each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration-change retain. onPause clears the flag, so it stays true only from
        // this call until the next pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        /* If needed, start a service to save the loaded playlist. */
        if (playlistExpandable && (!Radio97270_PlaylistManager.isSavingOrExpanding(this))) {
            // Only expandable playlists are saved, and no save is started while the manager is
            // already saving or expanding.
            savePlaylistToManager();
        }

        /* If the cache sync task if running stop it. */
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread. doInBackground also checks
            // isCancelled once per item, so the sync loop ends early either way.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Release references to the audio service. */
        if (audioBound || audioBinding) {
            // unbindService is also called while the bind is still pending, because bindService
            // was already issued. Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        /* Stop listening for broadcasts from the audio service. */
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled together, which is what lets onStart register
            // fresh ones on the next start.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        /* Stop listening for broadcasts from the ringtone service. */
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        /* Stop listening for broadcasts from the playlist manager. */
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /* Stop the progress loop; onServiceConnected() starts it again on the next start. */
        if (timeCurrentView != null) {
            // The progress runnable may be posted on either view, depending on which one
            // progressRunnable found, so it is removed from both.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        /* Clear references to views. */
        trackTitleView = null;
        // seekBar and trackTitleView are fetched again by findViewById the next time resetProgress
        // or setTrackTitle needs them. timeCurrentView keeps its reference.
        seekBar = null;

        /* Hide the refresh action item. */
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        /* Save track info status. */
        if (pendingTrackInfoItem != null) {
            // Stored only while a fetch is pending. A missing key reads back as null in onCreate,
            // which means no fetch was running.
            saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so that onPrepareDialog can post a
        // scrollTo back to it after the recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast );
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        // progressPending is saved so that a refresh in progress is still shown on the menu after
        // a rotation.
        saveState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText carries the last title, error or empty string across recreation, and onCreate
        // shows it again before the service connects.
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager's status when the activity comes back into
        // view. EXPANDED rebuilds the list through expandPlaylist, and SAVED reloads the saved
        // file with the 24-hour maximum age. Any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio97270_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running track-info task is cancelled and both fetch fields are cleared before
        // super.onDestroy, so nothing in this instance is left waiting on a fetch.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // The service reference is dropped here. The binding itself was already released in
        // onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same content layout when the base activity reports a
        // delayed load.
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing visible the share item is pinned to the toolbar with its icon. Otherwise it
        // is removed from the inflated menu.
        if (shareVisible) {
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

        if (needRefreshAction) {
            // refreshMenuItem is captured only when a refresh action is needed. If progress was
            // asked for before the menu existed, progressPending replays it now.
            refreshMenuItem = menu.findItem(R.id.refresh);
             if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            // A null refreshMenuItem makes showRefreshAction fall back to setting progressPending
            // and makes hideRefreshAction only clear it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        /* Use this method to set the visible and enabled state of menu items before
         * they are displayed. */
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:

                /* Stop the playing track. */
                if (audioService != null) {
                    // Stop is sent as a service intent using the service's own stop action, the
                    // same path the stop button takes in onClick.
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.repeat_mode_off:

                /* Playback stops after the last track. */
                if (playlist != null) {
                    // Each repeat item passes a null message, so no toast is shown. Without a
                    // playlist the item is not marked handled and falls through to super.
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                /* Playlist is automatically repeated starting from track 1. */
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                /* Repeat the current track. */
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items are applied but handled stays false, so the base activity's
                // onOptionsItemSelected also receives these items.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:

                /* There is no current track to jump to. */
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                /* Refresh the current playlist. */
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:

                /* Share currently listening event. */

                /* The most recently played track. */
                String status = "";
                // The share text is chosen in order. First comes the service's loaded track: its
                // now-playing title unless that is the no-track text, followed by a shareable URI.
                // Next comes this playlist's current item. Last comes the station name.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (
                            !trackTitle.equals(getString(R.string
                        .no_track)))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        // A space separates the title from the URI only when there is a title. A
                        // track with no usable title shares just its URI.
                        if (status.length() > 0) {
                            status += " ";
                        }
                         status += audioItem.uri;
                    }
                }

                /* The playlist's last played track. */
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // getListeningTo builds a title with artist, album and year, and returns an
                    // empty string for an item with neither title nor URI, which leads to the
                    // fallback below.
                    status = getListeningTo(playlist.getCurrentItem());
                }

                /* Nothing has been played. */
                if (status.length() == 0) {
                    // An empty status after both steps becomes "listening to" with the station
                    // name, so the share intent always carries some text.
                    status = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);

                // Hands the text to whichever app handles ACTION_SEND for text/plain.
                startActivity(sendIntent);

                handled = true;
                break;

            default:
                break;
        }

        /* If we didn't handle it, let super() try. */
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean refreshAdapter = false;

        // The menu item id is the playlist row index, as set by the context menu builder below.
        // The group id picks the action.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Groups 1 to 4 and 6 match the entries the context menu builder adds. Groups 11 to 19
        // handle download, play, pause, stop, progress-reset and delete requests that arrive with
        // this same index-as-id rule.
        switch (group) {
            case 1:
                // From API 23, changing the system ringtone needs the separate write-settings
                // grant. Without it the settings screen is offered first and the request resumes
                // in onActivityResult. Below 23 the storage check runs directly.
                if (ringtoneEnabled) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (canWriteSettings()) {
                            // The group number doubles as the request type: 1 equals
                            // SET_RINGTONE_REQUEST, 2 equals SET_NOTIFICATION_SOUND_REQUEST and 3
                            // equals SET_ALARM_SOUND_REQUEST, the same constants
                            // requestRingtoneAction switches on.
                            requestRingtoneAction(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    else {
                        requestRingtoneAction(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    else {
                        requestRingtoneAction(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    else {
                        requestRingtoneAction(3, id);
                    }
                }
                break;
            case 4:
                // Share returns true directly, whether or not sharing is enabled or an item was
                // found. The click is always consumed, and the shared startService step after the
                // switch is not reached.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String status = getListeningTo(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Live streams and items that cannot be downloaded are ignored. Only
                    // downloadable file items get a download with autoplay.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        PendingIntent autoplayIntent = null;

                        /* Request code. */
                        int requestCode = IdGenerator.next();

                        /* Request a download. */
                        Playlist currentPlaylist = playlist;
                        String itemName = audioItem.title;

                        // The PLAY intent names the track index, player type, playlist id, manager
                        // prefix and, when present, the item title. It is wrapped below in a
                        // PendingIntent that is given to the cache service as the autoplay intent.
                        Intent autoplayServiceIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
                            null, this, AudioService.class);

                        autoplayServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", id);
                        autoplayServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            autoplayServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }

                        autoplayServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97270_PlaylistManager.getPrefix());
                        if ((itemName != null) && (!itemName.isEmpty())) {
                            autoplayServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE",
                                itemName);
                        }

                        // A second PendingIntent, built from the manager's LOAD intent for
                        // Radio97270_playlist.json, is attached to the PLAY intent as
                        // PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio97270_PlaylistManager.createLoadIntent(
                            this, "Radio97270_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, a matching existing PendingIntent would otherwise be reused
                        // with its old extras, so fresh codes keep each request's track index and
                        // title.
                        autoplayServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        autoplayIntent = PendingIntent.getService(this, requestCode,
                            autoplayServiceIntent, 0);

                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts AudioCacheService with the same
                            // URI, AUTOPLAY set to true and the autoplay intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true,
                                    autoplayIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                    audioItem.uri);
                                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY",
                                    true);
                                serviceIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(serviceIntent);
                            }

                            /* Analytics values. */
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Without a bound cache service the DOWNLOAD intent is only built here,
                        // and it is started by the startService call after the switch. AUTOPLAY
                        // false separates it from group 11.
                        if (cacheService == null) {
                            intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                        }
                        else cacheService.download(audioItem.uri);
                    }
                }
                break;

            case 13:

                /* Cancel a download. */
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row through playTrack, the same path as a single
                // tap on a row.
                playTrack(id);

                /* Analytics values. */
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                /* Pause the playing track. */
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    }
                }
                break;

            case 17:

                /* Stop the playing track. */
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    }
                }
                break;

            case 18:

                /* Stop the playing track and reset it's progress to zero. */
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        refreshAdapter = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                        refreshAdapter = true;
                    }
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUri(id), 0);
                    refreshAdapter = true;
                }

                if (refreshAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            /* Track info. */
            case 6:
                // The pending item is set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to choose and start the fetch.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(id);
                    if (infoItem != null) {
                        pendingTrackInfoItem = infoItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            /* Delete a track from the cache. */
            case 19:
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem2 = playlist.getItem(id);
                if (audioItem2 != null) {
                    // As with downloads, without a bound cache service a DELETE intent is built
                    // and started after the switch. Otherwise the item is deleted directly.
                    if (cacheService == null) {
                        intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem2.uri);
                    }
                    else cacheService.deleteItem(audioItem2.uri);

                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that built a service intent (12, 16, 17 and 19) start it here. Every handled
        // group then returns true.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 keeps the current control-bar color. The text color is passed on as
        // it is, and -1 there also means the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Applies either the specified color or the theme's default color to the play
     * controls and texts.
     *
     * @param newColor Color returned by the swatch load, or -1 for the theme default.
     */
    private void applyToolbarColor(int newColor) {
        // -1 falls back to the toolbar theme's text color. If the theme attribute is missing,
        // textColor keeps its previous value, which starts as the field's initial color.
        if (newColor == -1) {
            int toolbarThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeResId));
            }
        }
        else {
            textColor = newColor;
        }

        // The accent starts as the text color and is replaced by the theme's accent only when a
        // toolbar theme exists. getAccentColor also receives the text color.
        accentColor = textColor;
        int toolbarThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarThemeResId), textColor);
        }

        /* Apply the color. */
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the text color, so the
            // buttons match the title text.
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(textColor);
        }

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(textColor);
        }

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater layoutInflaterView;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown and onSaveInstanceState can read its scroll offset.
            case TRACK_INFO_DIALOG_ID:
                layoutInflaterView = LayoutInflater.from(this);
                trackInfoView = layoutInflaterView.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo. onSaveInstanceState then
                            // stores false, and onPrepareDialog stops refilling the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // An indeterminate spinner shown while info is fetched. Its message comes from the
                // getting_track_info string.
                ProgressDialog progremChecker = new ProgressDialog(this);
                dialog = progremChecker;

                progremChecker.setMessage(getString(R.string.getting_track_info));
                progremChecker.setIndeterminate(true);
                progremChecker.setOnCancelListener(new DialogInterface
                    .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel stops the fetch, clears the pending item and removes the
                        // dialog, so a later request builds a fresh one. With no task running, the
                        // cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fields are filled only while showingTrackInfo is set. Each path that ends a fetch
            // sets it just before calling showDialog for this id.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView != null) {
                TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id
                    .title_text);
                if (trackInfoTitleText != null) {
                    // A null or empty title shows the no-title string instead, so the dialog
                    // header is never blank.
                    trackInfoTitleText.setText((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(
                        R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when it is
                // non-empty. Otherwise all three are GONE, so no empty section remains. The album,
                // year, stream status and description blocks below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        /* Scroll to where we were. */
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the description text has just changed
                            // and its new height is not laid out yet. Scrolling at once could be
                            // limited by the old height.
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
            return;
        }

        /* Track info progress dialog. */
        if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {

            /* Without an item there is nothing to get, so remove the dialog. */
            AudioItem infoItem = pendingTrackInfoItem;
            // A null item, for example after a cancel cleared it, leaves nothing to fetch.
            // removeDialog is posted rather than called, because this runs while the dialog itself
            // is being prepared.
            if (infoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }

                return;
            }

            /* Start an information task for the live stream. */
            if (infoItem.type.isLiveStream()) {

                /* Only request the stream info if the URL isn't the last bad one. */
                if (isNewBadHtml(pendingTrackInfoItem.uri)) {
                    // The stream is queried only when its URL is not the one last found without
                    // usable metadata. Otherwise the dialog is built from the item alone.
                    final AudioItem taskItem = infoItem;
                    pendingTrackInfoItem = taskItem;
                    StreamInfoListener infoListener = new StreamInfoListener() {

                        /**
                         * Called when stream info has been obtained.
                         *
                         * @param metadata Stream metadata, null if the URL is bad or cannot be shown.
                         */
                        @Override
                        public void infoReady(final StreamMetadata metadata) {

                            /* Remember a URL without usable metadata. */
                            if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                                // Remembering the bad URL means the next request for it skips the
                                // network. A good result clears the stored URL so that other
                                // streams are queried again.
                                lastBadHtml = taskItem.uri;
                            }
                            else {
                                lastBadHtml = null;
                            }
                            showTrackInfo(taskItem, metadata);
                        }
                    };

                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                    trackInfoTask = streamInfoTask;
                    // execute runs the task on the AsyncTask executor. showTrackInfo, called from
                    // the listener, posts all UI work to the handler.
                    streamInfoTask.execute(infoItem.uri);
                }
                else {
                    showTrackInfo(infoItem, StreamMetadata.empty());
                }
            }

            /* Start an information task for the URL's MP3 tag. */
            else if (!infoItem.isAsset()) {
                final AudioItem taskItem1 = infoItem;
                pendingTrackInfoItem = taskItem1;
                UrlInfoListener infoListener1 = new UrlInfoListener() {

                    @Override
                    public void infoReady(final AudioTags tags) {

                        /* Show the track information dialog. */
                        trackInfoTask = null;
                        // Clears the fetch fields first, so a cancel arriving after this point
                        // finds no task and only dismisses the dialog.
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Fields and dialogs are changed inside a posted runnable. The handler
                            // was created with the activity, so the runnable runs on the
                            // activity's main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                    // The stream status field is emptied for file items, which
                                    // hides that section in the dialog.
                                    trackInfoShoutcast = "";
                                    if (tags != null) {
                                        // A non-empty tag title wins, otherwise the playlist title
                                        // is kept. Artist, album and year come only from the tags.
                                        // With no tags all three are empty and their sections are
                                        // hidden.
                                        trackInfoTitle = (tags.title.length() > 0) ? tags.title
                                            : taskItem1.title;
                                        trackInfoArtist = tags.artist;
                                        trackInfoAlbum = tags.album;
                                        trackInfoYear = tags.year;
                                    }
                                    else {
                                        trackInfoTitle = taskItem1.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }

                                    trackInfoDescription = taskItem1.description;
                                    // A new fetch opens the dialog at the top rather than at the
                                    // offset saved for an earlier item.
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener1);
                trackInfoTask = urlInfoTask;
                // The same trackInfoTask field holds whichever task is running, so onDestroy and
                // the progress dialog's cancel can stop any of the three kinds.
                urlInfoTask.execute(pendingTrackInfoItem.uri);
            }

            /* The item is an asset file. */
            else {
                final AudioItem taskItem1 = infoItem;
                pendingTrackInfoItem = taskItem1;
                UrlInfoListener infoListener1 = new UrlInfoListener() {
                    @Override
                    public void infoReady(final AudioTags tags) {

                        /* Show the track information dialog. */
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                    trackInfoShoutcast = "";
                                    if (tags != null) {
                                        trackInfoTitle = (tags.title.length() > 0) ? tags.title
                                            : taskItem1.title;
                                        trackInfoArtist = tags.artist;
                                        trackInfoAlbum = tags.album;
                                        trackInfoYear = tags.year;
                                    }
                                    else {
                                        trackInfoTitle = taskItem1.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }

                                    trackInfoDescription = taskItem1.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                try {
                    AssetFileDescriptor assetFileDescriptor = null;
                    String url = pendingTrackInfoItem.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    // Assets sit under the playlist's folder when it has one. With folder "f" and
                    // uri "a.mp3" the asset path is "f/a.mp3"; with a null or empty folder the uri
                    // itself is the asset path.
                    if ((folder == null) || ("".equals(folder))) {
                        assetFileDescriptor = getAssets().openFd(url);
                    }
                    else {
                        assetFileDescriptor = getAssets().openFd(folder + "/" + url);
                    }
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener1);
                    trackInfoTask = assetInfoTask;
                    assetInfoTask.execute(assetFileDescriptor);
                }

                catch (IOException e) {
                    // An asset that cannot be opened still produces a dialog, using the item's own
                    // title and description with empty tag fields.
                    e.printStackTrace();

                    /* The asset couldn't be opened; show what we know about the item. */
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                trackInfoShoutcast = "";
                                trackInfoTitle = taskItem1.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = taskItem1.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
            }

            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // On return from the write-settings screen, a grant that is now present and a
                // stored request together resume the storage check. Without the grant the stored
                // request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                        requestRingtoneAction(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:

                /* Play the current track.*/
                if (audioService != null) {
                    // The service takes this playlist first, so the TRACK_INDEX in the intent
                    // refers to it. With no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Play always goes through a service intent with the service's play action,
                    // even though the service is bound and reachable here.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", ((playlist != null)
                        ? playlist.getCurrentIndex() : 0));

                    intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    /* Analytics values. */
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:

                /* Pause the current track.*/
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }

                break;

            case R.id.stop:

                /* Stop the current track.*/
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }

                break;

            case R.id.prev:

                /* Go to the previous track.*/
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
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
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:

                /* Go to the next track.*/
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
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
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:

                /* Change shuffle indicator state. */
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Flips between the two shuffle modes based on getShuffleMode, which reads the
                // stored preference first. The toast confirms the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:

                /* Change repeat indicator state. */
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, from
                // ONE_TRACK a tap sets ALL_TRACKS and shows the repeating-all toast. Without a
                // playlist the cycle starts as if the mode were OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;
        }
    }

    /**
     * Starts loading the saved playlist through the playlist manager.
     *
     * @param delay Maximum age of the saved playlist in milliseconds.
     */
    private void startPlaylistLoad(long delay) {
        // The manager loads Radio97270_playlist.json using delay as the maximum age. The playlist
        // receiver adopts the result on PLAYLIST_LOADED and starts an expansion on
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.action.LOAD",
            null, this, Radio97270_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
            "Radio97270_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    /**
     * Initiates a playlist expansion.
     */
    private void expandPlaylist() {
        // Builds a playlist with url, source, modes and id but no tracks, and stores it in the
        // manager's last-playlist slot. The four resource array ids are sent so the manager can
        // add the tracks, and SAVE_AFTER_EXPANDING asks it to save the result to the same file.
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio97270_PlaylistManager.class);

        String playlistUrl = "Radio97270/radio_playlist_468636_504518_97270";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = playlistUrl;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // This local variable shadows the playlist field. The activity's own playlist changes only
        // when PLAYLIST_EXPANDED arrives.
        Playlist playlist = expander.build();
        Radio97270_PlaylistManager.setLastPlaylist(playlist);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio97270_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio97270_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
            .Radio97270_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
            .Radio97270_track_types);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
            "Radio97270_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress is shown on the refresh action until EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    /**
     * Saves the playlist using the playlist manager.
     */
    private void savePlaylistToManager() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97270.PlaylistManager.action.SAVE",
            null, this, Radio97270_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
            "Radio97270_playlist.json");
        // The SAVE intent carries only the file name. The playlist reaches the manager through its
        // static last-playlist slot, which is set just before the intent is started.
        Radio97270_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener. Later calls only hand it the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio97270));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, so a reload or expansion keeps the
        // user's place in the list.
        restoreListPosition();

        // Autoplay runs here only once the service is bound; otherwise onServiceConnected does it.
        // An explicit autoPlayTrack wins, while start-on-ready plays track 0. Playback starts only
        // if the service is stopped, or is paused on another playlist.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (
                        !serviceHasPlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (startPlaybackOnReady) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (
                        !serviceHasPlaylist))) {
                    playTrack(0);
                }
            }
            else return;

            // Reached after either branch, so start-on-ready is also cleared when autoPlayTrack
            // was used. With neither one pending, the method returns above without touching the
            // flag.
            startPlaybackOnReady = false;
        }
    }


    //***********************************************************************
    // Private Methods (general)
    //***********************************************************************

    /**
     * Begins playback on the specified track.
     *
     * @param index Index of track to play.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist first, so the adapter, the service and the state
            // saved in onPause agree on the current track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter. A null item or an unbound service makes the call end
        // after setting the index.
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);

            startService(intent);

            /* Reset stored title view reference to force it to be re-fetched. */
            trackTitleView = null;

            // Clearing trackTitleView just above makes updateNowPlaying write the now-playing
            // title, since it sets the title only when that field is null. If the service is not
            // bound, the PLAY intent is also used to bind, and onServiceConnected refreshes the UI
            // later.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {

                /* If the service is already bound, update the now playing text and button states. */
                updateNowPlaying();
            }

        }
    }

    /**
     * Updates the player track title.
     *
     * @param title Title to set.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing. It carries the title into
        // onSaveInstanceState and is compared in the Stopped and now-playing handlers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the time text view.
     *
     * @param timeString Time to set, can be null.
     */
    private void setTimeText(String timeString) {
        // Lazily fetches the time view. The blink runnable and stopBlinking depend on this field
        // being set here first.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Updates playback status.
     */
    private void updateNowPlaying() {
        // Nothing changes unless the service is bound and holds this playlist. Another screen's
        // playback leaves these controls alone.
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.isTrackLoaded()) {

                /* If the title is not yet set, set it to now playing. */
                if (trackTitleView == null) {
                    // The title is written only when trackTitleView is null, which happens after
                    // onStop or playTrack clears it. Otherwise title changes arrive by broadcast.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentSeconds = audioService.getPosition();

                // A position of -1 means none is known yet and shows 0:00. Any other value goes
                // through TimeFormatter.
                if (currentSeconds != -1) {
                    setTimeText(TimeFormatter.format(currentSeconds));
                }
                else {
                    setTimeText("0:00");
                }

                /* If playing, start an update runnable. */
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the progress loop, which updates every UPDATE_PLAYBACK_MILLISECS
                        // (1000 ms). An earlier post is removed first, so only one loop runs.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, UPDATE_PLAYBACK_MILLISECS);
                    }
                }
            }
            else setTimeText("0:00");
            // The buttons follow isPlaying even when no track is loaded, so a stopped service
            // shows play.
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Updates the play and pause visibility and states.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Pause is shown and play hidden only while playing on this playlist. In every other case
        // play is shown and pause hidden, and the stop button is never changed here.
        boolean isPlayingPlaylist = isPlaying && isPlayingThisPlaylist();

        /* Play button. */
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else playButton.setVisibility(View.VISIBLE);
        }

        /* Pause button. */
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and leaves the time text visible.
     */
    private void stopBlinking() {
        // Both the controller and the time view must exist for anything to stop. The text is made
        // visible so a blink does not leave it hidden.
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the time text to zero.
     */
    private void resetProgress() {
        // The seek bar is fetched lazily because onStop clears it. The time goes to 0:00 even when
        // no seek bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Fills the track info from the stream metadata and shows the track info dialog.
     */
    void showTrackInfo(AudioItem infoItem, final StreamMetadata metadata) {

        /* The info task is done. */
        trackInfoTask = null;
        // The fetch fields are cleared on the calling thread, so a later cancel finds no task. The
        // dialog work is then posted to the handler.
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem taskItem = infoItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    String trackInfoText;
                    String nl = System.getProperty("line.separator");
                    // Metadata is compared with == against StreamMetadata.empty(), the same value
                    // infoReady tests to mark a URL as bad.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // A song title is added under the station title after two line separators.
                        // For example, station "A" with song "S" shows A, a blank line, then S.
                        // With no song only the station title is shown.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (taskItem.title + nl + nl + metadata
                            .getSongTitle()) : taskItem.title;

                        // A status of 0 reads as offline and any other value as online. Current
                        // and unique listeners, peak, maximum and bitrate follow, each on its own
                        // line.
                        trackInfoText = getString((metadata.status != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        trackInfoText += nl;
                        trackInfoText += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoText += nl;
                        trackInfoText += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                        trackInfoText += nl;
                        trackInfoText += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
                        trackInfoText += nl;
                        trackInfoText += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = taskItem.title;
                        trackInfoText = "";
                    }

                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = taskItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(taskItem.uri);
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
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Shows progress on the refresh action, or remembers to do so once it exists.
     */
    private void showRefreshAction() {
        // progressPending records a request made before the menu exists. onCreateOptionsMenu
        // replays it, and onSaveInstanceState keeps it across a recreation.
        progressPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress. hideRefreshAction
            // collapses it again.
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Removes progress from the refresh action.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Sets playlist repeat mode.
     *
     * @param repeatMode Repeat mode.
     * @param message Toast message to show, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat is set on the service, on the local playlist and in the REPEAT_MODE preference.
        // commit() writes the preference before returning.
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
                editor.putString("REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets playlist shuffle mode.
     *
     * @param shuffleMode Shuffle mode.
     * @param message Toast message to show, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffle is set on this playlist and on the service's playlist object, which may be the
        // same object after a sync. It is stored as PLAYLIST_MODE, which getShuffleMode reads
        // first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                    shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Saves the current list position in the shared preferences file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example for an empty list. That is stored as 0.
            int itemViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemViewIndex == -1) {
                itemViewIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemViewIndex);
                    // playerState and currentTrack are stored alongside the scroll position, but
                    // restoreListPosition reads back only listIndex.
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.state.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the list position from a shared preferences file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing has been saved, so a first run starts at the top.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Returns the AudioActivity preferences file.
     *
     * @return Preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        // A named preferences file, unlike the list position, which uses this activity's own
        // getPreferences file. REPEAT_MODE and PLAYLIST_MODE live here.
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode.
     *
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The order is the stored preference, then the current playlist, then the service, then
        // SEQUENTIAL. valueOf throws if the stored name is no ShuffleMode constant.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Returns the event name for tracking.
     *
     * @return Event name.
     */
    private static String getEventName() {
        // "Radio" in lower case gives "radio", so the result is radio_event.
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     *
     * @return True if the service has this playlist, false if not.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service is present and isSamePlaylist matches it with this activity's
        // list. A null playlist on either side counts as false.
        if (audioService == null) {
            return false;
        }
        else if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            return true;
        }
        else return false;
    }

    /**
     * Handles a single click event on playlist item.
     *
     * @param index Index of item in playlist.
     */
    @Override
    public final void a(int index) {
        // Negative indexes, such as -1 for a row with no position, are ignored. Any other index
        // plays that row through playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);

        /* Analytics values. */
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Creates a context menu for an item.
     *
     * @param contextMenu Menu to fill with contents.
     */
    @Override
    public final void a(ContextMenu contextMenu, int itemIndex) {

        AudioItem item;

        // Each entry's item id is the row index and its group picks the action, which
        // onContextItemSelected switches on. Track info is added only for a non-null item, and the
        // ringtone entry also needs a phone.
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
            item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string
                    .audio_context_menu_track_info);
            }
            else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

             // Ringtone is offered only when enabled and the device has a phone radio.
             // startSetRingtoneService checks the phone again before setting a ringtone.
             if ((ringtoneEnabled) && (isPhoneAvailable())) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string
                    .audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string
                    .audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string
                    .audio_context_menu_share);
            }
        }
    }

    /**
     * Returns a nicely formatted string for the specified track.
     *
     * @param item Track.
     * @return String indicating what track the user is listing to, or an empty string for a null
     *         item or one with neither title nor URI.
     */
    private String getListeningTo(AudioItem item) {
        String listeningTo = "";
        // A null item gives an empty string, so the caller falls back to the station name.
        if (item == null) {
            return listeningTo;
        }
        else if ((item.title == null) || (item.title.length() <= 0)) {

            /* Show just the URI if there is no track title. */
            if ((item.uri != null) && (item.uri.length() > 0)) {
                listeningTo = item.uri;
            }
            return (listeningTo.length() > 0) ? getString(R.string.listening_to, listeningTo) : "";
        }

        /* Title, artist, album, year. */
        listeningTo = item.title;

        String artistName = item.artist;
        String albumName = item.album;
        String albumYear = item.year;

        boolean haveArtist = ((artistName != null) && (artistName.length() > 0));
        boolean haveAlbum = ((albumName != null) && (albumName.length() > 0));
        boolean haveYear = ((albumYear != null) && (albumYear.length() > 0));

        /* If we have an artist, album or year, add what we have. */
        if ((haveArtist || haveAlbum || haveYear)) {
            // The parts present are joined with ", " inside one pair of parentheses. For example,
            // title T with artist A, no album and year Y gives "T (A, Y)", while an album B alone
            // gives "T (B)".
            listeningTo += " (";
            if (haveArtist) {
                listeningTo += artistName;

                if (haveAlbum) {
                    listeningTo += ", " + albumName;

                    if (haveYear) {
                        listeningTo += ", " + albumYear;
                    }
                }
                else if (haveYear) {
                    listeningTo += ", " + albumYear;
                }
            }
            else if (haveAlbum) {
                listeningTo += albumName;
                if (haveYear) {
                    listeningTo += ", " + albumYear;
                }
            }
            else if (haveYear) {
                listeningTo += albumYear;
            }

            listeningTo += ")";
        }

        /* Append the URI if the item has one to share. */
        if (item.hasShareableUri()) {
            // For example, "T (A)" with a shareable URI u becomes "T (A) u" before it is put into
            // the listening_to format.
            if (listeningTo.length() > 0) {
                listeningTo += " ";
            }

            listeningTo += item.uri;
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Requests the storage permission, setting the request type and item index.
     *
     * @param type Request type: SET_RINGTONE_REQUEST, SET_NOTIFICATION_SOUND_REQUEST or SET_ALARM_SOUND_REQUEST.
     * @param index Item to edit.
     */
    private void requestRingtoneAction(int type, int index) {
        // The type and index are stored first, because the rationale buttons and
        // onRequestPermissionsResult run later and read them from these fields.
        pendingRingtoneType = type;
        pendingItemIndex = index;

        int writeExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest
            .permission.WRITE_EXTERNAL_STORAGE);

        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {

            /* Explain why you need the permission. */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE)) {
                // When Android says a rationale should be shown, the explanation dialog comes
                // first. OK requests the permission with pendingRingtoneType as the request code,
                // and Cancel or a dismiss clears the stored request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97270.this,
                                    new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                /* Cancel. */
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            }

            /* Request the permission. */
            else {

                // The request code is the type, 1 to 3, which onRequestPermissionsResult switches
                // on to pick the kind of sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // With the permission already held, the ringtone service starts at once. For example,
            // type 2 with index 5 sets item 5 as the notification sound, and the stored request is
            // then cleared.
            switch (type) {
                case SET_RINGTONE_REQUEST:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Reports true unless the device reports PHONE_TYPE_NONE. The context menu and
     * startSetRingtoneService use it to refuse ringtones on devices with no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context
            .TELEPHONY_SERVICE);

        /* If telephonyManager doesn't exist, just leave it enabled. */
        return (telephonyManager == null) || (telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the set ringtone service.
     *
     * @param index Item in the collection to set as ringtone.
     * @param type Ringtone type.
     */
    private void startSetRingtoneService(int index, int type) {
        // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and
        // for ringtones a phone. Each failure shows a toast, naming the ringtone type where the
        // message needs it.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio97270.this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem
                        .type.isLiveStream()) {
                    Toast.makeText(Radio97270.this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!isPhoneAvailable() && (
                        type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Radio97270.this, R.string
                        .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type. The folder is sent because asset paths are relative to it, as the
                    // asset track-info path also shows.
                    Intent intent = new Intent(Radio97270.this, SetRingtoneService.class);

                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist
                        .folder);

                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a human-readable name for a ringtone type.
     *
     * @param type Ringtone type.
     * @return Description of the ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        // Callers in this class pass only those three.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                 int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial and nothing is started.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared after every result, granted or not, including request
        // codes passed on to the base class.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;

    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount also reports false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showPermissionDialog(String message, DialogInterface
            .OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument. Back or
        // a tap outside goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request, then offers the system screen for this app's write-settings grant. The
     * result returns through onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen on this app's own entry
                        // rather than on the list of all apps.
                        i.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                        startActivityForResult(i, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so true is returned and the storage
     * check alone applies.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Shows a message in a toast popup.
     *
     * @param message Message to show. If null or length zero, no message is shown.
     */
    private void showToast(String message) {
        // One Toast is reused. A new message replaces the text of the visible toast instead of
        // queuing another one behind it.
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
    //************************************************************************
    // Utility methods
    //************************************************************************

    /**
     * Progress update runnable; re-posts itself only while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without re-posting once the service reference is gone, which ends the loop.
            if (audioService == null) {
                return;
            }

            /* Show the SeekBar position. */
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                // The loop re-posts only while playing. After a pause or stop it ends, and
                // updateNowPlaying starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    final int UPDATE_MS = 1000;
                    seekBar.postDelayed(progressRunnable, UPDATE_MS);
                }
            }

            /* Show on text view only  */
            else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, UPDATE_PLAYBACK_MILLISECS);
                }
            }
        }
    };

    /**
     * Returns true if the URL is not the last one remembered as bad.
     *
     * @param newUrl Url to compare with the one stored.
     * @return True if the URL is non-null and differs from the stored one.
     */
    private boolean isNewBadHtml(String newUrl) {
        // A null URL counts as not new, so the caller skips the stream query and shows the item
        // alone. Example: with a stored bad URL u, passing u gives false and any other URL gives
        // true.
        return ((newUrl != null) && (!newUrl.equals(lastBadHtml)));
    }

    /**
     * Updates the sync state of the cache service in the background.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be set before execute. doInBackground and onPostExecute read every field through
         * it.
         */
        Radio97270 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            // The result reports whether any cache entry changed, and onPostExecute uses it to
            // decide whether to redraw the list.
            boolean isListChanged = false;
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                }
            }
            else if (activity.playlist != null) {

                // Both network flags are read once per run. isAutoDownloadEnabled gates the file
                // checks, and isDownloadOnWifiEnabled gates starting queued downloads.
                boolean isAutoDownloadEnabled = NetworkState.isAvailable();
                boolean isDownloadOnWifiEnabled = NetworkState.isDownloadAllowed();

                /* If the audio service exists, it is using the playlist as a local data source. */
                if (activity.audioService != null) {

                    /* Get currently playing items. */
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService
                        .getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used so that
                    // isSameAs matches no row.
                    AudioItem currentBackgroundItem = isPlayingThisPlaylist ? activity
                        .audioService.getCurrentItem() :
                        AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        // Cancellation is checked once per item, so the cancel(true) in onStop
                        // ends the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        /* Skip if we can't get the item. */
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isBackgroundItem = audioItem.isSameAs(currentBackgroundItem);

                        /* If we have this item in the cache database, check to see if their state needs
                         * update. */
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            /* Check flag on existing downloads. */
                            if (cacheItem.cached) {
                                // The cached flag is cleared when isAutoDownloadEnabled is false,
                                // the file name is empty, or the file is missing. For example, a
                                // cached item whose file was deleted gets setFlag false and causes
                                // a redraw.
                                boolean isMissingFile = (
                                    (!isAutoDownloadEnabled) || (activity.cacheService
                                        == null) || (cacheItem.fileName == null) || (
                                        cacheItem.fileName.length() == 0)) || (!(new File
                                        (activity.cacheService.getItemPath(cacheItem.fileName))
                                        .exists()));

                                /* File no longer exists so clear the flag. */
                                if (isMissingFile) {
                                    activity.cacheService.setFlag(uri, false);
                                    isListChanged = true;
                                }
                            }

                            /* Check state of existing downloads. */
                            else {
                                // A DOWNLOADED item without the flag is flagged if its file
                                // exists, otherwise it is reset to NONE. Either way the list
                                // redraws.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    /* File has been downloaded but flag is not set. */
                                    boolean foundFile = (!((!isAutoDownloadEnabled) ||
                                        (activity.cacheService == null) || (cacheItem.fileName ==
                                        null) || (cacheItem.fileName
                                        .length() == 0)) && (new File(activity
                                        .cacheService.getItemPath(cacheItem
                                            .fileName))
                                        .exists()));

                                    if (foundFile) {
                                        activity.cacheService.setFlag(uri, true);
                                    }

                                    /* File was not there. */
                                    else {

                                        /* Assume it's gone and reset state. */
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    isListChanged = true;
                                }
                            }

                            /* Start downloading any queued items. */
                            CacheItem.CacheState itemState = cacheItem.state;
                            // cacheItem was read before the updates above, so itemState is the
                            // state from the start of this item's pass.
                            if (isDownloadOnWifiEnabled && (itemState == CacheItem.CacheState.QUEUED)) {
                                if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }

                            /* Stop or remove stuck streams. */
                            else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState ==
                                    CacheItem.CacheState
                                        .STREAMING)) {
                                // PLAYING or STREAMING entries that are not the item this playlist
                                // is playing are set to STOPPED.
                                boolean isPlaying = isPlayingThisPlaylist &&
                                    isBackgroundItem;

                                /* Playing in another playlist or no longer in this
                                 * one, so clear state. */
                                if (!isPlaying) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    isListChanged = true;
                                }
                            }

                        }

                        /* Update state. */
                        if (isPlayingThisPlaylist && (isBackgroundItem)) {
                            CacheItem.CacheState itemState;

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing and PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (activity.audioService.isPlaying()) {
                                itemState = ((activity.audioService
                                    .isStreaming()) ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING);
                                activity.cacheService.setState(uri, itemState);
                                isListChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                itemState = CacheItem.CacheState.PAUSED;
                                activity.cacheService.setState(uri, itemState);
                                isListChanged = true;
                            }
                        }
                    }
                }

                /* The audio service isn't running, so we don't need to show the playing state. */
                else {
                    // The same file checks as above, without the queued-download start and the
                    // play-state updates, since no service is present.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        /* Skip if we can't get the item. */
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        /* If we have this item in the cache database, check to see if their state needs
                         * update. */
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            /* Check flag on existing downloads. */
                            if (cacheItem.cached) {
                                boolean isMissingFile = (
                                    (!isAutoDownloadEnabled) || (activity.cacheService
                                        == null) || (cacheItem.fileName == null) || (
                                        cacheItem.fileName.length() == 0)) || (!(new File
                                        (activity.cacheService.getItemPath(cacheItem.fileName))
                                        .exists()));

                                /* File no longer exists so clear the flag. */
                                if (isMissingFile) {
                                    activity.cacheService.setFlag(uri, false);

                                    isListChanged = true;
                                }
                            }

                            /* Check state of existing downloads. */
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    /* File has been downloaded but flag is not set. */
                                    boolean foundFile = (!((!isAutoDownloadEnabled) ||
                                        (activity.cacheService == null) || (cacheItem.fileName ==
                                        null) || (cacheItem.fileName
                                        .length() == 0)) && (new File(activity
                                        .cacheService.getItemPath(cacheItem
                                            .fileName))
                                        .exists()));

                                    if (foundFile) {
                                        activity.cacheService.setFlag(uri, true);
                                    }

                                    /* File was not there. */
                                    else {

                                        /* Assume it's gone and reset state. */
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    isListChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return isListChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg0) {
            Boolean isListChanged = (Boolean)arg0;
            // The list redraws only if the task was not cancelled, something changed, and the list
            // view still exists.
            if ((!isCancelled()) && (isListChanged) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //************************************************************************
}
