/*
 * Runs the Audio544418 screen together with its playlist manager, audio service and cache service,
 * all reached through the Host helper and a content server on this machine. The screen asks the
 * manager to LOAD a saved playlist; when there is none, the manager is sent EXPAND to build one
 * from the server's feed while the refresh item spins, and on stop the screen asks it to SAVE.
 * Some tests step the manager's requests one at a time through nextToManager and host.run so they
 * can look at the screen between requests; the rest wait with host.await until the screen has its
 * five rows. A finished playlist holds three feed items, then the bundled chime, then the live
 * stream.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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

import stubs.ContentServer;

/**
 * The Audio544418 screen as the program joins it: its playlist manager, the audio service and the
 * cache service run for real, against the stand-in content server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio544418Test
{
  /**
   * Prefix of the manager's action strings; the extras use a different prefix without the screen's
   * name, as the MAX_AGE check shows.
   */
  private static final String P = "com.miritix.babirye.Audio544418.PlaylistManager.";

  private ContentServer server;
  private Host host;
  private Application app;
  private AudioService audio;
  private AudioCacheService cache;
  private ActivityController<Audio544418> controller;
  private Audio544418 activity;

  @Before
  public void setUp() throws Exception
  {
    server = ContentServer.start(0);
    // The playlist manager class is handed to the Host along with the audio service, and its
    // requests then show up through host.next().
    host = new Host(AudioService.class, Audio544418_PlaylistManager.class);
    app = host.app;
    // The current playlist is cleared before the services are readied, so no test starts with a
    // playlist that an earlier test built.
    Audio544418_PlaylistManager.setCurrentPlaylist(null);
    host.readyForScreens(server, 2500);
    audio = host.service(AudioService.class);
    cache = host.service(AudioCacheService.class);
  }

  @After
  public void tearDown()
  {
    // the screen leaves the process-wide local broadcast manager, so later tests don't reach it
    if (controller != null)
      controller.pause().stop().destroy();
    // Here the server stops before the services are destroyed.
    server.stop();
    host.destroyAll();
  }

  /** The next request to the playlist manager; the other services started meanwhile are run. */
  private Intent nextToManager()
  {
    Intent intent;
    // String.valueOf turns a null action into "null", so intents without an action are run instead
    // of throwing; the loop returns null once the queue is empty.
    while ((intent = host.next()) != null && !String.valueOf(intent.getAction()).startsWith(P))
      host.run(intent);
    return intent;
  }

  private Audio544418 open() throws InterruptedException
  {
    controller = Robolectric.buildActivity(Audio544418.class).setup();
    activity = controller.get();
    // Five rows means the playlist has arrived: three feed items, the chime and the stream.
    host.await(() -> rows() == 5);
    return activity;
  }

  private int rows()
  {
    RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    // Before the playlist arrives the list has no adapter, which counts as 0 rows.
    return adapter == null ? 0 : adapter.getItemCount();
  }

  private AudioItem row(int i)
  {
    return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
        .getAdapter()).getItem(i);
  }

  private int rowOf(AudioItem.TrackType type)
  {
    // Returns the first row of that type and fails the test when there is none.
    for (int i = 0; i < rows(); i++)
      if (row(i).type == type)
        return i;
    throw new AssertionError("no " + type + " row");
  }

  private MenuItem refreshItem()
  {
    // The refresh item lives on the toolbar's menu, and its action view is expanded while the
    // manager works.
    Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
    return bar.getMenu().findItem(R.id.refresh);
  }

  private boolean menu(int id)
  {
    // No service work is run here; tests that need the result wait with host.await.
    return activity.onOptionsItemSelected(new RoboMenuItem(id));
  }

  /** Picks the group's entry from the row's own context menu, as a long press fills it. */
  private void contextItem(int group, int position)
  {
    // Only the group's presence is checked, and the item is passed on as host.entry returned it.
    MenuItem item = host.entry(activity, group, position);
    assertNotNull("the row's menu has no group " + group, item);
    activity.onContextItemSelected(item);
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
  }

  private String shownText(Dialog dialog, int id)
  {
    TextView view = (TextView) dialog.findViewById(id);
    // Gives "" for a hidden view, so assertEquals("", ...) checks that the view is hidden.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  /** No saved copy, so LOAD is answered NOT_LOADED; EXPAND with the feed then spins the refresh item. */
  @Test
  public void opensByLoadingElseExpandingTheFeedWhileTheRefreshItemSpins() throws Exception
  {
    // The screen is set up without open(), so the manager's requests can be stepped one at a time.
    controller = Robolectric.buildActivity(Audio544418.class).setup();
    activity = controller.get();

    Intent load = nextToManager();
    assertEquals(P + "action.LOAD", load.getAction());
    // 86400000 ms is one day, the MAX_AGE the screen sends with LOAD.
    assertEquals(86400000L, load.getLongExtra("com.miritix.babirye.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
    host.run(load);
    Intent expand = nextToManager();
    assertEquals(P + "action.EXPAND", expand.getAction());
    // While EXPAND has not yet been run, the refresh item spins and the list is empty.
    assertTrue(refreshItem().isActionViewExpanded());
    assertEquals(0, rows());

    // Running EXPAND fetches the feed from the server, and one more intent is taken off the queue
    // before the spinner is checked.
    host.run(expand);
    host.next();
    assertFalse(refreshItem().isActionViewExpanded());
    // the feed's three items, then the bundled asset and the live stream
    assertEquals(5, rows());
    assertEquals(AudioItem.TrackType.REMOTE, row(0).type);
    assertEquals("http://127.0.0.1:" + server.port() + "/audio/remote1.wav", row(0).uri);
    assertEquals("chime.wav", row(3).uri);
    assertEquals(AudioItem.TrackType.STREAM, row(4).type);
    // The expanded playlist is also saved, both as status SAVED and as the JSON file in the app's
    // files directory.
    assertEquals(PlaylistStatus.SAVED, Audio544418_PlaylistManager.readStatus(activity));
    assertTrue(new java.io.File(activity.getFilesDir(), "Audio544418_playlist.json").exists());
  }

  @Test
  public void savesOnStopAndLoadsTheSavedCopyOnReturn() throws Exception
  {
    open();
    // Clearing the started list makes startedWith count only the requests sent from here on.
    host.started.clear();
    controller.pause().stop();
    host.await(() -> host.startedWith(P + "action.SAVE") > 0);
    assertEquals(PlaylistStatus.SAVED, Audio544418_PlaylistManager.readStatus(activity));

    server.stop();  // nothing can be expanded now: the playlist must come from the saved copy
    // Clearing the current playlist as well means the rows can come back only through LOAD from
    // the file.
    Audio544418_PlaylistManager.setCurrentPlaylist(null);
    host.started.clear();
    controller.restart();
    host.await(() -> host.startedWith(P + "action.LOAD") > 0);
    host.await(() -> rows() == 5);
    // No EXPAND was sent, so the five rows came from the saved copy.
    assertEquals(0, host.startedWith(P + "action.EXPAND"));
    assertEquals("chime.wav", row(3).uri);
    // A new server is started so that tearDown has one to stop.
    server = ContentServer.start(0);
  }

  @Test
  public void aFailedExpansionStopsTheSpinner() throws Exception
  {
    // With the server down before the screen opens, EXPAND has nothing to fetch.
    server.stop();
    controller = Robolectric.buildActivity(Audio544418.class).setup();
    activity = controller.get();
    // The first manager request, LOAD, is run without checks; the next one is EXPAND.
    host.run(nextToManager());
    Intent expand = nextToManager();
    assertTrue(refreshItem().isActionViewExpanded());
    host.run(expand);
    host.next();
    assertFalse(refreshItem().isActionViewExpanded());
    // The failure also ends the spin, records ERROR_EXPANDING and leaves the list without rows.
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio544418_PlaylistManager.readStatus(activity));
    assertEquals(0, rows());
    server = ContentServer.start(0);
  }

  @Test
  public void playsARowAndDrivesItWithTheControls() throws Exception
  {
    open();
    // The asset row is found by its type and not by its position.
    int asset = rowOf(AudioItem.TrackType.ASSET);
    activity.onItemClick(asset);
    host.await(() -> audio.isPlaying());
    assertEquals("Chime", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

    click(R.id.pause);
    host.await(() -> audio.isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    host.await(() -> audio.isPlaying());
    assertEquals("chime.wav", audio.getCurrentItem().uri);

    // Next from the chime at position 3 reaches the stream at position 4, and Prev returns to the
    // chime.
    click(R.id.next);
    host.await(() -> audio.getCurrentItem() != null && audio.getCurrentItem().type.isLiveStream());
    click(R.id.prev);
    host.await(() -> "chime.wav".equals(audio.getCurrentItem().uri));
  }

  @Test
  public void shuffleAndRepeatIndicatorsCycleAndAreKept() throws Exception
  {
    open();
    // Repeat cycles through ONE_TRACK, ALL_TRACKS and OFF, one step per click, and each step is
    // announced by a toast.
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);

    // a new screen takes the kept mode
    controller.pause().stop().destroy();
    // The kept shuffle mode is read from the service's playlist after the new screen opens.
    open();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
  }

  @Test
  public void sharesTheSelectedTrackThenTheOneBeingPlayed() throws Exception
  {
    open();
    menu(R.id.share);
    // Before anything plays, the share names row 0, a feed item, and its address is part of the
    // listening_to argument, joined to the title by a space.
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // a remote episode is shared with its address
    assertEquals(activity.getString(R.string.listening_to, row(0).title + " " + row(0).uri),
        share.getStringExtra(Intent.EXTRA_TEXT));

    // Once the chime plays, the share follows it and carries no address.
    activity.onItemClick(rowOf(AudioItem.TrackType.ASSET));
    host.await(() -> audio.isPlaying());
    menu(R.id.share);
    share = shadowOf(activity).getNextStartedActivity();
    assertEquals(activity.getString(R.string.listening_to, "Chime"), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheLiveStreamsStatusAndTheBundledAssetsTitle() throws Exception
  {
    open();
    int stream = rowOf(AudioItem.TrackType.STREAM);
    // Group 6 is Menu.FIRST + 5 (Menu.FIRST is 1), the track-info entry; groups 2 and 3 below are
    // Menu.FIRST + 1 and + 2, the notification and alarm entries.
    contextItem(6, stream);
    host.await(() -> activity.showingTrackInfo);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The stream's title line starts with its row title, its status starts with the online text,
    // and its description is shown unchanged.
    assertTrue(shownText(dialog, R.id.title_text).startsWith(row(stream).title));
    assertTrue(shownText(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    assertEquals(row(stream).description, shownText(dialog, R.id.description_text));

    // (Robolectric prepares a managed dialog only when it first makes it, so a new screen.)
    controller.pause().stop().destroy();
    open();
    contextItem(6, rowOf(AudioItem.TrackType.ASSET));
    host.await(() -> activity.showingTrackInfo);
    dialog = ShadowDialog.getLatestDialog();
    assertEquals("Chime", shownText(dialog, R.id.title_text));
    assertEquals("", shownText(dialog, R.id.shoutcast_text));
    // Once the info is shown, the screen no longer holds a pending info item.
    assertNull(activity.pendingInfoItem);
  }

  @Test
  public void aRotationWhileABundledAssetsInfoIsFetchedShowsItBeforeThePlaylistIsBack() throws Exception
  {
    open();
    // The info request for the asset is made, and the screen is then recreated before the info is
    // shown.
    contextItem(6, rowOf(AudioItem.TrackType.ASSET));
    controller.recreate();
    activity = controller.get();
    // a device restores the showing progress dialog; Robolectric leaves it out of the saved state
    activity.showDialog(3);
    host.await(() -> activity.showingTrackInfo);
    // The recreated screen ends up showing the chime's info, from the request made before the
    // recreate.
    assertEquals("Chime", activity.trackInfoTitle);
  }

  @Test
  public void setsAToneButRefusesALiveStreamOrMissingStorage() throws Exception
  {
    open();
    // Storage is mounted and both permissions are granted, so the first request reaches the
    // ringtone service.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int asset = rowOf(AudioItem.TrackType.ASSET);
    contextItem(2, asset);
    // startedWithClass drains the start queue up to the ringtone intent, and the extras are read
    // by their literal key strings.
    Intent tone = startedWithClass(SetRingtoneService.class);
    assertNotNull(tone);
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, tone.getIntExtra("com.miritix.babirye.SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("Audio544418", tone.getStringExtra("com.miritix.babirye.SetRingtoneService.AUDIO_FOLDER"));

    // Group 3 on the stream is refused with the alarm-sound toast.
    contextItem(3, rowOf(AudioItem.TrackType.STREAM));
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());

    // Unmounted storage refuses the notification sound too, and the final drain finds no ringtone
    // start among everything queued since the first one.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    contextItem(2, asset);
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
        activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    assertNull(startedWithClass(SetRingtoneService.class));
  }

  private Intent startedWithClass(Class<?> cls)
  {
    Intent intent;
    // Unlike nextToManager, the skipped intents are dropped without being run, and the queue is
    // left empty when nothing matches.
    while ((intent = host.next()) != null)
      if (intent.getComponent().getClassName().equals(cls.getName()))
        return intent;
    return null;
  }

  @Test
  public void cachesAFeedEpisodeThroughTheBoundCacheServiceAndDeletesIt() throws Exception
  {
    open();
    final AudioCacheService acs = cache;
    final String uri = row(0).uri;
    // Row 0 is a feed episode, so it can be downloaded; the test waits on the cache state and not
    // on time.
    contextItem(PlaylistAdapter.GROUP_DOWNLOAD, 0);
    host.await(() -> acs.isCached(uri) && acs.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
    final java.io.File file = new java.io.File(acs.getCachePath(acs.getItem(uri).fileName));
    // A downloaded episode is also pinned in the cache.
    assertTrue(file.exists() && acs.getItem(uri).pinned);
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // getChildAt(0) is the first laid-out row, which is the view for row 0 while the list is
    // scrolled to the top.
    assertEquals(activity.getString(R.string.cache_state_downloaded),
        ((TextView) list.getChildAt(0).findViewById(R.id.track_row_state)).getText().toString());

    contextItem(PlaylistAdapter.GROUP_DELETE, 0);
    // Delete removes the file and unpins the entry, and getItem still returns that entry
    // afterwards.
    host.await(() -> !file.exists() && !acs.getItem(uri).pinned);
  }

  @Test
  public void gotoCurrentTrackAnswersAndStopStops() throws Exception
  {
    open();
    // With nothing playing, the menu item is still handled and answers with a toast.
    assertTrue(menu(R.id.goto_current_track));
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    activity.onItemClick(rowOf(AudioItem.TrackType.STREAM));
    // The stream is played so that Stop has something to stop, and afterwards the time reads 0:00.
    host.await(() -> audio.isPlaying());
    menu(R.id.stop);
    host.await(() -> audio.isStopped());
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
  }
}
