/*
 * Runs one checklist of station-screen behaviour once for each station in stations(), each test
 * with its own Host. open() goes from the launcher list to the station activity as a user would,
 * after leave() has closed any earlier screen. Tests then act through click(), menu() or recycler
 * rows, each followed by host.advance() so the service, the playlist manager and the tasks catch
 * up. Assertions read the shared AudioService, views, toasts, dialogs, the manager broadcasts that
 * listenToManager() records, and the preference files the screen and manager write. Per-station
 * resources, classes and static members are found by reflection, using the station name as a
 * prefix.
 */
package com.galravik.unitedstatesradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ScrollView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * Every job of a station screen, run for each station from the app's start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class StationTest {

    /**
     * {0} puts the station name in each test's name; each name must match a station activity
     * class, its resource prefixes and its _PlaylistManager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"Radio97259"},
            {"Radio97260"},
            {"Radio97268"},
            {"Radio97269"},
            {"Radio97270"},
            {"Radio97271"},
            {"Radio97272"},
            {"Radio97273"},
            {"Radio97274"},
            {"Radio97275"},
            {"Radio97276"},
            {"Radio97277"},
            {"Radio97278"},
            {"Radio97279"},
            {"Radio97280"},
            {"Radio97281"},
            {"Radio97282"},
            {"Radio97283"},
            {"Radio97284"},
            {"Radio97285"},
            {"Radio97286"},
            {"Radio97287"},
            {"Radio97288"},
            {"Radio97289"},
            {"Radio97290"},
            {"Radio97291"},
            {"Radio97292"},
            {"Radio97293"},
            {"Radio97294"},
            {"Radio97295"},
            {"Radio97296"},
            {"Radio97297"},
            {"Radio97298"}});
    }

    private final String station;
    private Host host;
    /**
     * The open station's controller, or null when none is open; open() sets it and leave() clears
     * it.
     */
    private ActivityController<Activity> controller;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        // A new Host per test gives a fresh AudioService and executor, and tearDown's close()
        // drops broadcast receivers, so no state carries between tests.
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private String[] array(String name) throws Exception {
        // For station Radio97259 and name track_files, this reads R.array.Radio97259_track_files;
        // a missing field throws NoSuchFieldException.
        return host.app.getResources().getStringArray(R.array.class.getField(station + "_" + name).getInt(null));
    }

    /** Opens the station from the launcher's list, as a person would, after leaving the screen opened before. */
    @SuppressWarnings("unchecked")
    private Activity open(boolean fromNotification) throws Exception {
        // The earlier screen is torn down first, so one station activity at most is alive.
        leave();
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        // The row is found by the station's activity title string rather than by position, since
        // the launcher's order is not fixed here.
        String title = host.app.getString(R.string.class.getField(station + "_activity_title").getInt(null));
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position).toString())) {
            ++position;
        }
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The launcher must start exactly the class named after the station.
        assertEquals(getClass().getPackage().getName() + "." + station, intent.getComponent().getClassName());
        // The flag is added to the recorded intent before the activity is built, so the screen
        // reads it as if the intent had come from its notification.
        intent.putExtra("fromNotification", fromNotification);
        controller = Robolectric.buildActivity((Class<Activity>)Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Half a second lets the playlist load and any autoplay start before the test looks.
        host.advance(500);
        return controller.get();
    }

    /** Leaves the open station screen, as the back button does. */
    private void leave() throws Exception {
        if (controller != null) {
            // Pause, stop and destroy follow the lifecycle order of a back press, and the settle
            // lets the service and manager react.
            controller.pause().stop().destroy();
            controller = null;
            host.settle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity activity) {
        // A RecyclerView binds view holders only once it is measured and laid out, so a fixed 480
        // by 1600 size is given before rows are looked up by position; rows past that height may
        // have no holder.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // Each UI action is followed by 500 ms of simulated time so the service and screen settle.
        host.advance(500);
    }

    private void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.advance(500);
    }

    /** The station's tracks, with the playlist entry expanded into the two streams it names. */
    private int expandedSize() throws Exception {
        // One entry of track_files is a playlist that Host registers as two streams, so there is
        // one row more than entries; five entries give six rows.
        return array("track_files").length + 1;
    }

    @Test
    public void opensFromLauncherListingTracksAndAutoplaysOnFirstOpenOnly() throws Exception {
        // open(false) is the plain launcher path, which is expected to start the first row
        // playing.
        Activity activity = open(false);
        assertEquals(expandedSize(), list(activity).getAdapter().getItemCount());
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(array("track_titles")[0], text(activity, R.id.track_title));

        // Neither a recreation, even of a launch with a track to play, nor an opening from the
        // notification starts playback again.
        activity.findViewById(R.id.stop).performClick();
        // Settling without advancing the clock only delivers the stop.
        host.settle();
        // The extra asks for track 1 on the intent that the recreated screen gets; playback must
        // still not start.
        activity.getIntent().putExtra("AutoPlayTrack", 1);
        controller.recreate();
        host.advance(500);
        assertTrue(host.audioService.isStopped());
        // A notification open of a fresh screen must not play either.
        open(true);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void playsFromThePlayButtonAndFromARow() throws Exception {
        Activity activity = open(true);
        click(activity, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(array("track_titles")[0], text(activity, R.id.track_title));
        // While playing, the play button is hidden and pause shows.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Three seconds after play, the elapsed time reads 0:03 in minutes:seconds.
        host.advance(3000);
        assertEquals("0:03", text(activity, R.id.time_current));
        // The service plays in the foreground; its notification opens the station, which knows where it came from.
        Intent fromNotification = shadowOf(shadowOf(host.audioService).getLastForegroundNotification().contentIntent)
            .getSavedIntent();
        assertEquals(activity.getClass().getName(), fromNotification.getComponent().getClassName());
        assertTrue(fromNotification.getBooleanExtra("fromNotification", false));

        // last is the final row's index, five when there are six rows.
        int last = expandedSize() - 1;
        list(activity).findViewHolderForAdapterPosition(last).itemView.performClick();
        host.advance(500);
        assertEquals(last, host.audioService.getPlaylist().getCurrentIndex());
        // The title shown follows the service's current item, not the station's title array.
        assertEquals(host.audioService.getCurrentItem().title, text(activity, R.id.track_title));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void anEndingTrackGoesOnAsTheRepeatModeSaysAndAPlayerErrorShowsInTheTitle() throws Exception {
        Activity activity = open(true);
        int last = expandedSize() - 1;
        // Each 6000 ms advance outlasts the 5000 ms that Host gives each file and asset, so a
        // file-backed track ends once within it.
        menu(activity, R.id.repeat_mode_single);
        list(activity).findViewHolderForAdapterPosition(last).itemView.performClick();
        host.advance(6000);
        // ONE_TRACK starts the same row again.
        assertEquals(last, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        menu(activity, R.id.repeat_mode_all);
        host.advance(6000);
        // ALL_TRACKS wraps from the last row to row 0.
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        menu(activity, R.id.repeat_mode_off);
        list(activity).findViewHolderForAdapterPosition(last).itemView.performClick();
        host.advance(6000);
        // With repeat off, the last track's end stops playback.
        assertTrue(host.audioService.isStopped());

        AudioItem item = host.audioService.getPlaylist().getItem(0);
        // Row 0 is pointed at a path the server lacks, and Robolectric's player is set to throw
        // IOException for that source, so playing row 0 fails.
        item.uri = Host.server.url("/audio/missing.mp3");
        org.robolectric.shadows.ShadowMediaPlayer.addException(
            org.robolectric.shadows.util.DataSource.toDataSource(item.uri), new java.io.IOException("Not found"));
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.advance(500);
        assertTrue(host.audioService.isStopped());
        // The exception's message is what the title view shows.
        assertEquals("Not found", text(activity, R.id.track_title));
    }

    @Test
    public void pausesWithBlinkingTimeAndStopsFromButtonsAndMenu() throws Exception {
        Activity activity = open(false);
        click(activity, R.id.pause);
        assertTrue(host.audioService.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused the elapsed time blinks, so 500 ms later its visibility has flipped.
        int visibility = time.getVisibility();
        host.advance(500);
        assertTrue(visibility != time.getVisibility());

        click(activity, R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stop clears the title, resets the time and leaves the time visible even if the blink had
        // hidden it.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(activity, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Stop from the options menu works as the button does.
        menu(activity, R.id.stop);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhilePlayingAndMoveTheSelectionWhileStopped() throws Exception {
        Activity activity = open(false);
        // While playing, next goes through the service: index 1, still playing.
        click(activity, R.id.next);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(host.audioService.getPlaylist().getItem(1).title, text(activity, R.id.track_title));
        assertTrue(host.audioService.isPlaying());
        click(activity, R.id.prev);
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());

        click(activity, R.id.stop);
        // While stopped, two nexts move only the current index to 2, and nothing plays.
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isStopped());
        click(activity, R.id.prev);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleReachServiceAndPreferences() throws Exception {
        // The screen's preferences file is named after AudioActivity; seeding SHUFFLE before
        // opening must carry into the service's playlist.
        SharedPreferences prefs = host.app.getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", 0);
        prefs.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Activity activity = open(false);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        menu(activity, R.id.shuffle_mode_off);
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        // The mode is stored under REPEAT_MODE by its enum name.
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // A refresh of the playlist keeps the mode.
        menu(activity, R.id.refresh);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        menu(activity, R.id.repeat_mode_off);
        // Starting from OFF, each tap on the repeat indicator steps to ONE_TRACK, ALL_TRACKS and
        // back to OFF, each with its own toast.
        Object[][] cycle = {
            {Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song},
            {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs},
            {Playlist.RepeatMode.OFF, R.string.repeat_is_off}};
        for (Object[] step : cycle) {
            click(activity, R.id.indicator_repeat);
            assertEquals(step[0], host.audioService.getPlaylist().repeatMode);
            assertEquals(activity.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
        }

        // The shuffle indicator toggles SHUFFLE and SEQUENTIAL, stores the mode and toasts each
        // change.
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // On then off through the menu must end in SEQUENTIAL, stored under PLAYLIST_MODE.
        menu(activity, R.id.shuffle_mode_on);
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesFromTheMenuAndFromARowContextMenu() throws Exception {
        Activity activity = open(false);
        // The menu shares the first track: listening_to filled with its title and file URI, joined
        // by a space.
        menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, array("track_titles")[0] + " " + array("track_files")[0]),
            share.getStringExtra(Intent.EXTRA_TEXT));

        // The context-menu share uses the first FILE row, and its text is built from that item's
        // title and uri.
        int row = row(AudioItem.Type.FILE);
        AudioItem item = host.audioService.getPlaylist().getItem(row);
        chooseContextItem(activity, row, R.string.audio_context_menu_share);
        host.advance(500);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, item.title + " " + item.uri),
            share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The first row of a type in the service's playlist. */
    private int row(AudioItem.Type type) {
        // Scans from row 0, so the station must have at least one item of the type.
        Playlist playlist = host.audioService.getPlaylist();
        int row = 0;
        while (playlist.getItem(row).type != type) {
            ++row;
        }
        return row;
    }

    /** Long-presses a row and chooses an item of its context menu. */
    private void chooseContextItem(Activity activity, int row, int titleResId) throws Exception {
        // showContextMenu() must report a shown menu; its items are then read from the latest
        // AlertDialog's list and matched by title text.
        assertTrue(list(activity).findViewHolderForAdapterPosition(row).itemView.showContextMenu());
        ListView items = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleResId);
        for (int index = 0; index < items.getAdapter().getCount(); ++index) {
            if (title.equals(items.getAdapter().getItem(index).toString())) {
                shadowOf(items).performItemClick(index);
                return;
            }
        }
        // No item with that title fails the test.
        throw new AssertionError("No context menu item " + title);
    }

    /**
     * Filled by listenToManager()'s receiver in delivery order; tests clear it before each step
     * they check.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();

    /** Records the names of the broadcasts the station's playlist manager sends. */
    private void listenToManager() {
        // Catches the manager's five status actions for this station; each is recorded by its last
        // segment, and ERROR also gets its STATUS extra, such as "ERROR ERROR_EXPANDING".
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(managerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.STATUS");
                managerBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (intent.getAction().endsWith("ERROR") ? " " + status : ""));
            }
        }, filter);
    }

    private String managerPrefix() {
        // Manager actions are named with the package, the station and PlaylistManager, followed by
        // a dot.
        return "com.galravik.unitedstatesradio." + station + ".PlaylistManager.";
    }

    @Test
    public void refreshExpandsThroughThePlaylistManagerSavesAndLoadsWhileFresh() throws Exception {
        // The receiver is registered before opening, so the broadcasts sent during the first open
        // are caught.
        listenToManager();
        Activity activity = open(true);
        // The first open finds no saved playlist, so it expands and then saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        File saved = activity.getFileStreamPath(station + "_playlist.json");
        // Deleting the saved file lets the test see that refresh writes it again.
        saved.delete();
        managerBroadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Until the work settles, the refresh item's action view stays expanded as progress;
        // afterwards it collapses.
        assertTrue(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        host.advance(500);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        assertTrue(saved.exists());
        assertEquals(expandedSize(), list(activity).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // A later open loads the saved file while it is fresh, and expands again once it is stale.
        managerBroadcasts.clear();
        // While the saved file is fresh, opening loads it and does not expand.
        open(true);
        assertTrue(managerBroadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(expandedSize(), list(controller.get()).getAdapter().getItemCount());
        leave();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Backdates the saved timestamp by two days (2 * 86400000 ms), so the next open finds the
        // file stale.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":"
            + (System.currentTimeMillis() - 2 * 86400000L)).getBytes(StandardCharsets.UTF_8));
        managerBroadcasts.clear();
        open(true);
        assertEquals(PlaylistStatus.SAVED, readStatus());
        // containsAll is used because other broadcasts may come in between these.
        assertTrue(managerBroadcasts.containsAll(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED")));
    }

    /** The manager's static setter of its playlist, under the name the station's manager gives it. */
    private Method playlistSetter() throws Exception {
        // The setter's name differs between stations, so the first static method found that takes
        // exactly one Playlist is used.
        for (Method method : Class.forName(getClass().getPackage().getName() + "." + station + "_PlaylistManager")
                .getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                return method;
            }
        }
        throw new AssertionError("No playlist setter in the playlist manager of " + station);
    }

    @Test
    public void playlistManagerErrorsAndCancelEndInTheirStatus() throws Exception {
        listenToManager();
        Activity activity = open(true);
        // An expansion that fails stops the refresh progress.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh is only queued at this point, so clearing the manager's playlist before
        // advancing makes its expansion fail.
        Method setLastPlaylist = playlistSetter();
        setLastPlaylist.setAccessible(true);
        setLastPlaylist.invoke(null, (Object)null);
        managerBroadcasts.clear();
        host.advance(500);
        // Exactly one broadcast: the expansion error.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), managerBroadcasts);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus());
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));

        // Saving with no playlist, and a cancel before an expansion, end in their errors.
        host.start(new Intent(managerPrefix() + "action.SAVE").setClassName(host.app, getClass().getPackage().getName() + "." + station + "_PlaylistManager")
            .putExtra("com.galravik.unitedstatesradio.PlaylistManager.extra.FILENAME", station + "_playlist.json"));
        // SAVE runs through Host.start() while the playlist is still null, which must end in
        // ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus());
        Class<? extends IntentService> managerClass = Class.forName(getClass().getPackage().getName() + "."
            + station + "_PlaylistManager").asSubclass(IntentService.class);
        // A manager built by hand gets CANCEL through onStartCommand first and then EXPAND through
        // onHandleIntent on the same instance.
        IntentService manager = Robolectric.buildIntentService(managerClass).create().get();
        manager.onStartCommand(new Intent(managerPrefix() + "action.CANCEL"), 0, 1);
        // A non-null playlist this time, so the error can only come from the cancel.
        setLastPlaylist.invoke(null, new Playlist());
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        managerBroadcasts.clear();
        handle.invoke(manager, new Intent(managerPrefix() + "action.EXPAND"));
        // Delivers the broadcast that the direct call queued.
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), managerBroadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus());
    }

    /** The manager's status file; some managers name it after their action prefix, with its final dot. */
    private PlaylistStatus readStatus() throws Exception {
        String name = "com.galravik.unitedstatesradio." + station + ".PlaylistManager";
        SharedPreferences prefs = host.app.getSharedPreferences(name, 0);
        // Looks for STATUS in the file named after the manager, and otherwise in the same name
        // with a trailing dot; a missing value falls back to UNKNOWN, which goes through valueOf
        // like any stored name.
        return PlaylistStatus.valueOf((prefs.contains("STATUS") ? prefs : host.app.getSharedPreferences(name + ".", 0))
            .getString("STATUS", "UNKNOWN"));
    }

    /** Opens a row's track info and returns the dialog that shows it. */
    private Dialog trackInfo(Activity activity, int row) throws Exception {
        chooseContextItem(activity, row, R.string.audio_context_menu_track_info);
        // The info is read in a task, so time is advanced before the dialog is taken.
        host.advance(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, which lets tests assert that a section is absent.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** True if the screen keeps the value in one of its fields. */
    private static boolean remembers(Activity activity, String value) throws Exception {
        // Only fields declared on the activity's own class are checked, not inherited ones.
        for (Field field : activity.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if ((field.getType() == String.class) && value.equals(field.get(activity))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackInfoOnALiveStreamShowsTheStationStatusAndRemembersAStatusPageThatFails() throws Exception {
        Activity activity = open(true);
        int row = row(AudioItem.Type.STREAM);
        AudioItem item = host.audioService.getPlaylist().getItem(row);
        // A listener connection stays open while the status page is read, and the page's first
        // field must be above zero.
        try (InputStream listener = new URL(item.uri).openStream()) {
            listener.read();
            String[] status;
            try (InputStream page = new URL(new URL(item.uri), "7.html").openStream()) {
                // Tags are removed and the text is split on commas into at most seven fields, so
                // the last field keeps any commas it has; fields 0, 2, 3, 4 and 5 fill the
                // listener and bitrate lines, and field 6 follows the title after a blank line.
                status = new String(page.readAllBytes(), StandardCharsets.ISO_8859_1).replaceAll("<[^>]*>", "").split(",", 7);
            }
            assertTrue(Integer.parseInt(status[0]) > 0);
            Dialog dialog = trackInfo(activity, row);
            String nl = System.getProperty("line.separator");
            assertEquals(item.title + nl + nl + status[6], text(dialog, R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, Integer.parseInt(status[0]), Integer.parseInt(status[4])) + nl
                + activity.getString(R.string.metadata_peak_listeners, Integer.parseInt(status[2])) + nl
                + activity.getString(R.string.metadata_max_listeners, Integer.parseInt(status[3])) + nl
                + activity.getString(R.string.metadata_bitrate, Integer.parseInt(status[5])), text(dialog, R.id.shoutcast_text));
            assertEquals(item.description, text(dialog, R.id.description_text));
            dialog.dismiss();
        }

        // A stream whose status page can't be read shows what the item says, and is not asked again.
        item.uri = Host.server.url("/offline");
        Dialog dialog = trackInfo(activity, row);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        // The failed URL is kept in one of the screen's String fields.
        assertTrue(remembers(activity, item.uri));
        dialog.dismiss();
        // Asking again must queue no task, since the remembered URL is not fetched again.
        chooseContextItem(activity, row, R.string.audio_context_menu_track_info);
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(host.tasks.hasQueuedTasks());
        host.settle();
        assertEquals(item.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOnAFileAndAnAssetShowsTheirTags() throws Exception {
        Activity activity = open(true);
        // Expected tags come from the same shadow that Host filled from each file's ID3 frames.
        MediaMetadataRetriever tags = new MediaMetadataRetriever();
        for (AudioItem.Type type : new AudioItem.Type[] {AudioItem.Type.FILE, AudioItem.Type.ASSET}) {
            int row = row(type);
            AudioItem item = host.audioService.getPlaylist().getItem(row);
            if (type == AudioItem.Type.FILE) {
                tags.setDataSource(item.uri, new HashMap<String, String>());
            }
            else {
                // The asset is opened the way Host keys it, by descriptor offset, so the lookup
                // finds the registered tags.
                android.content.res.AssetFileDescriptor asset = activity.getAssets().openFd(item.uri);
                tags.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            Dialog dialog = trackInfo(activity, row);
            assertEquals(tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), text(dialog, R.id.title_text));
            assertEquals(tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), text(dialog, R.id.artist_text));
            assertEquals(tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), text(dialog, R.id.album_text));
            assertEquals(tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), text(dialog, R.id.year_text));
            // Files and assets have no stream-status section.
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            dialog.dismiss();
        }

        // A file without a title tag shows the item's title; an asset that can't be opened shows the item.
        int file = row(AudioItem.Type.FILE);
        AudioItem fileItem = host.audioService.getPlaylist().getItem(file);
        // An empty title tag makes the dialog fall back to the item's title.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
            org.robolectric.shadows.util.DataSource.toDataSource(fileItem.uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        Dialog dialog = trackInfo(activity, file);
        assertEquals(fileItem.title, text(dialog, R.id.title_text));
        dialog.dismiss();
        AudioItem asset = host.audioService.getPlaylist().getItem(row(AudioItem.Type.ASSET));
        // Not an asset the app holds, so opening it fails.
        asset.uri = "missing.mp3";
        int toasts = ShadowToast.shownToastCount();
        chooseContextItem(activity, row(AudioItem.Type.ASSET), R.string.audio_context_menu_track_info);
        host.advance(500);
        dialog = ShadowDialog.getLatestDialog();
        // A dialog that is not showing means the station reported the failure another way.
        if (!dialog.isShowing()) {
            // Some stations tell of it in a toast instead, their own fallback.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            return;
        }
        assertEquals(asset.title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(asset.description, text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTrackInfoCancelsItsTaskAndAnOpenDialogSurvivesRecreation() throws Exception {
        Activity activity = open(true);
        chooseContextItem(activity, row(AudioItem.Type.STREAM), R.string.audio_context_menu_track_info);
        // Only the main looper is idled, so the info task stays queued while its progress dialog
        // shows.
        shadowOf(activity.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing() && host.tasks.hasQueuedTasks());
        progress.cancel();
        host.advance(500);
        // After the cancel, the progress dialog is still the latest one and is closed, so no info
        // dialog was opened.
        assertTrue((ShadowDialog.getLatestDialog() == progress) && !progress.isShowing());

        // A recreation while an asset's info is read gets the info all the same.
        chooseContextItem(activity, row(AudioItem.Type.ASSET), R.string.audio_context_menu_track_info);
        shadowOf(activity.getMainLooper()).idle();
        // Recreated while the asset's task is still queued; advancing then runs the task, and its
        // dialog must appear on the new screen.
        controller.recreate();
        host.advance(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // controller.get() now returns the recreated activity.
        activity = controller.get();

        Dialog dialog = trackInfo(activity, row(AudioItem.Type.FILE));
        String title = text(dialog, R.id.title_text);
        ScrollView scroll = dialog.findViewById(R.id.scrollview);
        // The scroll position, like the dialog, must survive recreation; this relies on
        // ShadowManagedDialogs running Activity's own managed-dialog code.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        controller.recreate();
        host.advance(500);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(40, ((ScrollView)dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void goToCurrentTrackToastsAndStateSurvivesRecreation() throws Exception {
        Activity activity = open(false);
        // The menu item answers with the no_current_track toast.
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        String title = text(activity, R.id.track_title);
        controller.recreate();
        host.settle();
        assertEquals(title, text(controller.get(), R.id.track_title));
        // The recreated screen must rebuild its options menu, refresh item included.
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
    }
}
