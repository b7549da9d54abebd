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
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/** The Audio543911 screen, used as a person would use it, with the services it binds and starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio543911Test {
    private static final int TRACK_MS = 2500;
    private static final int TONE1 = 0, REMOTE = 2, STREAM = 3;

    private ContentServer server;
    private String base;
    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private final Map<String, ServiceController<? extends Service>> others = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio543911> controller;
    private Audio543911 activity;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        base = "http://127.0.0.1:" + server.port();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("content_server", base).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio543911_cache.dat", null);

        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        offer(audio.get(), "com.miritix.babirye.audio.action.START");
        offer(cache.get(), "com.miritix.babirye.AudioCache.action.START");
    }

    /** Lets bindService reach the real service, as the system would. */
    private void offer(Service service, String action) {
        ComponentName name = new ComponentName(app, service.getClass());
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : others.values())
            service.destroy();
        cache.destroy();
        audio.destroy();
        server.stop();
    }

    private Audio543911 open() {
        controller = Robolectric.buildActivity(Audio543911.class).setup();
        activity = controller.get();
        run();
        return activity;
    }

    /** Runs the services started so far (as the system would) and the main looper. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName()))
                audio.withIntent(intent).startCommand(0, ++startId);
            else if (name.equals(AudioCacheService.class.getName()))
                cache.withIntent(intent).startCommand(0, ++startId);
            else if (name.equals(FileDownloader.class.getName()) || name.equals(AudioCacheUpdater.class.getName())
                    || name.equals(AudioCacheSaver.class.getName()) || name.equals(AudioCacheLoader.class.getName()))
                others.computeIfAbsent(name, this::build).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> build(String name) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs services and the looper until done, for 10 s at most (background tasks and downloads). */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private boolean menu(int id) {
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        run();
        return handled;
    }

    private View row(int track) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(track);
        run();
        return list.findViewHolderForAdapterPosition(track).itemView;
    }

    /** The context menu that a long press on the row opens, as the screen and its adapter fill it. */
    private ContextMenuBuilder rowMenu(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(track).createContextMenu(menu);
        return menu;
    }

    private MenuItem entry(int group, int track) {
        ContextMenuBuilder menu = rowMenu(track);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /** Picks an entry of a row's context menu: the group says what, the item id which track. */
    private void contextMenu(int group, int track) {
        MenuItem item = entry(group, track);
        assertNotNull("the row's menu has no group " + group, item);
        assertEquals(track, item.getItemId());
        activity.onContextItemSelected(item);
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Intent lastStarted(Class<?> service) {
        Intent last = null;
        for (Intent intent : started)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                last = intent;
        return last;
    }

    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // 1. It opens with its playlist, the music controls and its title.
    @Test
    public void opensWithItsPlaylistControlsAndTitle() {
        open();
        assertEquals(activity.getString(R.string.Audio543911_activity_title), activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone one", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(TONE1)).title);
        assertEquals(base + "/audio/remote1.wav", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(REMOTE)).uri);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // The screen hands its playlist to the service it binds.
        assertEquals(4, audio.get().getPlaylist().size());
        // Its playlist is built on the spot, so the menu has no refresh item.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    // 2. A tapped track plays; the controls, title, times and seek bar follow the service.
    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() {
        open();
        row(TONE1).performClick();
        run();
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone one", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1, seekBar.getProgress() / 1000);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2, audio.get().getPosition() / 1000);

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertTrue(shown(R.id.play));
        // The paused time blinks.
        idleFor(500);
        int first = activity.findViewById(R.id.time_current).getVisibility();
        idleFor(500);
        assertTrue(first != activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertTrue(shown(R.id.time_current));
        click(R.id.next);
        assertEquals("Tone two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone one", text(R.id.track_title));
    }

    // 3. Shuffle and repeat: the indicators cycle with toasts, the submenus set them, both are kept.
    @Test
    public void shuffleAndRepeatAreSetSavedAndReadBack() {
        open();
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());

        // A new screen reads both back.
        controller.pause().stop().destroy();
        open();
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
    }

    // 4. Share now playing (menu) and share one track (context menu).
    @Test
    public void sharesWhatIsPlayingAndOneTrack() {
        open();
        // Nothing playing: the list's current track.
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Tone one"), sharedText());

        // A remote track playing: its title and its address.
        activity.onItemClick(REMOTE);
        run();
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Remote tone") + " " + base + "/audio/remote1.wav", sharedText());

        contextMenu(Menu.FIRST + 3, 1);
        assertEquals(activity.getString(R.string.listening_to, "Tone two"), sharedText());
    }

    private TextView infoText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view : null;
    }

    // 5. Track info: the progress dialog, then the info dialog (a stream's status, a file's title).
    @Test
    public void trackInfoShowsAStreamsStatusAndAFilesTitleAndDescription() throws Exception {
        open();
        contextMenu(Menu.FIRST + 5, STREAM);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(infoText(info, R.id.title_text).getText().toString().startsWith("Live stream"));
        String status = infoText(info, R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        assertFalse(activity.showingTrackInfo);

        // (Robolectric prepares a managed dialog only when it first makes it, so a new screen.)
        controller.pause().stop().destroy();
        open();
        contextMenu(Menu.FIRST + 5, TONE1);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        info = ShadowDialog.getLatestDialog();
        assertEquals("Tone one", infoText(info, R.id.title_text).getText().toString());
        assertEquals("A short bundled tone", infoText(info, R.id.description_text).getText().toString());
        assertNull(infoText(info, R.id.shoutcast_text));
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    // 6. A track as notification sound, through the write-settings and storage permission steps.
    @Test
    public void setsANotificationSoundThroughBothPermissionSteps() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(Menu.FIRST + 1, TONE1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(lastStarted(SetRingtoneService.class));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        Intent intent = lastStarted(SetRingtoneService.class);
        assertNotNull(intent);
        assertEquals(2, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Audio543911", intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("tone1.wav", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
    }

    // The rules the ringtone job rests on: a live stream is refused; no storage, no tone.
    @Test
    public void aLiveStreamOrMissingStorageIsRefusedWithItsToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextMenu(Menu.FIRST + 2, STREAM);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(Menu.FIRST + 1, TONE1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
                ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(SetRingtoneService.class));
    }

    private CacheItem.CacheState state(String uri) {
        return cache.get().isCached(uri) ? cache.get().getItem(uri).state : CacheItem.CacheState.NONE;
    }

    // 8. The offline cache from a row's context menu: download and delete; the row shows the state.
    @Test
    public void downloadsAndDeletesARemoteTrackAndTheRowShowsIt() throws Exception {
        open();
        String uri = base + "/audio/remote1.wav";
        TextView rowState = row(REMOTE).findViewById(R.id.track_row_state);
        assertFalse(rowState.isShown());
        contextMenu(12, REMOTE);
        await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.get().getCachePath(cache.get().getItem(uri).fileName));
        assertTrue(file.exists());
        rowState = row(REMOTE).findViewById(R.id.track_row_state);
        assertEquals(activity.getString(R.string.cache_state_downloaded), rowState.getText().toString());
        assertNull(entry(12, REMOTE));

        contextMenu(19, REMOTE);
        await(() -> !file.exists());
        // Bundled tones and live streams are never downloaded.
        assertNull(entry(12, TONE1));
        assertNull(entry(12, STREAM));
    }

    // 8. Reset: back on the screen, the cache entry follows the paused player and can rewind it.
    @Test
    public void resetRewindsAPausedDownloadedTrack() throws Exception {
        open();
        String uri = base + "/audio/remote1.wav";
        contextMenu(12, REMOTE);
        await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        contextMenu(14, REMOTE);
        assertTrue(audio.get().isPlaying());
        idleFor(1000);
        click(R.id.pause);

        controller.pause().stop();
        run();
        controller.restart().resume();
        await(() -> state(uri) == CacheItem.CacheState.PAUSED);
        assertEquals(activity.getString(R.string.cache_state_paused),
                ((TextView) row(REMOTE).findViewById(R.id.track_row_state)).getText().toString());

        contextMenu(18, REMOTE);
        assertEquals(0, audio.get().getPosition());
        assertEquals(0, cache.get().getItem(uri).size);
    }

    // 8. Download and play: the track plays from the service once its download is done.
    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        open();
        String uri = base + "/audio/remote1.wav";
        contextMenu(11, REMOTE);
        await(() -> audio.get().isPlaying());
        assertEquals(uri, audio.get().getCurrentItem().uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItem(uri).state);
    }

    // 9. Go to current track answers with its toast; Stop (menu) stops.
    @Test
    public void gotoCurrentTrackAnswersAndStopStops() {
        open();
        assertTrue(menu(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        activity.onItemClick(TONE1);
        run();
        assertTrue(audio.get().isPlaying());
        menu(R.id.stop);
        assertFalse(audio.get().isPlaying());
        assertEquals(AudioService.PlayerState.Stopped, audio.get().getPlayerState());
        assertFalse(shown(R.id.pause));
    }

    // Without a playlist (the manager still loading it), the controls say so.
    @Test
    public void noPlaylistGivesErrorNoPlaylist() {
        app.getSharedPreferences("com.miritix.babirye.Audio543911.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
