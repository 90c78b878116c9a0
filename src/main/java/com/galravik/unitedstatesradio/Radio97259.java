/*
 * Shows a fixed radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, which receives commands as startService intents and reports state back through
 * local broadcasts handled by AudioServiceReceiver. The playlist is either built at once from
 * string-array resources or requested from Radio97259_PlaylistManager through load and expand
 * intents; the results come back as broadcasts to PlaylistManagerReceiver, which replaces the
 * playlist field, reconciles it with the service's list and redraws the rows. onStart binds the
 * service and registers three local receivers, and onStop unbinds, unregisters them and saves the
 * list. Row context menus lead to track info dialogs filled by background tasks, to sharing, or to
 * a two-step permission flow that ends in SetRingtoneService.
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

/*
 * Radio/Podcast Player
 * Using Android's MediaPlayer
 * Use for playing simple MP3 podcast or streaming audio
 */
public class Radio97259 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that brings the cache service's entries in line with the playlist, with the
     * files on disk and, when the audio service is bound, with live playback. doInBackground
     * returns a Boolean telling whether any entry was written, and onPostExecute redraws the list
     * only in that case. The activity field must be assigned before execute, because
     * doInBackground dereferences it with no null check.
     */
    final static class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Owning activity, read for its playlist, cache service, audio service and recycler view;
         * the task only reads these fields and never reassigns them.
         */
        Radio97259 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set by every setFlag or setState call below, so a pass that only reads entries
            // returns false and leaves the list as it is.
            boolean changed = false;
            
            // With no playlist or no cache service bound, nothing is examined and the result stays
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network checks are read once per pass. Because fileCacheAllowed is part of
                // every downloadExists test, a pass run while NetworkState.isAvailable() is false
                // treats each cached file as absent.
                final boolean fileCacheAllowed = NetworkState.isAvailable();
                final boolean networkDownloadAllowed = NetworkState.isDownloadAllowed();

                // With the audio service bound, the pass also starts queued downloads and copies
                // the playing, streaming or paused state into the entry of the current item;
                // otherwise only the files are checked.
                if (activity.audioService != null) {  // do it the hard way
                    // When the service is playing some other playlist, currentItem is
                    // AudioItem.empty(). isCurrentItem is only ever used together with
                    // isPlaylistPlaying, so the comparison matters only when this playlist is the
                    // one in the service.
                    final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem =
                            isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int nTracks = activity.playlist.size();

                    // isCancelled is tested before each item, so cancel(true) from onStop ends the
                    // pass at the next item rather than after the whole list.
                    for (int i = 0; (i < nTracks) && (!isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items that already have a cache entry are reconciled here; an
                            // item with no entry skips straight to the playback block below.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // An entry flagged as cached keeps its flag only if the file cache
                                // is allowed, the file name is non-empty and the file exists at
                                // getItemPath. Example: a null or empty fileName fails the test
                                // and clears the flag.
                                if (cacheItem.cached) {
                                    final boolean downloadExists =
                                            fileCacheAllowed && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!downloadExists) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unflagged entry in state DOWNLOADED is settled one way or
                                    // the other: a file on disk gets the cached flag, a missing
                                    // file drops the state to NONE. Both outcomes count as a
                                    // change.
                                    final CacheItem.CacheState currentState = cacheItem.state;

                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean downloadExists =
                                                fileCacheAllowed && (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                        if (downloadExists) {
                                            activity.audioCacheService.setFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // QUEUED entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A QUEUED
                                // entry with downloads disallowed falls to the else branch, which
                                // only acts on PLAYING or STREAMING, so it stays QUEUED.
                                final CacheItem.CacheState currentState = cacheItem.state;

                                if ((currentState == CacheItem.CacheState.QUEUED) && networkDownloadAllowed) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on any item that is not the
                                    // service's current item of this playlist is reset to STOPPED,
                                    // so at most the current row shows as active after the pass.
                                    if (((currentState == CacheItem.CacheState.PLAYING) ||
                                         (currentState == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // This block runs whether or not the item had a cache entry. It
                            // mirrors the service for the current item: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other service state the entry
                            // is left as is.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    final CacheItem.CacheState currentState =
                                            activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setState(fromUri, currentState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {  // use the easy way
                    // Without the service there is no current item to compare against, so this
                    // branch only does the file checks from above and neither starts downloads nor
                    // touches playback states.
                    final int nTracks = activity.playlist.size();

                    for (int i = 0; (i < nTracks) && (!isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    final boolean downloadExists =
                                            fileCacheAllowed && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!downloadExists) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    final CacheItem.CacheState currentState = cacheItem.state;

                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean downloadExists =
                                                fileCacheAllowed && (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                        if (downloadExists) {
                                            activity.audioCacheService.setFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it with a cast.
            return changed;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, and leaving it
         * empty means a cancelled pass leaves the list untouched.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so the unboxing cast cannot meet
            // null.
            final boolean changed = (Boolean) result;
            
            // isCancelled is checked again because cancellation can land after doInBackground
            // finished. notifyDataSetChanged redraws every row, since the pass does not record
            // which items changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Delivers and receives every broadcast between this activity, the audio service and the
     * playlist manager; obtained in onCreate and used by onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assumed present in audio_main; several handlers call getAdapter on it with no null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in AudioServiceConnection.onServiceConnected and cleared only in onDestroy, so it can
     * still point at the service after onStop has unbound it. Most callers check it for null
     * first.
     */
    private AudioService audioService;
    /**
     * The list on screen. It can be replaced by the service's own instance when both hold the same
     * playlist, or by a list loaded or expanded by the manager.
     */
    private Playlist playlist;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * serviceBound and serviceBinding together keep binding to one call: onStart binds only when
     * both are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    /**
     * Maintained by AudioCacheServiceConnection; cacheCallback is only cleared on disconnect.
     */
    private boolean cacheBound;
    private CacheSession cacheCallback;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private static boolean enabled = true;
    /**
     * Gates for the context menu entries. a(ContextMenu, int) checks them when adding items and
     * onContextItemSelected checks them again, so a stale menu cannot act on a hidden entry.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu then starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on each blink tick, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Track info dialog state. The strings fill dialog 2 in onPrepareDialog, trackInfoItem is the
     * row whose lookup is running, and all of it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled by onDestroy or by cancelling the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata could not be parsed; isNewHtml uses it to skip
     * asking the same stream again. volatile makes a write by one thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * True when the track resources need expansion through the playlist manager rather than being
     * built in place.
     */
    private boolean playlistIsExpandable;
    /**
     * -1 means unset; onCreate replaces it with StationInfo's default, and the share fallbacks use
     * it for the station name.
     */
    int stationId = -1;
    private int displayRotation = -1;
    /**
     * shouldAutoPlay is true only on a fresh launch not opened from a notification, and
     * autoPlayTrackIndex holds a track from the launching intent. Whichever of refreshPlaylistView
     * and onServiceConnected first has both a playlist and a service plays and clears them.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrackIndex = -1;
    /**
     * Pending set-as-sound request, -1 when none. permissionRequestCode holds the menu group (1
     * ringtone, 2 notification, 3 alarm) and permissionSoundType holds the track index passed
     * along with it, not a sound type.
     */
    private int permissionRequestCode = -1;
    private int permissionSoundType = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;
    /**
     * Each tick toggles the time label's visibility, so while paused the time blinks. It is
     * started on entering Paused and stopped, with the label forced visible, on Preparing, Playing
     * and Stopped.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once, shows it, and reposts itself every 1000 ms while the
     * service is playing; once playback stops the chain ends on its own. A position of -1 means
     * none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the view it updates so that removeCallbacks on that view, in
                        // onStop and updatePlaybackUi, removes the pending run.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {  // no seekbar
                    // Without a seek bar the run is posted on timeCurrentView instead, so this
                    // branch expects setTimeText to have found the time label.
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with no_track
     * when playback stops.
     */
    private String statusText;
    /**
     * toolbarColor tints the play, pause and stop icons and colours the title and time text;
     * applyToolbarColor replaces it from the theme or from the swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;
    /**
     * Dominant colour from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarSwatchColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent class names come from a string-array resource, so the list changes without code
     * changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

    @Override
    protected boolean isParentReachable() {
        // The up-navigation parent is reachable only when the checker reports the material theme
        // as enabled.
        return parentChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97259_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Routes clicks from the control buttons to the service as intents, or handles shuffle and
     * repeat locally. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            // The service is given this playlist before PLAY so that the track index refers to it.
            // Example: with the playlist's current index 4 the intent carries TRACK_INDEX 4;
            // getCurrentIndex can return -1 when no track is selected, and that value is sent as
            // is.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    final int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop do nothing until the service is bound, because the action
                    // strings come from the service instance.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, it is told to change track. Otherwise only
                // the local index moves and the list is redrawn to show the new selection, with no
                // playback started.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads the persisted order. Anything other than SEQUENTIAL counts as on, so a tap
                // turns it off.
                final Playlist.ShuffleMode shuffle = getPlaylistOrder();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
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
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // One LocalBroadcastManager serves the registrations in onStart and the removals in
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97259_activity_title);

        // The controls stub is filled with radio_controls. Setting the inflated id to NO_ID lets
        // the inflated root keep the id from its own layout, and the stub is hidden if inflation
        // yields nothing.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            final View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // set up audio control button listeners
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so on creation the default station always applies.
        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        // isTrackInfoPending becomes true if the info dialog was showing or a lookup was still in
        // flight, which is when a GettingTrackInfo item was saved. It changes the max age used for
        // loading below.
        boolean isTrackInfoPending = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            isTrackInfoPending = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isTrackInfoPending = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // The title saved before recreation is put back at once instead of waiting for a
                // service broadcast.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent's AutoPlayTrack is read only on first creation; after a
            // recreation it is ignored, so a rotation does not restart playback.
            autoPlayTrackIndex = (icicle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic playback of track 0 happens only on a fresh launch that did not come from the
        // notification.
        shouldAutoPlay = (icicle == null) && !fromNotification;

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list. Expandability is computed only on a fresh start because
        // a recreation restored it from the bundle.
        if (Radio97259_PlaylistManager.isLoadingOrExpanding(this)) {  // some operation is already running
            if (icicle == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio97259_track_types, R.array.Radio97259_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio97259_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise expandable resources are loaded from the saved file. The max age is 24 *
            // 3600 * 1000 = 86,400,000 ms, one day; it is 0 when track info was showing or
            // pending, asking for a fresh result, and a PLAYLIST_NOT_LOADED answer makes the
            // receiver start an expansion.
            playlistIsExpandable = Playlist.isExpandable(this,
                                R.array.Radio97259_track_types, R.array.Radio97259_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                final long maxAgeMillis = (!showingTrackInfo && !isTrackInfoPending) ?
                        24 * 3600 * 1000 :  // load the saved playlist
                        0;  // start a new expansion
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Non-expandable tracks are built at once from the four string arrays and shown,
                // so no manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = "Radio97259/radio_playlist_468636_504518_97259";

                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Radio97259_track_files, R.array.Radio97259_track_titles,
                        R.array.Radio97259_track_descriptions, R.array.Radio97259_track_types);
                tracksExpander.source = Playlist.Source.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action enabled it is pinned to the toolbar with the share icon; otherwise
        // the item is removed from the inflated menu.
        if (showShareAction) {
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

        // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation expand and
        // collapse. It is null whenever the item was removed, which makes both skip the item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running lookup and forgets its item; the service binding itself is released in
     * onStop, and here only the reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only cases that set handled stop the item here; the rest, including the shuffle cases,
        // fall through to the superclass as well.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position and playback state are saved before expanding, so
                // restoreListPosition can bring back the scroll offset after the new list arrives.
                savePlaybackState();
                startPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                handled = true;
                // Share text comes from the first source that yields one: the service's loaded
                // track, then the playlist's current item, then the station name. Example: title
                // "Song" and a shareable URI give listening_to formatted with "Song", followed by
                // a space and the URI.
                String nowPlaying = "";
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The title counts only when non-empty and different from the no_track
                    // placeholder.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem nextItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(nextItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationInfo.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, playback state and current index each time the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configurationRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark again.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED status runs a new expansion,
        // SAVED reloads the file up to one day old (86,400,000 ms), and any other status leaves
        // the list as it is.
        if (playlistIsExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio97259_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 24 * 3600 * 1000;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    static private String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate exactly, including
        // "LastBad7Html".
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise no value is written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // update with the current status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a change made on another screen takes
        // effect on return.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with BIND_AUTO_CREATE, and the result arrives in
        // AudioServiceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so the registrations pair up over start and stop.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The PlaylistManager actions carry the Radio97259 prefix, so only this activity's manager
        // broadcasts are received.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart the service reference from before onStop may still be set, so the UI can
        // show the last known state before the new binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written only when the manager is not already saving or expanding, so the
        // save does not race an operation that will produce its own file.
        if (playlistIsExpandable && !Radio97259_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes updatePlaybackUi fetch the title from the service again on
        // the next start. Removing progressUpdater from both views stops the one-second chain
        // while the activity is stopped.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Collapses the spinner and clears the deferred flag, so it is not restarted when the menu
        // is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Row click from PlaylistAdapter; negative indexes are ignored and any other index starts that
     * track.
     */
    @Override
    public void a(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the track
     * index, which onContextItemSelected decodes. The info entry is added only when the item
     * exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void a(final ContextMenu menu, final int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                final String trackInfo = getString(R.string.audio_context_menu_track_info);
                menu.add(6, trackIndex, Menu.NONE, trackInfo);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            final String ringtone = getString(R.string.audio_context_menu_ringtone);
            final String notification = getString(R.string.audio_context_menu_notification_sound);
            final String alarm = getString(R.string.audio_context_menu_alarm_sound);
            final String share = getString(R.string.audio_context_menu_share);

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, trackIndex, Menu.NONE, notification);
            }
            if (showAlarmMenu) {
                menu.add(3, trackIndex, Menu.NONE, alarm);
            }
            if (showShareMenu) {
                menu.add(4, trackIndex, Menu.NONE, share);
            }
        }
    }

    /**
     * A dominantColor of -1 means no swatch, leaving the controls' background as it was; the title
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int dominantColor, final int titleTextColor) {
        if (dominantColor != -1) {
            toolbarSwatchColor = dominantColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * For -1 the text colour comes from the theme named by toolbar_theme, and if that attribute
     * resolves to 0 the previous toolbarColor stays. toolbarTintColor starts as toolbarColor and
     * is replaced by the theme's accent colour when the theme resolves.
     */
    private void applyToolbarColor(final int titleTextColor) {
        if (titleTextColor == -1) {
            final int sType = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (sType != 0) {
                toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, sType));
            }
        } else {
            toolbarColor = titleTextColor;
        }

        toolbarTintColor = toolbarColor;

        final int style = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            toolbarTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, style), toolbarColor);
        }

        // Each view is looked up and tinted separately, and any view missing from the layout is
        // skipped.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        final TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(toolbarColor);
        }
        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in a(ContextMenu, int); -1 marks an item from
        // elsewhere and goes to the superclass.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Remembers the row and opens progress dialog 3; onPrepareDialog starts the lookup for
            // trackInfoItem.
            case 6:  // track info
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound takes two permissions. When system settings are writable (always
            // before Android M), the storage step runs at once; otherwise the write-settings
            // screen comes first. Example: group 2 on track 5 leads to setItemAsSound(5, 2) once
            // both are granted.
            case 1:  // ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:  // notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:  // alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // The share text falls back to the station name when the row yields no description.
            case 4:  // share
                if (showShareMenu) {
                    Intent appIntent = null;
                    if (playlist != null) {
                        AudioItem playingItem = playlist.getItem(trackIndex);
                        if (playingItem != null) {
                            String playingText = buildNowPlayingText(playingItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        StationInfo.getStationName(this, stationId));
                            }

                            appIntent = new Intent(Intent.ACTION_SEND);
                            appIntent.setType("text/plain");
                            appIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (appIntent != null) {
                        startActivity(appIntent);
                    }
                }
                break;
            // Starts a download of the row's file and attaches a PLAY intent to run when it
            // completes. That intent carries the track index, playlist id, manager prefix, title,
            // and a pending LOAD intent for the saved playlist file.
            case 11:  // play cached audio
                if (playlist != null) {
                    final AudioItem playingItem = playlist.getItem(trackIndex);
                    if ((playingItem != null) && playingItem.isDownloadable() && !playingItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so two
                        // downloads do not share one PendingIntent.
                        final int intentRequestCode = IdGenerator.next();
                        final Playlist theList = playlist;
                        final String trackTitle = playingItem.title;
                        final Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                        if (theList != null) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", theList.id);
                        }

                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97259_PlaylistManager.getPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", trackTitle);
                        }

                        final Intent loadIntent =
                                Radio97259_PlaylistManager.createLoadIntent(this, "Radio97259_playlist.json");
                        final PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        final PendingIntent requestIntent =
                                PendingIntent.getService(this, intentRequestCode, intent, 0);

                        // With the cache service bound the request goes straight to it; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true starts the service with the same
                        // PLAY intent.
                        if (requestIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(playingItem.uri, false, true, requestIntent);
                            } else {
                                Intent intent2 = new Intent(
                                        "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                        playingItem.uri);
                                intent2.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                intent2.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT",
                                        requestIntent);
                                startService(intent2);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Only downloadable items that are not live streams are cached, either directly
            // through the bound service or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:  // cache audio
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item2.uri);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:  // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:  // play audio
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current index of the playlist the
            // service holds; a command on any other row is ignored.
            case 16:  // pause audio
                if ((audioService != null) && (playlist != null)) {
                    final boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                  playlist.isCurrentIndex(trackIndex);

                    if (isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:  // stop audio
                if ((audioService != null) && (playlist != null)) {
                    final boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                  playlist.isCurrentIndex(trackIndex);

                    if (isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resetting the active track rewinds the service and clears the saved progress; for
            // any other row only the cache progress is cleared, which needs the cache service. The
            // list is redrawn only when a reset happened.
            case 18:  // reset audio
                if ((audioService != null) && (playlist != null)) {
                    final boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean resetDone = false;

                    if (isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }

                        resetDone = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            resetDone = true;
                        }
                    }

                    if (resetDone) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through the bound cache service, or through a DELETE intent that
            // starts it.
            case 19:  // delete audio
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.galravik.unitedstatesradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item2.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the gathered info and dialog 3 is the spinner shown while it is gathered;
        // any other id is left to the superclass.
        switch (id) {
            case 2:  // track info
                // The inflated view is kept in trackInfoView, so onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is no
                                // longer recorded as open and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:  // getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes the dialog so the next
                        // showDialog(3) builds a fresh one. With no task running, cancelling only
                        // closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  // track info
                // Fills the dialog only while showingTrackInfo is set. Each field's heading,
                // divider line and text are shown together when the value is non-empty and hidden
                // together otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tcView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (tcView != null) {
                            tcView.setText(trackInfoShoutcast);
                            tcView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (tcView != null) { tcView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted run, after layout has
                            // given the scroll view its content height. It is restored only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {  // no description
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                    }
                }
                break;
            case 3:  // getting track info
                // Dialog 3 starts the lookup suited to the item: stream metadata for live streams,
                // tags from an asset descriptor for assets, and tags from the URL otherwise. Every
                // path ends in one of the showTrackInfoDialog overloads.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.type.isLiveStream()) {
                        // A stream whose metadata failed last time, or one with a null URI, is not
                        // queried again; the dialog opens at once with empty metadata.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            final StreamInfoListener callback = new StreamInfoListener() {
                                @Override
                                public void infoReady(final StreamMetadata metadata) {
                                    if (metadata != null) {
                                        // Compared by reference, so only the very instance
                                        // returned by StreamMetadata.empty() counts as unparsed.
                                        // An unparsed result records the URI in lastBadHtml, and a
                                        // parsed one clears it.
                                        final boolean parsed = (metadata != StreamMetadata.empty());

                                        if (parsed) {
                                            lastBadHtml = null;
                                            showTrackInfoDialog(item, metadata);
                                        } else {  // not parsed
                                            lastBadHtml = item.uri;
                                            showTrackInfoDialog(item, StreamMetadata.empty());
                                        }
                                    } else {  // no metadata
                                        showTrackInfoDialog(item, StreamMetadata.empty());
                                    }
                                }
                            };

                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    } else {  // not a stream
                        trackInfoItem = item;

                        final UrlInfoListener infoCallback = new UrlInfoListener() {
                            @Override
                            public void infoReady(AudioTags tags) {
                                showTrackInfoDialog(item, tags);
                            }
                        };

                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String path = item.uri;

                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an
                                // empty or null folder leaves the URI unchanged.
                                final String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            infoCallback.infoReady(null);
                                        }
                                    });
                                }
                            }
                        } else {  // not an asset
                            final UrlInfoTask urlInfoTask = new UrlInfoTask(infoCallback);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item, as when the dialog is restored after its lookup ended, the
                    // spinner is removed. The removal is posted so it runs after preparation has
                    // finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 returns from the write-settings screen opened by
            // requestWriteSettingsPermission. If settings are now writable, the stored group and
            // track continue to the storage step; otherwise the pending request is dropped.
            case 50:  // write settings permission
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionSoundType != -1)) {
                        requestSetSoundPermission(permissionRequestCode, permissionSoundType);
                    }
                } else {  // no permission to write settings
                    permissionRequestCode = -1;
                    permissionSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups and map to sound types 1, 2 and 4;
        // permissionSoundType carries the track index. The pending fields are cleared afterwards
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionSoundType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionSoundType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionSoundType = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
     * and telephony for ringtones (type 1). Only then does SetRingtoneService receive the item,
     * its folder and the sound type; each failure shows its own toast.
     */
    private void setItemAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String soundLabel = getSoundTypeLabel(soundType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundLabel),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == 1)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {  // no selected item
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {  // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String soundLabel = getSoundTypeLabel(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time label on first use and caches it; with no such view the text is dropped.
     */
    private void setTimeText(final String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * On connection the cache service is pointed at the shared audio_cache.dat, and the entries of
     * Radio97259_cache.dat are merged into it. Disconnection clears cacheBound and cacheCallback
     * but keeps the audioCacheService reference.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder bd = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) bd.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97259_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    }

    private AudioCacheServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * On connection the UI is updated, the blink starts if this playlist is paused, and the local
     * and service playlists are reconciled before any pending autoplay runs.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder bd = (ServiceBinder) binder;

            audioService = (AudioService) bd.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds the same playlist with tracks, its instance replaces
            // the local one and the adapter switches to it, so both sides share one object. If the
            // service list is null or empty, the local one is handed over. A non-empty different
            // playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist playlist2 = audioService.getPlaylist();
                if ((playlist2 != null) && (playlist2.size() != 0)) {
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // An explicit track from the launching intent takes precedence over auto-playing
                // track 0. Both are cleared so playback starts at most once per launch. As in
                // refreshPlaylistView, it plays only when the service is stopped or is paused on
                // another playlist.
                final boolean mayAutoPlay = audioService.isStopped() ||  // player is stopped
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));  // player is paused in another playlist
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    }

    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list position lives in
     * getPreferences instead, a separate file private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, to the local playlist and to preferences. commit writes
     * synchronously, and a null or empty toastText shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the order comes from the playlist, then the
     * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches
     * no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        final SharedPreferences prefs = getAppPreferences();
        final String storedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(storedOrder);
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Sets the order on both the local playlist and the service's list, which may be the same
     * object, then persists the name under PLAYLIST_MODE.
     */
    private void setPlaylistOrder(final Playlist.ShuffleMode order, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist theList = (audioService != null) ? audioService.getPlaylist() : null;
        if (theList != null) {
            theList.shuffleMode = order;
        }

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Scrolls to the first fully visible row stored by savePlaybackState, or to row 0 when none
     * was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstCompletelyVisibleIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleIndex);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio97259);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both the playlist and the service. An explicit index takes precedence
        // over track 0, and either plays only when the service is stopped or paused on another
        // playlist. shouldAutoPlay is cleared whenever this block runs.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||  // player is stopped
                    (audioService.isPaused() && !isPlaylistPlaying)) {  // player is paused in another playlist
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }

                final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||  // player is stopped
                    (audioService.isPaused() && !isPlaylistPlaying)) {  // player is paused in another playlist
                    playTrack(0);
                }
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * The local index is set first. The item is read from the adapter, and if there is none the
     * method returns without starting the service, with the new index already set.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The playlist is handed to the service before PLAY so TRACK_INDEX refers to it.
            // trackTitleView is cleared so updatePlaybackUi rewrites the title. If not bound, the
            // same intent is used to bind.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void showToast(final String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // A single Toast is reused, so rapid toggles replace the shown text rather than
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(Radio97259.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady tells onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
        boolean deferStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferStart = false;
        }
        startProgressWhenReady = deferStart;
    }

    private void startPlaylistExpansion() {
        final Intent refreshIntent = new Intent(
                "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97259_PlaylistManager.class);

        // The manager gets a playlist holding only the URL, source, modes and id, and then expands
        // it from the resource arrays named in the intent; the result comes back as
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97259/radio_playlist_468636_504518_97259";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97259_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97259_track_files);
        refreshIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97259_track_titles);
        refreshIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97259_track_descriptions);
        refreshIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97259_track_types);
        refreshIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97259_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write Radio97259_playlist.json when done, which
        // is the file loadPlaylistWithMaxAge reads.
        refreshIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refreshIntent);

        startRefreshAnimation();
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist elapsedPlaylist = audioService.getPlaylist();
            if (elapsedPlaylist != null) {
                Playlist.checkInitialized();

                // Callers have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new one. If the service holds a different
                // playlist the method returns before setPlaylist, leaving the service's list in
                // place.
                if (!elapsedPlaylist.isIdentical(playlist)) {
                    if (!elapsedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int elapsedTrack = elapsedPlaylist.getCurrentIndex();

                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched in the new list, by item and then by
                    // URI. Example: index 3 with a matching item stays 3, while index -1 with the
                    // item at position 5 of the new list gives 5.
                    if ((elapsedTrack == -1) ||
                        !AudioItem.isSame(elapsedPlaylist.getItem(elapsedTrack), audioService.getCurrentItem())) {
                        final AudioItem elapsedItem = audioService.getCurrentItem();

                        if (elapsedItem != null) {
                            elapsedTrack = newPlaylist.indexOf(elapsedItem);

                            if (elapsedTrack == -1) {
                                elapsedTrack = newPlaylist.indexOfUri(elapsedItem.uri);
                            }
                        } else {
                            elapsedTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(elapsedTrack)) {
                        newPlaylist.setCurrentIndex(elapsedTrack);
                    }
                }

                // The service's playback state is copied onto the new list whenever the service
                // has a playlist, identical or not.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the new list, NOT_LOADED starts
     * an expansion, SAVED is ignored, and ERROR only stops the spinner after an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean restartPlayback = false;

                // Decided before the playlist is replaced. isSamePlaylist() compares the service's list
                // with the playlist currently on screen, so moving this below the assignment would
                // test the newly loaded list instead.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartPlayback = true;
                }

                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The result is read from the manager's current playlist; a null result leaves the
                // displayed list unchanged.
                final Playlist loadedPlaylist = Radio97259_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is kept from the previous playlist and shuffle is reapplied on every
                    // load. Whatever the file or expansion carried is overridden.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back with the modes and index it now carries.
                    savePlaylistFile();

                    // When the service had no list or held the previous version of this one, it is
                    // given the new list again.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Restarts the blink when the service holds this playlist paused, matching the
                    // state shown after binding.
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpansion();  // expand the playlist, instead of loading the saved file
            } else if ("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Decided before the playlist is replaced, for the same reason as in the loaded
                // branch.
                boolean restartPlayback = false;

                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartPlayback = true;
                }

                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                final Playlist loadedPlaylist = Radio97259_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galravik.unitedstatesradio.Radio97259.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusText = intent.getStringExtra(
                        "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * No TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE returns
     * false, which blocks ringtone entries.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Clears the deferred flag too, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is fetched only while
     * trackTitleView is null, that is after onStop or playTrack cleared it.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int seekPosition = audioService.getPosition();
                final String timeString = (seekPosition != -1) ?
                        TimeFormatter.format(seekPosition) : "0:00";

                setTimeText(timeString);

                // Any pending run is removed before posting, so only one one-second chain of
                // progressUpdater runs.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pause shows only while playing this playlist and play shows otherwise; the stop button is
     * left unchanged.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isCurrent = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds this playlist, whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean writeOk = true;
        // Before Android M there is no runtime write-settings permission, so settings always count
        // as writable there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeOk = Settings.System.canWrite(this);
        }
        return writeOk;
    }

    private static boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
    }

    /**
     * Stores the pending group and track, then asks for storage access, after a rationale dialog
     * when the system suggests one. If access is already granted, group 1, 2 or 3 sets sound type
     * 1, 2 or 4 at once and the pending fields are cleared.
     */
    private void requestSetSoundPermission(final int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionSoundType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio97259.this.permissionRequestCode = -1;
                                        Radio97259.this.permissionSoundType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The menu group doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio97259.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio97259.this.permissionRequestCode);
                                        break;
                                    default:
                                        Radio97259.this.permissionRequestCode = -1;
                                        Radio97259.this.permissionSoundType = -1;
                                        break;
                                }  // switch
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                Radio97259.this.permissionRequestCode = -1;
                                Radio97259.this.permissionSoundType = -1;
                            }
                        };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {  // permission granted
            switch (permissionRequestCode) {
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(trackIndex, 4);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionSoundType = -1;
        }
    }

    /**
     * Explains the need first. OK opens the system write-settings screen for this package with
     * request 50, which onActivityResult resumes; cancel, back or any other button drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionSoundType = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio97259.this.permissionRequestCode = -1;
                                Radio97259.this.permissionSoundType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                Radio97259.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Radio97259.this.permissionRequestCode = -1;
                                Radio97259.this.permissionSoundType = -1;
                                break;
                        }  // switch
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        Radio97259.this.permissionRequestCode = -1;
                        Radio97259.this.permissionSoundType = -1;
                    }
                };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts from the service are ignored unless it holds this playlist, so another
            // playlist's playback never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateName =
                        intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; valueOf throws if it is missing or
                // unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);

                switch (state) {
                    // Paused shows the play button and starts the blink. Preparing, Playing and
                    // Stopped stop the blink and force the time label visible, so it cannot stay
                    // hidden mid-blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // On Stopped the seek bar and time reset, and the title is cleared unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows, so row indicators follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra(
                            "com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    final String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                } else {  // no seekBar
                    final int position = intent.getIntExtra(
                            "com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);

                    final String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a title other than
                // no_track is cleared instead. Example: stopped, showing "Song A", receiving "Song
                // B" shows "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Title "Song" with artist "Artist" and album "Album" gives "Song (Artist, Album)". Only an
     * album gives "Song (Album)", and no title gives the URI alone. The shareable URI is appended
     * after a space, and the text goes through the listening_to string. With neither title nor
     * URI the result is empty.
     */
    private String buildNowPlayingText(AudioItem otherItem) {
        String nowPlayingText = "";
        String itemDescription = "";

        if (otherItem != null) {
            final String trackTitle = otherItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                final String artist = otherItem.artist;
                final String album = otherItem.album;
                final String year = otherItem.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                // A year goes after the artist and album. Example: "Song" with artist "Artist",
                // album "Album" and year "1999" gives "Song (Artist, Album, 1999)", and a year
                // alone gives "Song (1999)".
                final boolean hasYear = (year != null) && (year.length() > 0);
                String itemArtist = "";
                if (hasArtist || hasAlbum || hasYear) {
                    itemArtist += " (";
                    if (hasArtist) {
                        itemArtist += artist;
                        if (hasAlbum) {
                            itemArtist += ", " + album;
                        }
                        if (hasYear) {
                            itemArtist += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemArtist += album;
                        if (hasYear) {
                            itemArtist += ", " + year;
                        }
                    } else if (hasYear) {
                        itemArtist += year;
                    }
                    itemArtist += ")";
                }
                itemDescription = trackTitle + itemArtist;
                if (otherItem.hasShareableUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += otherItem.uri;
                }
            } else {  // no track title
                final String trackUri = otherItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    itemDescription = otherItem.uri;
                }
            }
        }

        nowPlayingText = (itemDescription.length() > 0) ? getString(R.string.listening_to, itemDescription) : "";
        return nowPlayingText;
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the Stopped check
     * still see the latest title.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Only 1, 2 and 4 are valid sound types, the values setItemAsSound receives from the menu
     * groups; any other throws.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void savePlaylistFile() {
        final Intent saveIntent = new Intent(
                "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.action.SAVE", null, this,
                Radio97259_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97259_playlist.json");
        // The playlist reaches the manager through its static current playlist, so the SAVE intent
        // carries only the file name.
        Radio97259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == -1) {
                firstCompletelyVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);

                    if (playlist != null) {
                        // State name and current index are written with the list position in one
                        // commit.
                        editor.putString("playerState", playlist.state.name());

                        final int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED when the file is missing
     * or older than maxAgeMillis.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent loadIntent = new Intent(
                "com.galravik.unitedstatesradio.Radio97259.PlaylistManager.action.LOAD", null,
                this, Radio97259_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97259_playlist.json");
        loadIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private boolean isNewHtml(String html) {
        // A null URI counts as already seen, so no lookup is started for it.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        // The task and item are cleared at once; the dialog work is posted to the handler created
        // with the activity, so it runs on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    final String newLine = System.getProperty("line.separator");

                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        trackInfoTitle = item.title;

                        final String metaTitle = metadata.getSongTitle();
                        if (metaTitle.length() > 0) {
                            // The stream's song title goes below the item title after two line
                            // separators. Example: "Station" with song "Song" gives "Station", a
                            // blank line, then "Song".
                            trackInfoTitle += newLine + newLine + metaTitle;
                        }

                        // A non-zero status shows as online and zero as offline; the listener
                        // counts and bitrate are formatted into their own strings.
                        final String statusString =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String listenersString =
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners);
                        final String peakString =
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        final String maxString =
                                getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        final String bitRateString =
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        // The five strings are joined with line separators into the block shown
                        // under the shoutcast heading.
                        trackInfoShoutcast = statusString + newLine +
                                listenersString + newLine +
                                peakString + newLine +
                                maxString + newLine +
                                bitRateString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tags, so artist, album and year are cleared and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a file's tags, or only the item's own title and description when tags is null. An
     * empty title tag falls back to the item's title.
     */
    private void showTrackInfoDialog(final AudioItem item, final AudioTags tags) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // When tags is non-null its title, artist, album and year are read directly,
                    // so they must all be non-null.
                    trackInfoTitle = ((tags != null) && (tags.title.length() > 0)) ? tags.title : item.title;
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
}
