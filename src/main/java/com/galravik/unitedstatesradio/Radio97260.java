/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, which it controls by starting it with play, pause, stop, previous and next
 * intents. In onCreate the playlist is either built at once from resource arrays or requested from
 * the Radio97260_PlaylistManager service, which answers by local broadcast;
 * PlaylistManagerReceiver then adopts the delivered playlist, syncs it into the audio service and
 * rebinds the list adapter. onStart binds the audio service and registers three local receivers,
 * and onStop unbinds and unregisters them, so UI updates flow only between those two calls.
 * AudioServiceReceiver, a one-second position ticker and a blinking time display keep the controls
 * in step with the service. The per-track context menu leads to a track-info dialog pair, sharing,
 * setting a ringtone, notification or alarm sound through a two-stage permission flow, and cache
 * download, clear and delete actions.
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
 * Buttons report to onClick, and the adapter reports taps through a(int) and context-menu creation
 * through a(ContextMenu, int). The activity passes itself as all three listeners when
 * refreshPlaylistView creates the PlaylistAdapter.
 */
public class Radio97260 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned as the analytics activity type and lower-cased by getEventPrefix into
     * "radio_event".
     */
    private final static String BASECLASSNAME = "Radio";
    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
     * STATE_LIST_INDEX is the exception: saveListState and restoreListScroll keep it in
     * SharedPreferences, so the list position outlives the activity.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_STATUS_TEXT = "StatusText";
    private final static String STATE_LIST_INDEX = "listIndex";

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this activity
     * hands a playlist to the service or asks it to play.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    private static boolean enabled = true;
    /**
     * Used by isParentReachable to ask whether the "material" theme is enabled for this activity.
     */
    private static AndromoActivity.MaterialChecker parentLookup = new AndromoActivity.MaterialChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate replaces it with the default station id; the share actions use it to
     * name the station when there is no track text.
     */
    int stationId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Set when the binding connects and cleared only in onDestroy. serviceBound and serviceBinding
     * together decide whether onStart binds and whether onStop must unbind, so a pending bind is
     * not issued a second time.
     */
    private AudioService audioService;
    private Playlist playlist;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private final static String STATE_TRACK_INDEX = "currentTrack";
    private final static String STATE_PLAYER_STATE = "playerState";
    /**
     * Receives the AudioService binding that onStart and playTrack request; every playlist
     * handover and autoplay decision made on connection runs here.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service comes out of the binder's serviceRef, and the checks below allow it to
            // be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons right away, since broadcasts sent before the bind
            // completed were not delivered here.
            isTimeDisplayEnabled();
            updateNowPlayingUi();

            // A track of this playlist that is already paused gets a blinking time display,
            // matching what the Paused broadcast would have started.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // Take over the service's playlist if it is the same one, otherwise hand ours to the service.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as having nothing to take over, so ours
                // is handed over. When the service holds a different, non-empty playlist, neither
                // branch runs: the activity keeps its own list and the service keeps playing its
                // own.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's own instance means the current index and state
                        // shown here are those of the playing track. The adapter is pointed at the
                        // same object so row highlighting follows it.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setResumePending(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no usable playlist, so it gets ours, tagged with the radio
                    // player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setResumePending(isCachingEnabled());
                }

                isCachingEnabled();

                // An explicit track index from the launching intent wins over the generic
                // play-on-start. As in refreshPlaylistView, autoplay starts only when the service
                // is stopped, or paused on a different playlist. Both flags are cleared and the
                // method returns, so track 0 is not played as well and refreshPlaylistView does
                // not replay.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; the audioService reference stays until
            // onDestroy, so later code still null-checks it.
            serviceBound = false;
        }
    };
    /**
     * True on a fresh launch that did not come from a notification. It is cleared once the first
     * autoplay decision is made, either on service connection or in refreshPlaylistView.
     */
    private boolean autoPlayOnStart;
    /**
     * Each run flips blinkVisible and applies the old value to the time view, so repeated runs
     * make the time display flash while playback is paused. startBlinking and stopBlinking start
     * and stop it, and stopBlinking leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection the shared "audio_cache.dat" cache is selected and entries from
     * "Radio97260_cache.dat" are merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97260_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Disconnection drops the cache session together with the bound flag.
            cacheBinding = null;
            isCachingEnabled();
        }
    };
    /**
     * Inflated in onCreateDialog for the track-info dialog; onSaveInstanceState reads the scroll
     * offset from it and onPrepareDialog fills its sections.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. It is saved across
     * recreation, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, filled by setTrackInfo and carried through the
     * instance-state Bundle. setTrackInfo sets artist, album and year to "", so their sections
     * stay hidden unless restored values are non-empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheSession cacheBinding;
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * Default tint for the toolbar controls until applyToolbarColor replaces it with the theme's
     * text color or the toolbar contrast color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means no particular track was asked for.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state, so a recreated
     * activity shows the progress dialog again and onPrepareDialog restarts the lookup.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty; isNewBadHtml compares
     * against it so such a stream is not queried twice in a row. It is volatile, so a value
     * written by the stream-info callback is visible to other threads.
     */
    volatile String lastBadHtml;
    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";

    /**
     * Fixed feature switches: time display and now-playing text are on, caching and the seek bar
     * are off. Callers evaluate them at the points where those features would apply.
     */
    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Keeps the repeat mode of the current playlist when a new one replaces it; without a playlist
     * the result is OFF.
     */
    private Playlist.RepeatMode getDefaultRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true; from 6.0 on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service. It hides the ringtone menu entry and refuses
     * ringtones on devices without phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        // Null or empty text shows nothing, which lets callers pass an optional message straight
        // through.
        if ((text == null) || (text.length() == 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * An argument of -1 takes the icon color from the toolbar theme's text color; any other value
     * is used as the color itself. The accent comes from the same theme, falling back to the icon
     * color. onCreate calls this with -1, onToolbarSwatchReady with the swatch's contrast color.
     */
    private void applyToolbarColor(int selectionMode)
    {
        if (selectionMode == -1)
        {
            // Inherit scheme from toolbar
            int themeResId = ThemeAttrs.getThemeResId(this,
                    R.attr.toolbar_theme);

            // A theme id of 0 means the toolbar theme attribute is not set; iconColor then keeps
            // its previous value.
            if (themeResId != 0)
            {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeResId));
            }
        }
        else
        {
            iconColor = selectionMode;
        }

        // The accent starts equal to the icon color so it still has a value when no toolbar theme
        // can be found below.
        accentColor = iconColor;
        int themeResId = ThemeAttrs.getThemeResId(this,
                R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, themeResId), iconColor);
        }

        // Update the toolbar colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(iconColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(iconColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return BASECLASSNAME;
    }

    /**
     * Example: BASECLASSNAME "Radio" gives "radio_event".
     */
    private static String getEventPrefix()
    {
        return BASECLASSNAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97260_activity_title);
    }

    /**
     * Receives the result of every track-info lookup. It ends the lookup at once, then does the
     * dialog work through the handler: the progress dialog is removed, the fields are filled, the
     * scroll offset is reset to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posting moves the dialog calls onto the thread that created the activity, because
            // the lookup callbacks that call this are not guaranteed to run there.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACKINFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: no task and no pending item remain.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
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
        removeDialog(DIALOG_SHOWING_TRACKINFO);
    }

    /**
     * With metadata, the title becomes the item title, a blank line and the song title, and the
     * stream block lists status, current/unique listeners, peak, maximum and bitrate on separate
     * lines. Example: item "Jazz 24" and song "Blue" give "Jazz 24", an empty line, then "Blue".
     * Without metadata only the item title shows and the stream section stays empty.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The shared empty instance is recognised by reference, not by content.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            trackInfoShoutcast =
                    getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                            newLine + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Lookups supply no artist, album or year here, so those dialog sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState; with nothing saved it goes to
     * row 0.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Runs from onPause and before a manual refresh. Besides the list position it stores the
     * playlist's state name and current index when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Example: if row 4 is cut off at the top and row 5 is fully shown, 5 is saved.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            // A position of -1 means there is no first fully-visible item.
            if (first == -1)
            {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_LIST_INDEX, first);
                    if (playlist != null)
                    {
                        editor.putString(STATE_PLAYER_STATE, playlist.state.name());
                        editor.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a sound once WRITE_EXTERNAL_STORAGE is granted. The request code and index are first
     * stored as pending, so the asynchronous grant in onRequestPermissionsResult can finish the
     * job. If permission is missing, a rationale dialog or the system prompt is shown and nothing
     * is applied now. If it is granted, the matching sound type is applied at once and the pending
     * values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        boolean permissionGranted = false;
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // see if the user has previously denied it; rationale should
            // be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            // The stored pending code is used as the request code, so
                            // onRequestPermissionsResult maps the answer back to the same sound
                            // type.
                            ActivityCompat.requestPermissions(Radio97260.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);

                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale drops the pending request,
                                // so a later settings result cannot apply it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        positive,
                        cancel);
            }
            else
            {
                // No rationale is due, so the system prompt is shown straight away; requestCode is
                // one of the CONTEXT_MENU_DO_* sound codes.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            permissionGranted = true;
        }

        if (permissionGranted)
        {
            switch (requestCode)
            {
                case CONTEXT_MENU_DO_RINGTONE:
                {
                    setItemAsSound(index, SOUND_TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_DO_NOTIFICATION_SOUND:
                {
                    setItemAsSound(index, SOUND_TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_DO_ALARM_SOUND:
                {
                    setItemAsSound(index, SOUND_TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its "which" argument; a
     * back press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An unknown type throws IllegalArgumentException; setItemAsSound, its only caller here,
     * passes the SOUND_TYPE_* constants.
     */
    private String getSoundTypeName(int type)
    {
        int resid;
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resid);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service when a ringtone is asked for. The first failing check shows a long
     * toast. Only when all pass is SetRingtoneService started with the item, the playlist's audio
     * folder and the sound type; its outcome arrives as a local broadcast.
     */
    private void setItemAsSound(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == SOUND_TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null is never new, and a URI equal to the last failed stream is not new. Example: after
     * stream "x" failed, "x" gives false and "y" gives true.
     */
    private boolean isNewBadHtml(String srcHtml)
    {
        return (srcHtml != null) && !srcHtml.equals(lastBadHtml);
    }

    /**
     * Null or empty names and a missing cache service all give false; otherwise the file is
     * checked at the path the cache service reports.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Asks the user to allow changing the system settings before setting a sound.
     * @param requestCode the request code to determine the set ringtone operation
     * @param index The index of the item to use
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system "modify system settings" screen opens for this package; its
                        // result returns to onActivityResult under REQUESTCODE_RUNTIME_PERMISSION,
                        // where the pending values continue into setRingtoneWithPermission.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                        startActivityForResult(settingsIntent, REQUESTCODE_RUNTIME_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                positive,
                cancel);
    }

    /**
     * -1 in both means no sound request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Marks the write-settings screen result in onActivityResult.
     */
    private static final int REQUESTCODE_RUNTIME_PERMISSION = 50;
    /**
     * Sent as the RINGTONE_TYPE extra to SetRingtoneService and mapped to a label by
     * getSoundTypeName.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * In the context menu these are group ids, and each item's id is the track position.
     * DO_RINGTONE, DO_NOTIFICATION_SOUND and DO_ALARM_SOUND also serve as storage-permission
     * request codes.
     */
    protected static final int CONTEXT_MENU_DO_RINGTONE = 1;
    protected static final int CONTEXT_MENU_DO_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_DO_ALARM_SOUND = 3;
    protected static final int CONTEXT_MENU_DO_SHARE_ITEM = 4;
    protected static final int CONTEXT_MENU_DO_TRACKINFO = 6;
    protected static final int CONTEXT_MENU_DO_DOWNLOAD_PLAY = 11;
    protected static final int CONTEXT_MENU_DO_DOWNLOAD = 12;
    protected static final int CONTEXT_MENU_DO_CACHE_PLAY = 13;
    protected static final int CONTEXT_MENU_DO_PLAY = 14;
    protected static final int CONTEXT_MENU_DO_PLAY_REMOTE = 15;
    protected static final int CONTEXT_MENU_DO_PAUSE = 16;
    protected static final int CONTEXT_MENU_DO_STOP = 17;
    protected static final int CONTEXT_MENU_DO_CLEAR = 18;
    protected static final int CONTEXT_MENU_DO_DELETE = 19;

    /**
     * Ids for the activity's managed dialogs: the filled track-info dialog and the indeterminate
     * progress shown while info is fetched.
     */
    private static final int DIALOG_SHOWING_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Saves everything onCreate needs to rebuild track-info and refresh state. The scroll offset
     * is read from the live dialog view just before saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);

        outState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The offset is saved only while the dialog is showing and inflated; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

    /**
     * All restoration happens in onCreate, so nothing more is read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Null until the options menu exists, and null again when the refresh action is removed from
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees it.
     */
    private boolean startProgressWhenReady;

    /**
     * Without a menu item, only the flag is set; with one, the action view is expanded at once and
     * the flag ends false.
     */
    private void startRefreshSpinner()
    {
        startProgressWhenReady = (refreshMenuItem == null);
        if (!startProgressWhenReady)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears the request flag too, so a later menu rebuild does not bring the spinner back.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background; the contrast
     * color goes to applyToolbarColor, where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(contrastColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created when the activity is constructed, so posted work runs on that thread; the track-info
     * code posts through it.
     */
    private final Handler handler = new Handler();

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView gets its layout manager before any adapter, and saved state is restored before
     * the playlist set-up reads trackInfoPending and the autoplay flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97260_activity_title);

        //region inflate other playlist "type"
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID as inflated id keeps the id declared on the root of radio_controls instead of
            // replacing it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        //endregion

        //region Get the controls, set up listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        //endregion

        //region Set up the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on its content, so RecyclerView can skip a relayout of
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //endregion

        //region Get radio station id
        if (stationId == -1)
            stationId = StationInfo.getDefaultStationId(this);
        //endregion

        boolean trackInfoPending;

        //region Restore from a previous instance, if present.
        if (savedInstanceState != null)
        {
            // Marks that a track-info dialog was showing or a lookup was running; the playlist
            // load below then uses a maximum file age of 0 instead of one day.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The last title text is shown again at once instead of waiting for the next service
            // broadcast.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }
        //endregion

        boolean isRestored = (savedInstanceState != null);
        boolean loadedFromNotification = false;

        //region Get the intent values
        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra is read only on a fresh launch; after recreation it is ignored, so a
            // rotation does not restart the requested track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            loadedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        //endregion

        autoPlayOnStart = !isRestored && !loadedFromNotification;

        //region Set up the playlist (if necessary)
        if (!Radio97260_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio97260_track_types,
                    R.array.Radio97260_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 ms is 86,400,000 ms, one day; the value is passed on as the
                // MAX_AGE_MILLISECS extra.
                long maxFileAge = !showingTrackInfo && !trackInfoPending ? (24 * 60 * 60 * 1000L) : 0L;
                loadPlaylist(maxFileAge);
            }
            else
            {
                // The fixed playlist uses the same url and id as expandPlaylist, so isSamePlaylist
                // can match it against a playlist the service already holds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.url = "Radio97260/radio_playlist_468636_504518_97260";
                expander = expander.addTracks(
                        this,
                        R.array.Radio97260_track_files,
                        R.array.Radio97260_track_titles,
                        R.array.Radio97260_track_descriptions,
                        R.array.Radio97260_track_types

                );

                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                // audioService is usually not bound yet here, so autoplay is decided later in
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy and its broadcast will deliver the playlist. Only a fresh launch
            // recomputes whether it is expandable; a recreated one keeps the saved flags.
            if (!isRestored)
            {
                // Playlist already exists, see if it can be expanded.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio97260_track_types,
                        R.array.Radio97260_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio97260_PlaylistManager.isExpanding(this))
            {
                // If refresh is in progress, show the spinner.
                startRefreshSpinner();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //endregion

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the toolbar theme's colors until a swatch arrives.
        applyToolbarColor(-1);
    }

    private void setTrackTitle(String itemName)
    {
        // Stored text is what onSaveInstanceState saves and what the Stopped and text-changed
        // branches compare against "no track".
        statusText = itemName; // remember the text

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(itemName);
    }

    private String statusText;

    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Selects the index first, then takes the item from the adapter, so an adapter must already
     * exist. Without an item or a service only the index changes. Otherwise the service gets this
     * playlist and a play intent with the index. If not yet bound, a bind is started and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            // A direct play request clears any pending resume, so the service plays the chosen
            // track.
            audioService.setResumePending(false);

            Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAudioIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);

            startService(playAudioIntent);

            // updateNowPlayingUi sets the title only when this reference is null, so clearing it
            // forces the new track's text in.
            trackTitleView = null; // ensure that it refreshes.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. A position of -1 shows "0:00", and the
     * one-second ticker starts only while playing. The title is taken from the service only when
     * trackTitleView is null, which playTrack and onStop arrange.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.isTrackLoaded())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                String string = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(string);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && (timeCurrentView != null))
                {
                    // This starts the one-second position ticker, which reschedules itself only
                    // while playback continues. A tick already pending is dropped first.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Set play and pause button states to match media player
            boolean isPlaying = audioService.isPlaying();
            updatePlayControls(isPlaying);
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause shows and play hides only when playback is running on this playlist. Example: if the
     * service plays another station's list, play stays visible here.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean thisPlaylistIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (thisPlaylistIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (thisPlaylistIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Blinking stops only when the time view exists, and the view is left visible so it cannot
        // end up hidden mid-blink.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * The ticker reschedules itself on the seek bar when one exists, otherwise on the time view,
     * and only while the service reports playing. onStop removes it from both views.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    progressBar.setProgress(seekPosition);

                    // -1 means no position is known, shown as "0:00".
                    if (seekPosition != -1)
                        setTimeText(formatTime(seekPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        progressBar.postDelayed(positionUpdater, 1000);
                    return;
                }

                isTimeDisplayEnabled();
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                    setTimeText(formatTime(seekPosition));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * Background pass that lines cache entries up with what the playlist and player are doing; the
     * radio field must be set before execute. It returns whether anything changed, and
     * onPostExecute then refreshes the list. onStop cancels it, and the loops check isCancelled on
     * every item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio97260 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean isUpdateNeeded = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                // Without a network, cached files count as unavailable below, so their cached
                // flags are cleared.
                boolean checkForCachedFiles = NetworkState.isAvailable();
                boolean downloadQueued = NetworkState.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    boolean serviceContainsPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another playlist, no item is treated as current: the
                    // checks below also require serviceContainsPlaylist.
                    AudioItem curItem = serviceContainsPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int total = radio.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String name = item.uri;
                            boolean isCurrentItem = item.isSameAs(curItem);

                            if (radio.audioCacheService.hasItem(name))
                            {
                                CacheItem cacheEntry = radio.audioCacheService.getCacheItem(name);
                                // A cached entry loses its flag when its file cannot be confirmed.
                                // A DOWNLOADED entry becomes cached when its file exists and
                                // returns to NONE when it does not.
                                if (cacheEntry.cached)
                                {
                                    boolean keepPinned = checkForCachedFiles &&
                                            radio.isCachedFileAvailable(cacheEntry.fileName);

                                    if (!keepPinned)
                                    {
                                        radio.audioCacheService.setFlag(name, false);
                                        isUpdateNeeded = true;
                                    }
                                }
                                else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = checkForCachedFiles &&
                                            radio.isCachedFileAvailable(cacheEntry.fileName);

                                    if (isDownloaded)
                                        radio.audioCacheService.setFlag(name, true);
                                    else
                                        radio.audioCacheService.setState(name, CacheItem.CacheState.NONE);
                                    isUpdateNeeded = true;
                                }

                                CacheItem.CacheState state = cacheEntry.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable, non-live file.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.audioCacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // one playing is turned into STOPPED.
                                    if (!serviceContainsPlaylist || !isCurrentItem)
                                    {
                                        radio.audioCacheService.setState(name, CacheItem.CacheState.STOPPED);
                                        isUpdateNeeded = true;
                                    }
                                }
                            }

                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched when
                            // stopped.
                            if (serviceContainsPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState cacheState = null;
                                if (radio.audioService.isPlaying())
                                    cacheState = radio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                else if (radio.audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;

                                if (cacheState != null)
                                {
                                    radio.audioCacheService.setState(name, cacheState);
                                    isUpdateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached-flag and downloaded-file checks
                    // run; playback states are left as they are.
                    int total = radio.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String name = item.uri;
                            if (radio.audioCacheService.hasItem(name))
                            {
                                CacheItem cacheEntry = radio.audioCacheService.getCacheItem(name);
                                if (cacheEntry.cached)
                                {
                                    boolean keepPinned = checkForCachedFiles &&
                                            radio.isCachedFileAvailable(cacheEntry.fileName);

                                    if (!keepPinned)
                                        radio.audioCacheService.setFlag(name, false);
                                    else
                                        continue;
                                    isUpdateNeeded = true;
                                }
                                else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = checkForCachedFiles &&
                                            radio.isCachedFileAvailable(cacheEntry.fileName);
                                    if (isDownloaded)
                                        radio.audioCacheService.setFlag(name, true);
                                    else
                                        radio.audioCacheService.setState(name, CacheItem.CacheState.NONE);
                                    isUpdateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return isUpdateNeeded;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list
            // alone.
            Boolean isUpdateNeeded = (Boolean) result;
            if (!isCancelled()
                    && isUpdateNeeded
                    && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)", followed by " " and
     * the URI when it is public. With no title only the URI is used. The result is wrapped in the
     * listening_to string; with neither title nor URI it is empty.
     */
    private String describeItem(AudioItem item)
    {
        String content = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                // Album, artist and year are joined in that order inside the parentheses. Example:
                // no album, artist "B", year "2001" gives "Song (B, 2001)".
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);

                content = item.title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    content += " (";
                    if (hasAlbum)
                    {
                        content += item.album;
                        if (hasArtist)
                            content += ", " + item.artist;
                        if (hasYear)
                            content += ", " + item.year;
                    }
                    else if (hasArtist)
                    {
                        content += item.artist;
                        if (hasYear)
                            content += ", " + item.year;
                    }
                    else if (hasYear)
                    {
                        content += item.year;
                    }

                    content += ")";
                }

                if (item.hasShareableUri())
                {
                    if (content.length() > 0)
                        content += " ";
                    content += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                content = item.uri;
            }
        }

        return (content.length() > 0) ? getString(R.string.listening_to, content) : "";
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Persists the list position and playback index every time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Tears down what onStart set up: the audio binding and all three receivers. An expandable
     * playlist is saved first unless the manager is already saving or expanding it. Ticker
     * callbacks are removed, so no position updates reach the stopped views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids two writes to the same playlist file.
        if (playlistExpandable && !Radio97260_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        //region Make sure the cache task is done and release it.
        if (cacheTask != null)
        {
            // Cancel it so the UI is not updated after the activity is stopped.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        //endregion

        if (serviceBound || serviceBinding)
        {
            // Unbinding is done while a bind is still pending too, since bindService already
            // registered the connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Forces the next updateNowPlayingUi to reapply the service's title after a restart.
        trackTitleView = null;
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(positionUpdater);
        if (progressBar != null)
            progressBar.removeCallbacks(positionUpdater);
        progressBar = null;

        stopRefreshSpinner();
    }

    /**
     * Binds with a START action and the radio player type; BIND_AUTO_CREATE creates the service
     * when it is not running. The receivers registered here stay until onStop. The closing UI
     * update only has an effect when a service reference already exists.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The user's preferred player type is read again on every start, so a change made
        // elsewhere takes effect on return.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        //region If the service isn't already running, bind to it
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        //endregion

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
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateNowPlayingUi();
    }

    /**
     * Only expandable playlists are rechecked on return: an EXPANDED status from the manager leads
     * to a fresh expansion, a SAVED one to a reload with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97260_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes are the CONTEXT_MENU_DO_* sound codes. A grant applies that sound to
     * pendingItemIndex, a denial does nothing, and in every case the pending values are cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_DO_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_MENU_DO_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_DO_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The result code of the settings screen is not read; canWriteSettings is checked again
     * instead. If it passes, the pending request continues to the storage-permission stage,
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUESTCODE_RUNTIME_PERMISSION:
            {
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled so its callback no longer targets this destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null; // ensure that it doesn't stick around

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh action
     * exists only when needRefreshAction is set, and a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items. Shuffle and repeat items still fall through to the
     * superclass via a false result, and unknown ids go straight to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result = true;

        final int itemId = menuItem.getItemId();
        switch (itemId)
        {
            case R.id.share:
                if (true)
                {
                    String subject = "";

                    // The share text comes from the service's now-playing text, ignoring the "no
                    // track" placeholder, plus the current item's URI when it is shareable.
                    // Otherwise the playlist's current item is described, and as a last resort the
                    // station name is used.
                    if ((audioService != null) && audioService.isTrackLoaded())
                    {
                        String track = audioService.getNowPlayingText();

                        if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track)))
                        {
                            subject = getString(R.string.listening_to, track);
                        }

                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        boolean isPlaylist = ((currentAudioItem != null) && currentAudioItem.hasShareableUri());
                        if (isPlaylist)
                        {
                            if (subject.length() > 0)
                                subject += " ";
                            subject += currentAudioItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        subject = describeItem(playlist.getCurrentItem());
                    }

                    if (subject.length() == 0)
                        subject = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

                    String msg = subject;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(sendIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                if (true)
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, null);
                }
                // false lets super.onOptionsItemSelected see the item as well.
                result = false;
                break;

            case R.id.shuffle_mode_off:
                if (true)
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, null);
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                // This radio screen has no current-track jump and only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs are built once per id until removeDialog drops them. The info dialog's OK
     * and cancel clear showingTrackInfo. Cancelling the progress dialog also cancels a running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_SHOWING_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i)
                            {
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

            case DIALOG_GETTING_TRACKINFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no lookup running, the cancel only closes the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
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

    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Runs before each showDialog. The info dialog is filled from the trackInfo fields, hiding
     * heading, divider and text of every empty section. The progress dialog starts the lookup for
     * pendingTrackItem, or closes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOWING_TRACKINFO:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title shows the "no title" string instead.
                        String itemTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(itemTitle);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the previous scroll position once laid out.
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
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                    return;
                }

                break;

            case DIALOG_GETTING_TRACKINFO:
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    // Live streams are read as stream metadata, assets through a file descriptor,
                    // and all other items by URL; each path reports back through showTrackInfo.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            // pendingTrackItem stays set while the task runs, so
                            // onSaveInstanceState can carry it across a recreation.
                            pendingTrackItem = item;
                            StreamInfoListener streamListener = new StreamInfoListener()
                            {
                                @Override
                                public void infoReady(StreamMetadata metadata)
                                {
                                    // Remember streams whose metadata could not be read.
                                    if ((metadata == null) || (metadata == StreamMetadata.empty()))
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, metadata);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }

                        // We've already looked at this metadata, and it's not valid, just go on.
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    UrlInfoListener listener = new UrlInfoListener()
                    {
                        @Override
                        public void infoReady(AudioTags tags)
                        {
                            // Tags are passed to onTrackInfo of a Radio97260$16 built from this
                            // activity and the item.
                            new Radio97260$16(Radio97260.this, item).onTrackInfo(tags);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String filePath = item.uri;
                            String audioPath = (playlist != null) ? playlist.folder : null;
                            // The audio folder comes from the playlist, which is still null while
                            // it loads after a recreation; then no folder is used.
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; with no
                            // folder the file path is used as is.
                            String assetPath = (audioPath != null) && !"".equals(audioPath)
                                    ? audioPath + "/" + filePath
                                    : filePath;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then shows the info built from the item alone.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                // showTrackInfo posts its own work as well, so the dialog change
                                // lands two handler turns later.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                    return;
                }

                // Reached when the progress dialog is prepared with no pending item, for example
                // after a lookup finished. Removal is posted so it happens after the current
                // showDialog call returns.
                if (handler != null)
                {
                    // Terminate the wait dialog
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index. Pause and stop are
     * forwarded to the service. Previous and next go to the service only while it holds this
     * playlist; otherwise the local selection moves and the list redraws. The shuffle and repeat
     * indicators toggle or cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist the play intent asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playAudioIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                    playAudioIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                    startService(playAudioIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, message);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = "";
                switch (mode)
                {
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;

                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                }
            }
        }
    }

    /**
     * A mode stored under PLAYLIST_MODE wins, since setPlaylistMode writes it with name() and
     * valueOf reads it back. Without one, the playlist's mode, then the service's, then SEQUENTIAL
     * is used.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Both the local and the service playlist objects get the mode (they may be the same object),
     * and the choice is persisted so getPlaylistMode returns it after a restart.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service applies the mode through its own setter, the local playlist gets it directly,
     * and it is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist rather than inside
     * the intent, so it must be set before the service runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.action.SAVE",
                null, this, Radio97260_PlaylistManager.class);

        // PlaylistManager params
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97260_playlist.json");
        Radio97260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, which PlaylistManagerReceiver adopts, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxFileAge)
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.action.LOAD",
                null, this, Radio97260_PlaylistManager.class);

        // PlaylistManager params
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97260_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the same url, id and modes as the one
     * built in onCreate, then passes the four resource arrays and asks for a save after expanding.
     * The result arrives as PLAYLIST_EXPANDED, which also stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97260_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = "Radio97260/radio_playlist_468636_504518_97260";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97260_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97260_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97260_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97260_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97260_track_types);

        // PlaylistManager params
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97260_playlist.json");
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the spinner
        startRefreshSpinner();
    }

    /**
     * Hands the new playlist to the audio service, keeping the currently playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist serviceOldPlaylist = audioService.getPlaylist();
            if (serviceOldPlaylist != null)
            {
                Playlist.checkInitialized();
                // Both callers set the playlist field to newPlaylist first. When the service
                // already holds that object, only the state copy below is needed. A service
                // playlist that is a different list altogether returns early, leaving the service
                // untouched.
                if (!serviceOldPlaylist.isIdentical(playlist))
                {
                    if (!serviceOldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Match up the old (currently playing) track
                    // with the same entry in the new playlist.
                    int index = serviceOldPlaylist.getCurrentIndex();
                    // The old index is trusted only when it points at the track actually playing.
                    // Otherwise the new list is searched by item, then by URI. Example: if the
                    // playing track moved from index 2 to 5 after an expansion, 5 becomes current.
                    if ((index == -1) || !AudioItem.isSame(serviceOldPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(curItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state, so its rows show the real
                // state.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Registered from onStart to onStop. Every broadcast is ignored unless the service holds this
     * playlist, so another list's playback cannot change these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast = intent.getAction();

            boolean isCurrentPlaylist = isPlayingThisPlaylist();

            if (!isCurrentPlaylist)
                return;

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(broadcast))
            {
                String state = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Playing refreshes title, time and ticker, shows pause and stops any
                    // blinking.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlayingUi();

                        updatePlayControls(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayControls(false);

                        startBlinking();
                        break;

                    // Stopped resets the time display. The title is cleared unless it already
                    // shows the "no track" text. Example: "Song A" becomes "", while "no track"
                    // stays.
                    case Stopped:
                        resetProgress();

                        updatePlayControls(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the pause button and resets the time before the track
                    // starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayControls(true);

                        stopBlinking();

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row state indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(broadcast))
            {
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else
                {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast))
            {
                isNowPlayingTextEnabled();
                String itemName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped, new text is
                // blanked unless the current title is null or already "no track". Example: title
                // "Song A" plus a stopped service gives "".
                if ((itemName == null) || (itemName.length() == 0))
                {
                    itemName = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    itemName = (statusText != null) && !statusText.equals(getString(R.string.no_track))
                            ? ""
                            : itemName;
                }

                setTrackTitle(itemName);
            }
            else if (!"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(broadcast)
                    && "com.galravik.unitedstatesradio.broadcast.ERROR".equals(broadcast))
            {
                String itemName = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (itemName != null)
                {
                    setTrackTitle(itemName);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast = intent.getAction();
            if (!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(broadcast))
            {
                "com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(broadcast);
            }
        }
    }

    /**
     * Registered from onStart to onStop. It handles the manager's load, not-loaded, expanded and
     * error broadcasts; PLAYLIST_SAVED passes through without action.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast))
            {
                // Computed before the playlist field is replaced, so it compares against the old
                // list. A service with no playlist counts as a match.
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode carries over from the old playlist and shuffle mode comes from
                // getPlaylistMode, so a reloaded list keeps the user's modes.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97260_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update our references to the new playlist
                    refreshPlaylistView();

                    // Always save the playlist if it's loaded
                    savePlaylist();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();

                    isCachingEnabled();
                }
            }
            else if ("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast))
            {
                // A load that found no usable file falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast))
            {
                // Same handover as a load, without the extra save: the expansion request already
                // asked the manager to save.
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97260_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update our references to the new playlist
                    refreshPlaylistView();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isCachingEnabled();
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            }
            else if (!"com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)
                    && "com.galravik.unitedstatesradio.Radio97260.PlaylistManager.broadcast.ERROR".equals(broadcast))
            {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses are ignored.
                // valueOf expects the extra to be a PlaylistStatus name.
                String status = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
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

    /**
     * Creates the adapter on first use and later swaps the playlist into it, then restores the
     * list position. Autoplay is decided only when both playlist and service exist. A requested
     * track beats play-from-start, and each plays only while the service is stopped or paused on
     * another list. Both flags end cleared once a decision is made.
     */
    protected void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio97260);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays and
        // both flags clear; if the service is already playing this list, nothing plays but the
        // flags still clear.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * A named preference file, separate from the activity's own getPreferences file, holding
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A tapped row plays its track; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void a(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the action as group id and the position as item id, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and the sound
     * entries depend on their flags, the ringtone entry also on phone service.
     */
    @Override
    public void a(ContextMenu menu, int position)
    {
        boolean exists = (playlist != null) && playlist.isValidIndex(position);
        if (exists)
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_DO_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
                menu.add(CONTEXT_MENU_DO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(CONTEXT_MENU_DO_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(CONTEXT_MENU_DO_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_DO_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * These switches gate both which context entries are shown and whether their handlers act.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * The item id holds the track position, so -1 is not one of this menu's entries and goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        Intent intent = null;

        switch (groupId)
        {
            // Each sound action first needs write-settings access; with it, the storage-permission
            // stage follows, without it the settings screen is requested first.
            case CONTEXT_MENU_DO_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_DO_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_DO_RINGTONE, index);
                }

                break;
            }

            case CONTEXT_MENU_DO_NOTIFICATION_SOUND:
            {
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_DO_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_DO_NOTIFICATION_SOUND, index);
                }

                break;
            }

            case CONTEXT_MENU_DO_ALARM_SOUND:
            {
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(CONTEXT_MENU_DO_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_DO_ALARM_SOUND, index);
                }

                break;
            }

            case CONTEXT_MENU_DO_SHARE_ITEM:
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // An empty description falls back to the station name.
                            String msg = describeItem(item);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;

            case CONTEXT_MENU_DO_TRACKINFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the lookup for it.
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;

            // Builds a play intent for the track and wraps it in a PendingIntent that the cache
            // service fires once the download is done. The cache service is called directly when
            // bound, otherwise started with a DOWNLOAD intent carrying the same pending intent.
            case CONTEXT_MENU_DO_DOWNLOAD_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // PendingIntents are matched partly by request code, so fresh ids from
                        // IdGenerator keep this play intent and the load intent from overwriting
                        // each other.
                        int intentId = IdGenerator.next();

                        Playlist p = playlist;
                        String itemName = item.title;
                        Intent playIntent = new Intent(
                                "com.galravik.unitedstatesradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (p != null)
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97260_PlaylistManager.getPreferencesName());

                        if ((itemName != null) && !itemName.isEmpty())
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", itemName);

                        // A pending intent that loads Radio97260_playlist.json through the manager
                        // travels with the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio97260_PlaylistManager.createLoadIntent(this, "Radio97260_playlist.json");
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(
                                this, intentId, playIntent, 0);

                        if (service == null)
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(item.uri, false, true, service);
                            }
                            else
                            {
                                // Start the cache service if it's not already running
                                intent = new Intent(
                                        "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Downloads without autoplay, again calling the cache service directly only when
            // bound.
            case CONTEXT_MENU_DO_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                        }
                        else
                        {
                            // Start the cache service if it's not already running
                            intent = new Intent(
                                    "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DO_CACHE_PLAY:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // This action cancels the item's download.
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;

            case CONTEXT_MENU_DO_PLAY:
            case CONTEXT_MENU_DO_PLAY_REMOTE:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_DO_PAUSE:
                // Pause and stop act only on the track that is current in the service's copy of
                // this playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_DO_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Clearing resets the playing track's position when it is the current one, sets the
            // item's cache progress to 0 when a cache service is bound, and redraws the list after
            // either change.
            case CONTEXT_MENU_DO_CLEAR:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean removePaused = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;

                        // Explicitly stop this track before its cache entry is reset.
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        removePaused = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        removePaused = true;
                    }

                    if (removePaused)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case CONTEXT_MENU_DO_DELETE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Without a bound cache service, deletion is sent as a DELETE intent to
                        // AudioCacheService.
                        if (audioCacheService == null)
                        {
                            intent = new Intent(
                                    "com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;

            // Group ids outside this menu's actions go to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }
}
