/*
 * Drives the Audio607887 screen under Robolectric, with AudioService and the playlist manager
 * registered through a Host and one ContentServer shared by the whole class. Each test opens the
 * screen and waits for the five-row playlist. It then acts as a user would, by tapping rows,
 * clicking controls and picking options or context entries. Afterwards it checks the player and
 * cache service state, the toasts, the started intents and the files on disk. setUp takes the
 * player and cache instances from the host before any screen is built, so tests can read them
 * directly. tearDown takes down any screen before all services.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.ContentServer;

/** Audio607887 as a person uses it: its services bound and started as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio607887Test {
    /**
     * Joined with LOAD, EXPAND or SAVE, this prefix gives the action whose starts host.startedWith
     * counts.
     */
    private static final String PM = "com.miritix.babirye.Audio607887.PlaylistManager.action.";

    /** One server for the class: the playlist builder keeps the first application's settings. */
    private static ContentServer server;
    private Host host;
    private Application app;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio607887> controller;
    /**
     * This is the live activity, so it must be read again from the controller after recreate()
     * replaces it.
     */
    private Audio607887 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        // Stopped only after the last test, matching the single start in startServer.
        server.stop();
    }

    @Before
    public void setUp() {
        host = new Host(AudioService.class, Audio607887_PlaylistManager.class);
        app = host.app;
        // The host is prepared against the shared server before any activity is built, because
        // open() waits for a playlist that comes from it.
        host.readyForScreens(server, 2500);
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // A test that fails before building the screen leaves controller null, so the screen's
        // lifecycle is only unwound when it exists.
        if (controller != null)
            controller.pause().stop().destroy();
        // Services go after the screen, so the screen is destroyed while what it uses still
        // exists.
        host.destroyAll();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem row(int i) {
        // Reads the adapter's item rather than a laid-out view, so any index below the item count
        // works.
        return ((PlaylistAdapter) list().getAdapter()).getItem(i);
    }

    /** Opens the screen and waits for its playlist: the feed's three files, the tone and the stream. */
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(Audio607887.class).setup();
        screen = controller.get();
        // The null check comes first so getItemCount is never called on a missing adapter; any
        // count other than 5 keeps the wait going.
        host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }

    /** Picks the group's entry from the row's own context menu, as a long press fills it. */
    private boolean context(int group, int track) {
        // The host fills the menu as a long press on that row would; a missing group fails here
        // with its number instead of a NullPointerException later.
        MenuItem item = host.entry(screen, group, track);
        assertNotNull("the row's menu has no group " + group, item);
        // Returns the screen's handled flag, which the tests assert is true.
        return screen.onContextItemSelected(item);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensThroughItsManagerWithTheFeedExpandedAndTheControls() throws Exception {
        open();

        // A first open starts exactly one LOAD and one EXPAND; the refresh test later expects both
        // counts to reach 2.
        assertEquals(1, host.startedWith(PM + "LOAD"));
        assertEquals(1, host.startedWith(PM + "EXPAND"));
        // Row 0 is a feed file, so its uri points at the ContentServer's audio path.
        assertTrue(row(0).uri.endsWith("/audio/remote1.wav"));
        assertEquals(AudioItem.TrackType.REMOTE, row(2).type);
        assertEquals("Tone", row(3).title);
        assertEquals(AudioItem.TrackType.ASSET, row(3).type);
        assertTrue(row(4).type.isLiveStream());
        assertEquals(screen.getString(R.string.Audio607887_activity_title), screen.getSupportActionBar().getTitle().toString());
        // Before anything plays, play shows and pause is hidden; the next test checks that they
        // swap once the service plays.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(player.getPlaylist());
    }
    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        open();
        // Row 3 is the bundled "Tone" asset, as the first test shows.
        screen.onItemClick(3);
        host.await(() -> player.isPlaying());

        assertEquals("Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        host.await(() -> player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The current-time label still reads 0:00 right after pausing.
        assertEquals("0:00", text(R.id.time_current));
        screen.findViewById(R.id.next).performClick();
        // From the asset in row 3, next lands on row 4, the live stream, and prev returns to the
        // asset.
        host.await(() -> player.isPlaying() && player.getCurrentItem().type.isLiveStream());
        screen.findViewById(R.id.prev).performClick();
        host.await(() -> player.isPlaying() && player.getCurrentItem().isAsset());
    }

    @Test
    public void nextWithoutAPlaylistSaysThereIsNone() {
        // No open() here, so next is clicked before any playlist has arrived.
        controller = Robolectric.buildActivity(Audio607887.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();

        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreSaved() throws Exception {
        open();
        // Each click moves the repeat mode on, first to ONE_TRACK and then to ALL_TRACKS, and each
        // change shows its own toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        // The options menu sets OFF directly instead of cycling.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        // The screen is fully destroyed and opened again, so the modes checked below must come
        // from the saved playlist.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }

    @Test
    public void sharesWhatPlaysAndOneTrack() throws Exception {
        open();
        screen.onItemClick(3);
        host.await(() -> player.isPlaying());
        // With Tone playing, share sends ACTION_SEND whose text is listening_to filled with the
        // current title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

        // The row's own context entry starts a second send that names row 4 rather than the
        // playing track.
        assertTrue(context(4, 4));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(row(4).title));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndAFilesTitleAndDescription() throws Exception {
        open();
        assertTrue(context(6, 4));
        // Dialog 3 is shown first; once showingTrackInfo turns true, dialog 2 has replaced it.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        host.await(() -> screen.showingTrackInfo);
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        // For the stream, the status text starts with the online string; for a file it is empty,
        // as checked below.
        assertTrue(screen.trackShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));

        // Clearing the flag makes the next wait depend on the new fetch, not on the result already
        // shown.
        screen.showingTrackInfo = false;
        assertTrue(context(6, 3));
        host.await(() -> screen.showingTrackInfo);
        assertEquals("Tone", screen.trackInfoTitle);
        assertEquals(row(3).description, screen.trackDescription);
        assertEquals("", screen.trackShoutcast);
    }

    @Test
    public void aRotationWhileABundledAssetsInfoIsFetchedShowsItBeforeThePlaylistIsBack() throws Exception {
        open();
        assertTrue(context(6, 3));
        // The activity is rebuilt while the asset's info is still being fetched, and the new
        // instance must still show it.
        controller.recreate();
        screen = controller.get();
        // a device restores the showing progress dialog; Robolectric leaves it out of the saved state
        screen.showDialog(3);
        host.await(() -> screen.showingTrackInfo);
        assertEquals("Tone", screen.trackInfoTitle);
    }

    @Test
    public void setsAToneThroughThePermissionStepsAndRefusesTheStream() throws Exception {
        open();
        // WRITE_SETTINGS is granted but storage is not, so the entry below asks for storage and
        // starts no service yet.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        assertTrue(context(3, 3));
        assertNull(shadowOf(app).peekNextStartedService());
        // The permission result is delivered by hand; only this grant lets SetRingtoneService
        // start.
        screen.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent tone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), tone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, tone.getIntExtra("com.miritix.babirye.SetRingtoneService.RINGTONE_TYPE", 0));
        // The folder extra carries the screen's name.
        assertEquals("Audio607887", tone.getStringExtra("com.miritix.babirye.SetRingtoneService.AUDIO_FOLDER"));

        // With storage now granted, the refusal for the stream row comes from the track type, not
        // from a missing permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(context(1, 4));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refreshSpinsWhileExpandingAndThePlaylistIsSavedOnStopAndLoadedOnReturn() throws Exception {
        open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while expanding runs, and collapses only
        // after the second EXPAND.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> host.startedWith(PM + "EXPAND") == 2 && !refresh.isActionViewExpanded());

        // Stopping without destroying is enough to start SAVE and write the playlist JSON into the
        // app's files directory.
        controller.pause().stop();
        host.await(() -> host.startedWith(PM + "SAVE") == 1);
        assertTrue(new File(app.getFilesDir(), "Audio607887_playlist.json").exists());
        controller.destroy();
        open();
        // Reopening starts a second LOAD and a second EXPAND, rather than reusing the first.
        assertEquals(2, host.startedWith(PM + "LOAD"));
        assertEquals(2, host.startedWith(PM + "EXPAND"));
    }

    @Test
    public void downloadsDeletesAndDownloadsThenPlaysARemoteTrack() throws Exception {
        open();
        String uri = row(0).uri;
        // A download of row 0 ends in the DOWNLOADED state with a file at the cache path, and the
        // row's state label follows.
        assertTrue(context(PlaylistAdapter.GROUP_DOWNLOAD, 0));
        host.await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getCachePath(uri));
        assertTrue(file.exists());
        assertEquals(screen.getString(R.string.cache_state_downloaded),
                ((TextView) list().getChildAt(0).findViewById(R.id.track_row_state)).getText().toString());
        assertTrue(context(PlaylistAdapter.GROUP_DELETE, 0));
        // The delete is awaited through the file itself, since the file is what the entry removes.
        host.await(() -> !file.exists());

        // Download-and-play on row 1 both caches the file and makes that row the current item.
        assertTrue(context(PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY, 1));
        host.await(() -> player.isPlaying() && row(1).uri.equals(player.getCurrentItem().uri));
        assertTrue(new File(cache.getCachePath(row(1).uri)).exists());
    }

    @Test
    public void theCacheServiceIsBoundWithTheScreenAndItsSyncKeepsAPresentFileAndUnpinsAMissingOne() throws Exception {
        // The network is reported as connected Wi-Fi before the screen opens.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open();
        String present = row(0).uri, missing = row(1).uri;
        // Both rows are marked downloaded and pinned, but a file is created only for the first.
        for (String uri : new String[]{present, missing}) {
            cache.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
            cache.setItemPinned(uri, true);
        }
        File file = new File(cache.getCachePath(present));
        file.getParentFile().mkdirs();
        // An empty file is enough, since only its existence is checked.
        new FileOutputStream(file).close();
        controller.pause().stop();
        // Stopping the screen unbinds two service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        // Restarting binds again; the sync then unpins the uri with no file and keeps the pin on
        // the one that has a file.
        controller.restart().resume();
        host.await(() -> !cache.getItem(missing).pinned);
        assertTrue(cache.getItem(present).pinned);
    }

    @Test
    public void startOverOnARowThatIsNotCurrentLeavesThePlayingTrackAlone() throws Exception {
        open();
        screen.onItemClick(3);
        host.await(() -> player.isPlaying());
        // Playing for 1000 ms makes the recorded position at least 1000, which the last assertion
        // relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Row 0 is given a cache state before the reset and is not the playing track.
        cache.setItemState(row(0).uri, CacheItem.CacheState.STOPPED);
        int position = player.getPosition();
        assertTrue(context(PlaylistAdapter.GROUP_RESET, 0));
        host.run();
        // The position has not gone back, so resetting another row left Tone playing on.
        assertTrue(player.getPosition() >= position && position >= 1000);
    }

    @Test
    public void gotoCurrentTrackAnswersAndStopStops() throws Exception {
        open();
        screen.onItemClick(3);
        host.await(() -> player.isPlaying());
        // The answer is no_current_track even while Tone plays.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(() -> player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
