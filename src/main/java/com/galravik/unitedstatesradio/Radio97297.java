/*
 * Drives one radio playlist screen: it binds to AudioService to play tracks and listens for the
 * service's local broadcasts to keep the title, time, seek bar and play/pause buttons current. Its
 * Playlist is either built at once from resource arrays or supplied by Radio97297_PlaylistManager,
 * which loads, expands and saves it in the background and answers by broadcast. onStart binds the
 * service and registers the three receivers, and onStop undoes both, so service updates reach the
 * UI only between those calls. Autoplay flags set in onCreate are consumed by whichever of
 * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service. Row
 * context menus lead to track info dialogs, sharing, cache downloads and setting a track as
 * ringtone, notification or alarm sound, the last passing through write-settings and storage
 * permission steps before SetRingtoneService is started.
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
 * Acts as click listener for the play, pause and stop buttons, and as both PlaylistAdapter
 * callbacks: a(int) receives the tapped row's index and a(ContextMenu, int) builds that row's
 * context menu. refreshPlaylistView creates the adapter with this activity passed as its first
 * three arguments.
 */
public class Radio97297 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Stays -1 until onCreate fills it from StationInfo.getDefaultStationId; both share paths use
     * it to name the station when a track yields no text.
     */
    int stationId = -1;
    /**
     * Set by onToolbarSwatchReady only when a real swatch arrives (anything but -1), and used as
     * the background of the music control bar.
     */
    private int swatchColor;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the material theme is enabled.
     */
    private static AndromoActivity.MaterialChecker toolbarParentChecker = new AndromoActivity.MaterialChecker();

    private static boolean enabledByDefault = true;

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and removed in
     * onStop, so they hear only broadcasts sent inside this app's process while the screen is
     * started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown in the RecyclerView. It stays null until onCreate builds a fixed list or the
     * playlist manager broadcasts a loaded or expanded one, and onServiceConnected may swap it for
     * the service's instance when both describe the same playlist, so most callers check it for
     * null first.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when binding completes and cleared only in onDestroy; onServiceDisconnected resets just
     * audioServiceBound, so service calls throughout are gated on this reference being non-null.
     */
    private AudioService audioService;
    /**
     * Bound in onStart, and in playTrack if play is requested before binding finished. On connect
     * it adopts the service, refreshes the now-playing UI, reconciles the two playlists and then
     * runs any pending autoplay, in that order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; the null checks further down cover
            // serviceRef.get() yielding null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;

            // Get the current playback state and update the UI.
            updateNowPlayingUi();
            // A service already paused on this list makes the time text blink, the same signal the
            // receiver gives on a Paused broadcast.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Without a playlist yet (still loading or expanding) nothing is synced here; the
            // autoplay request then waits for refreshPlaylistView, which runs once the list
            // arrives and the service is set.
            if (playlist != null
                    && audioService != null) {

                // Get the current playlist and sync it with the one we're using.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // Playlist is null or empty. Assign our playlist to the service.
                    audioService.setPlaylist(Radio97297.this.playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else if (Radio97297.this.playlist.isSamePlaylist(playlist)) {
                    // These are the same playlist. Reassign.
                    Radio97297.this.playlist = playlist;
                    // The activity now works on the instance the service returned rather than its
                    // own, and the adapter is pointed at it below so the rows show the service's
                    // current index. A service playing another playlist matches neither branch and
                    // keeps its list.
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    // Refresh the view to reflect the playlist we got from the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // If we are automatically starting on a particular track, play it now. Otherwise
                // start from the first track if auto play is pending. As in refreshPlaylistView,
                // it plays only while the service is stopped, or paused on another playlist.
                boolean differentPlaylist = !Radio97297.this.playlist.isSamePlaylist(audioService.getPlaylist());
                // differentPlaylist is read after the sync above, so if the service was just
                // handed this list it is false and a merely paused service is not restarted; only
                // a stopped one plays. A service paused on another station's list, by contrast, is
                // switched to this one.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over the plain autoplay
                    // request. Both flags are cleared whether or not it started, so a later
                    // rebind does not restart playback.
                    if (audioService.isStopped()
                            || audioService.isPaused()
                            && differentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()
                            || audioService.isPaused()
                            && differentPlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives. onStart skips binding while either is true, and onStop unbinds if either
     * is set and clears both, so a bind still in flight is released as well.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is dropped while the service plays another playlist, so that list's
            // state, position and text never appear on this screen.
            if (!isPlayingCurrentPlaylist()) {
                // Don't bother with anything if we're not playing the current playlist.
                return;
            }

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state, found in the extra data.
                final String playerStateString =
                        intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // The extra must be the exact name of a PlaybackState constant; a missing or
                // unknown name makes valueOf throw before the switch is reached.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);

                switch (state) {
                    case Playing:
                        updateNowPlayingUi();

                        // The blinker may have left the time text invisible mid-blink, so stopping
                        // it is paired with forcing the view visible; the Stopped and Preparing
                        // cases do the same.
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A track title is blanked on stop, but the no_track message is left in
                        // place rather than replaced with an empty line.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:

                        // The title comes from the service before playback actually starts, and
                        // the pause button shows at once, so the controls already read as playing
                        // while the stream prepares.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // Invalidate the views for each track so they can update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row lets each one pick up the new playback state, such as which
                // track is marked as playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value feeds both the seek bar progress and
                // TimeFormatter.format, so it shares the bar's unit; a missing extra reads as 0.
                // The time text is updated whether or not the seek bar exists.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track message. Otherwise, when the service is
                // stopped and the title line already shows something other than no_track, the new
                // text is replaced by an empty string, so a stopped player does not pick up a
                // fresh title.
                if (text == null
                        || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // The message goes through setTrackTitle, so it also becomes statusText and is
                // saved and restored with the instance state; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioCacheService cacheService;
    /**
     * On connect it calls selectCache with the shared audio_cache.dat first and only then
     * mergeAndDelete with this screen's own file name. While cacheService is null, the context
     * menu actions start AudioCacheService with intents instead of calling it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97297_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingDialog = null;
        }
    };
    private boolean cacheBound;
    private CacheSession pendingDialog;
    /**
     * Cancelled and cleared in onStop, so its loop ends at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // UI variables.
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; restoreListScroll and saveListState go through it and skip their work
     * while it is null.
     */
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private int toolbarIconColor = 0xDFFFFFFF;  // whiteish
    private int toolbarTint = 0xDFFFFFFF;       // with alpha, based on toolbar color
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; startRefreshSpinner checks it and falls back to startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Mirror of the text last passed to setTrackTitle. It is saved with the instance state and
     * compared with the no_track string to decide whether a stop or stopped-state text update
     * blanks the title.
     */
    private String statusText;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set true only for
     * playlists that can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it later; it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * The item whose track info is being fetched. It is saved in the bundle, and a restored value
     * makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task for pendingItem; the progress dialog's cancel listener and onDestroy
     * cancel it, while showTrackInfo and resetTrackInfo only clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * onPrepareDialog skips the stream lookup for a URI equal to this value and shows empty
     * metadata instead; the value is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Track to start automatically, -1 for none. It is read from the launching intent only on a
     * fresh start, so recreating the activity after rotation does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from a notification; it asks for track 0 to play
     * once playlist and service are both ready, and is cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays describe a list the playlist manager must expand. It steers loading
     * in onCreate and onRestart and saving in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Next visibility the blinker applies to the time text; it flips on each blink.
     */
    private boolean timeBlinkVisible = false;
    private boolean retainingInstance;

    /**
     * pendingTrackIndex and permissionRequestCode together describe one sound request waiting on a
     * permission; both are -1 when none waits. The code is 1, 2 or 3 for ringtone, notification
     * sound or alarm sound, and doubles as the runtime permission request code so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;

    /**
     * These flags decide which context menu entries a(ContextMenu, int) adds and whether
     * onContextItemSelected acts on them; the three sound flags start false, so those entries are
     * not offered by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an always-visible
     * action or removed from the menu.
     */
    private boolean shuffleButtonEnabled = true;

    private View infoView;
    /**
     * The track info fields are filled by showTrackInfo, copied into dialog 2 by onPrepareDialog
     * and saved with the instance state, so the dialog can be shown again with the same content
     * after recreation; trackInfoScrollY keeps the scroll position of its text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Reused by showToast so quick mode changes replace the visible message instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; showTrackInfo and the dialog error paths post their UI work here.
     */
    private final Handler handler = new Handler();

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. resultCode is not consulted; canWriteSettings is checked
     * directly, and on success a stored request moves on to the storage permission step, while on
     * refusal it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && pendingTrackIndex != -1) {
                        setRingtoneAfterPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Play hands the whole list to the service along with its current index; pause and stop send
     * the service's own actions. Previous and next go to the service only when it plays this list,
     * and otherwise just move the local selection without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for index 0.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // We are playing the current list on the service, so send the previous action to it.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Only the highlighted row changes here; nothing starts playing until play is
                    // pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // We are playing the current list on the service, so send the next action to it.
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // The toggle reads the stored mode first (see getPlaylistMode), so it follows the
                // last saved choice even after the playlist object was replaced.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist
                // counts as OFF, so the first press sets ONE_TRACK on the service and in
                // preferences.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void a(int trackIndex) {
        // Negative indexes are ignored, so a tap that reports no row starts nothing.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, and
     * onContextItemSelected reads both back. Group 6 opens track info, 1 sets the ringtone, 2 the
     * notification sound, 3 the alarm sound and 4 shares.
     */
    @Override
    public void a(ContextMenu menu, int trackIndex) {

        if (playlist == null
                || !playlist.isValidIndex(trackIndex)) {
            // Don't do anything if the track item is invalid.
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is offered only when the item exists, since the lookup needs
            // the AudioItem; otherwise a generic header is used.
            menu.add(6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry additionally needs a phone, as judged by hasTelephony.
        if (ringtoneEnabled
                && hasTelephony()) {
            menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        // The item id is the track index placed by a(ContextMenu, int), so -1 means the entry did
        // not come from a track row and goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // Set ringtone.
                if (ringtoneEnabled) {
                    // Setting any of the three sounds first needs the system write-settings
                    // permission. If it is held, setRingtoneAfterPermission continues with the
                    // storage permission; if not, a dialog offers the settings screen and
                    // onActivityResult picks the request up again.
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Set notification sound.
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Set alarm sound.
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share link.
                if (shareEnabled) {
                    // Sharing fails with a toast when there is no playlist or no item at the
                    // index; otherwise the text from buildNowPlayingText is sent, or the
                    // listening_to text with the station name when that text is empty.
                    Intent sendIntent = null;
                    int errorMessage = 0;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String caption = buildNowPlayingText(item);
                            if (caption.length() == 0) {
                                caption = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, caption);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }
                    if (errorMessage != 0) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // showDialog(3) shows the progress dialog, and onPrepareDialog for id 3
                        // then starts the lookup for pendingItem.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 to 19 act on one row's download or playback: download then play, download,
            // cancel, play, pause, stop, rewind and delete. Downloads are only requested for
            // downloadable items that are not live streams.
            case 11:
                // Download the item, then play it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        // A fresh request code per download keeps separate PendingIntents for
                        // different tracks; with flags 0, intents differing only in extras would
                        // otherwise resolve to one PendingIntent carrying the first track's index
                        // and title.
                        int code = IdGenerator.next();
                        Intent audioServiceIntent =
                                new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            audioServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97297_PlaylistManager.getPrefix());
                        if (item.title != null
                                && !item.title.isEmpty()) {
                            audioServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", item.title);
                        }

                        // Besides the track index, the play intent carries the playlist id, the
                        // manager prefix, the title when non-empty, and a PendingIntent that loads
                        // Radio97297_playlist.json, so the request names its playlist and a way to
                        // load it.
                        Intent reloadIntent = Radio97297_PlaylistManager.createLoadIntent(this, "Radio97297_playlist.json");

                        // Use a separate request code for the load intent.
                        audioServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        reloadIntent, 0));

                        // Pending intent that starts playback once the download is done.
                        PendingIntent playItem = PendingIntent.getService(this, code, audioServiceIntent,
                                0);
                        if (playItem != null) {
                            // A bound cache service receives the download and the play
                            // PendingIntent directly; otherwise AudioCacheService is started with
                            // a DOWNLOAD intent whose AUTOPLAY extras carry the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, true, playItem);
                            } else {
                                // Pass the pending intent to AudioCacheService.
                                Intent cacheIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", playItem);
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
            case 12:
                // Download item.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        // Without the bound service the download is requested by starting
                        // AudioCacheService with AUTOPLAY false; with it, download is called
                        // directly.
                        if (cacheService == null) {
                            Intent cacheService =
                                    new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                            cacheService.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(cacheService);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                // Cancel downloading item.
                if (playlist != null
                        && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play track.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop from a row apply only when that row is the current track of the list
            // the service is playing; other rows are ignored.
            case 16:
                // Send the pause action for this track.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop track.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Rewind track.
                boolean needAdapterRefresh = false;
                // Rewinding the row that is playing resets the service position and the cached
                // progress; any other row only has its cached progress set to 0. Both paths need
                // audioService to be non-null, and each redraws the rows.
                if (audioService != null
                        && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        needAdapterRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        needAdapterRefresh = true;
                    }
                    if (needAdapterRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Like download, delete goes through the bound service or falls back to
                        // starting AudioCacheService with a DELETE intent.
                        if (cacheService == null) {
                            Intent lastSyncTimeIntent =
                                    new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            lastSyncTimeIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                            startService(lastSyncTimeIntent);
                        } else {
                            cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the selection as consumed, including when its flag or state
        // check made it do nothing.
        return true;
    }

    /**
     * Builds the controls, restores saved state, then settles where the playlist comes from. If
     * the manager is idle, an expandable list is loaded (and arrives later by broadcast) while a
     * fixed list is built from the resource arrays at once; if the manager is already busy, its
     * coming broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97297_activity_title);

        // The control bar is a ViewStub replaced by radio_controls, and it must be inflated before
        // the play, pause and stop buttons can be found. With View.NO_ID as inflated id, the
        // inflated root keeps its own id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // A button missing from the layout is simply left unwired; later methods look it up again
        // and check for null.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes don't alter its own size, so it
        // can skip relayout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the saved state holds an unfinished track info lookup; it then forces the
        // playlist load below to use a max age of 0.
        boolean tasksCancelled = false;
        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                tasksCancelled = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status text back into the title line.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack; with saved state it is forced to -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new load is started here and the
        // receiver waits for its broadcast.
        if (!Radio97297_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97297_track_types, R.array.Radio97297_track_files);
            if (playlistExpandable) {
                // It can be expanded. Show the refresh action and load the saved playlist.
                needRefreshAction = true;
                // The max age is 0 after an interrupted lookup or while track info was showing,
                // and 86400000 ms otherwise; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                startPlaylistLoad((tasksCancelled || showingTrackInfo ? 0 : 86400000L));
            } else {
                // It is a fixed list. Just use it and don't expand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed list is built synchronously from the four resource arrays, with shuffle
                // from getPlaylistMode, repeat off and this class's name as id, the same url and
                // id expandPlaylist gives an expanded list.
                expander.url = "Radio97297/radio_playlist_468636_504518_97297";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio97297_track_files,
                        R.array.Radio97297_track_titles,
                        R.array.Radio97297_track_descriptions,
                        R.array.Radio97297_track_types);
                tracks.source = Playlist.Source.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh start still needs to know whether the list is
            // expandable; after recreation the restored flags are used as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97297_track_types, R.array.Radio97297_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion starts the spinner; a load in progress does not.
            if (Radio97297_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make it so the volume control buttons work with our audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dialogs are managed by id: 2 is the track info dialog and 3 the progress dialog shown while
     * info is fetched. A created dialog is reused until removeDialog, and onPrepareDialog runs
     * before each show, which is where content is filled and work started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                // Track info dialog.
                infoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // infoView is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer marks the dialog as open.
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
            case 3:
                // Track info loading dialog.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task with interruption, forgets the item and removes the
                // dialog so the next showDialog(3) creates it afresh; with no task stored, the
                // dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
        if (shuffleButtonEnabled) {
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
        // If the refresh spinner was requested before this menu existed, it starts now that
        // refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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

    @Override
    public void onDestroy() {

        // Cancel the pending task in case we were running one.
        if (pendingTask != null) {
            // The lookup is cancelled with interruption and both pending fields cleared; the
            // service itself was already unbound in onStop, and dropping the reference here ends
            // the activity's use of it.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Only the refresh, current-track, stop, share and repeat cases set processed; for the others
     * the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // User wants to refresh the playlist. Save the current list position and
                // re-expand the playlist.
                saveListState();

                // The scroll position is saved first so the rebuilt list can return to it through
                // restoreListScroll.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Configure the service request.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    // Send the request to the player service.
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.share:
                // Initiate a share with the title of the currently playing track and the link URL.
                String currText = "";
                // The share text prefers the service's loaded track: listening_to around its
                // now-playing title unless that is empty or the no_track text, then a space and
                // the URI when shareable. Without a loaded track it uses the local current item,
                // and if all of that is empty, the station name.
                if (audioService != null
                        && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        currText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null
                            && item1.hasShareableUri()) {
                        if (currText.length() > 0) {
                            currText += " ";
                        }
                        currText += item1.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    currText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (currText.length() == 0) {
                    currText = getString(R.string.listening_to,
                            StationInfo.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currText);
                startActivity(sendIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }
        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and current track in preferences before
        // the activity can be stopped or killed.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For id 2 it fills the info view from the track info fields; for
     * id 3 it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Copy the saved track info to the view if we're showing track info.
                if (showingTrackInfo
                        && infoView != null) {
                    // The title always shows, falling back to track_has_no_title. The five
                    // sections after it follow one pattern: heading, divider and text are shown
                    // with the value when it is non-empty, and all three are hidden otherwise.
                    TextView title = (TextView) infoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    title = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoArtist);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    title = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoAlbum);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    title = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoYear);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    title = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoShoutcast);
                            title.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }

                    View descLabel = infoView.findViewById(R.id.description_heading);
                    View descLine = infoView.findViewById(R.id.description_line);
                    title = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descLabel != null) {
                            descLabel.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(trackInfoDescription);
                            title.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll position is applied in a posted runnable, so it
                                // happens after the view has laid out the new description text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descLabel != null) {
                            descLabel.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Start the track metadata task, if there is a track to get metadata from.
                if (pendingItem != null) {
                    // Live streams are queried only when their URI differs from lastBadHtml; a
                    // matching URI goes straight to showTrackInfo with empty metadata. Fixed items
                    // use AssetInfoTask for assets and UrlInfoTask otherwise, and each started
                    // task is stored in pendingTask so cancelling can reach it.
                    AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // Streaming item, need to handle this in a thread.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            Radio97297$15 callback =
                                    new Radio97297$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio97297$16 callback =
                                new Radio97297$16(this, item);

                        // Fixed item. Handle if it is an asset or not.
                        if (item.isAsset()) {
                            // Asset. Retrieve its metadata in a thread.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String filePath = item.uri;
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                if (folderPath != null
                                        && !"".equals(folderPath)) {
                                    // Assets live under the playlist folder when one is set:
                                    // folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
                                    // or empty folder uses the URI as it is.
                                    filePath = folderPath + "/" + filePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ignore) {
                                // If the asset can't be opened, the pending fields are cleared and
                                // the dialog removal and error toast are posted to the handler
                                // rather than run inside this prepare call.
                                ignore.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio97297.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            // URL. Retrieve its metadata in a task.
                            UrlInfoTask task = new UrlInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to get metadata from.
                    if (handler != null) {
                        // With no item the progress dialog is removed through a posted runnable,
                        // again outside the prepare call.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        };
                        handler.post(runnable);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneAfterPermission and map to ringtone,
     * notification and alarm; the first grant result is the storage permission. The pending
     * request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are resumed, by the manager's saved status: EXPANDED runs
        // expandPlaylist again, SAVED loads from file with the same max age onCreate normally
        // uses, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97297_PlaylistManager.readStatus(this);
            // We should resume expanding if we need to be doing this.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem must be Parcelable to go into the bundle; onCreate reads it back under the
        // same key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the dialog is showing; otherwise the last
        // stored trackInfoScrollY is saved.
        if (showingTrackInfo
                && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action, registers the three receivers and shows the current
     * track info. updateNowPlayingUi works with whatever service reference is held; on the first
     * start that is null, and onServiceConnected updates the UI once binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone lets the
            // screen reach it.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the receivers and add actions we're interested in.
        if (audioServiceReceiver == null) {
            // Each receiver is created only while its field is null; onStop nulls the fields after
            // unregistering, so each start registers each receiver once.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Show current track info, if there is one.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds the service and removes the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Radio97297_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel the background sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the audio service.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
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

        // progressUpdater may be queued on either view (updateNowPlayingUi posts it on the time
        // view, the updater reposts on the seek bar), so both queues are cleared.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling these views makes later calls look them up again, and a null trackTitleView also
        // lets updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears startProgressWhenReady.
        stopRefreshSpinner();
    }

    /**
     * audio_main must contain the recycler view, since onCreate uses it without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found; the control bar then keeps its color, but the text color
        // is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Returns the name of the activity, as used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The toolbar's parent is reachable only when the material theme is enabled.
        return toolbarParentChecker.isThemeEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows the current playlist, restores the saved scroll position, then runs autoplay if
     * playlist and service are both ready.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity for its first three arguments;
        // later calls only swap the list, keeping the adapter.
        if (recyclerView.getAdapter() == null) {
            // First open of the list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97297));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // While the service is unset both autoplay flags are left as they are, so
        // onServiceConnected can use them later.
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && differentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed whether or not it started, and control falls
                // through to clear autoPlayPending too; with neither request the early return
                // changes nothing.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && differentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the playlist's current index, hands the list to the service and sends a play intent for
     * that index. The item is taken from the adapter, so the index must be valid for the list it
     * shows; without an item or a service nothing is sent.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the title view makes updateNowPlayingUi fetch the new track's title from
            // the service.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it; the title
            // is then updated once the connection arrives.
            if (!audioServiceBound) {
                // We aren't bound yet, so do it now.
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Hands the manager a playlist built without tracks, carrying only url, source, modes and id,
     * and sends the resource ids of the track arrays with SAVE_AFTER_EXPANDING set and
     * Radio97297_playlist.json as file name. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent playlistIntent =
                new Intent("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio97297_PlaylistManager.class);
        // Expand the playlist using the fixed list of tracks. These might be files or URLs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97297/radio_playlist_468636_504518_97297";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist goes to the manager through a static setter rather than the intent, and it
        // is set before the service is started.
        Radio97297_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97297_track_files);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97297_track_titles);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97297_track_descriptions);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97297_track_types);

        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97297_playlist.json");
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Passes maxAgeMillis as the MAX_AGE_MILLISECS extra; a PLAYLIST_LOADED broadcast delivers the
     * list, and PLAYLIST_NOT_LOADED makes the receiver expand it instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistIntent =
                new Intent("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.action.LOAD",
                        null, this, Radio97297_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97297_playlist.json");
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    private void savePlaylistFile() {
        Intent playlistIntent =
                new Intent("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.action.SAVE",
                        null, this, Radio97297_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97297_playlist.json");

        // Hand the playlist to the manager.
        Radio97297_PlaylistManager.setCurrentPlaylist(playlist);
        // The current list was handed over through the manager's static setter just before this
        // SAVE request starts.
        startService(playlistIntent);
    }

    private SharedPreferences getPlayerPrefs() {
        // One private preferences file holds the shuffle and repeat modes for this player.
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; otherwise the playlist's own mode, then the service's, then
     * SEQUENTIAL. setShuffleMode stores mode.name(), so the stored value parses back; any other
     * string would make valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            // No stored value found. Try to get it from the playlist.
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

    /**
     * Applies the mode to the local list and the service's list (possibly the same object),
     * persists it, and toasts the message if one is given. commit writes before returning, so the
     * next getPlaylistMode sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Repeat mode goes to the service through its setter and to the local list directly,
            // then is stored under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Empty or null messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListScroll() {

        // Restore scroll position.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from saveListState and defaults to 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Get the current scroll position.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // instance with an empty list, and that is stored as 0.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // Save the current state and track.
                    if (playlist != null) {
                        // The playlist's state name and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is set, this screen has a list, and the service's list counts
        // as the same playlist.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Returns the listening_to text around the title, with album, artist and stream info in
        // parentheses and the URI appended for URL items. Title "Song", album "A" and artist "B"
        // give "Song (A, B)". Without a title, the URI alone is used. With neither, the result
        // is an empty string.
        String nowPlayingText = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String albumText = audioItem.album;
                final String artistText = audioItem.artist;
                // The third part in the parentheses comes from the item's year field: no album,
                // artist "B" and year "1999" give "Song (B, 1999)".
                final String shoutcastText = audioItem.year;
                boolean hasAlbumInfo = (albumText != null && albumText.length() > 0);
                boolean hasArtistInfo = (artistText != null && artistText.length() > 0);
                boolean hasShoutcastInfo = (shoutcastText != null && shoutcastText.length() > 0);
                nowPlayingText = trackTitle;
                if (hasAlbumInfo || hasArtistInfo || hasShoutcastInfo) {
                    nowPlayingText += " (";
                    if (hasAlbumInfo) {
                        nowPlayingText += albumText;
                        if (hasArtistInfo) {
                            nowPlayingText += ", " + artistText;
                        }
                        if (hasShoutcastInfo) {
                            nowPlayingText += ", " + shoutcastText;
                        }
                    } else if (hasArtistInfo) {
                        nowPlayingText += artistText;
                        if (hasShoutcastInfo) {
                            nowPlayingText += ", " + shoutcastText;
                        }
                    } else if (hasShoutcastInfo) {
                        nowPlayingText += shoutcastText;
                    }
                    nowPlayingText += ")";
                }
                // A shareable URI is appended after a space, so "Song (A)" becomes "Song (A)"
                // followed by the item's URI.
                if (audioItem.hasShareableUri()) {
                    nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to string; an empty result stays empty so
        // callers can detect it and fall back to the station name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void updateNowPlayingUi() {
        // Refreshes title, time and buttons from the service, but only while it plays this
        // screen's list; otherwise nothing changes.
        if (audioService != null
                && isPlayingCurrentPlaylist()) {
            if (audioService.isTrackLoaded()) {
                // The title is rewritten only when trackTitleView is null, which playTrack and
                // onStop arrange; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known and shows as 0:00.
                setTimeText(currentPosition != -1
                            ? TimeFormatter.format(currentPosition)
                            : "0:00");

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // The track is playing, so keep the time display updated.
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single pending updater, so repeated
                        // calls don't make the time tick several times a second.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing another playlist counts as not playing here, so this screen shows play rather
        // than pause.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshSpinner() {
        // expandActionView shows the refresh item's action view; without the item yet,
        // startProgressWhenReady records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start the spinner once it is.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view can't be found, so the text is still saved with
        // the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 asks for the toolbar theme's text color; if no toolbar theme is set, the previous
        // toolbarIconColor is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
                toolbarIconColor = textColor;
            }
        } else {
            toolbarIconColor = textColor;
        }

        toolbarTint = toolbarIconColor;
        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint starts as the icon color and becomes the theme's accent, with the icon
            // color as fallback, when a toolbar theme exists.
            toolbarTint = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), toolbarIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color with
            // toolbarIconColor.
            playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarIconColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarIconColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Toggles the visibility of the time text on each tick.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The value is applied before it flips, so each tick shows the state the previous
                // tick prepared.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });


    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service is playing, so pausing or
            // stopping ends the loop on its own; with no service it ends too.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A -1 position shows 0:00 in the text.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Playing, reset the callback.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No seek bar, so just display the time in the text view.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Playing, reset the callback.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // false.
        return (manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists from Android M on; earlier versions return true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or a non-empty name; otherwise the file at the
        // service's path for that name must exist.
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    private String getToneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types have names; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setRingtoneAfterPermission(int ringtoneType, int trackIndex) {
        // Second step of setting a sound, reached with write-settings already held. The request is
        // stored first so the dialog callbacks and onRequestPermissionsResult can find it; with
        // storage permission granted the sound is set at once and the request cleared.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says to explain; otherwise the
            // permission is requested directly, and onRequestPermissionsResult finishes the job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode (1, 2 or 3) doubles as the request
                                        // code that onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio97297.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; other values set
            // nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // The request waits in these fields while the user visits the settings screen;
        // onActivityResult for code 50 resumes it or drops it.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by which; dismissing
        // the dialog otherwise goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and a phone when the type is ringtone; each failure shows its own toast.
        // Then SetRingtoneService is started with the item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getToneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getToneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // is refused.
                if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio97297.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Queue the item to be set as audio by a service.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Synchronizes the playlist with the player service and hands it to the service.
     */
    private void syncPlaylistToService(Playlist localPlaylist) {
        // When the service holds a different instance of the same playlist, the now-playing track
        // is located in localPlaylist and made its current index, and the service's state is
        // copied over; then the service is given localPlaylist. A service playing another playlist
        // keeps its list, because the method returns early.
        if (audioService != null
                && localPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();

                // Check if the playlist the service is using is not this one.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the service's
                    // current item; otherwise that item is looked up in localPlaylist, first as an
                    // item and then by URI. If the service says 4 but its current item sits at 6
                    // in the new list, index 6 is chosen.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingTrack = audioService.getCurrentItem();

                        if (nowPlayingTrack != null) {
                            // Try to find the track by item, then by its URI.
                            trackIndex = localPlaylist.indexOf(nowPlayingTrack);
                            if (trackIndex == -1) {
                                trackIndex = localPlaylist.indexOfUri(nowPlayingTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside localPlaylist leaves its current index
                    // unchanged.
                    if (localPlaylist.isValidIndex(trackIndex)) {
                        // Found the currently playing track in this list.
                        localPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Assign the current state as known to the service.
                localPlaylist.state = audioService.getState();
            }

            // This also runs when the service has no playlist at all, so it receives this one.
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and removed
     * in onStop.
     */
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
     * Takes the manager's results: a loaded or expanded list replaces the local one, is synced to
     * the service and shown; a list that could not be loaded is expanded instead; a saved list
     * needs nothing; an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // autoPlay is computed before the playlist field is replaced, so it compares the
            // service's list with the old one. Repeat is kept from the old list, and shuffle is
            // taken from getPlaylistMode.
            if ("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The playlist was successfully loaded from file.
                boolean autoPlay = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // autoPlay is true when the service is set and holds either no list or the same
                // one; the new list is then handed to it after the sync below.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio97297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Reassign our playlist with this new list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync this new playlist with the service and refresh the view.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();

                    // The loaded list is written back at once, so the saved file carries its
                    // modes.
                    savePlaylistFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // As in onServiceConnected, a service paused on this list makes the time
                    // blink.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist was not loaded, so expand it now.
                expandPlaylist();
            } else if ("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The playlist manager has expanded the playlist. Use it and refresh the list.
                boolean autoPlay = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same steps as for a loaded list, except no save is requested here, and the
                // spinner stops afterwards whether or not a list was returned.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio97297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Reassign our playlist with this new list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync this new playlist with the service.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.galravik.unitedstatesradio.Radio97297.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    // Syncs the cache state of every track in the playlist with the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the owner's playlist, both services and
         * cachedFileExists from the background thread.
         */
        Radio97297 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean needPlaylistRefresh = false;
            // If we have no play list, we have nothing to do.
            if (playlist != null
                    && owner.cacheService != null) {
                // Network and download permission are read once per run, so every row is judged
                // against the same values.
                final boolean hasNetwork = NetworkState.isAvailable();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // There is an audio service running.
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // and isCurrent stays false, so no row mirrors the player state.
                    AudioItem nowPlayingItem =
                        isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                        // Inspect the cache state.
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            boolean playlistChange = false;
                            // A row flagged as cached loses the flag when there is no network or
                            // its file is gone.
                            if (cacheItem.cached) {
                                // Item is marked as downloaded; clear the flag if the file is gone.
                                if (!hasNetwork
                                        || !owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setFlag(url, false);
                                    playlistChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item file has completed downloading, but the flag does not
                                // say so yet.
                                if (!hasNetwork
                                        || !owner.cachedFileExists(cacheItem.fileName)) {
                                    // A finished download not yet flagged is flagged when online
                                    // and its file exists; otherwise its state drops to NONE.
                                    owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                } else {
                                    owner.cacheService.setFlag(url, true);
                                }
                                playlistChange = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued rows start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                // Item is set to queued, proceed to download it.
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // Marked as playing or streaming, but not the current item.
                                if (!isCurrent
                                        || !isNowPlaying) {
                                    // Rows still marked PLAYING or STREAMING are set to STOPPED
                                    // unless they are the service's current track on this list.
                                    owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    playlistChange = true;
                                }
                            }

                            if (playlistChange) {
                                needPlaylistRefresh = true;
                            }
                        }

                        // The current track takes the player's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused; otherwise continue skips the refresh flag
                        // for this row.
                        if (isCurrent
                                && isNowPlaying) {
                            // This is the current track; mirror the player state.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setState(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setState(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setState(url,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            needPlaylistRefresh = true;
                        }
                    }
                } else {
                    // No audio service running, so only the download state is checked.
                    int count = owner.playlist.size();
                    // Without a service only the cached flag and finished downloads are
                    // reconciled; rows that need no change skip the refresh flag through continue.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        // Inspect the cache state.
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (!hasNetwork
                                        || !owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setFlag(url, false);
                                } else {
                                    // It is downloaded, so we're all good.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!hasNetwork
                                        || !owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                } else {
                                    owner.cacheService.setFlag(url, true);
                                }
                            } else {
                                continue;
                            }

                            needPlaylistRefresh = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The result is boxed as a Boolean, which onPostExecute casts back.
            return needPlaylistRefresh;
        }

        /**
         * Runs on the UI thread after doInBackground and redraws all rows only when the task
         * wasn't cancelled, something changed and the owner still has its RecyclerView.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Don't refresh if the task was cancelled or nothing changed.
            if (!isCancelled()
                    && (Boolean) result
                    && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
     * Ends a lookup: the pending fields are cleared at once, and the dialog work is posted to the
     * handler so it runs on the activity's thread. There the progress dialog is removed, the info
     * fields are set and dialog 2 is shown, whose onPrepareDialog copies them into the view.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Remove the pending progress dialog, if there is one.
                    removeDialog(3);

                    // Create the track info data strings, and display the dialog.
                    final StringBuilder value = new StringBuilder();
                    if (metadata != null
                            && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A stream's current song title is placed under the item title after a
                            // blank line: item "Station" with song "Tune" gives "Station", an
                            // empty line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; listener, peak, max and bitrate lines
                        // follow, one per line, all collected into trackInfoShoutcast.
                        value.append(getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        value.append(newline);
                        value.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners));
                        value.append(newline);
                        value.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        value.append(newline);
                        value.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        value.append(newline);
                        value.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Without metadata the builder stays empty, so onPrepareDialog hides that
                    // section; artist, album and year are blank in this path and hidden too, while
                    // the description comes from the item.
                    trackInfoShoutcast = value.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Ends the track info lookup: no task and no pending item remain.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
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

    private boolean isNewHtml(String url) {
        // False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, every
        // non-null URI counts as new.
        return (url != null && !url.equals(lastBadHtml));
    }

}
