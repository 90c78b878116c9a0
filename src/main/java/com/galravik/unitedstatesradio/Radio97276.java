/*
 * An Android activity that plays one radio station's track list: it builds or loads the playlist,
 * shows it in a RecyclerView and steers a bound AudioService by starting it with play, pause,
 * stop, previous and next actions. Loading and expanding go through a separate playlist manager
 * service; the finished playlist comes back through PlaylistManagerReceiver, which reads it from
 * the manager's static current playlist, syncs it into the audio service and refreshes the list.
 * AudioServiceReceiver turns local state, position, now-playing and error broadcasts into control,
 * title and time updates, and progressRunnable polls the position once a second while playing.
 * onStart binds the service and registers the three receivers, and onStop undoes both, so every
 * service call checks audioService for null. Context menus add a track info flow (progress dialog,
 * background task, info dialog) and ringtone setting behind a write-settings step and a storage
 * permission step.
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
 * Besides button clicks, the two adapter interfaces call back into the a(int) override for a
 * tapped row and the a(ContextMenu, int) override for building a row's menu; both take the row
 * index in the current playlist.
 */
public class Radio97276 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Set only in onServiceConnected and cleared in onDestroy; onServiceDisconnected and onStop
     * leave it in place, so code that needs a live player checks it for null and often
     * isPlayingPlaylist as well.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop; playTrack binds when it is
     * false and only refreshes the UI when it is true.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind call until onStop unbinds.
     */
    private boolean connectionPending = false;
    /**
     * Stays -1 until onCreate fills in the default station; its name is the fallback share text
     * when no track text is available.
     */
    int stationId = -1;
    private int toolbarSwatchColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * True while the track info dialog should be on screen; set just before showDialog, cleared by
     * the dialog's OK button or cancel, and carried through the saved-instance bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, read from the live ScrollView in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog; each newly fetched info
     * resets it to 0 so it opens at the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the context menu before the progress dialog opens,
     * cleared when the fetch ends or is cancelled, and saved as a parcelable so a recreated
     * activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it; null
     * whenever no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL that returned no usable metadata, or null after a success;
     * isTrackInfoChanged compares against it so the same URL shows empty info without a new
     * network query. Written from the info listener, read on the UI thread, and saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone menu group (1, 2 or 3) and row index carried through the permission dialog, the
     * system permission prompt and the write-settings screen; -1 in both means nothing is pending,
     * and every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * True when the track resources must be expanded by the playlist manager; the list then
     * arrives by broadcast, while false makes onCreate build it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification; whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service plays
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The refresh item is held only while the menu keeps it; startProgressWhenReady remembers a
     * show request made before the menu existed, and needRefreshAction decides whether
     * onCreateOptionsMenu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private CacheSession serviceHelper;
    /**
     * Null unless cacheConnection connects; download, delete and download-and-play fall back to
     * start-service intents with the ACTION_CACHE_* actions while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so it cannot write cache states after the activity stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Playlist file name sent with every load, expand and save request to the playlist manager.
     */
    private static final String FILENAME = "Radio97276_playlist.json";

    /**
     * Action and extra names sent to the playlist manager, and the broadcast actions
     * PlaylistManagerReceiver filters on; any change has to match wherever the manager builds or
     * reads these intents.
     */
    private static final String
        ACTION_PLAYLIST_LOAD = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.action.LOAD",
        ACTION_PLAYLIST_EXPAND = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.action.EXPAND",
        ACTION_PLAYLIST_SAVE = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.action.SAVE",
        EXTRA_FILENAME = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = "com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS",
        BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_ERROR = "com.galravik.unitedstatesradio.Radio97276.PlaylistManager.broadcast.ERROR";

    /**
     * Audio service protocol: START is the bind intent in onStart, PLAY is wrapped in the
     * download-and-play pending intent, and the BROADCAST_* actions are the ones
     * AudioServiceReceiver registers for.
     */
    private static final String
        ACTION_AUDIO_START = "com.galravik.unitedstatesradio.audio.action.START",
        ACTION_AUDIO_PLAY = "com.galravik.unitedstatesradio.audio.action.PLAY",
        EXTRA_TRACK_INDEX = "com.galravik.unitedstatesradio.extra.TRACK_INDEX",
        EXTRA_PLAYER_TYPE = "com.galravik.unitedstatesradio.extra.PLAYER_TYPE",
        EXTRA_PLAYLIST_ID = "com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
        EXTRA_PLAYLIST_MANAGER_PREFIX = "com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
        EXTRA_TITLE = "com.galravik.unitedstatesradio.extra.TITLE",
        EXTRA_PLAYLIST_LOAD_INTENT = "com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
        EXTRA_STATE = "com.galravik.unitedstatesradio.extra.STATE",
        EXTRA_SEEK_POSITION = "com.galravik.unitedstatesradio.extra.SEEK_POSITION",
        EXTRA_NOW_PLAYING_TEXT = "com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT",
        EXTRA_ERROR_MESSAGE = "com.galravik.unitedstatesradio.extra.ERROR_MESSAGE",
        BROADCAST_STATE_CHANGED = "com.galravik.unitedstatesradio.broadcast.STATE_CHANGED",
        BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED",
        BROADCAST_POSITION_CHANGED = "com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED",
        BROADCAST_TRACK_CHANGED = "com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED",
        BROADCAST_ERROR = "com.galravik.unitedstatesradio.broadcast.ERROR";

    /**
     * Cache service actions and extras, used only when no bound AudioCacheService is available to
     * call directly.
     */
    private static final String
        ACTION_CACHE_DOWNLOAD = "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
        ACTION_CACHE_DELETE = "com.galravik.unitedstatesradio.AudioCache.action.DELETE",
        EXTRA_FROM_URI = "com.galravik.unitedstatesradio.extra.FROM_URI",
        EXTRA_AUTOPLAY = "com.galravik.unitedstatesradio.extra.AUTOPLAY",
        EXTRA_AUTOPLAY_INTENT = "com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT";

    /**
     * Extras for SetRingtoneService and the two result actions SetRingtoneReceiver listens for.
     */
    private static final String
        ACTION_RINGTONE_SET = "com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET",
        ACTION_RINGTONE_ERROR = "com.galravik.unitedstatesradio.SetRingtoneService.ERROR",
        EXTRA_RINGTONE_AUDIO_ITEM = "com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM",
        EXTRA_RINGTONE_AUDIO_FOLDER = "com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER",
        EXTRA_RINGTONE_TYPE = "com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Saved-instance bundle keys; onSaveInstanceState writes each value under one of these keys
     * and onCreate reads it back under the same key.
     */
    private static final String
        STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
        STATE_PENDING_TRACK_ITEM = "GettingTrackInfo",
        STATE_LAST_BAD_7_HTML = "LastBad7Html",
        STATE_TRACK_INFO_TITLE = "TrackInfoTitle",
        STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
        STATE_TRACK_INFO_ARTIST = "TrackInfoArtist",
        STATE_TRACK_INFO_YEAR = "TrackInfoYear",
        STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
        STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
        STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
        STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
        STATE_NEED_REFRESH_ACTION = "NeedRefreshAction",
        STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
        STATE_STATUS_TEXT = "StatusText";

    /**
     * Extras read from the launching intent in onCreate: a track index to start with, and a flag
     * that suppresses the plain autoplay.
     */
    private static final String
        EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack",
        EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * PREFS_NAME names the shared file holding the shuffle and repeat modes; the list index,
     * current track and player state go to the activity's own getPreferences file instead.
     */
    private static final String
        PREF_PLAYLIST_MODE = "PLAYLIST_MODE",
        PREFS_NAME = "com.galravik.unitedstatesradio.AudioActivity",
        PREF_LIST_INDEX = "listIndex",
        PREF_CURRENT_TRACK = "currentTrack",
        PREF_PLAYER_STATE = "playerState",
        PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int
        DIALOG_TRACK_INFO = 2,
        DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Player type written into the service every time this activity hands it the playlist, and
     * sent as an extra with play intents.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * Default maximum age for the saved playlist file: 24 h × 3,600,000 ms = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    // Context menu groups; the ringtone groups double as permission request codes.
    private static final int
        MENU_GROUP_RINGTONE = 1,
        MENU_GROUP_NOTIFICATION = 2,
        MENU_GROUP_ALARM = 3,
        MENU_GROUP_SHARE = 4,
        MENU_GROUP_TRACK_INFO = 6,
        MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
        MENU_GROUP_DOWNLOAD = 12,
        MENU_GROUP_CANCEL_DOWNLOAD = 13,
        MENU_GROUP_PLAY = 14,
        MENU_GROUP_PLAY_AGAIN = 15,
        MENU_GROUP_PAUSE = 16,
        MENU_GROUP_STOP = 17,
        MENU_GROUP_RESET = 18,
        MENU_GROUP_DELETE = 19;

    /**
     * Filled from PodcastPreferences in each onStart.
     */
    private PlayerType sourceMode = PlayerType.STREAM;

    /**
     * Resolves the shuffle mode in a fixed order: the stored preference first, then the activity's
     * playlist, then the service's, and SEQUENTIAL when none exists. With no stored value and a
     * playlist in SHUFFLE, the result is SHUFFLE even if the service says otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getSharedPrefs();
        String storedMode = sharedPrefs != null ? sharedPrefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (storedMode != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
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

    /**
     * Builds share text for an item. Title "Song", album "Live", artist "Band" and year "1999"
     * give "Song (Live, Band, 1999)"; with only a year it is "Song (1999)". Items that show track
     * text get a space and their uri appended. With no title the uri alone is used. The text is
     * wrapped in listening_to; with neither title nor uri the result is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Empty strings count as missing, exactly like null, so they add neither text nor
                // a separator.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                s = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }

        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Records the pending request first so the dialog callbacks, onRequestPermissionsResult and
     * onActivityResult can all reuse it. When storage permission is already granted the ringtone
     * is set at once; when a rationale is due, a confirm dialog asks first; otherwise the system
     * prompt opens straight away with the menu group as its request code.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The menu group doubles as the request code, which is how
                                    // onRequestPermissionsResult knows which ringtone type to set.
                                    ActivityCompat.requestPermissions(Radio97276.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                // Cancel, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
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

            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Maps the menu group to its RingtoneManager type; any other code sets nothing, and
            // the pending pair is cleared either way.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Gives the user-visible name for the three RingtoneManager types used here; any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone. The first failed check shows a long toast and stops;
     * only when all pass is SetRingtoneService started with the item, the playlist's asset folder
     * and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem target = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (target != null) {
                if (target.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                        Toast.LENGTH_LONG).show();
                } else {
                    // A device without telephony can still set notification and alarm sounds; only
                    // the ringtone type is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, target);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system write-settings
     * screen for this package, and its return lands in onActivityResult, which re-enters
     * setRingtoneWithPermission with the same pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: scheme points the settings screen at this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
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
     * Reuses one Toast so successive messages update a single toast rather than creating a new one
     * each time; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load FILENAME with maxAge under the max-age extra. The outcome
     * comes back as a LOADED or NOT_LOADED broadcast, and PlaylistManagerReceiver answers
     * NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
            null, this, Radio97276_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * The shared file under PREFS_NAME, separate from the activity-private file used by
     * restoreListScroll and saveListState.
     */
    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Builds an empty playlist shell with the station's url, modes and id and publishes it with
     * setCurrentPlaylist before startService. The EXPAND intent then carries the four track
     * resource arrays, the file name and save-after-expanding. The EXPANDED broadcast reads the
     * result back through getCurrentPlaylist. showRefreshAction keeps the progress indicator up
     * until EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
            getApplicationContext(), Radio97276_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97276/radio_playlist_468636_504518_97276";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the playlist built directly in onCreate, so both paths tag the playlist with
        // this activity's class name.
        expander.id = getClass().getName();
        Radio97276_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio97276_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio97276_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio97276_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio97276_track_types);
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Writes the mode to the activity's playlist, the service's playlist and the shared
     * preference, then toasts a non-empty message. getShuffleMode reads the preference first, so
     * the stored value is what survives a reload.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before any later reload
                // reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity's playlist gets it
     * directly. The stored PREF_REPEAT_MODE value is not read back in this class; reloads carry
     * the repeat mode over from the previous playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. If autoplay is pending and both playlist and service exist, it may start
     * playback; otherwise it returns and leaves the markers for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97276));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        boolean isSamePlaylist;
        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over the plain autoplay of track 0.
            // Either plays only when the service is stopped, or when the service is paused
            // on a different playlist. The markers are cleared whether or not playback started.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to clear here: neither autoplay marker is set.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist judges equal to this
     * activity's. AudioServiceReceiver and updatePlaybackUi ignore the service otherwise.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 (M) no write-settings grant exists, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount or removed card fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when there is none (an empty list, or a row taller
     * than the view). It also stores the playlist's state name and current index. Runs in onPause
     * and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; the cancel
     * listener covers back and outside taps, which call neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; task callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from EXTRA_AUTOPLAY_TRACK on a fresh launch, or -1. Reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * When connected it keeps the service, refreshes the controls and starts blinking if this
     * playlist is paused. It then reconciles playlists: an empty service takes this one, while a
     * service on the same playlist lends its object to the activity and adapter. A service busy
     * with another playlist is left alone. Finally any pending autoplay runs under the same rule
     * as refreshPlaylistView.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service playing this playlist blinks the time view.
            if (audioService != null &&
                isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist, ready for the autoplay below.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object lets both sides share one current index and
                    // state.
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setResumePending(false);

                    // recyclerView comes from onCreate, which runs before any bind, so it is set
                    // here.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in refreshPlaylistView, a pending autoplay starts only when the service is
                // stopped, or paused on a different playlist. The markers are cleared either way.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service plays; a service paused on a different playlist
                // plays; a service paused on this playlist, or playing, is left alone.
                boolean mayAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is reset; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor to index, then reads the item through the adapter. With an item
     * and a service it hands over the playlist, starts the service's play action with the index,
     * and either binds (not yet bound) or refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // updatePlaybackUi loads the title from the service only while this is null, so
            // clearing it makes the new track's title appear.
            trackTitleView = null;

            if (!serviceBound) {
                connectionPending = true;
                // Binds with the same play intent; onServiceConnected then completes the UI
                // refresh.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Declared for the audio cache service; this activity does not bind it itself.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97276_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    // Toggles the elapsed-time view on every tick to make it blink.
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // timeVisible starts false, so the first tick hides the time and the next
                        // shows it.
                        if (timeVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    private boolean timeVisible = false;

    /**
     * Keeps the text in statusText as well, which is saved across recreation and checked in the
     * Stopped branch. The view is looked up lazily because onStop drops it.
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
     * Looks the view up once and keeps it; a missing view just skips the update.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Polls the service position once a second while it plays. It posts itself on the seek bar
     * when one exists, otherwise on the time view, and stops rescheduling once isPlaying turns
     * false. A position of -1 shows "0:00" and passes -1 to the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Acts only when the service is on this playlist. With a loaded track it sets the title (only
     * when the title view was dropped) and the time, and restarts the poll loop while playing.
     * Without one it shows "0:00". The play and pause buttons follow isPlaying either way.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(text);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps repeated calls from stacking several one-second loops
                    // on the same view.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Carries the service's playback position into a freshly loaded playlist before the service
     * gets it. A service holding a different playlist keeps it. When the service's index still
     * points at its current item, that index is reused as it is. Otherwise the item is looked up
     * in the new list, by item and then by uri. Example: service index -1 on item X, new list has
     * X at 6, so index 6. If the lookup fails, it gives -1 and the cursor stays put. The service
     * state is copied in every case.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();

                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(
                        servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached with a null service playlist too, so a service that had none simply takes
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Default icon and text colour, white at alpha 0xdf (223 of 255); applyToolbarTheme replaces
     * it from the theme or the toolbar swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;

    /**
     * Share is pinned to the toolbar when shareMenuVisible and removed otherwise. Refresh stays
     * only while needRefreshAction; it is kept in refreshMenuItem, and a show request stored
     * before the menu existed runs now that the item is there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Expands the refresh item's action view. With no menu item yet, the request waits in
     * startProgressWhenReady, which onCreateOptionsMenu honours and onSaveInstanceState carries
     * across recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Remember to start once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears any stored request, so a later menu build does not
     * bring the indicator back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns true for the cases it marks handled, else defers to the superclass. The shuffle
     * cases never set handled, so the superclass sees those items too. The repeat cases count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll row first lets refreshPlaylistView put the list back where it
                // was once the expanded playlist arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text falls back in three steps. It prefers the service's now-playing text,
            // skipping the no-track placeholder, plus a shareable uri. Without a loaded service
            // track it describes the playlist's current item. Otherwise it uses the station name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;

            // Stops whatever the service is playing, whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(mode, null);
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True for a non-null URL other than the last one that gave no metadata; null returns false,
     * so such a stream shows empty info without a query.
     */
    private boolean isTrackInfoChanged(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the task and pending item on the calling thread, then does all dialog work on the UI
     * thread through the handler. With real metadata the title becomes the item title plus the
     * song title after two line separators. Example: "Morning Mix" and song "Blue" give "Morning
     * Mix", a blank line, "Blue". Artist, year and album are cleared so only title, status block
     * and description show.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String trackTitle;
                        // Compared by reference with StreamMetadata.empty(), the value passed when
                        // no query was made or none succeeded.
                        if (metaData != null && metaData != StreamMetadata.empty()) {
                            String sep = System.getProperty("line.separator");

                            trackTitle = audioItem.title;
                            if (metaData.getSongTitle().length() > 0) {
                                trackTitle += sep + sep + metaData.getSongTitle();
                            }
                            trackInfoTitle = trackTitle;

                            // Any non-zero status value counts as online. The block has five
                            // lines: status, current and unique listeners, peak, maximum, and
                            // bitrate.
                            trackInfoShoutcast = getString(metaData.status != 0 ?
                                R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                            trackInfoShoutcast += sep;
                            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                metaData.currentListeners, metaData.uniqueListeners);
                            trackInfoShoutcast += sep;
                            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metaData.peakListeners);
                            trackInfoShoutcast += sep;
                            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metaData.maxListeners);
                            trackInfoShoutcast += sep;
                            trackInfoShoutcast += getString(R.string.metadata_bitrate, metaData.bitrate);

                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }

                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoAlbum = "";

                        trackInfoDescription = audioItem.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                        isTrackInfoChanged(audioItem.uri);
                    }
                }
            );
        }
    }

    /**
     * Static with an explicit activity so CacheSyncTask can call it. It is false without a cache
     * service or with a null or empty name. Otherwise it checks that a file exists at the path the
     * service gives for that name.
     */
    static boolean isCachedFile(Radio97276 activity, String path) {
        return activity.audioCacheService != null &&
                path != null && path.length() > 0 &&
                new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Runs before every display of a managed dialog, including the redisplay after recreation. For
     * the info dialog it fills five sections; for the progress dialog it starts the fetch, so a
     * restored progress dialog restarts its fetch from pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            // trackInfoView exists only after onCreateDialog inflated it; without it, or with
            // showingTrackInfo false, the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Each of the artist, album, year, status and description sections has a heading,
                // a divider line and a text view. All three show when its text is non-empty and go
                // GONE otherwise, so blank sections take no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the scroll happens after the new text is laid out; scrolling
                        // earlier would clamp to the old content height. Only the description
                        // branch restores the offset.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio97276.this.trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Set by the context menu, or restored from the bundle after recreation.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {

                // Live streams query the stream itself unless the URL is the remembered one
                // without metadata, which shows empty info at once. Other items read tags from a
                // bundled asset or from their URL.
                if (audioItem.type.isLiveStream()) {
                    String url = audioItem.uri;
                    if (!isTrackInfoChanged(url)) {
                        showTrackInfo(audioItem, StreamMetadata.empty());

                    } else {
                        pendingTrackItem = audioItem;

                        StreamInfoListener listener = new StreamInfoListener() {
                            @Override
                            public void infoReady(StreamMetadata metadata) {
                                // A URL without usable metadata is remembered, so it is not queried again.
                                lastBadHtml = (metadata == null || metadata == StreamMetadata.empty()) ? url : null;
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(url);
                    }

                } else {

                    pendingTrackItem = audioItem;

                    // Called when the tag read finishes; the fields are cleared at once and the
                    // dialog switch is posted to the UI thread.
                    UrlInfoListener listener = new UrlInfoListener() {
                        @Override
                        public void infoReady(final AudioTags tags) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A non-empty tag title wins over the item title. With no
                                        // tags at all, artist, album and year become null and
                                        // their sections hide.
                                        trackInfoTitle = tags != null && tags.title.length() > 0
                                            ? tags.title : audioItem.title;
                                        trackInfoArtist = (tags != null) ? tags.artist : null;
                                        trackInfoAlbum = (tags != null) ? tags.album : null;
                                        trackInfoYear = (tags != null) ? tags.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.uri;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves the uri as the asset path.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, such as a missing file or one stored compressed.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = audioItem.artist;
                                        trackInfoAlbum = audioItem.album;
                                        trackInfoYear = audioItem.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is swapped for the info dialog
                // showing the stored fields.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called once per id until removeDialog discards that dialog. The info layout is inflated here
     * and kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK and cancel both
     * clear showingTrackInfo so a recreated activity does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels with interruption, clears the fetch state and removes the dialog
                        // so the next request builds a fresh one. A cancel with no running task
                        // leaves the dialog as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Builds a row's context menu. Each entry uses the row index as its item id and the action as
     * its group, which onContextItemSelected decodes. An invalid index leaves the menu empty. The
     * ringtone entry also needs telephony, and each optional entry follows its enabled flag below.
     */
    @Override
    public final void a(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);

                menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist row and the group picks the action. Track info returns early,
     * ringtone-type groups go through the permission chain, and the remaining groups act on the
     * player or the cache. Unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // pendingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Two steps: the write-settings grant first (API 23 and up), then the
                        // storage permission inside setRingtoneWithPermission.
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = describeTrack(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                        StationInfo.getStationName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Builds a play intent for the audio service with the row index, player type,
                // playlist id, manager action prefix and title. It also carries a pending intent
                // that loads the playlist file. The wrapped play intent goes to the cache service:
                // a direct call when bound, or a DOWNLOAD start intent with autoplay set when not.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps it from matching, and
                            // so being reused in place of, an earlier one built from an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Radio97276_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent loadIntent = Radio97276_PlaylistManager.createLoadIntent(this, FILENAME);
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(
                                        audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same checks as download-and-play, but the download starts with autoplay off and
                // no play intent.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the item is left as it
                    // is.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_AGAIN:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; any other row does nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the service's current row the player position is reset, plus the cache
                // progress when a cache service exists. For any other row only the cache progress
                // is reset, which needs the cache service. The list redraws only when something
                // changed.
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setResumePending(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called with the tapped row; a negative position does nothing, otherwise the row starts
     * playing.
     */
    @Override
    public final void a(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Order matters: controls, buttons and the recycler are found before any saved title is
     * restored or the playlist is built. The autoplay markers are set before loading, so
     * refreshPlaylistView or onServiceConnected can act on them. A busy playlist manager is not
     * asked again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97276_activity_title);

        // The stub becomes the radio_controls layout; with NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        // Later code such as playTrack calls recyclerView.getAdapter() without a null check, so
        // the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when the info dialog was showing or a fetch was pending; it
        // makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml =
                savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem =
                savedInstanceState.getParcelable(STATE_PENDING_TRACK_ITEM);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText =
                savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh launch takes the start track; a recreation leaves it at -1 so the track
            // is not played again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Example: a launch from the launcher gives true; one from the notification, or any
        // recreation, gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Radio97276_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio97276_track_types, R.array.Radio97276_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day maximum age normally, 0 when the info dialog was showing or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                    ONE_DAY_MILLIS : 0L);

            } else {
                // Without expansion the playlist is built at once from the four resource arrays
                // and shown, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = "Radio97276/radio_playlist_468636_504518_97276";
                Playlist.PlaylistExpander withResources = expander.addTracks(
                        this,
                        R.array.Radio97276_track_files,
                        R.array.Radio97276_track_titles,
                        R.array.Radio97276_track_descriptions,
                        R.array.Radio97276_track_types);
                withResources.source = Playlist.Source.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated activity already has these flags from the bundle, so only a fresh launch
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97276_track_types, R.array.Radio97276_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97276_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means take the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Colour -1 takes the toolbar theme's text colour, when the theme attribute resolves; any
     * other value is used as it is. The tint colour comes from the theme's accent with
     * toolbarColor as fallback. toolbarColor is then applied to the play, pause and stop icons
     * (SRC_IN recolours the icon while keeping its alpha) and to the title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, resId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTintColor = toolbarColor;
        int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, resId), toolbarColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes the current playlist with setCurrentPlaylist before starting the SAVE request, so
     * the manager has the playlist when the intent arrives.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null,
                this, Radio97276_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILENAME);
        Radio97276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio97276 activity;

        /**
         * Walks the playlist until cancelled and returns whether any cache entry changed. The
         * cached flag is cleared unless on Wi-Fi and the file exists. A DOWNLOADED entry gets the
         * flag when on Wi-Fi with the file present, or is reset to NONE. With a service, queued
         * items start downloading when online, stale PLAYING or STREAMING marks become STOPPED,
         * and the current item mirrors the player.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean itemsChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isAvailable();
                boolean onNetwork = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service holds this playlist;
                    // otherwise the empty item is compared.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int countPlaylistItems = activity.playlist.size();
                    for (int index = 0; index < countPlaylistItems && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                if (cacheItem.cached) {
                                    if (!(onWifi && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uriString, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                // cacheState comes from the snapshot read before the flag and
                                // state changes above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (onNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            if (isPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current item that is neither playing nor paused keeps
                                    // whatever state it has.
                                    continue;
                                }
                                activity.audioCacheService.setState(uriString, cacheState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    int countPlaylistItems = activity.playlist.size();
                    for (int index = 0; index < countPlaylistItems && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    if (onWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Object changed) {
            // Redraws the list only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && (Boolean) changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist. State changes set the
     * buttons, the blink and the time; afterwards the whole list redraws so the row markers
     * follow. Position broadcasts update the seek bar and time. Text broadcasts update the title,
     * and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        // Leaving the paused state stops the blink and makes sure the time is
                        // visible, since a tick may have left it hidden.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no-track
                        // placeholder.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(pos));
                }

            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying =
                    intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the placeholder. While stopped, other text is blanked unless
                // the title already shows the placeholder. Example: stopped with title "Song A"
                // and new text "Song B" gives an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if (BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
                // Nothing to update after a successful change.
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist, keep the
     * old repeat and shuffle modes, sync it into the service and refresh the list. LOADED also
     * saves the file and updates the controls. NOT_LOADED starts an expansion. Expansion results
     * and expansion errors hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist; a service with no playlist also counts.
                boolean isAudioServicePlayingPlaylist =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist))));

                // Taken from the previous playlist before it is replaced, since the loaded one
                // carries its own modes.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio97276_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Writes the loaded playlist straight back to FILENAME through the manager.
                    savePlaylistFile();

                    if (isAudioServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isAudioServicePlayingPlaylist =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio97276_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isAudioServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                hideRefreshAction();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist is saved.

            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus errorState = PlaylistStatus.valueOf(status);
                    switch (errorState) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds with the START action unless bound or a bind is already in flight. It then registers
     * each receiver once; onStop nulls them, so each start registers them afresh. Finally it
     * refreshes the controls, which also restarts the position loop while playing.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !connectionPending) {
            connectionPending = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only for expandable playlists: refreshes the ads, then re-expands when the manager reports
     * EXPANDED or reloads with a one-day limit when it reports SAVED. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97276_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback cursor every time the activity leaves the foreground, so
     * restoreListScroll has a recent row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * The pending item is written only when set. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist when expandable and the manager is not saving or expanding, and cancels
     * the cache task. It unbinds, unregisters the receivers, stops the position loop and drops
     * cached views. It also hides the refresh progress and clears its pending request.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97276_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens after any bind call, completed or still pending. connectionPending is
        // reset in the same step so the next onStart binds again.
        if (serviceBound || connectionPending) {
            unbindService(audioConnection);
            serviceBound = false;
            connectionPending = false;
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

        // The position loop stops here; onStart's updatePlaybackUi starts it again while playing.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // A null title view makes the next updatePlaybackUi load the title from the service again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch before the activity goes away so its callback finds no pending
     * item, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the menu group set in setRingtoneWithPermission. A grant sets that
     * ringtone type for the stored row. An empty result array (an interrupted request) or a denial
     * sets nothing. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                 break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return from the write-settings screen it checks canWrite again instead of the result
     * code. With the grant and a stored pair it continues to the storage permission step; without
     * the grant the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private Toast toast = null;

    /**
     * Play hands this playlist to the service and plays its current index, or index 0 without a
     * playlist. Pause and stop go straight to the service. Previous and next go through the
     * service when it is on this playlist. Otherwise they only move the local cursor and redraw
     * the list, and with no playlist they show an error.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and toasts the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
                // playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                }
            }
        }
    }

    private static String getEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed switches read by the context menu builder and handler, and by onCreateOptionsMenu for
     * the share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Exactly one of play and pause shows: pause only while playing this activity's playlist, play
     * in every other case, including when the service plays another playlist.
     */
    private void updateControls(boolean playing) {
        boolean showPauseButton = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The tint goes to applyToolbarTheme
     * in every case, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)
                findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(tintColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97276_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the "material" theme is enabled for this activity.
        return parentResolver.isThemeEnabled(this, "material");
    }

    private static AndromoActivity.MaterialChecker parentResolver = new AndromoActivity.MaterialChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must hold the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
