package com.miritix.babirye;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND, SAVE and CANCEL requests one at a time on the IntentService worker thread.
 * Progress goes out as local broadcasts, and the status is also kept in shared preferences so
 * other components can read it through readStatus().
 */
public class Audio543911_PlaylistManager extends IntentService
{
  // This just keeps track of the last Playlist object we created so that
  // this container class can inform clients of its successful creation
  // after it creates it.  Clients have more direct access to this
  // value through the static getLastPlaylist() method.
  //
  private static Playlist lastPlaylist;

  // This is constants relevant to the usage of this class...
  private static final String EXTRA_PREFIX =
    "com.miritix.babirye.PlaylistManager.extra.";
  /**
   * Action and broadcast names start with this prefix, which differs from EXTRA_PREFIX;
   * getActionPrefix() returns it, so it matches both the request actions and the broadcast
   * actions.
   */
  private static final String NAME_PREFIX =
    "com.miritix.babirye.Audio543911.PlaylistManager.";
  static final String ACTION_PREFIX = NAME_PREFIX + "action.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String BROADCAST_ACTION_PREFIX =
    NAME_PREFIX + "broadcast.";
  static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
  private static final String MAX_AGE_MILLISECS_EXTRA =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String FILES_RES_ID_EXTRA =
    EXTRA_PREFIX + "FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA =
    EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA =
    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA =
    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String PLAYLIST_ID_EXTRA =
    EXTRA_PREFIX + "PLAYLIST_ID";
  static final String SAVE_AFTER_EXPANDING_EXTRA =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String PLAYLIST_SAVED_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  static final String PLAYLIST_LOADED_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  static final String ERROR_ACTION =
    BROADCAST_ACTION_PREFIX + "ERROR";
  static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

  // This is used to keep track of the progress of the loading/
  // saving/expanding tasks that we perform...
  private static final String STORE_NAME =
    "com.miritix.babirye.Audio543911.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  // These are used by the runtime to support cancellation of the task
  // represented by this class...
  private volatile Playlist.PlaylistStorage playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled = false;

  // This is used to broadcast the intents that keep the service clients
  // informed of the service's progress...
  private LocalBroadcastManager broadcastManager;

  // The name of the IntentService worker thread.
  private static final String THREAD_NAME = Audio543911_PlaylistManager.class.getSimpleName();

  // This constructor requires a name
  public Audio543911_PlaylistManager()
  {
    super(THREAD_NAME);
  }

  /**
   * The zero max age means loadPlaylist() never reports STALE for intents built here; the one-day
   * default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null,
                                     context, Audio543911_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    // A max age of zero effectively turns off all caching.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }

  /**
   * This attempts to load a playlist from a file.
   *
   * @param filename the name of the file to load.
   *
   * @param maxAgeMillisecs the maximum age in milliseconds a stored
   * playlist may have to be used.  Zero or less accepts any age.
   *
   * @return an instance of the Playlist class if everything went well, and
   * null otherwise.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistStorage();
    if (playlistLoader != null)
    {
      // FileNotFoundException must stay caught ahead of IOException because it is a subclass; a
      // missing file reports NOT_FOUND rather than ERROR_LOADING.
      try
      {
        // The clock is read before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // On cancel the status is left as the caller set it, a failure is ERROR_LOADING, and
        // null is returned.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          long age = now - playlistLoader.timestamp;
          // A future timestamp (negative age) also counts as stale. With a one-day limit of
          // 86,400,000 ms, a playlist saved 90,000,000 ms ago is STALE and null is returned.
          if ((maxAgeMillisecs > 0) &&
              ((age < 0) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException fnfE)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioE)
      {
        ioE.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      context.getSharedPreferences(STORE_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY))
    {
      status =
        PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                               PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return NAME_PREFIX;
  }

  /**
   * This sets the playlist kept for later expanding and saving.
   */
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  /**
   * This saves the specified playlist to the specified filename and
   * broadcasts whether that worked.
   *
   * @param playlist an instance of Playlist object to write to the disk.
   * Nothing is saved if this is null.
   *
   * @param filename the name of the file to write to.  Nothing is saved
   * if this is null or the empty string.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) &&
        (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistStorage(playlist);
      if (playlistLoader == null)
      {
        return;
      }
      try
      {
        playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException ioE)
      {
        ioE.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field feeds broadcastError() and onDestroy(), while the stored copy is what readStatus()
   * sees. Set the status before broadcasting, because the broadcast reads the field.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus(STATUS_KEY, status);
  }

  private void broadcastSaved(String filename)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * This writes the specified value associated with the specified key to
   * our stored shared preferences so that it can be read later by other
   * components.
   *
   * @param key the unique identifier for the value to store
   *
   * @param status the value to store.
   */
  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs =
      getSharedPreferences(STORE_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(key, status.name());
        // commit() writes synchronously, so the new status is stored before the broadcasts that
        // follow it.
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(Audio543911_PlaylistManager.FILENAME_EXTRA,
                               filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(Audio543911_PlaylistManager.PLAYLIST_ID_EXTRA,
                               playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * This is a getter for the lastPlaylist member, which lets client code
   * that got broadcasts obtain the most recently loaded or expanded
   * playlist.
   */
  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  /**
   * EXPANDING counts as both loading and saving in the checks below.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Progress is reported to clients through local broadcasts.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is in progress the loader is not cancelled, so the file write is allowed to
    // finish.
    if ((status != PlaylistStatus.SAVING) &&
        (playlistLoader != null) &&
        (playlistLoader.isPending() || playlistLoader.isRunning()))
    {
      playlistLoader.mode =
        Playlist.PlaylistStorage.LoadMode.CANCELLED;
    }
    if ((playlistExpander != null) &&
        (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This is the central part where the real work is done.  Since our
   * superclass is an IntentService, this method is called on a worker
   * thread when ever our startService method receives an Intent.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        long maxAgeInMilliseconds =
          intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                              (1000 * 60 * 60 * 24));
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist =
            loadPlaylist(filename, maxAgeInMilliseconds);
          // A cancellation wins over any loaded result, so no loaded broadcast is sent after a
          // cancel. && binds tighter than ||.
          if (cancelled ||
              (playlistLoader != null) && playlistLoader.isCancelled() ||
              (playlistExpander != null) && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (loadedPlaylist != null)
            {
              AudioService.onPlaylistLoaded(loadedPlaylist);
              broadcastLoadedPlaylist(loadedPlaylist, filename);
            }
            else
            {
              // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(STATUS_EXTRA, status.name());
              broadcastIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Work from a local copy, because the static can be replaced while this runs.
        Playlist playlistToExpand = lastPlaylist;
        if (playlistToExpand != null)
        {
          Playlist expandedPlaylist = null;
          String lastPlaylistId = playlistToExpand.id;
          // A missing resource-ID extra gives 0, which getStringArray() rejects with
          // Resources.NotFoundException.
          int filesResId =
            intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          int titlesResId =
            intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          int descriptionsResId =
            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          int trackTypesResId =
            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          String filename = intent.getStringExtra(FILENAME_EXTRA);
          // True when the filename is empty or the save flag is absent or false; then nothing is
          // saved after expanding. A null filename with the flag set still reaches savePlaylist()
          // and ends at ERROR_SAVING.
          boolean dontSaveAfterExpanding = ("".equals(filename) ||
                                            !intent.getBooleanExtra
                                             (Audio543911_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA,
                                              false));
          if (!cancelled)
          {
            if (playlistToExpand != null)
            {
              Resources rsrc = getResources();
              if (rsrc != null)
              {
                playlistExpander =
                  new Playlist.PlaylistBuilder
                  (playlistToExpand.id, playlistToExpand.name);
                if (playlistExpander != null)
                {
                  String[] files = rsrc.getStringArray(filesResId);
                  String[] titles = rsrc.getStringArray(titlesResId);
                  String[] descriptions = rsrc.getStringArray(descriptionsResId);
                  String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                  playlistExpander.description =
                    playlistToExpand.description;
                  playlistExpander.artwork =
                    playlistToExpand.artwork;
                  playlistExpander.author =
                    playlistToExpand.author;
                  playlistExpander.category =
                    playlistToExpand.category;
                  expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, lastPlaylistId);
            return;
          }
          // An expander cancelled during build wins over its result, and the return skips the
          // save.
          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, lastPlaylistId);
            return;
          }
          else
          {
            if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);
              // This replaces lastPlaylist with the expanded playlist before any save, and the
              // saved copy is the expanded one.
              broadcastExpandedPlaylist(expandedPlaylist);
              if (!dontSaveAfterExpanding)
              {
                // The save sets SAVING and then SAVED or ERROR_SAVING, overwriting EXPANDED.
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, lastPlaylistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Saves whatever lastPlaylist holds when this intent is handled, which may be null.
        savePlaylist(lastPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
   * worker is busy. The fields are volatile so the worker sees the change. The CANCEL intent is
   * still queued by super, and onHandleIntent() does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistLoader != null)
        {
          playlistLoader.mode =
            Playlist.PlaylistStorage.LoadMode.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastLoadedPlaylist
    (Playlist loadedPlaylist, String filename)
  {
    if (loadedPlaylist != null)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers calling getLastPlaylist() get this playlist.
      lastPlaylist = loadedPlaylist;
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastExpandedPlaylist(Playlist expandedPlaylist)
  {
    if (expandedPlaylist != null)
    {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers calling getLastPlaylist() get the expanded playlist.
      lastPlaylist = expandedPlaylist;
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

}
