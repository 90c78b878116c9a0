/*
 * Runs a station screen that lists a playlist in a RecyclerView, drives an AudioService through
 * start-service intents and keeps the controls in step with the service's local broadcasts.
 * onCreate either builds the playlist from resource arrays or asks Radio97275_PlaylistManager to
 * load or expand it, and PlaylistManagerReceiver swaps the result in and hands it to the service.
 * onStart binds the service and registers three receivers, and onStop reverses both, so the two
 * calls must stay paired. The playlist, the bound audioService and the auto-play flags are shared
 * by click handlers, the service connection and the receivers.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
 * The activity is its own click listener for the playback buttons and its own listener for the
 * playlist adapter. Row taps arrive in a(int) and context-menu requests arrive in a(ContextMenu,
 * int), so both adapter callbacks end up in this class's playback and menu logic.
 */
public class Radio97275 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Shared checker for whether the parent activity can be reached **/
    private static AndromoActivity.MaterialChecker parentChecker;
    /**
     * True when the track arrays need expanding by the playlist manager rather than a direct
     * build. It selects the load, expand or save path in onCreate, onRestart and onStop, and it is
     * kept in the saved-state bundle so a recreated activity keeps the same path.
     */
    private boolean playlistExpandable;

    static {
        parentChecker = new AndromoActivity.MaterialChecker();
    }

    // Activity lifecycle

    @Override
    protected String getActivityTitleForAnalytics()         { return ( getString(R.string.Radio97275_activity_title) ); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    // Class extension points

    @Override
    protected boolean isParentReachable()                   { return parentChecker.isThemeEnabled(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() {  return ( true ); }
    @Override
    protected boolean isDetailActivity() {  return ( false ); }
    /**
     * A sourceColor of -1 means no swatch colour was found, so the stored toolbar colour and the
     * controls background stay as they are. The primary colour is still passed on, and
     * applyToolbarColors treats a -1 there as a request to take the tint from the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int sourceColor, final int primaryColor) {
        if ( sourceColor != -1 ) {
            toolbarColor = sourceColor;

            // The controls container is cast to LinearLayout, so the inflated controls layout must
            // use that type. The null check covers a screen where the controls were hidden or
            // never inflated.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if ( musicControls != null )
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(primaryColor);
    }
    @Override
    protected void setContentView() { setContentView ( R.layout.audio_main ); }
    /**
     * Returns without calling super, so any handling of the user-leave hint in the base activity
     * is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() { return; }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attach the ad to the layout.
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager and
        // would fail without it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97275_activity_title);

        // The controls stub is filled with the radio controls layout. NO_ID as the inflated id
        // keeps whatever id that layout's root declares, and if inflation yields nothing the stub
        // is hidden so it takes no space.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if ( controlsStub.inflate() == null )
                controlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up lazily and wired to this activity's onClick. The same lazy lookup
        // repeats in updatePlayPauseButtons, so a button missing from the layout is simply skipped
        // in both places.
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

        // The layout must contain this RecyclerView: setHasFixedSize runs without a null check,
        // and playTrack, onClick and the receivers call recyclerView.getAdapter() directly. The
        // layout manager is kept in a field because saveListIndex and restoreListIndex read and
        // set its scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so a new activity takes the default station. The id is used
        // later for the fallback share text.
        if (stationId == -1)
            stationId = StationInfo.getDefaultStationId(this);

        // Becomes true when a track-info dialog was showing or a fetch was running before
        // recreation. In that case the playlist load below is given a maximum age of 0 instead of
        // 86400000, so the outcome of the load differs while the dialog is being restored.
        boolean restoringTrackInfo;
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restoring the last URL that gave no stream metadata keeps hasNewHtml refusing to
            // query that stream again after a rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending fetch item means the progress dialog was open, so the screen is treated as
            // restoring track info even if the info dialog itself was not showing yet.
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if ( gettingTrackInfoItem != null )
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status line is pushed back to the title view, so the title survives
            // rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
                setTrackTitle(statusText);
            // startProgressWhenReady keeps a refresh spinner request that arrived before the
            // options menu existed. onCreateOptionsMenu replays it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        boolean fromNotification;
        Intent startIntent = getIntent();
        if ( startIntent != null ) {
            // The AutoPlayTrack extra is honoured only on a fresh start. A recreated activity gets
            // -1, so a rotation does not start the requested track a second time.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Start-up auto-play is allowed only on a fresh launch that did not come from the
        // notification. Reopening from the notification leaves current playback alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is idle, the playlist is either loaded from its saved file (expandable
        // arrays) or built right here. If the manager is busy, the screen waits for its broadcast
        // instead of starting a second job.
        if ( ! Radio97275_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97275_track_types, R.array.Radio97275_track_files);
            if ( playlistExpandable ) {
                // needRefreshAction keeps the refresh item in the options menu. The load answers
                // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers an
                // expansion.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A plain resource playlist is built synchronously: shuffle comes from preferences
                // and repeat starts OFF. The id is the class name, the same id expandPlaylist
                // gives its playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.url = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Radio97275_track_files,
                        R.array.Radio97275_track_titles,
                        R.array.Radio97275_track_descriptions,
                        R.array.Radio97275_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A fresh start recomputes expandability, while a recreated activity keeps the
            // restored flag. While the manager is still expanding, the refresh spinner is shown
            // again so the running job stays visible.
            if ( savedInstanceState == null )
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97275_track_types, R.array.Radio97275_track_files);
            if ( Radio97275_PlaylistManager.isExpanding(this) )
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in displayRotation. A null default display leaves it
        // at -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take the tint from the toolbar theme before any
        // swatch colour arrives.
        applyToolbarColors(-1);
    }

    // Event handlers

    @Override
    public final void a(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void a(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony, as judged by hasTelephony.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if ( canWriteSettings() ) {
                    if (pendingRequestCode != -1 && pendingItemId != -1)
                        requestRingtonePermission(pendingRequestCode, pendingItemId);
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    // Back key, options menu and action bar

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            int viewId = view.getId();
            int index = 0;

            if ( viewId == R.id.play ) { // Play
                // The playlist is handed to the service before the play intent is sent, so the
                // service plays from this list. The index is the list's current position, or 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;

                    Intent playback = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playback.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
                    playback.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(playback);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if ( viewId == R.id.pause ) { // Pause
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else
            if ( viewId == R.id.stop ) { // Stop
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else
            if ( viewId == R.id.prev ) { // Previous
                // When the service is not playing this list, previous only moves the local cursor
                // and redraws the rows, so the highlighted track changes without any audio.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if ( viewId == R.id.next ) { // Next
                // Mirrors the previous button. The local advance is marked MANUAL so the playlist
                // can tell a user skip from an automatic one.
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if ( viewId == R.id.indicator_shuffle ) { // Shuffle mode
                // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode stores the choice and
                // shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else
            if ( viewId == R.id.indicator_repeat ) { // Repeat mode
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode is read as
                // OFF, so the first tap selects ONE_TRACK.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index == -1)
            return ( super.onContextItemSelected(item) );

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one flow. On API 23 and above without
            // write-settings access the user is first sent to the system settings screen; after
            // that comes the storage permission and then setAsSound.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, index);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                }
                break;
            case 2: // Notification
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, index);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                }
                break;
            case 3: // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(ALARM_PERMISSION_REQUEST, index);
                    else
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                }
                break;
            // The share text comes from formatNowPlaying. When that gives an empty string, for an
            // item with neither title nor URL, the text falls back to listening_to with the
            // station name.
            case 4: // Share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Only the item is recorded and the progress dialog is shown here. onPrepareDialog for
            // that dialog starts the actual fetch.
            case 6: // Get Track Info
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it afterwards. The play intent is
            // wrapped in a PendingIntent that the cache service fires when the download ends, with
            // a second PendingIntent attached that can reload the playlist file first.
            case 11: // Download
                if (playlist != null) {
                    boolean required = false;
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        required = true;

                    if (required) {
                        // Each PendingIntent gets its own request code from IdGenerator. Intents
                        // that differ only in extras would otherwise match one existing
                        // PendingIntent, and with flags 0 the extras already stored in it would be
                        // kept.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.galravik.unitedstatesradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                        if (playlist != null )
                            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97275_PlaylistManager.getActionPrefix());
                        if ( title != null && ! title.isEmpty() )
                            intent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", title);

                        Intent loadIntent = Radio97275_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // When getService returns null, nothing is downloaded and the user sees
                        // the service error toast instead.
                        PendingIntent autoPlay = PendingIntent.getService( this, requestCode, intent, 0);
                        if (autoPlay != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the URI, the autoplay flag
                            // and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoPlay);
                            }
                            else {
                                Intent download = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                download.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(download);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility test as download-and-play, but the file is only fetched. AUTOPLAY
            // false keeps the service from starting playback afterwards.
            case 12: // Get
                if (playlist != null) {
                    boolean required = false;
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        required = true;
                    if (required) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it the request is dropped
            // silently.
            case 13: // Cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
            case 15: // Launch
                playTrack(index);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track. Clearing resume-pending keeps the service from restarting the
            // track on its own after the command.
            case 16: // Pause
                boolean required = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setResumePending(false);
                        required = true;
                    }
                }
                if ( required ) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                // The flag reuses the variable declared in the pause case, which shares this
                // switch's scope, so it is reset to false here before use.
                required = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setResumePending(false);
                        required = true;
                    }
                }
                if ( required ) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track, reset rewinds the service and clears the cached progress. For
            // any other row only the cached progress is cleared, and that needs the cache service.
            // Rows are redrawn when something was reset.
            case 18: // Reset
                required = false;
                if ( audioService != null && playlist != null ) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setResumePending(false);

                        audioService.resetPosition();

                        if ( audioCacheService != null )
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);

                        required = true;
                    }
                    else {
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            required = true;
                        }
                    }

                    if ( required ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the bound cache service or a DELETE intent when it
            // is not bound.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return ( super.onContextItemSelected(item) );
        }

        return ( true );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the background fetch with interruption
                // allowed and clears the pending item. Removing the dialog makes the next
                // showDialog create it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return ( dialog );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item can
            // be expanded.
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        ret = super.onCreateOptionsMenu(menuInflater, menu, false);

        return ( ret );
    }

    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved first, because the expanded playlist replaces the
            // adapter's data and refreshPlaylistView restores the position from preferences.
            case R.id.refresh:
                // Reloads the playlist
                saveListIndex();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The share text prefers what the service is playing: the now-playing text (unless it
            // is the no_track text) plus the item URI when shareable. For example a title T with a
            // shareable URI U gives listening_to(T) + " " + U. Without a loaded track the current
            // playlist row is used, and the station name is the final fallback.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        if ( ! handled )
            handled = super.onOptionsItemSelected(item);

        return ( handled );
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListIndex();

        // Cleared here, because onRetainCustomNonConfigurationInstance sets it again when the
        // pause is part of a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( titleText != null )
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.VISIBLE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.VISIBLE);
                    if ( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.GONE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.GONE);
                    if ( artistText != null )
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.VISIBLE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.VISIBLE);
                    if ( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.GONE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.GONE);
                    if ( albumText != null )
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.VISIBLE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.VISIBLE);
                    if ( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.GONE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.GONE);
                    if ( yearText != null )
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if ( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.GONE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.GONE);
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.VISIBLE);
                    if ( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out. Scrolling
                        // before layout would have no content height to move through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                }
                else {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.GONE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.GONE);
                    if ( descriptionText != null )
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else
            if ( id == DIALOG_GETTING_TRACK_INFO) {
                AudioItem item = gettingTrackInfoItem;
                // A missing item cannot be fetched. Removing the dialog is posted so it does not
                // happen while the dialog is still being prepared, and the user gets the
                // internal-error toast.
                if ( item == null ) {
                    if ( handler != null )
                        handler.post(new Runnable() {
                                         public void run() {
                                             removeDialog(DIALOG_GETTING_TRACK_INFO);
                                             Toast.makeText(Radio97275.this, R.string.error_internal, Toast.LENGTH_LONG).show();
                                         }
                                     }
                        );
                }
                else {
                    // A live stream is queried only when its URL differs from the last one that
                    // returned no metadata. A repeat of that URL opens the dialog at once with
                    // empty metadata.
                    if ( item.type.isLiveStream() ) {
                        if ( hasNewHtml(item.uri) ) {
                            gettingTrackInfoItem = item;

                            // The callback clears the task state, records whether this URL gave
                            // usable metadata and passes the result to showTrackInfo, which moves
                            // the UI work onto the handler.
                            StreamInfoListener listener = new StreamInfoListener() {
                                public void infoReady(final StreamMetadata metadata) {
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    // A URL without usable metadata is remembered, so it is not queried again.
                                    lastBadHtml = (metadata == null || metadata == StreamMetadata.empty()) ? item.uri : null;

                                    showTrackInfo(item, metadata);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = item;

                        // Results from file tags come back through the handler, so the dialog
                        // changes run on the handler's thread. A null result gives the metadata
                        // error toast.
                        UrlInfoListener listener = new UrlInfoListener() {
                            public void infoReady(final AudioTags metadata) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            if (metadata != null) {
                                                // Below API 14 the progress dialog is removed but no
                                                // info dialog follows.
                                                if (Build.VERSION.SDK_INT >= 14) {
                                                    trackInfoTitle = metadata.title;
                                                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                                        trackInfoTitle = item.title;
                                                    trackInfoAlbum = metadata.album;
                                                    trackInfoArtist = metadata.artist;
                                                    trackInfoYear = metadata.year;
                                                    // File tags have no stream statistics, so that
                                                    // section is cleared and hidden.
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            } else {
                                                Toast.makeText(Radio97275.this, R.string.error_could_not_get_track_metadata, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read from the app's assets. The playlist folder is
                        // prefixed when set, so a folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if ( item.isAsset() ) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String assetPath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if ( audioFolder != null && ! "".equals(audioFolder) )
                                    assetPath = audioFolder + "/" + assetPath;
                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            }
                            catch ( IOException e ) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                                     public void run() {
                                                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                         Toast.makeText(Radio97275.this, R.string.error_could_not_get_track_metadata, Toast.LENGTH_LONG).show();
                                                     }
                                                 }
                                    );
                            }
                        }
                        else {
                            // Remote files are read from their URL by UrlInfoTask, which reports
                            // through the same listener as asset tracks.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(item.uri);
                        }
                    }
                }
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return ( super.onPrepareOptionsMenu(menu) );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Radio97275_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return( super.onRetainCustomNonConfigurationInstance() );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( gettingTrackInfoItem != null )
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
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
    public void onStart() {
        super.onStart();

        streamSource = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing until the service connects. onServiceConnected calls it again once
        // audioService is set.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if ( playlistExpandable && ! Radio97275_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ( serviceBound || serviceBinding ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress loop stops here; onStart's updatePlaybackUi starts it again while playing.
        if ( timeCurrentView != null )
            timeCurrentView.removeCallbacks(progressUpdater);
        if ( seekBar != null )
            seekBar.removeCallbacks(progressUpdater);

        // Clearing these references makes the next setTrackTitle look the views up again, and
        // tells updatePlaybackUi to refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // Helper functions

    private static String getEventPrefix()
    {
        // Builds the lower-cased activity type followed by "_event", giving "radio_event".
        return( "Radio".toLowerCase() + "_event" );
    }

    /**
     * Hands the manager an empty playlist carrying the url, id and modes through the static
     * setLoadedPlaylist slot, then passes the resource array ids so the manager can fill it.
     * SAVE_AFTER_EXPANDING makes the manager write the file itself. The finished list comes back
     * as a PLAYLIST_EXPANDED broadcast, and the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97275_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.url = PLAYLIST_NAME;
        playlistExpander.source = Playlist.Source.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio97275_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97275_track_files );
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97275_track_titles );
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97275_track_descriptions);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97275_track_types);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it later, then restores the
     * saved scroll position. With a bound service it also runs the auto-play rules; without one,
     * onServiceConnected applies the same rules on connect.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97275));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            // An explicit track plays when the service is stopped, or paused on another list. For
            // example AutoPlayTrack 3 with a stopped service plays row 3. The request is cleared
            // whether or not it played.
            if (autoPlayTrack >= 0) {
                Playlist otherPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(otherPlaylist);
                // Plays when the service is stopped, or when it is paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a start-up request there is nothing to play. autoPlayOnStart is cleared
                // after the first attempt below, so a later refresh does not restart playback.
                if (!autoPlayOnStart)
                    return;

                Playlist otherPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(otherPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A preference file named after the audio activity holds PLAYLIST_MODE and REPEAT_MODE, so
        // the modes outlast this activity instance.
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", 0);
    }

    /**
     * A stored preference wins. Enum valueOf throws IllegalArgumentException if the stored name
     * matches no ShuffleMode constant. Without a stored value the mode comes from the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);

        if ( mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return ( mode );
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds
     * the saved copy may have. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.action.LOAD", null, this, Radio97275_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The playlist travels through the manager's static slot, not through the intent, so it must
     * be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.galravik.unitedstatesradio.Radio97275.PlaylistManager.action.SAVE", null, this, Radio97275_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97275_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(playlistIntent);
    }

    /**
     * The position comes from the activity's own preferences, where saveListIndex wrote it; it
     * defaults to the first row.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = Radio97275.this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
     * manager). The player state and current track are stored alongside. commit writes
     * synchronously so the value is on disk before the activity stops.
     */
    private void saveListIndex() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
                listIndex = 0;

            SharedPreferences preferences = Radio97275.this.getPreferences(0);
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) );
    }

    /**
     * The write-settings check exists only from API 23. Older releases report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The request is stored so that onActivityResult can continue it after the system settings
     * screen. OK opens that screen for this package; cancel, back or any other button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                        }
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setAsSound. If the system suggests a rationale, a
     * confirm dialog comes first; otherwise the permission is requested directly with requestCode
     * as the permission request code, which onRequestPermissionsResult maps back to a sound type.
     * With the permission already granted the sound is set immediately.
     */
    private void requestRingtonePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the requestCode stored on
                                        // entry, so the result arrives under the same code.
                                        ActivityCompat.requestPermissions( Radio97275.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions( Radio97275.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which value. A separate
     * listener handles back and outside-touch cancels.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null TelephonyManager is treated as telephony being present. Otherwise PHONE_TYPE_NONE, as
     * on a tablet without a radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        }
        else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }

        return ( hasTelephony );
    }

    /**
     * Storage counts as ready only in the MEDIA_MOUNTED state; read-only mounted or unmounted
     * storage fails.
     */
    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return ( Environment.MEDIA_MOUNTED.equals(state) );
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before the menu exists, the
     * request is remembered in startProgressWhenReady and onCreateOptionsMenu performs it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is refilled only after
     * trackTitleView was reset. A position of -1 shows "0:00". The progress loop is removed before
     * being posted again, so repeated calls keep a single pending update.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int milliseconds = audioService.getPosition();
                setTimeText((milliseconds != -1) ? TimeFormatter.format(milliseconds) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState and for the Stopped and now-playing
     * checks in the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Pause shows only while the service is playing this playlist; play shows in every other case.
     * The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cursor moves even without a service, but nothing plays then. The item comes from the
     * adapter, so an index it cannot resolve also plays nothing. An unbound service is bound with
     * the same play intent, and the UI updates on connect; a bound one updates at once.
     */
    private void playTrack(int trackIndex) {
        if ( playlist != null )
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the view reference makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A tint of -1 takes the toolbar theme's text colour when a toolbar theme exists, and
     * otherwise keeps the previous toolbarTint, starting from 0xDFFFFFFF. activeTint is moved to
     * the theme's accent colour, while the buttons and texts here use toolbarTint.
     */
    private void applyToolbarColors(int tintColor) {
        if ( tintColor == -1 ) {
            int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

            if ( toolbarTheme != 0 ) {
                tintColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
                toolbarTint = tintColor;
            }
        }
        else {
            toolbarTint = tintColor;
        }

        activeTint = toolbarTint;

        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

        if ( toolbarTheme != 0 ) {
            tintColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme), toolbarTint);
            activeTint = tintColor;
        }

        ImageView button;

        button = (ImageView)findViewById(R.id.play);
        if ( button != null )
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if ( button != null )
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null )
            textView.setTextColor(toolbarTint);
        textView = (TextView)findViewById(R.id.time_current);
        if ( textView != null )
            textView.setTextColor(toolbarTint);
        button = (ImageView)findViewById(R.id.stop);
        if ( button != null )
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, then appends a shareable URI.
     * For example title "Song", album "A", year "Y" and no artist gives "Song (A, Y)". An untitled
     * item falls back to its URI. A non-empty result is wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        String title = null;
        String artist = null;
        String album = null;
        boolean hasTitle;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String year = null;

        if (item != null) {
            title = item.title;
            hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to string; an item with neither title
        // nor URL gives an empty one.
        return ( nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "" );
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        String ret;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
        }

        return ( ret );
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, a non-live track, and telephony
     * for the ringtone type. The first failure shows its own toast. Only then is
     * SetRingtoneService started with the item, its folder and the sound type; its outcome arrives
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ( ! isExternalStorageReady() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if ( playlist.isValidIndex(trackIndex) )
                audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the service and this list, then stores the mode under REPEAT_MODE. Menu callers pass
     * null feedback so no toast appears; button callers pass text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save new repeat mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

    /**
     * The service's own playlist object is changed too, because it may be a different instance
     * from this screen's list. PLAYLIST_MODE is stored so getShuffleMode returns the choice later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist otherPlaylist = null;
        if (audioService != null)
            otherPlaylist = audioService.getPlaylist();
        if (otherPlaylist != null)
            otherPlaylist.shuffleMode = shuffleMode;

        // Save new shuffle mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

    /**
     * One Toast is reused and its text replaced, so fast repeated taps update the message on
     * screen instead of queueing a toast per tap.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last one that returned no metadata. A null URL
     * gives false.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks that the file
     * exists on disk. No cache service or an empty name gives false.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getItemPath(filePath)).exists();
    }

    // Hands the given playlist to the audio service, carrying over the current track and state
    private void syncPlaylistWithService(Playlist tempPlaylist) {
        if (audioService != null && tempPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.checkInitialized();

                // An identical playlist needs no remapping. A different one is handed over only if
                // it is the same playlist as the one the service holds, and the service's current
                // track is then found in the new list. For example, if the playing item moved from
                // row 2 to row 5, it is found first by item and then by URI, and the cursor
                // becomes 5.
                if ( ! otherPlaylist.isIdentical(playlist) ) {
                    if ( ! otherPlaylist.isSamePlaylist(tempPlaylist) )
                        return;

                    int index = otherPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(otherPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = tempPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = tempPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if ( tempPlaylist.isValidIndex(index) )
                        tempPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so rows show the right playing
                // or paused marks after the swap.
                tempPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(tempPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Ends the track info fetch: no task and no pending item remain.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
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
     * Called from the stream fetch callback, so it clears the task state and posts the dialog
     * changes to the handler. A non-empty song title is added below the track title after a blank
     * line. The stream statistics become one block, one value per line. Artist, album and year are
     * cleared because stream metadata does not carry them.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String text = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + text + text + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        String s = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        s += text;
                        s += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        s += text;
                        s += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        s += text;
                        s += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        s += text;
                        s += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = s;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Inner classes

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist, so another screen's
         * playback does not change these controls. State changes update the buttons, time, title
         * and blinking, and then redraw the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ( "com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action) ) {
                String stateText = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState. Enum valueOf throws
                // for an unknown name and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // While paused, the time text blinks. Every other state stops the blink and
                    // makes the time view visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action) ) {
                // POSITION_CHANGED carries milliseconds. The seek bar moves only when it exists;
                // the time text is updated either way.
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ( "com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A missing or empty text shows no_track. While the service is stopped and the
                    // title shows something other than no_track, new text is replaced by an empty
                    // title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ( "com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action) ) {
                // Nothing to do; a state change follows.
            }
            else if ( "com.galravik.unitedstatesradio.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if ( errorMessage != null )
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( "com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * The manager passes playlists through its static getLoadedPlaylist slot. The broadcasts only
     * tell which job ended, and the receiver fetches the list from that slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( "com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean autoPlay = false;
                Playlist playlist;
                if (audioService != null) {
                    // autoPlay is set when the service has no list or holds this screen's list. In
                    // either case the new list is handed straight to the service.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio97275.this.playlist))
                        autoPlay = true;
                }
                // A freshly loaded playlist keeps the current repeat and shuffle modes, whatever the
                // saved file held.
                Playlist.RepeatMode repeatMode = (Radio97275.this.playlist != null) ? Radio97275.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Radio97275_PlaylistManager.getLoadedPlaylist();
                if ( playlist != null ) {
                    Radio97275.this.playlist = playlist;
                    Radio97275.this.playlist.repeatMode = repeatMode;
                    Radio97275.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Radio97275.this.playlist);

                    refreshPlaylistView();

                    // The list is saved back right after loading, so the file holds the kept
                    // modes.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(Radio97275.this.playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ( "com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved copy means the arrays are expanded again, which broadcasts
                // PLAYLIST_EXPANDED when done.
                expandPlaylist();
            }
            else if ( "com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same swap as after a load, without saving, because expandPlaylist already asked
                // the manager to save after expanding. The refresh spinner is hidden whether or
                // not a list came back.
                boolean autoPlay = false;
                Playlist playlist;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio97275.this.playlist))
                        autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = (Radio97275.this.playlist != null) ? Radio97275.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Radio97275_PlaylistManager.getLoadedPlaylist();
                if ( playlist != null ) {
                    Radio97275.this.playlist = playlist;
                    Radio97275.this.playlist.repeatMode = repeatMode;
                    Radio97275.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Radio97275.this.playlist);

                    refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(Radio97275.this.playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                hideRefreshAction();
            }
            else if ( "com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if ( "com.galravik.unitedstatesradio.Radio97275.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String stringValue = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if ( stringValue != null ) {
                    // The STATUS extra must name a PlaylistStatus. Only an expansion error needs
                    // handling here, to stop the spinner.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(stringValue);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback in a background thread. It
     * reports whether any record changed, and onPostExecute then redraws the rows. The playlist is
     * read through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio97275 activity;

        @Override
        protected Boolean doInBackground(Void ... param) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean isNetworkAvailable = NetworkState.isAvailable();
                boolean isOnline = NetworkState.isOnline();
                AudioItem currentItem;
                boolean isCurrentPlaylist;
                CacheItem.CacheState state;
                CacheItem qItem;
                boolean isCurrentTrack;
                int index;
                AudioItem audioItem;
                String url;
                int count;

                // With a service, each row is checked in turn. A cached record loses its flag
                // without network or file. A DOWNLOADED record gains the flag or drops to NONE. A
                // QUEUED one downloads when online. PLAYING or STREAMING on a non-current row
                // becomes STOPPED. The current row is then set to STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    count = activity.playlist.size();
                    for (index = 0; index < count; ++index) {
                        // Cancellation is checked once per row, so a cancelled task stops between
                        // rows.
                        if (isCancelled())
                            break;

                        audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;

                        url = audioItem.uri;
                        isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            qItem = activity.audioCacheService.getCacheItem(url);
                            if (qItem.cached) {
                                if (!(isNetworkAvailable && activity.isCachedFileAvailable(qItem.fileName))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (qItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isNetworkAvailable && activity.isCachedFileAvailable(qItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            state = qItem.state;
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.download(audioItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                // A current track that is neither playing nor paused keeps its
                                // state, and the row is not counted as changed.
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service there is no playing track, so only the cached flag and
                    // DOWNLOADED state are reconciled with the files.
                    count = activity.playlist.size();
                    for (index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;

                        audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;

                        url = audioItem.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            qItem = activity.audioCacheService.getCacheItem(url);
                            if (qItem.cached) {
                                if (isNetworkAvailable && activity.isCachedFileAvailable(qItem.fileName))
                                    continue;
                                activity.audioCacheService.setFlag(url, false);
                            }
                            else {
                                if (qItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (isNetworkAvailable && activity.isCachedFileAvailable(qItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                if ( activity.audioCacheService == null )
                    return( changed );
            }

            return ( changed );
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result.booleanValue();

            // A cancelled task does not touch the views, which onStop may already have released.
            if ( isCancelled() )
                return;

            if ( changed ) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    // Private constants

    private static final String PLAYLIST_FILENAME           = "Radio97275_playlist.json";
    /**
     * The url given to the playlist builders in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_NAME               = "Radio97275/radio_playlist_468636_504518_97275";
    /**
     * Dialog ids for showDialog and removeDialog. They share no number space with the permission
     * request codes below.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The three permission codes are passed to requestPermissions and switched on in
     * onRequestPermissionsResult. 50 is the activity-result code for the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Sent to the service as the PLAYER_TYPE extra and written to its playerType before playback
     * commands.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    // Private data members

    private static boolean initialFlag = true;

    int                                     stationId = -1;
    private int                             toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist                        playlist;
    private String                          statusText;
    private AudioService                    audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set and clears both.
     */
    private boolean                         serviceBound = false;
    private boolean                         serviceBinding = false;
    private boolean                         audioCacheBound;
    private AudioCacheService               audioCacheService;
    private CacheSession                    actionHelper;
    private CacheSyncTask                   cacheTask;
    private AudioServiceReceiver            audioServiceReceiver;
    private SetRingtoneReceiver             setRingtoneReceiver;
    private PlaylistManagerReceiver         playlistManagerReceiver;
    private PlayerType                      streamSource = PlayerType.STREAM;
    private LocalBroadcastManager           localBroadcastManager;
    private SeekBar                         seekBar;
    private TextView                        trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView                        timeCurrentView;
    /**
     * -1 means no pending ringtone request. The values survive the trip through the settings
     * screen and the permission dialog, and are cleared when the flow ends.
     */
    private int                             pendingRequestCode = -1;
    private int                             pendingItemId = -1;
    private Toast                           toast = null;
    private int                             displayRotation = -1;

    /**
     * On connect, the UI is refreshed and the time blinks if the service is paused on this list.
     * If the service already holds this playlist, the screen adopts the service's object. If the
     * service has no list or an empty one, it gets this screen's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkController != null )
                    blinkController.start();
            }

            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        // After this assignment the screen and the service share one Playlist
                        // object, so cursor moves made by either are seen by both.
                        playlist = otherPlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(otherPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setResumePending(false);
                }

                // An explicit AutoPlayTrack from the start intent wins over start-up auto-play.
                // Both flags are cleared so a launch plays at most once. As in
                // refreshPlaylistView, it plays only when the service is stopped, or paused on a
                // different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if ( autoPlayOnStart ) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file and this screen's own
     * cache file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97275_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            actionHelper = null;
        }
    };


    /**
     * Each tick flips the time view between visible and invisible, which makes the time blink
     * while paused. blinkVisible tracks the next state to apply.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if ( timeCurrentView != null ) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so posted work runs on the thread that built the activity. The
     * fetch callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    private boolean retainingInstance;

    /**
     * Used for the play, pause and stop icons and the title and time texts when the theme gives no
     * toolbar colour.
     */
    private int                             toolbarTint = 0xDFFFFFFF;
    private int                             activeTint = 0xDFFFFFFF;

    /**
     * Gate the context-menu entries and their actions. With these values only sharing is offered.
     */
    private boolean                         ringtoneAllowed = false;
    private boolean                         notificationAllowed = false;
    private boolean                         alarmAllowed = false;
    private boolean                         shareAllowed = true;
    private boolean                         shareEnabled = true;
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady remembers a spinner request until the menu exists. needRefreshAction
     * decides whether the menu keeps the refresh item.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private boolean blinkVisible = false;

    /**
     * The track-info fields are the dialog's content. They are saved and restored with the
     * instance state so a rotation can reopen the dialog with the same text and scroll.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from the fetch callback visible to other threads without locking.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification, and cleared
     * after the first auto-play attempt made with a bound service.
     */
    private boolean autoPlayOnStart;
    /**
     * -1 means no track was requested through the AutoPlayTrack extra, or the activity was
     * recreated.
     */
    private int autoPlayTrack = -1;

    /**
     * While the service plays, the seek bar and time text are updated every 1000 ms. The runnable
     * reposts itself on the seek bar, or on the time view when there is no seek bar, and the loop
     * ends on its own once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
          if ( audioService != null ) {
              if ( seekBar != null ) {
                  int milliseconds = audioService.getPosition();
                  if (milliseconds != -1) {
                      seekBar.setProgress(milliseconds);
                      setTimeText(TimeFormatter.format(milliseconds));
                  }
                  else {
                      seekBar.setProgress(milliseconds);
                      setTimeText("0:00");
                  }

                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressUpdater, 1000);
                  }
              }
              else {
                  int milliseconds = audioService.getPosition();
                  if (milliseconds != -1)
                      setTimeText(TimeFormatter.format(milliseconds));
                  else
                      setTimeText("0:00");

                  if (audioService.isPlaying())
                      timeCurrentView.postDelayed(progressUpdater, 1000);
              }
          }
      }
    };
}
