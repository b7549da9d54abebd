/*
 * Drives the Audio543911 screen through Robolectric as a user would, with the real audio and cache
 * services it binds and a local content server that answers the remote track's requests. Each test
 * opens the screen, acts on it through clicks, menu items, context-menu entries or seek-bar
 * events, then checks the views, toasts, started intents and service state. After every action the
 * helpers call host.run(), so the work that step set off in the services has happened before the
 * assertions look. Playlist entries are addressed by position, so the constants must follow the
 * order in which the screen builds its list.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import stubs.ContentServer;

/** The Audio543911 screen, used as a person would use it, with the services it binds and starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio543911Test {
    /**
     * Passed to host.readyForScreens; the one-second waits and the 2000 ms seek below all stay
     * inside it.
     */
    private static final int TRACK_MS = 2500;
    /**
     * Positions in the screen's four-entry playlist: the first test checks that TONE1 is "Tone
     * one" and that REMOTE points at the content server. Position 1 ("Tone two") is reached by
     * Next and shared by item id 1.
     */
    private static final int TONE1 = 0, REMOTE = 2, STREAM = 3;

    /**
     * Started on a free port (0) for each test; base holds its actual address, so the remote
     * track's expected URI is built from the port it got.
     */
    private ContentServer server;
    private String base;
    private Host host;
    private Application app;
    /**
     * Taken from the host after readyForScreens, so the assertions read the same service the
     * screen hands its playlist to.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Kept so tearDown can close whichever screen is open last; tests that reopen the screen
     * destroy the old one before open() overwrites this.
     */
    private ActivityController<Audio543911> controller;
    private Audio543911 activity;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        base = "http://127.0.0.1:" + server.port();
        host = new Host(AudioService.class);
        app = host.app;
        // Storage is mounted so the ringtone steps pass their storage check; one test sets it to
        // removed to get the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both cache names are set before host.readyForScreens, which readies the services, so the
        // cache service is fetched after these entries are in place.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio543911_cache.dat", null);
        host.readyForScreens(server, TRACK_MS);
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The screen is torn down first, while the services it bound still exist, and the server
        // stops last.
        if (controller != null)
            controller.pause().stop().destroy();
        host.destroyAll();
        server.stop();
    }

    private Audio543911 open() {
        // setup() takes the activity through create, start and resume; host.run() then lets the
        // services act on what starting the screen set off.
        controller = Robolectric.buildActivity(Audio543911.class).setup();
        activity = controller.get();
        host.run();
        return activity;
    }

    private void idleFor(int ms) {
        // Advances the main looper's clock by ms, which fires the screen's timed updates such as
        // the time display and the pause blink, then runs the services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private void click(int id) {
        // The click goes straight to the view's listener, and host.run() follows so the service
        // has acted before the caller asserts.
        activity.findViewById(id).performClick();
        host.run();
    }

    private boolean menu(int id) {
        // The screen's options handler gets a fake item that carries only the id; the returned
        // boolean says whether the screen handled it, which the goto-current-track test checks.
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
        return handled;
    }

    /** Picks an entry of a row's context menu: the group says what, the item id which track. */
    private void contextMenu(int group, int track) {
        // host.entry gives null when the row's menu lacks that group, which several tests assert
        // directly; here the entry must exist and its item id must equal the row position.
        MenuItem item = host.entry(activity, group, track);
        assertNotNull("the row's menu has no group " + group, item);
        assertEquals(track, item.getItemId());
        activity.onContextItemSelected(item);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown, which is why the blink test compares raw
        // visibility values instead.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call reads only the share
        // started since the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // It opens with its playlist, the music controls and its title.
    @Test
    public void opensWithItsPlaylistControlsAndTitle() {
        open();
        assertEquals(activity.getString(R.string.Audio543911_activity_title), activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Four entries: positions 0 and 1 are the tones, 2 is the remote file on the content
        // server and 3 is the stream.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone one", ((PlaylistAdapter) list.getAdapter()).getItem(TONE1).title);
        assertEquals(base + "/audio/remote1.wav", ((PlaylistAdapter) list.getAdapter()).getItem(REMOTE).uri);
        // Nothing is playing yet, so Play shows, Pause is hidden and the title is the no-track
        // text.
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // The screen hands its playlist to the service it binds.
        assertEquals(4, audio.getPlaylist().size());
        // Its playlist is built on the spot, so the menu has no refresh item.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    // A tapped track plays; the controls, title, times and seek bar follow the service.
    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() {
        open();
        // The row's own view is clicked here, while other tests call activity.onItemClick
        // directly.
        host.row(activity, TONE1).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Tone one", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        // After 1000 ms of clock the time reads 0:01, and the seek bar's progress, which is in
        // milliseconds, divided by 1000 gives 1.
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1, seekBar.getProgress() / 1000);

        // fromUser is true, so the screen treats the change as a drag and seeks the service: 2000
        // ms gives a position of 2 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2, audio.getPosition() / 1000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        // The paused time blinks.
        idleFor(500);
        int first = activity.findViewById(R.id.time_current).getVisibility();
        idleFor(500);
        assertTrue(first != activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        // After resuming, the time stays visible whichever phase the blink was in when it stopped.
        assertTrue(shown(R.id.time_current));
        // Next from position 0 shows "Tone two", and Prev brings back "Tone one".
        click(R.id.next);
        assertEquals("Tone two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone one", text(R.id.track_title));
    }

    // The tapped row shows the player's state and offers Pause at once, then Paused after a pause.
    @Test
    public void tappedRowFollowsThePlayer() {
        open();
        host.row(activity, TONE1).performClick();
        host.run();
        // The row's state text and its context menu both follow the service: while the track
        // plays, the menu offers Pause.
        assertEquals(activity.getString(R.string.cache_state_playing),
                ((TextView) host.row(activity, TONE1).findViewById(R.id.track_row_state)).getText().toString());
        assertNotNull(host.entry(activity, PlaylistAdapter.GROUP_PAUSE, TONE1));
        click(R.id.pause);
        assertEquals(activity.getString(R.string.cache_state_paused),
                ((TextView) host.row(activity, TONE1).findViewById(R.id.track_row_state)).getText().toString());
        // After the pause the menu swaps Pause for Resume and never offers both.
        assertNotNull(host.entry(activity, PlaylistAdapter.GROUP_RESUME, TONE1));
        assertNull(host.entry(activity, PlaylistAdapter.GROUP_PAUSE, TONE1));
    }

    // Shuffle and repeat: the indicators cycle with toasts, the submenus set them, both are kept.
    @Test
    public void shuffleAndRepeatAreSetSavedAndReadBack() {
        open();
        // Each click on the repeat indicator moves one step, from ONE_TRACK to all songs to off,
        // with a toast at each step.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // One click on the shuffle indicator gives SHUFFLE and its toast.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // The options submenus set the modes directly: repeat goes to all tracks and shuffle goes
        // back to SEQUENTIAL.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // A new screen reads both back.
        controller.pause().stop().destroy();
        // open() replaces controller, so tearDown closes only the new screen.
        open();
        Menu options = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks are set from the kept modes
        // before they are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        // The kept repeat mode reaches the service's playlist for the new screen, not only the
        // menu.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    // Share now playing (menu) and share one track (context menu).
    @Test
    public void sharesWhatIsPlayingAndOneTrack() {
        open();
        // Nothing playing: the list's current track.
        menu(R.id.share);
        // Nothing plays yet, so the share names the list's current track at position 0, and a
        // bundled tone carries no address.
        assertEquals(activity.getString(R.string.listening_to, "Tone one"), sharedText());

        // A remote track playing: its title and its address.
        activity.onItemClick(REMOTE);
        host.run();
        menu(R.id.share);
        // For a playing remote track, the address is appended after the formatted text with one
        // space between them.
        assertEquals(activity.getString(R.string.listening_to, "Remote tone") + " " + base + "/audio/remote1.wav", sharedText());

        // Menu.FIRST + 3 (Menu.FIRST is 1) is the share entry; item id 1 shares "Tone two" without
        // playing it.
        contextMenu(Menu.FIRST + 3, 1);
        assertEquals(activity.getString(R.string.listening_to, "Tone two"), sharedText());
    }

    private TextView infoText(Dialog dialog, int id) {
        // Returns null for a hidden view, so assertNull below means the view is in the layout but
        // not visible.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view : null;
    }

    // Track info: the progress dialog, then the info dialog (a stream's status, a file's title).
    @Test
    public void trackInfoShowsAStreamsStatusAndAFilesTitleAndDescription() throws Exception {
        open();
        // Menu.FIRST + 5 is the track-info entry: a progress dialog shows first, and host.await
        // waits until the info dialog is the latest one.
        contextMenu(Menu.FIRST + 5, STREAM);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Only the prefixes of the stream's title and status are checked, since either may run on
        // past them.
        assertTrue(infoText(info, R.id.title_text).getText().toString().startsWith("Live stream"));
        String status = infoText(info, R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Closing with the positive button clears showingTrackInfo on the screen.
        assertFalse(activity.showingTrackInfo);

        // (Robolectric prepares a managed dialog only when it first makes it, so a new screen.)
        controller.pause().stop().destroy();
        open();
        contextMenu(Menu.FIRST + 5, TONE1);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        info = ShadowDialog.getLatestDialog();
        // The bundled tone has a title and a description but no status, so the status view is
        // hidden.
        assertEquals("Tone one", infoText(info, R.id.title_text).getText().toString());
        assertEquals("A short bundled tone", infoText(info, R.id.description_text).getText().toString());
        assertNull(infoText(info, R.id.shoutcast_text));
    }

    private void writeSettings(int mode) {
        // Sets the app-op mode for WRITE_SETTINGS for this process's uid and package, which the
        // shadow AppOpsManager then reports for the app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    // A track as notification sound, through the write-settings and storage permission steps.
    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() {
        // MODE_ERRORED makes the write-settings check fail, so picking the entry first asks for
        // that permission in a dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // Menu.FIRST + 1 is the notification-sound entry, as the ringtone type in the started
        // intent confirms.
        contextMenu(Menu.FIRST + 1, TONE1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The positive button sends the user to the system's write-settings screen.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The mode is set to allowed before the result arrives, so on return the screen moves on
        // to the storage permission with request code 2 and starts nothing yet.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(host.lastStarted(SetRingtoneService.class));

        // The grant is recorded on the shadow app before the result callback, so the permission
        // holds when the screen acts on code 2.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // Only now is the ringtone service started, with the notification type, the screen's
        // folder name and the item whose uri is the tone's file name.
        Intent intent = host.lastStarted(SetRingtoneService.class);
        assertNotNull(intent);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Audio543911", intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("tone1.wav", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
    }

    // The rules the ringtone job rests on: a live stream is refused; no storage, no tone.
    @Test
    public void aLiveStreamOrMissingStorageIsRefusedWithItsToast() {
        // Both permissions are granted up front, so only the stream and storage rules can refuse.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Menu.FIRST + 2 is the alarm-sound entry, and a live stream is refused with a toast
        // naming the alarm sound.
        contextMenu(Menu.FIRST + 2, STREAM);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
        // With storage removed even a bundled tone is refused, and neither attempt starts the
        // ringtone service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(Menu.FIRST + 1, TONE1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
                ShadowToast.getTextOfLatestToast());
        assertNull(host.lastStarted(SetRingtoneService.class));
    }

    private CacheItem.CacheState state(String uri) {
        // getItem is read only after isCached says yes; an uncached uri reports NONE.
        return cache.isCached(uri) ? cache.getItem(uri).state : CacheItem.CacheState.NONE;
    }

    // The offline cache from a row's context menu: download and delete; the row shows the state.
    @Test
    public void downloadsAndDeletesARemoteTrackAndTheRowShowsIt() throws Exception {
        open();
        String uri = base + "/audio/remote1.wav";
        // Before any download, a remote row's state text is not shown at all.
        TextView rowState = host.row(activity, REMOTE).findViewById(R.id.track_row_state);
        assertFalse(rowState.isShown());
        contextMenu(PlaylistAdapter.GROUP_DOWNLOAD, REMOTE);
        // The download runs against the content server, so the test waits for the DOWNLOADED state
        // and not for a fixed time.
        host.await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getCachePath(cache.getItem(uri).fileName));
        assertTrue(file.exists());
        // The row view is looked up again, instead of reusing the earlier one, before its text is
        // checked.
        rowState = host.row(activity, REMOTE).findViewById(R.id.track_row_state);
        assertEquals(activity.getString(R.string.cache_state_downloaded), rowState.getText().toString());
        // Once the track is downloaded, the row's menu no longer offers Download.
        assertNull(host.entry(activity, PlaylistAdapter.GROUP_DOWNLOAD, REMOTE));

        contextMenu(PlaylistAdapter.GROUP_DELETE, REMOTE);
        // Delete removes the cached file, and the wait ends once the file is gone.
        host.await(() -> !file.exists());
        // Bundled tones and live streams are never downloaded.
        assertNull(host.entry(activity, PlaylistAdapter.GROUP_DOWNLOAD, TONE1));
        assertNull(host.entry(activity, PlaylistAdapter.GROUP_DOWNLOAD, STREAM));
    }

    // A saved track plays from its saved file, not from its address.
    @Test
    public void aSavedTrackPlaysFromItsSavedFile() throws Exception {
        open();
        String uri = base + "/audio/remote1.wav";
        // The track is downloaded first so that playback has a saved file to choose.
        contextMenu(PlaylistAdapter.GROUP_DOWNLOAD, REMOTE);
        host.await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getCachePath(cache.getItem(uri).fileName));
        host.row(activity, REMOTE).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        // The service's private player field is read by reflection, and its data source must be
        // the cached file's path and not the server address.
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
    }

    // Reset: back on the screen, the cache entry follows the paused player and can rewind it.
    @Test
    public void resetRewindsAPausedDownloadedTrack() throws Exception {
        open();
        String uri = base + "/audio/remote1.wav";
        contextMenu(PlaylistAdapter.GROUP_DOWNLOAD, REMOTE);
        host.await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        // GROUP_PLAY starts the downloaded track, and after one second it is paused about one
        // second in.
        contextMenu(PlaylistAdapter.GROUP_PLAY, REMOTE);
        assertTrue(audio.isPlaying());
        idleFor(1000);
        click(R.id.pause);

        // The screen is stopped and restarted without being destroyed; on return the cache entry
        // takes the PAUSED state from the player.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.await(() -> state(uri) == CacheItem.CacheState.PAUSED);
        assertEquals(activity.getString(R.string.cache_state_paused),
                ((TextView) host.row(activity, REMOTE).findViewById(R.id.track_row_state)).getText().toString());

        // Reset rewinds the paused track, which leaves the service position at 0.
        contextMenu(PlaylistAdapter.GROUP_RESET, REMOTE);
        assertEquals(0, audio.getPosition());
    }

    // Download and play: the track plays from the service once its download is done.
    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        open();
        String uri = base + "/audio/remote1.wav";
        // The combined entry downloads first and plays afterwards, so the test waits on playback
        // and then checks both the current item and the cache state.
        contextMenu(PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY, REMOTE);
        host.await(() -> audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    }

    // Go to current track answers with its toast; Stop (menu) stops.
    @Test
    public void gotoCurrentTrackAnswersAndStopStops() {
        open();
        // With nothing playing, the menu item is still handled and answers with a toast.
        assertTrue(menu(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        activity.onItemClick(TONE1);
        host.run();
        assertTrue(audio.isPlaying());
        // Stop leaves the service Stopped, not paused, and hides the Pause control.
        menu(R.id.stop);
        assertFalse(audio.isPlaying());
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        assertFalse(shown(R.id.pause));
    }

    // Without a playlist (the manager still loading it), the controls say so.
    @Test
    public void noPlaylistGivesErrorNoPlaylist() {
        // commit() writes the LOADING status synchronously, before the screen opens, into the
        // preferences named for the screen's playlist manager.
        app.getSharedPreferences("com.miritix.babirye.Audio543911.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        // No rows are bound, so Next has no playlist to move in and toasts error_no_playlist.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
