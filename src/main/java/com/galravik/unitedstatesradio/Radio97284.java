/*
 * Activity that lists one radio station's playlist and controls playback through a bound
 * AudioService, with a second connection to AudioCacheService for cached-file state. The playlist
 * is either built at once from resource arrays or requested from the Radio97284_PlaylistManager
 * service, whose LOADED, NOT_LOADED and EXPANDED broadcasts reach PlaylistManagerReceiver, which
 * installs the result, hands it to the service and refreshes the adapter. AudioServiceReceiver
 * turns playback broadcasts into button, title, time and blink updates, and progressTask polls the
 * position once a second while playing. onStart binds the service and registers the receivers;
 * onStop saves, unbinds, unregisters and stops polling. A requested auto-play runs once, when both
 * the playlist and the service connection are present.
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
 * Serves as click listener for its own play, pause and stop buttons, and as the adapter's
 * row-click and row-context-menu listener through the two a methods further down.
 */
public class Radio97284 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared static helper that isParentReachable asks whether the "material" theme is enabled for
     * this activity.
     */
    private static AndromoActivity.MaterialChecker andromoHelper = new AndromoActivity.MaterialChecker();

    /**
     * -1 until onCreate replaces it with StationInfo.getDefaultStationId.
     */
    int stationId = -1;

    /**
     * Passed as the FILENAME extra on every load, save and expand request to the playlist manager,
     * so all three work on the same saved file.
     */
    private static final String PLAYLIST_FILENAME = "Radio97284_playlist.json";
    /**
     * When the cache service connects, this per-activity cache file is merged into the shared
     * cache and then deleted.
     */
    private static final String CACHE_FILENAME = "Radio97284_cache.dat";

    // context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Groups 1 to 3 double as the runtime-permission request codes in handleStoragePermission, so
     * onRequestPermissionsResult can tell from the code alone which sound type was being set. The
     * row builder adds items only in groups 1, 2, 3, 4 and 6.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * Groups 11 to 13, and the bare numbers 14 to 19, are handled in onContextItemSelected.
     */
    private static final int DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_ALL_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and rechecks
     * the permission on return.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set in onServiceConnected and cleared in onDestroy, so nearly every use checks for null
     * first.
     */
    private AudioService audioService;
    private boolean audioCacheBound;
    /**
     * Filled by audioCacheConnection. While it is null, download and delete requests go to the
     * cache service as plain intents.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheRequest;

    /**
     * Remembers which ringtone group and which playlist row were pending while a permission dialog
     * or the settings screen is open. Either value -1 means nothing is pending, and every outcome
     * resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionResultIndex = -1;

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop. The null check keeps a second onStart from registering it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by createTrackInfoDialog and read by onPrepareDialog to fill the dialog, and by
     * onSaveInstanceState to record the scroll offset.
     */
    private View trackInfoView;
    /**
     * Ids for the managed dialogs. onCreateDialog builds them and onPrepareDialog fills or starts
     * them each time showDialog is called.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The track info values below are written by showTrackInfo and the failure callbacks, shown by
     * onPrepareDialog, and saved and restored across recreation so an open dialog comes back with
     * the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose metadata is being fetched. A non-null value restored in onCreate marks a lookup
     * that was in flight.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * URI of the last live stream whose status lookup came back empty. The progress dialog skips a
     * network lookup for that URI. Being volatile makes a write from another thread visible to the
     * UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must be built by the playlist manager rather than straight from
     * resources. It decides between load and direct build in onCreate, re-expansion in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. It is set only
     * on a fresh launch that did not come from the notification.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Keys under which saveListPosition stores the playlist state name and current index.
     */
    private static final String PLAYBACK_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * The refresh action item, or null when the menu is not built yet or the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the menu exists; onCreateOptionsMenu replays the
     * request. It is also saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    private int toolbarColor;
    /**
     * Last text given to the track title view. The Stopped and now-playing handlers compare it
     * with the no_track string, and it is saved so the title survives recreation.
     */
    private String statusText;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * serviceBindingRequested is set before bindService returns, so onStart does not bind twice
     * while the connection is pending, and onStop still unbinds a binding that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;
    /**
     * Row given by the launching intent's AutoPlayTrack extra on a fresh start; -1 means none. It
     * takes precedence over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Each flag both adds the matching context-menu entry and lets onContextItemSelected act on
     * it. Ringtone, notification and alarm start disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action or removes it.
     */
    private boolean shareMenuShown = true;

    // widgets
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    /**
     * Visibility the blink runnable applies next. Toggling it on each tick makes the time text
     * flash while paused.
     */
    private boolean blinkVisible = false;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the thread
     * that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Colours applied to the control icons and texts; applyToolbarColor replaces both.
     */
    private int toolbarSwatch = (int) 0xdfffffff;
    private int toolbarSwatchDark = (int) 0xdfffffff;

    private int displayRotation = -1;

    /**
     * Compares against MEDIA_MOUNTED only, so a read-only or missing card counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks Settings.System.canWrite on API 23 and later. Earlier versions have no runtime grant
     * for this, so the answer there is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Otherwise a phone type of
     * PHONE_TYPE_NONE means a device without a phone line, where setting a ringtone is refused.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        } else {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with the service's playback state. It returns whether any record changed, so onPostExecute
     * redraws the list only when needed. The activity field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97284 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Runs only when both a playlist and a bound cache service exist. With no cache
            // service nothing is checked and the result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isOnline();
                boolean wifiConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, the current track becomes
                    // AudioItem.empty(), so no row matches it in isSameAs.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // Checking isCancelled on each pass lets the cancel(true) in onStop end the
                    // loop between rows.
                    for (int index = 0, size = activity.playlist.size(); index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean thisTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                            // A row flagged as cached keeps the flag only while online and while
                            // its file exists. Offline, exists is false and the flag is cleared as
                            // well.
                            if (cachedItem.cached) {
                                boolean exists = online && Radio97284.cacheFileExists(activity, cachedItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = online && Radio97284.cacheFileExists(activity, cachedItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Queued rows start downloading only when NetworkState allows
                            // downloads, and only for downloadable tracks that are not live
                            // streams.
                            CacheItem.CacheState state = cachedItem.state;
                            if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !thisTrack) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current row then takes STREAMING, PLAYING or PAUSED from
                        // the service. A stopped service leaves the state as it is.
                        if (playingThisPlaylist && thisTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-existence checks run, and no
                    // playback states are touched.
                    for (int index = 0, size = activity.playlist.size(); index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                            if (cachedItem.cached) {
                                boolean exists = online && Radio97284.cacheFileExists(activity, cachedItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = online && Radio97284.cacheFileExists(activity, cachedItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, an unchanged result or a missing list all skip the redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty file name or when no cache service is bound. Otherwise the name is
     * resolved through getItemPath and the file checked on disk.
     */
    private static boolean cacheFileExists(Radio97284 activity, String path) {
        return activity.audioCacheService != null &&
                path != null && path.length() > 0 &&
                new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Stores the group and row first, because the permission result comes back later and carries
     * only the request code. If storage write is already granted it runs setRingtone at once and
     * clears the pending pair. Otherwise it requests the permission, showing the rationale dialog
     * first when the system asks for it, and onRequestPermissionsResult continues with the stored
     * row.
     */
    private void handleStoragePermission(int which, int index) {
        permissionRequestCode = which;
        permissionResultIndex = index;
        final int permissionStorageCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStorageCheck != PackageManager.PERMISSION_GRANTED) {
            final boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                String text = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only OK goes on to the system request. Cancel or any other button drops
                        // the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97284.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionResultIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or outside touch drops the pending pair too, so a stale row
                // is never applied later.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionResultIndex = -1;
                    }
                };
                showConfirmDialog(text, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // Groups map to sound types 1, 2 and 4. The alarm group is 3 but passes type 4, which
            // is the value getRingtoneTypeName accepts for alarms.
            switch (which) {
                case RINGTONE_GROUP:
                    setRingtone(index, 1);
                    break;
                case NOTIFICATION_GROUP:
                    setRingtone(index, 2);
                    break;
                case ALARM_GROUP:
                    setRingtone(index, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionResultIndex = -1;
        }
    }

    /**
     * Stores the pending pair and shows a confirm dialog. OK opens the system screen for granting
     * write-settings to this package; onActivityResult then rechecks canWriteSettings and, if
     * granted, continues into handleStoragePermission with the stored group and row.
     */
    private void requestWriteSettingsPermission(int which, int index) {
        permissionRequestCode = which;
        permissionResultIndex = index;
        String text = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionResultIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionResultIndex = -1;
            }
        };
        showConfirmDialog(text, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back
     * and outside taps go to the separate cancel listener.
     */
    private void showConfirmDialog(String text, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ends the lookup, then fills the dialog fields on the handler's thread. With stream metadata,
     * title "T" and song "S" give "T", two line separators, then "S", and the stats become one
     * line each: status, current and unique listeners, peak, max and bitrate. Artist, album and
     * year are cleared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String streamInfo;
                    // StreamMetadata.empty() is compared by identity as the marker for "no usable
                    // status", and it is handled like a null.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        streamInfo = "";
                    } else {
                        StringBuilder sb = new StringBuilder();
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        String status = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(status);
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        streamInfo = sb.toString();
                    }
                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields just set into the
                    // dialog views.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: no task and no pending item remain.
     */
    void prepareTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Shows the filled-in track info from its top.
     */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Updates the options menu to the track info state.
     */
    void updateTrackInfoMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * True for a non-null URI that differs from the remembered one, so a null URI never triggers a
     * lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the "material" theme is enabled for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97284_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Share info, pass station id
    private String getAudioShareInfo(AudioItem item) {
        // With title T, artist A and year Y but no album this builds "T (A, Y)", then " " and the
        // uri if the item is shareable. With no title only the uri is used. A non-empty result is
        // wrapped in the listening_to format; an item with neither title nor uri gives "".
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    sb.append(item.uri);
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                sb.append(title);
                if (haveArtist || haveAlbum || haveYear) {
                    sb.append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                if (item.hasShareableUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            }
        }
        String fromInfo = (sb.length() > 0) ? getString(R.string.listening_to, sb.toString()) : "";
        return fromInfo;
    }

    /**
     * Creates the adapter on first use with this activity as both listeners, or swaps the playlist
     * into the existing one. It then restores the scroll position and consumes any pending
     * auto-play, which needs both the playlist and the service.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97284));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service reports isStopped(), or when it is paused
                // on some other playlist. A paused track from this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Both requests are cleared even when the rule above blocks playback, so auto-play
                // is attempted at most once.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved file, passing maxAgeMillis as an extra.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.action.LOAD",
                null, this, Radio97284_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager a playlist shell (source path, modes, id) through the static
     * current-playlist slot, plus the resource array ids of files, titles, descriptions and types.
     * The manager builds and saves the list and answers with PLAYLIST_EXPANDED. The spinner
     * started here is stopped on EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistManagerExpandIntent = new Intent(
                "com.galravik.unitedstatesradio.Radio97284.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio97284_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97284/radio_playlist_468636_504518_97284";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97284_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerExpandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97284_track_files);
        playlistManagerExpandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97284_track_titles);
        playlistManagerExpandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97284_track_descriptions);
        playlistManagerExpandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97284_track_types);
        playlistManagerExpandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        playlistManagerExpandIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistManagerExpandIntent);
        startRefreshSpinner();
    }

    /**
     * The stored preference wins, then the playlist's mode, then the service's, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffle and repeat preferences live in this named file, apart from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode both to this playlist and to the service's playlist, which may be a
     * different object, then persists it with a synchronous commit. A null or empty message shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The service takes the mode through its setter, the local playlist by direct assignment, and
     * the preference is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist goes through the manager's static slot, so it has to be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galravik.unitedstatesradio.Radio97284.PlaylistManager.action.SAVE",
                null,
                this,
                Radio97284_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the stored first row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listPositionIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPositionIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * state name and current index. Nothing is written while the layout manager is null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString(PLAYBACK_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist has the
     * same identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the playlist to the service, keeping the service's current track where it plays the same playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // The work runs only when the service already holds a playlist. If that is not the same
        // object as ours, a different playlist id returns with nothing handed over. For the same
        // id, the service's index is kept when it still points at the service's current item;
        // otherwise the item is searched in the new list, first by item, then by URI. Example: the
        // item at old index 3 now sits at 5, so indexOf gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkInitialized();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = current.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.isSame(current.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied onto the incoming playlist before the
                // handover.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service gets the playlist and its playerType is set to 3, as every handover in
            // this class does.
            audioService.playerType = 3;
        }
    }

    /**
     * With a menu item it expands the action view at once. Otherwise it records the request, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean kickstartRefresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            kickstartRefresh = false;
        }
        startProgressWhenReady = kickstartRefresh;
    }

    /**
     * Also clears the deferred request, so a later menu build does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pause is shown only while playing this playlist and play in every other case, so exactly one
     * of the two is visible. The buttons are looked up lazily.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is set only when
     * trackTitleView is null, which is the case after onStop or playTrackAt cleared it. A position
     * of -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isTrackLoaded()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        String text = TimeFormatter.format(time);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    // Polling starts only while playing; progressTask posts itself again every
                    // 1000 ms until playback stops. An earlier post is removed first, so only one
                    // loop runs.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressTask);
                            timeCurrentView.postDelayed(progressTask, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and for type 1
     * a phone line. Each failure shows a long toast naming the problem. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean ok = true;
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            ok = false;
                        }
                        if (ok) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4. Any other value, such as group id 3 passed directly, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * Moves the playlist cursor first, then takes the item from the adapter, so the adapter must
     * already exist. With an item and a service, the service gets the playlist and a PLAY intent
     * with TRACK_INDEX. Clearing trackTitleView makes the next updatePlaybackUi reread the title.
     * When the service is not bound yet, the same intent is used to bind, and the UI update waits
     * for onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio97284.this,
                            audioService.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Reads the service position once a second and shows it on the seek bar when there is one, or
     * on the time text alone otherwise; -1 shows "0:00". It posts itself again only while the
     * service plays, so pause or stop ends the loop.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int value = 0;
                if (progressSeekBar != null) {
                    value = audioService.getPosition();
                    if (value != -1) {
                        progressSeekBar.setProgress(value);
                        String text = TimeFormatter.format(value);
                        setTimeText(text);
                    } else {
                        progressSeekBar.setProgress(value);
                        setTimeText("0:00");
                    }
                    // Re-post this progressTask for another 1-second delay.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    value = audioService.getPosition();
                    if (value != -1) {
                        String text = TimeFormatter.format(value);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    // Re-post this progressTask for another 1-second delay.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. The Paused state starts it; the
     * other states stop it and force the text visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A colour of -1 means the toolbar theme's text colour, if a toolbar theme is set; any other
     * value is used as given. The dark variant comes from the theme's accent colour, falling back
     * to the main swatch. Only the main swatch tints the play, pause and stop icons and the title
     * and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarSwatch = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
            }
        } else {
            toolbarSwatch = color;
        }
        toolbarSwatchDark = toolbarSwatch;
        final int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarSwatchDark = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), toolbarSwatch);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarSwatch);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarSwatch);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // The state name comes from the broadcast extra. A missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets bar and time.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayControls(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and shows play. The title is blanked unless
                    // it already reads no_track, which is left in place.
                    case Stopped:
                        if (progressSeekBar == null) {
                            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the once-a-second
                    // position polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts the blink of the time text.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, with 0 when it is missing, and
                // is shown on the bar when it exists and always in the time text.
                int position;
                if (progressSeekBar != null) {
                    position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
            } else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Used with livestream, for example.
                String title = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped, with a title that is not no_track, is replaced by an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A null message leaves the title as it is.
                String message = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * On connect, takes the service from the binder, marks it bound and refreshes the controls,
     * starting the blink when it is paused on this playlist. An empty service then receives our
     * playlist. A service holding the same playlist id has its instance adopted, so activity and
     * service share one cursor and state. Another non-empty playlist is left untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist m = audioService.getPlaylist();
                if (m == null || m.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(m)) {
                    playlist = m;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(m);
                    }
                }
                // Same auto-play rule as refreshAdapter. Auto-play can run from whichever arrives
                // second, the playlist or the service connection, because either order happens.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it switches the service to the shared "audio_cache.dat" cache and merges this
     * activity's cache file into it. On disconnect it clears the bound flag and the pending cache
     * request.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Receives the metadata result for file and asset tracks. The same row is kept, so the failure
     * path can still show its title and description.
     */
    final class TrackInfoListener implements UrlInfoListener {
        AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void infoReady(AudioTags metadata) {
            new Radio97284$16(Radio97284.this, item).onTrackInfo(metadata);
        }

        /**
         * The failure fallback shows a dialog with only title and description. removeDialog before
         * showDialog discards the old managed dialog, so onCreateDialog inflates a fresh view for
         * it.
         */
        public final void onTrackMetadataFailed(String className, Exception e) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        removeDialog(TRACK_INFO_DIALOG);
                        showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
            metadataTask = null;
            pendingTrackItem = null;
        }
    }

    /**
     * Receives the status-page result for live-stream rows and passes it on to showTrackInfo.
     */
    final class StreamInfoListener implements com.galravik.unitedstatesradio.StreamInfoListener {
        AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void infoReady(StreamMetadata metadata) {
            // A status page that can't be read is remembered, so it is not asked for again.
            lastBadHtml = (metadata == StreamMetadata.empty()) ? item.uri : null;
            showTrackInfo(item, metadata);
        }

        /**
         * Same fallback as the file-track failure: progress dialog removed, dialog recreated with
         * title and description only, lookup state cleared.
         */
        public final void onStreamInfoFailed(String className, Exception e) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        removeDialog(TRACK_INFO_DIALOG);
                        showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
            metadataTask = null;
            pendingTrackItem = null;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both install the new playlist, keep the
     * current modes and sync it with the service. NOT_LOADED falls back to expansion, and an error
     * status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field is replaced, so it compares the service against the
                // playlist being replaced; a service with no playlist counts as a match.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A freshly loaded playlist keeps the repeat mode of the playlist it replaces and
                // takes the current shuffle mode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through the same static slot used for requests; a
                // null result leaves the current playlist in place.
                Playlist loadedPlaylist = Radio97284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service handover runs before refreshAdapter, so any auto-play there sees
                    // the index and state taken from the service.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // Saves the loaded list straight back with the current modes applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same install as for LOADED, but with no save and no blink check.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio97284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other error statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void a(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Every item id is the row position, so onContextItemSelected
     * reads the row back from getItemId. The track-info entry needs an item at that row, and the
     * ringtone entry needs a phone line as well as its flag.
     */
    @Override
    public final void a(ContextMenu menu, int pos) {
        if (playlist == null || !(playlist.isValidIndex(pos))) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, pos, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(Radio97284.RINGTONE_GROUP, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(Radio97284.NOTIFICATION_GROUP, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(Radio97284.ALARM_GROUP, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_GROUP, pos, Menu.NONE, R.string.audio_context_menu_share);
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
    protected void onToolbarSwatchReady(int swatch, int swatchDark) {
        // A swatch of -1 leaves the controls background as it is. swatchDark goes to
        // applyToolbarColor, where -1 selects the theme colour.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout audioControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsView != null) {
                audioControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchDark);
    }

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

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Play hands over the playlist and starts from its current index, or 0 without a playlist.
     * Prev and next go to the service only while it plays this playlist; otherwise they move the
     * local cursor and redraw. Shuffle toggles between its two modes. Repeat cycles OFF, then
     * ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio97284.this, audioService.getClass());
                int index;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                } else {
                    index = 0;
                }
                intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
                intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Radio97284.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Radio97284.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Radio97284.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Radio97284.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen: still denied clears the pending pair; granted
        // resumes through handleStoragePermission, which may still need the storage permission.
        // The base class sees every result as well.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (!canWriteSettings) {
                    permissionRequestCode = -1;
                    permissionResultIndex = -1;
                } else {
                    if (permissionRequestCode != -1 && permissionResultIndex != -1) {
                        handleStoragePermission(permissionRequestCode, permissionResultIndex);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group. A grant resumes setRingtone with the stored row,
        // while a denial or empty results do nothing. The pending pair is cleared in every case,
        // including codes passed to the base class.
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionResultIndex, 1);
                }
                break;
            case NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionResultIndex, 2);
                }
                break;
            case ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionResultIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionResultIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar with its icon or removed. The refresh item is kept only
        // while needRefreshAction is set, and any spinner asked for before the menu existed is
        // started now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Share builds its text from the service when a track is loaded: listening_to with the
        // now-playing text (skipped when it reads no_track), then a space and the URI when
        // shareable. Example: text "Song" and a shareable URI "u" give the listening_to text for
        // "Song", then " u". Without a loaded track it uses the playlist's current row, and the
        // last fallback is the station name.
        boolean didSomething = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareInfo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(shareInfo);
                        if (shareInfo.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(item.uri);
                        shareInfo = sb.toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareInfo = getAudioShareInfo(playlist.getCurrentItem());
                }
                String text = shareInfo;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                didSomething = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                didSomething = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didSomething = true;
                }
                break;

            // The shuffle cases leave didSomething false, so the base class also handles the item
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Saves the scroll position before asking the manager to rebuild the playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didSomething = true;
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return didSomething || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views and the list first, then the station id and restored state, then
        // the auto-play request, and last the playlist, because refreshAdapter may play right
        // away.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleId = R.string.Radio97284_activity_title;
        setToolbarTitle(titleId);

        // Fills the controls stub with the radio layout. An inflation that returns nothing hides
        // the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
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

        // The list uses fixed-size rows and a vertical linear layout; refreshAdapter and the
        // scroll save and restore depend on this layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info state saved by onSaveInstanceState. A restored pending item
            // means a lookup was running, and that later forces a fresh playlist load.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is read only on a fresh start, so a recreated activity never
            // auto-plays. A launch from the notification also cancels the track-0 auto-play.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded and any other list is built here
        // at once. When it is busy, only the flags and the spinner are set, and the result is
        // expected through PlaylistManagerReceiver.
        if (!Radio97284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97284_track_types,
                            R.array.Radio97284_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. It drops to 0 while a track-info
                // dialog is being restored.
                long maxAge = showTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = "Radio97284/radio_playlist_468636_504518_97284";
                expander = expander.addTracks(this, R.array.Radio97284_track_files,
                        R.array.Radio97284_track_titles, R.array.Radio97284_track_descriptions,
                        R.array.Radio97284_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97284_track_types,
                        R.array.Radio97284_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97284_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            int rotation = d.getRotation();
            displayRotation = rotation;
        }

        // -1 makes applyToolbarColor take the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set by the menu builder; -1 goes to the base class.
        int itemId = menuItem.getItemId();
        int groupId = menuItem.getGroupId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId) {
            // Sound groups check write-settings first and, only if granted, move on to the storage
            // permission; without the matching allowed flag they do nothing.
            case RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_GROUP, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_GROUP, itemId);
                    }
                }
                break;
            case Radio97284.NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_GROUP, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_GROUP, itemId);
                    }
                }
                break;
            case Radio97284.ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_GROUP, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_GROUP, itemId);
                    }
                }
                break;
            case Radio97284.DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Downloads the track and plays it once it is cached.
                            final int requestId = IdGenerator.next();
                            final Playlist m = playlist;
                            final String title = item.title;
                            // The PLAY intent carries row, playlist id, manager prefix, title and
                            // a PendingIntent to reload the saved playlist, and is wrapped so the
                            // cache service can fire it when the download ends.
                            final Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                            if (m != null) {
                                intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
                                        m.id);
                            }
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97284_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio97284_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pending = PendingIntent.getService(this, requestId,
                                    intent, 0);
                            if (pending != null) {
                                // A bound cache service gets the call directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent is
                                // sent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(item.uri, false, true,
                                            pending);
                                } else {
                                    final Intent cacheDownloadIntent =
                                            new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheDownloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                            item.uri);
                                    cacheDownloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY",
                                            true);
                                    cacheDownloadIntent.putExtra(
                                            "com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheDownloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                         Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
                break;
            case Radio97284.DOWNLOAD_ALL_GROUP:
                // Downloads only the selected row's URI, with AUTOPLAY false, and only for
                // downloadable tracks that are not live streams.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                final Intent cacheDownloadIntent =
                                        new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                        item.uri);
                                cacheDownloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY",
                                        false);
                                startService(cacheDownloadIntent);
                            }
                        }
                    }
                }
                break;
            case Radio97284.CANCEL_DOWNLOAD_GROUP:
                // Cancelling a download needs a bound cache service; without one nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Groups 16 and 17 act only when the service holds this same playlist and the row is
            // its current one. Otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist m = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(m) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    Playlist m = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(m) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

            // Group 18 resets the row's saved progress to 0. For the service's current row it also
            // resets the player position. The list redraws only when something was reset.
            case 18: {
                boolean didSomething = false;
                if (audioService != null && playlist != null) {
                    Playlist m = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(m) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        didSomething = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            didSomething = true;
                        }
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Group 19 deletes the row's cached file, through the bound service or a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            final Intent cacheDeleteIntent = new Intent(
                                    "com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                    item.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
            }
            break;

            // Stores the row and shows the progress dialog; onPrepareDialog for that dialog starts
            // the actual lookup.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case SHARE_GROUP:
                // A row whose share text is empty gets the station name instead, as the existing
                // note explains; a missing row or playlist shows an error toast and shares
                // nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String descriptionOrName = getAudioShareInfo(item);
                            // getAudioShareInfo gives "" for an item with neither title nor uri,
                            // and the station name is shared instead.
                            if (descriptionOrName.length() == 0) {
                                descriptionOrName = getString(R.string.listening_to,
                                        StationInfo.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    descriptionOrName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // For an expandable list it refreshes ads and checks the manager's saved status: EXPANDED
        // asks for a new expansion, SAVED reloads with a one-day max age, and any other status
        // does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending row is saved only when set, so onCreate can tell an in-flight lookup from
        // none. The dialog's scroll offset is read only while it is showing. The keys must match
        // the ones read in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // TRACK_INFO fills the dialog from the stored fields and does nothing unless it is meant
        // to be showing and its view exists. GETTING_TRACK_INFO starts the lookup for the pending
        // row.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text.
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream-info and description sections follow one rule:
                // an empty value hides heading, divider and text, while a non-empty value shows
                // all three.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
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
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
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
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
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
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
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
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored in a posted runnable, so it runs
                        // after the text has been laid out. This happens only when a description
                        // is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Live streams query the status page unless their URI is the remembered bad one,
                // which shows the empty result at once. Asset tracks open their file relative to
                // the playlist folder, so folder "f" and URI "a.mp3" open "f/a.mp3". Other tracks
                // are read from the URI.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoListener streamListener = new StreamInfoListener(item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener metaListener = new TrackInfoListener(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metaListener);
                            metadataTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !("".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset ends the lookup and falls back to the
                                // title-and-description dialog.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            removeDialog(TRACK_INFO_DIALOG);
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(metaListener);
                            metadataTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending row, for example after a restore without one, just removes the
                    // progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so onRestart and a later create can restore
        // it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStart() {
        // Binds with a START intent once, unless a binding exists or is pending. It then registers
        // the three receivers and refreshes the controls, which also restarts position polling
        // when playing.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            final Intent startIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START",
                    null,
                    Radio97284.this,
                    AudioService.class);
            startIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            iFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.galravik.unitedstatesradio.Radio97284.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Display play status in all cases
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is already saving or expanding it. It then cancels
        // the cache pass, unbinds, unregisters, stops polling and clears the view references so
        // onStart reloads them.
        super.onStop();

        if (playlistExpandable && !Radio97284_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister from broadcasts.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Unregister from broadcasts.
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The polling stops here; updatePlaybackUi in onStart starts it again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTask);
        }
        if (progressSeekBar != null) {
            progressSeekBar.removeCallbacks(progressTask);
        }

        // Release UI references.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata lookup and drops the service reference before the base class tears
        // down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // Release references to services.
        audioService = null;

        super.onDestroy();
    }

    /**
     * A fresh view is inflated for each new dialog and kept in trackInfoView for onPrepareDialog.
     * OK and cancel clear showingTrackInfo, so the dialog is not restored after recreation.
     */
    private Dialog createTrackInfoDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        return dialog;
    }

    /**
     * An indeterminate progress dialog. Cancelling it aborts a running lookup and removes the
     * dialog, so the next show builds a new one; with no running lookup, cancel does nothing
     * extra.
     */
    private Dialog createGetTrackInfoDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingTrackItem = null;
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
        });
        Dialog dialog = progressDialog;
        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                dialog = createTrackInfoDialog();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                dialog = createGetTrackInfoDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

}
