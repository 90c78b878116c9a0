/*
 * Each track gets a new MediaPlayer: play() sets its source and calls prepareAsync, and onPrepared
 * starts it through resume(). Every state change goes through setState, which mirrors the state
 * onto the playlist, broadcasts it, runs the once-a-second position broadcasts only while Playing,
 * and shows or removes the foreground notification. A track that ends moves the playlist on; when
 * it does not move, the service stops. The static instance lets playlist managers swap or drop the
 * held playlist, but only while the service is stopped. A playlist has to be set before play
 * actions do anything.
 */
package com.galravik.unitedstatesradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer, bound by the station screens and started with the
 * play, pause, stop, previous and next actions. It stays in the foreground while it plays, with a
 * notification that opens the playing station, and tells the screens what it does through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared starts the player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.galravik.unitedstatesradio.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The interval between position broadcasts, so a playing track reports its position once per
     * second.
     */
    private static final int POSITION_UPDATE_MILLISECS = 1000;

    /** The running service, for the playlist managers' static notifications. */
    private static AudioService instance;

    /** Player type the station screens hand over with their playlist. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * A new service starts out Stopped, so playlist managers may replace its playlist at once.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set by play() and cleared by stop(); a paused track is only resumed, and its title only
     * shown, while this is true.
     */
    private boolean trackLoaded;
    /** True while a paused track is to be resumed rather than restarted. */
    private boolean resumePending;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler();

    /**
     * Posts itself again after each broadcast for as long as the state is Playing; setState
     * removes pending posts first, so only one chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_UPDATE_MILLISECS);
            }
        }
    };

    /** A playlist manager loaded a station's playlist file. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Reads the static field once, so the checks and the assignment use the same service.
        AudioService service = instance;
        // A stopped service holding the same station's playlist takes the fresh copy.
        if ((service != null) && (loaded != null) && service.isStopped()
                && loaded.isSamePlaylist(service.playlist)) {
            service.playlist = loaded;
        }
    }

    /** A playlist manager expanded a station's playlist; the service's copy of it is now out of date. */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        // A stopped service lets go of the old list, so the station hands it the expanded one.
        if ((service != null) && (expanded != null) && service.isStopped()
                && expanded.isSamePlaylist(service.playlist)) {
            // With no playlist, play actions are ignored until a station calls setPlaylist again.
            service.playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only if it still points at this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (intent != null) {
            // Keeps the earlier player type when the intent carries none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Index -1 means "the current track". For example, paused on track 2, PLAY with index
            // 2 or -1 resumes it, while PLAY with index 3 goes to play(3) and starts a new player.
            if ((state == PlaybackState.Paused) && trackLoaded && (playlist != null)
                    && ((index == -1) || playlist.isCurrentIndex(index))) {
                resume();
            }
            else if (playlist != null) {
                // A negative current index starts playback from the first track.
                play((index == -1) ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // next and previous tell whether the selection moved; with no playlist, nothing moves.
            boolean moved = (playlist != null) && (ACTION_NEXT.equals(action)
                ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous());
            // While stopped only the selection moves.
            if (moved && !isStopped()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player first means its callbacks can no longer reach a destroyed service.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves the player, the state and the selection unchanged.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Releasing the old player before making a new one means only one track ever plays.
        releasePlayer();
        currentItem = item;
        trackLoaded = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks are looked up relative to the playlist's folder; for example,
                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(((folder == null) || folder.isEmpty())
                    ? item.uri : (folder + "/" + item.uri));
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
                // The platform lets the caller close the descriptor once setDataSource has
                // returned.
                descriptor.close();
            }
            else {
                mediaPlayer.setDataSource(item.uri);
            }
            // The Preparing state and the new track are broadcast before buffering starts, so
            // screens update while the stream loads.
            setState(PlaybackState.Preparing);
            broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
            broadcastNowPlayingText();
            mediaPlayer.prepareAsync();
        }
        catch (IOException | IllegalStateException e) {
            // Any failure to open or set the source stops playback and reports the error, falling
            // back to a stock message when the exception has none.
            fail(e.getMessage());
        }
    }

    /**
     * Needs a live player: it is called from onPrepared, or for a paused track that is still
     * loaded.
     */
    private void resume() {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing this makes the next PLAY start the track again instead of resuming it.
        trackLoaded = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void fail(String message) {
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", (message != null) ? message
            : getString(R.string.error_playing_track));
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Ignores callbacks from a player that play() has already replaced.
        if (player == mediaPlayer) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Whether the playlist advances after the last track depends on Playlist.next; when it
        // does not, playback stops.
        if ((player == mediaPlayer) && (playlist != null)
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        }
        else if (player == mediaPlayer) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(getString(R.string.error_playing_track));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Screens that read the playlist see the same state as the service.
            playlist.state = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        // Stopped removes the notification; every other state posts it again with the current
        // title and state name.
        if ((newState == PlaybackState.Stopped)) {
            stopForeground(true);
        }
        else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The notification opens the playing station, which knows it was opened from here. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        // The playlist id is the station screen's class name.
        open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the station screen when it is already on top instead of stacking
        // another copy.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The content text is the state's name, such as "Paused".
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getNowPlayingText())
            .setContentText(state.name())
            .setContentIntent(contentIntent)
            .setOngoing(state == PlaybackState.Playing)
            .build();
    }

    /**
     * Screens build their start intents with these action strings, and onStartCommand compares
     * against the same constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // Does not touch the current player; the new list is used from the next play or track
        // change.
        playlist = newPlaylist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored while no playlist is set.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumePending(boolean pending) {
        resumePending = pending;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Title of the loaded track, or "" when none is loaded. */
    public String getNowPlayingText() {
        // An item with a null title also gives "".
        return (trackLoaded && (currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.type.isLiveStream();
    }

    /** Seconds into the track, or -1 when no track is playing or paused. */
    public int getPosition() {
        // Preparing and Stopped also give -1, even when a player exists.
        if ((mediaPlayer == null) || ((state != PlaybackState.Playing) && (state != PlaybackState.Paused))) {
            return -1;
        }
        // MediaPlayer counts milliseconds; for example, 61500 ms gives 61 seconds.
        return mediaPlayer.getCurrentPosition() / 1000;
    }

    /** Goes back to the start of the loaded track. */
    public void resetPosition() {
        // Ignored while Preparing or Stopped.
        if ((mediaPlayer != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
            mediaPlayer.seekTo(0);
        }
    }
}
