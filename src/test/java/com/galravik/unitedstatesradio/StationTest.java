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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * Every job of a station screen, run for each station from the app's start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio97270"},
            {"Radio97283"},
            {"Radio97284"},
            {"Radio97285"},
            {"Radio97286"}});
    }

    private final String station;
    private Host host;
    private ActivityController<Activity> controller;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private String[] array(String name) throws Exception {
        return host.app.getResources().getStringArray(R.array.class.getField(station + "_" + name).getInt(null));
    }

    /** Opens the station from the launcher's list, as a person would. */
    @SuppressWarnings("unchecked")
    private Activity open(boolean fromNotification) throws Exception {
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        String title = host.app.getString(R.string.class.getField(station + "_activity_title").getInt(null));
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position).toString())) {
            ++position;
        }
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + "." + station, intent.getComponent().getClassName());
        intent.putExtra("fromNotification", fromNotification);
        controller = Robolectric.buildActivity((Class<Activity>)Class.forName(intent.getComponent().getClassName()), intent).setup();
        host.advance(500);
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.advance(500);
    }

    private void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.advance(500);
    }

    /** The station's tracks, with the playlist entry expanded into the two streams it names. */
    private int expandedSize() throws Exception {
        return array("track_files").length + 1;
    }

    @Test
    public void opensFromLauncherListingTracksAndAutoplaysOnFirstOpenOnly() throws Exception {
        Activity activity = open(false);
        assertEquals(expandedSize(), list(activity).getAdapter().getItemCount());
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(array("track_titles")[0], text(activity, R.id.track_title));

        // Neither a recreation nor an opening from the notification starts playback again.
        activity.findViewById(R.id.stop).performClick();
        host.settle();
        controller.recreate();
        host.advance(500);
        assertTrue(host.audioService.isStopped());
        open(true);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void playsFromThePlayButtonAndFromARow() throws Exception {
        Activity activity = open(true);
        click(activity, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(array("track_titles")[0], text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        host.advance(3000);
        assertEquals("0:03", text(activity, R.id.time_current));

        int last = expandedSize() - 1;
        list(activity).findViewHolderForAdapterPosition(last).itemView.performClick();
        host.advance(500);
        assertEquals(last, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(host.audioService.getCurrentItem().title, text(activity, R.id.track_title));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void pausesWithBlinkingTimeAndStopsFromButtonsAndMenu() throws Exception {
        Activity activity = open(false);
        click(activity, R.id.pause);
        assertTrue(host.audioService.isPaused());
        View time = activity.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        host.advance(500);
        assertTrue(visibility != time.getVisibility());

        click(activity, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(activity, R.id.play);
        assertTrue(host.audioService.isPlaying());
        menu(activity, R.id.stop);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhilePlayingAndMoveTheSelectionWhileStopped() throws Exception {
        Activity activity = open(false);
        click(activity, R.id.next);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(host.audioService.getPlaylist().getItem(1).title, text(activity, R.id.track_title));
        assertTrue(host.audioService.isPlaying());
        click(activity, R.id.prev);
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());

        click(activity, R.id.stop);
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isStopped());
        click(activity, R.id.prev);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleReachServiceAndPreferences() throws Exception {
        Activity activity = open(false);
        SharedPreferences prefs = activity.getSharedPreferences("com.galravik.unitedstatesradio.AudioActivity", 0);
        menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesFromTheMenuAndFromARowContextMenu() throws Exception {
        Activity activity = open(false);
        menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, array("track_titles")[0] + " " + array("track_files")[0]),
            share.getStringExtra(Intent.EXTRA_TEXT));

        int last = expandedSize() - 1;
        AudioItem item = host.audioService.getPlaylist().getItem(last);
        assertTrue(list(activity).findViewHolderForAdapterPosition(last).itemView.showContextMenu());
        chooseContextItem(activity, last, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, item.title + " " + item.uri),
            share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void chooseContextItem(Activity activity, int row, int titleResId) throws Exception {
        ListView items = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleResId);
        for (int index = 0; index < items.getAdapter().getCount(); ++index) {
            if (title.equals(items.getAdapter().getItem(index).toString())) {
                shadowOf(items).performItemClick(index);
                host.advance(500);
                return;
            }
        }
        throw new AssertionError("No context menu item " + title);
    }

    @Test
    public void refreshExpandsThroughThePlaylistManagerSavesAndLoadsWhileFresh() throws Exception {
        Activity activity = open(true);
        File saved = activity.getFileStreamPath(station + "_playlist.json");
        assertTrue(saved.exists());
        saved.delete();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        host.advance(500);
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        assertTrue(saved.exists());
        assertEquals(expandedSize(), list(activity).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // A later open loads the saved file while it is fresh.
        open(true);
        assertEquals(PlaylistStatus.SAVED, readStatus());
        assertEquals(expandedSize(), list(controller.get()).getAdapter().getItemCount());
    }

    /** The manager's status file; some managers name it after their action prefix, with its final dot. */
    private PlaylistStatus readStatus() throws Exception {
        String name = "com.galravik.unitedstatesradio." + station + ".PlaylistManager";
        SharedPreferences prefs = host.app.getSharedPreferences(name, 0);
        return PlaylistStatus.valueOf((prefs.contains("STATUS") ? prefs : host.app.getSharedPreferences(name + ".", 0))
            .getString("STATUS", "UNKNOWN"));
    }

    @Test
    public void goToCurrentTrackToastsAndStateSurvivesRecreation() throws Exception {
        Activity activity = open(false);
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        String title = text(activity, R.id.track_title);
        controller.recreate();
        host.settle();
        assertEquals(title, text(controller.get(), R.id.track_title));
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
    }
}
