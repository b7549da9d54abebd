/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or has
 * Audio544418_PlaylistManager load or expand it in the background and report back by local
 * broadcast. It binds to AudioService for playback and to AudioCacheService for downloads. Player,
 * playlist-manager and cache broadcasts drive the seek bar, the play and pause buttons, the title
 * and the list rows. The playlist and audioService fields are shared by nearly every method, and
 * isServiceOnThisPlaylist decides whether the player state belongs to this screen. onStart binds
 * and registers the receivers, and onStop saves, cancels, unbinds and unregisters in that order.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times, as context, row click listener and
 * context menu listener. Row taps reach onItemClick, and long presses reach onCreateContextMenu.
 */
public class Audio544418 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * This request code goes to startActivityForResult when the system write-settings screen
     * opens. It is kept apart from codes 1 to 3, which are used for runtime permission requests
     * and sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * getAnalyticsEventName lowercases this code and appends "_event", which gives "audio_event".
     */
    private static final String APP_CLASS_CODE = "Audio";
    private static boolean firstStart = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable passes
     * it this activity and the fixed string "material".
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in the next
     * onPause.
     */
    private boolean configChanging;

    /**
     * -1 until onCreate reads the theme colour. It is used for the fallback share text.
     */
    int themeColor = -1;

    // Pending ringtone / notification / alarm request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds one sound request across a permission round
     * trip. The code is 1 for ringtone, 2 for notification and 3 for alarm, matching the context
     * menu groups. This field holds the playlist row index. -1 in either field means no request
     * is pending.
     */
    private int pendingTrackPosition = -1;

    // Player
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListPosition reads the first fully visible row from it, and
     * restoreListPosition scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreate builds it from resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast supplies it. onServiceConnected may swap it for the service's own copy when
     * isSameAs matches, after which both share one object.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. After onStop
     * unbinds, the field can still hold the old instance, so each use checks it for null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call and cleared only in onStop. Together with serviceBound, it
     * stops onStart from binding twice, and it makes onStop unbind a connection that has not
     * connected yet.
     */
    private boolean bindingInProgress = false;
    /**
     * Starts as the return value of bindService in onStart. It is set true on connect and false on
     * disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes. Download and delete requests from the context
     * menu fall back to sending intents to the service while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCache cacheListener;
    /**
     * A non-null receiver field means it is registered with localBroadcast. onStart registers each
     * receiver only while its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Taken in onCreate, before onStart registers anything. All four receivers listen through it,
     * so only broadcasts sent inside this app's process reach them.
     */
    private LocalBroadcastManager localBroadcast;

    // Cache task
    private CacheRefreshTask cacheTask;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found. The flag is kept in the saved instance state
     * across rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * needs expansion, because only then can a refresh re-run the manager.
     */
    private boolean needRefreshAction;

    // Options
    private boolean ringtoneEnabled = true;
    /**
     * These option flags decide which context menu entries appear and whether their handlers act.
     * They are read in onCreateOptionsMenu, onCreateContextMenu and onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when the track arrays need the manager to load or expand them. It chooses the load path
     * in onCreate, makes onRestart reload, and makes onStop save. It is saved across rotation, so
     * a recreated screen skips recomputing it while the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog (id 2) is meant to be up; its OK button and cancel clear
     * it. It is saved, and when true at creation it forces loadPlaylist to reject any saved copy,
     * since maxAge becomes 0.
     */
    boolean showingTrackInfo;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it from the live ScrollView, and
     * onPrepareDialog posts a scrollTo with it.
     */
    int trackInfoScrollY;
    /**
     * Together with the five fields below, this field is filled by showTrackInfoDialog and read by
     * onPrepareDialog. An empty or null value hides that section's heading, rule and text. All six
     * fields survive rotation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored from the saved state under the key "LastBad7Html". isChangedHtml compares a uri
     * against it to decide whether a live stream's metadata is fetched again.
     */
    volatile String lastStatusHtml;
    /**
     * The item whose info is being fetched; it is non-null only between the menu choice and
     * showTrackInfoDialog. It is saved as a Parcelable so that a recreated screen knows a fetch
     * was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfoDialog clears it when the result arrives.
     */
    InfoTask infoTask;

    /**
     * Updates the player area from AudioService broadcasts. Broadcasts are ignored while the
     * service plays another playlist, so playback started elsewhere never changes this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The same test, isSameAs between this playlist and the service's, also decides
            // whether updatePlayPauseButtons shows the pause button.
            if (!isServiceOnThisPlaylist()) {
                return;
            }

            if ("com.miritix.babirye.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.miritix.babirye.extra.STATE");
                intent.getIntExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant and NullPointerException when the extra is missing. The service must
                // always send a valid state name.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    // A new track is loading. The title comes straight from the service, the pause
                    // button shows, any pause blink stops, and the seek bar and time restart at
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                    // updatePlaybackUi runs looks the view up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();

                        // The placeholder "no track" text survives a stop; any other title is
                        // blanked.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");	// clear the track title
                        }
                        break;
                    // updatePlaybackUi reloads duration and position and schedules
                    // progressUpdater, so the seek bar moves again after a resume.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    // While paused, the blinker flips the current-time label between visible and
                    // invisible, and the next state change's resetStatusBlink stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, because rows show which item plays and in
                // what state. recyclerView is taken as non-null here, as set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.miritix.babirye.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the bar and the label change here; the bar's maximum stays as
                // updatePlaybackUi last set it from the duration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.miritix.babirye.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(getCurrentTimeText(seekPosition));
                }
            } else
            if ("com.miritix.babirye.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the "no track" string.
                String nowPlayingText =
                        intent.getStringExtra("com.miritix.babirye.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else
                if (audioService != null) {
                    // This follows the Stopped case: a stopped player with a real title showing
                    // blanks the title instead of showing the new text.
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);	// show the full track title
            } else
            if ("com.miritix.babirye.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else
            if ("com.miritix.babirye.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged, so only a real error text replaces
                // it.
                String errorMessage = intent.getStringExtra("com.miritix.babirye.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache status, download or delete broadcast redraws every row, since rows show each
     * track's cache state; the intent's extras are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches the ringtone service's two result actions, but neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String  action = intent.getAction();
            if ("com.miritix.babirye.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else
            if ("com.miritix.babirye.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests this screen sends to
     * Audio544418_PlaylistManager, and installs the playlist that the manager holds statically.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String  action = intent.getAction();
            if ("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only reset the service playlist when it is missing or the same as ours
                boolean samePlaylist = true;
                // Computed before the playlist field is replaced. It is false when the service is
                // missing or holds a different playlist, which also keeps audioService from being
                // dereferenced below when it is null.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }

                // Taken before the swap, so the saved preferences, not the modes stored in the
                // loaded file, decide shuffle and repeat.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The manager keeps the loaded playlist in a static field, and this broadcast only
                // signals that it is ready.
                Playlist loadedPlaylist = Audio544418_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list refresh, so the current index copied from the service
                    // is already set when rows are bound.
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Writes the loaded playlist back to the same file, so the modes forced above
                    // are stored with it.
                    savePlaylist();
                    // When the service held this playlist, or held none, it is handed the new
                    // object again and its start position is reset.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the seek bar, times and title now that the playlist field is the
                    // new object.
                    updatePlaybackUi();

                    // A paused player on this playlist restarts the pause blink, which the UI
                    // refresh does not do.
                    if (audioService != null && isServiceOnThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else
            if ("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist is not loaded, expand it
                expandPlaylist();
            } else
            if ("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // only reset the service playlist when it is missing or the same as ours
                boolean samePlaylist = true;
                // Same steps as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding; the spinner stops at the end
                // either way.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist expandedPlaylist = Audio544418_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager has no playlist, so a failed expansion still ends the
                // spinner.
                stopRefreshAnimation();
            } else
            if ("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else
            if ("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name unknown to PlaylistStatus. Only ERROR_EXPANDING
                // has a handler, and it ends the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("com.miritix.babirye.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    /**
     * Hands the given playlist to the audio service, keeping the current track when the
     * service is already playing an equivalent playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // newPlaylist is handed over with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist is not equal to this screen's current one, the new
                // playlist must be the same as the service's. If it is not, the method returns and
                // the service keeps what it has.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the service's track over. When the saved index is -1 or points at
                    // another item, the playing item is looked up in newPlaylist, first by item
                    // and then by uri. Example: saved index 4 holds X while the service plays Y,
                    // and Y is row 2 of newPlaylist, so row 2 becomes current.
                    int savedPlaylistIndex = audioPlaylist.currentIndex();
                    if (savedPlaylistIndex == -1 ||
                            !AudioItem.isSame(audioPlaylist.getItem(savedPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            savedPlaylistIndex = newPlaylist.indexOf(item);
                            if (savedPlaylistIndex == -1) {
                                savedPlaylistIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            savedPlaylistIndex = -1;
                        }
                    }
                    // Only an index that is valid for newPlaylist is applied, so a -1 from a
                    // failed lookup leaves the new playlist's index alone.
                    if (newPlaylist.isValidIndex(savedPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(savedPlaylistIndex);
                    }
                }
                // Copies the player state so the rows drawn from newPlaylist show the same play or
                // pause state as the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Every place that hands the service a playlist also resets startPosition to 0, and
            // this one follows the same rule.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Ringtone permission
    private boolean canWriteSettings() {
        // From API 23 the app must hold the system write-settings grant to change a default sound.
        // Below that no grant exists, so the check passes.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports a device without a
     * phone, and there the ringtone entry is hidden and blocked.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // File system permission
    private static boolean isExternalStorageMounted() {
        // Setting a sound requires mounted external storage; startSetSound checks this before
        // anything else.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Refresh animation
    private void startRefreshAnimation() {
        // Until onCreateOptionsMenu has run there is no item to expand, so the request is parked
        // in startProgressWhenActionReady and started when the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the parked request, so a menu built later does not start a spinner that has
     * already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    // Analytics
    private static String getAnalyticsEventName() {
        // With APP_CLASS_CODE "Audio" this returns "audio_event".
        return APP_CLASS_CODE.toLowerCase() + "_event";
    }

    // Current time blinking while paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label if the flag is set, hides it otherwise, then flips the
            // flag. The flag starts false, so the first tick hides the label and the second shows
            // it again.
            if (currentTimeView != null) {
                if (statusBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Reset only by the ticks; resetStatusBlink stops the timer and forces the label visible
     * without touching this flag.
     */
    private boolean statusBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread. The info dialogs are posted
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    // Saved views
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTime. resetStatusBlink does nothing until this view has been
     * found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on every updatePlaybackUi call and set to null in onStop, so receivers that
     * run before the next lookup check for null.
     */
    private SeekBar seekBar;
    /**
     * Mirrors the title text even when the view is missing. It is saved across rotation, and the
     * receivers compare it with the "no track" string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Starting value that applyThemeColors replaces; it is also used when the toolbar theme
     * attribute is 0.
     */
    private int foregroundColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * One Toast is created on first use and reused. Later messages replace its text, so rapid mode
     * changes show the newest one.
     */
    private Toast toast = null;
    /**
     * Replaced in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The "AutoPlayTrack" extra of the launch intent, or -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service uses it,
     * then sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, row 0 starts once playlist and service are both
     * available. onCreate sets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Moves the seek bar while playing. Each run re-posts itself one second later only if the
     * service still plays, so a pause or stop ends the chain until updatePlaybackUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known. The bar gets -1, which ProgressBar
                    // clamps to its minimum, and the label shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(getCurrentTimeText(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update UI every second while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Bound from onStart and, if needed, from playTrack. The connected callback syncs the two
     * playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, and the steps below still
            // check audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so the seek bar reflects whatever the service held at
            // connect time.
            updatePlaybackUi();

            if (audioService != null && isServiceOnThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Three cases. A service with an empty playlist takes this screen's. A service already
            // holding the same playlist lends its copy, so both sides share one current index and
            // state. A service holding a different playlist keeps it, and this screen keeps its
            // own.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // service playlist is empty, can use the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else
                if (playlist.isSameAs(audioPlaylist)) {
                    // playlist is the same, replace it with the audio service copy
                    playlist = audioPlaylist;
                    // The start position is reset and auto-play switched off whenever the
                    // service's playlist is adopted, as in the empty case above.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Only the adapter's playlist changes here; the view is not scrolled.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Auto-play runs only after the playlists are synced, so the index refers to the
                // playlist the service holds; as in refreshPlaylistView, it never interrupts a
                // track that plays or is paused on this playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isServiceOnThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is dropped even when playback was not started, so it
                    // never fires later.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    // Used only when no explicit track was requested.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after the sync, because the effective modes can fall back to the
            // playlist or service values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, and onStop still unbinds
            // because bindingInProgress stays true.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service connects, the file names below are handed to it and a
            // reconcile pass starts over the playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file used by the list rows is set before the preload.
            cacheService.setCurrentFile(PlaylistAdapter.CACHE_FILENAME);
            cacheService.preload("Audio544418_cache.dat");

            // bring the cache entries of this playlist back in line with the files and the player
            cacheTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this reference from its
            // background thread, so it must be set before execute.
            cacheTask.activity = Audio544418.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheListener is cleared along with the binding.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Set sounds
    private void setSoundWithPermission(int requestCode, int trackPosition) {
        // store the current request for after the permission has been checked
        pendingRequestCode = requestCode;
        // The row index is passed through as startSetSound's first argument, and the
        // RingtoneManager type is chosen from requestCode.
        pendingTrackPosition = trackPosition;

        // Only the storage permission is checked here. The write-settings grant was checked by the
        // caller or by onActivityResult before this method runs.
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When granted, the sound is set at once and both pending fields are cleared, so nothing
        // is left over for onRequestPermissionsResult.
        if (result == PackageManager.PERMISSION_GRANTED) {
            // have access to the file system, set the sound now

            switch (requestCode) {
                case 1:
                    startSetSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        } else {
            // do not have access to the file system, request access
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user. After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        // listener
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with pendingRequestCode as the
                                // request code. The answer then lands in
                                // onRequestPermissionsResult under case 1, 2 or 3, with the row
                                // still in pendingTrackPosition. Cancel, or any other button,
                                // clears the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio544418.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        // cancel listener
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or by touching outside also clears
                                // the stored request.
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    // playlist menu

    /**
     * Sets the shuffle mode
     * @param mode
     * @param toastText
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        // The local playlist and the service's playlist are shuffled separately. The service copy
        // is skipped only when audioPlaylist.hasSameTracks(playlist) returns true.
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the local playlist each time, even when it is already in
            // shuffle mode.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        // The service's playlist gets the same mode. When it is the very object this screen holds,
        // it was already reshuffled above.
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        // Stored as the enum name and written with commit, so getSavedShuffleMode reads the new
        // mode on its next call.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the dimmer indicatorColor. SHUFFLE keeps the
     * drawable and switches it to foregroundColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * getSavedShuffleMode supplies SEQUENTIAL as its default, so the playlist and service
     * fallbacks are reached only when getPlayerPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String mode = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // constant name.
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        return result;
    }

    /**
     * Sets the repeat mode
     * @param mode
     * @param toastText
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is told through its setter, while the local playlist field is set directly.
        // Both get the same mode before the icon and preference are updated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Mirrors getEffectiveShuffleMode: the saved value wins, with OFF as the stored default, so
     * the fallbacks run only without a preferences object.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            String mode = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name.
            result = Playlist.RepeatMode.valueOf(mode);
        }

        return result;
    }

    /**
     * OFF shows the plain repeat drawable in indicatorColor, and ONE_TRACK the repeat-one drawable
     * in foregroundColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so ALL_TRACKS shows the plain
                    // drawable in foregroundColor and is told apart from OFF only by colour.
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The static current playlist must be set before the service is started, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        // The manager writes the playlist to "Audio544418_playlist.json"; its result arrives as
        // PLAYLIST_SAVED or ERROR.
        Intent saveIntent =
                new Intent("com.miritix.babirye.Audio544418.PlaylistManager.action.SAVE",
                        null, this, Audio544418_PlaylistManager.class);

        // how to find the playlist when it is saved
        saveIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME",
                "Audio544418_playlist.json");

        // save the current playlist for the service to copy
        Audio544418_PlaylistManager.setCurrentPlaylist(playlist);
        // startService delivers the intent to the manager, which reads the playlist set just
        // above.
        startService(saveIntent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Leaving
        // by back or by an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the player plays and is on this playlist. Otherwise the
     * play button shows, and the other button is removed from layout with GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServiceOnThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Returns true only for a non-null uri that differs from lastStatusHtml. Example: with
     * lastStatusHtml null, "a" gives true, and a null uri gives false. The field is only compared,
     * never written here.
     */
    private boolean isChangedHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastStatusHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * TimeFormat turns a position from the service into the label text.
     */
    private static String getCurrentTimeText(int progress) {
        return TimeFormat.format(progress);        // current
    }

    /**
     * Used when the write-settings grant is missing. OK opens the system screen for this package,
     * and its result reaches onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION with the
     * request still stored.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        // store the current request for after the permission has been checked
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                // listener
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a "package:" uri opens the
                                // grant page of one package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.miritix.babirye"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                // cancel listener
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created on the first call and then reused by every later call.
            if (toast == null) {
                // This is the first toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The gate for most UI decisions. It is false when the service or the playlist is missing, and
     * true only when the playlist is the same as the service's.
     */
    private boolean isServiceOnThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A foreground colour of -1 means none was supplied. It is then taken as the primary colour of
     * the toolbar theme, or the current value stays if the theme attribute is 0.
     */
    private void applyThemeColors(int toolbarForegroundColor) {

        if (toolbarForegroundColor == -1) {
            int themeResId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemeContext(this, themeResId);
                foregroundColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        } else {
            foregroundColor = toolbarForegroundColor;
        }

        // The indicator colour defaults to the foreground and is replaced by the theme's secondary
        // colour when a toolbar theme exists. This is why inactive shuffle and repeat icons can
        // look dimmer than the buttons.
        indicatorColor = foregroundColor;

        int themeResId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemeContext(this, themeResId);
            indicatorColor = ThemeUtils.getSecondaryColor(themeContext, foregroundColor);
        }

        ImageView icon;

        // Play, pause, prev and next, the title and both time labels use foregroundColor. Only the
        // two indicator icons use indicatorColor.
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(foregroundColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(foregroundColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(foregroundColor);
        }
    }

    /**
     * trackPosition is the playlist row index and soundType is the RingtoneManager type. The checks
     * run in this order: storage mounted, playlist present, valid row, not a live stream, and, for
     * ringtones only, telephony present. Each failure shows its own toast.
     */
    private void startSetSound(int trackPosition, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            // A missing playlist, or an index it rejects, leaves item null and ends in one of the
            // error toasts below.
            if (playlist != null) {

                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only a ringtone needs a phone.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.miritix.babirye.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.miritix.babirye.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.miritix.babirye.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage - cannot set ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index, takes the row item from the adapter, hands this playlist to
     * the service and sends a play intent for that index. Without a connected service only the
     * local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is read without a null check on recyclerView, so this relies on onCreate
        // having set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // A null adapter item, or a service that has not connected yet, skips playback entirely.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no binding exists, so the connection
            // callback later refreshes the UI.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;

        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three types above are valid, and every caller passes one of them.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * statusText is updated first, even when no title view exists yet, so onSaveInstanceState
     * still saves the title.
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
     * Builds an empty playlist shell carrying name, source, modes and id, and stores it as the
     * manager's static playlist. The manager then fills it from the four resource arrays and saves
     * it, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.miritix.babirye.Audio544418.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio544418_PlaylistManager.class);

        // The shell uses the same name and id as the resource-built playlist in onCreate, so
        // isSameAs can match the service's copy.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio544418/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The class name doubles as the playlist id.
        builder.id = this.getClass().getName();

        // set the created playlist to the static playlist in the manager
        Audio544418_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only the resource ids travel in the intent, and the manager reads the arrays itself.
        expandIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio544418_track_files);
        expandIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio544418_track_titles);
        expandIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio544418_track_descriptions);
        expandIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio544418_track_types);

        // have the manager save the playlist after expanding it
        expandIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME",
                "Audio544418_playlist.json");
        // With this flag the expansion is saved straight away, so the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        expandIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // expand
        startService(expandIntent);
        // show a spinner while expanding
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and only handed the new playlist after that, which
     * keeps the same adapter across reloads.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // refresh the list adapter
        if (recyclerView.getAdapter() == null) {
            // The three uses of this are the context and the two listener interfaces this class
            // implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544418));
        } else {
            // update the contents
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list returns to the row saved in onPause or before a refresh.
        restoreListPosition();

        // Auto-play is tried only once both the playlist and the service exist; otherwise
        // onServiceConnected tries it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only while the service is stopped, or paused on another
                // playlist, so a track already playing is not interrupted. autoPlayTrack is
                // dropped either way.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns early when nothing is pending; autoPlayPending is already false in that
                // case.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so a pending request is tried once.
            autoPlayPending = false;
        }
    }

    /**
     * A named file holds the shuffle and repeat modes. The list position methods use
     * getPreferences instead, a file private to this activity class.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(
                "com.miritix.babirye.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Also stores the playlist's player state and current index next to the list row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is saved as row 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Two outcomes. With the service on this playlist the bar is enabled and filled from the
     * service. Otherwise every control returns to the idle placeholder and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        // The bar is looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or still the placeholder, so
                    // an error message or a stream title already showing stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    // A position of -1 shows as 0:00 with the bar at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 also shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts progressUpdater, which re-posts itself while playing. A second call
                    // while playing posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user count. They seek only when the service is on this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(getCurrentTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                // Returns here, so the idle reset below runs only when the service is missing or
                // on another playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With the bar disabled the user cannot seek the player from this screen while it is
            // on another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Skipped until the current-time view has been looked up, since there would be no label to
     * make visible.
     */
    private void resetStatusBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per cache connection. It reconciles each track's cache entry with the files on
     * disk and, when the player is known, with what it plays. It returns a Boolean that tells
     * onPostExecute whether rows must be redrawn.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {

        /**
         * Set by the connection callback before execute. The task reads the activity's fields
         * directly from its worker thread.
         */
        Audio544418 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any pin or state change, and is returned boxed as a Boolean.
            boolean itemsChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both network checks are read once, before the loop, and apply to every item.
                final boolean isWifi = NetworkUtils.isWifiConnected();
                final boolean okToDownload = NetworkUtils.isNetworkAvailable();

                if (activity.audioService != null) {
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // at the next row.
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isItemCurrent =
                                    item.isSame(currentItem);

                            // Only tracks with a cache entry are reconciled here.
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    // File existence is checked only on Wi-Fi. Off Wi-Fi,
                                    // fileExists stays false, so every pinned item loses its pin
                                    // below.
                                    if (isWifi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {

                                        String filePath =
                                                activity.cacheService.getCachePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    // reset state on startup
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        itemsChanged = true;
                                    }
                                } else {
                                    // reset state on startup
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        // An unpinned DOWNLOADED entry whose file is found on
                                        // Wi-Fi becomes pinned. Otherwise it goes back to NONE,
                                        // and the change is counted in both cases.
                                        boolean fileExists = false;
                                        if (isWifi &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {

                                            String filePath =
                                                    activity.cacheService.getCachePath(cacheItem.fileName);
                                            if (new File(filePath).exists()) {
                                                fileExists = true;
                                            }
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        itemsChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading only when a network is available
                                // and the item is cacheable and not a live stream. Nothing is
                                // queued from the other branch.
                                if (okToDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current item may stay PLAYING or
                                    // STREAMING; any other such entry is marked STOPPED.
                                    if (!isSamePlaylist || !isItemCurrent) {
                                        // mark stale ones as stopped
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The current item's state follows the player even without a cache
                            // entry: STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged when stopped.
                            if (isSamePlaylist && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED checks run, and no download or
                    // play state is touched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (isWifi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {

                                        String filePath =
                                                activity.cacheService.getCachePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    // reset state on startup
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        itemsChanged = true;
                                    }
                                } else {
                                    // reset state on startup
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean fileExists = false;
                                        if (isWifi &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {

                                            String filePath =
                                                    activity.cacheService.getCachePath(cacheItem.fileName);
                                            if (new File(filePath).exists()) {
                                                fileExists = true;
                                            }
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // return true to refresh the list of items
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast matches the Boolean returned by doInBackground.
            final boolean itemsChanged = (Boolean) result;
            // A cancelled task redraws nothing.
            if (!isCancelled() && itemsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancellation needs no cleanup, because onStop already sets cacheTask to null.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    ///////////////////////////////////
    // AndromoActivity implementation
    ///////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class sets up the window before the views are looked up, since every
        // findViewById below depends on the layout being in place.
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio544418_activity_title);

        // The player controls live in a ViewStub that is inflated here with the music_controls
        // layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            // When inflation returns nothing, the stub is hidden so it takes no space.
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes its taps to onClick, which tells them apart by view id.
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several places, so the layout must contain
        // this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);

        // A vertical linear list; the saved and restored row positions refer to this manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once, and used later for the share fallback text.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean gettingTrackInfo;

        // A saved state means a recreation, such as a rotation, and the dialog, title and menu
        // flags come back from it.
        if (savedInstanceState != null) {

            // restore the activity status
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was under way counts as gettingTrackInfo, which forces loadPlaylist
            // below to ignore any saved copy.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            // The saved title is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored so the branch below can skip recomputing it while the manager is still
            // busy.
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch may ask for a track to start. A negative value, including the default -1,
            // asks for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so only an explicit track request starts playback.
        autoPlayPending = false;

        // Three paths. With the manager idle and an expandable playlist, the manager loads or expands
        // it asynchronously. With the manager idle and nothing to expand, the playlist is built here
        // from the resource arrays. While the manager is busy, nothing is loaded here: only the flags
        // are recomputed on a fresh start, and the spinner runs if an expansion is under way.
        if (!Audio544418_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track types and files arrays whether the manager must build the
            // playlist or it can be read from resources here.
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio544418_track_types,
                    R.array.Audio544418_track_files);

            // needRefreshAction keeps the refresh menu item. The saved copy is accepted if younger
            // than a day, and 0 rejects any saved copy.
            if (playlistExpandable) {
                // Expandable playlists keep the refresh menu item so the user can expand again.
                needRefreshAction = true;
                // load the saved playlist, forcing a reload when track info is being shown
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {

                // create a playlist from local android resource (String arrays)
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio544418/playlist_1";
                // The playlist is filled synchronously from the four arrays, in the same order the
                // manager's expand intent lists them.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio544418_track_files,
                        R.array.Audio544418_track_titles,
                        R.array.Audio544418_track_descriptions,
                        R.array.Audio544418_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();

                // The list is filled right away. If the service has not connected yet, auto-play
                // waits for onServiceConnected.
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes both flags; a recreation keeps the values saved with
            // it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio544418_track_types,
                        R.array.Audio544418_track_files);
            }
            // The spinner shows only for an expansion; a load or save in progress shows nothing.
            if (Audio544418_PlaylistManager.isExpanding(this)) {
                // expanding playlist, show progress until the playlist expands
                startRefreshAnimation();
            }
        }

        // Adjust the media volume so it only affects this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout; onDelayedAdLoad repeats this call later.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The rotation at creation time is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar colour is known yet, so the colours come from the theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * The keys here match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so its absence tells onCreate there was none.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is up. Otherwise the key is
        // missing and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player, starts and binds the cache service, registers the four receivers, then
     * refreshes the player area. The receivers are in place before any broadcast from the newly
     * bound services can be handled.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);


        // The START intent binds with BIND_AUTO_CREATE; this call does not start the service.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent startIntent =
                    new Intent("com.miritix.babirye.audio.action.START", null, this, AudioService.class);
            // The same player type 0 is sent with play intents from onClick.
            startIntent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound beside the audio service; cacheService is set once it
        // connects.
        startService(new Intent("com.miritix.babirye.AudioCache.action.START", null, this, AudioCacheService.class));
        // The cache service is started first, so it keeps running after this screen unbinds.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.miritix.babirye.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listens for the player's five broadcast actions; AudioServiceReceiver ignores them
        // unless the service is on this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miritix.babirye.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.babirye.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.miritix.babirye.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.babirye.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.babirye.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miritix.babirye.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.babirye.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.babirye.Audio544418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // The rows show each track's cache state, so they redraw when the cache changes.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.miritix.babirye.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.babirye.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        // Runs before the service connects on a fresh start, so the placeholder shows until the
        // connection refreshes it.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list row and player state are saved here, before any stop or destroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Ends the configuration-change mark set in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * Only expandable playlists are refreshed on return to this screen, and only when the manager
     * is idle with a known result.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad is refreshed in the same case.
        if (playlistExpandable) {
            AdHelper.refresh();

            // EXPANDED means the manager expanded the playlist earlier, so it expands again. SAVED
            // reloads a file at most a day old, and any other status leaves the playlist as is.
            PlaylistStatus status = Audio544418_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Results come back to PlaylistManagerReceiver. PLAYLIST_NOT_LOADED, for a missing or stale
     * copy, leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
                new Intent("com.miritix.babirye.Audio544418.PlaylistManager.action.LOAD",
                        null, this, Audio544418_PlaylistManager.class);

        loadIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME",
                "Audio544418_playlist.json");
        // Example: DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a copy saved a day ago or less is
        // accepted, while 0 rejects every copy.
        loadIntent.putExtra("com.miritix.babirye.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    /**
     * Cleanup runs in this order: save, cancel the cache task, unbind both services, unregister
     * the receivers, drop cached views, stop the spinner. With the receivers gone, no broadcast
     * touches views while the screen is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it comes from the manager and the manager is not
        // already saving or expanding it.
        if (playlistExpandable && !Audio544418_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker thread, and doInBackground also checks isCancelled
        // before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet, or was disconnected, is released as well.
        if (serviceBound || bindingInProgress) {
            // Unbinding clears both flags, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // cacheService keeps its reference, but later context-menu requests check it for null
        // only.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is set to null after unregistering, so onStart recreates and
        // registers it.
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again the next time they are used.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is forced into the action bar, and refresh stays only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction chooses between promoting the share item with its icon and removing it.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that the refresh item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set playlist mode menu values
        MenuItem listItem = menu.findItem(R.id.shuffle_mode);
        if (listItem != null) {
            SubMenu subMenu = listItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int subMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        listItem = menu.findItem(R.id.repeat_mode);
        if (listItem != null) {
            SubMenu subMenu = listItem.getSubMenu();
            if (subMenu != null) {
                // Set the correct repeatMode item
                int subMenuItemId;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF and any unknown mode check the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Items the switch does not handle, or that return false, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        // Handle item selection
        switch (menuItem.getItemId()) {

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio544418.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list row is saved first, so the refreshed list comes back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                String shareText = "";

                // Share text priority: the service's current title (plus the uri for remote tracks),
                // then this playlist's current item, then the app name. The service's track may
                // belong to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + item.uri;
                        }
                    }
                } else
                if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem item = playlist.currentItem();
                    shareText = buildNowPlayingText(item);
                }
                // Used when neither the service nor the playlist yields text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,themeColor));
                }

                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(myIntent);

                break;

            // Both shuffle items return false after changing the mode, so the base class also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // The stop action is sent even when the service plays another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            default:
                result = false;
        }

        // False results go to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch and drops the item being fetched before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        // The binding was already released in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reloads the ad into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty, so leaving the screen by the home button does nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Codes 1 to 3 are the sound types from the context menu, and the row is read from
     * pendingTrackPosition. Other codes go to the base class. Afterwards the pending request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array means the request was cancelled, and the sound is not set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row stored when the request started is used, since the permission
                    // callback does not carry it.
                    startSetSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing here also drops a pending request when another code passed through.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * When the write-settings screen returns, the grant is checked again instead of reading
     * resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // A grant continues with the storage check through setSoundWithPermission.
                if (canWriteSettings()) {
                    // Both stored values must be set, so a request already cleared is not
                    // repeated.
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        // set the sound
                        setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    // permission still not granted
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Example: title "T", artist "A", album "B", not remote gives "T (A, B)". A remote track appends a
     * space and its uri. With no title, the uri is used alone. The result is wrapped in
     * R.string.listening_to, and is empty when there is neither.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Other cases: artist and year give "T (A, Y)", and a year alone gives "T (Y)".
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String infoStart = " (";
                String infoEnd = ")";

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket is added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    result += infoStart;
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year ;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += infoEnd;
                }

                // A remote uri is appended after the details.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // An item with no title is described by its uri, or gives an empty result when
                // that is empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped, so callers can test for an empty result.
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }

        return result;
    }

    /**
     * Clears the fetch state, then posts the dialog work to the main thread through handler, so
     * onInfoReady may be called from any thread.
     */
    void showTrackInfoDialog(final AudioItem pendingItem, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        // handler is set at construction, so the post takes place.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Closes the progress dialog before the info dialog opens.
                            removeDialog(3);

                            String lineSep = System.getProperty("line.separator");

                            // A null metadata value, or the shared empty instance, leaves only the
                            // item's own title.
                            if (metadata == null || metadata == StreamMetadata.empty()) {
                                trackInfoTitle = pendingItem.title;
                            } else {
                                // Track title
                                if (metadata.getStreamTitle().length() > 0) {
                                    // A stream title, when present, follows the item title after
                                    // two line separators.
                                    trackInfoTitle = pendingItem.title + lineSep +
                                             lineSep +
                                            metadata.getStreamTitle();
                                } else {
                                    trackInfoTitle = pendingItem.title;
                                }

                            }
                            // Shoutcast
                            if (metadata == null || metadata == StreamMetadata.empty()) {
                                // No metadata means no stream status section.
                                trackInfoShoutcast = "";
                            } else {
                                // Shoutcast status lines
                                trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                            }
                            // Artist
                            trackInfoArtist = "";
                            // Album
                            trackInfoAlbum = "";
                            // Year
                            trackInfoYear = "";
                            // Description
                            trackInfoDescription = pendingItem.description;

                            // Scroll to the top
                            trackInfoScrollY = 0;
                            // showingTrackInfo must be set before showDialog, because
                            // onPrepareDialog fills the view only while it is true.
                            showingTrackInfo = true;
                            // The dialog is created once and prepared again on every show, so the
                            // fields set above reach it through onPrepareDialog.
                            showDialog(2);

                            isChangedHtml(pendingItem.uri);
                        }
                    }
            );
        }
    }

    /** Clears the fetch state before the info dialog is filled, as showTrackInfoDialog does. */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** The freshly filled info is shown from its top. */
    void updateTrackInfoUi() {
        trackInfoScrollY = 0;
    }

    /** Drops an earlier info dialog, so that showDialog(2) builds it anew for this track. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    ///////////////////////////////////////////////
    ///** Click listeners & Context menu **/  ////
    ///////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Taps are told apart by view id; a null view is ignored.
        if (v != null) {
            // Handle button click here
            int id = v.getId();
            // Play always hands this playlist to the service, which takes over playback from any
            // other screen.
            if (id == R.id.play) {
                if (audioService != null) {

                    // Always reset the current playlist to the playlist for this activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // If resuming play the current track or track 0 (never played)
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.currentIndex();
                    }
                    intent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", index);
                    // Player type 0 is sent, as in onStart.
                    intent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (id == R.id.prev) {
                // With the service on this playlist it moves the player; otherwise only the local
                // current row moves and the list is redrawn, with no playback.
                if (isServiceOnThisPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPrevAction(),
                                    null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                if (playlist != null) {
                    // The local index changes without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if (playlist != null) {
                    // Next works the same way, advancing the local playlist in MANUAL mode.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle) {
                String text;
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else
            if (id == R.id.indicator_repeat) {
                // the repeat indicator cycles through the three repeat modes
                String text;
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, and toasts the new mode.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A negative position, such as a row no longer in the adapter, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Nothing plays for a negative position.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, and
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The info entry (group 6) appears only when the row has an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in startSetSound.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu.
        int position = item.getItemId();
        if (position != ListView.INVALID_POSITION) {

            // The group id decides the action. Example: group 1 on API 23 without the grant goes
            // to requestWriteSettingsPermission, the settings screen, onActivityResult,
            // setSoundWithPermission, possibly a storage request, then onRequestPermissionsResult
            // case 1 and startSetSound.
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Check for the "Write Settings" permission if Marshmallow
                        if (canWriteSettings()) {
                            // With write settings already granted, the storage check comes next.
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationEnabled) {
                        // Check for the "Write Settings" permission if Marshmallow
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        // Check for the "Write Settings" permission if Marshmallow
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    // Shares a description of the chosen row, not of what the player is playing.
                    if (shareEnabled) {
                        Intent myIntent = null;

                        if (playlist != null) {
                            AudioItem streamDetailsItem = playlist.getItem(position);
                            if (streamDetailsItem != null) {
                                String shareText = buildNowPlayingText(streamDetailsItem);
                                // Falls back to the app name, as in the options-menu share.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,themeColor));
                                }

                                myIntent = new Intent(Intent.ACTION_SEND);
                                myIntent.setType("text/plain");
                                myIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (myIntent != null) {
                            startActivity(myIntent);
                        }
                    }
                    break;

                case 6: // Show Track info
                    if (playlist != null) {
                        AudioItem streamDetailsItem = playlist.getItem(position);
                        if (streamDetailsItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // starts the fetch from it.
                            pendingInfoItem = streamDetailsItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the row and arranges for AudioService to play it when the download
                // finishes. Only cacheable items that are not live streams qualify.
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: // Download track and play it when done
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones, since PendingIntents with the same intent and code are treated
                            // as the same.
                            int requestCode = IdGenerator.next();

                            // create an autoplay intent for when the file downloads
                            Playlist sourcePlaylist = playlist;

                            // The title is added to the play intent only when non-empty.
                            final String title = downloadItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.miritix.babirye.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);

                            // The playlist id and manager prefix let the service find this
                            // playlist when the download ends.
                            if (sourcePlaylist != null) {
                                autoPlayIntent.putExtra("com.miritix.babirye.extra.PLAYLIST_ID", sourcePlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.miritix.babirye.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio544418_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.miritix.babirye.extra.TITLE", title);
                            }

                            // let the service reload the playlist when the download finishes
                            Intent loadIntent = Audio544418_PlaylistManager.createLoadIntent(this, "Audio544418_playlist.json");
                            // A nested PendingIntent lets the service ask the manager to reload
                            // the playlist file before playing.
                            autoPlayIntent.putExtra("com.miritix.babirye.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flags 0 create the PendingIntent, or reuse the existing one for the
                            // same intent and code.
                            PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null) {
                                // Download the file and have it automatically start playing when done
                                if (cacheService != null) {
                                    // With the cache service bound the request is a direct call;
                                    // otherwise the same request goes out as a DOWNLOAD intent
                                    // carrying the autoplay extras.
                                    cacheService.startDownload(downloadItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.miritix.babirye.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // A plain download uses the same eligibility test and fallback intent, with
                // autoplay off.
                case PlaylistAdapter.GROUP_DOWNLOAD: // Download item
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(position);

                        // Live streams and non-cacheable items are skipped without a message.
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri);
                            } else {
                                Intent intent = new Intent("com.miritix.babirye.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.babirye.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.miritix.babirye.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service and has no intent fallback.
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadItem =
                                playlist.getItem(position);

                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_PLAY: // Play
                // Play and resume both start the row through playTrack.
                case PlaylistAdapter.GROUP_RESUME:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PlaylistAdapter.GROUP_PAUSE: // Pause

                    // Pause and stop act only when this playlist is the one the service holds and
                    // the row index is valid. Otherwise the service keeps playing untouched.
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isValidIndex(position))) {

                        // only set it if this playlist is currently playing
                        audioService.startPosition = 0;
                        // Auto-play is switched off and the start position reset before pausing,
                        // as in every call that sends this playlist to the service.
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                // Stop follows the same guard as pause.
                case PlaylistAdapter.GROUP_STOP: // Stop
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isValidIndex(position))) {

                        // only set it if this playlist is currently playing
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset seeks the player to 0 only when it is on this playlist and the row is
                // valid. The cached size is set to 0 whenever the cache service is bound. Example:
                // a row of another playlist with the cache bound updates only the size, then
                // redraws.
                case PlaylistAdapter.GROUP_RESET: // Reset
                    boolean updateList = false;

                    if (audioService != null && playlist != null) {
                        // isValidIndex guards the same index that getUri reads below.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isValidIndex(position)) {

                            // only set it if this playlist is currently playing
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Seeks the player to the start of the track.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }

                            updateList = true;

                        } else {
                            // With neither the service on this playlist nor a bound cache service,
                            // nothing changes and the list is not redrawn.
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                                updateList = true;
                            }
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case PlaylistAdapter.GROUP_DELETE: // Delete download
                    if (playlist != null) {
                        AudioItem downloadItem =
                                playlist.getItem(position);

                        if (downloadItem != null) {

                            if (cacheService != null) {
                                cacheService.deleteCachedFile(downloadItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.miritix.babirye.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.miritix.babirye.extra.FROM_URI", downloadItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups this class does not own go to the base class.
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the selection as consumed.
            return true;
        }
        // An invalid position goes straight to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with "material", whether the parent screen can be reached.
        return reachability.check(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarFgColor) {
        // A colour of -1 leaves the controls background unchanged, but the foreground colour is
        // applied either way.
        if (color != -1) {
            toolbarColor = color;

            // Null when no view carries this id, in which case only the colour field changes.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A toolbar foreground of -1 makes applyThemeColors take the colour from the theme.
        applyThemeColors(toolbarFgColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544418_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray(){
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Shows the stream metadata of a live stream once it has been read. */
    final class MetadataListener implements InfoTask.Listener {

        /**
         * The item whose stream was queried; its title and description fill the dialog.
         */
        private AudioItem streamDetailsItem;

        MetadataListener(AudioItem streamDetailsItem) {
            this.streamDetailsItem = streamDetailsItem;
        }

        @Override
        public void onInfoReady(Object info) {
            // Metadata tasks deliver a StreamMetadata, and it is passed on as is.
            showTrackInfoDialog(streamDetailsItem, (StreamMetadata) info);
        }
    }

    /** Shows the track info of a file or asset once it has been read. */
    final class TrackInfoListener implements InfoTask.Listener {

        /**
         * The item whose file or asset info was requested.
         */
        private AudioItem streamDetailsItem;

        TrackInfoListener(AudioItem streamDetailsItem) {
            this.streamDetailsItem = streamDetailsItem;
        }

        @Override
        public void onInfoReady(Object info) {
            // The delivered info is not read; empty metadata leaves the dialog with the item's own
            // title and description.
            showTrackInfoDialog(streamDetailsItem, StreamMetadata.empty());
        }
    }

    /**
     * Posted when the asset cannot be opened, so the dialog still opens with the item's own fields
     * instead of the spinner staying up.
     */
    final class AssetFailureRunnable implements Runnable {

        AudioItem streamDetailsItem;

        AssetFailureRunnable(AudioItem streamDetailsItem) {
            this.streamDetailsItem = streamDetailsItem;
        }

        @Override
        public void run() {
            showTrackInfoDialog(streamDetailsItem, StreamMetadata.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item, for example after a
     * recreation that lost it, so the spinner closes.
     */
    final class DialogDismissRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
        }
    }

    // Track info dialog event handlers

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the info dialog and id 3 the progress spinner. Each is created
        // once and refilled through onPrepareDialog until removeDialog drops it.
        Dialog dialog;
        switch (id) {
            case 2: // show track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: // show track info progress indicator
                // An indeterminate spinner shows while the info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the spinner, but only while a task is
                // running.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For id 2, each of the five sections shows only when its text is non-empty; the title
        // falls back to a fixed string.
        if (id == 2) {
            if (showingTrackInfo) { // track info
                if (trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the "no title" string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Empty artist text hides the heading, rule and text of the artist section
                    // together.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The album section follows the same rule.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The year section follows the same rule.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The stream status section follows the same rule.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The description section follows the same rule and also restores the scroll
                    // offset.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after the dialog has laid out its
                            // text. It is restored only when a description is showing.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // trackInfoScrollY is read when the posted runnable
                                                // runs, not when it is posted.
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                }
            }
        } else
        if (id == 3) {
            // metadata progress dialog
            AudioItem item = pendingInfoItem;
            // For id 3 the fetch starts here from the pending item. With no item, the spinner is
            // dismissed.
            if (item != null) {

                // Live streams are queried for metadata, files and assets for track info.
                if (item.type.isLiveStream()) {
                    // Metadata is fetched only when the uri differs from lastStatusHtml; otherwise
                    // the dialog opens with empty metadata.
                    if (isChangedHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataListener listener = new MetadataListener(item);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(item.uri);

                    } else {
                        // Opens the dialog right away with no stream status section.
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    // The item is stored again so onSaveInstanceState keeps it while the task
                    // runs.
                    pendingInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener(item);

                    // An asset is opened from the playlist folder. Example: folder "Audio544418"
                    // and uri "a.mp3" give "Audio544418/a.mp3", while an empty folder uses the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask  = task;
                        try {
                            String fileName = item.uri;
                            // A rotation restores this dialog before the playlist is back; the
                            // folder is then this screen's own, the one its playlists are named by.
                            String folder = playlist != null ? playlist.folder : "Audio544418";
                            String fullPath;

                            // A null or empty folder means the asset sits at the root.
                            if (folder != null && ! "".equals(folder)) {
                                fullPath = folder + "/" + fileName;
                            } else {
                                fullPath = fileName;
                            }
                            // openFd throws IOException when no asset exists at that path.
                            task.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the dialog is posted with
                            // the item's own fields.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(item));
                            }
                        }
                    } else {
                        // Any other item is fetched from its uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // The dismissal is posted, so it runs after this prepare call returns and the
                // dialog is shown.
                if (handler != null) {
                    handler.post(new DialogDismissRunnable());
                }
            }
        }
    }

}
