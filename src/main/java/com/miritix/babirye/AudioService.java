/*
 * Keeps one MediaPlayer at a time for the current Playlist. startTrack releases the old player,
 * opens the current item from assets, the offline cache file or its uri, and prepares it
 * asynchronously. onPrepared seeks and starts, and onCompletion advances or stops. Every change of
 * state goes through setState, which mirrors it into the playlist, runs the position ticker only
 * while playing, switches foreground mode and broadcasts STATE_CHANGED. A PLAY that names another
 * playlist asks that playlist's manager to load it, and the static hooks hand the result to the
 * running instance on the main thread.
 */
package com.miritix.babirye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands it (bundled assets, remote files and live streams) with
 * MediaPlayer. Bound for direct calls and started with the PLAY, PAUSE, STOP, PREV and NEXT
 * actions; tells the screens what it does through local broadcasts. While a track is playing or
 * paused it runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  /**
   * Only Playing and Paused have a usable position and duration, which is what getPosition,
   * getDuration and seekTo check.
   */
  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION_PREFIX = "com.miritix.babirye.audio.action.";
  private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
  private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
  private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
  private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
  private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
  private static final String BROADCAST_PREFIX = "com.miritix.babirye.broadcast.";
  /**
   * The same text as AudioCache.EXTRA_PREFIX; the extras of requests and broadcasts start with it.
   */
  static final String EXTRA_PREFIX = "com.miritix.babirye.extra.";
  private static final long POSITION_INTERVAL_MS = 1000;
  private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

  /** The running service, for the playlist managers' static hooks. */
  private static AudioService instance;

  /** Where the next PLAY of a track starts, in ms; PLAY of the paused current track resumes. */
  public int startPosition;

  private Playlist playlist;
  private MediaPlayer player;
  private AudioItem currentItem;
  private PlayerState state = PlayerState.Stopped;
  /**
   * Taken from any start command that carries PLAYER_TYPE, kept otherwise, and echoed in every
   * STATE_CHANGED broadcast.
   */
  private int playerType;
  /** A PLAY that waits for this playlist to be loaded, and the track it plays then. */
  private String awaitedPlaylistId;
  /**
   * -1 means no track was chosen, so play falls back to the current index or to 0.
   */
  private int awaitedTrack = -1;

  private LocalBroadcastManager broadcastManager;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Broadcasts the position and reposts itself every POSITION_INTERVAL_MS while the state stays
   * Playing; setState removes pending runs on each change, so at most one chain is active.
   */
  private final Runnable positionTicker = new Runnable()
  {
    @Override
    public void run()
    {
      if (state == PlayerState.Playing)
      {
        sendPosition(getPosition());
        handler.postDelayed(this, POSITION_INTERVAL_MS);
      }
    }
  };

  /** A manager loaded a playlist: a PLAY waiting for it starts, and one being played is replaced. */
  public static void onPlaylistLoaded(Playlist playlist)
  {
    handOver(playlist);
  }

  /** A manager expanded a playlist: the service takes the new instance as for a load. */
  public static void onPlaylistExpanded(Playlist playlist)
  {
    handOver(playlist);
  }

  /**
   * Posted to the main looper, so the hand-over runs on the thread of the service callbacks even
   * when a manager calls from elsewhere; if no service is running, the playlist is dropped.
   */
  private static void handOver(final Playlist playlist)
  {
    if (playlist == null)
      return;
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        if (instance != null)
          instance.takePlaylist(playlist);
      }
    });
  }

  private void takePlaylist(Playlist newPlaylist)
  {
    if (awaitedPlaylistId != null && awaitedPlaylistId.equals(newPlaylist.id))
    {
      // The awaited track is saved before setAutoPlay(false) clears it, then played from position
      // 0.
      int track = awaitedTrack;
      setAutoPlay(false);
      setPlaylist(newPlaylist);
      startPosition = 0;
      play(track);
    }
    else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist))
    {
      // Keep the track being played and the modes the listener chose.
      int i = newPlaylist.indexOf(currentItem);
      // A new instance of the same playlist: the current track is looked up in it by indexOf, and
      // if it is gone the new instance keeps its own index. Any playlist that is neither awaited
      // nor the same as the current one is ignored.
      if (newPlaylist.isValidIndex(i))
        newPlaylist.setCurrentIndex(i);
      newPlaylist.repeatMode = playlist.repeatMode;
      newPlaylist.shuffleMode = playlist.shuffleMode;
      newPlaylist.playerState = state;
      setPlaylist(newPlaylist);
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Lets the static hooks reach the service; onDestroy clears it only if it still points here.
    instance = this;
    // The channel must exist before setState posts the foreground notification on API 26 and
    // later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(NOTIFICATION_CHANNEL_ID,
              getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public void onDestroy()
  {
    // Pending ticks are dropped and the player freed before the static reference is cleared.
    handler.removeCallbacks(positionTicker);
    releasePlayer();
    if (instance == this)
      instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder wrapping this service, for direct calls to its public
    // methods.
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    // Read before the action runs, so the STATE_CHANGED the action causes already carries the new
    // type.
    if (intent != null)
      playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
    if (ACTION_PLAY.equals(action))
      onPlay(intent);
    else if (ACTION_PAUSE.equals(action))
      pause();
    else if (ACTION_STOP.equals(action))
      stop();
    else if (ACTION_PREV.equals(action) && playlist != null)
    {
      // PREV and NEXT need a playlist; they move the index, reset the start position and start the
      // new track even if playback was paused or stopped.
      playlist.previous();
      startPosition = 0;
      startTrack();
    }
    else if (ACTION_NEXT.equals(action) && playlist != null)
    {
      playlist.advance(Playlist.AdvanceMode.MANUAL);
      startPosition = 0;
      startTrack();
    }
    return START_NOT_STICKY;
  }

  private void onPlay(Intent intent)
  {
    // A missing TRACK_INDEX gives -1, which play treats as the current track.
    int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
    String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
    // A PLAY without PLAYLIST_ID, or with the id of the held playlist, plays at once; otherwise
    // the request is remembered and nothing plays yet.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
    {
      // Not our playlist: have its manager load it, and play the track once it arrives.
      awaitedPlaylistId = playlistId;
      awaitedTrack = track;
      // Without a load intent the request still waits, until a matching playlist is handed over or
      // setAutoPlay(false) drops it.
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
      try
      {
        if (loadIntent != null)
          loadIntent.send();
      }
      catch (PendingIntent.CanceledException e)
      {
        // If the load intent was cancelled, the wait is dropped and an ERROR broadcast carries the
        // exception text.
        setAutoPlay(false);
        sendError(e.toString());
      }
      return;
    }
    play(track);
  }

  private void play(int track)
  {
    // With no playlist, or an empty one, the state is left as it is.
    if (playlist == null || playlist.size() == 0)
      return;
    // Example: with 5 tracks and current index 2, track -1 or 7 plays track 2; if the current
    // index is also out of range, track 0 plays.
    if (!playlist.isValidIndex(track))
      track = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
    // Resume case: the state is paused, the index is the same and the same track is still there,
    // so the prepared player continues where it stopped and startPosition is not used.
    if (state == PlayerState.Paused && track == playlist.currentIndex()
        && AudioItem.isSame(currentItem, playlist.getItem(track)))
    {
      player.start();
      setState(PlayerState.Playing);
      return;
    }
    playlist.setCurrentIndex(track);
    startTrack();
  }

  /** Starts the playlist's current track from startPosition. */
  private void startTrack()
  {
    // The previous player is released first; any later callback from it fails the mp != player
    // checks and is ignored.
    releasePlayer();
    currentItem = playlist.currentItem();
    if (currentItem == null)
    {
      setState(PlayerState.Stopped);
      return;
    }
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // The player holds a partial wake lock while playing, so the CPU keeps running with the screen
    // off.
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try
    {
      if (currentItem.isAsset())
      {
        String folder = playlist.folder;
        // Assets are looked up under the playlist's folder when it has one: folder "songs" with
        // uri "a.mp3" opens songs/a.mp3, while a null or empty folder opens "a.mp3".
        AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
            ? folder + "/" + currentItem.uri : currentItem.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The player no longer needs the descriptor once setDataSource returns, so it is closed
        // here.
        fd.close();
      }
      else
      {
        // A track saved for offline plays from its downloaded file.
        File cached = AudioCacheService.getCachedFile(currentItem.uri);
        // When getCachedFile gives null, the uri itself is opened.
        player.setDataSource(cached != null ? cached.getPath() : currentItem.uri);
      }
      // Preparing is set and the track change announced before prepareAsync, so screens can update
      // while the player buffers.
      setState(PlayerState.Preparing);
      send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
      sendNowPlayingText();
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      // A failing open or setDataSource releases the player, sets Stopped and broadcasts ERROR
      // with the exception text.
      fail(e.toString());
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // A callback from a player that has since been replaced is ignored.
    if (mp != player)
      return;
    // Live streams are never seeked; startPosition is cleared either way, so it applies to one
    // start only.
    if (startPosition > 0 && !currentItem.type.isLiveStream())
      mp.seekTo(startPosition);
    startPosition = 0;
    mp.start();
    setState(PlayerState.Playing);
  }

  /** At a track's end the playlist advances by its repeat and shuffle modes, or playing stops. */
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    if (mp != player)
      return;
    // The index before and after the automatic advance is compared: with repeat OFF, an unchanged
    // index means there is nothing further to play and playback stops. A live stream stops on
    // completion whatever the modes.
    int before = playlist.currentIndex();
    playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
    if (currentItem.type.isLiveStream()
        || (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.currentIndex() == before))
    {
      stop();
      return;
    }
    startPosition = 0;
    startTrack();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    // Errors from an older player are swallowed; returning true tells MediaPlayer the error is
    // handled, so onCompletion is not called for it.
    if (mp == player)
      fail(getString(R.string.audio_error_playing, what, extra));
    return true;
  }

  private void fail(String message)
  {
    releasePlayer();
    setState(PlayerState.Stopped);
    sendError(message);
  }

  private void pause()
  {
    // Pausing while the player is preparing stops it outright; in Paused or Stopped a pause does
    // nothing.
    if (state == PlayerState.Playing)
    {
      player.pause();
      setState(PlayerState.Paused);
    }
    else if (state == PlayerState.Preparing)
      stop();
  }

  private void stop()
  {
    releasePlayer();
    setState(PlayerState.Stopped);
    // The now-playing text sent after a stop is empty, because getCurrentItem returns null once
    // the player is released.
    sendNowPlayingText();
  }

  private void releasePlayer()
  {
    // Once the player is null, further calls do nothing.
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  private void setState(PlayerState newState)
  {
    state = newState;
    // Mirrored into the playlist so that other holders of it can read the player state.
    if (playlist != null)
      playlist.playerState = newState;
    // The ticker is reset on every change: entering Playing runs it at once and then every second,
    // and any other state ends it.
    handler.removeCallbacks(positionTicker);
    if (newState == PlayerState.Playing)
      positionTicker.run();
    // Playing and Paused keep the service in the foreground with a fresh notification, Stopped
    // removes it, and Preparing leaves foreground mode as it is.
    if (newState == PlayerState.Playing || newState == PlayerState.Paused)
      startForeground(R.id.audio_player_notification, nowPlayingNotification());
    else if (newState == PlayerState.Stopped)
      stopForeground(true);
    Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
    intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
    send(intent);
  }

  /** The now-playing text; a tap opens the screen whose playlist this is (its class is the id). */
  private Notification nowPlayingNotification()
  {
    // The playlist id is used as the class name of the screen to open in this app; request code 0
    // with FLAG_UPDATE_CURRENT means every call updates one shared pending intent.
    Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
    return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_play)
        .setContentTitle(getNowPlayingText())
        .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
        .build();
  }

  private void sendPosition(int position)
  {
    Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
    send(intent);
  }

  private void sendNowPlayingText()
  {
    Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
    send(intent);
  }

  private void sendError(String message)
  {
    Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
    send(intent);
  }

  private void send(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  /** False drops a PLAY that waits for its playlist to be loaded. */
  public void setAutoPlay(boolean autoPlay)
  {
    if (!autoPlay)
    {
      awaitedPlaylistId = null;
      awaitedTrack = -1;
    }
  }

  /** The track loaded into the player, or null when there is none. */
  public AudioItem getCurrentItem()
  {
    // currentItem is kept after a stop or failure, but it is reported only while a player exists.
    return player != null ? currentItem : null;
  }

  public PlayerState getPlayerState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    // The recorded state and the player itself must both say it is playing.
    return state == PlayerState.Playing && player.isPlaying();
  }

  public boolean isPaused()
  {
    return state == PlayerState.Paused;
  }

  /** Nothing playing, preparing or paused. */
  public boolean isStopped()
  {
    return state == PlayerState.Stopped;
  }

  public boolean isStreaming()
  {
    return isPlaying() && currentItem.type.isLiveStream();
  }

  public boolean hasTrack()
  {
    return player != null && currentItem != null;
  }

  /** The title of the track loaded into the player, or empty. */
  public String getNowPlayingText()
  {
    AudioItem item = getCurrentItem();
    if (item == null)
      return "";
    // Falls back to the uri when the title is null or empty.
    return item.title != null && !"".equals(item.title) ? item.title : item.uri;
  }

  /** The track's length in ms, or -1 while unknown (preparing, stopped or a live stream). */
  public int getDuration()
  {
    if (state == PlayerState.Playing || state == PlayerState.Paused)
    {
      int duration = player.getDuration();
      // A length that is not positive becomes -1, as does the length of any live stream.
      return duration > 0 && !currentItem.type.isLiveStream() ? duration : -1;
    }
    return -1;
  }

  /** Where the player is in the track, in ms, or -1 while unknown. */
  public int getPosition()
  {
    return state == PlayerState.Playing || state == PlayerState.Paused
        ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int position)
  {
    // Outside Playing and Paused the seek is dropped, so a start point for a track still to be
    // prepared has to go through startPosition.
    if (state == PlayerState.Playing || state == PlayerState.Paused)
    {
      player.seekTo(position);
      // The player may still report the old position until the seek is done.
      sendPosition(position);
    }
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    // With no playlist the mode is not stored, and getRepeatMode then reports OFF.
    if (playlist != null)
      playlist.repeatMode = mode;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * These getters let other classes build PLAY, PAUSE, STOP, PREV and NEXT intents for
   * onStartCommand without repeating the action strings.
   */
  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPrevAction()
  {
    return ACTION_PREV;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }
}
