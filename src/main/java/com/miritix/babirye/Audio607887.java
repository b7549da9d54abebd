package com.miritix.babirye;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio607887 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's status, downloaded and deleted actions. It
     * ignores the intent's contents and redraws all rows for any of the three.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into updates of the title line, seek bar, elapsed
     * time and play or pause buttons, and redraws the rows after state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String state;
            String action = intent.getAction();
            // This check runs before the action is even looked at, so while the service is working
            // on another playlist, or is not bound, no broadcast of any kind changes this screen.
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            // The state extra carries a PlayerState constant's name. valueOf throws
            // IllegalArgumentException for a string that is not one of those names, and
            // NullPointerException when the extra is missing.
            if ("com.miritix.babirye.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.miritix.babirye.extra.STATE");
                intent.getIntExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Playing goes through refreshPlaybackUi, which re-reads duration, position
                    // and title from the service and starts the once-a-second progress polling,
                    // then shows pause and makes the elapsed time steady.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    // Preparing takes the title straight from the service, keeps pause visible,
                    // stops any blinking and resets both the bar and the elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the blink timer, whose runnable
                    // toggles the elapsed time on and off until stopTimeBlink is called.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop sets the field to null,
                        // and a Stopped broadcast can arrive before refreshPlaybackUi has found
                        // it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // The title is blanked only when it does not already read the no-track
                        // text, so that text stays in place once shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows are redrawn after any state that parses, whichever case of the switch
                // ran or none.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.babirye.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar field is null; the same value is
                // used both as bar progress and, through TimeFormat, as the elapsed time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.babirye.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.miritix.babirye.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.miritix.babirye.extra.NOW_PLAYING_TEXT");
                // A null or empty title falls back to the no-track text. A non-empty one is turned
                // into an empty string when the service has stopped and the title line shows
                // something other than no-track, matching what the Stopped case does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;

            } else if (!"com.miritix.babirye.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.miritix.babirye.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.miritix.babirye.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles, off the main thread, the cache service's record of each playlist item with the
     * files on disk and with what the audio service is doing, and returns true when any record
     * changed so onPostExecute can redraw the list. The activity field has to be assigned before
     * execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {


        /**
         * Read throughout doInBackground and onPostExecute to reach the playlist, both services
         * and the list.
         */
        Audio607887 activity;

        @Override
        final protected Object doInBackground(Object params[]) {
            boolean changed = false;
            // Until both the playlist and the cache service exist the task does nothing and
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are made once per run: cacheAvailable gates the file-exists
                // checks below, and downloadAllowed gates starting queued downloads.
                boolean cacheAvailable = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.isNetworkAvailable();
                // With the audio service bound this loop also updates the current item's state and
                // stops stale playing records; without it, the second loop below only reconciles
                // pinned and downloaded records.
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is on another playlist, currentItem is AudioItem.empty()
                    // and isActivePlaylist is false, so the branch that marks the current item at
                    // the end of the loop is skipped for all rows.
                    if (isActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // loop between items; records already changed in the cache service stay
                    // changed.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);
                            // Items the cache service does not know skip straight to the
                            // current-item update below.
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The pinned flag is checked against the file on disk. When
                                // there is no Wi-Fi, every file counts as missing, so the
                                // flag is cleared for all cached items.
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while a network is available.
                                // Live streams and items that are not cacheable stay queued.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item on this playlist becomes STREAMING or
                            // PLAYING while playing and PAUSED while paused; in any other player
                            // state its record is left unchanged and changed is not set.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemState(uri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service the same pinned and downloaded reconciliation
                    // runs, but queued downloads are not started and no playing, streaming or
                    // paused state is touched.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    // A pinned record whose file still exists is skipped without
                                    // setting changed; a missing file unpins it.
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Items that are neither pinned nor in the
                                        // DOWNLOADED state need nothing, so they skip the changed
                                        // flag below.
                                        continue;
                                    }
                                    boolean fileExists = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached for each pinned record with a missing file and each
                                // downloaded record, whether or not its file was found.
                                changed = true;
                            }
                        }
                    }

                }
            }
            return changed;
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; the list is redrawn only when a record
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    }

    /**
     * Applies what Audio607887_PlaylistManager broadcasts after loading, expanding, saving or
     * failing. A loaded or expanded playlist replaces this screen's one, keeps the shuffle and
     * repeat modes this screen currently reports, and goes to the service only when it suits the
     * service's current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service exists and either has no playlist
                // or holds one that isSameAs this screen's, so a service on another playlist keeps
                // it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before playlist is replaced, because getShuffleMode and
                // getRepeatMode fall back to the current playlist when no stored preference can be
                // read.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio607887_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the screen's playlist and the service
                // untouched, but the method still returns.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back right away; the expanded branch
                    // below does not save, because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null whenever updateService is still true, because a
                        // null service cleared the flag above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blink, so a service already paused on
                    // this playlist gets it started here.
                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            }
            // When no saved playlist could be loaded, a new one is built from the resource arrays
            // by expanding the track list.
            if ("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio607887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED changes nothing. Only an ERROR whose status is ERROR_EXPANDING stops
            // the spinner; valueOf throws for a status string that is not a PlaylistStatus name.
            if (!"com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.miritix.babirye.Audio607887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.miritix.babirye.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.babirye.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.miritix.babirye.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Yields audio_event from the fixed word.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned; from
     * M on, Settings.System.canWrite reports whether this package holds the grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount returns false, since it is reported
     * as a different state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    private static boolean sShowAds = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate replaces it with the app's theme colour, and it is
     * passed to AppInfo.getAppName when building share texts.
     */
    int themeColor = -1;
    private int swatchColor;
    /**
     * Last text written through setTrackTitle; it is saved across recreation and compared with the
     * no-track string to decide whether the title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    private Audio607887.AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection, and cleared in
     * onStop after unbinding, so a repeated onStart does not bind twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio607887.SetRingtoneReceiver ringtoneReceiver;
    private Audio607887.AudioCacheServiceReceiver cacheReceiver;
    private Audio607887.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once per cache-service connection and cancelled in onStop.
     */
    private Audio607887.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info dialog's contents, filled by showTrackInfo and read by onPrepareDialog, are
     * written to the bundle in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); a non-null value across
     * recreation means a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose metadata lookup gave nothing; isNewHtml compares against
     * it, and volatile makes a write from any thread visible to the others.
     */
    volatile String lastHtml;
    /**
     * True when the resource track list needs expanding through the playlist manager; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; refreshTrackList or
     * onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, non-null only while the options menu was built with needRefresh set.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the options menu keeps the refresh action; saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; in onCreate it, or a pending
     * lookup, makes the playlist load use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After onServiceConnected or a matching reconnect it can be
     * the very object the service holds, so index and state changes made on one are seen through
     * the other.
     */
    private Playlist playlist;
    private AudioCache cacheListener;
    /**
     * These view references are found lazily by the setters; onStop clears the title and seek bar
     * references so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code and track index of a sound change waiting on a permission or settings answer,
     * both -1 when none waits; onActivityResult and onRequestPermissionsResult use them to resume
     * the change.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so successive messages go through one Toast object.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyThemeColors replaces both from the toolbar
     * theme or swatch, and the shuffle and repeat indicators pick one by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bindService call not yet undone; together with serviceBound it keeps
     * onStart from binding twice and tells onStop to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context and options menus; all start true and no method in this
     * class assigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by refreshTrackList or onServiceConnected, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: on connect it refreshes the controls, seeds or adopts the
     * service's playlist, and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this screen's one, with
                // autoplay off so nothing starts by itself.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
                    }
                }

                // An autoplay request from the launching intent is honoured once, after the
                // service exists, and then cleared so a later reconnect does not restart it. As in
                // refreshTrackList, it starts only when the service is stopped, or paused on
                // another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isServiceOnThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed even without a playlist, since the modes come from the
            // stored preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: on connect it points the service at the adapter's cache
     * file, preloads this screen's cache data and starts a fresh CacheSyncTask, so each reconnect
     * runs another sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(PlaylistAdapter.CACHE_FILENAME);
            audioCacheService.preload("Audio607887_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio607887.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Drives the runnable that shows and hides the elapsed time while playback is paused;
     * stopTimeBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position to the seek bar and elapsed time, then reposts itself one
     * second later while the service keeps playing; it stops on its own once playback is no longer
     * playing, or when seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio607887.this.audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    // A position of -1 means none: the bar receives -1, which SeekBar clamps to
                    // its minimum, and the time reads 0:00.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormat.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats an item for display and sharing: the title followed by whichever of artist, album
     * and year exist, in parentheses and comma separated, plus the URI for a remote item. For
     * example title "Song", artist "A" and year "1999" give "Song (A, 1999)". An untitled item
     * uses its URI alone, and a null item, or one with neither title nor URI, gives an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // The URI is appended only on the titled path, because an untitled item already
                // shows its URI alone.
                if (audioitem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
                s = text;
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioitem.uri;
                }
            }
        }
        // Only non-empty text is wrapped in listening_to, so callers can test for length 0 and
        // choose their own fallback.
        return s.length() > 0 ? getString(R.string.listening_to, s) : s;
    }

    /**
     * Changes a ringtone, notification or alarm sound once external-storage write permission is
     * held; otherwise it asks for it, first explaining why when the system says a rationale should
     * be shown. The request code is also the permission request code, so
     * onRequestPermissionsResult can tell which sound was meant.
     */
    private void setSoundWithPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        // When permission is still missing, the pending code and track stay stored until the
        // dialog or the permission result consumes them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Only the positive button goes on to the system permission
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio607887.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt opens at once; its answer comes back
                // through onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 is ringtone, 2 is notification, 3 is alarm (type
            // 4). Type 3 is never passed, because getSoundTypeName throws for it.
            switch (requestCode) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending values are cleared once the sound change has been handed on, so a later
            // settings result does not repeat it.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is no older than maxAge milliseconds; PlaylistManagerReceiver handles the loaded and
     * not-loaded outcomes.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.miritix.babirye.Audio607887.PlaylistManager.action.LOAD", null, this, Audio607887_PlaylistManager.class);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME", "Audio607887_playlist.json");
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Clears the lookup state before the info dialog is filled, as showTrackInfo does.
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // Drops an earlier info dialog, so showDialog(2) builds it again for the new track.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    // The freshly filled info is shown from its top.
    void updateTrackInfoUi() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track-info fields from the item and, for a stream, from its metadata, then
     * replaces the progress dialog with the info dialog on the handler's thread. Artist, album and
     * year are set to empty here, so onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        // The lookup state is cleared first, so cancelling the progress dialog after this point
        // finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as having no metadata.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (streamMetadata.getStreamTitle().length() > 0) {
                            // A non-empty stream title is placed under the item title after a
                            // blank line, since two separators are inserted.
                            trackInfoTitle = item.title + separator + separator + streamMetadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online value of 0 is shown as offline and any other value as online.
                        shoutcastText = getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + separator + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the icon with the active colour and keeps whatever drawable it has; SEQUENTIAL
     * and any other mode reset the shuffle drawable and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's one, stores it under
     * PLAYLIST_MODE and shows message when non-empty. Turning shuffle on reshuffles this playlist,
     * and reshuffles the service's one only when it does not have the same tracks as this one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the stored mode is on disk
                // before this method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour; any other mode falls back
     * to OFF's look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (mode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode rather than by changing
     * its playlist; the mode is then stored under REPEAT_MODE and announced when message is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share onclicklistener, which tells them apart by the which argument; the cancel
     * listener covers the back key and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Pause is shown only when isPlaying is true and this playlist is the one in the service. In
     * every case exactly one of play and pause is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing = isPlaying && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastHtml; a null URI is not new, so no stream
     * lookup starts for it.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(this.lastHtml));
    }

    /**
     * Used when the app cannot write system settings: it records the sound request and explains,
     * in a dialog, why access is needed. The retry after the settings screen goes through
     * setSoundWithPermission, which still checks storage permission.
     */
    private void setSettingsWithPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;
                switch (which) {
                    // The positive button opens the system screen where this package's
                    // write-settings access is granted, and the answer returns through
                    // onActivityResult with code 50.
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.babirye"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the track the service is on selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // isEqualTo compares against the playlist field, which both callers have already
                // set to newPlaylist; a service playlist equal to it skips the index repair and is
                // handed over directly.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on a different playlist keeps it: the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is searched in the new playlist, by item
                    // first and then by URI. For example, an index of -1 while the service plays
                    // an item found at position 6 of the new list makes 6 the new list's current
                    // index.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1, or out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so saveListPosition stores it with the new
                // playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing; the single Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color == -1 means the active colour is taken from the toolbar theme. Otherwise color is
     * used directly. The inactive colour is derived from the active one, so it must be computed
     * second, and it equals the active colour when no toolbar theme is set.
     */
    private void applyThemeColors(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        themeResId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * The type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The item and
     * its playlist folder are handed to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a sound; getSoundTypeName supplies the type's
                    // name for the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.miritix.babirye.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.miritix.babirye.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.miritix.babirye.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use; onStop does not clear this reference, unlike the title and seek bar.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes track i current, hands the whole playlist to the service and starts it with a play
     * intent carrying the index. The adapter's item decides whether anything starts, so an index
     * it has no item for starts nothing, though the playlist's current index has already been set.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(i);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the reference makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // The first play can happen before the service is bound. Binding with
            // BIND_AUTO_CREATE lets onServiceConnected refresh the controls later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any
     * other value, including 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later no-track comparisons and the
     * saved state still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built from name, source, modes and id as the manager's current one,
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file.
     * PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.babirye.Audio607887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607887_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio607887/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this class's name, the same id onCreate gives the playlist built directly from
        // resources.
        builder.id = getClass().getName();
        Audio607887_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607887_track_files);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607887_track_titles);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607887_track_descriptions);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607887_track_types);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME", "Audio607887_playlist.json");
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll position, and then runs any pending autoplay if the service is already
     * bound; without the service the request waits for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607887));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                boolean isActivePlaylist;
                // A track from the launching intent plays only when the service is stopped, or
                // paused on another playlist, so a service playing or paused on this playlist is
                // left alone; the request is dropped either way.
                if (autoPlayTrack >= 0) {
                    isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.babirye.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: stored preference, then this screen's playlist, then the service, then SEQUENTIAL.
     * Because readSavedShuffleMode defaults to SEQUENTIAL, the later fallbacks apply only when no
     * preference file could be opened.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = readSavedShuffleMode();
        Playlist.ShuffleMode mode;
        if (savedMode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            mode = savedMode;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, ending with OFF; the stored value, which defaults to OFF, wins
     * whenever the preferences open.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = readSavedRepeatMode();
        Playlist.RepeatMode mode;
        if (savedMode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        } else {
            mode = savedMode;
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode e = null;
        if (sharedpreferences != null) {
            String s = sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            e = Playlist.RepeatMode.valueOf(s);
        }
        return e;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (sharedpreferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences(MODE_PRIVATE) is the activity's private file, separate from the one getPrefs opens.
        // The list position and the player state live there.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            // Scrolls to the row saved as listIndex, or row 0 when nothing was saved yet.
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible, along with the playlist's player state name and
     * current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise isSameAs decides. Most UI
     * updates in this class depend on it.
     */
    private boolean isServiceOnThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Used to hide the ringtone option in the context menu and to refuse setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is treated as having no phone service. A missing manager counts as
        // having one.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The menu item exists only after onCreateOptionsMenu. Until then,
     * startProgressWhenActionReady records the request so that method can start the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also drops any deferred start, so a menu created afterwards does not begin spinning.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the controls from the service. When the service is missing or on another playlist,
     * the bar is disabled, both times read 0:00 and the title shows no-track. Otherwise the bar
     * gets the duration as maximum and the current position, the title comes from the service if
     * nothing useful is shown, polling starts while playing, and a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        String s = "0:00";
        // The seek bar is found again on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServiceOnThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText(s);
                setTotalTimeText(s);
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only if the title view was not
                // found yet, nothing was shown, or no-track is shown, so other text already shown,
                // such as an error message, stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position;
                int duration;
                if ((position = audioService.getPosition()) != -1) {
                    seekBar.setProgress(position);
                    s = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(s);
                // A duration of -1 shows 0:00 as the total time.
                if ((duration = audioService.getDuration()) == -1) {
                    s = "0:00";
                } else {
                    s = TimeFormat.format(duration);
                }
                setTotalTimeText(s);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second position polling while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
                    // Only drags by the user seek the service, and only while it is on this
                    // playlist; the elapsed time follows the drag position in both cases.
                    if(fromUser && audioService != null)
                    {
                        if(isServiceOnThisPlaylist())
                            audioService.seekTo(i);
                        setCurrentTimeText(TimeFormat.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's current one before starting SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.babirye.Audio607887.PlaylistManager.action.SAVE", null, this, Audio607887_PlaylistManager.class);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME", "Audio607887_playlist.json");
        Audio607887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the elapsed time visible, whichever blink phase the timer stopped in; nothing happens
     * until the time view has been found.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. With access now granted, the pending
     * sound change restarts through setSoundWithPermission, which may still ask for storage
     * permission; without access the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the service this playlist with its current index, or 0
     * without one; prev and next go to the service only when it is on this playlist, and otherwise
     * just move this playlist's current index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode e = getRepeatMode();
                switch (e) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row's context menu. Each handled group returns true even when
     * its action was skipped, and unknown groups or an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i != -1) {
            int groupId = menuitem.getGroupId();
            // The group id selects the action and the item id carries the track index. Both are
            // set in onCreateContextMenu and in the list adapter's menus.
            switch (groupId) {
                case 1:
                    // A sound change first needs write-settings access; setSettingsWithPermission
                    // asks for it, and setSoundWithPermission then handles storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, i);
                        } else {
                            setSettingsWithPermission(1, i);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, i);
                        } else {
                            setSettingsWithPermission(2, i);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, i);
                        } else {
                            setSettingsWithPermission(3, i);
                        }
                    }
                    break;

                case 4:
                    // The shared text is the track's now-playing text, or listening_to with the
                    // app name when that text is empty.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                String shareText;

                                if (nowPlaying.length() == 0) {
                                    String appName = AppInfo.getAppName(this, themeColor);
                                    shareText = getString(R.string.listening_to, appName);
                                } else {
                                    shareText = nowPlaying;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info: the item is remembered and the progress dialog shown;
                // onPrepareDialog for id 3 then starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Builds a PendingIntent that plays track i of this playlist on AudioService,
                // carrying the playlist id, the manager's action prefix, the title and a second
                // PendingIntent that reloads the saved playlist, and hands it to the cache service
                // with the download request. Each PendingIntent gets a fresh request code from
                // IdGenerator, so requests for different tracks do not replace one another.
                // Without a bound cache service the same request goes as a DOWNLOAD intent.
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.miritix.babirye.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.miritix.babirye.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.miritix.babirye.extra.PLAYLIST_MANAGER_PREFIX", Audio607887_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.miritix.babirye.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio607887_PlaylistManager.createLoadIntent(this, "Audio607887_playlist.json");
                            playIntent.putExtra("com.miritix.babirye.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingintent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingintent);
                                } else {
                                    Intent downloadIntent = new Intent("com.miritix.babirye.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay; live streams and items that are not
                // cacheable are ignored.
                case PlaylistAdapter.GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.miritix.babirye.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.babirye.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.miritix.babirye.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback.
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_PLAY:
                case PlaylistAdapter.GROUP_RESUME:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist; other rows are ignored.
                case PlaylistAdapter.GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(i)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(i)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Reset rewinds the service when the row is current on this playlist and sets the
                // cached size of the row's URI to 0; other rows only get the size reset, and only
                // with a bound cache service.
                case PlaylistAdapter.GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(i)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(i), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(i), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent instead.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.miritix.babirye.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.miritix.babirye.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuitem);
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Inflates the control bar into its ViewStub, wires the buttons, restores track-info and menu
     * state from savedInstanceState, reads the autoplay track from the intent, and then gets a
     * playlist: from the manager when the track list needs expanding, or built straight from
     * resource arrays otherwise. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio607887_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root has instead of giving it the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
        // can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean hasTrackInfo;
        // Track-info state is restored here; an in-flight lookup, shown by a saved pendingItem,
        // counts as track info too, which only affects the load age below.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }


        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made; the receiver
        // registered in onStart picks up its result. After a fresh start the expansion flags are
        // recomputed, because no bundle supplies them.
        if (!Audio607887_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio607887_track_types, R.array.Audio607887_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The last argument is a maximum age in milliseconds. A fresh start accepts a
                // saved playlist up to DEFAULT_MAX_AGE_MILLISECS (24 h) old. When a track-info dialog was open
                // or being fetched before recreation, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !hasTrackInfo ? Audio607887_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // A track list that needs no expansion is built synchronously from the four
                // resource arrays, with the stored modes and this class's name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio607887/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio607887_track_files, R.array.Audio607887_track_titles, R.array.Audio607887_track_descriptions, R.array.Audio607887_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.needsExpansion(this, R.array.Audio607887_track_types, R.array.Audio607887_track_files);
            }
            if (Audio607887_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the active colour from the toolbar theme; onToolbarSwatchReady can recolour the
        // controls later.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress shown while info is
     * fetched; each is built again after removeDialog, and onPrepareDialog fills it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // removeDialog runs only when a task was actually cancelled.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options, pins share as an always-visible action, and keeps refresh only when
     * needRefresh is set; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; binding and receivers are
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track reports that there is no current track. The shuffle items leave handled
     * false, so they also reach the base class; the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        switch (menuitem.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text wrapped in listening_to, plus the
            // URI for a remote item; without a service track it uses this playlist's current item;
            // if both give nothing it shares listening_to with the app name.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if ((audioitem != null) && (audioitem.isRemote())) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioitem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    s = buildNowPlayingText(playlist.currentItem());
                }
                String shareText = s;
                if(s.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 2 it fills title, artist, album, year, stream status and description, hiding the
     * heading, rule and text of each empty value. For id 3 it starts the lookup for pendingItem:
     * stream metadata for a live stream not yet known to give nothing, tag info from the asset
     * file for a bundled track, and a remote lookup otherwise. Without a pending item it removes
     * the progress dialog and shows an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                    String title;
                    if (hasTitle) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a runnable posted after the description
                        // text is set; a freshly filled dialog has an offset of 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream already found to give no metadata skips the lookup and shows the
                // dialog at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        InfoTask.Listener metadataListener = new InfoTask.Listener() {
                            public final void onInfoReady(Object info) {
                                StreamMetadata streamMetadata = (StreamMetadata) info;
                                // Remember a stream whose status page gave nothing, so it is not asked again.
                                if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                                    lastHtml = item.uri;
                                }
                                showTrackInfo(item, streamMetadata);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        // infoTask is set before execute, so cancelling the progress dialog while
                        // the task runs can stop it.
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                }
                pendingItem = item;
                InfoTask.Listener listener = new InfoTask.Listener() {
                    @Override
                    public void onInfoReady(Object info) {
                        // A failed lookup (null) changes nothing and still shows the dialog.
                        TrackInfo trackInfo = (TrackInfo) info;
                        if (trackInfo != null) {
                            setMetadata(trackInfo.album, trackInfo.title, trackInfo.artist, trackInfo.year, trackInfo.description);
                        } else {
                            setMetadata(null, null, null, null, null);
                        }
                    }

                    public void setMetadata(final String album, final String title, final String artist, final String year, final String description) {
                        if (item != null) {
                            if (handler != null) {
                                // The update is posted to the handler so item fields and the list
                                // change on the main thread; only non-empty values overwrite the
                                // item's own.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (album != null && album.length() > 0) {
                                            item.album = album;
                                        }
                                        if (title != null && title.length() > 0) {
                                            item.title = title;
                                        }
                                        if (artist != null && artist.length() > 0) {
                                            item.artist = artist;
                                        }
                                        if (year != null && year.length() > 0) {
                                            item.year = year;
                                        }
                                        if (description != null && description.length() > 0) {
                                            item.description = description;
                                        }
                                        RecyclerView.Adapter adapter = Audio607887.this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                        // Passing null makes showTrackInfo use only the item's
                                        // updated title and description.
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                };

                // For a bundled asset, the path is the playlist folder joined to the item's URI.
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3", and an empty or
                // null folder opens the URI as is. A rotation restores this dialog before the
                // playlist is back; the folder is then this screen's own, the one its playlists
                // are named by.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio607887";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing or compressed asset; the
                        // progress dialog is then removed and a toast names the URI.
                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showToast(getString(R.string.error_could_not_get_track_info_from_asset, item.uri));
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is looked up by its URI.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }
            // Reached only when pendingItem is null.
            if(handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(R.string.getting_track_info_error));
                    }
                });

        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode e = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (e) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the storage-permission requests from setSoundWithPermission; on a grant
     * the stored track gets the matching sound type. Pending values are cleared whatever the
     * outcome, including for codes the base class handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio607887_PlaylistManager.readStatus(this);
            // After a restart, an expanded playlist is expanded again, and a saved one is reloaded
            // if it is less than DEFAULT_MAX_AGE_MILLISECS (24 h) old.
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(Audio607887_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and lookup state, menu flags and title text that onCreate reads back
     * under the same keys. The dialog's scroll offset is written only while the info dialog is
     * showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, registers the four local
     * receivers and refreshes the controls. The binding and registration steps are guarded so a
     * repeated onStart does not double them, and onStop unbinds and unregisters them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.miritix.babirye.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for this binding if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        startService(new Intent("com.miritix.babirye.AudioCache.action.START", null, this, AudioCacheService.class));
        if (!cacheBound) {
            // cacheBound records whether bindService succeeded, before the connection arrives.
            cacheBound = bindService(new Intent("com.miritix.babirye.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.miritix.babirye.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.miritix.babirye.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.miritix.babirye.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.miritix.babirye.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.miritix.babirye.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.miritix.babirye.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.miritix.babirye.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.miritix.babirye.Audio607887.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // The rows show each track's cache state, so they redraw when the cache changes.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.miritix.babirye.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.miritix.babirye.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.miritix.babirye.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // The controls are drawn at once; when the service connects later, onServiceConnected
        // refreshes them again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all four receivers and clears the title and
     * seek bar references so the next start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio607887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that has not connected yet, or was disconnected, is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner also discards a deferred start.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int crossSwatch) {
        // -1 means no swatch colour, so the controls keep their background. crossSwatch goes to
        // applyThemeColors, where -1 falls back to the theme.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(crossSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int i) {
        // Negative indices are ignored; any other tap plays that row.
        if (i < 0) {
            return;
        } else {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Builds a row's menu with group ids 6, 1, 2, 3 and 4 for info, ringtone, notification, alarm
     * and share, each using the row index as item id. Ringtone is offered only with phone service,
     * and nothing is added for an index the playlist rejects.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
