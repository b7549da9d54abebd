/*
 * Drives AudioService through onStartCommand with a two-tone asset playlist. ShadowMediaPlayer
 * makes every source report 2500 ms, and idling the main looper stands for playback time.
 * Broadcasts under the service prefix are recorded. sent() turns them into a compact string of
 * states, now-playing text and other actions, drops POSITION_CHANGED and clears the list, so each
 * assertion sees only events since the previous call.
 */
package com.miritix.babirye;

import static com.miritix.babirye.AudioService.EXTRA_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService playing a playlist of the two bundled Audio543911 tones, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String B = "com.miritix.babirye.broadcast.";
  /**
   * idleFor(TRACK_MS + 100) moves past the end of a track.
   */
  private static final int TRACK_MS = 2500;

  private final List<Intent> broadcasts = new ArrayList<Intent>();
  private Application app;
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    // Each source reports TRACK_MS as its duration, so getDuration and track ends are predictable.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    Host.recordBroadcasts(app, broadcasts, B, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
        "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
    // The service is only created; commands reach it through onStartCommand rather than a start.
    controller = Robolectric.buildService(AudioService.class).create();
    service = controller.get();
    playlist = tones("com.miritix.babirye.Audio543911", "tone1.wav", "tone2.wav");
    service.setPlaylist(playlist);
  }

  @After
  public void tearDown()
  {
    controller.destroy();
  }

  private Playlist tones(String id, String... files)
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.name = "Audio543911/playlist_0";
    builder.id = id;
    String[] titles = new String[files.length];
    String[] types = new String[files.length];
    for (int i = 0; i < files.length; i++)
    {
      titles[i] = "Tone " + (i + 1);
      types[i] = "asset";
    }
    return builder.addTracks(files, titles, titles, types).build();
  }

  private void command(String action, int track)
  {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // A negative track leaves TRACK_INDEX out, as pause and stop do.
    if (track >= 0)
      intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", track);
    service.onStartCommand(intent, 0, 1);
    // Idling runs the work the command posted, so state broadcasts are recorded before the caller
    // checks them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void play(int track)
  {
    command(service.getPlayAction(), track);
  }

  private void idleFor(int ms)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The STATE_CHANGED states and the other broadcasts' actions since the last call. */
  private String sent()
  {
    StringBuilder text = new StringBuilder();
    for (Intent intent : broadcasts)
    {
      // The prefix is cut off; STATE_CHANGED becomes its state and NOW_PLAYING_TEXT_CHANGED
      // becomes "text:" plus the text, so play(0) reads "Preparing TRACK_CHANGED text:Tone 1
      // Playing".
      String action = intent.getAction().substring(B.length());
      if (action.equals("STATE_CHANGED"))
        action = intent.getStringExtra(EXTRA_PREFIX + "STATE");
      else if (action.equals("NOW_PLAYING_TEXT_CHANGED"))
        action = "text:" + intent.getStringExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT");
      if (!action.equals("POSITION_CHANGED"))
        text.append(text.length() > 0 ? " " : "").append(action);
    }
    broadcasts.clear();
    return text.toString();
  }

  private String current()
  {
    return service.getCurrentItem() == null ? null : service.getCurrentItem().uri;
  }

  @Test
  public void playPauseResumeStop()
  {
    play(0);
    assertEquals("Preparing TRACK_CHANGED text:Tone 1 Playing", sent());
    assertTrue(service.isPlaying());
    assertEquals("tone1.wav", current());
    assertEquals(TRACK_MS, service.getDuration());

    idleFor(1000);
    // After 1000 ms of play, the latest broadcast is a POSITION_CHANGED carrying 1000.
    Intent position = broadcasts.get(broadcasts.size() - 1);
    assertEquals(B + "POSITION_CHANGED", position.getAction());
    assertEquals(1000, position.getIntExtra(EXTRA_PREFIX + "SEEK_POSITION", -1));

    command(service.getPauseAction(), -1);
    assertEquals("Paused", sent());
    assertTrue(service.isPaused());
    // While paused, time passes but the position stays at 1000.
    idleFor(1000);
    assertEquals(1000, service.getPosition());

    // Playing the paused track resumes from 1000 and sends only "Playing", with no new prepare.
    play(0);
    assertEquals("Playing", sent());
    assertEquals(1000, service.getPosition());

    command(service.getStopAction(), -1);
    // Stop clears the now-playing text, so the text entry is empty, and the position becomes -1.
    assertEquals("Stopped text:", sent());
    assertTrue(service.isStopped());
    assertNull(service.getCurrentItem());
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void playingRunsInTheForegroundWithANotificationThatOpensItsScreen()
  {
    play(0);
    ShadowService shadow = shadowOf(service);
    Notification notification = shadow.getLastForegroundNotification();
    assertEquals("Tone 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertTrue(shadowOf(notification.contentIntent).isActivity());
    // The notification opens an activity whose class name is the playlist's id, marked with
    // fromNotification.
    assertEquals(playlist.id, open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
    assertFalse(shadow.isForegroundStopped());

    command(service.getStopAction(), -1);
    assertTrue(shadow.isForegroundStopped());
    assertTrue(shadow.getNotificationShouldRemoved());
  }

  @Test
  public void trackEndFollowsRepeatMode()
  {
    play(0);
    idleFor(TRACK_MS + 100);
    // With the default repeat mode, tone 1's end moves on to tone 2 and tone 2's end stops.
    assertEquals("tone2.wav", current());
    sent();
    idleFor(TRACK_MS + 100);
    assertEquals("Stopped text:", sent());

    // ONE_TRACK replays tone 2 from Preparing when it ends.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(1);
    sent();
    idleFor(TRACK_MS + 100);
    assertEquals("Preparing TRACK_CHANGED text:Tone 2 Playing", sent());

    // ALL_TRACKS wraps from the last track back to tone 1.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    idleFor(TRACK_MS + 100);
    assertEquals("tone1.wav", current());
    assertTrue(service.isPlaying());
  }

  @Test
  public void reloadedPlaylistKeepsTheTrackBeingPlayed()
  {
    play(1);
    // Same id, with tone0 inserted in front, so the playing tone2.wav moves from index 1 to index
    // 2.
    Playlist reloaded = tones(playlist.id, "tone0.wav", "tone1.wav", "tone2.wav");
    AudioService.onPlaylistLoaded(reloaded);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(reloaded, service.getPlaylist());
    // The current index follows the playing uri, not the old position.
    assertEquals(2, reloaded.currentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void missingAssetIsAnError()
  {
    service.setPlaylist(tones("com.miritix.babirye.Audio543911", "missing.wav"));
    play(0);
    // A missing asset stops playback and broadcasts ERROR.
    assertTrue(sent().startsWith("Stopped ERROR"));
    assertTrue(service.isStopped());
  }

  @Test
  public void playOfAnotherPlaylistWaitsForItsLoad() throws Exception
  {
    Playlist saved = tones("com.miritix.babirye.Other", "tone1.wav", "tone2.wav");
    // The other playlist is saved to other.json, and PLAY carries its id and a PendingIntent for
    // the manager's load.
    new Playlist.PlaylistStorage(saved).write(app, "other.json");
    Intent load = Audio543911_PlaylistManager.createLoadIntent(app, "other.json");
    Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
    intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", 1);
    intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", saved.id);
    intent.putExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

    service.onStartCommand(intent, 0, 1);
    // The PLAY starts the load intent instead of playing from the current playlist.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(load.getAction(), started.getAction());
    // The manager is built by hand and handles the load, and idling delivers the result to the
    // service.
    Audio543911_PlaylistManager manager =
        Robolectric.buildIntentService(Audio543911_PlaylistManager.class).create().get();
    manager.onHandleIntent(started);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(saved.id, service.getPlaylist().id);
    // TRACK_INDEX 1 picks tone2.wav from the loaded playlist.
    assertEquals("tone2.wav", current());
    assertTrue(service.isPlaying());

    // setAutoPlay(false) drops a PLAY that waits for its playlist.
    service.setPlaylist(playlist);
    command(service.getStopAction(), -1);
    // The same PLAY is sent again, so it waits for a second load.
    service.onStartCommand(intent, 0, 1);
    service.setAutoPlay(false);
    manager.onHandleIntent(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(service.hasTrack());
    assertEquals(playlist, service.getPlaylist());
  }
}
