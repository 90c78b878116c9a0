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
 * Receives clicks from its own control buttons and, through the two PlaylistAdapter listener
 * interfaces, row taps and row context menu requests, each of which arrives in one of the two
 * methods named a.
 */
public class Radio97281 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" theme is enabled.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();
    private static boolean initialFlag = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the current options menu, or null when the menu has not been built yet or
     * the refresh action was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the refresh item existed;
     * onCreateOptionsMenu replays it, and the flag is saved and restored across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; its OK button and its
     * cancel listener clear it, and a restored true value makes onCreate load the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows and controls. Playlist manager broadcasts replace it, and
     * when the service connects it is swapped for the service's copy if both are the same
     * playlist.
     */
    private Playlist audioPlaylist;
    private CacheSession serviceHolder;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Views found lazily with findViewById and cached; onStop sets trackTitleText and seekBar back
     * to null, and playTrackAt nulls trackTitleText so that updatePlaybackUi refreshes the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colour used by applyToolbarColor for the play, pause and stop icons and the title and time
     * texts; the initial value holds until a theme colour or a swatch colour replaces it.
     */
    private int controlsForegroundColor = -0x20000001;
    private int controlsSecondaryColor = -0x20000001;
    /**
     * Background colour of the controls bar, taken from the toolbar's main swatch in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when playback stops or new now-playing text arrives.
     */
    private String statusText;
    /**
     * audioServiceBound turns true when the connection delivers the service; audioServiceBinding
     * turns true when bindService is called. onStop unbinds if either is true and then clears
     * both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set from the binder when cacheServiceConnection connects; the download, cancel, progress and
     * delete menu actions call it directly when it is non-null, and otherwise send an intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags decide which entries a row's context menu offers and are checked again when an
     * entry is chosen; the three sound flags start false, so those entries appear only after
     * something sets them.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the elapsed-time blink; each run of the blink runnable flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so its runnables run on the main thread; task callbacks
     * use it to post dialog changes.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog content: written just before showDialog(2), read by onPrepareDialog, and
     * saved and restored with the instance state so a recreated dialog shows the same text at the
     * same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared once the info is
     * shown or the fetch is cancelled. It is saved as a Parcelable, so a fetch in progress is
     * started again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info came back as StreamMetadata.empty(); isNewHtml makes
     * the next request for that URI skip the fetch. Volatile, so a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from the playlist manager's load and expand steps rather than
     * straight from the resource arrays; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * One-shot request to play the first track: true only on a fresh start that did not come from
     * a notification, and cleared by the first place that checks it once a playlist and the
     * service are both present.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track to auto-play, from the launching intent's AutoPlayTrack extra on a fresh start; -1
     * means none. It takes priority over autoPlayFirstTrack.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Station whose name fills the share text when nothing better is known; -1 until onCreate
     * reads the default station id.
     */
    int stationIndex = -1;
    /**
     * Pending sound request kept across dialogs, the settings screen and the permission prompt.
     * The type uses the codes 1, 2 and 3 for ringtone, notification and alarm, and also serves as
     * the permission request code; both fields are -1 when nothing is pending.
     */
    private int mRingtoneType = -1;
    private int mRingtoneTrackIndex = -1;

    /**
     * Builds the share text. For example, title "Song", artist "A", album "B", year "1999" gives
     * "Song (A, B, 1999)". Title "Song" with only a year gives "Song (1999)". Without a title the
     * URI is used. For a web link the URI is added after a space. A null item, or one with neither
     * title nor URI, gives "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String performer = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasPerformer = (performer != null && performer.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; an empty string counts as absent.
                if (hasPerformer || hasAlbum || hasYear) {
                    title += " (";
                    // With an artist first, album and year each follow after a comma; without one,
                    // the first part present opens the list with no leading comma, so album "B"
                    // and year "1999" alone give "(B, 1999)".
                    if (hasPerformer) {
                        title += performer;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                listeningText = title;
                // A shareable URI is appended even when details were added, so "Song (A)" is
                // followed by a space and the URI.
                if (audioItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            }
            else {
                String line = audioItem.uri;
                if (line != null && line.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to string; "" is returned as it is so
        // callers can fall back to the station name.
        listeningText = listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
        return listeningText;
    }

    /**
     * Second step of setting a track as a sound, reached once writing system settings is allowed.
     * It stores the request, then checks WRITE_EXTERNAL_STORAGE: if granted it sets the sound now;
     * if not, it asks, using the type code as the request code so onRequestPermissionsResult can
     * tell the three sound types apart. For example, type 3 for row 7 with the permission granted
     * becomes setAsRingtone(7, RingtoneManager.TYPE_ALARM).
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        mRingtoneType = type;
        mRingtoneTrackIndex = trackIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a choice dialog explains the need first; OK asks for the
            // permission with mRingtoneType as the request code, while Cancel or dismissing the
            // dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener grantListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showChoiceDialog gives both buttons this listener, so which
                                // tells OK apart from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio97281.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mRingtoneType);
                                        break;
                                    default:
                                        mRingtoneType = -1;
                                        mRingtoneTrackIndex = -1;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mRingtoneType = -1;
                                mRingtoneTrackIndex = -1;
                            }
                        };

                String message =
                        getString(R.string.file_save_permission_request);
                showChoiceDialog(message, grantListener, cancelListener);
            }
            else {
                // The result comes back in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // 0 marks an unknown code: none of the three RingtoneManager type constants is 0, so a
            // type other than 1, 2 or 3 sets nothing.
            int actualType = 0;
            switch (type) {
                case 1:
                    actualType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    actualType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    actualType = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (actualType != 0) {
                setAsRingtone(trackIndex, actualType);
            }
            // Nothing asynchronous follows on this path, so the pending request ends here.
            mRingtoneType = -1;
            mRingtoneTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Radio97281_playlist.json, passing
     * exceedsMilliseconds as the maximum age extra; callers pass 0 or 86,400,000 ms, which is 24
     * hours. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long exceedsMilliseconds) {
        Intent intent =
                new Intent("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio97281_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97281_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                exceedsMilliseconds);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream item. The task fields are cleared at once, and the
     * dialog work is posted to the main-thread handler, where it removes the progress dialog,
     * fills the track info fields and shows dialog 2. With metadata, the title is the item title,
     * two line separators and the song title, so "Station" and "Tune" give "Station", a blank
     * line, then "Tune". Artist, album and year are set empty, so onPrepareDialog hides those
     * sections.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackInfo2) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info;
                    String shoutcast;
                    // Compared by reference with StreamMetadata.empty(), as infoReady also does;
                    // empty info leaves trackInfoShoutcast as "", so its section is hidden and
                    // only the item title shows.
                    if (trackInfo2 == null || trackInfo2 == StreamMetadata.empty()) {
                        info = "";
                        shoutcast = audioItem.title;
                    }
                    else {
                        // line.separator is the platform line break, so each status field below
                        // gets its own line in the dialog.
                        String lineSeparator = System.getProperty("line.separator");
                        String title = audioItem.title;
                        shoutcast = title;
                        if (trackInfo2.getSongTitle().length() > 0) {
                            shoutcast += lineSeparator + lineSeparator + trackInfo2.getSongTitle();
                        }

                        // The status line reads online when status is non-zero; then come current
                        // and unique listeners, peak, maximum and bitrate, with no separator after
                        // the last one.
                        info = getString(trackInfo2.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator;
                        info += getString(R.string.metadata_current_listeners,
                                trackInfo2.currentListeners, trackInfo2.uniqueListeners) + lineSeparator;
                        info += getString(R.string.metadata_peak_listeners,
                                trackInfo2.peakListeners) + lineSeparator;
                        info += getString(R.string.metadata_max_listeners,
                                trackInfo2.maxListeners) + lineSeparator;
                        info += getString(R.string.metadata_bitrate,
                                trackInfo2.bitrate);
                    }
                    trackInfoTitle = shoutcast;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = info;
                    trackInfoDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track info views show the new info from its top; onPrepareDialog fills them.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the track info dialog, so the next show builds it anew.
     */
    void refreshTrackInfoDisplay() {
        removeDialog(2);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object or a separate copy, then stores its name under PLAYLIST_MODE so that
     * getShuffleMode prefers it later. commit writes synchronously. A null or empty displayText
     * shows no toast, which is how the options menu items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null) {
            if (displayText.length() > 0) {
                showToast(displayText);
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service receives the mode through
     * setRepeatMode instead of a direct write to its playlist's field; the name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (audioPlaylist != null) {
            audioPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null) {
            if (displayText.length() > 0) {
                showToast(displayText);
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share buttonClickListener, while cancelListener runs
     * only when the dialog is cancelled, for example with the back button, so callers clear their
     * pending state in both.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener buttonClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio97281.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the argument is true and this screen's playlist is the
     * one the service holds; any other case shows play and hides pause. Callers pass whether
     * playback is running.
     */
    private void updatePlayPauseButtons(boolean showMute) {
        boolean enabled = (showMute && isPlayingThisPlaylist()) ? true : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URI recorded in lastBadHtml, so a stream whose status page gave
     * empty info is not fetched again; the caller then shows the item with empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step for sound requests when canWriteSettings is false: it stores the request and
     * offers the system screen where the user allows this package to modify system settings. The
     * screen is opened with request code 50, and onActivityResult resumes from the stored type and
     * index once the permission is present.
     */
    private void requestWriteSettingsForRingtone(final int type, final int trackIndex) {
        mRingtoneType = type;
        mRingtoneTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.galravik.unitedstatesradio"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                mRingtoneType = -1;
                                mRingtoneTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mRingtoneType = -1;
                        mRingtoneTrackIndex = -1;
                    }
                };

        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, buttonClickListener, cancelListener);
    }

    /**
     * Gives a newly loaded or expanded playlist to the service. If the service holds a different
     * playlist the method returns and the service keeps its own. If it holds the same playlist as
     * another object, the service's current track is found and selected in the new list: the
     * service index is kept when its item still matches the service's current item; otherwise the
     * item is searched by identity, then by URI. For example, if the service is on index 4 but its
     * current item now sits at index 2 of the new list, index 2 is selected.
     */
    private void setPlaylistFromManager(Playlist playlist) {
        if (audioService == null) {
            return;
        }
        // A null playlist leaves the service untouched.
        if (playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkInitialized();
                if (!serviceList.isIdentical(audioPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSame(serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own selection as it is.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state;
                // when the service has no playlist yet, the new list is installed without these
                // steps.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
        return;
    }

    /**
     * Ignores null and empty text. The Toast is made once with empty text and then reused, so its
     * text is replaced in place.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
        return;
    }

    /**
     * Sets the foreground colour of the controls and applies it. -1 means no swatch colour: the
     * toolbar theme's text colour is used when a toolbar theme is set, and otherwise the previous
     * foreground stays. The secondary colour starts equal to the foreground and becomes the
     * theme's accent colour when a toolbar theme exists. SRC_IN tints each icon with the colour
     * while keeping the icon's shape.
     */
    private void applyToolbarColor(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarThemeResId =
                    ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themed = ThemeAttrs.wrapTheme(this, toolbarThemeResId);
                int contrastColor =
                        ThemeAttrs.getTextColor(themed);
                controlsForegroundColor = contrastColor;
            }
        }
        else {
            controlsForegroundColor = foregroundColor;
        }
        controlsSecondaryColor = controlsForegroundColor;

        // Looked up again here because the first lookup only runs when foregroundColor is -1.
        int toolbarThemeResId =
                ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themed = ThemeAttrs.wrapTheme(this, toolbarThemeResId);
            controlsSecondaryColor =
                    ThemeAttrs.getAccentColor(themed, controlsForegroundColor);
        }

        // Only views present in the inflated controls are tinted; ids that are missing from the
        // layout are skipped.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlsForegroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlsForegroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlsForegroundColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlsForegroundColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlsForegroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream and, for ringtones only, phone capability; each failure shows a long toast. On
     * success it hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService, which does the actual work. type must be one of the three
     * RingtoneManager types, because getSoundTypeName throws for anything else.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (audioPlaylist != null) {
                AudioItem audioItem = null;
                if (audioPlaylist.isValidIndex(trackIndex)) {
                    audioItem = audioPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs a device whose telephony reports a phone type.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER",
                                    audioPlaylist.folder);
                            intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        return;
    }

    /**
     * Looks up and caches the elapsed-time view on first use; a layout without it makes this a
     * no-op.
     */
    private void setElapsedTime(String elapsedTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(elapsedTime);
        }
    }

    /**
     * Selects trackIndex in the activity's playlist, hands that playlist to the service and sends
     * the service its play action with the index. startService keeps the service running apart
     * from the binding. The item is read from the adapter, so nothing is sent when the adapter has
     * no row at that index or the service has not connected yet.
     */
    private void playTrackAt(int trackIndex) {
        if (audioPlaylist != null) {
            audioPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(audioPlaylist);
                audioService.playerType = 3;
                audioService.setResumePending(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next updatePlaybackUi look it up again
                // and set the service's now-playing text.
                trackTitleText = null;
                // When not bound, binding with the same intent delivers the service to
                // playerConnection, which refreshes the controls on connection; when already
                // bound, the controls are refreshed now.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
        return;
    }

    /**
     * Stores the text in statusText, which is saved across recreation and compared with the
     * no_track string, before it is shown.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Rebuilds the playlist through the playlist manager service. An expander with no tracks but
     * the playlist's url, source, shuffle mode, repeat OFF and class-name id is published as the
     * manager's current playlist, and the EXPAND intent names the four resource arrays and asks
     * for saving afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives. The repeat OFF is not final, because PlaylistManagerReceiver
     * copies the previous repeat mode onto the result.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio97281_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url =
                "Radio97281/radio_playlist_468636_504518_97281";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio97281_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97281_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97281_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97281_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97281_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97281_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * Binds audioPlaylist to the list, creating the adapter on first use with this activity as its
     * item-click and context-menu listener, then scrolls to the saved position. It then serves a
     * pending auto-play request once, but only if the service is stopped, or paused on a different
     * playlist, so playback already running is not replaced. A specific autoPlayTrackIndex wins
     * over the first-track request, and both flags are cleared. With no service yet, the flags
     * stay set for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    audioPlaylist,
                    R.layout.audio_list_row_radio97281));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(audioPlaylist);
            }
        }
        restoreScrollPosition();

        if (audioPlaylist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    boolean isSamePlaylist = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }
    }

    /**
     * Named preferences file, mode 0 (MODE_PRIVATE), that holds PLAYLIST_MODE and REPEAT_MODE; it
     * is separate from the activity's own getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", 0);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one, the activity playlist's mode, then the
     * service's, then SEQUENTIAL. The stored string must name a ShuffleMode constant, because
     * valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (audioPlaylist != null) {
                mode = audioPlaylist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the listIndex stored by savePlaybackState, or to the top when none is stored.
     */
    private void restoreScrollPosition () {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible,
     * and, with a playlist, also its state name and current index, in the activity's own
     * preferences. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (audioPlaylist != null) {
                        editor.putString("playerState", audioPlaylist.state.name());
                        editor.putInt("currentTrack", audioPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard for all playback UI: false when either side is null or when the service holds a
     * different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && audioPlaylist != null
                && audioPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 on; before that no per-app grant is needed, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(Radio97281.this);
        }
        return canWriteSettings;
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * capable.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            // Started once the refresh action exists
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not start the animation again.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Stops the blink and forces the time visible, so it is not left hidden on an invisible phase.
     * Does nothing before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00", finding the seek bar first if it is not
     * cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    /**
     * Refreshes the controls from the service, but only when it is connected and playing this
     * screen's playlist. The title is set only when the cached title view is null, which happens
     * after playTrackAt or onStop. A position of -1 shows "0:00". While playing, any queued
     * progressUpdater is removed before a new one is posted 1000 ms ahead, so only one update
     * chain runs.
     */
    private void updatePlaybackUi() {
        String text;
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isTrackLoaded()) {
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        text = "0:00";
                    }
                    setElapsedTime(text);
                    if (audioService.isPlaying()) {
                        if (timeCurrentText != null) {
                            timeCurrentText.removeCallbacks(progressUpdater);
                            timeCurrentText.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    text = "0:00";
                    setElapsedTime(text);
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to write is first published as
     * the manager's current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.action.SAVE",
                null,
                this,
                Radio97281_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
                "Radio97281_playlist.json");
        Radio97281_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(intent);
    }

    /**
     * Row tap from the adapter: a negative position, such as RecyclerView.NO_POSITION, is ignored;
     * any other position starts that track through playTrackAt.
     */
    @Override
    public final void a(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. An invalid position leaves the menu empty;
     * a null item gets the generic header and no track info entry, while the sound and share
     * entries still depend only on their flags, plus phone capability for the ringtone.
     */
    @Override
    public final void a(ContextMenu menu, int position) {
        if (audioPlaylist != null && audioPlaylist.isValidIndex(position)) {
            AudioItem audioItem = audioPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio97281_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks the "material" theme through the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeEnabled(this, "material");
    }

    /**
     * Returns the class names in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Keep playing when the user leaves the activity
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsForRingtone. If
     * the grant is now present and a request is pending, the flow resumes at the
     * storage-permission step; otherwise the pending request is dropped. Every result is still
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Start again
                    if (mRingtoneType != -1 && mRingtoneTrackIndex != -1) {
                        setAsSoundWithPermission(mRingtoneType, mRingtoneTrackIndex);
                    }
                }
                else {
                    mRingtoneType = -1;
                    mRingtoneTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist; pause and stop just send the action. Previous and next go to
     * the service only when it is playing this playlist; otherwise the local selection moves and
     * the list redraws. Service actions do nothing while the service is not connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(audioPlaylist);
                    audioService.playerType = 3;

                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    int trackPlaying = 0;
                    if (audioPlaylist != null) {
                        trackPlaying = audioPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackPlaying);
                    intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                else {
                    if (audioPlaylist != null) {
                        // Moving the selection without the service only redraws the rows; nothing
                        // starts playing.
                        audioPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                else {
                    if (audioPlaylist != null) {
                        audioPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between
                // the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the activity
                // playlist's mode or OFF when there is no playlist, and toasts the new mode.
                Playlist.RepeatMode mode = (audioPlaylist != null) ? audioPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    /**
     * Group id chooses the action and item id is the row position; an item id of -1 goes to super.
     * Every handled group returns true even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean logEvent = false;
        switch (menuItem.getGroupId()) {
            // Sound entries: with write-settings already allowed, go straight to the
            // storage-permission step; otherwise ask for write-settings first. For example,
            // choosing the notification entry on row 5 calls setAsSoundWithPermission(2, 5) or
            // requestWriteSettingsForRingtone(2, 5).
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsForRingtone(1, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsForRingtone(2, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsForRingtone(3, itemId);
                    }
                }
                break;
            // Shares the row's listening text through ACTION_SEND, or the station name inside
            // listening_to when the item has neither title nor URI.
            case 4:
                if (canShareTrack) {
                    Intent intent = null;
                    if (audioPlaylist != null) {
                        AudioItem audioItem = audioPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String audioText = buildListeningText(audioItem);
                            if (audioText.length() == 0) {
                                audioText = getString(R.string.listening_to,
                                        StationInfo.getStationName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the fetch.
            case 6:
                if (audioPlaylist != null) {
                    AudioItem audioItem = audioPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: builds a PLAY intent for AudioService with the row, player type,
            // playlist id, the manager's action prefix, the title and a PendingIntent that reloads
            // the playlist file, then wraps it in a PendingIntent that the cache service can fire
            // later. Each PendingIntent gets a new IdGenerator request code, since with flags 0 an
            // equal intent under the same code would be reused. The cache service gets it directly
            // when bound, or through a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (audioPlaylist != null) {
                    AudioItem audioItem2 = audioPlaylist.getItem(itemId);
                    // Only downloadable items that are not live streams qualify; other items fall
                    // through without a message.
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = audioPlaylist;
                        String title = audioItem2.title;
                        Intent intent =
                                new Intent("com.galravik.unitedstatesradio.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97281_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);
                        }

                        Intent intent2 =
                                Radio97281_PlaylistManager.createLoadIntent(this,
                                        "Radio97281_playlist.json");
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        intent2,
                                        0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem2.uri,
                                        false,
                                        true,
                                        pi);
                            }
                            else {
                                intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                        audioItem2.uri);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same route as above with AUTOPLAY false and no play intent.
            case 12:
                if (audioPlaylist != null) {
                    AudioItem audioItem2 = audioPlaylist.getItem(itemId);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                    audioItem2.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem2.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (audioPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem2 = audioPlaylist.getItem(itemId);
                    if (audioItem2 != null) {
                        audioCacheService.cancelDownload(audioItem2.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                logEvent = true;
                break;
            // Pause and stop apply only when this row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16:
                if (audioService != null && audioPlaylist != null) {
                    if (audioPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && audioPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && audioPlaylist != null) {
                    if (audioPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && audioPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && audioPlaylist != null) {
                    boolean changed = false;
                    // If this row is playing, it goes back to its start before its saved progress is reset.
                    // The list is redrawn only when something was actually changed.
                    if (audioPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && audioPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(audioPlaylist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(audioPlaylist.getItemUri(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (audioPlaylist != null) {
                    AudioItem audioItem2 = audioPlaylist.getItem(itemId);
                    if (audioItem2 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                    audioItem2.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem2.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen in order: controls, list, station, launch extras, restored state, then the
     * playlist. autoPlayTrackIndex, autoPlayFirstTrack and the restored flags are set before the
     * playlist code because refreshTrackList and later onServiceConnected consume them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97281_activity_title);

        // The stub is replaced by radio_controls; NO_ID (-1) as the inflated id keeps the id set
        // in that layout. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();

            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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

        // The list must exist in audio_main, because later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new instance always holds -1 here, so the default station id is taken.
        if (stationIndex == -1) {
            stationIndex = StationInfo.getDefaultStationId(this);
        }

        Intent callingIntent = getIntent();
        boolean calledFromNotification = false;
        if (callingIntent != null) {
            // Read only on a fresh start, so a recreated activity does not auto-play again; a
            // missing extra gives -1.
            autoPlayTrackIndex = savedInstanceState == null ? callingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            calledFromNotification =
                    callingIntent.getBooleanExtra("fromNotification", false);
        }

        boolean bPlaylistLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Set when a track info fetch was pending at save time; like showingTrackInfo, it
            // makes the playlist load below use a max age of 0.
            if ((pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                bPlaylistLoaded =
                        true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A fresh launch auto-plays the first track unless it came from the notification; a
        // recreated activity never does.
        autoPlayFirstTrack = ((savedInstanceState == null &&
                !calledFromNotification) ? true : false);
        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // by broadcast; otherwise the playlist is built at once from the four resource arrays and
        // shown.
        if (!Radio97281_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio97281_track_types,
                    R.array.Radio97281_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                final long playlistMillisecsThreshold;
                // Max age 0 when dialog state is being restored, otherwise 86,400,000 ms, which is
                // 24 hours.
                if (showingTrackInfo || bPlaylistLoaded) {
                    playlistMillisecsThreshold = 0;
                }
                else {
                    playlistMillisecsThreshold = 86400000L;
                }
                loadPlaylist(playlistMillisecsThreshold);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url =
                        "Radio97281/radio_playlist_468636_504518_97281";
                expander =
                        expander.addTracks(this,
                                R.array.Radio97281_track_files,
                                R.array.Radio97281_track_titles,
                                R.array.Radio97281_track_descriptions,
                                R.array.Radio97281_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                audioPlaylist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // While the manager is already loading or expanding, its result will arrive by
            // broadcast, so nothing new is started; a fresh start still needs the expandability
            // and refresh flags, and a running expansion shows the animation.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio97281_track_types,
                        R.array.Radio97281_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio97281_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is the track info dialog and 3 the progress dialog shown while fetching it; other
     * ids go to super. Managed dialogs are created once and refilled in onPrepareDialog on every
     * show, so removeDialog is used wherever a fresh instance is needed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill its children and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Radio97281.this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds it again; with no running task the cancel leaves the fields
                // as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Fills dialog 2 from the track info fields and, for dialog 3, starts the fetch that later
     * shows dialog 2. Dialog 2 is filled only while showingTrackInfo is true and its view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    String message = null;
                    // An empty or null title falls back to the track_has_no_title string.
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            message = trackInfoTitle;
                        }
                        else {
                            message = getString(R.string.track_has_no_title);
                        }
                        textView.setText(message);
                    }

                    // Each section has a heading, a divider line and a text; all three are shown
                    // when the value is non-empty and gone otherwise. For example, tags with
                    // artist "A" and an empty album show the artist section and hide the album
                    // one.
                    View rowView = trackInfoView.findViewById(R.id.artist_heading);
                    View view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Each preparation of dialog 3 starts a fetch for the pending item: live streams
                // read stream metadata from their URI, assets read tags from the packaged file,
                // and other items read tags from their URI.
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    if (audioItem.type.isLiveStream()) {
                        // A URI known to give empty info skips the fetch and shows the item with
                        // empty metadata.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask shoutTask =
                                    new StreamInfoTask(
                                            new StreamInfoListener() {
                                                @Override
                                                public void infoReady(StreamMetadata trackInfo2) {
                                                    // A status page that can't be read is remembered, so it is not asked for again.
                                                    lastBadHtml = (trackInfo2 == StreamMetadata.empty()) ? audioItem.uri : null;
                                                    showTrackInfo(audioItem,
                                                            trackInfo2);
                                                }
                                            });
                            trackInfoTask = shoutTask;
                            shoutTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        // For items that are not live streams, the tags fill the title (the item's
                        // own title when they have none), artist, album and year.
                        UrlInfoListener listener =
                                new UrlInfoListener() {
                                    @Override
                                    public void infoReady(AudioTags tags) {
                                        // Order matters: the progress dialog goes away and the
                                        // task fields are cleared first, then the fields are set,
                                        // the scroll is reset, dialog 2 is removed so it is
                                        // rebuilt, and it is shown.
                                        removeDialog(3);
                                        clearTrackInfo();
                                        trackInfoTitle = (tags != null && tags.title.length() > 0) ? tags.title : audioItem.title;
                                        trackInfoArtist = (tags != null) ? tags.artist : "";
                                        trackInfoAlbum = (tags != null) ? tags.album : "";
                                        trackInfoYear = (tags != null) ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        updateTrackInfoViews();
                                        showingTrackInfo = true;
                                        refreshTrackInfoDisplay();
                                        showDialog(2);
                                    }
                                };
                        // Asset paths are relative to the playlist folder, so folder "music" and
                        // URI "a.mp3" open "music/a.mp3"; an empty or missing folder uses the URI
                        // alone.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask =
                                    new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String audioURI = audioItem.uri;
                                final String assetFolder = (audioPlaylist != null) ? audioPlaylist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    audioURI = assetFolder + "/" + audioURI;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(audioURI);
                                assetTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask streamTask =
                                    new UrlInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is removed on the handler's next
                    // turn rather than during its own preparation.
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
    }

    /**
     * The share item is shown as an always-visible action with a share icon unless showShareAction
     * is false, in which case it is removed. The refresh item stays only when needRefreshAction is
     * set, and a deferred animation request starts here once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the parent's delayed ad handling, loads ads into the content ad layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, layout);
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. The shuffle items leave handled false, so super also receives them; the repeat
     * items count as handled only when a playlist exists, and the stop item always counts as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
        boolean handled = false;

        // Always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.share) {
            // With a loaded track, the service's now-playing text is used unless it is empty or
            // equal to no_track, followed by a shareable URI after a space; otherwise the
            // playlist's current item goes through buildListeningText. For example, now-playing
            // "Tune" with a shareable URI gives listening_to("Tune"), a space and the URI. With
            // nothing found, the station name fills listening_to.
            String audioText = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null) {
                    if ((audioTitle.length() > 0) &&
                            (!audioTitle.equals(getString(R.string.no_track)))) {
                        audioText = getString(R.string.listening_to, audioTitle);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (audioText.length() > 0) {
                            audioText += " ";
                        }
                        audioText += audioItem.uri;
                    }
                }
            }
            else {
                if (audioPlaylist != null) {
                    if (audioPlaylist.getCurrentIndex() != -1) {
                        audioText = buildListeningText(audioPlaylist.getCurrentItem());
                    }
                }
            }
            if (audioText.length() == 0) {
                audioText = getString(R.string.listening_to,
                        StationInfo.getStationName(this, stationIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, audioText);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            playMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(playMode, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            playMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(playMode, null);
        }
        else if (id == R.id.repeat_mode_all) {
            if (audioPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (audioPlaylist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (audioPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and playlist state whenever the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled =
                super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Request codes 1, 2 and 3 are the sound type codes used when asking; a grant sets the
     * matching RingtoneManager type for the stored row, and a denial does nothing. The pending
     * request is cleared for every code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mRingtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mRingtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mRingtoneTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        mRingtoneType = -1;
        mRingtoneTrackIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and acts on the manager's stored status: EXPANDED
     * expands again and SAVED reloads the file with a max age of 86,400,000 ms (24 hours); other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus expanderService =
                    Radio97281_PlaylistManager.readStatus(this);
            if (expanderService == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expanderService == PlaylistStatus.SAVED) {
                long milliseconds = 86400000L;
                loadPlaylist(milliseconds);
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

    /**
     * Marks that an instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while dialog 2
     * is showing and its view exists; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless it is bound or already binding, and
     * registers the three receivers with LocalBroadcastManager, so only broadcasts sent inside
     * this process reach them. updatePlaybackUi changes nothing until a service reference exists,
     * but on a restart it uses the reference kept from before.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding stops a second bind while the first connection is still pending. The
        // flag is cleared in onStop, which unbinds a pending bind too.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent =
                    new Intent("com.galravik.unitedstatesradio.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Covers the service's state, now-playing text, position, track and error broadcasts,
            // each handled in AudioServiceReceiver.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers and stops the progress chain. Clearing
     * trackTitleText and seekBar makes later code look the views up again, and the title is
     * refreshed by the next updatePlaybackUi.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Radio97281_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is undone as well, so both flags end false and the next onStart
        // binds afresh.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater may be posted on either view, so its callbacks are removed from both.
        if (timeCurrentText != null) {
            timeCurrentText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleText = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    /**
     * -1 means no swatch. The main swatch colours the controls bar; the title swatch, or the theme
     * text colour when it is -1, becomes the control colour.
     */
    @Override
    protected void onToolbarSwatchReady(int mainSwatchRGB, int titleSwatchRGB) {
        if (mainSwatchRGB != -1) {
            controlsBackgroundColor = mainSwatchRGB;

            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(titleSwatchRGB);
    }

    /**
     * Connection for the audio service. On connect, the service is taken from the binder's
     * serviceRef and the controls are refreshed, with the blink started if this playlist is
     * paused. The two playlists are then reconciled and a pending auto-play request is served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // The cast requires the bound service's binder to be a ServiceBinder whose serviceRef
            // holds an AudioService.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (audioPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service holding a non-empty copy of this playlist keeps its copy, which
                    // this screen adopts; a service with no playlist or an empty one takes this
                    // one; a service with another non-empty playlist is left alone.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (audioPlaylist.isSamePlaylist(servicePlaylist)) {
                            // Our playlist is in the service; assume the service's copy is newer
                            audioPlaylist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                    }
                    // As in refreshTrackList, auto-play starts only if the service is stopped, or
                    // paused on another playlist. Both places clear the flags so that auto-play
                    // happens at most once.
                    boolean isSamePlaylist = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                    if (autoPlayTrackIndex >= 0) {
                        if (mayPlay) {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayFirstTrack = false;
                    }
                    else if (autoPlayFirstTrack) {
                        if (mayPlay) {
                            playTrackAt(0);
                        }
                        autoPlayFirstTrack = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, selects the shared audio_cache.dat cache and passes the older
     * Radio97281_cache.dat name to mergeAndDelete. A disconnect clears the bound flag and
     * serviceHolder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            String cacheFilename = "audio_cache.dat";
            audioCacheService.selectCache(cacheFilename);
            String oldCacheFilename = "Radio97281_cache.dat";
            audioCacheService.mergeAndDelete(oldCacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Every broadcast is ignored while the service holds a different playlist than this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // The broadcast is about another playlist
                return;
            }
            else if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                String playbackStateString =
                        intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playbackStateString);
                switch (state) {
                    // Preparing shows the new title, the pause button and a reset progress;
                    // Playing refreshes the controls and restarts the progress chain; Paused shows
                    // play and starts blinking; Stopped resets progress and blanks the title
                    // unless it already reads no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // The list redraws after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar is moved only when it has been
                // looked up.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition =
                            intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows no_track. While stopped with a title other than
                // no_track, new text is replaced by "", so stopped with "Tune" and incoming
                // "Other" shows an empty title.
                String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                if (text != null) {
                    if (text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                    (statusText != null)) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place.
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles the playlist manager's replies to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before audioPlaylist is replaced: true when the service has no playlist
                // or holds the one being replaced, and true implies audioService is non-null.
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(audioPlaylist));
                // The previous repeat mode and the current shuffle mode are carried onto the
                // loaded list, which otherwise keeps its own.
                Playlist.RepeatMode repeatMode = (audioPlaylist != null) ? audioPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getShuffleMode();

                // The manager's current playlist is the loaded one; a null result changes nothing
                // here.
                Playlist playlist = Radio97281_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    audioPlaylist = playlist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = playMode;
                    setPlaylistFromManager(audioPlaylist);
                    refreshTrackList();
                    // The loaded list is saved back once the modes are applied.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and restarts the blink if this playlist is paused, as
                    // on connection.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that gave nothing falls back to expanding the playlist from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a load but without saving, since the expand request already
                // asks for saving; the animation is hidden whether or not a playlist arrived.
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(audioPlaylist));
                Playlist.RepeatMode repeatMode = (audioPlaylist != null) ? audioPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist playlist = Radio97281_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    audioPlaylist = playlist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = playMode;
                    setPlaylistFromManager(audioPlaylist);
                    refreshTrackList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAnimation();
            }
            else if ("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.galravik.unitedstatesradio.Radio97281.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by hiding the refresh animation.
                String errorMessage =
                        intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Progress update chain: each run reads the service position, shows it, and posts itself 1000
     * ms later while the service is still playing, so the chain ends when playback stops. It posts
     * on the seek bar when one is cached and on the time view otherwise, the two views onStop
     * clears its callbacks from.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means no known position and shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setElapsedTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setElapsedTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runnable handed to BlinkController; each run flips the elapsed time between VISIBLE and
     * INVISIBLE. INVISIBLE keeps its layout space, so the controls do not shift while blinking.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                // Toggle the elapsed time so that it blinks
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background reconciliation of this playlist's cache records with the files on disk and with
     * playback. doInBackground returns whether any record changed, and onPostExecute then redraws
     * the list unless the task was cancelled. The loops check isCancelled on every item, so the
     * cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio97281 activity;

        @Override
        protected Boolean doInBackground(Object... arg0) {
            boolean isChanged = false;
            AudioItem bestTrack = null;
            AudioItem topItem = null;
            boolean isThisPlaylist = false;
            boolean wifiConnected = false;
            boolean profileConnected = false;

            // Needs both a playlist and the cache service; without them nothing changes and false
            // is returned.
            if (activity.audioPlaylist != null && activity.audioCacheService != null) {
                wifiConnected =
                        NetworkState.isAvailable();
                profileConnected =
                        NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    isThisPlaylist = activity.audioPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The item the service is playing
                    if (isThisPlaylist) {
                        // isChosenTrack is only used together with isThisPlaylist, so for another
                        // playlist the placeholder item decides nothing.
                        topItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        topItem = AudioItem.empty();
                    }

                    for (int i = 0,
                         n = activity.audioPlaylist.size();
                         (i < n) && (!isCancelled());
                         i++) {
                        bestTrack = activity.audioPlaylist.getItem(i);
                        if (bestTrack != null) {
                            String keys = bestTrack.uri;

                            boolean isChosenTrack =
                                    bestTrack.isSameAs(topItem);
                            if (activity.audioCacheService.hasItem(keys)) {
                                CacheItem cattr =
                                        activity.audioCacheService.getCacheItem(keys);
                                // A record marked cached keeps the mark only if its file exists.
                                // The file check runs only when wifiConnected is true; otherwise
                                // the file counts as absent.
                                if (cattr.cached) {
                                    boolean isFilePresent = false;
                                    if (wifiConnected) {
                                        isFilePresent = false;
                                        if ((activity.audioCacheService != null) &&
                                                (cattr.fileName != null) &&
                                                (cattr.fileName.length() > 0)) {
                                            String absoluteFilePath =
                                                    activity.audioCacheService.getItemPath(cattr.fileName);
                                            File cacheFile = new File(absoluteFilePath);
                                            if (cacheFile.exists()) {
                                                isFilePresent = true;
                                            }
                                        }
                                    }
                                    if (!isFilePresent) {
                                        activity.audioCacheService.setFlag(keys, false);
                                        isChanged = true;
                                    }
                                }
                                else {
                                    // An unmarked record in state DOWNLOADED gets the cached mark
                                    // when its file exists and drops to NONE when it does not.
                                    if (cattr.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFilePresent = false;
                                        if (wifiConnected) {
                                            isFilePresent = false;
                                            if ((activity.audioCacheService != null) &&
                                                    (cattr.fileName != null) &&
                                                    (cattr.fileName.length() > 0)) {
                                                String absoluteFilePath =
                                                        activity.audioCacheService.getItemPath(cattr.fileName);
                                                File cacheFile = new File(absoluteFilePath);
                                                if (cacheFile.exists()) {
                                                    isFilePresent = true;
                                                }
                                            }
                                        }
                                        if (isFilePresent) {
                                            activity.audioCacheService.setFlag(keys, true);
                                        }
                                        else {
                                            activity.audioCacheService.setState(keys, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }

                                // The state is read from cattr, the record fetched for this item
                                // before the changes above.
                                CacheItem.CacheState value = cattr.state;
                                // QUEUED records start downloading when downloads are allowed and
                                // the item is downloadable and not live; records left PLAYING or
                                // STREAMING for any track other than the service's current one
                                // become STOPPED.
                                if (profileConnected && (value == CacheItem.CacheState.QUEUED)) {
                                    if (bestTrack.isDownloadable() &&
                                            !bestTrack.type.isLiveStream()) {
                                        activity.audioCacheService.download(bestTrack.uri);
                                    }
                                }
                                else {
                                    if (((value == CacheItem.CacheState.PLAYING) ||
                                            (value == CacheItem.CacheState.STREAMING)) &&
                                            (!isThisPlaylist || !isChosenTrack)) {
                                        activity.audioCacheService.setState(keys, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; this runs even when the track has no cache
                            // record yet.
                            if (isThisPlaylist && isChosenTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(keys,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(keys,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(keys,
                                                CacheItem.CacheState.PAUSED);
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    for (int i = 0, n = activity.audioPlaylist.size();
                         (i < n) && (!isCancelled());
                         i++) {
                        bestTrack = activity.audioPlaylist.getItem(i);
                        if (bestTrack != null) {
                            String keys = bestTrack.uri;
                            if (activity.audioCacheService.hasItem(keys)) {
                                CacheItem cattr =
                                        activity.audioCacheService.getCacheItem(keys);
                                if (cattr.cached) {
                                    boolean isFilePresent = false;
                                    if (wifiConnected) {
                                        isFilePresent = false;
                                        if ((activity.audioCacheService != null) &&
                                                (cattr.fileName != null) &&
                                                (cattr.fileName.length() > 0)) {
                                            String absoluteFilePath =
                                                    activity.audioCacheService.getItemPath(cattr.fileName);
                                            File cacheFile = new File(absoluteFilePath);
                                            if (cacheFile.exists()) {
                                                isFilePresent = true;
                                            }
                                        }
                                    }
                                    if (!isFilePresent) {
                                        activity.audioCacheService.setFlag(keys, false);
                                        isChanged = true;
                                    }
                                } else {
                                    if (cattr.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFilePresent = false;
                                        if (wifiConnected) {
                                            isFilePresent = false;
                                            if ((activity.audioCacheService != null) &&
                                                    (cattr.fileName != null) &&
                                                    (cattr.fileName.length() > 0)) {
                                                String absoluteFilePath =
                                                        activity.audioCacheService.getItemPath(cattr.fileName);
                                                File cacheFile = new File(absoluteFilePath);
                                                if (cacheFile.exists()) {
                                                    isFilePresent = true;
                                                }
                                            }
                                        }
                                        if (isFilePresent) {
                                            activity.audioCacheService.setFlag(keys, true);
                                        }
                                        else {
                                            activity.audioCacheService.setState(keys,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.audioPlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return isChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Boolean isChanged) {
            if (!isCancelled()) {
                if ((isChanged) &&
                        (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
