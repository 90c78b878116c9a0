/*
 * Runs a radio station screen. It lists the station's tracks, binds to AudioService for playback
 * and AudioCacheService for downloads, and turns button, menu and context-menu choices into
 * intents for those services. The playlist is either built straight from resource arrays or loaded
 * and expanded by Radio97273_PlaylistManager, whose results arrive as local broadcasts, go to the
 * adapter and are synced with the service's own playlist. Service broadcasts and a one-second
 * progress runnable keep the controls, title and time text current. Bindings and receivers live
 * from onStart to onStop, so every callback must tolerate null services, playlist and views.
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

public class Radio97273
    extends AndromoActivity 
    implements         View.OnClickListener, 
                        PlaylistAdapter.ItemClickListener, 
                        PlaylistAdapter.ContextMenuListener
{
 // ======================================================================
 // Fields
 // ======================================================================
 private static boolean         enabled           = true; 
 /**
  * Shared by every instance of the activity; isParentReachable asks it whether the "material"
  * theme is enabled.
  */
 private static AndromoActivity.MaterialChecker
                                materialChecker   = new AndromoActivity.MaterialChecker();
 /**
  * Set by onToolbarSwatchReady only when a specific color was requested, and used there as the
  * background of the music controls layout.
  */
 private        int             toolbarColor;
 /**
  * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
  * recreation, and AudioServiceReceiver compares it with the no_track string to decide whether to
  * blank the title.
  */
 private        String          statusText;
 /**
  * Taken from the binder in onServiceConnected. onServiceDisconnected does not clear it, so it can
  * stay non-null while serviceBound is false; onDestroy sets it to null.
  */
 private        AudioService    audioService;
 private        AudioServiceReceiver
                                audioServiceReceiver;
 /**
  * Tracks the cache service connection; it is set and cleared by cacheConnection, while
  * audioCacheService itself is the value callers test before using the cache directly.
  */
 private        boolean         cacheBound;
 private        AudioCacheService
                                audioCacheService;
 private        SetRingtoneReceiver
                                setRingtoneReceiver;
 private        PlaylistManagerReceiver
                                playlistManagerReceiver;
 private        LocalBroadcastManager
                                localBroadcastManager;
 /**
  * Cancelled and cleared in onStop, so a task never outlives the started state of the activity.
  */
 private        TrackCacheTask  trackCacheTask;
 /**
  * Inflated content of dialog 2. onPrepareDialog fills its sections, and onSaveInstanceState reads
  * its scroll position; it is replaced each time dialog 2 is created again.
  */
 private        View            trackInfoView;
                /**
                 * Vertical scroll of the track info dialog. It is reset to 0 for every newly
                 * fetched item, saved only while the dialog is showing, and applied by a posted
                 * scrollTo in onPrepareDialog.
                 */
                int             trackInfoScrollY;
                /**
                 * Text shown in dialog 2. These are filled by setTrackInfo or by the tag listener,
                 * saved and restored across recreation, and a null or empty value hides that
                 * section with its heading and divider line.
                 */
                String          trackInfoTitle,
                                trackInfoAlbum,
                                trackInfoArtist,
                                trackInfoYear,
                                trackInfoShoutcast,
                                trackInfoDescription;
                /**
                 * Item whose info is being fetched, or null when no fetch is pending. It is
                 * parceled on save so onCreate can tell a fetch was in progress and load the
                 * playlist with a zero max age.
                 */
                AudioItem       gettingTrackInfo;
                /**
                 * The fetch currently running behind the progress dialog; cancelling dialog 3 or
                 * destroying the activity cancels it with interruption allowed.
                 */
                TrackInfoTask   trackInfoTask;
 /**
  * Uri of the last stream whose status page gave StreamMetadata.empty(). isNewHtml compares
  * against it so that page is not requested again; it is kept across recreation.
  */
 volatile       String          lastBadHtml;
 /**
  * playlistExpandable says the track arrays must go through the playlist manager; autoPlayPending
  * asks for track 0 to start once the service and playlist are both ready; configChanging is set
  * while a configuration change retains state and cleared in onPause.
  */
 private        boolean         playlistExpandable,
                                autoPlayPending,
                                configChanging;
 /**
  * Set in onCreate and assumed non-null by playTrack, the click handlers and the receivers, which
  * call getAdapter on it without a check.
  */
 protected      RecyclerView    recyclerView;
 protected      LinearLayoutManager
                                layoutManager;
 /**
  * Menu item whose expanded action view shows the refresh progress. It is null until
  * onCreateOptionsMenu runs, and stays null when the refresh action is not needed.
  */
 private        MenuItem        refreshItem;
 /**
  * startProgressWhenReady records a progress request made before the menu existed, so
  * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item stays in
  * the menu at all.
  */
 private        boolean         startProgressWhenReady,
                                needRefreshAction;
                /**
                 * True while dialog 2 is open. Its OK button and cancel listener clear it, and
                 * onPrepareDialog fills the dialog only while it is true.
                 */
                boolean         showingTrackInfo;
 /**
  * The activity's playlist. When the bound service already holds the same station's playlist, this
  * field is pointed at the service's instance so both share the current index and state.
  */
 private        Playlist        playlist;
 private        CacheSession    cacheSession;
 /**
  * Looked up lazily and cleared in onStop. When it is null, progressRunnable posts itself on the
  * time view instead.
  */
 private        SeekBar         seekBar;
 private        TextView        timeCurrentView,
                                trackTitleView;
 private        ImageButton     playButton,
                                pauseButton,
                                stopButton;
                /**
                 * -1 until onCreate asks StationInfo for the default id; both share paths use it
                 * to name the station when there is no track text.
                 */
                int             stationId                 = -1;
 /**
  * The sound type waiting on a permission answer (1 ringtone, 2 notification, 3 alarm, the same
  * values used as the storage permission request code) and the track index it applies to; -1 in
  * both means nothing is pending.
  */
 private        int             pendingRequestCode        = -1,
                                pendingItemIndex          = -1;
 /**
  * Read from PodcastPreferences in onStart; the play and bind intents here carry the value 3
  * directly rather than this field.
  */
 private        PlayerType      playerType                = PlayerType.STREAM;
 /**
  * Created once and reused by showToast, so a quick run of mode toggles replaces the message on
  * screen instead of queueing several toasts.
  */
 private        Toast           toast                     = null;
 /**
  * Starting colors for the controls; applyToolbarColor replaces textColor from the toolbar theme
  * or the swatch, then derives accentColor from it.
  */
 private        int             textColor                 = 0xdfffffff,
                                accentColor               = 0xdfffffff;
 /**
  * serviceBinding is set as soon as bindService is called, so onStart and playTrack do not bind
  * twice before the connection callback arrives; onStop clears both after unbinding.
  */
 private        boolean         serviceBound              = false,
                                serviceBinding            = false;
 /**
  * Context menu entries are added only for the enabled actions. With these values only the share
  * entry is offered, and the ringtone entry also needs a phone radio.
  */
 private        boolean         ringtoneEnabled           = false,
                                notificationEnabled       = false,
                                alarmEnabled              = false,
                                shareEnabled              = true,
                                showShare                 = true;
 /**
  * Visibility the blink runnable applies next; it flips on every run.
  */
 private        boolean         blinkState                = false;
 /**
  * Created when the activity is constructed, so runnables posted to it run on that thread's
  * looper; dialog work from the info listeners goes through it.
  */
 private final  Handler         handler                   = new Handler();
 private        int             displayRotation           = -1;
 /**
  * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed at most
  * once, by onServiceConnected or updateAdapter, whichever finds both the playlist and the service
  * first.
  */
 private        int             autoPlayTrack             = -1;
 /**
  * Connection to AudioService. On connect it refreshes the controls, reconciles the playlists of
  * the activity and the service, and starts any pending auto-play.
  */
 private        ServiceConnection serviceConnection = new ServiceConnection() 
                                                            {
                                                                @Override
                                                                public final void onServiceConnected(
                                                                    ComponentName name, IBinder service) 
                                                                {
                                                                    // The binder carries a reference to the service
                                                                    // instance; later steps check audioService for null
                                                                    // before using it.
                                                                    audioService    = (AudioService) ((ServiceBinder) service).serviceRef.get();
                                                                    serviceBound    = true;
                                                                    // Runs before the playlists are reconciled; it
                                                                    // changes the controls only if the service is
                                                                    // already playing this station's playlist.
                                                                    updateUi();
 
                                                                    // A paused session of this playlist is shown by
                                                                    // blinking the time display, the same as the Paused
                                                                    // broadcast does in AudioServiceReceiver.
                                                                    if ( (audioService != null) &&
                                                                         isPlayingThisPlaylist() &&
                                                                         (audioService.getState() == AudioService.PlaybackState.Paused) )
                                                                    {
                                                                        startBlinking();
                                                                    }
                                                                                                                     
                                                                    if (   (playlist != null)
                                                                        && (audioService != null) )
                                                                    {
                                                                             /*
                                                                              * Get the playlist currently loaded in the AudioService
                                                                              * and use it if it is the same as this activity's playlist,
                                                                              * otherwise give the service this activity's playlist.
                                                                              */
                                                                        Playlist sPlaylist = audioService.getPlaylist();
                                                                        // A non-empty service playlist for a different
                                                                        // station is left in place here; only a missing or
                                                                        // empty service playlist is replaced by this
                                                                        // activity's playlist.
                                                                        if (   (sPlaylist != null) 
                                                                            && (sPlaylist.size() != 0) )
                                                                        {
                                                                            // Adopting the service's instance keeps its current
                                                                            // index and playback state, and the adapter is
                                                                            // repointed so the now-playing row matches the
                                                                            // service.
                                                                            if (playlist.isSamePlaylist(sPlaylist)) {
                                                                                playlist = sPlaylist;
                                                                                // Matches the player type value 3 that every play
                                                                                // intent here carries.
                                                                                audioService.playerType = 3;
                                                                                audioService.setResumePending(false);
                                                                                PlaylistAdapter a = 
                                                                                    (PlaylistAdapter) recyclerView.getAdapter();
                                                                                // The adapter may not exist yet when the playlist is
                                                                                // still being loaded by the playlist manager.
                                                                                if (a != null) {
                                                                                    a.setPlaylist(sPlaylist);
                                                                                }
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            audioService.setPlaylist(playlist);
                                                                            audioService.playerType = 3;
                                                                            audioService.setResumePending(false);
                                                                        }
                                                                        
                                                                        // An explicit AutoPlayTrack from the launching
                                                                        // intent wins over the generic auto-play of track 0.
                                                                        // The return keeps both from firing, and both are
                                                                        // cleared so a later reconnect does not start
                                                                        // playback again. As in updateAdapter, playback
                                                                        // starts only when the service is stopped, or is
                                                                        // paused on a different playlist.
                                                                        boolean  mayPlay = audioService.isStopped() ||
                                                                                           (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                                                                        if (autoPlayTrack >= 0) {
                                                                            if (mayPlay)
                                                                                playTrack(autoPlayTrack);
                                                                            autoPlayTrack = -1;
                                                                            autoPlayPending = false;
                                                                            return;
                                                                        }
                                                                        if (autoPlayPending) {
                                                                            if (mayPlay)
                                                                                playTrack(0);
                                                                            autoPlayPending = false;
                                                                        }
                                                                    }
                                                                }
 
                                                                @Override
                                                                public final void onServiceDisconnected(
                                                                                ComponentName name) 
                                                                {
                                                                    // Only the flag is cleared; audioService keeps its
                                                                    // last reference, and the next playTrack rebinds
                                                                    // because serviceBound is false.
                                                                    serviceBound = false;
                                                                }
                                                            };
 /**
  * Connection to AudioCacheService. On connect, selectCache runs before mergeAndDelete receives
  * the station-specific cache file name.
  */
 private        ServiceConnection cacheConnection = new ServiceConnection() 
                                                            {
                                                                @Override
                                                                public final void onServiceConnected(
                                                                    ComponentName name, IBinder service) {
                                                                    audioCacheService     = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                                                                    cacheBound            = true;
                                                                    audioCacheService.selectCache("audio_cache.dat");
                                                                    audioCacheService.mergeAndDelete("Radio97273_cache.dat");
                                                                }

                                                                @Override
                                                                public final void onServiceDisconnected(
                                                                    ComponentName name) {
                                                                    cacheBound   = false;
                                                                    // The cache session belongs to the connection, so it
                                                                    // is dropped when the cache service goes away.
                                                                    cacheSession = null;
                                                                }
                                                            };
 /**
  * BlinkController runs this runnable; each run flips the time view, so two runs make one on-off
  * blink. stopBlinking forces the view visible again.
  */
 private        BlinkController blinkController = new BlinkController(new Runnable()
                                                            {
                                                                @Override
                                                                public final void run()
                                                                {
                                                                    /*
                                                                     * Toggles the time display to make it blink.
                                                                     */
                                                                    if (timeCurrentView != null) {
                                                                        // When blinkState is true the view is shown,
                                                                        // otherwise hidden, and the flag then flips for the
                                                                        // next run.
                                                                        if (blinkState)
                                                                            timeCurrentView.setVisibility(View.VISIBLE);
                                                                        else
                                                                            timeCurrentView.setVisibility(View.INVISIBLE);
                                                                        blinkState = !blinkState;
                                                                    }
                                                                }
                                                            });
 /**
  * Self-reposting progress update. Each run reads the service position, shows it, and posts itself
  * again one second later only while the service is playing, so the chain ends on its own when
  * playback stops. It posts on the seek bar when there is one, otherwise on the time view.
  */
 private        Runnable        progressRunnable = new Runnable()
                                                             {
                                                                 @Override
                                                                 public final void run() 
                                                                 {
                                                                     if (audioService != null) {
                                                                         if (seekBar != null)
                                                                         {
                                                                             int position = audioService.getPosition();
                                                                             // A position of -1 means no position is known, and
                                                                             // the time is shown as 0:00 instead of a formatted
                                                                             // value.
                                                                             if (position != -1) {
                                                                                 seekBar.setProgress(position);
                                                                                 setTimeText(TimeFormatter.format(position));
                                                                             }
                                                                             else {
                                                                                 seekBar.setProgress(position);
                                                                                 setTimeText("0:00");
                                                                             }
 
                                                                             // Reposting only while playing is what ends the
                                                                             // chain; updateUi and onStop remove pending posts so
                                                                             // two chains never run together.
                                                                             if (audioService.isPlaying()) {
                                                                                 seekBar.postDelayed(progressRunnable, 1000L);
                                                                             }
                                                                         }
                                                                         else
                                                                         {
                                                                             // Without a seek bar only the time text is updated,
                                                                             // and the next run is posted on the time view.
                                                                             int position = audioService.getPosition();
                                                                             if (position != -1) {
                                                                                 setTimeText(TimeFormatter.format(position));
                                                                             }
                                                                             else {
                                                                                 setTimeText("0:00");
                                                                             }
                                        
                                                                             if (audioService.isPlaying())                            
                                                                                 timeCurrentView.postDelayed(
                                                                                     progressRunnable, 1000L);                            
                                                                         }
                                                                     }
                                                                 }
                                                             };
 
 // ======================================================================
 // Creates a string describing the specified audio item, using track, 
 // album, artist and year info in the item if available, otherwise 
 // uses the item's uri.
 // ======================================================================
 private String describeItem(AudioItem track) 
 {
     // Builds the share text from the track's metadata. For example, title "Song", album "Hits",
     // artist "Band" and no year give "Song (Hits, Band)", with the shareable uri appended after a
     // space when there is one; the result is wrapped in the listening_to string.
     String trackStr = "";
  
     if (track != null)
     {
         String title = track.title, 
                album = track.album,
                artist = track.artist,
                year = track.year;
         // A title is required for the metadata form; without one the uri alone is used, and it is
         // not checked for being shareable.
         if (title != null && title.length() > 0)
         {
             boolean hasAlbum = (album != null) && (album.length() > 0),
                     hasArtist = (artist != null) && (artist.length() > 0),
                     hasYear = (year != null) && (year.length() > 0);
             trackStr = title;
             // Parentheses appear only when at least one of album, artist or year is non-empty,
             // and the first present part is written without a leading comma.
             if (hasAlbum || hasArtist || hasYear)
             {
                 trackStr += " (";
                 if (hasAlbum) 
                 {
                     trackStr += album;
                     if (hasArtist) {
                         trackStr += ", " + artist;
                     }
                     if (hasYear) {
                         trackStr += ", " + year;
                     }
                 }
                 else if (hasArtist) 
                 {
                     trackStr += artist;
                     if (hasYear) {
                         trackStr += ", " + year;
                     }
                 }
                 else if (hasYear) {
                     trackStr += year;
                 }
                 trackStr += ")";
             }
             
             // The uri is appended only when the item says it is shareable, so local tracks share
             // just their description.
             if (track.hasShareableUri())
             {                    
                 if (trackStr.length() > 0)
                     trackStr +=  " ";
                 trackStr    +=  track.uri;
             }
         }
         else
         {
             // Without a title the raw uri is the whole track part; a null or empty uri leaves the
             // text empty, and the method then returns "".
             String uri = track.uri;
             if (uri != null && uri.length() > 0)
                 trackStr = track.uri;
         }
     }
 
     // The text is wrapped in the listening_to string, or left empty when the track part is empty.
     if (trackStr.length() == 0) {
         return "";
     }
     String result = getString(R.string.listening_to, trackStr);
     return result;
 }
 // ======================================================================
 // Sets a ringtone, notification or alarm sound from a track, asking for
 // storage permission first if necessary.
 // ======================================================================
 private void applySoundSetting(int type, int index) 
 {
     // The type and index are saved before the permission check, because the permission dialog and
     // the system callbacks come back later with only the request code and need the pending item.
     // The type values 1, 2 and 3 double as the permission request code.
     pendingRequestCode = type;
     pendingItemIndex    = index;
     
     if (ContextCompat.checkSelfPermission(this, Manifest.permission.
           WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
     {
         // When the user has declined before, a confirm dialog explains the need first; OK
         // requests the permission with the saved code, while Cancel, back or any other button
         // clears the pending item.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
         {
                             /*
                              * Explain to the user then request the permission
                              * if the user approves.
                              */
             showConfirmDialog(getString(R.string.file_save_permission_request), 
                     new DialogInterface.OnClickListener() 
                     {
                         @Override
                         public final void onClick(DialogInterface dialog, int which) 
                         {
                             switch (which) 
                             {
                                 case DialogInterface.BUTTON_POSITIVE:
                                     ActivityCompat.requestPermissions(
                                                 Radio97273.this,
                                                 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                 pendingRequestCode);
                                     return;
                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default:
                                     pendingRequestCode = -1;
                                     pendingItemIndex = -1;
                                     return;
                             }
                         }                    
                     }, 
                     new DialogInterface.OnCancelListener() 
                     {
                         @Override
                         public final void onCancel(DialogInterface dialogInterface) 
                         {
                             pendingRequestCode = -1;
                             pendingItemIndex = -1;
                         }                    
                     });
             return;
         }
         // Direct request. The pending item stays set until onRequestPermissionsResult handles the
         // answer and clears it.
         ActivityCompat.requestPermissions(this,
                 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                 type);
         return;
     }

     // Permission is already granted, so the sound is set now and the pending item is cleared
     // right after.
     switch (type)
     {
         case 1:
             setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
             break;
         case 2:
             setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
             break;
         case 3:
             setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
             break;
         default:
             break;
     }
     
                         /* 
                          * Clear the saved item.
                          */
     pendingRequestCode = -1;
     pendingItemIndex = -1;
 }
 // ======================================================================
 // Loads a playlist if it has expired or is missing
 // ======================================================================
 private void loadPlaylist(long maxAge) 
 {
     // Asks the playlist manager to load the saved playlist file if it is newer than maxAge
     // milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     // and the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     // onCreate passes 0 while track info is showing and 86400000 (24 hours) otherwise.
     Intent intent = new Intent(
                    "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.action.LOAD",
                    null, this, Radio97273_PlaylistManager.class);
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
             "Radio97273_playlist.json");
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
     startService(intent);
 }
 // ======================================================================
 // Ends the track info fetch: no task and no pending item remain.
 // ======================================================================
 void resetTrackInfo()
 {
     trackInfoTask    = null;
     gettingTrackInfo = null;
 }
 // ======================================================================
 // Shows refreshed track info from its top.
 // ======================================================================
 void refreshTrackInfo()
 {
     trackInfoScrollY = 0;
 }
 // ======================================================================
 // Removes the track info dialog, so the next show builds it anew.
 // ======================================================================
 void dismissTrackInfoDialogs()
 {
     removeDialog(2);
 }
 // ======================================================================
 // Shows the track info dialog for the specified item and metadata
 // ======================================================================
 void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
 {
     // The fetch state is cleared at once; the dialog work is posted to the handler, so it runs on
     // the handler's looper whichever thread called this.
     trackInfoTask    = null;
     gettingTrackInfo = null;
     if (handler != null)
     {
         handler.post(new Runnable() 
         {
             @Override
             public final void run() 
             {
                 // The progress dialog is removed first, the fields filled and the scroll reset,
                 // and showingTrackInfo is set before showDialog because onPrepareDialog fills
                 // dialog 2 only while that flag is true.
                 removeDialog(3);
                 setTrackInfo(track, metadata);
                 trackInfoScrollY = 0;
                 showingTrackInfo = true;
                 showDialog(2);
                 isNewHtml(track.uri);
             }
         });
     }
 }
 // ======================================================================
 // Sets the shuffle mode and saves it in the preferences
 // ======================================================================
 private void setShuffleMode(Playlist.ShuffleMode mode, String message)
 {
     // The activity's and the service's playlists may be different instances, so both are updated,
     // and the mode is saved by enum name for getShuffleMode to parse with valueOf.
     if (playlist != null) {
         playlist.shuffleMode = mode;
     }
     Playlist sPlaylist;
     if (audioService != null) {
         sPlaylist = audioService.getPlaylist();
     }
     else {
         sPlaylist = null;
     }
     if (sPlaylist != null) {
         sPlaylist.shuffleMode = mode;
     }
     SharedPreferences prefs = getPrefs();
     if (prefs != null)
     {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
             editor.putString("PLAYLIST_MODE", mode.name());
             // commit writes synchronously, so the new mode is stored before getShuffleMode can
             // read it again.
             editor.commit();
         }
     }
     if (message != null && message.length() > 0) {
         showToast(message);
     }
 }
 // ======================================================================
 // Sets the repeat mode and saves it in the preferences
 // ======================================================================
 private void setRepeatMode(Playlist.RepeatMode mode, String message)
 {
     // The service receives the mode through its setter, while the activity's playlist field is
     // set directly; the mode is saved by enum name under REPEAT_MODE.
     if (audioService != null) {
         audioService.setRepeatMode(mode);
     }
     if (playlist != null) {
         playlist.repeatMode = mode;
     }
     SharedPreferences prefs = getPrefs();
     if (prefs != null)
     {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
             editor.putString("REPEAT_MODE", mode.name());
             editor.commit();
         }
     }
     if (message != null && message.length() > 0) {
         showToast(message);
     }
 }
 // ======================================================================
 // Fills the track info fields from an item and its stream metadata
 // ======================================================================
 private void setTrackInfo(AudioItem track, StreamMetadata metadata)
 {
     String shoutcast;
     // StreamMetadata.empty() is compared by reference and marks a status page that could not be
     // read, so such metadata is treated like no metadata at all.
     if (metadata != null && metadata != StreamMetadata.empty())
     {
         String separator = System.getProperty("line.separator");
         // With a song title from the stream, the heading becomes the track title, a blank line,
         // then the song; for example "Station One", blank line, "Artist - Tune". Otherwise it is
         // the track title alone.
         trackInfoTitle = metadata.getSongTitle().length() > 0 
                 ? track.title + separator + separator + metadata.getSongTitle() 
                 : track.title;
         // Builds one line each for online or offline status, current and unique listeners, peak
         // listeners, maximum listeners and bitrate, joined by the platform line separator.
         shoutcast = new StringBuilder()
                 .append(getString(metadata.status != 0
                         ? R.string.metadata_status_online
                         : R.string.metadata_status_offline)).append(separator)
                 .append(getString(R.string.metadata_current_listeners,
                         Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                 .append(separator)
                 .append(getString(R.string.metadata_peak_listeners,
                         Integer.valueOf(metadata.peakListeners))).append(separator)
                 .append(getString(R.string.metadata_max_listeners,
                         Integer.valueOf(metadata.maxListeners))).append(separator)
                 .append(getString(R.string.metadata_bitrate,
                         Integer.valueOf(metadata.bitrate))).toString();
     }
     else
     {
         trackInfoTitle = track.title;
         shoutcast = "";
     }
     trackInfoShoutcast   = shoutcast;
     // Artist, album and year are blanked so tag values from a previously shown item do not appear
     // for a stream.
     trackInfoArtist      = "";
     trackInfoAlbum       = "";
     trackInfoYear        = "";
     trackInfoDescription = track.description;
 }
 // ======================================================================
 // Shows a dialog with positive and negative buttons
 // ======================================================================
 private void showConfirmDialog(String message, 
                                DialogInterface.OnClickListener listener, 
                                DialogInterface.OnCancelListener cancelListener)
 {
     // One listener serves both buttons and tells them apart by the button argument; the cancel
     // listener covers dismissal by back or outside touch, when no button is pressed.
     new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
 }
 // ======================================================================
 // Updates the music controls in the ui as a group  
 // ======================================================================
 private void updateControls(boolean playing)
 {
     // The pause button replaces the play button only when the service is playing this activity's
     // playlist; while another station's playlist plays, play stays visible. Both buttons are
     // looked up lazily in case the controls were inflated late.
     boolean pausing = playing && isPlayingThisPlaylist();
     if (playButton == null)
     {
         playButton  = (ImageButton) findViewById(R.id.play);
     }
     if (playButton != null)
     {
         if (pausing)
             playButton.setVisibility(View.GONE);
         else
             playButton.setVisibility(View.VISIBLE);
     }
     if (pauseButton == null)
     {
         pauseButton = (ImageButton) findViewById(R.id.pause);
     }
     if (pauseButton != null)
     {
         if (pausing)
             pauseButton.setVisibility(View.VISIBLE);
         else
             pauseButton.setVisibility(View.GONE);
     }
 }
 // ======================================================================
 // Tells whether the cached file for the specified path exists
 // ======================================================================
 private boolean isFileCached(String path)
 {
     // Resolves the cache key to a file path through the cache service and checks the file on
     // disk; it is false when the cache service is not bound or the path is null or empty.
     return (audioCacheService != null) && (path != null) && (path.length() > 0) 
             && new File(audioCacheService.getItemPath(path)).exists();
 }
 private boolean isNewHtml(String html)
 {
     // True for any non-null uri while lastBadHtml is null, and false only for the uri whose
     // status page last came back empty.
     return (html != null) && !html.equals(lastBadHtml);
 }
 // ======================================================================
 // Asks the user to allow the app to write system settings
 // ======================================================================
 private void requestWriteSettings(int type, int index)
 {
     // Saves the pending item, then asks the user to open the system screen that grants
     // write-settings access. OK starts that screen with request code 50, which onActivityResult
     // uses to resume the sound setting; Cancel or dismissal clears the pending item.
     pendingRequestCode = type;
     pendingItemIndex   = index;
     showConfirmDialog(getString(R.string.write_settings_permission_request),
             new DialogInterface.OnClickListener() 
             {
                 @Override
                 public final void onClick(DialogInterface dialog, int which) 
                 {
                     switch (which) 
                     {
                         case DialogInterface.BUTTON_POSITIVE:
                         {
                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                             intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                             startActivityForResult(intent, 50);
                             return;
                         }
                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                             pendingRequestCode = -1;
                             pendingItemIndex = -1;
                             return;
                     }
                 }
             },
             new DialogInterface.OnCancelListener() 
             {
                 @Override
                 public final void onCancel(DialogInterface dialogInterface) 
                 {
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                 }
             });
 }
 // ======================================================================
 // Gives the audio service the specified playlist, keeping the current
 // track of the service's playlist if it is the same playlist.
 // ======================================================================
 private void syncServicePlaylist(Playlist newPlaylist)
 {
     // Hands newPlaylist to the service while keeping the service's current track. If the service
     // holds a different station's playlist it is left alone. Otherwise the index comes from the
     // service's playlist when its item there matches the service's current item, or else from
     // finding the now-playing item in newPlaylist by equality and then by uri. For example, a
     // service playlist at index 4 whose item matches the current item gives newPlaylist index 4.
     if (audioService != null && newPlaylist != null)
     {
         Playlist local = audioService.getPlaylist();
         if (local != null)
         {
             Playlist.checkInitialized();
             // When the service already holds this activity's very instance, no index needs
             // carrying over and only the state is copied.
             if (!local.isIdentical(playlist))
             {
                 if (!local.isSamePlaylist(newPlaylist)) {
                     return;
                 }
                 int index = local.getCurrentIndex();
                 if (   (index == -1) 
                     || !AudioItem.isSame(local.getItem(index), audioService.getCurrentItem()) )
                 {
                     AudioItem nowPlaying = audioService.getCurrentItem();
                     if (nowPlaying != null)
                     {
                         index = newPlaylist.indexOf(nowPlaying);
                         if (index == -1) {
                             index = newPlaylist.indexOfUri(nowPlaying.uri);
                         }
                     }
                     else {
                         index = -1;
                     }
                 }
                 // An index of -1, or one past the end of the new playlist, leaves the new
                 // playlist's current index unchanged.
                 if (newPlaylist.isValidIndex(index)) {
                     newPlaylist.setCurrentIndex(index);
                 }
             }
             // The service's playback state is copied so the new playlist reports the same state
             // as the old one for adapter drawing and saving.
             newPlaylist.state = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
     }
 }
 // ======================================================================
 // Shows a short message, reusing the same toast
 // ======================================================================
 private void showToast(String message)
 {
     // Empty or null messages are ignored; setText on the reused toast replaces any message that
     // is still showing.
     if (message != null && message.length() > 0)
     {
         if (toast == null) {
             toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
             toast.setText(message);
             toast.show();
         }
     }
 }
 // ======================================================================
 // Applies a color to the music controls; -1 uses the toolbar theme's
 // color.
 // ======================================================================
 private void applyToolbarColor(int color)
 {
     // A color of -1 means derive the text color from the toolbar theme; if no toolbar theme is
     // set, textColor keeps its previous value. The accent color is then taken from the theme with
     // textColor as fallback.
     if (color == -1)
     {
         int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
             color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, theme));
             textColor = color;
         }
     }
     else {
         textColor = color;
     }
     accentColor = textColor;
     int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
     if (theme != 0) {
         accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, theme), textColor);
     }
     ImageView playView = (ImageView) findViewById(R.id.play);
     if (playView != null) {
         // SRC_IN keeps each icon's shape and replaces its color, so icons of any original color
         // take the text color.
         playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
     }
     ImageView pauseView = (ImageView) findViewById(R.id.pause);
     if (pauseView != null) {
         pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
     }
     TextView titleView = (TextView) findViewById(R.id.track_title);
     if (titleView != null) {
         titleView.setTextColor(textColor);
     }
     TextView timeView = (TextView) findViewById(R.id.time_current);
     if (timeView != null) {
         timeView.setTextColor(textColor);
     }
     ImageView stopView = (ImageView) findViewById(R.id.stop);
     if (stopView != null) {
         stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
     }
 }
 // ======================================================================
 // Starts the service that sets a track as ringtone, notification or
 // alarm sound.
 // ======================================================================
 private void setSoundFromTrack(int index, int ringtoneType)
 {
     // The checks run in order: external storage mounted, a playlist present, a valid index, not a
     // live stream, and for ringtones a phone radio. Each failure shows a long toast and stops. On
     // success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     // type, and reports back through the RINGTONE_SET and ERROR broadcasts.
     if (!isStorageMounted())
     {
         Toast.makeText(this,
                 getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                 Toast.LENGTH_LONG).show();
         return;
     }
     if (playlist == null)
     {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
     }
     AudioItem track;
     if (playlist.isValidIndex(index)) {
         track = playlist.getItem(index);
     }
     else {
         track = null;
     }
     if (track == null)
     {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
     }
     if (track.type.isLiveStream())
     {
         Toast.makeText(this,
                 getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                 Toast.LENGTH_LONG).show();
         return;
     }
     if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
     {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
     }
     Intent intent = new Intent(this, SetRingtoneService.class);
     intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", track);
     intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
     intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
     startService(intent);
 }
 private void setTimeText(String text)
 {
     // The view is looked up lazily and cached; a layout without the time view makes this a no-op.
     if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
     }
     if (timeCurrentView != null) {
         timeCurrentView.setText(text);
     }
 }
 // ======================================================================
 // Plays the track with the specified index
 // ======================================================================
 private void playTrack(int position)
 {
     // Selects the track and asks the service to play it by index. The current index changes even
     // when the service is not bound. Nothing is sent when the adapter is missing or has no item
     // at that position, and with no connection yet the same play intent is also used to bind,
     // with updateUi following once the connection callback arrives.
     if (playlist != null)
         playlist.setCurrentIndex(position);
          
                /*
                 * Don't start if we can't get the track.
                 */                 
    PlaylistAdapter a     = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter, not the playlist, supplies the item, so a missing adapter stops playback before
    // any intent is sent.
    AudioItem track = a != null ? (AudioItem) a.getItem(position) : null;
    if (track == null)
        return;
   
    if (audioService != null)
    {
        // The service is given this playlist before the play intent, so the TRACK_INDEX extra
        // refers to this station's tracks.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setResumePending(false);         
        Intent intent = new Intent(audioService.getPlayAction(),
                           null, this, audioService.getClass());
        intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);
        startService(intent);
                            
                            /*
                             * Clear the saved title view so the track title
                             * is looked up again when the audio service
                             * responds.
                             */
        trackTitleView = null;
                            
        if (!serviceBound) 
        {
            serviceBinding = true;
            // Binding with the play intent lets onServiceConnected run the usual reconciliation
            // once the service is up.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateUi();
    }
 }
 private void setTrackTitle(String title)
 {
     // statusText is kept even when the view is missing, so the title can be saved and shown again
     // after recreation.
     statusText = title;
     if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
     }
     if (trackTitleView != null) {
         trackTitleView.setText(title);
     }
 }
 // ======================================================================
 // Returns the display name of a ringtone type
 // ======================================================================
 private String getSoundTypeName(int ringtoneType)
 {
     int resId;
     // Only the three RingtoneManager types used in this class are accepted; any other value
     // throws IllegalArgumentException.
     if (ringtoneType != RingtoneManager.TYPE_ALARM)
     {
         switch (ringtoneType)
         {
             case RingtoneManager.TYPE_RINGTONE:
                 resId = R.string.ringtone;
                 break;
             case RingtoneManager.TYPE_NOTIFICATION:
                 resId = R.string.notification_sound;
                 break;
             default:
                 throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
         }
     }
     else {
         resId = R.string.alarm_sound;
     }
     return getString(resId);
 }
 private static String getAnalyticsEventCategory()
 {
     // Returns "radio_event".
     return "Radio".toLowerCase() + "_event";
 }
 // ======================================================================
 // Expands the file listed in the resources into a Playlist.
 // ======================================================================
 private void expandPlaylist() 
 {
     // Requests a fresh expansion of the track resources. A skeleton playlist with the station
     // url, current shuffle mode, repeat off and the class name as id is registered with the
     // manager before the EXPAND intent starts, the manager fills it from the four resource arrays
     // and saves it to the json file, and the refresh progress shows until PLAYLIST_EXPANDED or an
     // ERROR_EXPANDING status hides it.
     Intent intent = new Intent(
                         "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.action.EXPAND",
                         null, getApplicationContext(), 
                         Radio97273_PlaylistManager.class);
     Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
     builder.url         = "Radio97273/radio_playlist_468636_504518_97273";
     builder.source      = Playlist.Source.AUTOMATIC;
     builder.shuffleMode = getShuffleMode();
     builder.repeatMode  = Playlist.RepeatMode.OFF;
     builder.id          = getClass().getName();
     Radio97273_PlaylistManager.setLoadedPlaylist(builder.build());
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", 
             R.array.Radio97273_track_files);
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", 
             R.array.Radio97273_track_titles);
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
             R.array.Radio97273_track_descriptions);
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
             R.array.Radio97273_track_types);
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
             "Radio97273_playlist.json");
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
     startService(intent);
     showRefreshAction();
 }
 // ======================================================================
 // Gives the adapter the current playlist and starts auto-play if pending
 // ======================================================================
 private void updateAdapter() 
 {
     // Creates the adapter once, passing the activity as its three listener arguments, and later
     // only swaps the playlist in. Auto-play is consumed only when both the playlist and the
     // service exist; otherwise the request stays pending for onServiceConnected.
     if (recyclerView == null) {
         return;
     }
     
     if (recyclerView.getAdapter() == null) 
     {
         recyclerView.setAdapter(
                 new PlaylistAdapter(
                     this, 
                     this, 
                     this, 
                     playlist,
                     R.layout.audio_list_row_radio97273));
     }
     else 
     {
         PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
         if (a != null) {
             a.setPlaylist(playlist);
         }
     }    
     // Scrolls to the row index saved in onPause, or to row 0 when none was saved.
     restoreScrollPosition();
     
     if ((playlist != null) && (audioService != null))
     {
         boolean  isCurrent;
         if (autoPlayTrack >= 0)
         {
             isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
             // Auto-play only starts when the service is stopped, or is paused on a different
             // playlist. A paused session on this same playlist is not restarted.
             if (    audioService.isStopped() || 
                     (audioService.isPaused() && !isCurrent) ) 
             {
                 playTrack(autoPlayTrack);
             }
             autoPlayTrack = -1;
         }
         else
         {
             // Without an explicit track or a pending auto-play there is nothing to start, and the
             // flag is left as it is.
             if (!autoPlayPending)
                 return;
             isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
             if (    audioService.isStopped() || 
                     (audioService.isPaused() && !isCurrent) ) 
             {
                 playTrack(0);                                
             }
         }
         autoPlayPending = false;
     }        
 }
 private SharedPreferences getPrefs() 
 {
     // A named preferences file, unlike getPreferences, which restoreScrollPosition and
     // savePlaybackPrefs use per activity; it holds the shuffle and repeat modes.
     return getSharedPreferences(
             "com.galravik.unitedstatesradio.AudioActivity", Context.MODE_PRIVATE);
 }
 private Playlist.ShuffleMode getShuffleMode()
 {
     // The stored mode wins over every other source, and valueOf throws if the stored name is not
     // a ShuffleMode constant. Without a stored value the playlist's mode is used, then the
     // service's, then SEQUENTIAL.
     Playlist.ShuffleMode shuffleMode = null; 
     String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
     if (storedMode != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
     }
     if (shuffleMode == null)
     {
         if (playlist != null)
         {
             shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
             shuffleMode = audioService.getShuffleMode();
         }
         else
             shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
     }
     return shuffleMode;
 }
 private void restoreScrollPosition() 
 {
     // Reads the per-activity preferences written by savePlaybackPrefs; nothing happens before the
     // layout manager exists.
     SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
     if (prefs != null) 
     {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
             layoutManager.scrollToPosition(index);
     }
 }
 // ======================================================================
 // Saves playback preferences for the activity when it pauses
 // ======================================================================
 private void savePlaybackPrefs()
 {
     if (layoutManager != null) 
     {
         // The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
         int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstIndex == -1) {
             firstIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null)
             {
                 editor.putInt("listIndex", firstIndex);                     
                 if (playlist != null)
                 {
                     // The playlist's state is stored by enum name and the current track by index,
                     // with -1 when there is none.
                     editor.putString("playerState", playlist.state.name());  
                     editor.putInt("currentTrack", playlist.getCurrentIndex());  
                 }
                 editor.commit();
             }
         }
     }
 }
 private void stopBlinking()
 {
     // Forcing the view visible after stopping ensures blinking never leaves the time hidden,
     // whichever phase it stopped in.
     if (blinkController != null && timeCurrentView != null)
     {
         blinkController.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
     }
 }
 // ======================================================================
 // Tells whether the audio service is playing this activity's playlist
 // ======================================================================
 private boolean isPlayingThisPlaylist() 
 {
     // False when the service is not bound or the activity has no playlist yet, so callers can
     // treat a false result as "leave the service alone".
     return (audioService != null) && (playlist != null) &&
             playlist.isSamePlaylist(audioService.getPlaylist());
 }
 private boolean canWriteSettings()
 {
     // Write-settings access is a special grant only from API 23 on; earlier versions need no
     // grant, so true is returned.
     return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
 }
 /**
  * Puts the seek bar back to 0 and the time text to "0:00", looking up the seek bar if it was
  * cleared in onStop.
  */
 private void resetProgress()
 {
     if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
     }
     if (seekBar != null) {
         seekBar.setProgress(0);
     }
     setTimeText("0:00");
 }
 private boolean hasPhoneService() 
 {
     TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
     // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     // without a phone radio, gives false, which hides and blocks the ringtone action.
     return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
 }
 private static boolean isStorageMounted() 
 { 
     // Setting sounds needs external storage in the MEDIA_MOUNTED state; read-only or absent
     // storage makes this false.
     return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
 }
 // ======================================================================
 // Shows the refresh progress, or notes that it should be shown as soon 
 // as the refresh item is created.
 // ======================================================================
 private void showRefreshAction()
 {
     // Expanding the refresh item's action view shows the progress; before the menu exists the
     // request is remembered and started by onCreateOptionsMenu.
     boolean startLater;
     if (refreshItem != null) 
     {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startLater = false;
     }    
     else {
         startLater = true;
     }
     startProgressWhenReady = startLater;
 }
 private void hideRefreshAction()
 {
     // The flag is cleared too, so a menu created later does not start progress that is no longer
     // wanted.
     if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
     }
     startProgressWhenReady = false;
 }
 private void startBlinking()
 {
     if (blinkController != null) {
         blinkController.start();
     }
 }
 // ======================================================================
 // Updates the ui to show the now playing track
 // ======================================================================
 private void updateUi()
 {
     // Changes the screen only while the service plays this activity's playlist. The title is
     // fetched only when trackTitleView was cleared by playTrack or onStop, the time text comes
     // from the service position, and the play and pause buttons follow the playing state.
     if ((audioService != null) && isPlayingThisPlaylist()) 
     {
         if (audioService.isTrackLoaded())
         {
             if (trackTitleView == null) {
                 setTrackTitle(audioService.getNowPlayingText());
             }
             int position = audioService.getPosition();
             setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
             // Starts the one-second progress chain only while playing and when the time view
             // exists. An earlier post is removed first, so only one chain runs.
             if (audioService.isPlaying() && (timeCurrentView != null)) {
                 timeCurrentView.removeCallbacks(progressRunnable);
                 timeCurrentView.postDelayed(progressRunnable, 1000L);
             }
         }
         else
             setTimeText("0:00");
         
         updateControls(audioService.isPlaying());
     }
 }
 private void savePlaylistFile() 
 {
     // The current playlist is registered with the manager before the SAVE intent starts, so the
     // manager writes this instance to the json file; the PLAYLIST_SAVED broadcast gets no
     // handling in PlaylistManagerReceiver.
     Intent intent = new Intent(
                     "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.action.SAVE",
                     null, this, Radio97273_PlaylistManager.class);
     intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME",
             "Radio97273_playlist.json");
     Radio97273_PlaylistManager.setLoadedPlaylist(playlist);
     startService(intent);              
 }
 // ======================================================================
 // Handles a click on a playlist item
 // ======================================================================
 @Override
 public final void a(int position)
 {
     // Row clicks with a negative position, such as RecyclerView's NO_POSITION of -1, are ignored;
     // any other position starts playback of that track.
     if (position < 0) {
         return;
     }
     playTrack(position);
     getAnalyticsEventCategory();
     getActivityTitleForAnalytics();
 }
 // ======================================================================
 // Builds the context menu for a playlist item
 // ======================================================================
 @Override
 public final void a(ContextMenu menu, int position)
 {
     // Builds the menu only for a valid index. Each entry's item id is the track index, read back
     // by onContextItemSelected, and its group id picks the action: 6 track info, 1 ringtone, 2
     // notification sound, 3 alarm sound, 4 share. Track info is offered only when the item itself
     // exists.
     if (playlist != null && playlist.isValidIndex(position))
     {
         AudioItem track = playlist.getItem(position);
         if (track != null)
         {
             menu.setHeaderTitle(track.title);
             menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
             menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires a phone radio, matching the check setSoundFromTrack
         // makes before setting a ringtone.
         if (ringtoneEnabled && hasPhoneService()) {
             menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
             menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
             menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
             menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
     }
 }
 @Override
 protected String getActivityTitleForAnalytics() 
 { 
     return getString(R.string.Radio97273_activity_title); 
 }
 @Override
 protected String getActivityTypeForAnalytics()  { return "Radio"; }
 @Override
 protected boolean getHandleCustomWindowColor()  { return false; }
 @Override
 public String[] getParentClassNamesArray()          
 { 
     return getResources().getStringArray(R.array.activity_000_classes);
 }
 @Override
 protected boolean isDetailActivity()     { return false; }
 @Override
 protected boolean isParentReachable()
 {
     // The parent can be reached only when the "material" theme is enabled for this activity.
     return materialChecker.isThemeEnabled(this, "material");
 }
 @Override
 protected boolean isToolbarEnabled()      { return true;  }
 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data)
 {
     // Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
     // now granted and an item is pending, the sound setting resumes, which can still ask for
     // storage permission; otherwise the pending item is dropped.
     if (requestCode == 50) 
     {
         if (canWriteSettings()) 
         {
             if (   (pendingRequestCode != -1)
                 && (pendingItemIndex != -1) ) 
             {
                 applySoundSetting(pendingRequestCode, pendingItemIndex);
             }
         }
         else 
         {
             pendingRequestCode = -1;
             pendingItemIndex    = -1;
         }
     }
     
     super.onActivityResult(requestCode, resultCode, data);
 }
 @Override
 public void onBackPressed()
 {
     super.onBackPressed();
 }
 // ======================================================================
 // Handles a control click event
 // ======================================================================
 @Override
 public void onClick(View v) 
 {    
     // Dispatches the control buttons. Play, pause and stop go to the service as intents, prev and
     // next either go to the service or move only the local selection, and the shuffle and repeat
     // indicators cycle their modes.
     if (v != null)
     {    
         int id = v.getId();
         
         if (id == R.id.play)
         {
             if (audioService != null)
             {
                 // The service is given this playlist first, so play starts from the activity's
                 // current index, or from index 0 when there is no playlist.
                 audioService.setPlaylist(playlist);
                 audioService.playerType = 3;
                 Intent intent = new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                 intent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", 
                             playlist != null ? playlist.getCurrentIndex() : 0);
                 intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                 startService(intent);
                 getAnalyticsEventCategory();
                 getActivityTitleForAnalytics();
             }
         }
         else if (id == R.id.pause)
         {
             if (audioService != null)
             {
                 Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                 startService(intent);
             }                            
         }
         else if (id == R.id.stop)
         {
             if (audioService != null)
             {
                 Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                 startService(intent);
             }                            
         }
         else if (id == R.id.prev)
         {
             // While the service plays this playlist the step goes to the service; otherwise only
             // the local current index moves and the list is redrawn, without starting playback.
             if (isPlayingThisPlaylist())
             {
                 Intent intent = new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                 startService(intent);
             }
             else
             {
                 if (playlist != null)
                 {
                     playlist.previous();
                              
                                  /*
                                   * Tell the recycler view to redraw any items 
                                   * that are currently visible, so the now-playing
                                   * indicator will appear on the new item.
                                   */
                     RecyclerView.Adapter a = recyclerView.getAdapter();
                     if (a != null)
                         a.notifyDataSetChanged();
                 }
                 else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                  
             }
         }
         else if (id == R.id.next)
         {
             if (isPlayingThisPlaylist())
             {
                 Intent intent = new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                 startService(intent);
             }
             else
             {
                 if (playlist != null)
                 {
                     playlist.next(Playlist.AdvanceReason.MANUAL);
                              
                                  /*
                                   * Tell the recycler view to redraw any items 
                                   * that are currently visible, so the now-playing
                                   * indicator will appear on the new item.
                                   */
                     RecyclerView.Adapter a = recyclerView.getAdapter();
                     if (a != null)
                         a.notifyDataSetChanged();
                 }
                 else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                  
             }
         }
         else if (id == R.id.indicator_shuffle)
         {
             // Toggles between SEQUENTIAL and SHUFFLE, reading the stored mode through
             // getShuffleMode, and shows a toast naming the new state.
             if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
             {
                 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
             }
             else
             {
                 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
             }
         }
         else if (id == R.id.indicator_repeat)
         {
             // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
             // Without a playlist the cycle starts from OFF, so the first press sets ONE_TRACK.
             Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
             switch (mode) 
             {
                 case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                                         getString(R.string.repeating_current_song));
                     break;
                 case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                         getString(R.string.repeating_all_songs));
                     break;
                 case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, 
                                         getString(R.string.repeat_is_off));
                     break;
                 default:
                     break;
             }            
         }
     }
 }
 // ======================================================================
 // Handles the selection of a context menu item
 // ======================================================================
 @Override
 public boolean onContextItemSelected(MenuItem item)
 {
                    /* 
                     * If the itemId is -1 then this is a system context
                     * menu selection, so let the superclass handle it. 
                     */                     
     int itemId  = item.getItemId();
     // Every menu built in this class uses the track index as item id, so the index travels with
     // the selection. A handled group returns true even when its checks stop it from acting;
     // unknown groups go to the superclass.
     if (itemId != -1) 
     {
         int groupId = item.getGroupId();            
         
         Intent viewIntent = null;
         // Track info only records the item and shows the progress dialog; onPrepareDialog for
         // dialog 3 starts the actual fetch.
         if (groupId == 6)
         {
                    /*
                     * Track info: save the item and open the progress 
                     * dialog, which starts getting the info.
                     */
             if (playlist != null)
             {
                 AudioItem track = playlist.getItem(itemId);
                 if (track != null)
                 {
                     gettingTrackInfo = track;
                     showDialog(3);
                 }
             }
         }
         else if (groupId == 1)
         {
             if (ringtoneEnabled)
             {
                 // Write-settings access is checked first, then applySoundSetting checks storage
                 // permission, so a sound can need two separate grants before it is set.
                 if (canWriteSettings()) 
                 {
                     applySoundSetting(1, itemId);
                 }
                 else {
                     requestWriteSettings(1, itemId);
                 }
             }
         }
         else if (groupId == 2)
         {
             if (notificationEnabled)
             {
                 if (canWriteSettings()) 
                 {
                     applySoundSetting(2, itemId);
                 }
                 else {
                     requestWriteSettings(2, itemId);
                 }
             }
         }
         else if (groupId == 3)
         {
             if (alarmEnabled)
             {
                 if (canWriteSettings()) 
                 {
                     applySoundSetting(3, itemId);
                 }
                 else {
                     requestWriteSettings(3, itemId);
                 }
             }
         }    
         else if (groupId == 4)
         {
             if (shareEnabled)
             {
                 if (playlist != null) 
                 {
                     AudioItem track = playlist.getItem(itemId);
                     if (track != null)
                     {
                         // An empty description, for example an item with neither title nor uri,
                         // falls back to "listening to" the station name.
                         String trackStr = describeItem(track);
                         if (trackStr.length() == 0) {
                             trackStr = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                         }
                         
                         viewIntent = new Intent(Intent.ACTION_SEND);
                         viewIntent.setType("text/plain");
                         viewIntent.putExtra(Intent.EXTRA_TEXT, trackStr);                    
                     }
                     else
                         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                  
                 }
                 else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                 
                 if (viewIntent != null)
                 {
                     startActivity(viewIntent);
                 }
             }
         }
         else if (groupId == 11)
         {
                    /*
                     * Download the track and play it when the download
                     * is finished.
                     */
             if (playlist != null)
             {
                 AudioItem track = playlist.getItem(itemId);
                 if (   (track != null) 
                     && track.isDownloadable() 
                     && !track.type.isLiveStream() ) 
                 {
                     // Each pending intent gets a fresh request code, so PendingIntent does not
                     // reuse an earlier one that was made for a different track.
                     int requestCode = IdGenerator.next();
                     String ptitle = track.title;
                     Intent playIntent = new Intent(
                         "com.galravik.unitedstatesradio.audio.action.PLAY",
                         null, this, AudioService.class);
                     playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
             
                         /*
                          * Pass the playlist id so the audio service can 
                          * verify that the current playlist has not changed,
                          * and an intent to reload the playlist if necessary.
                          */
                     if (playlist != null) {
                         playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", playlist.id);
                     }
                     // The extras let the service check the playlist id and reload the saved
                     // playlist file through the pending load intent, in case its playlist has
                     // changed by the time the download ends.
                     playIntent.putExtra(
                             "com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", 
                             Radio97273_PlaylistManager.getPrefix());
                     if (   (ptitle != null)
                         && !ptitle.isEmpty() )
                     {
                         playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", ptitle);
                     }
                     
                     Intent loadIntent = 
                         Radio97273_PlaylistManager.createLoadIntent(this, "Radio97273_playlist.json");
                     playIntent.putExtra(
                         "com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", 
                         PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     
                     PendingIntent pendingPlayIntent = 
                         PendingIntent.getService(this, requestCode, playIntent, 0);
                     
                     if (pendingPlayIntent != null)
                     {
                         // A bound cache service is called directly; otherwise the DOWNLOAD intent
                         // starts it with autoplay on and the pending play intent to fire when the
                         // download completes.
                         if (audioCacheService != null)
                         {
                             audioCacheService.downloadItem(
                                                 track.uri, 
                                                 false,
                                                 true,
                                                 pendingPlayIntent);
                         }
                         else
                         {
                                 /* 
                                  * Use an intent so that the AudioCacheService 
                                  * can run separately in the background.
                                  */            
                             Intent intent = new Intent(
                                                     "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                                     null, 
                                                     getApplicationContext(), 
                                                     AudioCacheService.class);
                             intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", track.uri);
                             intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                             intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", 
                                     pendingPlayIntent);                
                             startService(intent);
                         }
                         getAnalyticsEventCategory();
                         getActivityTitleForAnalytics();
                     }
                     else {
                         Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();                                        
                     }                
                 }
             }
         }
         else if (groupId == 12)
         {
             if (playlist != null)
             {
                 AudioItem track = playlist.getItem(itemId);
                 if (   (track != null) 
                     && track.isDownloadable() 
                     && !track.type.isLiveStream() ) 
                 {
                     // Download without playback: the same DOWNLOAD intent as above with AUTOPLAY
                     // false when the cache service is not bound, or a direct download call when
                     // it is.
                     if (audioCacheService == null)
                     {
                             /* 
                              * Use an intent so that the AudioCacheService 
                              * can run separately in the background.
                              */            
                         Intent intent = new Intent(
                                                 "com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD",
                                                 null, 
                                                 getApplicationContext(), 
                                                 AudioCacheService.class);
                         intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", track.uri);
                         intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                         startService(intent);
                     }
                     else {
                         audioCacheService.download(track.uri);
                     }
                 }
             }
         }
         else if (groupId == 13)
         {
             // Cancelling needs a bound cache service; without one the selection is consumed and
             // nothing happens.
             if (   (playlist != null)
                 && (audioCacheService != null) )
             {
                 AudioItem track = playlist.getItem(itemId);
                 if (track != null)
                 {                    
                     audioCacheService.cancelDownload(track.uri);
                 }
             }
         }
         else if (   (groupId == 14)
                  || (groupId == 15) )
         {
             playTrack(itemId);
             getAnalyticsEventCategory();
             getActivityTitleForAnalytics();
         }
         else if (groupId == 16)
         {
             // Pause and stop act only when the chosen row is the current track of the playlist
             // the service is playing, so choosing another row does nothing.
             if (   (audioService != null) && (playlist != null)
                 && playlist.isSamePlaylist(audioService.getPlaylist()) 
                 && playlist.isCurrentIndex(itemId) )
             {
                 audioService.playerType = 3;
                 audioService.setResumePending(false);
                 Intent intent  = new Intent(audioService.getPauseAction(),
                                       null, this, audioService.getClass());
                 startService(intent);                            
             }
         }
         else if (groupId == 17)
         {
             if (   (audioService != null) && (playlist != null)
                 && playlist.isSamePlaylist(audioService.getPlaylist()) 
                 && playlist.isCurrentIndex(itemId) )
             {
                 audioService.playerType = 3;
                 audioService.setResumePending(false);
                 Intent intent  = new Intent(audioService.getStopAction(),
                                       null, this, audioService.getClass());
                 startService(intent);                            
             }
         }
         else if (groupId == 18)
         {
             if ((audioService != null) && (playlist != null))
             {
                 // Resetting the position restarts the current track at 0 in the service and
                 // zeroes the cached progress; for other rows only the cached progress is zeroed,
                 // and only then is the list redrawn.
                 boolean changed = false;
                 if (   playlist.isSamePlaylist(audioService.getPlaylist())
                     && playlist.isCurrentIndex(itemId) )
                 {
                     audioService.playerType = 3;
                     audioService.setResumePending(false);
                     audioService.resetPosition();
                     if (audioCacheService != null)
                         audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                     changed = true;
                 }
                 else if (audioCacheService != null) 
                 {
                     audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                     changed = true;            
                 }
         
                 if (changed)
                 {
                     RecyclerView.Adapter a = recyclerView.getAdapter();
                     if (a != null)
                         a.notifyDataSetChanged();
                 }
             }
         }
         else if (groupId == 19)
         {
             if (playlist != null)
             {
                        /*
                         * Remove the downloaded item from the cache.
                         */                        
                 AudioItem track = playlist.getItem(itemId);
                 if (track != null)
                 {                        
                     // Deletion goes straight to a bound cache service, or through a DELETE intent
                     // that starts it when unbound.
                     if (audioCacheService == null)
                     {
                            /*
                             * Use an intent so that the AudioCacheService 
                             * can run separately in the background.
                             */
                         Intent intent = new Intent(
                             "com.galravik.unitedstatesradio.AudioCache.action.DELETE",
                             null, getApplicationContext(), AudioCacheService.class);
                         intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", track.uri);
                         startService(intent);
                     }
                     else {
                         audioCacheService.deleteItem(track.uri);
                     }
                 }
             }
         }
         else
         {
             return super.onContextItemSelected(item);
         }
         return true;
     }
     
     return super.onContextItemSelected(item);
 }
 // ======================================================================
 // Initializes the activity when it is first created.
 // ======================================================================
 @Override
 public void onCreate(Bundle savedInstanceState) 
 {
     // Sets up the controls and list, restores saved state, records any auto-play request, and
     // then either waits on a running playlist manager, asks it to load the playlist, or builds
     // the playlist directly from resources. Service binding waits until onStart.
     super.onCreate(savedInstanceState);
            
     localBroadcastManager = LocalBroadcastManager.getInstance(this);
     
     setToolbarTitle(R.string.Radio97273_activity_title);
 
     ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
     if (controls != null) 
     {
                       /* 
                        * Inflate the controls in place of the view stub. 
                        */
         controls.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated controls keep the id from their own layout instead of taking a
         // new one.
         controls.setInflatedId(View.NO_ID);
         // If inflation yields no view, the stub is hidden so no empty space is left for the
         // controls.
         if (controls.inflate() == null) {
             controls.setVisibility(View.GONE);
         }
     }
     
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
 
     recyclerView = (RecyclerView) findViewById(R.id.recycler);
     recyclerView.setHasFixedSize(true);
     
     layoutManager = new LinearLayoutManager(this);
     recyclerView.setLayoutManager(layoutManager);
     
     if (stationId == -1) {
         stationId = StationInfo.getDefaultStationId(this);
     }
     boolean showingInfo = false, fromNotification = false;
     if (savedInstanceState != null) 
     {
         showingTrackInfo            = savedInstanceState.getBoolean("ShowingTrackInfo");            
         // The key must match the one written in onSaveInstanceState exactly.
         lastBadHtml                 = savedInstanceState.getString("LastBad7Html");            
         gettingTrackInfo            = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A non-null item means a track info fetch was in progress when the state was saved.
         showingInfo                 = (gettingTrackInfo != null);
         trackInfoTitle              = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum              = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist             = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear               = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast          = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription        = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY            = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText                  = savedInstanceState.getString("StatusText");
         if (statusText != null) {
             setTrackTitle(statusText);
         }
         startProgressWhenReady      = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction           = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable          = savedInstanceState.getBoolean("PlaylistIsExpandable");
     }
 
     Intent intent = getIntent();
     if (intent != null)
     {
         // -1 means no specific track was requested, or the activity is being recreated.
         autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
     }
     
         /*
          * Start playing automatically unless the activity is being 
          * recreated or was opened from the notification.
          */
     autoPlayPending = (savedInstanceState == null) && !fromNotification;
 
     // The manager is already working, for example for a previous instance. On a fresh start
     // expandability is worked out again, and progress shows only while the manager is expanding;
     // the result comes back as a broadcast.
     if (Radio97273_PlaylistManager.isLoading(this))
     {
         if (savedInstanceState == null) 
         {
             playlistExpandable = Playlist.isExpandable(this, R.array.Radio97273_track_types, R.array.Radio97273_track_files);
             needRefreshAction  = playlistExpandable;
         }
            
         if (Radio97273_PlaylistManager.isExpanding(this))
             showRefreshAction();
     } 
     else 
     {
         // Expandable tracks are loaded from the saved file, accepted when younger than 24 hours,
         // or with a zero max age when track info was showing. Other tracks become a playlist
         // straight from the four resource arrays, with repeat off, the stored shuffle mode and
         // the class name as id.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio97273_track_types, R.array.Radio97273_track_files);
         
         if (playlistExpandable)
         {
             needRefreshAction = true;
             loadPlaylist(
                 (showingTrackInfo || showingInfo) ?
                     0L : 86400000L);
         }
         else
         {
             Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
             builder.url = "Radio97273/radio_playlist_468636_504518_97273";
             Playlist.PlaylistExpander populated = builder.addTracks(
                 this, 
                 R.array.Radio97273_track_files, 
                 R.array.Radio97273_track_titles, 
                 R.array.Radio97273_track_descriptions, 
                 R.array.Radio97273_track_types);
             populated.source      = Playlist.Source.AUTOMATIC;
             populated.shuffleMode = getShuffleMode();
             populated.repeatMode  = Playlist.RepeatMode.OFF;
             populated.id          = getClass().getName();
             playlist = populated.build();
             
             // The service is not bound yet at this point, so updateAdapter leaves any auto-play
             // pending for onServiceConnected.
             updateAdapter();
         }
     }
 
     // Hardware volume keys adjust the music stream while this screen is in front, even when
     // nothing is playing.
     setVolumeControlStream(AudioManager.STREAM_MUSIC);
     
                  /*
                   * Show a banner ad.
                   */
     AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
     
     Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
     if (display != null) {
         displayRotation = display.getRotation();
     }
     
     // -1 asks applyToolbarColor to take the text color from the toolbar theme until the swatch
     // supplies a real one.
     applyToolbarColor(-1);
 }
 // ======================================================================
 // Handles the creation of dialogs
 // ======================================================================
 @Override
 protected Dialog onCreateDialog(int id) 
 {
     // Dialogs are created once per id and then reused; removeDialog forces a new creation, and
     // onPrepareDialog runs on every showDialog call.
     Dialog dialog;
     
     switch(id) 
     {
         case 2:
             // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
             // its text views and scroll view.
             trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
             dialog        = 
                 new android.support.v7.app.AlertDialog.Builder(this)
                 .setCancelable(true)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok,
                     new DialogInterface.OnClickListener() 
                     {                
                         @Override
                         public final void onClick(DialogInterface dialogInterface, int whichButton)            
                         {
                             showingTrackInfo = false;
                         }                                         
                     })                
                 .setOnCancelListener(
                     new DialogInterface.OnCancelListener() 
                     {                
                         @Override
                         public final void onCancel(DialogInterface dialogInterface)            
                         {
                             showingTrackInfo = false;
                         }                                    
                     })
                 .create();
             break;
             
         case 3:
         {
             ProgressDialog progressDialog = new ProgressDialog(this);
             dialog                        = progressDialog;
             progressDialog.setMessage(getString(R.string.getting_track_info));
             progressDialog.setIndeterminate(true);
             // Cancelling the progress dialog cancels the running fetch, clears the pending item
             // and removes the dialog, so a later request builds a fresh one. With no task
             // running, cancelling only dismisses it.
             progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                                                {
                                                   @Override
                                                   public final void onCancel(DialogInterface dialogInterface) 
                                                   {
                                                       if (trackInfoTask != null) 
                                                       {
                                                           trackInfoTask.cancel(true);
                                                           trackInfoTask    = null;
                                                           gettingTrackInfo = null;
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
 // ======================================================================
 // Creates the options menu structure
 // ======================================================================
 @Override
 public boolean onCreateOptionsMenu(Menu menu) 
 {
     MenuInflater inflater = getMenuInflater();
     inflater.inflate(R.menu.radio_list_options_menu, menu);
                           
     // The share item is forced into the action bar with its own icon; when sharing is off it is
     // removed from the menu.
     if (showShare)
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
             
                             /*
                              * Save the refresh item because we need to update it
                              * while the playlist is being expanded.
                              */
     if (needRefreshAction) 
     {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
             showRefreshAction();
     }
     else 
     {
         refreshItem = null;    
         menu.removeItem(R.id.refresh);
     }
     return super.onCreateOptionsMenu(inflater, menu, false);
 }
 @Override
 public void onDelayedAdLoad() 
 {
     super.onDelayedAdLoad();
 
                  /*
                   * Show a banner ad.
                   */
     AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
 }
 @Override
 public void onDestroy() 
 {
     // The fetch is cancelled and audioService dropped here; unbinding and unregistering already
     // happened in onStop.
     if (trackInfoTask != null) 
     {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
     }
     
     gettingTrackInfo = null;
     
     audioService = null;
     
     super.onDestroy();
 }
 // ======================================================================
 // Handles selected actions in the options menu
 // ======================================================================
 @Override
 public boolean onOptionsItemSelected(MenuItem item) 
 {
     // Handles the options menu. Items marked done return true; the rest, including both shuffle
     // choices, also go to the superclass.
     boolean done;
     switch (item.getItemId()) 
     {
         case R.id.goto_current_track:
             Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
             done = true;
             break;
         case R.id.refresh:
         {
             // The scroll position is saved before expanding, so the refreshed list can return to
             // the same row.
             savePlaybackPrefs();
             expandPlaylist();
             getAnalyticsEventCategory();
             getActivityTitleForAnalytics();
             done = true;
             break;
         }
         case R.id.repeat_mode_all:
             // Without a playlist the repeat choice is not applied and the item goes to the
             // superclass.
             if (playlist != null)
             { 
                 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);             
                 done = true;
                 break;
             }
             done = false;
             break;
         case R.id.repeat_mode_off:
             if (playlist != null)
             { 
                 setRepeatMode(Playlist.RepeatMode.OFF, null);             
                 done = true;
                 break;
             }
             done = false;
             break;
         case R.id.repeat_mode_single:
             if (playlist != null)
             { 
                 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);             
                 done = true;
                 break;
             }
             done = false;
             break;
         case R.id.share:
         {
             String trackStr = "";
             // For a loaded track the share text uses the service's now-playing text, unless it is
             // the no_track placeholder, plus the shareable uri. Otherwise the current playlist
             // item is described, and an empty result falls back to the station name.
             if (audioService != null && audioService.isTrackLoaded())
             {
                     /*
                      * The string gives the track title but not album 
                      * and artist, since this is likely to be a stream.
                      */
                 String title = audioService.getNowPlayingText();
                 if (   title != null && title.length() > 0 
                     && !title.equals(getString(R.string.no_track)))
                 {
                     trackStr = getString(R.string.listening_to, title);
                 }
                 
                 AudioItem track = audioService.getCurrentItem();
                 if ((track != null) && track.hasShareableUri())
                 {
                     if (trackStr.length() > 0)
                         trackStr += " ";
                     trackStr += track.uri;
                 }
             }
             else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
             {
                 trackStr = describeItem(playlist.getCurrentItem());
             }
             
             if (trackStr.length() == 0) {
                 trackStr = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
             }
             
             Intent viewIntent = new Intent(Intent.ACTION_SEND);
             viewIntent.setType("text/plain");
             viewIntent.putExtra(Intent.EXTRA_TEXT, trackStr);        
             startActivity(viewIntent);
             done = true;
             break;
         }
         case R.id.shuffle_mode_off:
             setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);             
             done = false;
             break;
         case R.id.shuffle_mode_on:
             setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);             
             done = false;
             break;
         case R.id.stop:
             if (audioService != null)
             {
                 Intent intent = new Intent(audioService.getStopAction(),
                                      null, this, audioService.getClass());
                 startService(intent);                    
             }
             done = true;
             break; 
         default:
             done = false;
             break;
     }
     
     return done || super.onOptionsItemSelected(item);
 }
 // ======================================================================
 // Saves playback preferences for the activity when it pauses
 // ======================================================================
 @Override
 public void onPause() 
 {
     // The scroll position and playback state are saved on every pause, so they survive the
     // process being stopped in the background.
     super.onPause();
     
     savePlaybackPrefs();
     configChanging = false;
 }
 // ======================================================================
 // Updates the track info dialog each time it is opened, or starts 
 // getting the track info for the progress dialog.
 // ======================================================================
 @Override
 protected void onPrepareDialog(int id, Dialog dialog) 
 {
     // Refreshes dialog 2 from the track info fields each time it opens, or starts the fetch for
     // the progress dialog 3.
     super.onPrepareDialog(id, dialog);
 
     if (id == 2) 
     {
         // The view is filled only while showingTrackInfo is set; a missing title shows the
         // track_has_no_title string.
         if (showingTrackInfo && (trackInfoView != null)) 
         {    
             TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);                    
             if (titleText != null) 
             {
                 titleText.setText((   (trackInfoTitle != null)
                                    && (trackInfoTitle.length() > 0) ) ?
                                       trackInfoTitle : 
                                       getString(R.string.track_has_no_title));
             }
             
             // Each section's heading, divider and text share one visibility, so an empty artist
             // hides all three parts rather than leaving an empty heading.
             View headingView     = trackInfoView.findViewById(R.id.artist_heading),
                  lineView        = trackInfoView.findViewById(R.id.artist_line);
             TextView  artistText  = (TextView) trackInfoView.findViewById(R.id.artist_text);
             if (   (trackInfoArtist != null)
                 && (trackInfoArtist.length() > 0) )
             {
                 if (headingView != null) headingView.setVisibility(View.VISIBLE);
                 if (lineView != null) lineView.setVisibility(View.VISIBLE);
                 if (artistText != null)
                 {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                 }
             }
             else 
             {
                 if (headingView != null) headingView.setVisibility(View.GONE);
                 if (lineView != null) lineView.setVisibility(View.GONE);
                 if (artistText != null) artistText.setVisibility(View.GONE);
             }
     
             headingView     = trackInfoView.findViewById(R.id.album_heading);
             lineView        = trackInfoView.findViewById(R.id.album_line);
             TextView  albumText  = (TextView) trackInfoView.findViewById(R.id.album_text);
             if (   (trackInfoAlbum != null)
                  && (trackInfoAlbum.length() > 0) )
             {
                 if (headingView != null) headingView.setVisibility(View.VISIBLE);
                 if (lineView != null) lineView.setVisibility(View.VISIBLE);
                 if (albumText != null)
                 {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                 }
             }
             else 
             {
                 if (headingView != null) headingView.setVisibility(View.GONE);
                 if (lineView != null) lineView.setVisibility(View.GONE);
                 if (albumText != null) albumText.setVisibility(View.GONE);
             }
             
             headingView     = trackInfoView.findViewById(R.id.year_heading);
             lineView        = trackInfoView.findViewById(R.id.year_line);
             TextView  yearText  = (TextView) trackInfoView.findViewById(R.id.year_text);
             if (   (trackInfoYear != null)
                 && (trackInfoYear.length() > 0) )
             {
                 if (headingView != null) headingView.setVisibility(View.VISIBLE);
                 if (lineView != null) lineView.setVisibility(View.VISIBLE);
                 if (yearText != null)
                 {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                 }
             }
             else 
             {
                 if (headingView != null) headingView.setVisibility(View.GONE);
                 if (lineView != null) lineView.setVisibility(View.GONE);
                 if (yearText != null) yearText.setVisibility(View.GONE);
             }
             
             headingView     = trackInfoView.findViewById(R.id.shoutcast_heading);
             lineView        = trackInfoView.findViewById(R.id.shoutcast_line);
             TextView  shoutcastText  = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
             if (   (trackInfoShoutcast != null)
                 && (trackInfoShoutcast.length() > 0) )
             {
                 if (headingView != null) headingView.setVisibility(View.VISIBLE);
                 if (lineView != null) lineView.setVisibility(View.VISIBLE);
                 if (shoutcastText != null)
                 {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                 }
             }
             else 
             {
                 if (headingView != null) headingView.setVisibility(View.GONE);
                 if (lineView != null) lineView.setVisibility(View.GONE);
                 if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
             }
             
             headingView     = trackInfoView.findViewById(R.id.description_heading);                        
             lineView        = trackInfoView.findViewById(R.id.description_line);
             TextView  descriptionText = 
                 (TextView) trackInfoView.findViewById(R.id.description_text);
             // Only the description section restores the saved scroll, since the description is
             // the long text in the scroll view.
             if (   (trackInfoDescription != null)
                 && (trackInfoDescription.length() > 0) )
             {
                 if (headingView != null) headingView.setVisibility(View.VISIBLE);
                 if (lineView != null) lineView.setVisibility(View.VISIBLE);
                 if (descriptionText != null)
                 {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                             
                             /* 
                              * Scroll the description to the position of the 
                              * previous scroll.
                              */
                     final ScrollView scrollView = 
                         (ScrollView) trackInfoView.findViewById(R.id.scrollview);  
                     if (scrollView != null)
                     {
                         // The scroll is posted so it runs after the dialog's pending layout, when
                         // the scroll view knows its content height.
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
             }
             else 
             {
                 if (headingView != null) headingView.setVisibility(View.GONE);
                 if (lineView != null) lineView.setVisibility(View.GONE);
                 if (descriptionText != null) descriptionText.setVisibility(View.GONE);
             }                    
         }
     }
             /* 
              * Start the asynchronous task to get track info: stream
              * metadata for streams, the asset for local tracks, and
              * the uri otherwise.
              */
     else if (id == 3) 
     {
         // Chooses how to fetch: live streams ask for the status page through StreamInfoTask,
         // assets read tags from the packaged file, and other tracks read tags from their uri.
         // Each task is stored in trackInfoTask so cancelling the progress dialog can stop it.
         final AudioItem track = gettingTrackInfo;
         if (track != null) 
         {
             if (track.type.isLiveStream()) 
             {
                 // A stream whose status page was unreadable last time skips the request and shows
                 // its info with empty metadata at once.
                 if (isNewHtml(track.uri)) 
                 {
                     gettingTrackInfo = track;
                     StreamInfoTask streamTask = new StreamInfoTask(
                         new StreamInfoListener()
                         {
                             @Override
                             public final void infoReady(StreamMetadata metadata)
                             {
                                 // A status page that can't be read is remembered, so it is not
                                 // asked for again.
                                 if (metadata == StreamMetadata.empty()) {
                                     lastBadHtml = track.uri;
                                 }
                                 showTrackInfo(track, metadata);
                             }
                         });
                     trackInfoTask = streamTask;
                     streamTask.execute(track.uri);
                     return;
                 }
                            /* 
                             * Don't load the html again if it was bad 
                             * last time.
                             */
                 showTrackInfo(track, StreamMetadata.empty());
                 return;
             }

             gettingTrackInfo = track;
             // Shared by the asset and uri tasks. It removes the progress dialog, fills the fields
             // from the tags, falling back to the track title when tags are null or their title is
             // empty, and shows dialog 2 scrolled to the top.
             UrlInfoListener listener = new UrlInfoListener()
             {
                 @Override
                 public final void infoReady(AudioTags tags)
                 {
                     trackInfoTask    = null;
                     gettingTrackInfo = null;
                     removeDialog(3);
                     trackInfoTitle       = (tags != null && tags.title.length() > 0) ? tags.title : track.title;
                     trackInfoAlbum       = (tags != null) ? tags.album : "";
                     trackInfoArtist      = (tags != null) ? tags.artist : "";
                     trackInfoYear        = (tags != null) ? tags.year : "";
                     trackInfoShoutcast   = "";
                     trackInfoDescription = track.description;
                     trackInfoScrollY     = 0;
                     showingTrackInfo     = true;
                     showDialog(2);
                 }
             };
             
             if (track.isAsset()) 
             {
                 AssetInfoTask assetTask = new AssetInfoTask(listener);
                 trackInfoTask                = assetTask;
                 try 
                 {
                     String uri       = track.uri, 
                            folder    = (playlist != null) ? playlist.folder : null;                                    
                     // A non-empty playlist folder is prefixed; for example folder "music" and uri
                     // "a.mp3" open "music/a.mp3", while a null or empty folder opens the uri as
                     // is.
                     String filePath  = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(getAssets().openFd(filePath));
                     return;
                 }
                 catch (IOException e) 
                 {
                     // When the asset cannot be opened, the info is still shown, built from the
                     // item alone with no metadata, through a posted call.
                     e.printStackTrace();
                     trackInfoTask    = null;
                     gettingTrackInfo = null;
                     if (handler != null) 
                     {
                         handler.post(new Runnable() 
                         {
                             @Override
                             public final void run() 
                             { 
                                 showTrackInfo(track, null); 
                             }
                         });
                     }
                     return;
                 }
             }

             UrlInfoTask urlTask = new UrlInfoTask(listener);
             trackInfoTask       = urlTask;
             urlTask.execute(track.uri);
             return;
         }
         // No pending item, as after a cancelled fetch: the progress dialog is removed through a
         // post, outside the prepare call that is showing it.
         if (handler != null) 
         {
             handler.post(new Runnable() 
             {
                 @Override
                 public final void run() { removeDialog(3); }
             });
         }
     }
 }
 @Override
 public boolean onPrepareOptionsMenu(Menu menu) 
 {
     return super.onPrepareOptionsMenu(menu);
 }
 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
 {
     // Request codes 1 to 3 come from applySoundSetting. A grant sets the pending item's sound; a
     // denial or an empty result array does nothing. The pending item is cleared afterwards for
     // every request code, including ones passed to the superclass.
     switch (requestCode)
     {
         case 1:
             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
             }
             break;
         case 2:
             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
             }
             break;
         case 3:
             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
             }
             break;
         default:
             super.onRequestPermissionsResult(requestCode, permissions, grantResults);
             break;
     }
     pendingRequestCode = -1;
     pendingItemIndex   = -1;
 }
 // ======================================================================
 // Reloads or expands the playlist as needed when the activity restarts.
 // ======================================================================
 @Override
 protected void onRestart()
 {                            
     super.onRestart();
 
     // Only expandable playlists are rechecked. An EXPANDED status expands again, and a SAVED
     // status loads the file if it is younger than 24 hours.
     if (playlistExpandable) 
     {
         AdManager.refresh();
         
         PlaylistStatus status = Radio97273_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
             expandPlaylist();
             return;
         }
         if (status == PlaylistStatus.SAVED)
         {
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
     // Marks that the activity is being recreated for a configuration change; onPause clears the
     // flag.
     configChanging = true;
     return super.onRetainCustomNonConfigurationInstance();
 }
 // ======================================================================
 // Saves state for the activity
 // ======================================================================
 @Override
 public void onSaveInstanceState(Bundle outState) 
 {
     // Keys written here must match the ones onCreate reads back.
     super.onSaveInstanceState(outState);
     
     if (gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
     }
     outState.putString("LastBad7Html", lastBadHtml);
     outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
     
         /*
          * Save the scroll position of the track info dialog.
          */
     if (showingTrackInfo && (trackInfoView != null))
     {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
 @Override
 public void onStart()
 {
     // Binds to the service with a START intent and player type 3 unless a binding exists or is in
     // progress, registers the three local receivers once each, and refreshes the controls from
     // the service.
     super.onStart();        
     
     playerType = PodcastPreferences.getPlayerType(this);      
     // serviceBinding is set before bindService, so a second onStart before the connection arrives
     // does not bind twice.
     if (!serviceBound && !serviceBinding)
     {
         serviceBinding = true;
         Intent intent = new Intent("com.galravik.unitedstatesradio.audio.action.START",
                                    null, this, AudioService.class);
         intent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
     }
 
     if (audioServiceReceiver == null)
     {
         // These five actions carry the service's state, now-playing text, position, track and
         // error reports.
         IntentFilter mediaIntentFilter = 
             new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
         mediaIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         mediaIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
         mediaIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
         mediaIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");
         mediaIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
             localBroadcastManager.registerReceiver(audioServiceReceiver, mediaIntentFilter);
     }
     
     if (setRingtoneReceiver == null)
     {
         IntentFilter intentFilter = 
             new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");                
         intentFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
             localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
     }
     
     if (playlistManagerReceiver == null)
     {
         // The manager's load, not-loaded, saved, expanded and error broadcasts all go to
         // PlaylistManagerReceiver.
         IntentFilter intentFilter = new IntentFilter(
                 "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_LOADED");                
         intentFilter.addAction("com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.ERROR");        
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
             localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
     }
     
     updateUi();
 }
 // ======================================================================
 // Manages activity stop 
 // ======================================================================
 @Override
 public void onStop()
 {
     // Saves the playlist, cancels the cache check, unbinds, unregisters the receivers, stops the
     // progress chain and forgets cached views, undoing what onStart set up.
     super.onStop();  
     
              /* 
               * Save the expanded playlist data.
               */        
     if (playlistExpandable && !Radio97273_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistFile();
     }
     
     if (trackCacheTask != null)                             
     {
         trackCacheTask.cancel(true);                               
         trackCacheTask = null;
     }
        
     // A binding still in progress is unbound too, since bindService was already called for it.
     if (serviceBound || serviceBinding) 
     {
         unbindService(serviceConnection);
         serviceBound    = false;
         serviceBinding  = false;
     }
     
     if (audioServiceReceiver != null)
     {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
     }
     
     if (setRingtoneReceiver != null)
     {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
     }
     
     if (playlistManagerReceiver != null)
     {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
     }
 
     // The progress chain stops here; updateUi in the next onStart starts it again.
     if (timeCurrentView != null) {
         timeCurrentView.removeCallbacks(progressRunnable);
     }
     if (seekBar != null) {
         seekBar.removeCallbacks(progressRunnable);
     }
 
     // A null title view makes the next updateUi fetch the now-playing text again; the seek bar is
     // looked up again when next needed.
     trackTitleView  = null;    
     seekBar         = null;
  
     hideRefreshAction();
 }
 @Override
 protected void onToolbarSwatchReady(int requestedColor, int actualColor)
 {
     // -1 means no specific color was requested, and the control background is left unchanged; the
     // text color always follows the actual swatch color.
     if (requestedColor != -1) {
         toolbarColor = requestedColor;
         LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null)
             controlLayout.setBackgroundColor(toolbarColor);
     }
     applyToolbarColor(actualColor);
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
 // ======================================================================
 // Receives the results of setting a ringtone.
 // ======================================================================
 public class SetRingtoneReceiver 
    extends  BroadcastReceiver
 {
    public SetRingtoneReceiver() 
    { 
        super(); 
    }
 
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        if (!"com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.galravik.unitedstatesradio.SetRingtoneService.ERROR".equals(action);
        }
    }
 }
 // ======================================================================
 // Receives playlist loading, expanding and saving broadcasts.
 // ======================================================================
 public class PlaylistManagerReceiver 
    extends  BroadcastReceiver
 {
    public PlaylistManagerReceiver() 
    { 
        super(); 
    }
 
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        // A loaded playlist replaces the activity's. isCurrent is taken before the swap and is
        // true when the service has no playlist or the same station's; in that case the service is
        // given the new instance too. The playlist is then saved, the controls refreshed and
        // paused playback shown by blinking.
        if ("com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            boolean isCurrent = 
                          (audioService != null) && 
                              (   (audioService.getPlaylist() == null) ||
                                  audioService.getPlaylist().isSamePlaylist(playlist) );
            // Loaded playlists keep the current repeat and shuffle modes, whatever the file
            // stored.
            Playlist.RepeatMode  repeat    = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle   = getShuffleMode();
            Playlist             sPlaylist = Radio97273_PlaylistManager.getLoadedPlaylist();
            if (sPlaylist != null) 
            {
                playlist             = sPlaylist;
                playlist.repeatMode  = repeat;
                playlist.shuffleMode = shuffle;
                syncServicePlaylist(playlist);
                updateAdapter();
                savePlaylistFile();
                // Passing the playlist again here also covers a service with no playlist, which
                // syncServicePlaylist gives it as well.
                if (isCurrent) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                updateUi();
                if (   (audioService != null) && isPlayingThisPlaylist() 
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) 
                {
                    startBlinking();
                }
            }
            return;
        }
        if ("com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No usable saved file: the playlist is rebuilt from the resource arrays instead.
            expandPlaylist();
            return;
        }
        if ("com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Handled like a load, except that the file is not saved here and the refresh progress
            // is hidden once expansion ends.
            boolean isCurrent = 
                          (audioService != null) && 
                              (   (audioService.getPlaylist() == null) ||
                                  audioService.getPlaylist().isSamePlaylist(playlist) );
            Playlist.RepeatMode  repeat    = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle   = getShuffleMode();
            Playlist             sPlaylist = Radio97273_PlaylistManager.getLoadedPlaylist();
            if (sPlaylist != null) 
            {
                playlist             = sPlaylist;
                playlist.repeatMode  = repeat;
                playlist.shuffleMode = shuffle;
                syncServicePlaylist(playlist);
                updateAdapter();
                if (isCurrent) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }
            hideRefreshAction();
            return;
        }
        if (   !"com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.galravik.unitedstatesradio.Radio97273.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // The status extra is parsed with valueOf; only ERROR_EXPANDING changes the screen, by
            // hiding the refresh progress.
            String stats = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
            if (stats != null) 
            {
                PlaylistStatus status = PlaylistStatus.valueOf(stats);
                switch (status) 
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
 // ======================================================================
 // Receives broadcasts for operations on audio cache items.
 // ======================================================================
 public class AudioCacheServiceReceiver 
    extends  BroadcastReceiver
 {
    public AudioCacheServiceReceiver() 
    { 
        super(); 
    }
 
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    }
 }
 // ======================================================================
 // Receives status update broadcasts from the audio service and updates
 // the controls and track info.
 // ======================================================================
 public class AudioServiceReceiver 
    extends  BroadcastReceiver
 {
    public AudioServiceReceiver() 
    { 
        super(); 
    }
 
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        // Broadcasts are ignored while the service plays another station's playlist or is not
        // bound, so another playlist never changes this screen.
        if (!isPlayingThisPlaylist()) {
            return;                                
        }

        if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
        {
            String stateLabel = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
            intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
            // Preparing shows the new title with the controls in the playing state and time 0:00;
            // Stopped resets the progress and blanks the title unless it shows no_track; Playing
            // restarts updates; Paused shows the play button and blinks the time.
            switch (AudioService.PlaybackState.valueOf(stateLabel)) 
            {
                case Preparing:
                    if (audioService != null)
                    {                       
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                    if (   (statusText != null) 
                        && !statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitle("");                    
                    }
                    break;
                case Playing:
                    updateUi();
                    updateControls(true);
                    stopBlinking();
                    break;
                case Paused:
                    updateControls(false);
                    startBlinking();
                    break;
                default:
                    break;
            }
            
            // Every state change redraws the list so the now-playing marker follows the service.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
            return;
        }
        if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
        {
            // The position comes in the SEEK_POSITION extra, defaulting to 0, and updates the seek
            // bar when there is one and always the time text.
            if (seekBar != null)
            {
                int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            int position = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
            return;
        }
        if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String metadata = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no_track string. Non-empty text while the service is stopped is
            // blanked, unless the title already shows no_track; for example, late metadata after
            // stop with title "Song A" leaves the title empty.
            if ((metadata != null) && (metadata.length() != 0)) 
            {
                if (   (audioService != null) 
                    && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null) 
                    && !statusText.equals(getString(R.string.no_track)) )
                {
                    metadata = "";                    
                }
            }
            else
            {
                metadata = getString(R.string.no_track);
            }
            setTrackTitle(metadata);
            return;
        }
        if (   !"com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action)
            && "com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
        {
            // An error message takes the title's place; a broadcast without a message leaves the
            // title unchanged.
            String message = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
            if (message != null) 
            {
                setTrackTitle(message);
            }
        }
    }    
 }
 // ======================================================================
 // Checks the audio cache items of the playlist and corrects items 
 // with unexpected states.
 // ======================================================================
 final class TrackCacheTask
    extends AsyncTask
 {
    /**
     * Activity whose playlist and services the task reads from the background thread; it must be
     * set before the task is executed.
     */
    Radio97273 owner;
    
    @Override
    protected final Object doInBackground(Object[] args) 
    {
        // Brings each cached playlist item's flag and state in line with the files on disk and
        // with the service, and returns true when any item changed so onPostExecute redraws the
        // list.
        boolean result = false;
        if ((owner.playlist != null) && (owner.audioCacheService != null))
        {
            // A file counts as cached only when NetworkState.isAvailable() is true and the file
            // exists, so cached flags are cleared while that check is false.
            boolean wifi = NetworkState.isAvailable(),
                    dl   = NetworkState.isDownloadAllowed();
            if (owner.audioService != null)
            {            
                // When the service plays another playlist, the empty item matches no track, so no
                // row is treated as the current target.
                boolean   isCurrent = 
                              owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem track     = 
                              isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();             
                int       count     = owner.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); ++i)
                {
                    AudioItem track2 = owner.playlist.getItem(i);
                    if (track2 == null) {
                        continue;
                    }   
                    String  uri      = track2.uri;
                    boolean isTarget = track2.isSameAs(track);   
                    if (owner.audioCacheService.hasItem(uri))
                    {
                        CacheItem item = owner.audioCacheService.getCacheItem(uri);
                        // A flagged item whose file is missing loses its flag; an unflagged
                        // DOWNLOADED item gains the flag if its file exists, or falls back to NONE
                        // if not.
                        if (item.cached)
                        {
                            boolean cached = wifi && owner.isFileCached(item.fileName);
                            if (!cached)
                            {
                                owner.audioCacheService.setFlag(uri, false);                                 
                                result = true;
                            }            
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean cached = wifi && owner.isFileCached(item.fileName);
                            if (cached)
                            {
                                owner.audioCacheService.setFlag(uri, true);
                            }
                            else    
                            {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                         
                        CacheItem.CacheState state = item.state;                        
                        // Queued items start downloading only when downloads are allowed and the
                        // item is downloadable and not a live stream; PLAYING or STREAMING left on
                        // any row other than the current target becomes STOPPED.
                        if (dl && (state == CacheItem.CacheState.QUEUED)) 
                        {
                            if (track2.isDownloadable() && !track2.type.isLiveStream()) 
                            {    
                                owner.audioCacheService.download(track2.uri);
                            }                
                        }
                        else if (   (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                                 && (!isCurrent || !isTarget))
                        {
                            owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);   
                            result = true;
                        }
                    }
                    
                    // The current target's cache state mirrors the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and no change otherwise.
                    if (isCurrent && isTarget)
                    {
                        CacheItem.CacheState state = null;
                        if (owner.audioService.isPlaying())
                        {
                            if (owner.audioService.isStreaming())
                            {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            else
                            {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (owner.audioService.isPaused())
                        {
                            state = CacheItem.CacheState.PAUSED;                            
                        }
                        
                        if (state != null)
                        { 
                            owner.audioCacheService.setState(uri, state);   
                            result = true;
                        }
                    }
                }
            }
            else
            {
                // Without the service only the cached flags and downloaded states are checked;
                // queued and playing states are left for a later run.
                int count = owner.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); ++i)
                {
                    AudioItem track = owner.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }   
                    String uri = track.uri;
                    if (owner.audioCacheService.hasItem(uri))
                    {
                        CacheItem item = owner.audioCacheService.getCacheItem(uri);
                        if (item.cached)
                        {
                            boolean cached = wifi && owner.isFileCached(item.fileName);
                            if (cached) {
                                continue;
                            }
                            owner.audioCacheService.setFlag(uri, false);                                 
                        }
                        else
                        {
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean cached = wifi && owner.isFileCached(item.fileName);
                            if (cached)
                            {
                                owner.audioCacheService.setFlag(uri, true);
                            }
                            else    
                            {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        else if (owner.playlist != null)
        {
            AudioCacheService cache = owner.audioCacheService;
        }
        return result;
    }

    @Override
    protected final void onCancelled()
    {
    }

    // ===================================================================
    // Redraws the items if any changes were made.
    // ===================================================================
    @Override
    protected final void onPostExecute(Object result)
    {
        // The list is redrawn only for a finished, uncancelled run that changed something.
        Boolean changes = (Boolean) result;      
        if (!isCancelled() && changes && (owner.recyclerView != null)) 
        {
            RecyclerView.Adapter a = owner.recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }
 }
}
