/*
 * Runs one radio screen: a playlist in a RecyclerView, a play/pause/stop bar, and menus for
 * sharing, track info, ringtones and cache downloads. onCreate builds the playlist straight from
 * resource arrays, or asks Radio97294_PlaylistManager to load, expand or save it in the
 * background. The manager hands its result back through its static current-playlist slot plus a
 * local broadcast, which PlaylistManagerReceiver adopts. onStart binds AudioService and registers
 * the receivers, and onStop undoes both. The shared playlist field, the audioService reference and
 * lazily found views link the service callbacks, the broadcast receivers, the button handlers and
 * the context menu. Every UI step first checks isPlayingCurrentPlaylist, so a service playing some
 * other list never drives this screen.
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

/**
 * Listens to clicks on the control bar and to the playlist adapter's two callbacks: a(int) for a
 * row tap and a(ContextMenu, int) for building a row's context menu. onContextItemSelected decodes
 * the menu that a(ContextMenu, int) builds: the group id selects the action and the item id
 * carries the row index.
 */
public class Radio97294 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    //=====================================================
    //              INNER CLASSES
    //=====================================================

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads everything through this reference, so it must be set before execute. If
         * it is null, doInBackground throws a NullPointerException on its first line.
         */
        Radio97294 owner;

        /**
         * Runs on a worker thread. For each playlist entry it brings the cache service's record in
         * line with the files on disk and with network rules, starts queued downloads, and marks
         * the entry the service is playing. It returns hasChanges boxed as a Boolean, and
         * onPostExecute turns that into one adapter refresh.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean hasChanges = false;

            // Needs both a playlist and the cache service. With the audio service bound, the first
            // branch also tracks now-playing state. Without it, the second branch only reconciles
            // flags and states.
            if (ownerPlaylist != null && owner.cacheService != null)
            {
                // An entry only stays marked cached while isDownloadAllowed() holds and its file
                // exists. So when downloads are disallowed, every cached entry has its flag
                // cleared on this pass and hasChanges becomes true.
                final boolean isWifi = NetworkState.isDownloadAllowed();
                final boolean isOnline = NetworkState.isOnline();

                if (owner.audioService != null)
                {
                    // When the service plays another playlist, currentItem is AudioItem.empty().
                    // The marking at the end of the loop also requires isSamePlaylist, so no row
                    // of this list is marked from another list's current item.
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // isCancelled is checked before every entry, so cancel(true) from onStop ends
                    // the scan between entries rather than finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri2 = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Entries the cache service has no record for skip reconciliation, but
                            // they can still be marked as playing or paused further down.
                            if (owner.cacheService.hasItem(uri2))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri2);

                                // A cached entry loses its flag when its file is missing or
                                // downloads are disallowed. An uncached entry in DOWNLOADED state
                                // either regains the flag (file present, downloads allowed) or
                                // drops back to NONE. That second case counts as a change in both
                                // outcomes.
                                if (cacheItem.cached)
                                {
                                    if (!(isWifi && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setFlag(uri2, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName))
                                        owner.cacheService.setFlag(uri2, true);
                                    else
                                        owner.cacheService.setState(uri2, CacheItem.CacheState.NONE);

                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries start downloading only when online and only if
                                // downloadable and not a live stream. PLAYING or STREAMING entries
                                // that are not the service's current item of this playlist drop to
                                // STOPPED, so no old row keeps looking active.
                                if (isOnline && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem))
                                {
                                    owner.cacheService.setState(uri2, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The service's current entry is marked STREAMING, PLAYING or PAUSED
                            // from the live service state. A stopped service leaves the entry as
                            // it is. While playback runs, every pass reports a change, so the list
                            // refreshes after each pass.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = owner.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    cacheService.setState(uri2, state);
                                    hasChanges = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    cacheService = owner.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                    cacheService.setState(uri2, state);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only flags and states are reconciled. The continue
                    // statements skip the change flag for entries that are already consistent:
                    // cached with the file present, or uncached and not DOWNLOADED.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri = item.uri;

                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    owner.cacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName))
                                        owner.cacheService.setFlag(uri, true);
                                    else
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refreshes the whole adapter only when the task was not cancelled and the scan changed
         * something. The cast relies on doInBackground always returning a Boolean.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled())
            {
                if ((Boolean)result == true)
                {
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests sent to Radio97294_PlaylistManager.
     * It is registered only between onStart and onStop, so results that arrive while the screen is
     * stopped are lost, and onRestart asks the manager for its status to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced. It is true when the service
                // holds no playlist, or holds one that isSamePlaylist matches against the old
                // list. Only then is the service handed the newly loaded list below.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist keeps the current repeat and shuffle modes, whatever the file
                // held.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The stored preference wins over the old list's mode; see getPlaylistShuffleMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // The manager passes the playlist through a static slot rather than in the intent.
                // A null slot leaves the screen on its current playlist.
                Playlist loadedPlaylist = Radio97294_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync runs before the adapter is set up, so the new list already
                    // carries the service's current index and playback state when its rows are
                    // bound.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    // Writes the loaded list back to the file so the modes carried over above are
                    // saved with it.
                    savePlaylistToFile();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // Uses the same player type value, 3, that onStart puts in the bind intent
                        // and every play intent carries.
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restores the blinking time display when the service is paused on this
                    // playlist, because the Paused broadcast may have arrived before this list was
                    // adopted.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to rebuilding the list from the resource arrays. That
                // request also asks the manager to save after expanding, and it shows the refresh
                // spinner.
                refreshPlaylistFromResources();
            }
            else if ("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handles an expansion the same way as a load, but does not save here, since the
                // expand request already asked the manager to save. The spinner is hidden even
                // when no playlist came back.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio97294_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            }
            else if (!"com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action);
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
     * Mirrors AudioService broadcasts into the control bar and the rows. Registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Checked before the action, so state, position, text and error broadcasts for another
            // playlist never overwrite this screen.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // While preparing, the bar already shows pause, and the seek bar and time
                    // restart at 0:00 for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;

                    // onStop nulls seekBar, so it is looked up again here. The title is blanked
                    // unless it already shows the no_track text, so that placeholder survives a
                    // stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // updateNowPlayingUi restarts the one-second progress loop that stops
                    // rescheduling itself while playback is not running.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the time text blinks until a later Preparing, Playing or
                    // Stopped state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // recyclerView is used without a null check; it is assigned in onCreate, which
                // runs before onStart registers this receiver. Rows are refreshed after every
                // state change so the row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches update the time text. The seek bar is only moved when it still
                // exists, since onStop nulls it.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes no_track. While the service is stopped, any
                // other title is blanked. For example, stopped with "Song" shown and text "News"
                // arriving, the title becomes "". The only exception is when the screen already
                // shows no_track.
                String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if (!"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    //=====================================================
    //              CONSTANTS
    //=====================================================

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Request codes 1 to 3 equal the request types of setRingtoneWithPermission, which passes its
     * type straight to requestPermissions. REQUEST_WRITE_SETTINGS is the activity-result code for
     * the system write-settings screen.
     */
    private static final int REQUEST_EXTERNAL_STORAGE2 = 2;
    private static final int REQUEST_EXTERNAL_STORAGE3 = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the getPrefs file; both hold enum names that are read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    //=====================================================
    //              MEMBERS
    //=====================================================

    private String statusText;
    /**
     * Set on a fresh launch that did not come from the notification. Track 0 is then played once
     * both the service and the playlist are ready.
     */
    private boolean autoPlayPending;
    /**
     * Index from the AutoPlayTrack extra, or -1 for none. onServiceConnected or
     * setupPlaylistAdapter uses it, whichever first sees both a playlist and a service, and then
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * -1 until onCreate fills in the default station. The share actions use the station name as
     * their fallback text.
     */
    int stationId = -1;
    /**
     * The ringtone request waiting on a permission dialog or result, as request type and row
     * index. -1 means none, and every path that finishes or refuses the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    // The audio service
    private AudioService audioService;

    // Receiver for playback state changes
    private AudioServiceReceiver audioServiceReceiver;

    // The audio cache service
    private AudioCacheService cacheService;

    // Cache binder
    private CacheSession cacheBinder;

    // Whether the cache service is bound
    private boolean cacheBound;

    /**
     * The three receivers are non-null only while registered, from onStart to onStop, and the null
     * checks in onStart keep them from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast is reused, so a quick series of mode changes replaces the message shown instead of
     * queueing toasts.
     */
    private Toast statusToast = null;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    private LocalBroadcastManager localBroadcastManager;

    private LinearLayoutManager layoutManager;
    private int toolbarColor;

    /**
     * Tints the play, pause and stop icons and colors the title and time text in
     * applyToolbarColor; themeTintColor holds the accent derived from it.
     */
    private int themeColor = 0xdfffffff;
    private int themeTintColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, and serviceBindRequested as soon as
     * bindService is called. Together they stop onStart from binding twice and let onStop unbind a
     * bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * With these flags only the track-info and share entries reach the row menu. The ringtone,
     * notification and alarm groups are added only when their flag is set.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Non-null only while the menu has a refresh item, that is, when needRefreshAction was set at
     * menu creation. The spinner is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Decided by Playlist.isExpandable over the track type and file arrays. When true, the
     * playlist goes through the manager's file load, expand and save; otherwise it is built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;

    /**
     * The fields down to infoDialogView hold the track-info dialog's content and fetch state. They
     * are saved in onSaveInstanceState and read back in onCreate, so an open or loading dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status page gave no metadata. isNewBadHtml compares
     * against it so the same page is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Set when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View infoDialogView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Created with the activity, so runnables posted from the track-info callbacks run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    /**
     * Checked by isParentReachable against the material theme.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

    protected RecyclerView recyclerView;

    /**
     * The list shown in the rows. It is replaced when the manager loads or expands a list. When
     * the service already plays the same playlist, it is swapped for the service's own instance,
     * so both sides share one current index and one set of modes.
     */
    private Playlist playlist;

    //=====================================================
    //              SERVICE CONNECTION
    //=====================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Casts the binder to ServiceBinder and takes the service from serviceRef. If that yields
        // null, audioService stays null and the later steps are skipped.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // A service with no list or an empty one is given this playlist. A service on the same
            // playlist has its instance adopted here and in the adapter. A service on a different
            // list keeps it, and this screen leaves it alone.
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    // recyclerView is assumed set by onCreate. The adapter can still be null when
                    // the playlist has not arrived yet.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // Plays the requested row only if the service is stopped, or paused on a different
                // list, so reopening the screen never restarts what is already playing. The
                // request is cleared whichever way that goes, so it fires at most once.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag changes. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The shared audio_cache.dat is selected first, and then mergeAndDelete is called with
            // this activity's own cache file name.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97294_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its reference; only the flag and cacheBinder are cleared.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    //=====================================================
    //              BLINKER
    //=====================================================

    private boolean titleBlinkVisible = false;

    /**
     * Each run flips the time text between visible and invisible, so a paused position flashes.
     * How often it runs is set by BlinkController. stopBlinking forces the text visible again,
     * since a run may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it, and posts itself again one second later while the
     * service is playing. The loop ends on its own once playback stops. A position of -1 shows
     * 0:00. It reposts on the seek bar when one exists, otherwise on the time view, and onStop
     * removes it from both.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int trackPosition = audioService.getPosition();

                    if (trackPosition != -1)
                    {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    int trackPosition = audioService.getPosition();

                    if (trackPosition != -1)
                        setTimeText(TimeFormatter.format(trackPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //=====================================================
    //              VIEWS
    //=====================================================

    private ImageButton playButton;
    /**
     * These views are looked up lazily and looked up again after being nulled. A null
     * trackTitleView also tells updateNowPlayingUi that the title has not been written since the
     * last start or play.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Builds the share text for an entry. Title Song, album Live, artist Band and year 1999 give
     * "Song (Live, Band, 1999)". With only a year it gives "Song (1999)". Streamable entries get a
     * space and the URI appended. With no title the URI alone is used, and with neither an empty
     * string is returned. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String buf = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumDefined = album != null && album.length() > 0;
                boolean artistDefined = artist != null && artist.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;

                if (albumDefined || artistDefined || yearDefined)
                {
                    title += " (";

                    if (albumDefined)
                    {
                        title += album;

                        if (artistDefined)
                            title += ", " + artist;

                        if (yearDefined)
                            title += ", " + year;
                    }
                    else if (artistDefined)
                    {
                        title += artist;

                        if (yearDefined)
                            title += ", " + year;
                    }
                    else if (yearDefined)
                        title += year;

                    title += ")";
                }

                if (!item.hasShareableUri())
                {
                    buf = title;
                }
                else if (title.length() > 0)
                    buf = title + " " + item.uri;
                else
                    buf = item.uri;
            }
            else
            {
                final String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    buf = item.uri;
            }
        }

        buf = (buf.length() > 0) ? getString(R.string.listening_to, buf) : "";

        return buf;
    }

    //=====================================================
    //              ANDROID LIFECYCLE
    //=====================================================

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        // Nothing extra to restore here; onCreate reads the saved bundle itself.
        super.onRestoreInstanceState(state);
    }

    /**
     * Every key written here must match the one onCreate reads back, including LastBad7Html. The
     * dialog's scroll offset is only captured while the info dialog is shown and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoDialogView != null)
        {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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
     * The running fetch is cancelled and the pending item dropped, so no fetch result for this
     * instance arrives after it is gone.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the first visible row and the playlist's state and index on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Reads the player type preference, then binds AudioService with BIND_AUTO_CREATE and the
     * PLAYER_TYPE extra. It also registers the playback, ringtone and playlist receivers. These
     * use localBroadcastManager, which onCreate must already have set.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the bar up to date at once if a service reference is already held; otherwise the
        // connection callback does it.
        updateNowPlayingUi();
    }

    /**
     * For an expandable playlist, saves the list unless the manager is already saving or
     * expanding. Then it cancels the sync task, unbinds, unregisters all receivers and stops the
     * progress loop. The title view and seek bar are nulled so they are looked up afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio97294_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even when the bind was only requested and not yet connected.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Catches up on manager results missed while stopped, for expandable playlists only. An
     * EXPANDED status triggers a fresh expansion. A SAVED status triggers a load with a maximum
     * age of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio97294_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylistFromResources();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(24L * 60L * 60L * 1000L);
        }
    }

    /**
     * Back from the system write-settings screen. If the permission is now granted, the pending
     * ringtone request continues through the storage-permission step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when a service is held and isSamePlaylist matches this screen's list against the
     * service's list.
     */
    private boolean isPlayingCurrentPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A dominantColor of -1 leaves the control bar background alone. The status color is applied
     * either way, and -1 there makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int statusBarColor)
    {
        if (dominantColor != -1)
        {
            toolbarColor = dominantColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(statusBarColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability depends on the material theme check.
        return parentChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets localBroadcastManager first, because onStart needs it. Then it inflates the controls,
     * wires the buttons, sets up the recycler, restores saved state and works out auto-play.
     * Finally it gets a playlist: directly from resources, or from the manager, which answers
     * later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97294_activity_title);

        // The radio_controls layout replaces the stub. setInflatedId(View.NO_ID) keeps whatever id
        // the inflated root declares instead of overwriting it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationInfo.getDefaultStationId(this);

        // Track info was being shown or fetched before the activity was recreated
        boolean trackInfoPending = false;

        // These keys mirror onSaveInstanceState. A restored item or a visible dialog marks track
        // info as pending, which changes the load request below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back in the view and in statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean usingNotification = false;

        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh create, so recreation never replays the
            // request.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            usingNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not from the notification asks for track 0 to auto-play once both the
        // service and the playlist are ready.
        autoPlayPending = savedInstanceState == null && !usingNotification;

        // When the manager is idle, an expandable list is loaded in the background. The maximum
        // age is one day, or 0 when track info is open or pending. Otherwise the list is built
        // here from the resource arrays and shown at once.
        if (!Radio97294_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97294_track_types, R.array.Radio97294_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Schedule loading/expansion of Playlist in the background so that we can show the UI sooner
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                // The same settings as refreshPlaylistFromResources: URL, AUTOMATIC source, stored
                // shuffle mode, repeat OFF, and the class name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.url = "Radio97294/radio_playlist_468636_504518_97294";

                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio97294_track_files, R.array.Radio97294_track_titles, R.array.Radio97294_track_descriptions, R.array.Radio97294_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                setupPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already busy, and its result will arrive by broadcast. Expandability
            // is only recomputed on a fresh create, since recreation restored it. The spinner
            // shows while an expansion runs.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97294_track_types, R.array.Radio97294_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio97294_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColor take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    //=====================================================
    //           MISC HELPER FUNCTIONS
    //=====================================================

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button passed to it.
        // Back or an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Looks the time view up on first use. Nothing is shown if the layout has no such view.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded even when the view is missing, because the receivers compare against
     * it and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Acts only when the time view exists. After stopping the blinker it forces the text visible,
     * since the last blink may have hidden it.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * False without a cache service or for a null or empty name. Otherwise the name is resolved
     * through getItemPath and checked on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    //=====================================================
    //           HELPER FUNCTIONS
    //=====================================================

    // Type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setRingtoneFromItem(int trackIndex, int type)
    {
        // Checks in order: storage mounted, playlist present, valid row, not a live stream, and
        // telephony when a ringtone is asked for. Each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        boolean externalStorageMounted = isExternalStorageMounted();

        if (externalStorageMounted)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only a ringtone (type 1) needs telephony; notification and alarm sounds
                        // do not.
                        if (hasTelephony() || type != 1)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        String typeName = getRingtoneTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException otherwise. That is why callers
     * convert request type 3 to sound type 4 before calling in.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeStringId;

        switch (type)
        {
            case 4:
                typeStringId = R.string.alarm_sound;
                break;

            case 1:
                typeStringId = R.string.ringtone;
                break;

            case 2:
                typeStringId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(typeStringId);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) there is no runtime check and the answer is always true.
     */
    private boolean canWriteSettings()
    {
        boolean permit = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permit = Settings.System.canWrite(this);

        return permit;
    }

    /**
     * Keeps the request pair, then offers to open the system write-settings screen for this
     * package. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS. Refusing or
     * cancelling drops the pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // No
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Request type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE: // Yes
                                        // Reads pendingRequestType at click time as the request
                                        // code; it still holds the type stored when the dialog
                                        // opened.
                                        ActivityCompat.requestPermissions(Radio97294.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: // No
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, 4);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * False only when a TelephonyManager is available and reports PHONE_TYPE_NONE. If the manager
     * is unavailable, telephony is assumed.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Play track
    private void playTrack(int trackIndex)
    {
        // The playlist index is set before the service gets the list, so the service starts from
        // the chosen row. The item comes from the adapter, so a row index the adapter cannot
        // resolve does nothing.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // recyclerView must already be set by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the view reference makes the next updateNowPlayingUi write the new track's
            // title.
            trackTitleView = null;

            // If not bound, binds with the same play intent; the connection callback then
            // refreshes the bar.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlayingUi();
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is written only when
     * trackTitleView is null. The progress callback is removed before it is posted, so repeated
     * calls keep a single pending update on the time view.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isTrackLoaded())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int trackPosition = audioService.getPosition();

                setTimeText(trackPosition != -1 ? TimeFormatter.format(trackPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //=====================================================
    //              BUTTON HANDLERS
    //=====================================================

    @Override
    public void onClick(View v)
    {
        // Play, pause and stop go through startService with the service's own action names.
        // Previous and next go to the service only when it plays this list; otherwise they move
        // this list's own index and redraw the rows. Shuffle toggles, and repeat cycles through
        // three modes.
        if (v != null)
        {
            Intent intent;
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current row, or 0 when there is no playlist.
                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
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
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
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
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                // With no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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

    /**
     * Sets the mode on this list and on the service's list, which may be separate objects. It
     * stores the enum name with a blocking commit. A toast appears only for a non-empty message,
     * and the options-menu paths pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastStr)
    {
        if (playlist != null)
            playlist.shuffleMode = newMode;

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = newMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastStr != null && toastStr.length() > 0)
            showToast(toastStr);
    }

    /**
     * The service gets the mode through setRepeatMode rather than through its playlist field. It
     * is stored the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastStr)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastStr != null && toastStr.length() > 0)
            showToast(toastStr);
    }

    //=====================================================
    //              PlaylistAdapter listeners
    //=====================================================

    @Override
    public final void a(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void a(int index)
    {
        // Negative indexes, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    //=====================================================
    //              CONTEXT MENU
    //=====================================================

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            // Ringtone, notification and alarm first need write-settings permission, then storage
            // permission. Each group passes its request type, 1, 2 or 3, down that chain.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }

                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }

                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }

                break;

            // Shares describeTrack's text for the row. If that comes out empty, it shares the
            // station name in the listening_to string.
            case 4:
            {
                Intent intent = null;

                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);

                        if (item != null)
                        {
                            String message = describeTrack(item);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }

                break;
            }

            // Only records the item and opens the progress dialog; onPrepareDialog for dialog 3
            // then starts the fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);

                    if (item != null)
                    {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }

                break;

            // Download, then auto-play. The play intent carries the row, player type, playlist id,
            // manager prefix, title, and a PendingIntent that reloads the playlist file. The cache
            // service gets it as a PendingIntent, and each of the two PendingIntents has its own
            // IdGenerator request code.
            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item.title;

                        // Intent that starts playback once the item has been downloaded
                        Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97294_PlaylistManager.getNamePrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);

                        Intent loadIntent = Radio97294_PlaylistManager.newLoadIntent(this, "Radio97294_playlist.json");
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // Without a bound cache service, the same download starts through a
                            // DOWNLOAD intent with the autoplay extras.
                            if (cacheService != null)
                                cacheService.downloadItem(item.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // The same download without auto-play, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                            cacheService.download(item.uri);
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(id);

                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }

                break;

            case 14:
            case 15:
                playTrack(id);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16:
            {
                // Pause and stop apply only when the service plays this playlist and
                // isCurrentIndex(id) holds.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // For the service's current row this resets the live position and the cached progress.
            // For any other row it resets only the cached progress, which needs the bound cache
            // service. The rows are redrawn only when something was reset.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(id), 0);

                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletes through the bound cache service, or through a DELETE intent when none is
            // bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);

                    if (item != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                        else
                            cacheService.deleteItem(item.uri);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Hands the service the new list without losing its place. If the service holds a different
     * playlist, it returns early and the service keeps its own. The identity check compares with
     * the playlist field, which both callers have already set to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkInitialized();

                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Example: the service's index 3 still points at its current item X, so 3 is
                    // kept. If it does not, and the new list holds X at row 5, indexOf or
                    // indexOfUri gives 5 and the new list moves there.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is found in the new list by value, then by
                    // URI. An index that isValidIndex rejects leaves the current index unchanged.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new list takes the service's playback state, which saveListState later
                // writes as playerState.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager compares the file's age with maxAge in milliseconds. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.action.LOAD", null, this, Radio97294_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97294_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list must be placed in the manager's static
     * slot before the service starts.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.action.SAVE", null, this, Radio97294_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97294_playlist.json");
        Radio97294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) becoming 0. It also stores
     * the playlist's state name and current index, in the activity's own preferences rather than
     * the getPrefs file.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == -1)
                firstPos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstPos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Falls back to row 0 when nothing was stored.
     */
    private void restoreListScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int firstPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstPos);
        }
    }

    /**
     * A stored preference wins, and an unknown name makes valueOf throw IllegalArgumentException.
     * Without one, it takes the current list's mode, then the service's mode, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode playMode = null;
        String storedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);

        if (storedMode != null)
            playMode = Playlist.ShuffleMode.valueOf(storedMode);

        if (playMode == null)
        {
            if (playlist != null)
                playMode = playlist.shuffleMode;
            else if (audioService != null)
                playMode = audioService.getShuffleMode();
            else
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * A file shared under the AudioActivity name. It holds the shuffle and repeat modes, apart
     * from the activity-only scroll preferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Publishes a base list with the same settings onCreate uses, then asks the manager to expand
     * the resource arrays into it and save the result. The answer comes as PLAYLIST_EXPANDED or
     * ERROR, and that receiver hides the spinner shown here.
     */
    private void refreshPlaylistFromResources()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97294_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.url = "Radio97294/radio_playlist_468636_504518_97294";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio97294_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97294_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97294_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97294_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97294_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97294_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. If the service is already connected, a pending auto-play is handled here under
     * the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97294));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScrollPosition();

        if (playlist != null && audioService != null)
        {
            boolean isSamePlaylist;

            if (autoPlayTrackIndex >= 0)
            {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or is paused on another
                // playlist. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * With the menu already built, the refresh item's action view is expanded at once. Otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        boolean canStart = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            canStart = false;
        }

        startProgressWhenReady = canStart;
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Shows refreshed track info from its top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the track info dialog, so the next show builds it anew.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Runs when a stream-info fetch finishes. The dialog work is posted to the handler. It swaps
     * the progress dialog for the info dialog, and the title gains the song title after two line
     * separators. For example, "Station" and "Song" give "Station", a blank line, then "Song".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata stream)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String buf = "";

                    // Metadata that is the same object as StreamMetadata.empty() counts as none;
                    // only the item title is shown and the status text stays empty.
                    if (stream != null && stream != StreamMetadata.empty())
                    {
                        String line_separator = System.getProperty("line.separator");

                        if (stream.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line_separator + line_separator + stream.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A nonzero status reads as online. Listener counts and bitrate follow,
                        // one per line.
                        buf = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        buf += line_separator + getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners);
                        buf += line_separator + getString(R.string.metadata_peak_listeners, stream.peakListeners);
                        buf += line_separator + getString(R.string.metadata_max_listeners, stream.maxListeners);
                        buf += line_separator + getString(R.string.metadata_bitrate, stream.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = buf;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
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

    /**
     * The pause button shows only when playback is running and the service plays this list. When
     * both buttons exist, exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null messages show nothing. Otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Share is pinned as an action with its icon, or removed when disabled. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier is shown now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items, and repeat items when there is no playlist, set handled to false. That makes
     * the superclass see them as well. The superclass is consulted only when handled is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This option always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh playlist from resources
            case R.id.refresh:
                saveListState();
                refreshPlaylistFromResources();

                getEventPrefix();
                getActivityTitleForAnalytics();

                break;

            // Share current track
            case R.id.share:
            {
                String message = "";

                // With a track loaded, the text is the now-playing title, unless it is the
                // no_track placeholder, followed by a space and the item's URI when shareable. For
                // example, "Song" plus URI u gives listening_to("Song") + " " + u. Otherwise the
                // playlist's current row is described. With no text at all, the station name is
                // used.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeTrack(playlist.getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                break;
            }

            // Stop playback
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;
            }

            // Shuffle all tracks
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Play tracks in order
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Loop all tracks
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;

                break;

            // Repeat current track
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;

                break;

            // No loop
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97294_activity_title);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventPrefix() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Request codes 1, 2 and 3 set a ringtone, notification sound or alarm sound (type 4) for the
     * pending row once storage permission is granted. An empty result array, which means the
     * request was interrupted, sets nothing. The pending pair is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, 1);

                break;

            case REQUEST_EXTERNAL_STORAGE2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, 2);

                break;

            case REQUEST_EXTERNAL_STORAGE3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, 4);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True for any non-null URL other than the last failed one. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    //=====================================================
    //              DIALOG HANDLING
    //=====================================================

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. Dialog 2 is filled from the track-info fields. Dialog 3 starts
        // a new fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Each section's heading, divider and text are shown only when its value is
                // non-empty, and hidden otherwise.
                if (showingTrackInfo && infoDialogView != null)
                {
                    TextView line = (TextView)infoDialogView.findViewById(R.id.title_text);
                    String message;

                    if (line != null)
                    {
                        // An empty or missing title shows track_has_no_title.
                        message = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);

                        line.setText(message);
                    }

                    View heading = infoDialogView.findViewById(R.id.artist_heading);
                    View split = infoDialogView.findViewById(R.id.artist_line);
                    TextView text = (TextView)infoDialogView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (split != null) split.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (split != null) split.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.album_heading);
                    split = infoDialogView.findViewById(R.id.album_line);
                    text = (TextView)infoDialogView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (split != null) split.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (split != null) split.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.year_heading);
                    split = infoDialogView.findViewById(R.id.year_line);
                    text = (TextView)infoDialogView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (split != null) split.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (split != null) split.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    split = infoDialogView.findViewById(R.id.shoutcast_line);
                    text = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (split != null) split.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (split != null) split.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.description_heading);
                    split = infoDialogView.findViewById(R.id.description_line);
                    text = (TextView)infoDialogView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (split != null) split.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable after the
                            // text is set, and only when a description is shown.
                            final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (split != null) split.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;

                    // Live streams fetch their status page unless the URL failed last time; a
                    // known failure opens the dialog straight away with empty metadata. Assets and
                    // other URIs fetch their tags instead. When no item is set, the progress
                    // dialog is removed and track_awaiting_download is shown.
                    if (item.type.isLiveStream())
                    {
                        final String url = item.uri;

                        if (isNewBadHtml(url))
                        {
                            trackInfoItem = item;

                            StreamInfoListener listener = new StreamInfoListener()
                            {
                                @Override
                                public void infoReady(StreamMetadata streamMetadata)
                                {
                                    // A status page that can't be read is not asked for again.
                                    lastBadHtml = (streamMetadata == null || streamMetadata == StreamMetadata.empty()) ? url : null;
                                    showTrackInfo(item, streamMetadata);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{url});
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        trackInfoItem = item;

                        UrlInfoListener listener = new UrlInfoListener()
                        {
                            @Override
                            public void infoReady(AudioTags streamMetadata)
                            {
                                new Radio97294$16(Radio97294.this, item).onTrackInfo(streamMetadata);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String uri = item.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;

                                // A non-empty playlist folder is put in front of the asset name.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the removal and error toast are posted to the handler rather
                                // than run inside onPrepareDialog.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);

                                            Toast.makeText(Radio97294.this, getString(R.string.err_getting_track_info, item.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                        else
                        {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);

                                Toast.makeText(Radio97294.this, getString(R.string.track_awaiting_download), Toast.LENGTH_SHORT).show();
                            }
                        });
                }

                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the info view, kept in infoDialogView; OK or cancel clears showingTrackInfo
        // so it is not restored. Dialog 3 is an indeterminate progress dialog. Other ids go to the
        // superclass.
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the running fetch and removes the dialog, so the next
                        // request builds a new one. A cancel with no task running leaves it
                        // cached.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * With -1, themeColor takes the text color of the toolbar theme if one is set, and keeps its
     * previous value otherwise. Any other value is used directly. themeTintColor becomes the
     * theme's accent, falling back to themeColor. The play, pause and stop icons get an SRC_IN
     * color filter, and the title and time text are recolored.
     */
    private void applyToolbarColor(int statusBarColor)
    {
        int toolbarTheme;

        if (statusBarColor == -1)
        {
            toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                statusBarColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
                themeColor = statusBarColor;
            }
        }
        else
            themeColor = statusBarColor;

        themeTintColor = themeColor;
        toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            themeTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), themeColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
}
