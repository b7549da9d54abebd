/*
 * Keeps tracks in a list with a current index and, in shuffle mode, a separate order of indexes;
 * advance and previous step through whichever order is in effect, and the repeat mode applies only
 * to automatic advances. PlaylistBuilder turns parallel string arrays into AudioItems, resolving
 * server paths through serverUrl and fetching feeds, and tracks its progress in a volatile
 * LoadMode so another thread can cancel it. PlaylistStorage writes the playlist to JSON through a
 * temp file and reads it back. Both nested classes record the application context in a shared
 * static field that later builds use.
 */
package com.miritix.babirye;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the track it is on, its repeat and shuffle modes and the metadata
 * that the playlist managers copy. PlaylistBuilder makes one from a screen's resource arrays (and,
 * for the managers, expands its podcast feeds); PlaylistStorage keeps one in a JSON file.
 */
public class Playlist
{
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum PlaylistSource { AUTOMATIC }

  /** MANUAL: the user asked for the next track. AUTOMATIC: a track ended (repeat modes apply). */
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  /**
   * Shared by every playlist's shuffle; the lock there serialises its use.
   */
  private static final Random random = new Random();

  /** The application, remembered from the calls that get a Context, for the managers' builders. */
  private static Context appContext;

  public String id;
  /** The "AudioNNNNNN/playlist_k" value. */
  public String name;
  /** The asset folder of the bundled tracks: the "AudioNNNNNN" part of the name. */
  public String folder;
  public String description;
  public String artwork;
  public String category;
  public String author;
  public String dataDir;
  public int flags;
  public PlaylistSource source;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  private final List<AudioItem> items;
  /** The shuffled play order (item indexes); used while shuffleMode is SHUFFLE. */
  private List<Integer> order;
  /**
   * An index into items, not a play position; -1 when there is no track.
   */
  private int current;

  Playlist(String id, String name, List<AudioItem> items)
  {
    this.id = id;
    this.name = name;
    // Takes the text before the first slash, so "AudioX/playlist_2" gives "AudioX". A name with no
    // slash is used whole, and a null name gives null.
    this.folder = name != null && name.indexOf('/') >= 0 ? name.substring(0, name.indexOf('/')) : name;
    this.items = items;
    // An empty list starts with no current track, and advance and previous leave it alone.
    this.current = items.isEmpty() ? -1 : 0;
  }

  /** True when the types array names a podcast feed, which the manager must expand. */
  public static boolean needsExpansion(Context context, int typesArrayRes, int filesArrayRes)
  {
    remember(context);
    String[] types = context.getResources().getStringArray(typesArrayRes);
    // Only types paired with a file are checked. Extra types are ignored, and files beyond the
    // types array get the "asset" default in addTracks.
    int n = Math.min(types.length, context.getResources().getStringArray(filesArrayRes).length);
    for (int i = 0; i < n; i++)
    {
      if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED)
        return true;
    }
    return false;
  }

  /**
   * Called before a screen syncs its playlist with the service. A playlist is whole once built or
   * read, so nothing is left to load.
   */
  public static void ensureLoaded()
  {
  }

  /** The full URL of a content path ("/audio/x.wav"), against the content_server setting. */
  public static String serverUrl(Context context, String path)
  {
    // Null values, full URLs and asset names pass through unchanged; only paths starting with "/"
    // are joined to the server.
    if (path == null || !path.startsWith("/"))
      return path;
    String base = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("content_server", context.getString(R.string.content_server));
    while (base.endsWith("/"))
      base = base.substring(0, base.length() - 1);
    return base + path;
  }

  private static void remember(Context context)
  {
    // Keeps the application context rather than the one passed in, so the static field never holds
    // an activity. A null context leaves the stored one as it was.
    if (context != null)
      appContext = context.getApplicationContext();
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  /** True when index is the current index. */
  public boolean isCurrent(int index)
  {
    return index == current;
  }

  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int currentIndex()
  {
    return current;
  }

  public AudioItem currentItem()
  {
    return getItem(current);
  }

  public void setCurrentIndex(int index)
  {
    // -1 clears the current track; any other out-of-range index is ignored without error.
    if (isValidIndex(index) || index == -1)
      current = index;
  }

  public int indexOf(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).uri.equals(uri))
        return i;
    }
    return -1;
  }

  public int indexOf(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).isSame(item))
        return i;
    }
    return -1;
  }

  /** The same playlist (same owner id and name), whatever its tracks or state. */
  public boolean isSameAs(Playlist other)
  {
    // Two null ids or two null names count as equal.
    return other != null && equal(id, other.id) && equal(name, other.name);
  }

  /** The same instance, or the same playlist with the same tracks, track and modes. */
  public boolean isEqualTo(Object other)
  {
    if (other == this)
      return true;
    if (!(other instanceof Playlist))
      return false;
    Playlist p = (Playlist) other;
    // Only the shuffle mode is compared, not the shuffled order itself.
    return isSameAs(p) && hasSameTracks(p) && current == p.current && repeatMode == p.repeatMode
        && shuffleMode == p.shuffleMode;
  }

  /** The same tracks in the same order. */
  public boolean hasSameTracks(Playlist other)
  {
    if (other == null || other.size() != size())
      return false;
    for (int i = 0; i < items.size(); i++)
    {
      if (!items.get(i).isSame(other.items.get(i)))
        return false;
    }
    return true;
  }

  /** Draws a new play order; the current track comes first, so the others all follow it. */
  public void shuffle()
  {
    List<Integer> newOrder = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++)
    {
      // The current index is left out of the shuffle and put in front afterwards. With four tracks
      // and current 2, [0, 1, 3] might shuffle to [3, 0, 1], giving [2, 3, 0, 1]. With no current
      // track, all indexes are shuffled.
      if (i != current)
        newOrder.add(i);
    }
    synchronized (random)
    {
      Collections.shuffle(newOrder, random);
    }
    if (isValidIndex(current))
      newOrder.add(0, current);
    order = newOrder;
  }

  /** The play position of the current track in the sequential or shuffled order. */
  private int position()
  {
    // In sequential mode the position is the index itself, so -1 (no track) makes the next advance
    // land on index 0.
    if (shuffleMode != ShuffleMode.SHUFFLE)
      return current;
    // Draws a fresh order when none exists or when the track count no longer matches, as after
    // loading from JSON, where the order is not saved.
    if (order == null || order.size() != items.size())
      shuffle();
    // With no current track this is -1 as well, since the order holds only valid indexes.
    return order.indexOf(current);
  }

  private int atPosition(int position)
  {
    // Relies on position() having run first in shuffle mode, so that order exists and fits the
    // list.
    return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
  }

  /**
   * Moves to the next track in play order. A manual advance wraps around; at a track's end,
   * ONE_TRACK stays on the track, ALL_TRACKS wraps and OFF stays on the last track.
   */
  public void advance(AdvanceMode mode)
  {
    if (items.isEmpty())
      return;
    // Applies only when there is a valid current track; with none, it falls through to a normal
    // step.
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current))
      return;
    int next = position() + 1;
    // Example: three tracks in sequential order, on index 2. When a track ends with OFF, this
    // returns and stays on 2; ALL_TRACKS or a manual advance goes to 0.
    if (next >= items.size())
    {
      if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
        return;
      next = 0;
    }
    current = atPosition(next);
  }

  /** Moves to the previous track in play order, wrapping around at the first. */
  public void previous()
  {
    if (items.isEmpty())
      return;
    int prev = position() - 1;
    // Stepping back from position 0, or from -1 with no current track, lands on the last position.
    current = atPosition(prev < 0 ? items.size() - 1 : prev);
  }

  private static boolean equal(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Makes a playlist: the screens from their four resource arrays, the managers (as the
   * cancellable expander) from the same arrays, fetching each podcast feed and adding one track
   * per item enclosure.
   */
  public static class PlaylistBuilder
  {
    public String name;
    public String id;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String description;
    public String artwork;
    public String category;
    public String author;
    public String dataDir;
    public int flags;

    private final Context context;
    /**
     * One {file, title, description, type} array per track, in the order added; build turns them
     * into AudioItems.
     */
    private final List<String[]> entries = new ArrayList<String[]>();
    /**
     * Volatile so that a cancel() from another thread is seen by build and fetchFeed between
     * steps.
     */
    private volatile PlaylistStorage.LoadMode mode = PlaylistStorage.LoadMode.PENDING;

    public PlaylistBuilder(Context context)
    {
      remember(context);
      this.context = context;
    }

    public PlaylistBuilder(String id, String name)
    {
      this.context = null;
      this.id = id;
      this.name = name;
    }

    public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions,
                                         int types)
    {
      remember(context);
      return addTracks(context.getResources().getStringArray(files),
          context.getResources().getStringArray(titles),
          context.getResources().getStringArray(descriptions),
          context.getResources().getStringArray(types));
    }

    /** Adds one entry per file; a missing title, description or type is empty, or "asset". */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                     String[] types)
    {
      for (int i = 0; i < files.length; i++)
      {
        // A files array longer than the others gets the fallbacks for the missing positions; extra
        // titles, descriptions or types are ignored.
        entries.add(new String[] {files[i], at(titles, i, ""), at(descriptions, i, ""),
            at(types, i, "asset")});
      }
      return this;
    }

    private static String at(String[] values, int i, String fallback)
    {
      return values != null && i < values.length && values[i] != null ? values[i] : fallback;
    }

    /** The playlist, or null when a feed could not be fetched or the builder was cancelled. */
    public Playlist build()
    {
      if (isCancelled())
        return null;
      mode = PlaylistStorage.LoadMode.RUNNING;
      // The (id, name) constructor leaves context null, so this falls back to the application
      // context remembered from an earlier call.
      Context ctx = context != null ? context : appContext;
      List<AudioItem> items = new ArrayList<AudioItem>();
      try
      {
        for (String[] entry : entries)
        {
          // Checked before each entry, and fetchFeed checks again for each parser event, so a
          // cancel stops work between network reads.
          if (isCancelled())
            return null;
          AudioItem.TrackType type = AudioItem.TrackType.fromName(entry[3]);
          // Asset entries keep their raw name; every other type goes through serverUrl, which
          // turns "/..." paths into server URLs and passes full URLs through.
          String uri = type == AudioItem.TrackType.ASSET ? entry[0] : serverUrl(ctx, entry[0]);
          if (type == AudioItem.TrackType.FEED)
            fetchFeed(uri, items);
          else
            items.add(new AudioItem(uri, type, entry[1], entry[2]));
        }
      }
      catch (IOException e)
      {
        // One failed feed fails the whole build: no partial playlist is returned, and mode becomes
        // FAILED.
        e.printStackTrace();
        mode = PlaylistStorage.LoadMode.FAILED;
        return null;
      }
      // A cancel during a feed makes fetchFeed return quietly, and this check keeps the partial
      // list from being returned.
      if (isCancelled())
        return null;
      Playlist playlist = new Playlist(id, name, items);
      playlist.source = source;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.category = category;
      playlist.author = author;
      playlist.dataDir = dataDir;
      playlist.flags = flags;
      // A shuffled builder draws the order now, with index 0 in front because it is the current
      // track.
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
      mode = PlaylistStorage.LoadMode.DONE;
      return playlist;
    }

    /** Reads an RSS feed and adds one remote track per item enclosure. */
    private void fetchFeed(String url, List<AudioItem> items) throws IOException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try
      {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration or the stream
        // itself.
        parser.setInput(connection.getInputStream(), null);
        String title = null, text = null, enclosure = null;
        boolean inItem = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
             event = parser.next())
        {
          if (isCancelled())
            return;
          // getName() is null for text and other non-tag events, and none of the comparisons below
          // match those.
          String tag = parser.getName();
          // Each item starts clean, so fields of an earlier item never carry over. Titles and
          // descriptions outside an item, such as the channel's own, are ignored through inItem.
          // nextText leaves the parser on the closing tag, which the loop's next() then passes.
          if (event == XmlPullParser.START_TAG && "item".equals(tag))
          {
            inItem = true;
            title = text = enclosure = null;
          }
          else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag))
            title = parser.nextText();
          else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag))
            text = parser.nextText();
          else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag))
            enclosure = parser.getAttributeValue(null, "url");
          else if (event == XmlPullParser.END_TAG && "item".equals(tag))
          {
            inItem = false;
            // Items with no enclosure url are dropped.
            if (enclosure != null)
              items.add(new AudioItem(enclosure, AudioItem.TrackType.REMOTE, title, text));
          }
        }
      }
      catch (XmlPullParserException e)
      {
        // Malformed XML is reported as an IOException, so build treats it like a network failure.
        throw new IOException("Bad feed " + url, e);
      }
      finally
      {
        connection.disconnect();
      }
    }

    public void cancel()
    {
      mode = PlaylistStorage.LoadMode.CANCELLED;
    }

    public boolean isCancelled()
    {
      return mode == PlaylistStorage.LoadMode.CANCELLED;
    }

    public boolean isRunning()
    {
      return mode == PlaylistStorage.LoadMode.RUNNING;
    }

    public boolean isPending()
    {
      return mode == PlaylistStorage.LoadMode.PENDING;
    }
  }

  /** A playlist kept as a JSON file in the app's files directory. */
  public static class PlaylistStorage
  {
    /**
     * Also used by PlaylistBuilder for its own progress.
     */
    public enum LoadMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from another thread to stop a load. */
    public volatile LoadMode mode = LoadMode.PENDING;
    /** When the file was saved, in milliseconds. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistStorage()
    {
    }

    public PlaylistStorage(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /** Reads the file; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename) throws IOException
    {
      remember(context);
      // A load cancelled before it starts does nothing and leaves the stored playlist as it was.
      if (isCancelled())
        return;
      mode = LoadMode.RUNNING;
      try
      {
        File file = new File(context.getFilesDir(), filename);
        if (!file.isFile())
          throw new FileNotFoundException(file.getPath());
        String text = readText(file);
        // A cancel during the read skips parsing, so the earlier playlist and timestamp stay.
        if (isCancelled())
          return;
        playlist = fromJson(new JSONObject(text));
        timestamp = file.lastModified();
      }
      catch (JSONException e)
      {
        mode = LoadMode.FAILED;
        throw new IOException("Bad playlist file " + filename, e);
      }
      catch (IOException e)
      {
        mode = LoadMode.FAILED;
        throw e;
      }
      // Only a load still RUNNING becomes DONE, so a cancel that arrived while parsing stays
      // CANCELLED.
      if (mode == LoadMode.RUNNING)
        mode = LoadMode.DONE;
    }

    /** The playlist that was loaded, or handed to the constructor. */
    public Playlist read(Context context)
    {
      // The context is not used.
      return playlist;
    }

    public void write(Context context, String filename) throws IOException
    {
      remember(context);
      // Writes the whole JSON to a temp file first and only then renames it to the real name, so a
      // failure while writing leaves the earlier file untouched.
      mode = LoadMode.RUNNING;
      File file = new File(context.getFilesDir(), filename);
      File temp = new File(context.getFilesDir(), filename + ".tmp");
      try
      {
        FileOutputStream out = new FileOutputStream(temp);
        try
        {
          out.write(toJson(playlist).toString().getBytes("UTF-8"));
        }
        finally
        {
          out.close();
        }
        if (!temp.renameTo(file))
          throw new IOException("Cannot replace " + file);
      }
      catch (JSONException e)
      {
        mode = LoadMode.FAILED;
        throw new IOException("Cannot write playlist " + filename, e);
      }
      catch (IOException e)
      {
        mode = LoadMode.FAILED;
        throw e;
      }
      // timestamp takes the file's own modification time, the same source that load uses.
      timestamp = file.lastModified();
      mode = LoadMode.DONE;
    }

    public boolean hasFailed()
    {
      return mode == LoadMode.FAILED;
    }

    public boolean isCancelled()
    {
      return mode == LoadMode.CANCELLED;
    }

    public boolean isPending()
    {
      return mode == LoadMode.PENDING;
    }

    public boolean isRunning()
    {
      return mode == LoadMode.RUNNING;
    }

    private static String readText(File file) throws IOException
    {
      InputStream in = new FileInputStream(file);
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of file, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
          bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
      }
      finally
      {
        in.close();
      }
    }

    private static JSONObject toJson(Playlist p) throws JSONException
    {
      JSONObject json = new JSONObject();
      // putOpt leaves out null values, so fromJson's optString(..., null) gives those fields back
      // as null. currentIndex is stored, but the shuffle order is not.
      json.putOpt("id", p.id).putOpt("name", p.name).putOpt("description", p.description)
          .putOpt("artwork", p.artwork).putOpt("category", p.category).putOpt("author", p.author)
          .putOpt("dataDir", p.dataDir).put("flags", p.flags)
          .putOpt("source", p.source != null ? p.source.name() : null)
          .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
          .put("playerState", p.playerState.name()).put("currentIndex", p.current);
      JSONArray tracks = new JSONArray();
      for (AudioItem item : p.items)
      {
        tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
            .putOpt("title", item.title).putOpt("description", item.description)
            .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
      }
      return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
      List<AudioItem> items = new ArrayList<AudioItem>();
      JSONArray tracks = json.getJSONArray("tracks");
      for (int i = 0; i < tracks.length(); i++)
      {
        JSONObject t = tracks.getJSONObject(i);
        // A track needs uri and type; a missing one, like text that is not JSON, throws
        // JSONException, which load reports as IOException.
        AudioItem item = new AudioItem(t.getString("uri"), AudioItem.TrackType.valueOf(t.getString("type")),
            t.optString("title", null), t.optString("description", null));
        item.artist = t.optString("artist", null);
        item.album = t.optString("album", null);
        item.year = t.optString("year", null);
        items.add(item);
      }
      Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
      p.description = json.optString("description", null);
      p.artwork = json.optString("artwork", null);
      p.category = json.optString("category", null);
      p.author = json.optString("author", null);
      p.dataDir = json.optString("dataDir", null);
      p.flags = json.optInt("flags");
      // source is written only when set, so its absence restores null.
      p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
      p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
      // setCurrentIndex ignores an index that no longer fits the tracks, which leaves the
      // constructor's 0, or -1 for an empty list.
      p.setCurrentIndex(json.getInt("currentIndex"));
      return p;
    }
  }
}
