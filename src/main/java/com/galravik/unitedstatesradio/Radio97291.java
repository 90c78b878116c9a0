/*
 * Shows one radio station's playlist in a list, keeps it in step with a bound audio playback
 * service, and mirrors that service's state in play and pause buttons, a time label and an
 * optional seek bar. A playlist is either built at once from resource arrays or loaded, expanded
 * and saved as a JSON file by a playlist manager service, whose results come back as local
 * broadcasts that swap in the new playlist, reconcile it with the service's copy and refresh the
 * adapter. Playback commands go to the service as intents, and its state, position, title and
 * error broadcasts return through a receiver that acts only while the service holds this
 * activity's playlist. Per-track context menu choices drive sharing, a track info dialog filled by
 * background lookups, setting a ringtone after a write-settings and storage permission chain, and
 * cache downloads. The service binding and all receivers are created in onStart and released in
 * onStop, so they exist only while the activity is started.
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
 * The activity is its own click listener for the control buttons and the playlist adapter's
 * item-click and context-menu listener; the adapter reaches it through the two a(...) overloads
 * further down.
 */
public class Radio97291 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker; only isParentReachable uses it, to ask whether
     * the material theme is enabled.
     */
    private static AndromoActivity.MaterialChecker sharedHelper = new AndromoActivity.MaterialChecker();

    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, and the
     * share actions use it to name the station when no track text is available.
     */
    int stationId = -1;
    /**
     * Start value for the control tint; applyToolbarColor overwrites it when it is given a color
     * or when the toolbar theme resolves, otherwise this value is what the play, pause and stop
     * images and the labels get.
     */
    private int accentColor = -536870913;
    /**
     * Recomputed in applyToolbarColor from accentColor, or from the toolbar theme's accent color
     * with accentColor as the default.
     */
    private int tintColor = -536870913;

    /**
     * The activity's own playlist. It is null until onCreate builds it or the playlist manager
     * delivers one, and onServiceConnected may swap it for the service's instance when both
     * describe the same playlist, so most methods check it for null first.
     */
    private Playlist playlist;

    /**
     * Found lazily by resetProgress and set to null in onStop; the progress updater and the
     * position broadcast take a different branch when it is null.
     */
    private SeekBar seekBar;

    /**
     * Button references are looked up on first use and kept; updatePlayButtons shows exactly one
     * of play and pause at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    /**
     * A null here is also a signal: playTrack and onStop clear it so that the next
     * updatePlaybackUi fetches the now-playing text again and looks the view up anew.
     */
    private TextView trackTitleView;

    // Context menu options
    private boolean configChanging;
    /**
     * These flags gate both which entries a(ContextMenu, int) adds and whether
     * onContextItemSelected acts on them, so a group id that reaches the handler with its flag off
     * does nothing. With these values only share and track info are offered.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes the item from the menu.
     */
    private boolean showShareAction = true;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver reference is non-null exactly while it is registered with the local broadcast
     * manager; onStart tests for null so that a second start does not register it twice, and
     * onStop unregisters and clears it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up in onCreate and assumed non-null afterwards; playTrack, the context menu handler
     * and the broadcast receivers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Status strings (for when broadcast receivers are registered after messages have been sent)
    private String statusText;

    // Blink controller for the pause indicator
    private boolean blinkVisible = false;
    /**
     * Each time the controller runs this runnable the time label flips visibility. blinkVisible
     * holds the value for the next flip, so starting from false the first run hides the label, the
     * second shows it, and so on; stopBlinking forces the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle blink state
            if (timeCurrentView != null)
            {
                // Without a label there is nothing to flip, and blinkVisible stays as it was.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * the track info callbacks post through it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();

    // Updates the progress slider
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The updater reschedules itself every 1000 ms only while the service reports playing,
            // so a pause or stop ends the chain; updatePlaybackUi starts it again and removes any
            // queued copy first so that only one chain runs.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The chain continues on the seek bar when one exists, otherwise on the time
                    // label below.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    // This branch is reached only when there is no seek bar, so the next tick is
                    // posted on the time label.
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", year "1999", artist
     * "X" gives "Song (A, 1999, X)". With only the year it gives "Song (1999)". URL items add a
     * space and the uri. An untitled item falls back to its uri. A null item, or one with neither
     * title nor uri, gives an empty string.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String albumTitle = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean noAlbumTitle = (albumTitle == null || albumTitle.length() == 0);
                boolean noYear = (year == null || year.length() == 0);
                boolean noArtist = (artist == null || artist.length() == 0);

                // Parentheses are added only when at least one of album, year and artist is
                // present; with none, the bare title is used.
                if (!noAlbumTitle || !noYear || !noArtist)
                {
                    // The present parts are joined with ", " in the fixed order album, year,
                    // artist, skipping missing ones: album "A" and artist "X" without a year give
                    // "Song (A, X)".
                    trackTitle = item.title + " (";
                    if (!noAlbumTitle)
                    {
                        trackTitle += albumTitle;
                        if (!noYear)
                        {
                            trackTitle += ", " + year;
                            if (!noArtist)
                            {
                                trackTitle += ", " + artist;
                            }
                        }
                        else if (!noArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                    }
                    else if (!noYear)
                    {
                        trackTitle += year;
                        if (!noArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                    }
                    else if (!noArtist)
                    {
                        trackTitle += artist;
                    }
                    trackTitle += ")";
                }
                else
                {
                    trackTitle = item.title;
                }
                // The uri is added after a space only for items that report a shareable uri, so a
                // file item shares just its text.
                if (item.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else
            {
                // An untitled item falls back to its uri alone, without album, year or artist.
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format string; an empty result lets callers
        // substitute the station name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    // Permissions

    private static final int SELECT_TRACK_FOR_RINGTONE = 1;
    /**
     * These three codes double as permission request codes, so onRequestPermissionsResult can tell
     * from the code alone which sound type to set.
     */
    private static final int SELECT_TRACK_FOR_NOTIFICATION_SOUND = 2;
    private static final int SELECT_TRACK_FOR_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request when the screen returns with this code.
     */
    private static final int RESULT_APP_PERMISSIONS = 50;

    /**
     * The request and track waiting on a permission answer. -1 in either field means nothing is
     * pending, and every end path of the permission chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Check or request the external storage permission, then set the sound.
     *
     * @param trackIndex the index of the selected track
     */
    private void checkStoragePermission(int requestCode, final int trackIndex)
    {
        // The request is stored before anything else because the permission answer arrives later
        // in a separate callback that carries no track index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The stored code is used so that the answer is routed to the same
                            // sound-type case in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Make the request
                                ActivityCompat.requestPermissions(Radio97291.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button end the chain without setting a sound.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also ends the chain.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // Without a rationale the permission is requested at once; the answer comes back
                // in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission was already granted
            switch (requestCode)
            {
                case SELECT_TRACK_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SELECT_TRACK_FOR_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SELECT_TRACK_FOR_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the system write-settings screen. If writing is now allowed and a
            // request is still pending, the chain continues with the storage check; if not, the
            // pending request is dropped.
            case RESULT_APP_PERMISSIONS:
                if (canWriteSettings())
                {
                    // Both fields must be set, since either one at -1 means the request was
                    // already cancelled.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Permission was denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code picks the sound type; the track comes from pendingTrackIndex because
        // the permission answer does not carry it.
        switch (requestCode)
        {
            case SELECT_TRACK_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SELECT_TRACK_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SELECT_TRACK_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes this class did not issue go to the superclass unchanged.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending state is cleared after every answer, granted or not, including codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other type
     * throws, and the callers here pass only the three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private void setRingtone(int trackIndex, int type)
    {
        // The checks run in a fixed order and each failure shows one long toast and returns:
        // storage not mounted, no playlist, no item at the index, a live stream, and for ringtones
        // only, a device without phone service.
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, message, duration).show();
            return;
        }

        if (playlist == null)
        {
            int message = R.string.error_no_playlist;
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(Radio97291.this, message, duration).show();
            return;
        }

        AudioItem selectedItem = null;
        // An index outside the playlist leaves the item null, which reports the same error as a
        // missing item.
        if (playlist.isValidIndex(trackIndex))
        {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null)
        {
            int message = R.string.error_could_not_get_selected_item;
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(Radio97291.this, message, duration).show();
            return;
        }

        if (selectedItem.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(Radio97291.this, message, duration).show();
            return;
        }

        // Notification and alarm sounds are allowed without phone service; only the ringtone type
        // is refused here.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(Radio97291.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the files as ringtone and/or notification sound and/or alarm sound
        Intent intent = new Intent(Radio97291.this, SetRingtoneService.class);

        // The work itself is done by SetRingtoneService; the intent carries the item, the playlist
        // folder used to locate the file and the RingtoneManager type.
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    // Last bad HTML
    volatile String lastBadHtml;

    // Track info dialog

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: the track info dialog and the progress dialog shown while info
     * is fetched. onCreateDialog builds them and onPrepareDialog fills or starts them on every
     * showDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Track info task
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched. It is saved in onSaveInstanceState, so a recreated
     * activity knows a lookup was under way, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingAudioItem;

    /**
     * True from the moment info is shown until the dialog is dismissed; onPrepareDialog fills the
     * dialog only while it is true, and onCreate reads the saved value to choose the playlist age
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState read its children.
     */
    private View trackInfoView;
    /**
     * Texts for the info dialog. A null or empty value hides that section's heading, divider and
     * text, and all of them are saved and restored through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description; saved from the live view and reapplied after
     * layout so a recreated dialog opens where the user left it.
     */
    int trackInfoScrollY;

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True only for a non-null value that differs from the uri last recorded as unreadable: with
     * lastBadHtml "u", "u" gives false and "v" gives true, and null always gives false.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        boolean isDifferent = !(html == null || html.equals(lastBadHtml));
        return isDifferent;
    }

    /**
     * Shows live stream info. The lookup state is cleared at once, so a later onSaveInstanceState
     * no longer saves a finished lookup, and the dialog work is posted through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed before the info dialog is shown.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            // The shared empty instance is compared by identity and treated like
                            // null: the dialog then shows the title and description only.
                            if (metadata != null && metadata != StreamMetadata.empty())
                            {
                                String separator = System.getProperty("line.separator");

                                // A song title from the stream is placed under the item title
                                // after a blank line, for example "Station", empty line, "Artist -
                                // Song".
                                if (metadata.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }

                                // A status of 0 reads as offline and any other value as online.
                                String onlineStatus = getString((metadata.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);

                                // One line each for status, current and unique listeners, peak,
                                // maximum and bitrate, joined with the platform line separator.
                                String streamInfo = onlineStatus + separator
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);

                                trackInfoShoutcast = streamInfo;
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are cleared so values from an earlier
                            // file-tag lookup do not reappear for a stream.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // The new info opens scrolled to the top.
                            trackInfoScrollY = 0;

                            // Show track info
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isDifferentFromLastHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Ends the track info lookup: no task and no pending item remain.
     */
    void clearTrackInfoState()
    {
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * Removes the track info dialog, so the next show builds it anew with the current fields.
     */
    void updateTrackInfoDisplay()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows refreshed track info from its top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the tags of a file or asset; an empty tag title falls back to the item's title, and
     * null tags show the item's title and description only.
     */
    private void showTrackInfo(final AudioItem item, final AudioTags tags)
    {
        // Clearing the lookup state before posting matches the stream variant above.
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A tag title is used only when non-empty; a null tags object gives blank
                    // artist, album and year.
                    trackInfoTitle = (tags != null && tags.title.length() > 0) ? tags.title : item.title;
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    // File tags have no stream section, so it is hidden.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Builds an empty playlist shell with the same url, source, modes and id as the synchronous
     * build in onCreate, hands it to the playlist manager, and asks the manager service to fill it
     * from the track resource arrays. The result returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        // Asynchronously load the new playlist

        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97291_PlaylistManager.class);

        // The same url string is used in onCreate's synchronous build, so both paths describe the
        // playlist the same way.
        String base7url = "Radio97291/radio_playlist_468636_504518_97291";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.url = base7url;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id in both build paths.
        expander.id = getClass().getName();

        Playlist playlist_ = expander.build();

        // Make a reference to the playlist
        Radio97291_PlaylistManager.setCurrentPlaylist(playlist_);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97291_track_files);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97291_track_titles);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97291_track_descriptions);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97291_track_types);

        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97291_playlist.json");
        // The manager is told to write the expanded playlist to the JSON file, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not save it again.
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The toolbar refresh animation runs until the receiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing the age limit in
     * milliseconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis)
    {
        Intent loadPlaylistIntent = new Intent("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.LOAD", null, this, Radio97291_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97291_playlist.json");
        loadPlaylistIntent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Saving works like expanding: the playlist is handed over through setCurrentPlaylist and the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Intent intent = new Intent("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.action.SAVE", null, this, Radio97291_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", "Radio97291_playlist.json");
        Radio97291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only gives the existing adapter the
     * current playlist, then restores the saved scroll position. Auto-play is then tried, but only
     * once both a playlist and a bound service exist.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio97291.this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio97291);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // A track index from the launching intent is played only if the service is stopped, or
            // paused on another playlist, so a track already playing or paused here is not
            // restarted.
            if (autoPlayTrack >= 0) // An index was passed in
            {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The index is consumed whether or not it was played, so a later call does not
                // play it again.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // Play the first item in the list, if possible

                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            // Both auto-play routes end here; onServiceConnected runs the same logic, and
            // whichever sees playlist and service first consumes the request.
            autoPlayPending = false;
        }
    }

    /**
     * Sets the playlist's current index, then, only when the adapter has an item there and the
     * service exists, gives the service this playlist and sends the play action with the index.
     * With no service the index moves but nothing plays.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up through the adapter, so recyclerView must already have been found
        // in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePending(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio97291.this, audioService.getClass());
                playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", position);

                // Play the track
                startService(playIntent);

                // Clear this field so that it gets updated
                trackTitleView = null;

                // If the service is not bound yet, the play intent is also used to bind; the
                // connection callback then refreshes the UI, otherwise it is refreshed here at
                // once.
                if (!audioBound)
                {
                    audioBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Background task that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state, returning whether any record changed. The activity field
     * must be set before execute, and onPostExecute redraws the list after a change.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio97291 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Nothing is checked unless both a playlist and a connected cache service are present;
            // the result is then false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Read once per run: online decides whether cached files are trusted, and the
                // download-allowed state decides whether queued items start downloading.
                boolean online = NetworkState.isOnline();
                boolean wifi = NetworkState.isDownloadAllowed();

                // Check the files in the playlist and update the cache status, if necessary

                if (activity.audioService != null) // Check to see if this is the same playlist in the audio service
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another playlist an empty item is used, so no item in this playlist
                    // matches as the one playing.
                    AudioItem playingItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item and returns what has changed so
                        // far.
                        if (isCancelled())
                        {
                            return changed;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            boolean playing = audioItem.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(fileName);

                                // A cached record keeps its flag only when the device is online
                                // and a file exists at the record's cache path; otherwise the flag
                                // is cleared.
                                if (item.cached)
                                {
                                    boolean fileLinkWorks = false;

                                    if (online && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists())
                                    {
                                        fileLinkWorks = true;
                                    }

                                    if (!fileLinkWorks)
                                    {
                                        activity.audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The file may have been downloaded

                                    boolean fileLinkWorks = false;

                                    if (online && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists())
                                    {
                                        fileLinkWorks = true;
                                    }

                                    if (fileLinkWorks)
                                    {
                                        activity.audioCacheService.setFlag(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state read here comes from the record fetched before the
                                // updates above.
                                CacheItem.CacheState cacheState = item.state;

                                // Start downloading queued items ahead of time if on Wifi
                                if (wifi && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Start downloading the item
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !playing))
                                {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Check the audio status to see if it has changed, and update our receiver

                            if (isPlayingCurrentPlaylist && playing)
                            {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setState(fileName, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is disconnected, so don't worry about the playing status

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            return changed;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;

                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(fileName);

                                if (item.cached)
                                {
                                    boolean fileLinkWorks = false;

                                    if (online && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists())
                                    {
                                        fileLinkWorks = true;
                                    }

                                    if (!fileLinkWorks)
                                    {
                                        activity.audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The file may have been downloaded

                                    boolean fileLinkWorks = false;

                                    if (online && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(item.fileName)).exists())
                                    {
                                        fileLinkWorks = true;
                                    }

                                    if (fileLinkWorks)
                                    {
                                        activity.audioCacheService.setFlag(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Return whether anything has changed
            return changed;
        }

        /**
         * The boolean comes back boxed; a cancelled task or an unchanged cache leaves the list as
         * it is.
         */
        @Override
        protected final void onPostExecute(Object changedObj)
        {
            boolean changed = (Boolean) changedObj;

            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Cancelled and cleared in onStop so it does not outlive the started state.
     */
    private CacheSyncTask pendingCacheTask;

    /**
     * Refreshes title, time and buttons, but only while the service holds this activity's
     * playlist; broadcasts from other playlists must not change this screen.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isTrackLoaded())
            {
                // The title is fetched only when the view reference was cleared, which playTrack
                // and onStop do.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Any queued updater is removed before posting, so repeated calls do not
                        // start parallel one-second chains.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                // No track loaded yet, so the time shows 0:00 and the buttons follow the service's
                // playing state.
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the label on first use; if the layout has no such view, the call does nothing.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored in statusText even when there is no view, so it is saved with the
     * instance state and compared with the no_track text by the receiver.
     */
    private void setTrackTitle(String title)
    {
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
     * Play is hidden and pause shown only when the service is playing and its playlist is this
     * activity's; any other case shows play.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Starts blinking the time while paused
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    // Stops blinking and shows the time again
    private void stopBlinking()
    {
        // Stopping needs the label too, because the label is made visible again afterwards so it
        // is never left hidden by the blink.
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar, if present, and the time label back to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The mode is chosen in this order: the stored preference, the playlist's mode, the service's
     * mode, and SEQUENTIAL when there is neither playlist nor service. A stored name that is not
     * in the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPreferences2().getString("PLAYLIST_MODE", null);
        if (storedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then stores its
     * name, which getShuffleMode reads first from then on; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the next getShuffleMode sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());  // value to store
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist and stores its name in
     * the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());  // value to store
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Uses the activity's own preferences, not the named file from getPreferences2, and scrolls to
     * the saved first visible row, defaulting to the top.
     */
    private void restoreListPosition()
    {
        final String LIST_INDEX = "listIndex";

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's state and current index. When
     * no row is fully visible the position is stored as 0.
     */
    private void saveListPosition()
    {
        final String LIST_INDEX = "listIndex";

        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); // 0 is the top of the screen
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);  // value to store
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences which is private to this activity; it holds
     * the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when service and playlist both exist and describe the same playlist; most UI
     * updates and broadcasts depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the pending request, then asks through a confirm dialog whether to open the system
     * write-settings screen for this package; the answer returns through onActivityResult, which
     * continues with the storage check.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Make the request
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri names this app's package so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.galravik.unitedstatesradio"));
                        startActivityForResult(intent, RESULT_APP_PERMISSIONS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M no runtime write-settings permission exists, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canChange = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canChange = Settings.System.canWrite(this);
        }
        return canChange;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One toast is reused, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a phone type of NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Set in onCreateOptionsMenu when refresh is available, otherwise null.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu replays the request and the flag is saved across recreation.
     */
    private boolean refreshAnimating;

    /**
     * With a menu item the action view is expanded at once; without one the request is remembered
     * for when the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * True when the playlist has remote tracks and the refresh action should be kept in the menu;
     * saved across recreation.
     */
    private boolean refreshAvailable;

    private int toolbarColor;

    /**
     * Bundle keys for refreshAnimating and refreshAvailable.
     */
    private static final String KEY_START_REFRESH_WHEN_MENU_AVAILABLE = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * True on a fresh launch that did not come from a notification; the first track then starts
     * once playlist and service are both ready.
     */
    private boolean autoPlayPending;

    /**
     * A track index from the launching intent to play once ready, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource arrays list remote tracks; it gates the refresh action, saving on
     * stop and reloading on restart.
     */
    private boolean playlistExpandable;

    // Brings the service's playlist in line with a newly loaded playlist
    private void synchronizePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkInitialized();
                // When the service's playlist is not identical to the activity's but is the same
                // playlist, the new copy's current index is set to the track the service is
                // playing, found by index, then by item, then by uri.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A different playlist in the service is left untouched and is not
                        // replaced by the new one.
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current; otherwise the item is searched for in the new playlist.
                    if (currentTrack == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            // Check this song's item vs the new playlist
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1)
                            {
                                // Try this song's location vs the new playlist
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // Only a valid index is applied, so a track not found (-1) leaves the new
                    // playlist's index as it was.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state whenever the service has a
                // playlist.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service has no playlist or the same one; the service then holds the
            // new instance.
            audioService.setPlaylist(newPlaylist); // Make sure we have a reference to the new playlist
            audioService.playerType = 3;
        }
    }

    // Playlist manager

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action decides between a finished load, a failed load, a finished expansion and
            // an error report.
            String action = intent.getAction();
            if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, against the old one; a service with no
                // playlist counts as playing this one.
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Each loaded playlist keeps the repeat mode of the one it replaces and takes
                    // the shuffle mode from getShuffleMode. Whatever the file stored for these two
                    // modes is not used.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes before the adapter update so the list shows the index the
                    // service is playing.
                    synchronizePlaylist(playlist);

                    setupRecyclerAdapter();

                    // The loaded playlist is written back to the file.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist makes the time label blink, as it does
                    // when the service connects.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

                return;
            }
            else if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Reload the playlist
                expandPlaylist();

                // When no usable saved playlist exists, the receiver rebuilds it by expanding, and
                // that result comes back as PLAYLIST_EXPANDED.
                return;
            }
            else if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that the playlist is not saved again, since the
                // expander was told to save it, and the refresh animation stops even when no
                // playlist was delivered.
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

                return;
            }
            else if ("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is an enum name; only ERROR_EXPANDING stops the refresh animation,
                // and a name not in the enum makes valueOf throw.
                String statusString = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Set ringtone

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Player service

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the service binding connects and cleared in onDestroy; methods that use it check
     * for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession pendingRequest;

    /**
     * On connect the cache service switches to the shared cache file and merges this station's own
     * cache file into it; a disconnect clears the bound flag and the pending request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97291_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Item click from the adapter; a negative position is ignored, any other position is played at
     * once.
     */
    @Override
    public final void a(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id encodes the action and the item id carries the
     * track position, which onContextItemSelected decodes; for example, a long press on position 3
     * with sharing on adds an item with group 4 and id 3.
     */
    @Override
    public final void a(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the position holds an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setRingtone.
            if (showRingtoneMenu && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The item id is the track position, so -1 cannot name a track and goes to the superclass.
        if (itemId == -1)
        {
            // Invalid id
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Groups 1 to 3 set a sound: write-settings access is obtained first and the storage
            // permission after it, each possibly through a dialog, before setRingtone runs.
            case 1:
            {
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(SELECT_TRACK_FOR_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettings(SELECT_TRACK_FOR_RINGTONE, itemId);
                    }
                }
                break;
            }
            case 2:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(SELECT_TRACK_FOR_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettings(SELECT_TRACK_FOR_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case 3:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(SELECT_TRACK_FOR_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettings(SELECT_TRACK_FOR_ALARM_SOUND, itemId);
                    }
                }
                break;
            }
            // Shares the item's description as plain text, or the station name when the
            // description is empty; a missing playlist or item shows a toast instead.
            case 4:
            {
                if (showShareMenu)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String trackTitle = describeNowPlaying(selectedItem);
                            if (trackTitle.length() == 0)
                            {
                                trackTitle = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else
                        {
                            int message = R.string.error_could_not_get_selected_item;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(Radio97291.this, message, duration).show();
                        }
                    }
                    else
                    {
                        int message = R.string.error_no_playlist;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(Radio97291.this, message, duration).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the right
            // lookup for it.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(itemId);
                    if (itemInfo != null)
                    {
                        pendingAudioItem = itemInfo;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads a track and plays it afterwards: a play intent is wrapped in a
            // PendingIntent that the cache service fires when the download ends. Live streams and
            // items that are not downloadable are skipped.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Request codes come from IdGenerator.next so that, as long as the codes
                        // differ, the system does not hand back an earlier PendingIntent with its
                        // old extras.
                        int requestCode = IdGenerator.next();

                        Playlist previousPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.galravik.unitedstatesradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
                        if (previousPlaylist != null)
                        {
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_ID", previousPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97291_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            playIntent.putExtra("com.galravik.unitedstatesradio.extra.TITLE", audioTitle);
                        }
                        Intent loadPlaylistIntent = Radio97291_PlaylistManager.createLoadIntent(this, "Radio97291_playlist.json");
                        // The play intent also carries a pending load intent for this playlist's
                        // file, so the service can load the playlist itself.
                        playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A connected cache service takes the request directly; otherwise
                                // it is started with a DOWNLOAD intent carrying the same uri and
                                // autoplay intent.
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Let the cache service handle the request when it starts
                                Intent downloadIntent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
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
            }
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the track, like a normal item click.
            case 14:
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // A plain download with autoplay off, under the same downloadable and not-live rule.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            // Let the cache service handle the request when it starts
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Pause and stop act only on the track the service is currently playing from this
            // playlist; any other position is ignored.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            // For the current track the playback position is reset as well as the cached progress;
            // for any other track only the cached progress is reset, and only with a cache service
            // connected.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))
                    {
                        // Stop playing track
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.resetPosition();
                        // Also remove from the cache
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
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
            // Deletes the cached copy directly or, without a connected cache service, by starting
            // it with a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galravik.unitedstatesradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedstatesradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the selection as handled, even when nothing was done.
        return true;
    }

    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * The audioBinding flag covers the time between bindService and this callback so onStart and
     * playTrack do not bind twice.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The service comes from a reference held by the binder; the checks below allow for it
            // being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            audioBound = true;

            // The UI is refreshed first, so the buttons and time match the service before any
            // playlist adjustments.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist == null)
            {
                return;
            }
            if (audioService == null)
            {
                return;
            }

            Playlist previousPlaylist;
            previousPlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes the activity's playlist.
            if (previousPlaylist == null || previousPlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePending(false);
            }
            else if (playlist.isSamePlaylist(previousPlaylist))
            {
                playlist = previousPlaylist;
                audioService.playerType = 3;
                audioService.setResumePending(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(previousPlaylist);
                }
            }

            // Play the first track automatically

            if (autoPlayTrack >= 0) // An index was passed in
            {
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play gives the service this playlist and plays its current index, or 0 without a
            // playlist; pause and stop only send the action.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio97291.this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.galravik.unitedstatesradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);

                    // Play the track
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's own index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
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
                        int message = R.string.error_no_playlist;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(Radio97291.this, message, duration).show();
                    }
                }
                return;
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                        int message = R.string.error_no_playlist;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(Radio97291.this, message, duration).show();
                    }
                }
                return;
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    // Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // since another playlist's state must not change this screen.
            if (!isPlayingCurrentPlaylist())
            {
                // Ignore broadcasts received when our playlist is not the current playlist
                return;
            }

            // Respond according to the broadcast
            if ("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.galravik.unitedstatesradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing already shows the pause button and resets the progress to zero
                    // while the title is refreshed.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title, except when it already shows
                    // the no_track text.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn on every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position is in the same units as getPosition. A missing extra shows
                    // 0:00.
                    int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedstatesradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent.getStringExtra("com.galravik.unitedstatesradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (newTitle == null || newTitle.length() == 0)
                {
                    newTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                newTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(newTitle);
            }
            else if ("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.galravik.unitedstatesradio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.galravik.unitedstatesradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Ads are loaded into the same content layout that onCreate uses.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        final String name = getString(R.string.Radio97291_activity_title);
        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Preferences key under which saveListPosition stores the playlist's state.
     */
    private static final String KEY_PLAYER_STATE = "playerState";

    private static String getEventName()
    {
        // Lower-casing "Radio" gives "radio_event".
        String eventName = "Radio".toLowerCase() + "_" + "event";
        return eventName;
    }

    /**
     * Setup runs in a fixed order: control views, list, station id, restored state, auto-play
     * rules from the intent, then the playlist, volume stream, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle instanceState)
    {

        super.onCreate(instanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97291_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID, so the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio97291.this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id already set is kept; -1 takes the default station.
        if (stationId == -1)
        {
            stationId = StationInfo.getDefaultStationId(this);
        }

        // Restore the instance state of this activity and this class
        boolean showingTrackInfo = false;
        if (instanceState != null)
        {
            showingTrackInfo = instanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = instanceState.getString(KEY_LAST_BAD7_HTML);

            pendingAudioItem = (AudioItem) instanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingAudioItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = instanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = instanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = instanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = instanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = instanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = instanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = instanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = instanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = instanceState.getBoolean(KEY_START_REFRESH_WHEN_MENU_AVAILABLE);
            refreshAvailable = instanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = instanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Determines whether or not to auto-play the loaded playlist
        boolean fromNotification = false;

        // Intent
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // A recreation gets -1, so a rotation does not replay the track
            this.autoPlayTrack = (instanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity or a launch from a notification does not auto-play the first track.
        if (instanceState != null || fromNotification)
        {
            autoPlayPending = false;
        }
        else
        {
            autoPlayPending = true;
        }

        // Construct the playlist
        boolean playlistAvailable = Radio97291_PlaylistManager.isLoading(this);
        if (!playlistAvailable)
        {
            // An expandable playlist lists remote tracks, so it is loaded asynchronously and the
            // refresh action is enabled.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97291_track_types, R.array.Radio97291_track_files);
            if (playlistExpandable)
            {
                // There are remote files specified, for example to be downloaded over HTTP

                refreshAvailable = true; // Enable the action to refresh the playlist

                // The age limit is 0 when track info was showing, otherwise one day: 24 × 60 × 60
                // × 1000 = 86,400,000 ms.
                long maxPlaylistAgeMillis = (this.showingTrackInfo || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // No remote tracks, so we don't have to wait for an asynchronous playlist

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Without remote tracks the playlist is built synchronously from the resource
                // arrays with the same url, source, modes and id that expandPlaylist uses.
                expander.url = "Radio97291/radio_playlist_468636_504518_97291";
                expander = expander.addTracks(this, R.array.Radio97291_track_files, R.array.Radio97291_track_titles, R.array.Radio97291_track_descriptions, R.array.Radio97291_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                setupRecyclerAdapter();
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a fresh start they are computed from
            // the resource arrays.
            if (instanceState == null)
            {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97291_track_types, R.array.Radio97291_track_files);
            }
            // An expansion already in progress restarts the refresh animation.
            if (Radio97291_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adContentView);

        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null)
        {
            // The display rotation at creation time.
            lastRotation = d.getRotation();
        }

        // Initialize the label text views
        applyToolbarColor(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled so its callback does not show a dialog for a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        // The layout every find by id in this class searches.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the material theme is enabled.
        boolean canParentBeReached = sharedHelper.isThemeEnabled(this, "material");
        return canParentBeReached;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an always-visible action or removed.
        if (showShareAction)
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

        // Add a refresh item if the playlist is expandable
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
    {
        // -1 means no vibrant color, so the control bar keeps its background; the muted color goes
        // to applyToolbarColor either way.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(mutedColor);
    }

    // Initialize the color

    private void applyToolbarColor(int color)
    {
        // -1 means no color was given: the toolbar theme's text color is used when the theme
        // resolves, otherwise accentColor keeps its value.
        if (color == -1)
        {
            int themeResourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeResourceId));

                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // The tint starts as the accent and becomes the theme's accent color, with the accent as
        // default, when the theme resolves.
        tintColor = accentColor;
        int toolbarThemeResourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0)
        {
            tintColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarThemeResourceId), accentColor);
        }

        // The control images get a SRC_IN filter and the labels a text color, all from
        // accentColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(accentColor);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
        {
            timeCurrentTextView.setTextColor(accentColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
        {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String trackTitle = "";
                // With a loaded track the now-playing text is shared, unless it is empty or reads
                // no_track, followed by the current item's uri when it is shareable.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                }
                else
                {
                    // Without a loaded track the playlist's current item is described; with no
                    // current index and an empty text the station name is used below.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackTitle = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first so the rebuilt playlist reopens at the same
                // place.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This item only shows a toast that there is no current track.
                int message = R.string.no_current_track;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(Radio97291.this, message, duration).show();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items act only with a playlist; otherwise the superclass gets the item.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position and playlist state are saved on every pause.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The info view is inflated here, so removeDialog is needed to get a fresh view; OK
            // and cancel both mark the dialog as no longer showing.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            // Cancelling the progress dialog cancels the pending lookup and removes the dialog;
            // with no task pending the cancel does nothing more.
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, so the info dialog is refilled from the fields each time it is
        // shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fields are applied only while showingTrackInfo is true and a view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // A null or empty title shows the track_has_no_title text.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final View artistTextView = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            TextView artistTxt = (TextView) artistTextView;
                            artistTxt.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final View albumTextView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            TextView albumTxt = (TextView) albumTextView;
                            albumTxt.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final View yearTextView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            TextView yearTxt = (TextView) yearTextView;
                            yearTxt.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final View shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            TextView shoutcastTxt = (TextView) shoutcastTextView;
                            shoutcastTxt.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final View descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            TextView descriptionTxt = (TextView) descriptionTextView;
                            descriptionTxt.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after the text
                            // has been laid out.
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
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                // Showing the progress dialog starts the lookup that matches the item: a stream
                // status lookup, an asset tag read, or a url tag read.
                if (pendingAudioItem != null)
                {
                    final AudioItem audioItem = pendingAudioItem;

                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream whose uri was recorded as unreadable skips the network
                        // request and shows the title and description only.
                        if (isDifferentFromLastHtml(audioItem.uri))
                        {
                            pendingAudioItem = audioItem;
                            StreamInfoListener listener = new StreamInfoListener()
                            {
                                @Override
                                public void infoReady(final StreamMetadata metadata)
                                {
                                    // A status page that can't be read is not asked for again.
                                    lastBadHtml = (metadata == null || metadata == StreamMetadata.empty()) ? audioItem.uri : null;
                                    showTrackInfo(audioItem, metadata);
                                }
                            };

                            StreamInfoTask pendingTask = new StreamInfoTask(listener);
                            this.pendingTask = pendingTask;
                            pendingTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingAudioItem = audioItem;
                        UrlInfoListener listener = new UrlInfoListener()
                        {
                            @Override
                            public void infoReady(AudioTags metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // Asset files are opened through the asset manager; any other file is read
                        // by uri.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask pendingTask = new AssetInfoTask(listener);
                            this.pendingTask = pendingTask;
                            try
                            {
                                String pathFile = audioItem.uri;

                                // The path is taken relative to the playlist folder. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                                // empty folder, or a playlist not loaded yet, uses the uri as it
                                // is.
                                String baseUrl = (playlist != null) ? playlist.folder : null;
                                if (baseUrl != null && !"".equals(baseUrl))
                                {
                                    pathFile = baseUrl + "/" + pathFile;
                                }

                                // An asset that cannot be opened falls back to the title and
                                // description, through the empty-metadata branch of showTrackInfo.
                                AssetFileDescriptor afd = getAssets().openFd(pathFile);

                                pendingTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException err)
                            {
                                err.printStackTrace();

                                this.pendingTask = null;
                                pendingAudioItem = null;

                                if (handler != null)
                                {
                                    handler.post
                                            (
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                                        }
                                                    }
                                            );
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask pendingTask = new UrlInfoTask(listener);
                            this.pendingTask = pendingTask;
                            pendingTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example after recreation, the progress dialog is
                    // removed.
                    if (handler != null)
                    {
                        handler.post
                                (
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                            }
                                        }
                                );
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again,
        // SAVED reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Get the playlist's status and expand or load the playlist if necessary
            PlaylistStatus status = Radio97291_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxPlaylistAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is under way; onPause resets the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState)
    {
        super.onSaveInstanceState(instanceState);

        // Only a pending lookup is saved; onCreate treats its presence as a track info dialog in
        // progress.
        if (pendingAudioItem != null)
        {
            instanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
        }

        instanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);

        instanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;

                // Save scrollY so we can restore the dialog view position
                instanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        instanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        instanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        instanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        instanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        instanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        instanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        instanceState.putBoolean(KEY_START_REFRESH_WHEN_MENU_AVAILABLE, refreshAnimating);
        instanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAvailable);
        instanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts the service with the START action; audioBinding marks the bind as under
        // way until the connection callback sets audioBound.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;

            Intent startIntent = new Intent("com.galravik.unitedstatesradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galravik.unitedstatesradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast handler from audioService
        if (audioServiceReceiver == null)
        {
            // All five service broadcasts go to one receiver.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.galravik.unitedstatesradio.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.unitedstatesradio.broadcast.ERROR");

            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Register broadcast handler from SetRingtoneReceiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedstatesradio.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register broadcast handler from the playlist manager
        if (playlistManagerReceiver == null)
        {
            // PLAYLIST_SAVED is registered too, but the receiver has no branch for it.
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.galravik.unitedstatesradio.Radio97291.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls for a service that is already bound; a fresh bind refreshes them
        // again on connect.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable)
        {
            if (!Radio97291_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (pendingCacheTask != null)
        {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, so no connection is left
        // behind.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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

        // Stop the progress loop; updatePlaybackUi starts it again on the next start
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clear the views
        trackTitleView = null;
        // Views are looked up again after the next start.
        seekBar = null;

        // Stopping the animation also clears refreshAnimating.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}
