/*
 * An Android activity that shows a radio station's playlist in a RecyclerView and drives a bound
 * AudioService by sending it start-service intents for play, pause, stop, previous and next. The
 * playlist either comes from Radio97274_PlaylistManager, which answers load, expand and save
 * requests with local broadcasts, or is built at once from resource arrays when it is not
 * expandable. AudioService broadcasts state, position and now-playing text, and the activity
 * mirrors them in its play and pause buttons, seek bar, title and a time display that blinks while
 * paused. Context menu groups lead to ringtone setting through permission round trips, sharing,
 * asynchronous track info dialogs and cache downloads. Shuffle and repeat modes are kept in
 * SharedPreferences. onStart binds the service and registers receivers, onStop saves, unbinds and
 * unregisters, and autoplay waits until both the service and the playlist are present.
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
 * Serves as the click listener for its own control buttons and as both listeners of
 * PlaylistAdapter; the adapter calls the two a methods for row clicks and for building a row's
 * context menu.
 */
public class Radio97274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled
     * for this activity.
     */
    private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();

    //----------------------------------------------------------------------------------------------
    // Support Types
    //----------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The activity whose playlist, services and list view the task reads and writes.
         * doInBackground dereferences it without a null check, so it has to be set before execute
         * is called.
         */
        Radio97274 host;

        /**
         * After cancel, AsyncTask calls this in place of onPostExecute, so a cancelled pass never
         * refreshes the list; nothing else needs undoing here.
         */
        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs off the UI thread. It walks the playlist once and reconciles each item's cache
         * record with the file system, and with the service's play state when a service is bound.
         * It returns true if any record was touched.
         */
        @Override
        protected Boolean doInBackground(Object... parms)
        {
            // Set after each setFlag or setState call below. Starting a queued download leaves it
            // false, so that alone does not redraw the list.
            boolean changed = false;

            // With no playlist or no cache service nothing is reconciled and the task returns
            // false.
            if ((host.playlist != null) && (host.audioCacheService != null))
            {
                // A file is only looked for when this check passes; otherwise fileExists stays
                // false for every item, and items flagged as cached lose their flag.
                boolean cacheWifi = NetworkState.isAvailable();
                // Gates only the start of QUEUED downloads; flag and state repairs run whether or
                // not downloads are allowed.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a bound service the pass also syncs play state; the else branch further
                // down runs the same file and flag checks without it.
                if (host.audioService != null)
                {
                    // Sync playlist and audio cache with audio service.
                    boolean playingCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());

                    AudioItem currentItem;
                    // isCurrentItem below is acted on only together with playingCurrentPlaylist,
                    // so the empty item used for another playlist never leads to a state change.
                    if (playingCurrentPlaylist)
                    {
                        currentItem = host.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    // The size is read once. The isCancelled check at the top of each step lets
                    // onStop's cancel(true) end the pass between items.
                    int itemCount = host.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(i);
                        // Null items are skipped, and no record is touched for them.
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items that already have a cache record are repaired here; the
                            // current-item state update further down runs even without a record.
                            if (host.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                                // See if the cached file still exists.
                                boolean fileExists = false;
                                // A null or empty file name counts as a missing file, just like a
                                // failed network check.
                                if (cacheWifi && (host.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    fileExists = new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                }

                                // Example: a record flagged cached whose file has been deleted
                                // gets setFlag(uri, false) and sets changed; a flagged record
                                // whose file is present is left alone.
                                if (cacheItem.cached)
                                {
                                    if (!fileExists)
                                    {
                                        host.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record not yet flagged is promoted to cached
                                    // when its file is present, and otherwise reset to NONE; both
                                    // outcomes count as a change.
                                    if (cacheWifi && fileExists)
                                    {
                                        host.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the record fetched at the top of this
                                // item, which may be older than the setFlag or setState calls just
                                // made.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // A QUEUED item starts downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream;
                                // otherwise it stays queued for a later pass.
                                if (downloadAllowed && (currentState == CacheItem.CacheState.QUEUED))
                                {
                                    // Start downloading queued items. Streams are never downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        host.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING))
                                {
                                    // A record left in PLAYING or STREAMING that is not the
                                    // service's current item on this playlist becomes STOPPED, so
                                    // at most the current row shows as playing.
                                    if (!playingCurrentPlaylist || !isCurrentItem)
                                    {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state it
                            // keeps its existing state.
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                // Update state of current item based on audio service state.
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                boolean hasItemState = true;

                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (host.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Stopped or preparing: no state is written, and changed is
                                    // not set by this step.
                                    hasItemState = false;
                                }

                                // Example: service playing a stream on this playlist gives
                                // setState(uri, STREAMING) for the current item and changed
                                // becomes true.
                                if (hasItemState)
                                {
                                    host.audioCacheService.setState(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync only playlist and audio cache.
                    int itemCount = host.playlist.size();
                    // Same checks as in the bound branch, without stopping stale PLAYING rows,
                    // starting queued downloads or mirroring service state.
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Items without a cache record are skipped.
                            if (host.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                                // See if the cached file still exists.
                                boolean fileExists = false;
                                if (cacheWifi && (host.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    fileExists = new File(host.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                }

                                // Cached flag cleared when the file is gone, as in the bound
                                // branch.
                                if (cacheItem.cached)
                                {
                                    if (!fileExists)
                                    {
                                        host.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // DOWNLOADED records are promoted or reset exactly as in the
                                    // bound branch.
                                    if (cacheWifi && fileExists)
                                    {
                                        host.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // false when nothing changed, when a precondition failed or when the loop was
            // cancelled before any change.
            return (changed);
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Redraws every row only when the pass changed something and was not cancelled; the
            // adapter reads the new cache states when it rebinds.
            if (!isCancelled() && changed)
            {
                if (host.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: showDialog and removeDialog pass them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the getPrefs file. The stored values are enum names written with name() and read
     * back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Launch intent extra holding a track index to play once both the playlist and the service are
     * ready.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    //----------------------------------------------------------------------------------------------
    // Variables
    //----------------------------------------------------------------------------------------------

    // Station ID.
    int stationId = -1;

    /**
     * -1 means no pending ringtone request. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm, and are kept across the permission dialog and the system settings screen so the
     * request can be replayed.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the item the pending request is for; -1 when none.
     */
    private int permissionItemId = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created on first use and then reused, so a new message replaces the text of the previous
     * toast.
     */
    private Toast toast = null;

    // Toolbar colors.
    private int toolbarBackgroundColor;
    /**
     * Default icon color, overwritten by applyToolbarTheme from the theme or from a dominant
     * color.
     */
    private int toolbarIconColor = -536870913;
    /**
     * Reset to the icon color and then to the theme's accent in applyToolbarTheme.
     */
    private int toolbarAccentColor = -536870913;

    /**
     * Last text given to setTrackTitle, stored even if the view is missing. It is saved in
     * instance state and compared with R.string.no_track to decide whether to clear the title.
     */
    private String statusText;

    // Audio service.
    private AudioService audioService;
    /**
     * true from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind twice; onStop uses it to unbind a
     * connection still being set up.
     */
    private boolean serviceBindRequested = false;

    // Audio cache service.
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cacheConnection binding; set and cleared only in its callbacks.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingRequest;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Playlist.
    private Playlist playlist;

    // Menu actions.
    private boolean ringtoneAllowed = false;
    /**
     * All three are false here, so the ringtone, notification and alarm entries are never added to
     * the context menu and their handlers do nothing.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the Share entry of the context menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between always showing the share action and removing it.
     */
    private boolean shareMenuVisible = true;

    // Playback controls.
    private ImageButton playButton;
    /**
     * The control views are looked up lazily and cached. trackTitleView and seekBar are set back
     * to null in onStop so the next lookup finds the current view.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Only assigned when a Stopped broadcast looks it up; while null, progress is posted on
     * currentTimeView instead.
     */
    private SeekBar seekBar;

    // Handler for UI thread.
    private final Handler handler = new Handler();

    // Local broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is null while unregistered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All receivers here register through this manager, so they only see broadcasts sent inside
     * the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Playlist UI.
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in saveListState and to scroll back to it in
     * restoreListScrollPosition.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action.
    private MenuItem refreshMenuItem;
    /**
     * true when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows it. Saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true only for an expandable playlist.
     * Saved in instance state.
     */
    private boolean needRefreshAction;

    // Track info popup dialog.
    private View trackInfoView;
    /**
     * The trackInfo fields hold what onPrepareDialog shows in the track info dialog;
     * onSaveInstanceState keeps them so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * true while the track info dialog is meant to be on screen; the OK button and cancel set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while info for this item is being fetched or about to be; saved as a Parcelable so
     * a fetch survives recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status page produced empty metadata; isNewBadHtml compares
     * against it so that stream is not queried again. volatile because the stream info callback
     * writes it.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is built by the playlist manager service rather than directly from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;        // Start playing the first track once the service is bound.
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Next visibility the blink runnable applies; it flips on every run.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;              // Track to play once the service is bound.

    /**
     * Binding to AudioService: on connect it refreshes the UI, reconciles the activity's playlist
     * with the service's, and then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder; code below checks audioService for null before
            // relying on it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Runs before the playlist reconciliation, so it reflects whatever playlist the
            // service held at connect time.
            updatePlaybackUi();

            // When the service is paused on this playlist, the time display starts blinking.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // Without a playlist yet, autoplay is left to setupRecyclerAdapter once the playlist
            // arrives.
            if ((playlist != null) && (audioService != null))
            {
                // Does the service already have a playlist? If not, initialize it with this one.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it. The activity adopts that
                // instance only if it is the same playlist; otherwise the service stays on the
                // other playlist. A null or empty service playlist is replaced by this one.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the instance the service is working on.
                        playlist = servicePlaylist;
                        // playerType is set to 3 and resumePending cleared at every hand-over in
                        // this class.
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it takes this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // A track index from the launching intent takes precedence over
                // startPlaybackPending. Both are cleared so playback starts only once. As in
                // setupRecyclerAdapter, it plays only when the service is stopped, or paused on
                // another playlist.
                boolean sameSong = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: service paused on this playlist gives false, so resuming is left to the
                // user; paused on another playlist or stopped gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameSong);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    // Returns so the startPlaybackPending branch below cannot also start track 0.
                    return;
                }

                if (startPlaybackPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it selects the "audio_cache.dat" cache and then
     * calls mergeAndDelete with this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97274_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // A pending cache request is dropped together with the connection.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Toggles visibility of the current time display.
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run applies titleBlinkVisible and then flips it, so successive runs alternate
            // visible and invisible; BlinkController decides when runs happen.
            if (currentTimeView != null)
            {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the playback position every 1000 ms and shows it in the seek bar and time label. It
     * reposts itself only while the service is playing, so pause or stop ends the loop; onStop
     * also removes it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // With no service the loop ends here without reposting.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 means the service has no position; the label then shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String curTime = TimeFormatter.format(position);
                        setCurrentTime(curTime);
                    }
                    else
                    {
                        // -1 is passed to setProgress as is.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Posted on the seek bar when one is known, otherwise on the time view; onStop
                    // removes the runnable from both.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the time label is updated.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String curTime = TimeFormatter.format(position);
                        setCurrentTime(curTime);
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    // Reposted on currentTimeView, whose callbacks onStop removes.
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Example: title "Song", album "A", artist "B" and no genre give "Song (A, B)". A shareable
     * item adds a space and its uri. An empty title falls back to the uri. A non-empty text is
     * wrapped in R.string.listening_to; with neither title nor uri the result is empty.
     */
    private String formatNowPlaying(AudioItem item)
    {
        // Stays empty when the item is null or has neither title nor uri, so the result is empty
        // and callers fall back to the station name.
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                final String album = item.album;
                final String artist = item.artist;
                // The third tag is taken from item.year.
                final String genre = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasGenre = ((genre != null) && (genre.length() > 0));
                boolean hasTags = (hasAlbum || hasArtist || hasGenre);
                // Example: title "Song", artist "B", year "1999", no album gives "Song (B, 1999)";
                // no tags leaves the title bare.
                if (hasTags)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasGenre)
                        {
                            title += ", " + genre;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasGenre)
                        {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre)
                    {
                        title += genre;
                    }
                    title += ")";
                }

                // Example: "Song (A, B)" with a shareable uri u becomes "Song (A, B) u".
                if (item.hasShareableUri())
                {
                    String separator = "";
                    if (title.length() > 0)
                        separator = " ";

                    nowPlayingText = title + separator + item.uri;
                }
                else
                {
                    nowPlayingText = title;
                }
            }
            else
            {
                // Without a title the uri is used alone, with no tags added.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlayingText = item.uri;
            }
        }

        // The listening_to format string wraps the text; an empty text stays empty instead of
        // producing a bare prefix.
        String serviceUri = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
        return (serviceUri);
    }

    /**
     * Writes the shuffle mode to the local playlist, to the service's playlist if any, and to the
     * preferences file, then shows toastText if non-empty. Menu calls pass null to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
        }

        // The service's playlist can be a different instance, so both are updated.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
        }

        // Save new shuffle mode.
        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                // commit writes the preference at once on this thread, so getPlaylistMode reads
                // the new value immediately.
                editor.commit();
            }
        }

        // Null or empty text means no toast.
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Like setPlaylistMode, but the service is told through setRepeatMode instead of writing its
     * playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set repeat mode at audio service.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Set repeat mode at playlist.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save new repeat mode.
        SharedPreferences settings = getPrefs();

        // The mode is stored by enum name under PREF_REPEAT_MODE.
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. On OK the
     * system settings screen opens with request code 50, and onActivityResult replays the request
     * once access is granted; Cancel, back or touching outside clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this package's write-settings page; the user's choice is
                                // read back later with canWriteSettings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                Radio97274.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button end the request.
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog without a button also ends the request.
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                }
                );
    }

    /**
     * Sets the item as ringtone, notification or alarm sound once storage write permission is
     * held. Without it, either a rationale dialog or the system permission request is shown, and
     * onRequestPermissionsResult finishes the job for codes 1 to 3.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId)
    {
        // Save request code and item id in case activity is reset during the permission request.
        permissionRequestCode = requestCode;
        permissionItemId = itemId;

        // Checked first; the pending code and item stay stored through the request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request is only sent if the user
            // presses OK in this dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored code, so the result comes back to
                                        // onRequestPermissionsResult under the same code.
                                        ActivityCompat.requestPermissions(Radio97274.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
                // The pending fields stay set until the dialog or the permission result clears
                // them.
                return;
            }

            // No rationale needed: the system dialog is shown at once and the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission previously granted.
        switch (requestCode)
        {
            // 1, 2 and 3 map to the three RingtoneManager types; any other code does nothing.
            case 1:
                setItemAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared only on this granted path; the request paths above return early and leave them
        // set.
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Shows refreshed track info from its top.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the track info dialog, so the next show builds it anew.
     */
    void dismissTrackInfoDialogs()
    {
        // removeDialog discards the managed dialog, so the next showDialog calls onCreateDialog
        // again.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fills the track info fields from a stream's metadata and shows the dialog. The work is
     * posted to handler, which was created with the activity and so runs on its thread, since this
     * can be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Clearing the fetch fields happens at once; the dialog work is posted.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog goes before the info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Prepare track info data.
                    if ((metadata == null) || (metadata == StreamMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Station" and song "X" give "Station", a blank line,
                        // then "X"; an empty song title leaves just "Station".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

                        // Shoutcast metadata.
                        String online = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, and bitrate, each from a format string.
                        trackInfoShoutcast = online
                                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Playlist metadata. Not valid for streaming audio.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;

                    // Show track info dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;                    // Saved and restored on configuration changes.
                    // onPrepareDialog copies the fields into the dialog's views before it appears.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The named file holds shuffle and repeat modes; list position uses getPreferences, a separate
     * file for this activity class.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences settings = getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
        return (settings);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service playing another playlist gives false here, so play is shown even
        // though audio is playing.
        boolean playbackVisible = (playing && isPlayingCurrentPlaylist());

        // Hide play button when playback is visible. Show play button when playback is not visible.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // A button missing from the layout is left alone.
        if (playButton != null)
        {
            if (playbackVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show pause button when playback is visible. Hide pause button when playback is not visible.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playbackVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true when source is non-null and differs from lastBadHtml. A null source gives false; a null
     * lastBadHtml makes every non-null source new.
     */
    private boolean isNewBadHtml(String source)
    {
        boolean newBadText = false;
        if (source != null)
        {
            if (!source.equals(lastBadHtml))
            {
                newBadText = true;
            }
        }
        return (newBadText);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String textToDisplay)
    {
        if (textToDisplay != null)
        {
            if (textToDisplay.length() > 0)
            {
                // Made with empty text once; each call then sets the text and shows it again.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(textToDisplay);
                    toast.show();
                }
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result is true; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return (canWriteSettings);
    }

    /**
     * One listener serves both buttons and switches on which; cancelListener handles back or a
     * touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * @param type
     *         either android.media.RingtoneManager.TYPE_RINGTONE or
     *         RingtoneManager.TYPE_NOTIFICATION or
     *         RingtoneManager.TYPE_ALARM
     */
    private void setItemAsRingtone(int itemId, int type)
    {
        // Test external storage state.
        if (!isExternalStorageMounted())
        {
            // getRingtoneTypeName throws for a type other than the three RingtoneManager
            // constants.
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // phone present for the ringtone type; each failure shows a long toast instead of going
        // on.
        if (playlist != null)
        {
            AudioItem item = null;

            // An invalid index leaves item null and reports that the selected item could not be
            // got.
            if (playlist.isValidIndex(itemId))
            {
                item = playlist.getItem(itemId);
            }

            if (item != null)
            {
                // Live streams cannot be set as a sound.
                if (item.type.isLiveStream())
                {
                    // Streams can not be set as ringtones.
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    // Only the ringtone type needs a phone; notification and alarm sounds still go
                    // ahead without one.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The work is done by SetRingtoneService, given the item, the playlist's asset
                    // folder and the type; it answers with RINGTONE_SET or ERROR broadcasts.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prepares broadcast listener for Set Ringtone events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both answers are received and ignored; no message is shown either way.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Support Methods
    //----------------------------------------------------------------------------------------------

    /**
     * param       type either android.media.RingtoneManager.TYPE_RINGTONE,
     * android.media.RingtoneManager.TYPE_NOTIFICATION or
     * android.media.RingtoneManager.TYPE_ALARM
     *
     * @return the name of the ringtone type
     */
    private String getRingtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its display string for error toasts.
        int resId;
        switch (type)
        {
            case (RingtoneManager.TYPE_RINGTONE):
                resId = R.string.ringtone;
                break;

            case (RingtoneManager.TYPE_NOTIFICATION):
                resId = R.string.notification_sound;
                break;

            case (RingtoneManager.TYPE_ALARM):
                resId = R.string.alarm_sound;
                break;

            default:
                // Any other type is a caller error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(resId));
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        final String eventName = "Radio".toLowerCase() + "_event";
        return (eventName);
    }

    /**
     * Row click from PlaylistAdapter. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void a(int position)
    {
        if (position < 0)
        {
            return;
        }

        // Playback goes through playTrack; the two calls after it only compute values.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index and asks the service to play it. If the service is not
     * bound yet, it also binds with the same intent, and onServiceConnected completes the UI
     * update.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, not from the playlist; recyclerView has to have been
        // found in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            // Handing the playlist over first means the play action finds this playlist on the
            // service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            // The play action string and class are taken from the live service instance.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // updatePlaybackUi only reads the now-playing title while trackTitleView is null, so
            // clearing it makes the next update refresh the title.
            trackTitleView = null;

            // Binding without a prior unbind is avoided; serviceBindRequested lets onStop unbind a
            // bind still in progress.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Player is already bound. Complete UI setup.
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String title)
    {
        // Later compared with R.string.no_track in the Stopped and now-playing handlers.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up on first use and cached.
     */
    private void setCurrentTime(String curTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(curTime);
        }
    }

    /**
     * The playlist itself is handed over through the static setLastPlaylist, not the intent; the
     * service writes it to "Radio97274_playlist.json" and answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.action.SAVE", null, this, Radio97274_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97274_playlist.json");

        // Set before startService so the service finds it when it handles SAVE.
        Radio97274_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file; the answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long queueExpiryTime)
    {
        Intent loadIntent = new Intent("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.action.LOAD", null, this, Radio97274_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97274_playlist.json");
        // Maximum age in milliseconds; onCreate and onRestart pass 86400000, which is 24 hours,
        // and onCreate passes 0 while track info is being restored.
        loadIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", queueExpiryTime);
        startService(loadIntent);
    }

    /**
     * Brings title, time, progress loop and buttons in line with the service, but only when the
     * service holds this playlist; otherwise nothing changes.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            // No track loaded: only the time is reset, and the buttons are still updated below.
            if (!audioService.isTrackLoaded())
            {
                setCurrentTime("0:00");
            }
            else
            {
                // The title is only read while the view reference is null; see playTrack and
                // onStop.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    String curTime = TimeFormatter.format(position);
                    setCurrentTime(curTime);
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing first keeps repeated calls from stacking a second loop on this
                        // view.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

            // Runs whether or not a track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Prepares broadcast receiver for audio cache events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays by the manager service and shows
     * refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97274_PlaylistManager.class);
        // An empty seed playlist with the name, id and modes the manager's result should carry.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio97274/radio_playlist_468636_504518_97274";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id here as in onCreate, so both build paths give the same
        // id.
        expander.id = getClass().getName();

        // Provide last playlist to playlist manager.
        Radio97274_PlaylistManager.setLastPlaylist(expander.build());

        // Files, titles, descriptions and track types are passed as array resource ids for the
        // service to read.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97274_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97274_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97274_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97274_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97274_playlist.json");
        // The manager writes the result to the same file that savePlaylist and loadPlaylist use.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shown now, or queued until the menu exists.
        showRefreshProgress();
    }

    //----------------------------------------------------------------------------------------------
    // Broadcast Support
    //----------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Hands a newly loaded or expanded playlist to the service while keeping the service's
         * current track. When the service is on a different playlist, newPlaylist is not handed
         * over at all.
         */
        private void syncPlaylistWithService(Playlist newPlaylist)
        {
            // Resync new playlist with audio service: current index and playback state.
            if ((audioService != null) && (newPlaylist != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.checkInitialized();

                    // When the service still holds the activity's own instance, no index search is
                    // done; only the state is copied.
                    if (!servicePlaylist.isIdentical(playlist))
                    {
                        // Service on another playlist: return without touching the service.
                        if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        {
                            return;
                        }

                        // Get new index from new playlist, which could be different than that on service.
                        int newIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is kept when the item there is still the service's
                        // current item; otherwise the current item is looked up in newPlaylist.
                        if ((newIndex == -1) || (!AudioItem.isSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                // Example: the current item moved from index 4 to 6 in the new
                                // list, so indexOf gives 6; if not found, indexOfUri tries the
                                // uri.
                                newIndex = newPlaylist.indexOf(item);

                                // If index is still invalid, try looking for the uri.
                                if (newIndex == -1)
                                {
                                    newIndex = newPlaylist.indexOfUri(item.uri);
                                }
                            }
                            else
                            {
                                newIndex = -1;
                            }
                        }

                        // An index still -1 or out of range leaves newPlaylist's own index
                        // unchanged.
                        if (newPlaylist.isValidIndex(newIndex))
                        {
                            newPlaylist.setCurrentIndex(newIndex);
                        }
                    }

                    // The playback state is copied so rows show the right status.
                    newPlaylist.state = audioService.getState();
                }

                // Also reached when the service has no playlist at all.
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Answers from the playlist manager service for load, expand, save and error.
            final String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // local playlist; a service with no playlist counts as holding it.
                boolean serviceHasPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // A loaded playlist keeps the current repeat mode and the current shuffle mode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The stored shuffle preference wins over the mode saved in the file.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist is read from the manager's static last playlist, not from
                // the intent.
                Playlist storedPlaylist = Radio97274_PlaylistManager.getLastPlaylist();
                if (storedPlaylist != null)
                {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the adapter is set up, so autoplay in setupRecyclerAdapter
                    // sees the service's updated playlist.
                    syncPlaylistWithService(playlist);

                    // Rebinds the list and may start autoplay.
                    setupRecyclerAdapter();

                    // Saves again so the file holds the restored modes.
                    savePlaylist();

                    // Hands over again when the service was on the old local playlist, even if
                    // syncPlaylistWithService returned early.
                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink when the service is paused on this playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist file was not loaded, so expand playlist and save.
                expandPlaylist();
            }
            else if ("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, except no save here, since the expand request asked the manager
                // to save; progress is hidden even if no playlist came back.
                boolean serviceHasPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Null leaves the current playlist and list unchanged.
                Playlist storedPlaylist = Radio97274_PlaylistManager.getLastPlaylist();
                if (storedPlaylist != null)
                {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupRecyclerAdapter();

                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide "expanding" progress icon.
                hideRefreshProgress();
            }
            else if ("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignore this result.
            }
            else if ("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name; valueOf throws for a name it does not know.
                String statusName = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only an expansion error ends the refresh progress; other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Prepares broadcast receiver for audio change events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors AudioService broadcasts in the controls, but only while the service holds this
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Checked before any action, so broadcasts about another playlist change nothing here.
            if (!isPlayingCurrentPlaylist())
            {
                // Another playlist is playing. Do not respond to any broadcast message.
                return;
            }

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE holds a PlaybackState name; valueOf throws if it is missing or unknown.
                String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Shows pause at once and stops the time blink while preparing. Progress
                    // restarts at 0:00.
                    case Preparing:
                        // Shows the new title at once and pause instead of play, stops the blink
                        // and resets progress to 0:00.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset progress bar.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // Resets progress, shows play, stops the blink and clears the title.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Reset progress bar to zero when track stops.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it shows the no-track text, which stays.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // updatePlaybackUi restarts the progress loop and refreshes the time.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if ((blinkController != null) && (currentTimeView != null))
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Shows play and starts blinking the time; the progress loop has ended because
                    // the service is no longer playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }

                        break;

                    default:
                        break;
                }

                // Update playlist UI since the track index could have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra counts as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String curTime = TimeFormatter.format(position);
                    setCurrentTime(curTime);
                }
                else
                {
                    int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);

                    // Update time display but not seek bar.
                    String curTime = TimeFormatter.format(position);
                    setCurrentTime(curTime);
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no-track string.
                String nowPlayingText = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // While stopped, a real text is blanked unless the no-track text is showing,
                // matching the Stopped handler.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    // Clear the text while stopped unless "no track" is shown.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a missing extra changes nothing.
                String errorText = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Activity Lifecycle
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent runs first; the views looked up below are expected to exist after it.
        super.onCreate(savedInstanceState);

        // Get broadcast manager used to send events within app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97274_activity_title);

        // Inflates the radio controls into the stub; NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View rootView = viewStub.inflate();
            if (rootView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get audio controls.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play, pause and stop all route to onClick.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Get list that will be populated later from the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the default station is used unless stationId was set beforehand.
        if (stationId == -1)
        {
            stationId = StationInfo.getDefaultStationId(this);
        }

        // true when the track info dialog was showing or a fetch was in progress; then the
        // playlist is loaded with a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restore state from a previously frozen activity.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch in progress is saved as the item; onPrepareDialog starts it again when the
            // dialog is shown.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh state is restored so onCreateOptionsMenu can show progress again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // -1 when the extra is absent or the activity is recreated.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTOPLAY_TRACK, -1) : -1;
            // A missing extra counts as false.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // A fresh launch not from a notification plays track 0 once playlist and service are both
        // present; onServiceConnected or setupRecyclerAdapter, whichever sees both first, consumes
        // it.
        startPlaybackPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, the playlist is requested or built now; if it is busy, its next
        // broadcast delivers the playlist.
        if (!Radio97274_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97274_track_types, R.array.Radio97274_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Loading answers with a broadcast; PLAYLIST_NOT_LOADED leads to expandPlaylist.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Playlist is not expandable. Build it from resources and set up UI.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name, source, modes and id as expandPlaylist uses, so both paths give the
                // same playlist identity.
                expander.name = "Radio97274/radio_playlist_468636_504518_97274";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio97274_track_files, R.array.Radio97274_track_titles, R.array.Radio97274_track_descriptions, R.array.Radio97274_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // Built at once from the resource arrays; no manager service is involved.
                playlist = resourceExpander.build();
                // Sets the adapter and may start autoplay if the service is already bound.
                setupRecyclerAdapter();
            }
        }
        else
        {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97274_track_types, R.array.Radio97274_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress is shown for an expansion in flight.
            if (Radio97274_PlaylistManager.isExpanding(this))
            {
                // Show "expanding" progress icon.
                showRefreshProgress();
            }
        }

        // Make volume controls work with the audio service.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into contentAdLayout; onDelayedAdLoad loads them again.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);

        // Only the rotation at creation is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's text color until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * For an expandable playlist, returning to the activity refreshes ads and, based on the
     * manager's last status, expands again or reloads the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            // Other statuses do nothing here.
            PlaylistStatus playlistStatus = Radio97274_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload with the 24-hour maximum age.
                loadPlaylist(86400000L);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set just before a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // A START intent is used only to bind; nothing is started here.
            Intent playIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register local broadcast receivers.
        if (audioServiceReceiver == null)
        {
            // One receiver covers the five AudioService broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            // The same category is added to each filter here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Created only when null, so each onStart and onStop pair registers and unregisters it
            // once.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97274.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set UI state for audio playback.
        updatePlaybackUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause.
        saveListState();

        configChanging = false;
    }

    /**
     * Saves the track info fields, the pending fetch item, refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; otherwise getParcelable returns null on restore.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info popup dialog.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog, and only while it is shown; otherwise
        // the key is not written and onCreate uses 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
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

        // Save playlist refresh state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and shown with setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettingsPermission uses; the grant is read with
        // canWriteSettings, not from resultCode.
        if (requestCode == 50)
        {
            // Handle result of WRITE_SETTINGS permission request.
            boolean canWriteSettings = canWriteSettings();
            // Granted: the stored request continues with the storage permission step.
            if (canWriteSettings)
            {
                if ((permissionRequestCode != -1) && (permissionItemId != -1))
                {
                    // This can show another permission request, so the pending fields are not
                    // cleared here.
                    setRingtoneWithPermission(permissionRequestCode, permissionItemId);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }

        // Other request codes go to the parent.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ones setRingtoneWithPermission requests with.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, from an interrupted request, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Unknown codes go to the parent.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including those passed to the parent.
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Ends everything onStart set up: saves the playlist, stops the sync task, unbinds,
     * unregisters receivers, stops the progress loop and hides refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless it is currently being saved or expanded.
        if (playlistExpandable)
        {
            // Skipped while the manager is saving or expanding, since that result is written
            // anyway.
            if (!Radio97274_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // cancel(true) also interrupts the background thread.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Checking serviceBindRequested covers a bind still in progress; unbindService on a
        // connection never bound throws.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregistered receivers are set to null so onStart registers new ones.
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

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress loop stops here; onStart's updatePlaybackUi starts it again while playing.
        if (currentTimeView != null)
        {
            // The runnable may be posted on either view, so it is removed from both.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // A null title view makes the next updatePlaybackUi read the title again; see playTrack.
        trackTitleView = null;
        seekBar = null;

        // Progress shown again on the next start only if asked for again.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not run against a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Supplies the audio_main layout when the parent asks for content.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    // Toolbar Support
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Depends on the "material" theme being enabled.
        return materialChecker.isThemeEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The activity title doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio97274_activity_title);
        return (title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Radio");
    }

    /**
     * -1 means no background color was found, so the controls' background stays; the icon colors
     * are updated either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bitmapBackgroundColor, int dominantColor)
    {
        // The background goes to the music_controls layout.
        if (bitmapBackgroundColor != -1)
        {
            toolbarBackgroundColor = bitmapBackgroundColor;

            // Set play/pause toolbar background.
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null)
            {
                toolbar.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        // Passes the dominant color on; -1 means use the theme color.
        applyToolbarTheme(dominantColor);
    }

    /**
     * Picks an icon color from dominantColor, or from the toolbar theme's text color when it is
     * -1, then tints play, pause and stop and colors the title and time text. If the theme
     * attribute is missing, the icon color stays as before.
     */
    private void applyToolbarTheme(int dominantColor)
    {
        // -1 is the no-color marker used in onCreate and by the swatch.
        if (dominantColor == -1)
        {
            // Use the toolbar theme's color.
            int toolbarThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                // The theme is wrapped so its text color can be read.
                int defaultTextColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeId));
                toolbarIconColor = defaultTextColor;
            }
        }
        else
        {
            toolbarIconColor = dominantColor;
        }

        // Set toolbar accent color.
        toolbarAccentColor = toolbarIconColor;
        {
            // The accent starts as the icon color; the theme's accent replaces it, with the icon
            // color as fallback.
            int playbackThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (playbackThemeId != 0)
            {
                int defaultAccentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, playbackThemeId), toolbarIconColor);
                toolbarAccentColor = defaultAccentColor;
            }
        }

        // SRC_IN keeps each icon's shape and replaces its color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(toolbarIconColor);
        }

        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null)
        {
            curTime.setTextColor(toolbarIconColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Views and Menus
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu: share is always shown or removed, and refresh is kept only for
        // an expandable playlist.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The null check inside repeats the outer one.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem non-null when action is present.
        if (needRefreshAction)
        {
            // Holding the item lets showRefreshProgress and hideRefreshProgress expand and
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress asked for before the menu existed is shown now.
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Without the refresh action, progress requests are only queued.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ads are loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);
    }

    /**
     * Builds the managed dialogs. The info dialog's view is stored in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; the progress dialog's cancel cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated anew each time the dialog is created.
                trackInfoView = View.inflate(this, R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both mark the dialog as no longer shown, so it is
                                // not restored after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate: the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                {
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // With no task running, cancelling only dismisses the dialog and
                            // leaves the dialog state in place.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                dlg = progressDialog;
                break;

            default:
                // Other ids go to the parent.
                dlg = super.onCreateDialog(id);
                break;
        }

        return (dlg);
    }

    /**
     * Runs before each showing. The info dialog's views are filled from the trackInfo fields; the
     * progress dialog starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Set track title.
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // An empty title shows the no-title string.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            {
                                titleText.setText(trackInfoTitle);
                            }
                            else
                            {
                                String titleNotDefined = getString(R.string.track_has_no_title);
                                titleText.setText(titleNotDefined);
                            }
                        }
                    }

                    // Set track artist.
                    {
                        // Each section shows its heading, divider and text only when its field is
                        // non-empty; otherwise all three are set GONE. Album, year, Shoutcast and
                        // description follow the same rule.
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Stream info clears artist, album and year, so those sections hide for
                        // streams.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeadingView != null)
                                artistHeadingView.setVisibility(View.VISIBLE);

                            if (artistLineView != null)
                                artistLineView.setVisibility(View.VISIBLE);

                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeadingView != null)
                                artistHeadingView.setVisibility(View.GONE);

                            if (artistLineView != null)
                                artistLineView.setVisibility(View.GONE);

                            if (artistTextView != null)
                                artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set track album.
                    {
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeadingView != null)
                                albumHeadingView.setVisibility(View.VISIBLE);

                            if (albumLineView != null)
                                albumLineView.setVisibility(View.VISIBLE);

                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeadingView != null)
                                albumHeadingView.setVisibility(View.GONE);

                            if (albumLineView != null)
                                albumLineView.setVisibility(View.GONE);

                            if (albumTextView != null)
                                albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set track year.
                    {
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeadingView != null)
                                yearHeadingView.setVisibility(View.VISIBLE);

                            if (yearLineView != null)
                                yearLineView.setVisibility(View.VISIBLE);

                            if (yearTextView != null)
                            {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeadingView != null)
                                yearHeadingView.setVisibility(View.GONE);

                            if (yearLineView != null)
                                yearLineView.setVisibility(View.GONE);

                            if (yearTextView != null)
                                yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast data.
                    {
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeadingView != null)
                                shoutcastHeadingView.setVisibility(View.VISIBLE);

                            if (shoutcastLineView != null)
                                shoutcastLineView.setVisibility(View.VISIBLE);

                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeadingView != null)
                                shoutcastHeadingView.setVisibility(View.GONE);

                            if (shoutcastLineView != null)
                                shoutcastLineView.setVisibility(View.GONE);

                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set track description.
                    {
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeadingView != null)
                                descriptionHeadingView.setVisibility(View.VISIBLE);

                            if (descriptionLineView != null)
                                descriptionLineView.setVisibility(View.VISIBLE);

                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll runs after the text has been laid out;
                                    // before that the view has no range to scroll in.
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
                            if (descriptionHeadingView != null)
                                descriptionHeadingView.setVisibility(View.GONE);

                            if (descriptionLineView != null)
                                descriptionLineView.setVisibility(View.GONE);

                            if (descriptionTextView != null)
                                descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // No pending item means nothing to fetch, and the dialog is removed.
                if (gettingTrackInfoItem != null)
                {
                    final AudioItem item = gettingTrackInfoItem;
                    // Three routes: a stream's status page, tags from a bundled asset, or tags
                    // from a url.
                    if (item.type.isLiveStream())
                    {
                        // A stream whose status page failed last time gets empty metadata at once,
                        // without a network call.
                        if (isNewBadHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;

                            // showTrackInfo removes the progress dialog and shows the result.
                            final StreamInfoListener listener = new StreamInfoListener()
                            {
                                @Override
                                public void infoReady(final StreamMetadata metadata)
                                {
                                    // A status page that can't be read is remembered, so it is
                                    // not asked for again.
                                    if (metadata == StreamMetadata.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };

                            // Kept in trackInfoTask so cancel and onDestroy can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else
                        {
                            // Shows title, description and no Shoutcast section.
                            StreamMetadata emptyTrackInfo = StreamMetadata.empty();
                            showTrackInfo(item, emptyTrackInfo);
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;

                        // Called when tags are read; the dialog work is posted to handler.
                        final UrlInfoListener listener = new UrlInfoListener()
                        {
                            @Override
                            public void infoReady(final AudioTags metadata)
                            {
                                // Cleared before posting so a new fetch can start.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                // The dialog work needs handler; without it the fields stay as
                                // they were.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // Null tags: only the item title, and the tag sections
                                            // hide.
                                            if (metadata == null)
                                            {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            else
                                            {
                                                // An empty tag title falls back to the item title.
                                                trackInfoTitle = (metadata.title.length() > 0) ? metadata.title : item.title;
                                                trackInfoAlbum = metadata.album;
                                                trackInfoArtist = metadata.artist;
                                                // The year is shown as the tags hold it.
                                                trackInfoYear = metadata.year;
                                            }

                                            // Tag results never have a Shoutcast section.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);

                                            isNewBadHtml(item.uri);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are opened from the APK; other items are read from their
                        // uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                // The item uri doubles as the asset path.
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; no
                                // folder or an empty one uses the uri alone.
                                String filename = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;

                                // openFd throws IOException when the asset is missing or stored
                                // compressed; handled below.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // On failure the info dialog still appears, with just the item's
                                // own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            isNewBadHtml(item.uri);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items are read from their uri.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Posted so the removal runs after the current showDialog call has finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Handles the control buttons and the prev, next, shuffle and repeat views.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service and plays its current index, or index 0 with
            // no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play current item in playlist.
                    audioService.setPlaylist(playlist);
                    // Same hand-over as in playTrack.
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio97274.this, audioService.getClass());
                    // No playlist gives index 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent whichever playlist the service holds.
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio97274.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97274.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingCurrentPlaylist implies a service, so the service's previous action is
                // used; otherwise only the local index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio97274.this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // The local index is moved without starting playback.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances when it holds this playlist.
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio97274.this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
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
                // Toggle repeat mode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; no playlist counts as OFF.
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
     * Options menu; unhandled items go to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text: the service's now-playing text with a shareable uri when a track is
            // loaded, otherwise the playlist's current item, otherwise the station name.
            case R.id.share:
            {
                String nowPlayingText = "";
                // The service's text is used even when the service holds another playlist.
                if ((audioService != null) && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0))
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }

                    // The current item's uri is added when it can be shared; the no-track text
                    // itself is never shared.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.hasShareableUri())
                        {
                            String separator = "";
                            if (nowPlayingText.length() > 0)
                                separator = " ";

                            nowPlayingText += separator + item2.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Formatted as in the context menu share.
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }

                String shareText;
                // Empty text falls back to the station name for stationId.
                if (nowPlayingText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }
                else
                {
                    shareText = nowPlayingText;
                }

                // A plain text send intent; the system offers the share targets.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Stop is sent regardless of which playlist the service holds.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97274.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // The list position is saved before the list is rebuilt.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Returning false lets the parent handle the item as well.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;            // Also give parent class attempt.
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;            // Also give parent class attempt.
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the parent gets
            // them.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        // false falls through to the parent.
        return ((handled) ? handled : super.onOptionsItemSelected(item));
    }

    //----------------------------------------------------------------------------------------------
    // Playlist UI - Context Menu
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index, as set when the menu was built in a; -1 goes to the
        // parent.
        int index = item.getItemId();
        if (index == -1)
        {
            return (super.onContextItemSelected(item));
        }

        // The group id selects the action; see the numbered cases.
        int groupId = item.getGroupId();
        AudioItem audioItem;

        Intent intent = null;

        switch (groupId)
        {
            // Groups 1 to 3 first make sure settings can be written, then go on to storage
            // permission; the allowed flags gate each.
            case 1:     // Ringtone
            {
                if (ringtoneAllowed)
                {
                    // With settings access the storage step runs now; without it the settings
                    // screen is asked for first.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2:     // Notification
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3:     // Alarm
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            // Shares the formatted item text, or the station name when it is empty.
            case 4:     // Share
            {
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String nowPlayingText = formatNowPlaying(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                // An empty text falls back to the station name.
                                nowPlayingText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Marks the item and shows the progress dialog; onPrepareDialog starts the fetch.
            case 6:     // Track info.
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Set before showDialog because onPrepareDialog reads it.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Downloads the item and plays it when the download completes; live streams and
            // non-downloadable items are ignored.
            case 11:    // Download and play.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps intents that differ only in
                        // extras from being merged into one.
                        int requestCode = IdGenerator.next();

                        String title = audioItem.title;

                        // Play intent fired once the download completes.
                        Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries index, player type, playlist id, manager prefix
                        // and title for when it fires.
                        downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
                        downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                        {
                            downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist.id);
                        }

                        // Passes the manager's prefix along with the play intent.
                        downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97274_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                        }

                        // Intent to reload this playlist when needed.
                        Intent reloadIntent = Radio97274_PlaylistManager.createLoadIntent(this, "Radio97274_playlist.json");
                        // Lets the service reload this playlist from its file when it fires the
                        // play intent.
                        PendingIntent pendingReloadIntent = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
                        downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);

                        // Flags 0: fires the play intent through AudioService.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise it is started
                            // with a DOWNLOAD intent carrying the same pending intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // AUTOPLAY true and the pending intent make the started service
                                // play after downloading.
                                Intent startIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playback, through the bound service or a started one.
            case 12:    // Add to cache.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // With no bound service, a started service with AUTOPLAY false does the
                        // download.
                        if (audioCacheService == null)
                        {
                            Intent startIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:    // Cancel download.
                if ((playlist != null) && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Single and all both play from the chosen index.
            case 14:    // Play single.
            case 15:    // Play all.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause.
            {
                // Pause is sent only when this playlist is the one on the service and
                // isCurrentIndex(index) is true.
                boolean canStop = ((audioService != null) && (playlist != null));
                // Each check runs only if the one before passed.
                if (canStop)
                {
                    canStop = playlist.isSamePlaylist(audioService.getPlaylist());
                }

                if (canStop)
                {
                    canStop = playlist.isCurrentIndex(index);
                }

                if (canStop)
                {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio97274.this, audioService.getClass()));
                }
                break;
            }

            case 17:    // Stop.
            {
                // Same checks as pause: this playlist on the service and index is the current one.
                boolean canStop = ((audioService != null) && (playlist != null));
                if (canStop)
                {
                    canStop = playlist.isSamePlaylist(audioService.getPlaylist());
                }

                if (canStop)
                {
                    canStop = playlist.isCurrentIndex(index);
                }

                if (canStop)
                {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio97274.this, audioService.getClass()));
                }
                break;
            }

            // Resets the saved position: the current item also has the service's position reset;
            // any other item only has its cached progress set to 0.
            case 18:    // Reset.
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean updateList = false;

                    // Current item of this playlist on the service.
                    boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (canStop)
                    {
                        canStop = playlist.isCurrentIndex(index);
                    }

                    if (canStop)
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        // The live position goes back before the cached progress is zeroed.
                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Other items only need the cached progress, which requires the cache
                        // service.
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        updateList = true;
                    }

                    // Rows are redrawn only after a reset actually happened.
                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or a started one with a DELETE
            // intent.
            case 19:    // Remove from cache.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent startIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the parent.
            default:
                return (super.onContextItemSelected(item));
        }

        return (true);
    }

    //----------------------------------------------------------------------------------------------
    // Playlist UI - Recycler List
    //----------------------------------------------------------------------------------------------

    private void setupRecyclerAdapter()
    {
        // With no list view, no adapter and no autoplay either.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both listeners; later calls
        // swap the playlist into it.
        if (recyclerView.getAdapter() == null)
        {
            // Each row uses the audio_list_row_radio97274 layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97274);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // The adapter keeps its listeners; only its playlist changes.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState.
        restoreListScrollPosition();

        // Autoplay here runs only when the service is already connected; otherwise
        // onServiceConnected does it.
        if ((playlist != null) && (audioService != null))
        {
            // The intent's track wins over startPlaybackPending, as in onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean sameSong = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // Plays when stopped, or paused on another playlist; paused on this one leaves
                // resuming to the user.
                if (audioService.isStopped() || (audioService.isPaused() && !sameSong))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (!startPlaybackPending)
            {
                // Nothing pending, so nothing to clear.
                return;
            }
            else
            {
                // Same condition for track 0.
                boolean sameSong = (playlist.isSamePlaylist(audioService.getPlaylist()));

                if (audioService.isStopped() || (audioService.isPaused() && !sameSong))
                {
                    playTrack(0);
                }
            }

            // Cleared so the first track plays at most once.
            startPlaybackPending = false;
        }
    }

    /**
     * The stored preference wins; then the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        // No preferences or no key leaves the mode null.
        String storedMode = (settings != null) ? settings.getString(PREF_PLAYLIST_MODE, null) : null;
        if (storedMode != null)
        {
            // valueOf throws for a stored name that is not a ShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        // Example: no stored mode and no playlist but a bound service gives the service's mode.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return (shuffleMode);
    }

    /**
     * Reads from getPreferences, a file per activity class, separate from getPrefs.
     */
    private void restoreListScrollPosition()
    {
        // Written by saveListState.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // No saved index scrolls to row 0.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called by the adapter to build a row's context menu. Each entry's item id is the row index
     * and its group id the action that onContextItemSelected switches on.
     */
    @Override
    public void a(ContextMenu contextmenu, int index)
    {
        if (playlist != null)
        {
            // An invalid index adds nothing, not even a header.
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    contextmenu.setHeaderTitle(item.title);
                    // Track info is only offered when the item exists.
                    contextmenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone; see isPhoneAvailable.
                if (ringtoneAllowed)
                {
                    if (isPhoneAvailable())
                    {
                        contextmenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed)
                {
                    contextmenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed)
                {
                    contextmenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String extState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(extState));
    }

    /**
     * A device whose phone type is NONE cannot take a ringtone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as a phone being present.
        boolean allowSetRingtone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return (allowSetRingtone);
    }

    /**
     * Stores the first fully visible row, and the playlist's state and current index, in this
     * activity's preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first row that is completely on screen.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, an empty list or no row fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // The same file restoreListScrollPosition reads.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // Stored only when a playlist exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the service holds this playlist; it says nothing about audio actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Example: a stopped service that still holds this playlist gives true.
        boolean playingCurrentPlaylist = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playingCurrentPlaylist;
    }

    //----------------------------------------------------------------------------------------------
    // Toolbar Refresh Progress
    //----------------------------------------------------------------------------------------------

    /**
     * Shows a running progress icon on the toolbar refresh icon
     */
    private void showRefreshProgress()
    {
        // The menu may not exist yet; then the request is queued for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            // The expanded action view shows the progress icon.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;     // Show once the menu item is available.
        }
    }

    /**
     * Collapses the refresh action if present and drops any queued request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared either way, so a queued request is not shown later.
        startProgressWhenReady = false;
    }
}
