/*
 * Shows one radio station's playlist as a scrolling list and drives playback through a bound
 * AudioService, with play, pause and stop controls plus an elapsed-time label. onCreate either
 * builds the playlist from resource arrays or asks Radio97283_PlaylistManager to load or expand
 * it. onStart binds the service and registers three local receivers, which onStop undoes.
 * playbackConnection and PlaylistManagerReceiver reconcile this screen's playlist with the one the
 * service holds, and may start a pending auto-play. Per-row context menus set ringtones behind
 * runtime permissions, share, download, show track info in dialogs 2 and 3, or control the current
 * track.
 */
package com.galravik.unitedstatesradio;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Radio station screen: lists the station playlist and controls playback through {@link AudioService}.
 */
public class Radio97283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled
     * for this activity.
     */
    private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();

/**
 * Set in onCreate. All three receivers register with it in onStart and unregister in onStop, so
 * they receive only broadcasts sent through this in-process manager.
 */
private LocalBroadcastManager localBroadcastManager;
/**
 * Each receiver field is null while unregistered; onStart builds a receiver only when its field is
 * null, and onStop unregisters it and sets it back to null, so no receiver is registered twice.
 */
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

/**
 * View handles are looked up lazily with findViewById and cached here; onStop drops titleView and
 * seekBar, so the next update looks them up again in the current layout.
 */
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
private SeekBar seekBar;
private TextView timeView;
private TextView titleView;
/**
 * -1 until onCreate replaces it with StationInfo's default id; the share actions use it to name
 * the station when there is no track text.
 */
int stationId = -1;
/**
 * Last text passed to setTitleText, kept even when the title view is missing; saved as
 * "StatusText" and compared with R.string.no_track by the Stopped and now-playing handlers.
 */
private String statusText;

private int toolbarColor;
/**
 * Replaced by applyToolbarTheme, which onCreate calls with -1 and the swatch callback calls again
 * with the toolbar foreground.
 */
private int themeColor = 0xdfffffff;
private int accentColor = 0xdfffffff;

/**
 * Set in onServiceConnected and nulled only in onDestroy, so after onStop it still points at the
 * last service and updateControls can use it on the next onStart.
 */
private AudioService audioService;
/**
 * serviceBound is true once the connection reports in; serviceBinding is set as soon as
 * bindService is requested, so onStart does not bind a second time while a bind is pending. onStop
 * unbinds if either flag is set.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
/**
 * Filled by cacheConnection. While cacheService is null, the context-menu download and delete
 * actions send intents to AudioCacheService instead of calling it directly.
 */
private boolean cacheBound;
private AudioCacheService cacheService;
private CacheSession cacheSession;
/**
 * Feature switches read by the context-menu builder and handler: with these values only the share
 * entry (group 4) appears among the sound and share actions.
 */
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean shareEnabled = true;
private boolean shareMenuEnabled = true;
/**
 * Refresh menu item whose action view is expanded as a progress indicator; null until
 * onCreateOptionsMenu runs, or when the refresh item is removed.
 */
private MenuItem refreshItem;
/**
 * True when startProgress ran before the menu existed; onCreateOptionsMenu replays it. Saved as
 * "StartProgressWhenActionReady".
 */
private boolean progressPending;
/**
 * playlistExpandable means the playlist is built and persisted by the playlist manager service;
 * needRefresh keeps the refresh menu item.
 */
private boolean playlistExpandable;
private boolean needRefresh;

private Playlist playlist;
/**
 * Overwritten in onStart from PodcastPreferences.
 */
private PlayerType playerType = PlayerType.STREAM;

/**
 * autoPlayOnStart plays track 0 on a fresh launch; autoPlayTrack (-1 for none) plays a given index
 * from the launching intent. Whichever of updateList or onServiceConnected first has both a
 * playlist and a service clears them, so the request is acted on only once.
 */
private boolean autoPlayOnStart;
private int autoPlayTrack = -1;

/**
 * Alternated by the blink runnable: each tick applies the current value, then flips it.
 */
private boolean blinkVisible = false;
/**
 * Created with the activity, so posted runnables run on the thread that built the activity;
 * showTrackInfo and the dialog code post to it.
 */
private final Handler handler = new Handler();
 /**
  * Item whose info is being fetched for dialog 3. Saved as the parcelable "GettingTrackInfo", so a
  * recreated activity knows a lookup was in flight.
  */
 AudioItem pendingItem;

/**
 * Sound-setting request held across the permission dialogs and the system settings screen; -1 in
 * both fields means none is pending.
 */
private int pendingType = -1;
private int pendingIndex = -1;
/**
 * Contents of the track info dialog (id 2); all are saved and restored with the instance state, so
 * the dialog can be rebuilt after rotation.
 */
boolean showingTrackInfo;
String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
String trackInfoShoutcast, trackInfoDescription;
private View infoView;
int infoScrollY;
TrackInfoTask trackInfoTask;
/**
 * Volatile, so a value written from a task callback is seen by the main thread. Holds the URI
 * whose status page gave empty metadata; isNewBadHtml skips fetching it again.
 */
volatile String lastBadHtml;
/**
 * True between onRetainCustomNonConfigurationInstance and the next onPause.
 */
private boolean retainingInstance;

/**
 * One Toast reused by showToast, so a new message replaces the text of the shown toast instead of
 * queueing another.
 */
private Toast toast = null;

/**
 * Cancelled and cleared in onStop.
 */
private CacheSyncTask cacheSyncTask;

/**
 * Display rotation captured in onCreate; -1 until then.
 */
private int rotation = -1;

/**
 * On connect it takes the service, refreshes the controls, restarts the blink if this playlist is
 * paused, reconciles playlists, and then runs any pending auto-play.
 */
private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is a ServiceBinder whose serviceRef yields the service instance.
        Radio97283.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        Radio97283.this.serviceBound = true;
        Radio97283.this.updateControls();
        if (Radio97283.this.audioService != null && Radio97283.this.isPlayingThisPlaylist() && Radio97283.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Radio97283.this.blinkController != null) {
                Radio97283.this.blinkController.start();
            }
        }
        // Reconciliation: a non-empty service playlist that is the same playlist replaces ours, so
        // the list shows the service's current index and state; an empty or missing one receives
        // ours. A different, non-empty service playlist is left alone and keeps playing.
        if (Radio97283.this.playlist != null && Radio97283.this.audioService != null) {
            Playlist servicePlaylist = Radio97283.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (Radio97283.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio97283.this.playlist = servicePlaylist;
                    Radio97283.this.audioService.playerType = 3;
                    Radio97283.this.audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio97283.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                Radio97283.this.audioService.setPlaylist(Radio97283.this.playlist);
                Radio97283.this.audioService.playerType = 3;
                Radio97283.this.audioService.setResumePending(false);
            }
            // Auto-play never interrupts audio the listener can hear. A stopped service gives
            // true; a service paused on another playlist gives true; a service that is playing, or
            // is paused on this playlist, gives false.
            boolean canAutoPlay = Radio97283.this.audioService.isStopped() || (Radio97283.this.audioService.isPaused() && !Radio97283.this.isPlayingThisPlaylist());
            // A specific track outranks play-from-start. Both requests are cleared even when
            // canAutoPlay is false, so a later reconnect does not start playback unasked.
            if (Radio97283.this.autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    Radio97283.this.playTrack(Radio97283.this.autoPlayTrack);
                }
                Radio97283.this.autoPlayTrack = -1;
                Radio97283.this.autoPlayOnStart = false;
                return;
            }
            if (Radio97283.this.autoPlayOnStart) {
                if (canAutoPlay) {
                    Radio97283.this.playTrack(0);
                }
                Radio97283.this.autoPlayOnStart = false;
            }
        }
    }

    // Only the flag is cleared; audioService still refers to the old instance until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Radio97283.this.serviceBound = false;
    }
};

/**
 * Selects the shared "audio_cache.dat" first, then passes this screen's own cache file name to
 * mergeAndDelete.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Radio97283.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        Radio97283.this.cacheBound = true;
        Radio97283.this.cacheService.selectCache("audio_cache.dat");
        Radio97283.this.cacheService.mergeAndDelete("Radio97283_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Radio97283.this.cacheBound = false;
        // The session belongs to the binding, so it is dropped along with it.
        Radio97283.this.cacheSession = null;
    }
};

// Toggles the elapsed time label on and off while playback is paused.
private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public final void run() {
        // Visibility 4 (INVISIBLE) keeps the label's space, so the other controls do not shift
        // while it blinks; 0 is VISIBLE.
        if (Radio97283.this.timeView != null) {
            if (Radio97283.this.blinkVisible) {
                Radio97283.this.timeView.setVisibility(0);
            } else {
                Radio97283.this.timeView.setVisibility(4);
            }
            Radio97283.this.blinkVisible = !Radio97283.this.blinkVisible;
        }
    }
});

/**
 * Pulls the position from the service and shows it. It reposts itself every 1000 ms only while the
 * service is playing, so the chain ends by itself when playback pauses or stops. It posts to the
 * seek bar if there is one, else to the time label; onStop removes it from both.
 */
private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
        if (Radio97283.this.audioService != null) {
            if (Radio97283.this.seekBar != null) {
                int position = Radio97283.this.audioService.getPosition();
                // -1 means the service has no position yet; the label then shows "0:00".
                if (position != -1) {
                    Radio97283.this.seekBar.setProgress(position);
                    Radio97283.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio97283.this.seekBar.setProgress(position);
                    Radio97283.this.setTimeText("0:00");
                }
                if (Radio97283.this.audioService.isPlaying()) {
                    Radio97283.this.seekBar.postDelayed(Radio97283.this.progressUpdater, 1000L);
                }
                return;
            }
            // Without a seek bar, only the time label is updated.
            int position = Radio97283.this.audioService.getPosition();
            if (position != -1) {
                Radio97283.this.setTimeText(TimeFormatter.format(position));
            } else {
                Radio97283.this.setTimeText("0:00");
            }
            if (Radio97283.this.audioService.isPlaying()) {
                Radio97283.this.timeView.postDelayed(Radio97283.this.progressUpdater, 1000L);
            }
        }
    }
};

/**
 * Background pass that reconciles AudioCacheService records for every playlist item with the files
 * on disk and with live playback state. The activity field must be set before execute. It returns
 * a Boolean that says whether any record changed, so onPostExecute redraws the list only when
 * needed.
 */
final class CacheSyncTask extends AsyncTask {
    Radio97283 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        AudioItem playingItem;
        CacheItem.CacheState playingState;
        int count;
        int i;
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            // When the first flag is false, every cached file is treated as missing. The second
            // flag lets items in the QUEUED state start downloading.
            boolean usePinnedFiles = NetworkState.isAvailable();
            boolean useMobileData = NetworkState.isDownloadAllowed();
            if (this.activity.audioService != null) {
                boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                if (playingThisList) {
                    playingItem = this.activity.audioService.getCurrentItem();
                } else {
                    // When the service plays another list, isPlayingItem has no effect: both uses
                    // below also require playingThisList.
                    playingItem = AudioItem.empty();
                }
                count = this.activity.playlist.size();
                for (i = 0; i < count; i++) {
                    // Checked once per item, so cancel(true) from onStop ends the pass early.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A record marked cached loses that flag when its file name is null or
                            // empty, its file is gone, or the first network flag is off. For
                            // example, a fileName of "" clears the flag.
                            if (cacheItem.cached) {
                                if (!(usePinnedFiles && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                    this.activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (usePinnedFiles && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    this.activity.cacheService.setFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            playingState = cacheItem.state;
                            // If downloads are allowed and the item is QUEUED, a downloadable,
                            // non-live item is started. Otherwise a PLAYING or STREAMING marker on
                            // any item other than the one the service is actually on is reset to
                            // STOPPED.
                            if (!useMobileData || playingState != CacheItem.CacheState.QUEUED) {
                                if (playingState == CacheItem.CacheState.PLAYING || playingState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !isPlayingItem) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                this.activity.cacheService.download(item.uri);
                            }
                        }
                        // The current item's state is rewritten from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // state as it is.
                        if (playingThisList && isPlayingItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no service bound, only the file checks run; no playback states are touched.
                count = this.activity.playlist.size();
                for (i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (usePinnedFiles && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    // A cached item whose file is present needs no write, and
                                    // skipping it leaves changed untouched.
                                    continue;
                                }
                                this.activity.cacheService.setFlag(uri, false);
                            } else {
                                // Records that are neither cached nor DOWNLOADED are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (usePinnedFiles && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    this.activity.cacheService.setFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the main thread after doInBackground. A cancelled pass, or one that changed
        // nothing, leaves the list as it is.
        boolean contentChanged = ((Boolean) result).booleanValue();
        if (!isCancelled() && contentChanged && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/**
 * Applies results from the playlist manager service. A loaded or expanded playlist replaces this
 * screen's list, keeping the current repeat mode and the shuffle mode from getShuffleMode.
 * NOT_LOADED starts an expansion; of the errors, only ERROR_EXPANDING is handled.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service is only updated when there is one and it holds no playlist or holds this
            // same playlist; a service playing another station is not switched.
            boolean updateService = true;
            if (Radio97283.this.audioService == null
                    || Radio97283.this.audioService.getPlaylist() != null && !Radio97283.this.audioService.getPlaylist().isSamePlaylist(Radio97283.this.playlist)) {
                updateService = false;
            }
            // Repeat is carried over from the playlist being replaced, and shuffle comes from
            // getShuffleMode(), whatever the stored playlist held.
            Playlist.RepeatMode repeatMode = (Radio97283.this.playlist != null) ? Radio97283.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio97283.this.getShuffleMode();
            // Shared slot in the manager, also written by savePlaylist and expandPlaylist before
            // they start the service.
            Playlist loadedPlaylist = Radio97283_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                Radio97283.this.playlist = loadedPlaylist;
                Radio97283.this.playlist.repeatMode = repeatMode;
                Radio97283.this.playlist.shuffleMode = shuffleMode;
                // The order matters: the state is aligned with the service before the list is
                // redrawn, and the result is saved back through the manager.
                setPlaylistState(Radio97283.this.playlist);
                Radio97283.this.updateList();
                Radio97283.this.savePlaylist();
                if (updateService) {
                    Radio97283.this.audioService.setPlaylist(Radio97283.this.playlist);
                    Radio97283.this.audioService.playerType = 3;
                }
                Radio97283.this.updateControls();
                // Restores the paused blink, which a fresh playlist would otherwise leave unset.
                if (Radio97283.this.audioService != null && Radio97283.this.isPlayingThisPlaylist() && Radio97283.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio97283.this.blinkController != null) {
                        Radio97283.this.blinkController.start();
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if ("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing stored could be loaded, so the playlist is built anew.
            Radio97283.this.expandPlaylist();
            return;
        } else if ("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as the loaded case but without savePlaylist, because expandPlaylist asks the
            // manager to save after expanding. Progress stops even when no playlist came back.
            boolean updateService = true;
            if (Radio97283.this.audioService == null
                    || Radio97283.this.audioService.getPlaylist() != null && !Radio97283.this.audioService.getPlaylist().isSamePlaylist(Radio97283.this.playlist)) {
                updateService = false;
            }
            Playlist.RepeatMode repeatMode2 = (Radio97283.this.playlist != null) ? Radio97283.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode2 = Radio97283.this.getShuffleMode();
            Playlist expandedPlaylist = Radio97283_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                Radio97283.this.playlist = expandedPlaylist;
                Radio97283.this.playlist.repeatMode = repeatMode2;
                Radio97283.this.playlist.shuffleMode = shuffleMode2;
                setPlaylistState(Radio97283.this.playlist);
                Radio97283.this.updateList();
                if (updateService) {
                    Radio97283.this.audioService.setPlaylist(Radio97283.this.playlist);
                    Radio97283.this.audioService.playerType = 3;
                }
            }
            Radio97283.this.stopProgress();
            return;
        } else if (!"com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_EXPANDING:
                        Radio97283.this.stopProgress();
                        return;
                    default:
                        return;
                }
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Carries the service's position and state over to a newly loaded playlist, then hands it to
     * the service. If the service holds a playlist that is not identical and not the same
     * playlist, it returns without touching the service. With no service playlist, the new one is
     * handed over as it is.
     */
    private void setPlaylistState(Playlist playlist) {
        if (Radio97283.this.audioService != null && playlist != null) {
            Playlist servicePlaylist = Radio97283.this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                if (!servicePlaylist.isIdentical(Radio97283.this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service list's own index is kept when the item there is the
                        // service's current item. Otherwise the current item is looked up in the
                        // new list, first as an item and then by URI. Example: the service is on
                        // index 5 but its current item sits at 3 in the new list, so 3 is used.
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), Radio97283.this.audioService.getCurrentItem())) {
                            int index2;
                            AudioItem item = Radio97283.this.audioService.getCurrentItem();
                            if (item != null) {
                                index2 = playlist.indexOf(item);
                                if (index2 == -1) {
                                    index2 = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                index2 = -1;
                            }
                            index = index2;
                        }
                        // An index of -1, or one out of range, leaves the new playlist's index
                        // unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The playback state is copied so the list can mark the current row as playing or
                // paused.
                playlist.state = Radio97283.this.audioService.getState();
            }
            Radio97283.this.audioService.setPlaylist(playlist);
            Radio97283.this.audioService.playerType = 3;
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

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }
}

/**
 * Every broadcast is ignored unless the service is playing this screen's playlist. Handles state
 * changes, position updates, now-playing text and errors; TRACK_CHANGED needs no handling here.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Radio97283.this.isPlayingThisPlaylist()) {
            String errorMessage;
            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // An unknown state name makes valueOf throw IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(errorMessage)) {
                    // On Preparing, the title comes from the service, the pause button shows, the
                    // blink stops, and the time label is forced visible because the blink may have
                    // left it hidden. The position is reset to 0.
                    case Preparing:
                        if (Radio97283.this.audioService != null) {
                            Radio97283.this.setTitleText(Radio97283.this.audioService.getNowPlayingText());
                        }
                        Radio97283.this.updatePlayPause(true);
                        if (Radio97283.this.blinkController != null) {
                            if (Radio97283.this.timeView != null) {
                                Radio97283.this.blinkController.stop();
                                Radio97283.this.timeView.setVisibility(0);
                            }
                        }
                        if (Radio97283.this.seekBar != null) {
                            Radio97283.this.seekBar.setProgress(0);
                        }
                        Radio97283.this.setTimeText("0:00");
                        break;
                    case Playing:
                        Radio97283.this.updateControls();
                        Radio97283.this.updatePlayPause(true);
                        if (Radio97283.this.blinkController != null) {
                            if (Radio97283.this.timeView != null) {
                                Radio97283.this.blinkController.stop();
                                Radio97283.this.timeView.setVisibility(0);
                                break;
                            }
                        }
                        break;
                    // The blink starts only here; every other state stops it.
                    case Paused:
                        Radio97283.this.updatePlayPause(false);
                        if (Radio97283.this.blinkController != null) {
                            Radio97283.this.blinkController.start();
                            break;
                        }
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again.
                        if (Radio97283.this.seekBar == null) {
                            Radio97283.this.seekBar = (SeekBar) Radio97283.this.findViewById(R.id.seekbar);
                        }
                        if (Radio97283.this.seekBar != null) {
                            Radio97283.this.seekBar.setProgress(0);
                        }
                        Radio97283.this.setTimeText("0:00");
                        Radio97283.this.updatePlayPause(false);
                        if (Radio97283.this.blinkController != null) {
                            if (Radio97283.this.timeView != null) {
                                Radio97283.this.blinkController.stop();
                                Radio97283.this.timeView.setVisibility(0);
                            }
                        }
                        // A stopped player clears the title, unless it already shows the no_track
                        // text, which is kept.
                        if (Radio97283.this.statusText != null && !Radio97283.this.statusText.equals(Radio97283.this.getString(R.string.no_track))) {
                            Radio97283.this.setTitleText("");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the current-row marker follows the
                // service.
                RecyclerView.Adapter adapter = Radio97283.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio97283.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    Radio97283.this.seekBar.setProgress(position);
                    Radio97283.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                Radio97283.this.setTimeText(TimeFormatter.format(position));
                return;
            } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, any other text is blanked unless
                // no_track is already shown, which matches the Stopped handling.
                if (errorMessage == null || errorMessage.length() == 0) {
                    errorMessage = Radio97283.this.getString(R.string.no_track);
                } else if (Radio97283.this.audioService != null && Radio97283.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio97283.this.statusText != null && !Radio97283.this.statusText.equals(Radio97283.this.getString(R.string.no_track))) {
                    errorMessage = "";
                }
                Radio97283.this.setTitleText(errorMessage);
                return;
            } else if (!"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action) && "com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio97283.this.setTitleText(errorMessage);
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }
}

/**
 * Builds the share text. For title "Song", album "A", artist "B" and year "1999" the text is "Song
 * (A, B, 1999)"; with only a year it is "Song (1999)". A shareable URI is appended after a space.
 * A non-empty text is wrapped in listening_to; an item with neither title nor URI gives "".
 */
private String formatNowPlaying(AudioItem item) {
    StringBuilder sb;
    boolean hasAlbum = false;
    boolean hasArtist = false;
    boolean hasYear = false;

    String trackText = "";
    if (item != null) {
        String title = item.title;
        // Without a title, the raw URI becomes the text, even when it is not a shareable URI and
        // with no parentheses: a URI "x" gives listening_to of "x".
        if (title == null || title.length() <= 0) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                trackText = item.uri;
            }
        } else {
            StringBuilder text = new StringBuilder(title);
            String album = item.album;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }
            String artist = item.artist;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }
            String year = item.year;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            if (hasAlbum || hasArtist || hasYear) {
                text.append(" (");
            }
            // The parts are joined with ", " only between present parts, so album "A" with year
            // "1999" gives "Song (A, 1999)".
            if (hasAlbum) {
                text.append(album);
                if (hasArtist) {
                    text.append(", ").append(artist);
                }
                if (hasYear) {
                    sb = new StringBuilder();
                    sb.append(text);
                    sb.append(", ").append(year);
                    text = sb;
                }
            } else if (hasArtist) {
                text.append(artist);
                if (hasYear) {
                    sb = new StringBuilder();
                    sb.append(text);
                    sb.append(", ").append(year);
                    text = sb;
                }
            } else if (hasYear) {
                sb = new StringBuilder();
                sb.append(text);
                sb.append(year);
                text = sb;
            }
            if (hasAlbum || hasArtist || hasYear) {
                sb = new StringBuilder();
                sb.append(text);
                sb.append(")");
                text = sb;
            }
            // The URI follows the closing parenthesis, as in "Song (1999) uri".
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text.append(" ");
                }
                text.append(item.uri);
            }
            trackText = text.toString();
        }
    }
    // A null item, or one with neither title nor URI, gives "", so the caller falls back to the
    // station name.
    return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
}

/**
 * Applies a sound type (1 ringtone, 2 notification, 3 alarm) to a row once WRITE_EXTERNAL_STORAGE
 * is granted. Without it, the request is stored in pendingType and pendingIndex and the permission
 * is asked for, with the type as the request code; onRequestPermissionsResult finishes the job. If
 * the permission is already granted, it applies the sound at once and clears the pending request.
 */
private void requestSoundSetting(int type, int index) {
    this.pendingType = type;
    this.pendingIndex = index;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    // -2 is BUTTON_NEGATIVE and -1 BUTTON_POSITIVE; only OK goes on to the system
                    // prompt, and every other outcome drops the pending request.
                    switch (id) {
                        case -2:
                            Radio97283.this.pendingType = -1;
                            Radio97283.this.pendingIndex = -1;
                            return;
                        case -1:
                            // pendingType is the request code, so the result handler's switch can
                            // tell which sound was wanted.
                            ActivityCompat.requestPermissions(Radio97283.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio97283.this.pendingType);
                            return;
                        default:
                            Radio97283.this.pendingType = -1;
                            Radio97283.this.pendingIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio97283.this.pendingType = -1;
                    Radio97283.this.pendingIndex = -1;
                }
            });
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        return;
    }
    // Type 3 maps to 4 because applySound takes RingtoneManager types, where the alarm is 4. Types
    // 1 and 2 keep their values.
    switch (type) {
        case 1:
            applySound(index, 1);
            break;
        case 2:
            applySound(index, 2);
            break;
        case 3:
            applySound(index, 4);
            break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
}

/**
 * Asks the manager service to load the stored playlist JSON; the outcome arrives as a
 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The age limit is passed as given: callers use
 * 0, or 86400000 (24 × 60 × 60 × 1000, one day).
 */
private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.action.LOAD", null, this, Radio97283_PlaylistManager.class);
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97283_playlist.json");
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
}

/**
 * Called when a stream lookup finishes. It clears the task and pending item at once, then posts to
 * the handler, so the dialogs change on the handler's thread. There it drops progress dialog 3,
 * builds the info fields, and shows dialog 2.
 */
void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
    this.trackInfoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Radio97283.this.removeDialog(3);
                String shoutcastInfo;
                // No metadata or the empty marker gives a plain title and no station statistics,
                // so the statistics section is hidden.
                if (meta == null || meta == StreamMetadata.empty()) {
                    Radio97283.this.trackInfoTitle = item.title;
                    shoutcastInfo = "";
                } else {
                    StringBuilder shoutcast;
                    String nl = System.getProperty("line.separator");
                    // With a song title, the station title and song are split by a blank line:
                    // "Station" and "Song" give "Station", two line breaks, then "Song".
                    if (meta.getSongTitle().length() > 0) {
                        shoutcast = new StringBuilder().append(item.title);
                        shoutcast.append(nl).append(nl).append(meta.getSongTitle());
                        Radio97283.this.trackInfoTitle = shoutcast.toString();
                    } else {
                        Radio97283.this.trackInfoTitle = item.title;
                    }
                    shoutcast = new StringBuilder();
                    // A nonzero status shows the online text; 0 shows offline.
                    shoutcast.append(Radio97283.this.getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    shoutcast.append(nl);
                    shoutcast.append(Radio97283.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)}));
                    shoutcast.append(nl);
                    shoutcast.append(Radio97283.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(meta.peakListeners)}));
                    shoutcast.append(nl);
                    shoutcast.append(Radio97283.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(meta.maxListeners)}));
                    shoutcast.append(nl);
                    shoutcast.append(Radio97283.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(meta.bitrate)}));
                    shoutcastInfo = shoutcast.toString();
                }
                Radio97283.this.trackInfoShoutcast = shoutcastInfo;
                // A stream has no artist, album or year, so these are blanked and onPrepareDialog
                // hides those sections.
                Radio97283.this.trackInfoArtist = "";
                Radio97283.this.trackInfoAlbum = "";
                Radio97283.this.trackInfoYear = "";
                Radio97283.this.trackInfoDescription = item.description;
                // A new result always opens at the top of the dialog.
                Radio97283.this.infoScrollY = 0;
                Radio97283.this.showingTrackInfo = true;
                Radio97283.this.showDialog(2);
                Radio97283.this.isNewBadHtml(item.uri);
            }
        });
    }
}

/**
 * Ends the track info lookup: no task and no pending item remain.
 */
void resetTrackInfo() {
    this.trackInfoTask = null;
    this.pendingItem = null;
}

/**
 * Shows the updated track info from its top.
 */
void updateTrackInfoViews() {
    this.infoScrollY = 0;
}

/**
 * Removes the track info dialog, so the next show builds it anew.
 */
void prepareTrackInfoDialog() {
    removeDialog(2);
}

/**
 * One listener serves both buttons; callers tell them apart by the id they are given (-1 OK, -2
 * Cancel). Cancelling by back or outside touch goes to onCancel instead.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
}

/**
 * Writes the shuffle mode to this screen's playlist and to the service's playlist, and stores it
 * under "PLAYLIST_MODE", which getShuffleMode reads before anything else. commit writes at once,
 * so the mode survives even if the process ends straight after.
 */
private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
        this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
        servicePlaylist = this.audioService.getPlaylist();
    } else {
        servicePlaylist = null;
    }
    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
    }
    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * Sets the repeat mode on the service and this screen's playlist and stores it under
 * "REPEAT_MODE"; a non-empty message is shown as a toast.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
        this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
        this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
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

private void updatePlayPause(boolean visible) {
    // Pause shows only when asked for and the service is on this playlist, so another station's
    // playback never shows a pause button here.
    if (visible && isPlayingThisPlaylist()) {
        visible = true;
    } else {
        visible = false;
    }
    if (this.playButton == null) {
        this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
        if (visible) {
            // 8 is GONE, so exactly one of play and pause takes up space in the control bar.
            this.playButton.setVisibility(8);
        } else {
            this.playButton.setVisibility(0);
        }
    }
    if (this.pauseButton == null) {
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
        if (visible) {
            this.pauseButton.setVisibility(0);
        } else {
            this.pauseButton.setVisibility(8);
        }
    }
}

/**
 * True when the URI is non-null and differs from the last one whose status page gave no metadata.
 * With lastBadHtml null, any non-null URI gives true.
 */
private boolean isNewBadHtml(String badUrl) {
    return (badUrl == null || badUrl.equals(this.lastBadHtml)) ? false : true;
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio97283_activity_title);
}

@Override
protected boolean isDetailActivity() {
    return false;
}

/**
 * Empty or null messages are ignored; 0 is Toast.LENGTH_SHORT.
 */
private void showToast(String message) {
    if (message != null && message.length() > 0) {
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

/**
 * -1 means no swatch color: the control bar keeps its background, and applyToolbarTheme falls back
 * to the theme's text color.
 */
@Override
protected void onToolbarSwatchReady(int vibrantColor, int foregroundColor) {
    if (vibrantColor != -1) {
        this.toolbarColor = vibrantColor;
        LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
        }
    }
    applyToolbarTheme(foregroundColor);
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
protected void setContentView() {
    setContentView((int) R.layout.audio_main);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Radio";
}

/**
 * Works out the foreground color, from the argument or the toolbar theme's text color, and then
 * the accent color from the toolbar theme. It tints the play, pause and stop icons and colors the
 * title and time text. SRC_IN keeps each icon's shape and alpha and replaces its color.
 */
private void applyToolbarTheme(int foregroundColor) {
    if (foregroundColor == -1) {
        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
        }
    } else {
        this.themeColor = foregroundColor;
    }
    this.accentColor = this.themeColor;
    int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
        this.accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), this.themeColor);
    }
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
        button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
        button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
        text.setTextColor(this.themeColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
        text.setTextColor(this.themeColor);
    }
    button = (ImageView) findViewById(R.id.stop);
    if (button != null) {
        button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
}

/**
 * "mounted" is the value of Environment.MEDIA_MOUNTED.
 */
private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
}

/**
 * Starts SetRingtoneService for one row once every check passes: external storage is mounted,
 * there is a playlist and the index is valid, the item is not a live stream, and a ringtone (type
 * 1) needs a phone radio. Each failed check shows a long toast (1 is LENGTH_LONG). The folder is
 * sent along so the service can find asset files.
 */
private void applySound(int index, int ringtoneType) {
    if (isExternalStorageMounted()) {
        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // getSoundName throws for any type other than 1, 2 or 4; the only caller
                    // passes those.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundName(ringtoneType)}), 1).show();
                    return;
                } else if (hasCellularRadio() || ringtoneType != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, (int) R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                }
            }
            Toast.makeText(this, (int) R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        Toast.makeText(this, (int) R.string.error_no_playlist, 1).show();
        return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundName(ringtoneType)}), 1).show();
}

private void setTimeText(String s) {
    if (this.timeView == null) {
        this.timeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.timeView != null) {
        this.timeView.setText(s);
    }
}

/**
 * The playlist index is set first, so the playlist handed to the service already points at the
 * chosen track. The track comes from the adapter; with no adapter or item nothing starts, though
 * the index has still moved.
 */
private void playTrack(int trackIndex) {
    if (this.playlist != null) {
        this.playlist.setCurrentIndex(trackIndex);
    }
    AudioItem trackToPlay = null;
    PlaylistAdapter plAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (plAdapter != null) {
        trackToPlay = (AudioItem) plAdapter.getItem(trackIndex);
    }
    if (trackToPlay != null && this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setResumePending(false);
        Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        i.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
        startService(i);
        // Dropping the title view makes updateControls rewrite the title from the service's
        // now-playing text.
        this.titleView = null;
        if (this.serviceBound) {
            updateControls();
        } else {
            this.serviceBinding = true;
            // Binding with the play intent and flag 1 (BIND_AUTO_CREATE); onServiceConnected then
            // refreshes the controls.
            bindService(i, this.playbackConnection, 1);
        }
    }
}

private void setTitleText(String s) {
    // Stored even when the view is missing, so the text is saved with the instance state.
    this.statusText = s;
    if (this.titleView == null) {
        this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
        this.titleView.setText(s);
    }
}

/**
 * The share item is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
 * item is kept only when needRefresh is set, and a progress request made before the menu existed
 * is replayed on it.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuEnabled) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(2);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }
    if (this.needRefresh) {
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.progressPending) {
            startProgress();
        }
    } else {
        this.refreshItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Dialog 2 is filled from the stored fields, and each section is hidden (8 is GONE) when its text
 * is null or empty. Dialog 3 starts the lookup for pendingItem.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
        if (this.showingTrackInfo && this.infoView != null) {
            TextView textView = (TextView) this.infoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows track_has_no_title rather than a blank line.
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View header = this.infoView.findViewById(R.id.artist_heading);
            View line = this.infoView.findViewById(R.id.artist_line);
            textView = (TextView) this.infoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (header != null) {
                    header.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            } else {
                if (header != null) {
                    header.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(0);
                }
            }
            header = this.infoView.findViewById(R.id.album_heading);
            line = this.infoView.findViewById(R.id.album_line);
            textView = (TextView) this.infoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (header != null) {
                    header.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            } else {
                if (header != null) {
                    header.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(0);
                }
            }
            header = this.infoView.findViewById(R.id.year_heading);
            line = this.infoView.findViewById(R.id.year_line);
            textView = (TextView) this.infoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (header != null) {
                    header.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            } else {
                if (header != null) {
                    header.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(0);
                }
            }
            header = this.infoView.findViewById(R.id.shoutcast_heading);
            line = this.infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (header != null) {
                    header.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            } else {
                if (header != null) {
                    header.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(0);
                }
            }
            header = this.infoView.findViewById(R.id.description_heading);
            line = this.infoView.findViewById(R.id.description_line);
            textView = (TextView) this.infoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (header != null) {
                    header.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
                return;
            } else {
                if (header != null) {
                    header.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(0);
                    // The scroll is posted so it runs after this prepare step, once the
                    // description text is set; restoring infoScrollY brings back the position
                    // saved before rotation.
                    final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio97283.this.infoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        }
    } else if (id == 3) {
        // This starts one of three info tasks: stream metadata for live streams, an asset
        // descriptor for bundled files, or a URL fetch. The stream fetch reports back to
        // showTrackInfo, the file tags to TrackInfoDialogCallback.
        if (this.pendingItem != null) {
            final AudioItem item = this.pendingItem;
            // A stream whose URI already gave empty metadata is not fetched again; its info is
            // shown straight away without statistics.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    this.pendingItem = item;
                    StreamInfoListener listener = new StreamInfoListener() {
                        public final void infoReady(StreamMetadata metadata) {
                            // A status page that can't be read is remembered, so it is not asked for again.
                            Radio97283.this.lastBadHtml = (metadata == StreamMetadata.empty()) ? item.uri : null;
                            Radio97283.this.showTrackInfo(item, metadata);
                        }
                    };
                    StreamInfoTask metadataTask = new StreamInfoTask(listener);
                    this.trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, StreamMetadata.empty());
                return;
            }
            this.pendingItem = item;
            UrlInfoListener listener = new UrlInfoListener() {
                public final void infoReady(AudioTags tags) {
                    new TrackInfoDialogCallback(Radio97283.this, item).onTrackInfo(tags);
                }
            };
            String uri;
            // Assets are opened through the AssetManager, under the playlist folder when there is
            // one: folder "music" and URI "a.mp3" give "music/a.mp3".
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                this.trackInfoTask = assetTask;
                try {
                    uri = item.uri;
                    if (this.playlist != null && !(this.playlist.folder == null || "".equals(this.playlist.folder))) {
                        uri = this.playlist.folder + "/" + uri;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(uri);
                    assetTask.execute(new AssetFileDescriptor[]{afd});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio97283.this.removeDialog(3);
                                Radio97283.this.showToast(Radio97283.this.getString(R.string.unable_to_access_audio_track, new Object[]{item.title}));
                            }
                        });
                        return;
                    }
                    return;
                }
            }
            UrlInfoTask urlTask = new UrlInfoTask(listener);
            this.trackInfoTask = urlTask;
            urlTask.execute(new String[]{item.uri});
            return;
        } else if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio97283.this.removeDialog(3);
                }
            });
        }
    }
}

/**
 * Dialog 2 shows track info; its inflated view is kept in infoView for onPrepareDialog and for
 * saving the scroll. OK or cancel clears showingTrackInfo, so a recreated screen does not reopen
 * it. Dialog 3 is an indeterminate progress dialog, and cancelling it cancels the running lookup.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
        case 2:
            this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    Radio97283.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio97283.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Radio97283.this.trackInfoTask != null) {
                        Radio97283.this.trackInfoTask.cancel(true);
                        Radio97283.this.trackInfoTask = null;
                        Radio97283.this.pendingItem = null;
                        Radio97283.this.removeDialog(3);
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

/**
 * From API 23, writing system settings needs the user to grant it; below that it is always
 * allowed.
 */
private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
}

/**
 * Explains why settings access is needed. OK opens the system screen for this package with request
 * code 50, and onActivityResult picks the request up from pendingType and pendingIndex; any other
 * outcome drops it.
 */
private void requestWriteSettings(final int type, int index) {
    this.pendingType = type;
    this.pendingIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int id) {
            switch (id) {
                case -2:
                    Radio97283.this.pendingType = -1;
                    Radio97283.this.pendingIndex = -1;
                    return;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                    Radio97283.this.startActivityForResult(intent, 50);
                    return;
                default:
                    Radio97283.this.pendingType = -1;
                    Radio97283.this.pendingIndex = -1;
                    return;
            }
        }
    }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            Radio97283.this.pendingType = -1;
            Radio97283.this.pendingIndex = -1;
        }
    });
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the settings screen, the stored request goes on to requestSoundSetting, which may
    // still need the storage permission. If settings access was not granted, the request is
    // dropped.
    if (requestCode == 50) {
        if (canWriteSettings()) {
            if (this.pendingType != -1 && this.pendingIndex != -1) {
                requestSoundSetting(this.pendingType, this.pendingIndex);
            }
        } else {
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

@Override
protected void onUserLeaveHint() {
}

/**
 * The request code is the sound type from requestSoundSetting, and pendingIndex still holds the
 * row. An empty result array, as with an interrupted request, counts as denied, and the pending
 * request is cleared in every case.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                applySound(this.pendingIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                applySound(this.pendingIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                applySound(this.pendingIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
}

/**
 * Expands the refresh item's action view as a busy indicator. Before the menu exists, it only
 * records the wish in progressPending.
 */
private void startProgress() {
    boolean pending;
    if (this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        pending = false;
    } else {
        pending = true;
    }
    this.progressPending = pending;
}

private void stopProgress() {
    if (this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.progressPending = false;
}

/**
 * Does nothing unless the service is on this playlist. The title is only rewritten when titleView
 * has been dropped, as after playTrack or onStop; the ticks restart while playing, and play or
 * pause follows the service.
 */
private void updateControls() {
    if (this.audioService != null && isPlayingThisPlaylist()) {
        if (this.audioService.isTrackLoaded()) {
            int position;
            if (this.titleView == null) {
                setTitleText(this.audioService.getNowPlayingText());
            }
            position = this.audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (this.audioService.isPlaying() && this.timeView != null) {
                // An earlier post is removed first, so only one tick chain runs.
                this.timeView.removeCallbacks(this.progressUpdater);
                this.timeView.postDelayed(this.progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPause(this.audioService.isPlaying());
    }
}

/**
 * Preferences shared under a fixed name, holding the shuffle and repeat modes; list position uses
 * this activity's own preferences. 0 is MODE_PRIVATE.
 */
private SharedPreferences getPrefs() {
    return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", 0);
}

private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
        // With nothing saved, the list starts at the top.
        int index = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
        }
    }
}

private void saveListPosition() {
    if (this.layoutManager != null) {
        // -1 (no row fully visible, as with an empty list) is saved as 0.
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (this.playlist != null) {
                    // The player state and current index are stored next to the scroll position.
                    editor.putString("playerState", this.playlist.state.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}

/**
 * False when either the service or the playlist is missing.
 */
private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
}

// The stored shuffle mode, else the playlist's, else the service's, else sequential.
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) {
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
    }
    if (shuffleMode == null) {
        if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    return shuffleMode;
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Builds the screen: it inflates the radio controls, wires the buttons and list, restores saved
 * dialog and progress state, and decides on auto-play. Then it either waits on, or asks, the
 * playlist manager, or builds the playlist at once from resource arrays. It finishes with the
 * volume stream, ads, rotation and toolbar colors.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio97283_activity_title);

    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
        musicControlsStub.setLayoutResource(R.layout.radio_controls);
        // -1 is View.NO_ID, so the inflated layout keeps its own root id.
        musicControlsStub.setInflatedId(-1);
        View musicControlsView = musicControlsStub.inflate();
        if (musicControlsView == null) {
            musicControlsStub.setVisibility(8);
        }
    }
    if (this.playButton == null) {
        this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
        this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
        this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
        this.stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
        this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.stationId == -1) {
        this.stationId = StationInfo.getDefaultStationId(this);
    }
    boolean resuming = false;
    if (savedInstanceState != null) {
        this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        // These keys must match the ones written in onSaveInstanceState.
        this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (this.pendingItem != null) {
            resuming = true;
        }
        this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        this.statusText = savedInstanceState.getString("StatusText");
        if (this.statusText != null) {
            setTitleText(this.statusText);
        }
        this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
        // Only a fresh launch takes the track from the intent, so a rotation does not replay it.
        this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A fresh launch plays from the start unless it came from the notification.
    boolean z = savedInstanceState == null && !fromNotification;
    this.autoPlayOnStart = z;
    // While the manager is already working, no new request is sent; its broadcast delivers the
    // playlist. On a fresh create, expandability is worked out here because no saved value exists.
    if (Radio97283_PlaylistManager.isLoading(this)) {
        if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97283_track_types, R.array.Radio97283_track_files);
            this.needRefresh = this.playlistExpandable;
        }
        if (Radio97283_PlaylistManager.isExpanding(this)) {
            startProgress();
        }
    } else {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97283_track_types, R.array.Radio97283_track_files);
        if (this.playlistExpandable) {
            this.needRefresh = true;
            // With the info dialog or a lookup being restored, any stored playlist is accepted
            // (age 0 is passed); otherwise the limit is one day.
            if (this.showingTrackInfo || resuming) {
                requestPlaylistLoad(0);
            } else {
                requestPlaylistLoad(86400000);
            }
        } else {
            // Non-expandable playlists are built at once from the track arrays, with the class
            // name as id and repeat off.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Radio97283/radio_playlist_468636_504518_97283";
            expander = expander.addTracks(this, R.array.Radio97283_track_files, R.array.Radio97283_track_titles, R.array.Radio97283_track_descriptions, R.array.Radio97283_track_types);
            expander.source = Playlist.Source.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = getClass().getName();
            this.playlist = expander.build();
            updateList();
        }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
        this.rotation = display.getRotation();
    }
    applyToolbarTheme(-1);
}

/**
 * The playlist goes into the manager's shared slot before the SAVE intent is sent; the intent
 * itself carries only the file name.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.action.SAVE", null, this, Radio97283_PlaylistManager.class);
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97283_playlist.json");
    Radio97283_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
}

/**
 * Puts an empty expander-built playlist in the shared slot and sends the resource ids of the track
 * arrays, asking the manager to save after expanding. The application context is used for the
 * intent, and progress runs until EXPANDED or ERROR_EXPANDING arrives.
 */
private void expandPlaylist() {
    Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97283_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio97283/radio_playlist_468636_504518_97283";
    expander.source = Playlist.Source.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio97283_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97283_track_files);
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97283_track_titles);
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97283_track_descriptions);
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97283_track_types);
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97283_playlist.json");
    intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
}

/**
 * Creates the adapter on first use, otherwise swaps the playlist into it, then restores the scroll
 * position. When the service is already bound it performs the pending auto-play with the same
 * rules as onServiceConnected; without a service the requests wait for the connection.
 */
private void updateList() {
    if (this.recyclerView != null) {
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio97283));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean playFirstTrack;
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = false;
                if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                    isSamePlaylist = true;
                }
                if (this.audioService.isStopped()) {
                    playFirstTrack = true;
                } else if (this.audioService.isPaused() && !isSamePlaylist) {
                    playFirstTrack = true;
                } else {
                    playFirstTrack = false;
                }
                if (playFirstTrack) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayOnStart) {
                boolean isSamePlaylist = false;
                if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                    isSamePlaylist = true;
                }
                if (this.audioService.isStopped()) {
                    playFirstTrack = true;
                } else if (this.audioService.isPaused() && !isSamePlaylist) {
                    playFirstTrack = true;
                } else {
                    playFirstTrack = false;
                }
                if (playFirstTrack) {
                    playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }
}

@Override
protected void onRestart() {
    super.onRestart();
    // Only manager-built playlists are refreshed on return: EXPANDED re-expands, and SAVED reloads
    // with a one-day age limit. Any other status changes nothing.
    if (this.playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus status = Radio97283_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(86400000);
        }
    }
}

@Override
public void onStart() {
    super.onStart();
    // Binds with the START action and player type 3 unless a bind exists or is under way. Flag 1
    // is BIND_AUTO_CREATE, so the service is created if needed.
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!(this.serviceBound || this.serviceBinding)) {
        this.serviceBinding = true;
        Intent i = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
        i.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
        bindService(i, this.playbackConnection, 1);
    }
    IntentFilter filter;
    if (this.audioReceiver == null) {
        filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
        filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
        filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
        filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        this.audioReceiver = new AudioServiceReceiver();
        if (this.audioReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
        }
    }
    if (this.ringtoneReceiver == null) {
        filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        this.ringtoneReceiver = new SetRingtoneReceiver();
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
    }
    if (this.playlistReceiver == null) {
        filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.galravik.unitedstatesradio.Radio97283.PlaylistManager.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        this.playlistReceiver = new PlaylistManagerReceiver();
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
    }
    // On a first start audioService is still null and this does nothing; after a restart the old
    // reference lets the controls refresh before the connection reports.
    updateControls();
}

/**
 * Maps RingtoneManager types 1, 2 and 4 to their display names; any other value throws.
 */
private String getSoundName(int ringtoneType) {
    switch (ringtoneType) {
        case 1:
            return getString(R.string.ringtone);
        case 2:
            return getString(R.string.notification_sound);
        case 4:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
}

@Override
public void onPause() {
    super.onPause();
    // Saved on every pause, so the list reopens where it was left.
    saveListPosition();
    this.retainingInstance = false;
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * The item id is the row index and the group id the action: 1–3 set sounds (settings access
 * first), 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels, 14–15 play,
 * 16 pauses, 17 stops, 18 resets progress, 19 deletes. An id of -1 and unknown groups go to the
 * base class.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    AudioItem item2;
    if (index == -1) {
        return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
        case 1:
            if (this.ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundSetting(1, index);
                    break;
                } else {
                    requestWriteSettings(1, index);
                    break;
                }
            }
            break;
        case 2:
            if (this.notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundSetting(2, index);
                    break;
                } else {
                    requestWriteSettings(2, index);
                    break;
                }
            }
            break;
        case 3:
            if (this.alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundSetting(3, index);
                    break;
                } else {
                    requestWriteSettings(3, index);
                    break;
                }
            }
            break;
        case 4:
            if (this.shareEnabled) {
                Intent shareIntent = null;
                if (this.playlist != null) {
                    item2 = this.playlist.getItem(index);
                    if (item2 != null) {
                        // An item with neither title nor URI gives "", so the station name is
                        // shared instead.
                        String nowPlayingText = formatNowPlaying(item2);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, new Object[]{StationInfo.getStationName(this, this.stationId)});
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    } else {
                        Toast.makeText(this, (int) R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, (int) R.string.error_no_playlist, 1).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    break;
                }
            }
            break;
        case 11:
            if (this.playlist != null) {
                item2 = this.playlist.getItem(index);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    // Separate request codes from IdGenerator keep this PendingIntent distinct
                    // from the load one below, since a PendingIntent's identity includes its
                    // request code.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String str = item2.title;
                    Intent i = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                    i.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
                    i.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        i.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist.id);
                    }
                    i.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97283_PlaylistManager.getActionPrefix());
                    if (str != null && !str.isEmpty()) {
                        i.putExtra("com.galravik.unitedstatesradio.extra.TITLE", str);
                    }
                    Intent loadIntent = Radio97283_PlaylistManager.createLoadIntent(this, "Radio97283_playlist.json");
                    i.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
                    if (pi != null) {
                        // With the cache service bound, the play intent travels with the download
                        // request; otherwise the same request goes as an intent with AUTOPLAY
                        // true.
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(item2.uri, false, true, pi);
                        } else {
                            Intent startServiceIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
                            startServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                            startServiceIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pi);
                            startService(startServiceIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    Toast.makeText(this, (int) R.string.error_unable_to_start_audio_service, 1).show();
                    break;
                }
            }
            break;
        case 12:
            if (this.playlist != null) {
                item2 = this.playlist.getItem(index);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    Intent intent;
                    if (this.cacheService == null) {
                        intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                        startService(intent);
                        break;
                    }
                    this.cacheService.download(item2.uri);
                    break;
                }
            }
            break;
        case 13:
            if (!(this.playlist == null || this.cacheService == null || (item2 = this.playlist.getItem(index)) == null)) {
                this.cacheService.cancelDownload(item2.uri);
                break;
            }
            break;
        case 14:
        case 15:
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
        case 16:
            if (!(this.audioService == null || this.playlist == null)) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(index);
                // Pause and stop act only on the row the service is on; other rows are ignored.
                if (isCurrentTrack) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
            }
            break;
        case 17:
            if (!(this.audioService == null || this.playlist == null)) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
            }
            break;
        case 18:
            if (!(this.audioService == null || this.playlist == null)) {
                boolean isCurrentTrack;
                // For the current track the service position is reset as well as the cached
                // progress. Any other row only has its cached progress reset, and only when the
                // cache service is bound.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumePending(false);
                    this.audioService.resetPosition();
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
                    }
                    isCurrentTrack = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
                    isCurrentTrack = true;
                } else {
                    isCurrentTrack = false;
                }
                if (isCurrentTrack) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            break;
        case 19:
            if (this.playlist != null) {
                item2 = this.playlist.getItem(index);
                if (item2 != null) {
                    Intent i2;
                    if (this.cacheService == null) {
                        i2 = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i2.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item2.uri);
                        startService(i2);
                    } else {
                        this.cacheService.deleteItem(item2.uri);
                    }
                    break;
                }
            }
            break;
        case 6:
            if (this.playlist != null) {
                item2 = this.playlist.getItem(index);
                if (item2 != null) {
                    this.pendingItem = item2;
                    showDialog(3);
                    break;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
    }
    return true;
}

@Override
public void onSaveInstanceState(Bundle outState) {
    // The scroll offset is read from the live dialog view when it is showing; otherwise the last
    // stored value is not written, and onCreate falls back to 0.
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
        outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.infoView != null) {
        View scrollView = this.infoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            this.infoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.infoScrollY);
        }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
}

/**
 * Saves a manager-built playlist unless a save is already running, then cancels the cache pass,
 * unbinds, and unregisters the receivers. It also stops the progress ticks and drops cached views.
 * audioService itself is kept until onDestroy.
 */
@Override
public void onStop() {
    super.onStop();
    if (this.playlistExpandable) {
        if (!Radio97283_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
    }
    if (this.cacheSyncTask != null) {
        this.cacheSyncTask.cancel(true);
        this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceBinding) {
        unbindService(this.playbackConnection);
        this.serviceBound = false;
        this.serviceBinding = false;
    }
    if (this.audioReceiver != null) {
        this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
        this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
        this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
        this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
        this.playlistReceiver = null;
    }
    // The progress ticks stop here; updateControls starts them again once the service is bound.
    if (this.timeView != null) {
        this.timeView.removeCallbacks(this.progressUpdater);
    }
    if (this.seekBar != null) {
        this.seekBar.removeCallbacks(this.progressUpdater);
    }
    this.titleView = null;
    this.seekBar = null;
    stopProgress();
}

@Override
public void onDestroy() {
    // A lookup still running would report to a destroyed screen, so it is cancelled here.
    if (this.trackInfoTask != null) {
        this.trackInfoTask.cancel(true);
        this.trackInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
}

private static String getEventPrefix() {
    return "Radio".toLowerCase() + "_event";
}

/**
 * No TelephonyManager counts as having a radio; otherwise any phone type but 0 (PHONE_TYPE_NONE)
 * does.
 */
private boolean hasCellularRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    Intent emailIntent;
    boolean handled = false;
    // The repeat items are only handled when a playlist exists. The shuffle items apply but leave
    // handled false, so the base class also sees them.
    switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, (int) R.string.no_current_track, 1).show();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String shareText = "";
            // Without a loaded track, the playlist's current item is formatted. Otherwise the
            // service's text is used unless it is empty or no_track, followed by a shareable URI:
            // text "Song" with URI "u" gives listening_to "Song", a space, then "u". Empty text
            // falls back to the station name.
            if (this.audioService == null || !this.audioService.isTrackLoaded()) {
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(this.playlist.getCurrentItem());
                }
            } else {
                String trackTitle = this.audioService.getNowPlayingText();
                if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[]{StationInfo.getStationName(this, this.stationId)});
            }
            emailIntent = new Intent("android.intent.action.SEND");
            emailIntent.setType("text/plain");
            emailIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(emailIntent);
            handled = true;
            break;
        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
    }
    return handled || super.onOptionsItemSelected(item);
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause resets it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onResume() {
    super.onResume();
}

/**
 * Builds a row's context menu with the row index as every item id and the action as the group id,
 * matching onContextItemSelected. The info entry needs a real item, and the ringtone entry also
 * needs a phone radio.
 */
@Override
public final void a(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            CharSequence title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, index, 0, (int) R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle((int) R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, index, 0, (int) R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, index, 0, (int) R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, index, 0, (int) R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, index, 0, (int) R.string.audio_context_menu_share);
        }
    }
}

@Override
protected boolean isParentReachable() {
    return materialChecker.isThemeEnabled(this, "material");
}

/**
 * A row tap plays that row; negative indexes are ignored.
 */
@Override
public final void a(int index) {
    if (index >= 0) {
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }
}

/**
 * Play hands the service this playlist and resumes from its current index, or index 0 with no
 * playlist. Prev and next go to the service when it is on this playlist; otherwise they only move
 * this list's cursor and redraw. The indicators toggle shuffle and cycle repeat OFF, ONE_TRACK,
 * ALL_TRACKS, then OFF again.
 */
@Override
public void onClick(View view) {
    if (view != null) {
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                i.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                i.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                startService(i);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, (int) R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, (int) R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }
}

}
