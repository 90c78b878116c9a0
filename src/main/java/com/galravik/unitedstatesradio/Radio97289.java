/*
 * Runs the screen for one radio playlist: it lists tracks in a RecyclerView, drives an
 * AudioService through start-service intents and mirrors the service's state from local
 * broadcasts. The playlist is built directly from four resource arrays or, when it is expandable,
 * comes from Radio97289_PlaylistManager, which takes and returns lists through a static field and
 * reports back by broadcast. onStart binds the player and registers the receivers; onStop saves,
 * unbinds and unregisters. Context menu items carry the action in their group id and the row
 * position in their item id.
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
import android.content.res.Resources;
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

public class Radio97289 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Builds the analytics category by lowercasing the type name and adding a suffix, so "Radio"
     * gives "radio_event".
     */
    private static String getAnalyticsCategoryName ()
    {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reads the parent screen class names from the activity_000_classes string array resource,
     * fetching the array again on each call.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    private static boolean controlsEnabled = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * theme named "material" is enabled for this activity.
     */
    private static AndromoActivity.MaterialChecker parentChecker = new AndromoActivity.MaterialChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isThemeEnabled(this, "material");
    }

    /**
     * Station used for the fallback share text. -1 means none has been chosen yet, and onCreate
     * then replaces it with StationInfo's default station id.
     */
    int stationId = -1;

    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. Track info results are posted through it before the dialogs are swapped.
     */
    private final Handler handler = new Handler();
    /**
     * Set to true when state is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and nulls the field, so it is registered at most once per start.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped on each blink tick. While it is false the next tick hides the time view, and while
     * it is true the next tick shows it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Last text given to setTitleText. It is kept even when the title view is missing, so it can
     * be saved in the instance state and reapplied in onCreate.
     */
    private String statusText;
    private AudioCacheSyncTask syncTask;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean showShareAction = true;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * bindPending is set before each bindService call and stays set until onStop. So onStart never
     * binds twice while a bind is outstanding or live, and onStop unbinds whenever either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Gates checked both when the row context menu is built and when its items are handled. With
     * these starting values the ringtone and notification entries stay hidden and sharing is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;

    /**
     * The list shown in the view. onServiceConnected may replace it with the service's own
     * instance, after which both share one object, and a playlist manager broadcast may replace it
     * with a delivered list.
     */
    private Playlist playlist;
    /**
     * Views are looked up lazily with findViewById. onStop nulls progressBar and titleView, so the
     * next update looks them up again.
     */
    private SeekBar progressBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the recorded request is replayed
     * through setSoundWithPermission; otherwise the pending request is dropped. super runs for
     * every request code.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                // Both values were recorded before the settings screen opened. If either one is -1
                // the request was already cleared, so nothing is replayed.
                if ((permissionRequestCode != -1) && (pendingSoundType != -1))
                {
                    setSoundWithPermission(permissionRequestCode, pendingSoundType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the shuffle and repeat indicators. A null view or an
     * unknown id does nothing.
     */
    @Override
    public void onClick (View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play, pause and stop send nothing while the service is unbound, so a tap before
            // onServiceConnected is ignored.
            if (service != null)
            {
                Intent intent;

                // The service is given this playlist before the play intent goes out, so
                // TRACK_INDEX refers to positions in this list. With current index 4 the intent
                // asks for track 4; without a playlist it sends index 0.
                service.setPlaylist(playlist);
                service.playerType = 3;
                intent = new Intent(service.getPlayAction(), null,
                    this, service.getClass());
                if (playlist != null)
                {
                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX",
                        playlist.getCurrentIndex());
                }
                else
                {
                    intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                startService(intent);
                getAnalyticsCategoryName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getPauseAction(), null, this,
                    service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null, this,
                    service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves and the list is redrawn, and no playback
            // starts.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(service.getPreviousAction(), null, this,
                    service.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Resources resources = this.getResources();
                    Toast.makeText(this, resources.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next works like previous: the service advances when it holds this playlist.
            // Otherwise the local cursor moves with AdvanceReason.MANUAL and only the list is
            // redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(service.getNextAction(), null, this,
                    service.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Resources resources = this.getResources();
                    Toast.makeText(this, resources.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The current order comes from getPlaybackOrder, so the saved preference outranks the
            // playlist's own field. Sequential switches to shuffle and any other order switches to
            // sequential, each with a toast.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // mode counts as OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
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

    /**
     * Runs a row context menu action. The group id names the action and the item id is the
     * playlist position the row was built for, so each branch looks the track up again with
     * playlist.getItem(id).
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int id = item.getItemId();
        int type;
        // An item id of -1 carries no row position, so it is left to the base class.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        type = item.getGroupId();
        switch (type)
        {
            // Setting a sound passes two gates: permission to write system settings, then storage
            // permission in setSoundWithPermission. When settings cannot be written, the user is
            // first sent to the system screen, and the request is replayed from onActivityResult.
            case RINGTONE_TYPE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;

            case NOTIFICATION_TYPE:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;

            case ALARM_TYPE:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;

            // Shares text built from the selected row. When describeTrack returns an empty string,
            // the station name is shared instead. No share activity starts when the playlist or
            // the item is missing.
            case SHARE_TYPE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String s = describeTrack(audioItem);
                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else
                        {
                            Resources resources = this.getResources();
                            Toast.makeText(this, resources.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Resources resources = this.getResources();
                        Toast.makeText(this, resources.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingItem.
            case TRACK_INFO_TYPE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Both play groups start the row's track through playTrack.
            case PLAY_TYPE:
            case PLAY_STREAM_TYPE:
                playTrack(id);
                getAnalyticsCategoryName();
                getActivityTitleForAnalytics();
                break;

            // Only downloadable items that are not live streams qualify. A play intent for the row
            // is wrapped in a PendingIntent and handed to the cache service along with the
            // download request, with autoplay asked for.
            case DOWNLOAD_AND_PLAY_TYPE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // system reuses a PendingIntent when the request code matches and the
                        // intents compare equal, and that comparison ignores extras, so distinct
                        // codes keep the play and load intents apart.
                        int cacheId = IdGenerator.next();
                        Playlist pl = playlist;
                        String dest = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.galravik.unitedstatesradio.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97289_PlaylistManager.getPrefsNamePrefix());
                        if ((dest != null) && !dest.isEmpty())
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", dest);
                        // A PendingIntent that runs this playlist file's load through the playlist
                        // manager travels with the play intent as PLAYLIST_LOAD_INTENT.
                        Intent playlistLoadIntent = Radio97289_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, cacheId, playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent carrying FROM_URI, AUTOPLAY true and
                            // the pending play intent.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);

                                startService(intent);
                            }
                            getAnalyticsCategoryName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Resources resources = this.getResources();
                            Toast.makeText(
                                this, resources.getString(R.string.error_unable_to_start_audio_service),
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Qualifies items the same way as download and play, but sends AUTOPLAY false, so the
            // file is only fetched.
            case DOWNLOAD_MP3_TYPE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the selection is ignored.
            case CANCEL_DOWNLOAD_TYPE:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached copy either through the bound service or through a DELETE intent
            // carrying the item's URI.
            case DELETE_MP3_TYPE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        Intent intent;
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Pause acts only when the service holds this playlist and the selected row is its
            // current track, so the row menu cannot pause a different track.
            case PAUSE_TYPE:
                if (service != null)
                {
                    Intent intent;

                    if ((playlist != null) && (playlist.isSamePlaylist(service.getPlaylist())) && (playlist.isCurrentIndex(id)))
                    {
                        service.playerType = 3;
                        service.setResumePending(false);
                        intent = new Intent(service.getPauseAction(), null, this,
                            service.getClass());
                        startService(intent);
                    }
                }
                break;

            // Uses the same guard as pause: only the current track of this playlist can be stopped
            // from the row menu.
            case STOP_TYPE:
                if (service != null)
                {
                    Intent intent;

                    if ((playlist != null) && (playlist.isSamePlaylist(service.getPlaylist())) && (playlist.isCurrentIndex(id)))
                    {
                        service.playerType = 3;
                        service.setResumePending(false);
                        intent = new Intent(service.getStopAction(), null, this,
                            service.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track of the service's playlist, the player position is reset and
            // the cached progress set to 0. For any other row only the cached progress is cleared,
            // which needs a bound cache service. The list is redrawn only when something changed.
            case RESET_POSITION_TYPE:
                if ((service != null) && (playlist != null))
                {
                    boolean refresh = false;
                    if ((playlist.isSamePlaylist(service.getPlaylist())) && (playlist.isCurrentIndex(id)))
                    {
                        service.playerType = 3;
                        service.setResumePending(false);
                        service.resetPosition();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Returns true for each handled group even when a guard skipped the action, so the base
        // class does not receive those items.
        return true;
    }

    /**
     * Builds the screen in a fixed order: views, then restored state, then the playlist. This lets
     * loadPlaylist and refreshPlaylistView see the restored flags.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97289_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Looks up each control button once and routes its clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout. Its adapter is created later, by
        // refreshPlaylistView.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationInfo.getDefaultStationId(this);
        }

        boolean showingTrackInfo = false;
        // A restored pendingItem means a track info fetch was running. It therefore counts as
        // showing track info when the playlist age is chosen below.
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }

            // The track info fields are restored so onPrepareDialog can fill the dialog again
            // after recreation.
            trackTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // Restores whether refresh progress is waiting for the menu, whether the refresh item
            // is kept, and whether the playlist is expandable. onSaveInstanceState writes all
            // three.
            progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh start. A recreated activity gets -1, so a
            // rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = false;
        // Plain autoplay is armed only on a fresh start that did not come from the notification.
        // onServiceConnected or refreshPlaylistView consumes it.
        if ((savedInstanceState == null) && !fromNotification)
        {
            autoPlay = true;
        }

        // When the manager is idle, expandability is computed from the track type and file arrays.
        // An expandable list is loaded from its saved file and marks the refresh item as needed.
        // Otherwise the list is built here and shown at once.
        if (!Radio97289_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio97289_track_types,
                R.array.Radio97289_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age sent to the manager is 86400000 ms, which is 24 hours. It drops
                // to 0 while track info is shown or being fetched.
                long maxAgeMillis = 86400000L;
                if ((this.showingTrackInfo) || (showingTrackInfo))
                {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The resource playlist uses the saved or current shuffle order, repeat OFF, the
                // automatic source and the class name as id. expandPlaylist gives the manager the
                // same settings.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio97289/radio_playlist_468636_504518_97289";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                    R.array.Radio97289_track_files,
                    R.array.Radio97289_track_titles,
                    R.array.Radio97289_track_descriptions,
                    R.array.Radio97289_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding, so the restored flags are kept and a
            // fresh start recomputes them. Refresh progress is shown while an expansion runs.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97289_track_types,
                    R.array.Radio97289_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio97289_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /** Load an ad into the placeholder view */
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColors read the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    /**
     * Contents of the track info dialog. setTrackInfo or FileInfoCallback fills them,
     * onPrepareDialog reads them, and they are saved across recreation. A null or empty value
     * hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Creates each of the two managed dialogs once per id. Their contents are filled in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (DialogInterface dlg, int which) ->
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    })
                    .setOnCancelListener((DialogInterface dialogTemp) ->
                    {
                        showingTrackInfo = false;
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and clears pendingItem.
                // Removing the dialog makes the next request create a fresh one. With no task
                // running, cancelling only dismisses it.
                progressDialog.setOnCancelListener((DialogInterface dialogTemp) ->
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Group ids for row context menu items; onContextItemSelected switches on them.
     */
    static final int RINGTONE_TYPE = 1;
    static final int NOTIFICATION_TYPE = 2;
    static final int ALARM_TYPE = 3;
    static final int SHARE_TYPE = 4;
    static final int TRACK_INFO_TYPE = 6;

    static final int DOWNLOAD_AND_PLAY_TYPE = 11;
    static final int DOWNLOAD_MP3_TYPE = 12;
    static final int CANCEL_DOWNLOAD_TYPE = 13;
    static final int PLAY_TYPE = 14;
    static final int PLAY_STREAM_TYPE = 15;
    static final int PAUSE_TYPE = 16;
    static final int STOP_TYPE = 17;
    static final int RESET_POSITION_TYPE = 18;
    static final int DELETE_MP3_TYPE = 19;

    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission. setSoundWithPermission and
     * onRequestPermissionsResult also use them to tell the sound kinds apart.
     */
    static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Request code for the write-settings screen, kept apart from 1 to 3 so onActivityResult can
     * recognise it.
     */
    static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * The sound request waiting for a permission: its request code and row position. Both are -1
     * when nothing is pending; denials, cancels and completed requests reset them.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Inflates the options menu and decides which items stay. The refresh item is kept only when
     * refreshNeeded is set. It is remembered in refreshItem so the progress view can expand it,
     * and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        /** Show Share menu item? */
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        /** Show Refresh menu item? */
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        /** Call through to the default implementation */
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the base class asks for a delayed ad load, loads ads into the same container onCreate
     * uses.
     */
    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist. The shuffle items apply even without
     * one but leave result false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Saves the scroll position before expanding, so refreshPlaylistView returns the list
            // to the same place.
            case R.id.refresh:
                {
                    saveScrollPosition();
                    expandPlaylist();
                    getAnalyticsCategoryName();
                    getActivityTitleForAnalytics();
                    result = true;
                }
                break;

            // Reports that there is no current track, whatever the state.
            case R.id.goto_current_track:
                Resources resources = this.getResources();
                Toast.makeText(this, resources.getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Stop works only with a bound service, but is reported as handled either way.
            case R.id.stop:
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this,
                        service.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Share text prefers what the service reports: listening_to with the now-playing text,
            // then a space and the item's URI if it is shareable. For now-playing "Song" and URI
            // "u", the result is listening_to("Song") followed by " u". Without a loaded track,
            // the local current item is described.
            case R.id.share:
                {
                    String s = "";
                    if ((service != null) && (service.isTrackLoaded()))
                    {
                        String title;
                        title = service.getNowPlayingText();
                        // The no_track placeholder counts as no title, so it is not shared as a
                        // song name.
                        if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        {
                            s = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = service.getCurrentItem();

                        if (audioItem != null)
                        {
                            if (audioItem.hasShareableUri())
                            {
                                /** Add some space between the track information and the URL */
                                if (s.length() > 0)
                                {
                                    s += " ";
                                }
                                s += audioItem.uri;
                            }
                        }
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist.getCurrentIndex() != -1)
                            {
                                s = describeTrack(playlist.getCurrentItem());
                            }
                        }
                    }
                    // An empty text from either path falls back to listening to the station name.
                    if (s.length() == 0)
                    {
                        s = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, s);
                    startActivity(intent);
                    result = true;
                }
                break;

            default:
                break;
        }

        // Handled items return true; everything else goes to the base class.
        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground, and clears the
     * configuration-change mark.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the track info dialog, each field runs
     * through the same show-or-hide pattern. For the progress dialog, this is where the fetch for
     * pendingItem starts.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the dialog view
                // exists.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String s;
                        // An empty or missing title shows the track_has_no_title text instead.
                        if ((trackTitle != null) && (trackTitle.length() > 0))
                        {
                            s = trackTitle;
                        }
                        else
                        {
                            s = getString(R.string.track_has_no_title);
                        }
                        textView.setText(s);
                    }

                    // A section's heading, divider line and text are shown together when its value
                    // is non-empty and hidden together otherwise; missing views are skipped.
                    // Album, year, trackShoutcast and description below follow the same rule.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a runnable posted to the
                            // scroll view. It therefore runs after this preparation pass, once the
                            // new description text is in place.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for the selected item. A live stream is queried with StreamInfoTask
            // unless its URI equals lastBadHtml, the stream whose last query came back empty; in
            // that case empty metadata is shown at once with no query. Other items are read by
            // AssetInfoTask or UrlInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item;

                item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastError(item.uri))
                        {
                            pendingItem = item;
                            StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        FileInfoCallback callback = new FileInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                // Assets are opened relative to the playlist folder. With folder
                                // "music" and URI "a.mp3", "music/a.mp3" is opened; a null or
                                // empty folder leaves the URI as it is.
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] {fd});
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened still produces a dialog. The
                                // fetch state is cleared, and ShowFailedRunnable, posted to run
                                // after this preparation, shows the basic info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new ShowFailedRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to describe. The progress dialog is
                    // removed through a posted NoItemRunnable instead of during its own
                    // preparation.
                    if (handler != null)
                    {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of the storage permission request. The request code selects the sound
     * kind, and a granted first result sets the row recorded in pendingSoundType. A denial or an
     * empty result sets nothing. The pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * On return to an expandable playlist, ads are refreshed and the list is matched to the
     * manager's stored status. EXPANDED repeats the expansion, SAVED reloads the file with a
     * 24-hour maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio97289_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved with its item, so onCreate can treat the dialog as open.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while the dialog is shown. Otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);

        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference and binds to the audio service unless a bind is already
     * live or pending. Then registers three local receivers: player state, ringtone results and
     * playlist manager results.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The bind intent carries the START action and PLAYER_TYPE 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the title, time and buttons right away when the service reference from an
        // earlier start is still set. The connection callback updates them again.
        updateNowPlaying();
    }

    /**
     * Undoes onStart. Unbinding and unregistering are skipped when nothing was bound or
     * registered, and each field is reset so the next onStart binds and registers again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        /** Save an expandable playlist unless the manager is already busy with it */
        if (playlistExpandable && !Radio97289_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling a running cache sync stops its loop at the next item check, so its
        // onPostExecute does not redraw.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping titleView makes the next updateNowPlaying look the view up and rewrite the
        // title. The progress updater is removed from both views, so no one-second ticks run while
        // stopped.
        titleView = null;
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null)
        {
            progressBar.removeCallbacks(progressUpdater);
        }
        progressBar = null;

        // Collapses the refresh progress and clears any deferred request to show it.
        hideRefreshAction();
    }

    /**
     * Receives the toolbar colours. A primary colour other than -1 also colours the controls
     * background. The dark colour, which may be -1, goes to applyToolbarColors, where -1 falls
     * back to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady (int colorPrimary, int colorPrimaryDark)
    {
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(colorPrimaryDark);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the long-press menu for a row. A missing playlist or an invalid position adds
     * nothing. Each entry uses its action as group id and the row position as item id, the pair
     * onContextItemSelected reads back.
     */
    @Override
    public void a (ContextMenu menu, int position)
    {
        AudioItem audioItem;

        if (playlist == null)
        {
            return;
        }
        if (!playlist.isValidIndex(position))
        {
            return;
        }
        audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_TYPE, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since setAsSound refuses ringtones without it.
        if ((ringtoneAllowed) && hasTelephony())
        {
            menu.add(RINGTONE_TYPE, position, 0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(NOTIFICATION_TYPE, position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(ALARM_TYPE, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(SHARE_TYPE, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * A tap on a row plays it. Negative positions, such as -1 for no position, are ignored.
     */
    @Override
    public void a (int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsCategoryName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * One file name shared by the load, save and expand intents, so all of them work on the same
     * saved playlist.
     */
    static final String PLAYLIST_FILENAME = "Radio97289_playlist.json";

    /**
     * URI of the last stream whose metadata came back empty. StreamMetadataCallback writes it and
     * it is saved across recreation; volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlay;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single toast instance reused by showToast.
     */
    private Toast toast = null;

    private CacheSession loadTask;

    /**
     * State of the track info fetch: the running task, the dialog view, whether the dialog counts
     * as open, and its scroll offset.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Records the text in statusText even when the title view is not found, so the saved state
     * still carries it.
     */
    private void setTitleText (String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setElapsedText (String elapsed)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(elapsed);
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist. Playback of another
     * playlist, for example, leaves the play button visible here.
     */
    private void updatePlayButtons (boolean playing)
    {
        boolean showPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlaying)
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
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog shows empty metadata for it without a query.
     */
    private boolean isDifferentFromLastError (String html)
    {
        boolean result;
        result = (html != null) && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Item whose details are being fetched. The track info menu entry sets it; a result or a
     * cancel clears it.
     */
    AudioItem pendingItem;

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the track info dialog, so its views are built anew from the fields on the next show.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE. A missing manager counts as
     * telephony being present.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            result = false;
        }

        return result;
    }

    /**
     * Always true below API 23. From API 23 on, it reflects whether the user has granted the
     * write-settings permission.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean settingsAvailable = Settings.System.canWrite(this);
            if (!settingsAvailable)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * True only when external storage is mounted with read and write access;
     * MEDIA_MOUNTED_READ_ONLY does not match.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request, then asks the user in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult replays
     * the request. The negative button reaches the default branch of the same listener and, like
     * cancelling, clears the pending state.
     */
    private void requestWriteSettingsPermission (int type, int id)
    {
        permissionRequestCode = type;
        pendingSoundType = id;

        final DialogInterface.OnClickListener okListener = (dialog, which) ->
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:com.galravik.unitedstatesradio");
                    intent.setData(uri);
                    Radio97289.this.startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                    break;

                default:
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                    break;
            }
        };

        final DialogInterface.OnCancelListener cancelListener = (dialog) ->
        {
            permissionRequestCode = -1;
            pendingSoundType = -1;
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Second gate for setting a sound: the storage permission. If the system advises a rationale,
     * a dialog explains the request first; otherwise the permission is requested directly with the
     * sound's request code, so onRequestPermissionsResult can tell the kind. If the permission is
     * already granted, the sound is set at once and the pending state cleared.
     */
    private void setSoundWithPermission (int type, int id)
    {
        permissionRequestCode = type;
        pendingSoundType = id;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener okListener = (dialog, which) ->
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio97289.this,
                                new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                            break;

                        default:
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = (dialog) ->
                {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            switch (permissionRequestCode)
            {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private void showConfirmDialog (String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share okListener, which tells them apart by the button id. Dismissing with
        // back or an outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the "listening to" text. For example, title "Song", artist "Band", year "1999" and
     * URL "u" give "Song (Band, 1999) u". Without a title only the URL is used, and a null item,
     * or an item with neither title nor URL, gives an empty string.
     */
    private String describeTrack (AudioItem audioItem)
    {
        String result = "";
        Resources resources;
        String s;

        if (audioItem != null)
        {
            s = audioItem.title;

            if ((s != null) && (s.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket lists whichever parts are present in album, artist, year order,
                // comma separated. Title "Song" with only year "1999" gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    s += " (";
                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                        {
                            s += ", " + artist;
                        }
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        s += artist;
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }
                    s += ")";
                }

                // The URI is appended only when the item reports that it is shareable.
                if (audioItem.hasShareableUri())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
            else
            {
                // Without a title, the URI is used on its own whether or not it counts as
                // shareable.
                s = "";
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                {
                    s = audioItem.uri;
                }
            }
            result = s;
        }

        // A non-empty result is wrapped in the listening_to string. An empty one stays empty, so
        // callers can fall back to the station name.
        if (result.length() > 0)
        {
            resources = this.getResources();
            result = resources.getString(R.string.listening_to,
                result);
        }
        return result;
    }

    /**
     * Gate for the alarm entry, checked in the same places as the ringtone and notification gates.
     */
    private boolean alarmAllowed = false;

    /**
     * Taken from the binders' serviceRef on connection; null until then.
     */
    private AudioService service;
    private AudioCacheService cacheService;

    /**
     * On connection, keeps the service, refreshes the controls and starts blinking if this
     * playlist is paused, then reconciles the playlists. An empty service list receives ours. A
     * list that is the same playlist replaces ours, so activity and service share one object. Any
     * other list keeps playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            service = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if ((service != null) && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = service.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }
            // Without a local playlist, as while an expandable list is still loading, nothing is
            // reconciled here; refreshPlaylistView handles autoplay once the list arrives.
            if ((playlist != null) && (service != null))
            {
                Playlist serviceList = service.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    service.setPlaylist(playlist);
                    service.playerType = 3;
                    service.setResumePending(false);
                }
                else
                {
                    /** Replace our list with the one from the service? */
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        service.playerType = 3;
                        service.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // The track requested by the launching intent wins over plain autoplay. Both are
                // consumed here, so a second connection cannot start playback again. As in
                // refreshPlaylistView, playback starts only when the service is stopped, or is
                // paused on a different playlist.
                boolean restorePlaying = isPlayingThisPlaylist();
                if (autoPlayTrack >= 0)
                {
                    if (service.isStopped() ||
                        (service.isPaused() && !restorePlaying))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    if (service.isStopped() ||
                        (service.isPaused() && !restorePlaying))
                    {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        // Only the flag is cleared; service still points at the old instance.
        @Override
        public void onServiceDisconnected (ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the shared cache file, then calls mergeAndDelete with this screen's
     * own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio97289_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0)
        {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. The first tick hides it because
     * timeBlinkOn starts false, and stopBlinking makes it visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                int value;
                if (timeBlinkOn)
                {
                    value = View.VISIBLE;
                }
                else
                {
                    value = View.INVISIBLE;
                }
                timeView.setVisibility(value);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Shows the current position on the seek bar and in the time text, then reposts itself after
     * 1000 ms while the service keeps playing. The chain therefore ends on its own once playback
     * pauses or stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (service != null)
            {
                if (progressBar != null)
                {
                    int currentPosition;

                    currentPosition = service.getPosition();
                    if (currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        setElapsedText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        progressBar.setProgress(currentPosition);
                        setElapsedText("0:00");
                    }

                    if (service.isPlaying())
                    {
                        progressBar.postDelayed(this, 1000L);
                    }
                }
                else
                {
                    int currentPosition;

                    currentPosition = service.getPosition();
                    if (currentPosition != -1)
                    {
                        setElapsedText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setElapsedText("0:00");
                    }
                    if (service.isPlaying())
                    {
                        timeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view exists, and forces the view visible so the blink cannot leave
     * it hidden.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeView != null))
        {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00", looking the bar up again if onStop
     * dropped it.
     */
    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * started, so it is already there when that request is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.action.SAVE",
            null, this, Radio97289_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Colours the controls. A colour of -1 means none was given, so the toolbar theme's text
     * colour is used; if the theme has none, the previous colour stays. The tint is the theme's
     * accent colour, defaulting to that colour. The play, pause and stop icons are filtered with
     * SRC_IN and the title and time text recoloured.
     */
    private void applyToolbarColors (int themeColor)
    {
        if (themeColor == -1)
        {
            int resourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, resourceId));
                this.themeColor = themeColor;
            }
        }
        else
        {
            this.themeColor = themeColor;
        }
        tintColor = this.themeColor;
        int resourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resourceId != 0)
        {
            tintColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, resourceId), this.themeColor);
        }

        {
            ImageView iv;

            iv = (ImageView) findViewById(R.id.play);
            if (iv != null)
            {
                iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.pause);
            if (iv != null)
            {
                iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
            TextView tv;
            tv = (TextView) findViewById(R.id.track_title);
            if (tv != null)
            {
                tv.setTextColor(this.themeColor);
            }
            tv = (TextView) findViewById(R.id.time_current);
            if (tv != null)
            {
                tv.setTextColor(this.themeColor);
            }
            iv = (ImageView) findViewById(R.id.stop);
            if (iv != null)
            {
                iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * toolbarColor is the last primary colour received. themeColor and tintColor hold a fixed
     * starting value until applyToolbarColors sets them.
     */
    private int toolbarColor;
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName (int type)
    {
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Starts SetRingtoneService for the row at position id after a chain of checks, each of which
     * ends with a toast when it fails. The checks are: external storage mounted, a playlist, a
     * valid row, not a live stream, and telephony when a ringtone is asked for. The service
     * receives the item, the playlist folder and the type.
     */
    private void setAsSound (int id, int type)
    {
        if (!isExternalStorageMounted())
        {
            Resources resources = this.getResources();
            Toast.makeText(
                this,
                resources.getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(id))
                {
                    audioItem = playlist.getItem(id);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent;
                    intent = new Intent(this,
                        SetRingtoneService.class);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                }
                else
                {
                    Resources resources = this.getResources();
                    Toast.makeText(this, resources.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Resources resources = this.getResources();
                Toast.makeText(this, resources.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the local cursor to position, then asks the service to play that row. The row must
     * exist in the adapter and the service must be set; otherwise only the cursor moves.
     */
    private void playTrack (int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        // The item is read from the adapter, which refreshPlaylistView keeps on the same list as
        // playlist.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (service != null))
        {
            service.setPlaylist(playlist);
            service.playerType = 3;
            service.setResumePending(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping titleView makes updateNowPlaying write the title of the new track.
            titleView = null;
            // If the connection is gone, the play intent is reused to bind again, and the controls
            // are updated when onServiceConnected runs.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Clears the fetch state at once. The dialog swap runs later on the handler: the progress
     * dialog is removed and the filled track info dialog shown at scroll offset 0.
     */
    void showTrackInfo (final AudioItem audioItem, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastError(audioItem.uri);
                }
            });
        }
    }

    /**
     * For real metadata the title gets the song on its own line after a blank line, so "Station"
     * and "Song" give "Station", two line separators, then "Song". trackShoutcast gets five lines:
     * online or offline from status, current and unique listeners, peak, maximum and bitrate. Null
     * or empty metadata leaves only the item title. Artist, album and year are always cleared.
     */
    private void setTrackInfo (AudioItem audioItem, StreamMetadata metadata)
    {
        String s;
        // The empty case is detected by identity with StreamMetadata.empty(), the same check
        // StreamMetadataCallback uses.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = (metadata.getSongTitle().length() > 0)
                ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : audioItem.title;
            s = new StringBuilder()
                .append(getString((metadata.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackTitle = audioItem.title;
            s = "";
        }
        trackShoutcast = s;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean isCachedFileValid (String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Installs a new playlist in the service while keeping its current track. If the service holds
     * a list other than the old local one, the new list must be the same playlist or nothing
     * changes. The index then comes from the service list when its item matches the current item;
     * otherwise the new list is searched by item, then by URI. The playback state is copied and
     * the list installed.
     */
    private void syncPlaylistWithService (Playlist newPlaylist)
    {
        if ((service != null) && (newPlaylist != null))
        {
            Playlist serviceList = service.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkInitialized();
                if (!serviceList.isIdentical(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // For example, if the service list says index 5 but the service's current item
                    // differs from item 5, the current item is searched. If it is found at 3 in
                    // the new list, index 3 is set. Not finding it gives -1, which isValidIndex
                    // rejects.
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    if ((serviceTrackIndex == -1) ||
                        !AudioItem.isSame(serviceList.getItem(serviceTrackIndex),
                            service.getCurrentItem()))
                    {
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1)
                            {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.state = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. One Toast is created on first use, and its text is replaced
     * for each later message.
     */
    private void showToast (String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the order to the local list and the service's list, then commits it under
     * PLAYLIST_MODE, which getPlaybackOrder reads first.
     */
    private void setPlaybackOrder (Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (service != null)
        {
            serviceList = service.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences settings = getSettings();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Works like setPlaybackOrder for repeat: tells the service through setRepeatMode, sets the
     * local field and commits the mode under REPEAT_MODE.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message)
    {
        if (service != null)
        {
            service.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSettings();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private static Playlist.RepeatMode getRepeatModeStatic()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A saved name must match a RepeatMode constant, since valueOf throws on any other. With no
     * saved value the mode is OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences settings = getSettings();
        String name = (settings != null) ? settings.getString("REPEAT_MODE", null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : getRepeatModeStatic();
    }

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Sources in order: the saved PLAYLIST_MODE, the local playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSettings();
        String name = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        if (name != null)
        {
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (service != null)
            {
                result = service.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Binds the current playlist to the list view, creating the adapter the first time, restores
     * the scroll position, then consumes any pending autoplay. A requested track wins over plain
     * autoplay. Either starts only when the service is stopped, or is paused on another playlist,
     * so running playback is not interrupted. Without a playlist or a service, the request stays
     * pending.
     */
    private void refreshPlaylistView()
    {
        boolean restorePlaying;

        if (listView == null)
            return;

        if (listView.getAdapter() == null)
        {
            listView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_radio97289));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist == null)
            return;

        if (service == null)
            return;

        if (autoPlayTrack >= 0)
        {
            restorePlaying = isPlayingThisPlaylist();
            if (service.isStopped() ||
                (service.isPaused() && !restorePlaying))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlay)
        {
            restorePlaying = isPlayingThisPlaylist();
            if (service.isStopped() ||
                (service.isPaused() && !restorePlaying))
            {
                playTrack(0);
            }
        }
        else
        {
            // Nothing was requested, so autoPlay is left as it is.
            return;
        }
        autoPlay = false;
    }

    /**
     * Row requested by the launching intent; -1 when none was requested or it has been consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Mode settings live in the shared file named by PREFS_NAME; scroll data goes to this
     * activity's own preferences.
     */
    private SharedPreferences getSettings()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state and current index. The edit is committed synchronously.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            /** Get the position of the first completely visible item */
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            /** Save the position, current track and current player state */
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    /** Save the current position in the list */
                    editor.putInt("listIndex", listIndex);

                    /** Save the current player state and track index */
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
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (service != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(service.getPlaylist());
    }

    private MenuItem refreshItem;

    /**
     * Expands the refresh item to show progress. When the menu is not built yet, the request is
     * kept in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private boolean progressWhenReady;

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the controls only while the service holds this playlist. The title is written only
     * when titleView is null, that is, after onStop or playTrack. While playing, any queued
     * progress tick is removed before a new one is posted, so a single update chain runs.
     */
    void updateNowPlaying()
    {
        if ((service != null) && isPlayingThisPlaylist())
        {
            int currentPosition;

            if (service.isTrackLoaded())
            {
                if (titleView == null)
                {
                    setTitleText(service.getNowPlayingText());
                }
                currentPosition = service.getPosition();
                if (currentPosition != -1)
                {
                    setElapsedText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setElapsedText("0:00");
                }
                if (service.isPlaying())
                {
                    if (timeView != null)
                    {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                setElapsedText("0:00");
            }
            updatePlayButtons(service.isPlaying());
        }
    }

    /**
     * Mirrors player broadcasts on the controls. Each broadcast is ignored unless, at delivery
     * time, the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            int currentPosition;
            RecyclerView.Adapter adapter;

            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState state;

                String s = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // STATE must name an AudioService.PlaybackState constant. valueOf throws on any other
                // value, and on null.
                state = AudioService.PlaybackState.valueOf(s);
                // Preparing resets the progress and shows pause. Playing refreshes everything.
                // Paused shows play and blinks the time. Stopped resets the progress and clears
                // the title unless it already reads no_track. The list is redrawn after any state
                // change.
                switch (state)
                {
                    case Preparing:
                        if (service != null)
                        {
                            setTitleText(service.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The position comes from SEEK_POSITION, or 0 when that extra is absent.
                    currentPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setElapsedText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    currentPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;

                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped clears the title instead, unless the title already reads no_track.
                text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((service != null) &&
                        (service.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /** Brings the cache state of the playlist's items in line with the files and the player. */
    final class AudioCacheSyncTask extends AsyncTask
    {
        Radio97289 activity;

        /**
         * Walks the playlist, stopping early when cancelled, and returns true whenever it changed
         * a cache entry so onPostExecute redraws. With a service: cached flags are dropped when
         * the file is invalid or wifi is false, downloaded entries are flagged or reset to NONE,
         * queued items download when online, and play states of non-current tracks become STOPPED.
         * Without a service, only the flags are reconciled.
         */
        @Override
        protected final Object doInBackground (Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean taskResult = false;

            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean wifi = NetworkState.isAvailable();
                boolean network = NetworkState.isOnline();
                int count;
                if (activity.service != null)
                {
                    String trackUrl;
                    boolean sameList;

                    sameList = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem currentTrack;
                    if (sameList)
                    {
                        currentTrack = activity.service.getCurrentItem();
                    }
                    else
                    {
                        // For another playlist the current track is AudioItem.empty(), so no row
                        // counts as playing.
                        currentTrack = AudioItem.empty();
                    }

                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem;

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            trackUrl = audioItem.uri;
                            boolean trackPlaying = audioItem.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(trackUrl))
                            {
                                CacheItem cacheItem;
                                cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached)
                                {
                                    boolean valid = wifi && activity.isCachedFileValid(cacheItem.fileName);
                                    if (!valid)
                                    {
                                        activity.cacheService.setFlag(trackUrl, false);
                                        taskResult = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean valid = wifi && activity.isCachedFileValid(cacheItem.fileName);
                                    if (valid)
                                    {
                                        activity.cacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    taskResult = true;
                                }

                                CacheItem.CacheState state;
                                state = cacheItem.state;

                                if (network && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!sameList || !trackPlaying)
                                    {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                        taskResult = true;
                                    }
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused.
                            if (sameList && trackPlaying)
                            {
                                if (activity.service.isPlaying())
                                {
                                    if (activity.service.isStreaming())
                                    {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    taskResult = true;
                                }
                                else if (activity.service.isPaused())
                                {
                                    activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    taskResult = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem;

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUrl = audioItem.uri;
                            if (activity.cacheService.hasItem(trackUrl))
                            {
                                CacheItem cacheItem;
                                cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached)
                                {
                                    boolean valid = wifi && activity.isCachedFileValid(cacheItem.fileName);
                                    if (!valid)
                                    {
                                        activity.cacheService.setFlag(trackUrl, false);
                                    }
                                    else
                                    {
                                        // A valid cached file needs no change, so taskResult is
                                        // left as it is.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean valid = wifi && activity.isCachedFileValid(cacheItem.fileName);
                                    if (valid)
                                    {
                                        activity.cacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    // Entries that are neither cached nor downloaded are left
                                    // alone.
                                    continue;
                                }
                                taskResult = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService unusedCacheService = activity.cacheService;
            }

            return taskResult;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Redraws only when the task ran to the end and changed something.
            Boolean taskResult = (Boolean) o;
            if (!isCancelled() && taskResult && (activity.listView != null))
            {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists take the saved repeat and
     * shuffle modes, are synchronised with the service and shown. A missing file triggers an
     * expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         * 
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one. The modes are also read before the swap, since getPlaybackOrder
                // can fall back to the old playlist's field.
                final boolean serviceSynced = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio97289_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved again straight away.
                    savePlaylist();
                    // The service also receives the list when it held none or held the old version
                    // of this playlist.
                    if (serviceSynced)
                    {
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restarts blinking when the service has the newly loaded list paused.
                    if ((service != null) && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = service.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was usable, so the list is built again from the resources.
                expandPlaylist();
            }
            else if ("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean serviceSynced = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode previousRepeatMode = getSavedRepeatMode();

                final Playlist.ShuffleMode previousShuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio97289_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (serviceSynced)
                    {
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager delivered no list.
                hideRefreshAction();
            }
            else if ("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus playlistStatus = null;
                String status = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // STATUS must name a PlaylistStatus constant, since valueOf throws otherwise;
                    // only ERROR_EXPANDING has an effect.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /** Shows the metadata of a stream once it has been read. */
    private static final class StreamMetadataCallback implements StreamInfoListener
    {
        private final Radio97289 activity;
        private final AudioItem item;

        StreamMetadataCallback (Radio97289 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * An empty result records the stream's URI, so onPrepareDialog skips querying that stream
         * next time. The dialog is shown in both cases.
         */
        @Override
        public void infoReady (StreamMetadata metadata)
        {
            if (metadata == StreamMetadata.empty())
            {
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, metadata);
        }
    }

    /** Shows the tags of a file or asset once they have been read. */
    private static final class FileInfoCallback implements UrlInfoListener
    {
        private final Radio97289 activity;
        private final AudioItem item;

        FileInfoCallback (Radio97289 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void infoReady (AudioTags tags)
        {
            // Without tags the title falls back to the item's title, and album, artist and year
            // are empty.
            if (tags != null)
            {
                onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
            }
            else
            {
                onTrackInfo(null, "", "", "");
            }
        }

        /**
         * Fills the dialog fields directly and swaps the dialogs without going through the
         * handler. The description always comes from the playlist item.
         */
        public void onTrackInfo (String title, String album, String artist, String year)
        {
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
            activity.trackAlbum = album;
            activity.trackArtist = artist;
            activity.trackYear = year;
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows the basic track info when the asset could not be opened. */
    private static final class ShowFailedRunnable implements Runnable
    {
        private final Radio97289 activity;
        private final AudioItem item;

        ShowFailedRunnable (Radio97289 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            // Shows the item's title and description with no metadata, as setTrackInfo does for
            // null.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.setTrackInfo(item, null);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Closes the progress dialog when there is no item to describe. */
    private static final class NoItemRunnable implements Runnable
    {
        private final Radio97289 activity;

        NoItemRunnable (Radio97289 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the maximum age.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through playlistReceiver.
     */
    private void loadPlaylist (long maxAgeMillis)
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.action.LOAD",
            null, this, Radio97289_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without tracks, carrying the name, source, modes and
     * id. Then passes the four track resource array ids and the file name, with
     * SAVE_AFTER_EXPANDING set. The refresh progress stays shown until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97289.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio97289_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio97289/radio_playlist_468636_504518_97289";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio97289_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97289_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97289_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97289_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97289_track_types);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.galravik.unitedstatesradio.AudioActivity";
}
