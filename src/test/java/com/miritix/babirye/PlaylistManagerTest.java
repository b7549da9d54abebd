/*
 * Runs the same cases against three playlist managers, one per screen. Each manager is given with
 * its screen name and the name of its static playlist accessor, which is called as get/set plus
 * that name by reflection. request builds an intent named prefix + "action." + the action, with a
 * fixed FILENAME. handle calls onHandleIntent directly, then idles the main looper so the local
 * broadcasts registered in setUp are delivered. sent renders those broadcasts as ACTION or
 * ACTION:STATUS and clears them, and storedStatus reads the status the manager keeps in its own
 * preferences. tearDown clears the static playlist so tests stay independent.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.ContentServer;

/**
 * The three playlist managers, each run with the intents its screen sends: LOAD, SAVE, EXPAND and
 * CANCEL, with the broadcasts they answer and the status they store.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
  private static final String E = "com.miritix.babirye.PlaylistManager.extra.";
  private static final String FILE = "test_playlist.json";

  @Parameters(name = "{0}")
  public static Collection<Object[]> managers()
  {
    // The third column is the suffix of the static accessor pair, for example getLastPlaylist and
    // setLastPlaylist.
    return Arrays.asList(new Object[][] {
        {"Audio543911", Audio543911_PlaylistManager.class, "LastPlaylist"},
        {"Audio544418", Audio544418_PlaylistManager.class, "CurrentPlaylist"},
        {"Audio607887", Audio607887_PlaylistManager.class, "CurrentPlaylist"}});
  }

  private final String screen;
  private final Class<? extends IntentService> managerClass;
  private final String playlistAccessor;
  private final String prefix;
  private final List<Intent> broadcasts = new ArrayList<Intent>();
  private Application app;
  private IntentService manager;

  public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass,
                             String playlistAccessor)
  {
    this.screen = screen;
    this.managerClass = managerClass;
    this.playlistAccessor = playlistAccessor;
    // For Audio543911 the prefix is "com.miritix.babirye.Audio543911.PlaylistManager.", followed
    // by "action." or "broadcast.".
    this.prefix = "com.miritix.babirye." + screen + ".PlaylistManager.";
  }

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    Host.recordBroadcasts(app, broadcasts, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
        "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    // The service is only created, never started, so intents reach it only through handle or a
    // direct onStartCommand.
    manager = Robolectric.buildIntentService(managerClass).create().get();
  }

  @After
  public void tearDown() throws Exception
  {
    // The playlist is held in a static field, so it would otherwise carry over into the next test.
    setPlaylist(null);
  }

  private Playlist playlist() throws Exception
  {
    Method get = managerClass.getDeclaredMethod("get" + playlistAccessor);
    get.setAccessible(true);
    // The accessors are static, so they are invoked with a null receiver.
    return (Playlist) get.invoke(null);
  }

  private void setPlaylist(Playlist playlist) throws Exception
  {
    Method set = managerClass.getDeclaredMethod("set" + playlistAccessor, Playlist.class);
    set.setAccessible(true);
    set.invoke(null, playlist);
  }

  /** Hands the intent to the manager's worker method, and delivers what it broadcast. */
  private void handle(Intent intent) throws Exception
  {
    Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    // The call runs synchronously on the test thread, so the file and the status are final when it
    // returns.
    onHandleIntent.invoke(manager, intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent request(String action)
  {
    Intent intent = new Intent(prefix + "action." + action, null, app, managerClass);
    intent.putExtra(E + "FILENAME", FILE);
    return intent;
  }

  /** The broadcasts since the last call, each as its action's last part and its STATUS. */
  private String sent()
  {
    StringBuilder text = new StringBuilder();
    for (Intent intent : broadcasts)
    {
      // The 10 skipped characters are "broadcast.", so prefix + "broadcast.PLAYLIST_LOADED" prints
      // as PLAYLIST_LOADED.
      text.append(text.length() > 0 ? " " : "").append(intent.getAction().substring(prefix.length() + 10));
      if (intent.hasExtra(E + "STATUS"))
        text.append(":").append(intent.getStringExtra(E + "STATUS"));
    }
    // Clearing here means each sent() call shows only what arrived after the previous one.
    broadcasts.clear();
    return text.toString();
  }

  private String storedStatus()
  {
    return app.getSharedPreferences("com.miritix.babirye." + screen + ".PlaylistManager",
        Context.MODE_PRIVATE).getString("STATUS", null);
  }

  private Playlist twoTracks()
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.name = screen + "/playlist_0";
    builder.id = "com.miritix.babirye." + screen;
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    builder.description = "Two tones";
    // These are four parallel arrays: files, titles, descriptions and track types, given as
    // lowercase names. The second file is a path, not a full URI.
    Playlist playlist = builder.addTracks(new String[] {"tone1.wav", "/audio/remote1.wav"},
        new String[] {"One", "Two"}, new String[] {"First", "Second"},
        new String[] {"asset", "remote"}).build();
    // Index 1 is used so the load check also shows that the current index survives the save.
    playlist.setCurrentIndex(1);
    return playlist;
  }

  private void save(Playlist playlist) throws Exception
  {
    setPlaylist(playlist);
    handle(request("SAVE"));
  }

  @Test
  public void savedPlaylistLoadsBackEqual() throws Exception
  {
    Playlist saved = twoTracks();
    save(saved);
    assertEquals("PLAYLIST_SAVED", sent());
    assertEquals("SAVED", storedStatus());

    setPlaylist(null);
    handle(request("LOAD"));
    assertEquals("PLAYLIST_LOADED", sent());
    // A successful load stores FRESH, replacing the SAVED status written by the save.
    assertEquals("FRESH", storedStatus());
    assertNotSame(saved, playlist());
    // The loaded playlist is a new object that isEqualTo the one that was saved.
    assertTrue(saved.isEqualTo(playlist()));
  }

  @Test
  public void loadHonoursTheMaximumAge() throws Exception
  {
    save(twoTracks());
    sent();
    // Two days is 2 × 86,400,000 = 172,800,000 ms before now, older than the default limit.
    long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
    assertTrue(new File(app.getFilesDir(), FILE).setLastModified(twoDaysAgo));

    // Without a maximum age the limit is one day.
    handle(request("LOAD"));
    assertEquals("PLAYLIST_NOT_LOADED:STALE", sent());
    assertEquals("STALE", storedStatus());

    Intent anyAge = request("LOAD");
    // A maximum age of 0 turns off the age check, so the same stale file loads.
    anyAge.putExtra(E + "MAX_AGE_MILLISECS", 0L);
    handle(anyAge);
    assertEquals("PLAYLIST_LOADED", sent());
  }

  @Test
  public void missingOrUnreadableFileIsNotLoaded() throws Exception
  {
    handle(request("LOAD"));
    assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", sent());
    assertEquals("NOT_FOUND", storedStatus());

    FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE));
    // A truncated JSON array makes the load fail with ERROR_LOADING, rather than NOT_FOUND.
    out.write("{\"tracks\": [".getBytes("UTF-8"));
    out.close();
    handle(request("LOAD"));
    assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", sent());
  }

  @Test
  public void cancelWinsOverALoad() throws Exception
  {
    save(twoTracks());
    sent();
    // CANCEL goes through onStartCommand, which is where it arrives on a device, so the manager
    // sees it before the queued LOAD is handled. The LOAD then reports through the ERROR
    // broadcast.
    manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 1);
    handle(request("LOAD"));
    assertEquals("ERROR:CANCELLED_LOADING", sent());
    assertEquals("CANCELLED_LOADING", storedStatus());
  }

  private Intent expandRequest()
  {
    // Audio544418's arrays (the screen with a feed), as its EXPAND request names them.
    Intent intent = request("EXPAND");
    for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
    {
      // FILES becomes "Audio544418_track_files" and TRACK_TYPES becomes "Audio544418_track_types".
      String array = "Audio544418_track_" + (part.equals("TRACK_TYPES") ? "types" : part.toLowerCase());
      // getIdentifier looks the array up by name in the app's own package.
      intent.putExtra(E + part + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
    }
    intent.putExtra(E + "SAVE_AFTER_EXPANDING", true);
    return intent;
  }

  /** The playlist as a screen hands it over before expanding: no tracks yet. */
  private void setUnexpanded() throws Exception
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.name = "Audio544418/playlist_1";
    builder.id = "com.miritix.babirye.Audio544418";
    // A playlist with no tracks and an AUTOMATIC source is what EXPAND fills in.
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    setPlaylist(builder.build());
  }

  @Test
  public void expandingFetchesTheFeedItems() throws Exception
  {
    ContentServer server = ContentServer.start(0);
    // A PLAY of the screen's track that waits for its playlist.
    ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    // The player is asked to play track 3 of a playlist id that does not have its tracks yet; the
    // test later checks it was handed the expanded playlist.
    player.get().onStartCommand(new Intent(player.get().getPlayAction())
        .putExtra(AudioService.EXTRA_PREFIX + "PLAYLIST_ID", "com.miritix.babirye.Audio544418")
        .putExtra(AudioService.EXTRA_PREFIX + "TRACK_INDEX", 3), 0, 1);
    try
    {
      String base = "http://127.0.0.1:" + server.port();
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString("content_server", base).commit();
      setUnexpanded();
      handle(expandRequest());
      // SAVE_AFTER_EXPANDING makes a save follow the expansion, so two broadcasts arrive in this
      // order.
      assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", sent());
      Playlist expanded = playlist();
      assertSame(expanded, player.get().getPlaylist());
      assertEquals("Audio544418", expanded.folder);
      List<String> uris = new ArrayList<String>();
      for (int i = 0; i < expanded.size(); i++)
        uris.add(expanded.getUri(i) + " " + expanded.getItem(i).type + " " + expanded.getItem(i).title);
      // Remote and stream paths are resolved against the content_server setting, while the asset
      // keeps its plain file name.
      assertEquals(Arrays.asList(base + "/audio/remote1.wav REMOTE remote1",
          base + "/audio/remote2.wav REMOTE remote2", base + "/audio/remote3.wav REMOTE remote3",
          "chime.wav ASSET Chime", base + "/stream STREAM Live Radio"), uris);
      assertTrue(expanded.getItem(0).description.startsWith("remote1"));
      assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }
    finally
    {
      player.destroy();
      server.stop();
    }
  }

  @Test
  public void unreachableFeedIsAnExpandingError() throws Exception
  {
    ContentServer server = ContentServer.start(0);
    String base = "http://127.0.0.1:" + server.port();
    server.stop();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("content_server", base).commit();
    setUnexpanded();
    handle(expandRequest());
    // A failed expansion is reported through ERROR and, because nothing was expanded, no file is
    // saved.
    assertEquals("ERROR:ERROR_EXPANDING", sent());
    assertFalse(new File(app.getFilesDir(), FILE).exists());
  }
}
