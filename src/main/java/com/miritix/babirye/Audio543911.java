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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Shows the tracks of the playlist and the music controls, and talks to the audio,
 * audio cache and playlist manager services.
 */
public class Audio543911 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name handed to the cache service's preload call each time the cache connection is
     * established.
     */
    private static final String CACHE_FILENAME = "Audio543911_cache.dat";
    /**
     * One file name shared by the load, expand, save and download-and-play paths, so each of them
     * reads or writes the same saved playlist through the manager service.
     */
    private static final String PLAYLIST_FILENAME = "Audio543911_playlist.json";

    // Activity state keys
    protected static final String LIST_INDEX = "listIndex";
    /**
     * LIST_INDEX and CURRENT_TRACK are keys in the activity's own preferences, written together by
     * saveListState; restoreListPosition reads LIST_INDEX back to scroll the list.
     */
    protected static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the getPrefs file; each holds an enum constant's name, and PLAYLIST_MODE holds the
     * shuffle mode, which readSavedShuffleMode turns back into a ShuffleMode with valueOf.
     */
    protected static final String REPEAT_MODE = "REPEAT_MODE";
    protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2,
                             DIALOG_GETTING_TRACK_INFO = 3;

    // Request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // One day, the maximum age of a saved playlist
    private static final long ONE_DAY_MILLISECONDS = 86400000L;

    // Start-up
    private static boolean isFirstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Menus
    private boolean ringtoneEnabled = true,
                    notificationEnabled = true,
                    alarmEnabled = true,
                    shareEnabled = true,
                    shareInMenu = true;

    // UI
    int themeColor = -1;
    /**
     * Starting tints until applyThemeColors runs at the end of onCreate and again when the toolbar
     * swatch arrives; primary marks active controls and secondary marks the shuffle and repeat
     * indicators when they are off.
     */
    private int primaryColor = -536870913,
                secondaryColor = -536870913;
    /**
     * Kept only when onToolbarSwatchReady reports a real swatch, that is anything other than -1,
     * and painted onto the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Created lazily by showToast and then reused, so each later message is set on the same Toast
     * object before it is shown.
     */
    private Toast toast = null;
    /**
     * Flipped by blinkTimer's runnable on each tick; the current-time text is visible when this
     * was true before the flip and invisible otherwise.
     */
    private boolean blinkState = false;

    // Audio service
    private boolean serviceBound = false,
                    bindRequested = false;      // Have we done a service bind?
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it survives onStop's unbind;
     * most actions check it for null and do nothing, or fall back to a toast, when the service has
     * not connected yet.
     */
    private AudioService audioService;
    /**
     * The list shown in the RecyclerView; onServiceConnected may replace it with the service's own
     * object when isSameAs reports the two as the same playlist, so that both then share one index
     * and state.
     */
    private Playlist playlist;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Null until the cache connection arrives; until then the download and delete actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so onStop unbinds only when the bind request was accepted;
     * onServiceDisconnected also clears it.
     */
    private boolean cacheServiceBound;
    private AudioCache cacheState;
    /**
     * The sync pass started by each cache connection; onStop cancels it with interruption and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; showTrackInfoDialog fills them, onPrepareDialog reads
     * them, and they are saved and restored with instance state so a recreated dialog shows the
     * same content. A null or empty value hides its section.
     */
    String trackInfoTitle,
           trackInfoAlbum,
           trackInfoArtist,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is pending. It is saved in instance
     * state, and a restored non-null value counts as needing track info in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Task fetching info for gettingTrackInfoItem; cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared by showTrackInfoDialog when a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals it skips the metadata fetch and gets
     * empty metadata. Volatile so a write from another thread is seen by the main thread; it
     * travels in instance state under its own key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; cleared by its OK button and by cancel, and it
     * decides whether onPrepareDialog fills the sections and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    // Playlist
    private boolean playlistExpandable,
                    playlistLoadPending;
    /**
     * playlistExpandable is true when the track arrays need the manager to expand them, which
     * turns on the manager round trips in onRestart and onStop; playlistLoadPending asks
     * refreshPlaylistView or onServiceConnected to start track 0. retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Created in onCreate; several methods call trackList.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // Other
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the refresh menu item
     * existed, and onCreateOptionsMenu starts it; needRefreshAction keeps the refresh item in the
     * menu. Both are saved in instance state.
     */
    private boolean startProgressWhenReady,
                    needRefreshAction;

    // Permissions
    private int pendingPermissionType = -1,
                pendingPermissionTrack = -1;

    // Requests
    private int autoPlayTrack = -1;

    // Variables
    private int lastRotation = -1;
    /**
     * Looked up again by each updateNowPlayingUi call and cleared in onStop, so position
     * broadcasts are skipped while it is null; the Stopped state looks it up itself.
     */
    private SeekBar seekBar;
    /**
     * Text views found lazily by setTrackTitleText, setCurrentTimeText and setTotalTimeText and
     * then reused; trackTitleView is dropped in onStop and by playTrack so it is found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Found in onCreate or lazily in updatePlayPauseButtons; that method shows exactly one of the
     * pair at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitleText; comparisons with the no_track string decide whether
     * later updates may overwrite or blank the title, and it is saved in instance state.
     */
    private String statusText;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; the info
     * results reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles cache entries for the playlist's tracks on a background thread and returns a
     * Boolean telling whether any entry was touched, so the main thread redraws rows only then.
     * The activity field must be set before execute, as cacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Read from the background thread; every service and playlist access in doInBackground
         * goes through it.
         */
        Audio543911 activity;

        // On background thread
        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without both a playlist and a connected cache service the pass does nothing and
            // returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is sampled once per pass: wifi decides pinning, and any available
                // network lets queued entries start downloading.
                boolean wifi = NetworkUtils.isWifiConnected(),
                        available = NetworkUtils.isNetworkAvailable();
                // With the player connected the pass also sets playing states; without it only
                // pins and downloaded states are checked against storage.
                if (activity.audioService != null) {
                    // Sync audio cache with the current player state
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked on every item so onStop's cancel(true) ends a long
                    // pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSame(playerTrack);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while on wifi with its file on
                                // storage. Example: the cached file was deleted, so
                                // cachedFileExists is false, the entry is unpinned and changed
                                // becomes true.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemPinned(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // A QUEUED entry starts downloading when any network is up, but
                                // only if the item is cacheable and not a live stream; PLAYING or
                                // STREAMING entries that are not the service's current track here
                                // are marked STOPPED.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (available && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    // Not actually playing anymore
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current track on this playlist, the cache state
                            // mirrors the player: STREAMING or PLAYING while playing, PAUSED while
                            // paused. Example: isPlaying true and isStreaming false gives PLAYING.
                            if (samePlaylist && isCurrentTrack) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        playingState = CacheItem.CacheState.STREAMING;
                                    else
                                        playingState = CacheItem.CacheState.PLAYING;
                                } else {
                                    // Neither playing nor paused: continue leaves this entry as
                                    // the checks above set it and marks no change for it here.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Sync audio cache with the files that are still on storage
                    int n = activity.playlist.size();
                    // Same pin and downloaded rules as with the player, but continue skips entries
                    // that need no change, so changed is set only for entries that were written.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    // No longer pinned
                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (wifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemPinned(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        // On main thread
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        // On main thread
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False for a null or empty name or with no cache service; otherwise checks whether the path
     * the cache service builds for that name exists on storage.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543911_activity_title);
    }

    /**
     * -1 means the toolbar gave no swatch, and the controls bar keeps its background;
     * crossSwatchColor goes to applyThemeColors, where -1 again means reading the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int crossSwatchColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColors(crossSwatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same content layout that onCreate uses.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved playlist
     *
     * @param ageMilliseconds   The maximum age of the saved playlist
     */
    private void loadPlaylist(long ageMilliseconds) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
        // PlaylistManagerReceiver. onCreate passes 0 when track info was showing or being fetched
        // and one day otherwise; onRestart passes one day after a SAVED status.
        Intent i = new Intent("com.miritix.babirye.Audio543911.PlaylistManager.action.LOAD", null, this, Audio543911_PlaylistManager.class);
        i.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.miritix.babirye.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(i);
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu is about to
     * show, so it follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu sub;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                // SEQUENTIAL checks the off entry and any other mode checks the on entry.
                MenuItem subItem = sub.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                // ONE_TRACK and ALL_TRACKS map to their entries; any other mode leaves the off
                // entry checked. Example: ALL_TRACKS checks repeat_mode_all.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Gets an appropriate string for an audio item to show to the user
     *
     * @param item  The audio item
     * @return the string to show
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album,
                       artist = item.artist,
                       year = item.year;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;

                // Extras go in brackets in album, artist, year order, joined by ", " and skipping
                // empty ones. Example: title "Song", empty album, artist "Band", year "1999" gives
                // "Song (Band, 1999)"; with only a year it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasYear)
                            title += year;
                    }
                    title += ")";
                }
                // Remote items get their URL appended after a space; without a title, the
                // URL alone is used.
                if (item.isRemote())
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    s = title;
            } else {
                // Without a title, a non-empty uri becomes the whole text; a null or empty uri
                // leaves it empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    s = item.uri;
            }
        }
        // The result is wrapped in listening_to; with nothing to tell it stays empty.
        return s.length() > 0 ? getString(R.string.listening_to, s) : s;
    }

    /**
     * Gets an appropriate string for a tone type
     *
     * @param toneType  The tone type to get the string for
     * @return  a string for the tone type
     */
    private String getToneTypeName(int toneType) {
        // Maps the three RingtoneManager types to display strings and throws for anything else, so
        // setAsTone must receive one of those three types.
        int id;
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return getString(id);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Local broadcasts from the services arrive through this manager; receivers are registered
        // in onStart and unregistered in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543911_activity_title);

        // The controls are inflated from a stub; NO_ID lets the inflated root keep the id from its
        // own layout instead of taking one from the stub, and the stub is hidden if inflation
        // gives no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Each control that exists gets this activity as its click listener, and onClick tells
        // them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // No null check: the layout must contain the recycler, and other methods use trackList
        // directly.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);    // For performance
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the theme color as not read yet.
        if (themeColor == -1)
            themeColor = AppInfo.getThemeColor(this);
        boolean needTrackInfo;
        // Restores what onSaveInstanceState wrote under the same keys.
        if (state != null) {
            // Restore
            needTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");

            // A fetch interrupted by recreation counts as needing track info; below, that only
            // chooses the maximum age given to loadPlaylist.
            gettingTrackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                needTrackInfo = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; a track index here is played by refreshPlaylistView
            // or onServiceConnected, whichever first has both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // refreshPlaylistView and onServiceConnected start track 0 only when this flag is true.
        playlistLoadPending = false;
        // When the manager is not busy loading, the screen decides for itself how to get the
        // playlist; otherwise it waits for the manager's broadcast.
        if (!Audio543911_PlaylistManager.isLoading(this)) {
            // needsExpansion inspects the track types and files arrays; an expandable playlist
            // goes through the manager, starting with loading the saved copy.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio543911_track_types, R.array.Audio543911_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info involved the age limit is 0, otherwise a saved copy up to one
                // day old is accepted.
                boolean upToDate = showingTrackInfo || needTrackInfo;
                loadPlaylist(upToDate ? 0L : ONE_DAY_MILLISECONDS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name and id as expandPlaylist, so both paths produce the same playlist for
                // isSameAs.
                builder.name = "Audio543911/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio543911_track_files,
                        R.array.Audio543911_track_titles, R.array.Audio543911_track_descriptions,
                        R.array.Audio543911_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the saved preferences, and the id is the class name, matching
                // what expandPlaylist sets.
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated activity already has these flags from the bundle; a fresh one computes
            // them while the manager is still loading.
            if (state == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio543911_track_types, R.array.Audio543911_track_files);
            }

            // If the manager is expanding, the refresh animation resumes, or is remembered until
            // the menu exists.
            if (Audio543911_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Memorize initial orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);   // Will be set again when the toolbar has a swatch color
    }

    /**
     * Apply the theme colors to key widgets
     *
     * @param color         The color to apply, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // -1 reads the primary color from the toolbar theme; if that theme attribute is 0,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primary and is then derived from the toolbar theme with
        // the primary color as its base.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), primaryColor);
        }

        // Primary tints the transport buttons and the time and title text; the indicators get
        // secondary here, and updateRepeatIndicator and updateShuffleIndicator tint them by mode
        // afterwards.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Each start makes one bind request, since onStop clears both flags together.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.miritix.babirye.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Starting as well as binding keeps the cache service running after onStop unbinds it.
        startService(new Intent("com.miritix.babirye.AudioCache.action.START", null, this, AudioCacheService.class));
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.miritix.babirye.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered only when the field is null; onStop unregisters and clears each receiver, so
        // a start-stop cycle leaves none behind.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.babirye.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.babirye.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.babirye.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.babirye.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService arrive here.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.babirye.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager replies: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The rows show each track's cache state, so they redraw when the cache changes.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.miritix.babirye.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.babirye.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Syncs the controls with the service; before the service connects this shows the idle
        // no_track state.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist needs the manager here: an EXPANDED status triggers a new
        // expansion, a SAVED status reloads the saved copy up to one day old, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio543911_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY_MILLISECONDS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when a playlist is newly loaded
     * Populate the list view with the loaded tracks.
     */
    private void refreshPlaylistView() {
        // Creates the adapter the first time and afterwards only swaps its playlist, then scrolls
        // to the saved position.
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio543911));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An auto-play request is consumed here whether or not it plays. Example:
            // autoPlayTrack 3 with the service stopped plays track 3; with the service paused on
            // this same playlist nothing plays, but the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is idle, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request, track 0 is started only for a pending load;
                // returning here leaves the flag as it was.
                if (!playlistLoadPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // The pending flag is cleared only when both a playlist and the service were
            // available.
            playlistLoadPending = false;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist and save it
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.babirye.Audio543911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543911_PlaylistManager.class);

        // A playlist with this screen's name, id and modes is put into the manager's last-playlist
        // slot before the service starts; the manager then gets the resource array ids to build
        // tracks from and is told to save after expanding. The reply is PLAYLIST_EXPANDED or an
        // ERROR.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio543911/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        Audio543911_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543911_track_files);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543911_track_titles);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543911_track_descriptions);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543911_track_types);

        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation runs until the EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        startRefreshAnimation();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track it is on
     *
     * @param newPlaylist   The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                // Callers assign newPlaylist to the playlist field first, so this compares the
                // service's list with the new one; an equal list skips the index search.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A different playlist on the service is left alone: the method returns before
                    // setPlaylist.
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;

                    // Go to the same track in the new list
                    int i = oldPlaylist.currentIndex();
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the current item is looked up in the new list by item, then by
                    // uri. Example: old index -1, current item found by uri at 2, so the new
                    // list's index becomes 2; an index isValidIndex rejects leaves the new list's
                    // index untouched.
                    if (i == -1 || !AudioItem.isSame(oldPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1)
                                i = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // The new list takes over the service's player state, so paused or playing carries
                // across.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each hand-over to the service resets startPosition; the same pair appears at every
            // setPlaylist call in this class.
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives broadcasts from the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: false without a service, true when the
                // service has no playlist or one isSameAs the old list. Example: the service
                // playing another screen's list gives false, so only syncServicePlaylist can hand
                // the new list over.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Saved modes are read first and pressed onto the loaded list, so a stored file
                // does not override the current shuffle and repeat choice.
                Playlist.RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                // The manager leaves its result in a static slot; if it is null nothing changes.
                Playlist lastPlaylist = Audio543911_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    // Let audio service know there's a new playlist, too
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateNowPlayingUi();
                    // A paused track on this playlist blinks its time, as in onServiceConnected.
                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved copy could be used, so the playlist is built from resources through the
            // manager.
            if ("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without a save, since expandPlaylist asked the
                // manager to save after expanding; the refresh animation stops even when no
                // playlist came back.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                Playlist lastPlaylist = Audio543911_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Let audio service know there's a new playlist, too
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // The condition holds only for the ERROR action; PLAYLIST_SAVED needs no handling. The
            // STATUS extra must be a PlaylistStatus name, as valueOf throws for any other string,
            // and only ERROR_EXPANDING acts, by stopping the refresh animation.
            if (!"com.miritix.babirye.Audio543911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.miritix.babirye.Audio543911.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.miritix.babirye.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Asks the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        // The playlist reaches the manager through the static slot, not the intent, so the slot is
        // set before startService.
        Intent intent = new Intent("com.miritix.babirye.Audio543911.PlaylistManager.action.SAVE", null, this, Audio543911_PlaylistManager.class);
        intent.putExtra("com.miritix.babirye.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio543911_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onPause() {
        // List position and track are saved on each pause, so restoreListPosition finds them when
        // the list is rebuilt.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving already.
        if (playlistExpandable && !Audio543911_PlaylistManager.isSaving(this))
            savePlaylist();
        // The sync pass is cancelled so it stops working with the cache service once it is
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flags reset together so the next onStart binds again; audioService itself is
        // kept. A bind that has not connected yet, or was disconnected, is released as well.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // View references are dropped; the setters and updateNowPlayingUi find them again on the
        // next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its result does not try to show a dialog after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Only a pending fetch is stored; onCreate treats its presence as a fetch to resume.
        if (gettingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state name and current index; commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value scrolls to the top.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service and asks it to play the
                        // playlist's current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                        startIntent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, prev and next go to it; otherwise only
                    // the local current index moves and the rows redraw, with no playback. Without
                    // a playlist a toast reports it.
                    if (isServiceOnThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServiceOnThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, with a toast for the new state.
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getEffectiveRepeatMode();
                    switch (mode) {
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
                    break;
            }
        }
    }

    /**
     * Implements ItemClickListener from PlaylistAdapter to play a track when it's tapped
     *
     * @param n     The index of the track to play
     */
    @Override
    public final void onItemClick(int n) {
        // Negative positions are ignored.
        if (n < 0)
            return;

        playTrack(n);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int n) {
        // Group ids pick the action and each item id is the track index n, which
        // onContextItemSelected reads back with getItemId. Track info is offered only for a
        // non-null item and the ringtone entry only on devices with phone service.
        if (playlist != null && playlist.isValidIndex(n)) {
            AudioItem item = playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(Menu.FIRST + 5, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                contextMenu.add(Menu.FIRST, n, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(Menu.FIRST + 1, n, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(Menu.FIRST + 2, n, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(Menu.FIRST + 3, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index from onCreateContextMenu or the adapter's menu; -1
        // goes straight to super.
        int id = menuItem.getItemId();
        if (id != -1) {
            boolean logEvent = false;
            // Groups Menu.FIRST to Menu.FIRST + 3 and Menu.FIRST + 5 match onCreateContextMenu;
            // PlaylistAdapter's cache groups are handled too.
            switch (menuItem.getGroupId()) {
                // Groups Menu.FIRST to Menu.FIRST + 2 pass tone types 1, 2 and 3. Without
                // write-settings permission the request is remembered and the settings screen is
                // offered first.
                case Menu.FIRST:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setToneWithPermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;
                case Menu.FIRST + 1:
                    // Notification tone
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setToneWithPermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;
                case Menu.FIRST + 2:
                    // Alarm tone
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setToneWithPermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;
                case Menu.FIRST + 3:
                    // Share
                    if (shareEnabled) {
                        // Shares that track's text as plain text; a null item or no playlist shows
                        // an error toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                // buildNowPlayingText is empty when the track has no title and
                                // no URL.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case Menu.FIRST + 5:
                    // Track info
                    if (playlist != null) {
                        // The chosen item is stored so the progress dialog's preparation knows
                        // what to fetch; a null item shows nothing.
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO); // Continues in onPrepareDialog
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Only cacheable, non-live items can be downloaded. A play intent for this
                        // track, this playlist's id and a pending load intent for the saved
                        // playlist is wrapped in a PendingIntent and given to the cache service to
                        // fire when the download finishes.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // separate requests do not share one PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist originalPlaylist = playlist;
                            String title = item.title;

                            Intent intent = new Intent("com.miritix.babirye.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", id);
                            intent.putExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
                            if (originalPlaylist != null) {
                                intent.putExtra("com.miritix.babirye.extra.PLAYLIST_ID", originalPlaylist.id);
                            }

                            intent.putExtra("com.miritix.babirye.extra.PLAYLIST_MANAGER_PREFIX", Audio543911_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.miritix.babirye.extra.TITLE", title);
                            Intent loadIntent = Audio543911_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.miritix.babirye.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (playIntent != null) {
                                // A connected cache service is called directly; otherwise a
                                // DOWNLOAD intent carries the same PendingIntent with autoplay
                                // set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.miritix.babirye.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.miritix.babirye.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_DOWNLOAD:
                    // Save to cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Without a connection, a DOWNLOAD intent with autoplay off is sent;
                            // otherwise the service downloads directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.miritix.babirye.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.babirye.extra.FROM_URI", item.uri);
                                intent.putExtra("com.miritix.babirye.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item.uri);
                            }
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the connected cache service; otherwise nothing happens.
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // GROUP_PLAY falls through into GROUP_RESUME; both just play the track.
                case PlaylistAdapter.GROUP_PLAY:
                    // Play
                case PlaylistAdapter.GROUP_RESUME:
                    // Resume
                    playTrack(id);
                    logEvent = true;
                    break;
                case PlaylistAdapter.GROUP_PAUSE:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        // Pause and stop act only when the service plays this playlist and the
                        // index is valid; auto-play is turned off first.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case PlaylistAdapter.GROUP_STOP:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case PlaylistAdapter.GROUP_RESET:
                    // Start over
                    if (audioService != null && playlist != null) {
                        // On the service's own playlist the player seeks to 0 and the cached size
                        // resets; on another playlist only the cached size resets; rows redraw
                        // when either happened.
                        boolean needNotify = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            needNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_DELETE:
                    // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Deleting goes to the connected service, or through a DELETE intent
                            // when it is not connected.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.miritix.babirye.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.babirye.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups belong to super, and the method returns its answer.
                    return super.onContextItemSelected(menuItem);
            }
            // Download-and-play, play and resume set this, and only they fire the analytics calls.
            if (logEvent) {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    final class AudioServiceReceiverPlaceholder {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, which also covers a
            // service that has not connected.
            if (!isServiceOnThisPlaylist()) {
                // Different playlist supplied a broadcast, ignore it
                return;
            }

            if ("com.miritix.babirye.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.miritix.babirye.extra.STATE");
                intent.getIntExtra("com.miritix.babirye.extra.PLAYER_TYPE", 0);
                // valueOf throws unless the STATE extra is a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the service's text, shows pause, and resets the position to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, which show per-track state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.miritix.babirye.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is applied to the seek bar, whose max is the service's
                // duration, and formatted for the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.babirye.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.miritix.babirye.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.babirye.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a stopped service with a title other than
                // no_track blanks it instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && Audio543911.this.statusText != null && !Audio543911.this.statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitleText(text);
                return;
            }
            // The condition holds only for ERROR, whose message, when present, replaces the title;
            // TRACK_CHANGED needs no handling.
            if (!"com.miritix.babirye.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miritix.babirye.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.miritix.babirye.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitleText(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast redraws all rows, since each row shows its track's cache state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.babirye.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.babirye.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Set a track as a tone
     *
     * @param track The track to set
     * @param type  The RingtoneManager type of tone
     */
    private void setAsTone(int track, int type) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // phone service for a ringtone; each failure shows a toast. type must be one of the three
        // RingtoneManager types, since getToneTypeName throws for others.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getToneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // result comes back as a local broadcast.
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
            String msg = getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        // Task and pending item are cleared before posting, so a later cancel finds no task to
        // stop.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // Posted so the dialog work runs on the main thread through the activity's handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // Null or empty metadata shows only the item title; real metadata adds the
                    // stream title after a blank line and a block of status, listener, peak,
                    // maximum and bitrate lines. Example: title "Show" and stream title "News"
                    // give "Show", two separators, then "News".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                                : item.title;
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the dialog from these fields.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Dialogs

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The info view is inflated on each creation of this dialog and kept in trackInfoView,
            // so onPrepareDialog and onSaveInstanceState reach its children.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel mark the dialog as closed so it is not
                                // restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while track info should show; each section's heading, line and text
                // appear together when its text is non-empty and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll position is applied after layout by posting to the scroll
                            // view.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A final local copy lets the listeners keep the item after the field is cleared.
                final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
                if (gettingTrackInfoItem != null) {
                    // Live streams fetch stream metadata unless their uri matches lastBadHtml, in
                    // which case the dialog shows at once with empty metadata and only the title.
                    if (gettingTrackInfoItem.type.isLiveStream()) {
                        if (isNewHtml(gettingTrackInfoItem.uri)) {
                            this.gettingTrackInfoItem = gettingTrackInfoItem;

                            InfoTask.Listener metadataListener = new InfoTask.Listener() {
                                @Override
                                public void onInfoReady(Object result) {
                                    showTrackInfoDialog(gettingTrackInfoItem,
                                            result instanceof StreamMetadata ? (StreamMetadata) result : null);
                                }
                            };

                            // The task is kept in trackInfoTask so cancel and onDestroy can stop
                            // it.
                            MetadataTask task = new MetadataTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(gettingTrackInfoItem.uri);
                            return;
                        }
                        showTrackInfoDialog(gettingTrackInfoItem, StreamMetadata.empty());
                        return;
                    }

                    this.gettingTrackInfoItem = gettingTrackInfoItem;
                    InfoTask.Listener trackInfoListener = new InfoTask.Listener() {
                        @Override
                        public void onInfoReady(Object result) {
                            showTrackInfoDialog(gettingTrackInfoItem,
                                    result instanceof StreamMetadata ? (StreamMetadata) result : null);
                        }
                    };

                    // Asset tracks are read through an asset file descriptor; other items go to
                    // RemoteInfoTask with their uri.
                    if (gettingTrackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String fileName = gettingTrackInfoItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(filePath));
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own fields and no metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(gettingTrackInfoItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                    trackInfoTask = task;
                    task.execute(gettingTrackInfoItem.uri);
                    return;
                }
                // No pending item: the progress dialog is removed by a posted runnable, after
                // showDialog has finished with it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which makes the caller skip the metadata
     * fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes a toolbar action with its own icon when shareInMenu is set, and is removed
        // otherwise.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; an animation requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            // Refresh playlist
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handed to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh playlist
                saveListState();
                // The list position is saved before a fresh expansion replaces the playlist.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries need a playlist; without one they report unhandled and super gets the
            // item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share
                String text = "";
                // Share text comes from the service's now-playing text, with the URL appended for
                // remote items. The local current item is used only when the service has no
                // track.
                if (audioService != null && audioService.hasTrack()) {
                    // Example: service text "Song" for a remote item gives the listening_to text,
                    // a space and the uri; a no_track text leaves only the uri.
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.currentItem());
                }

                // With nothing to share, the app name fills the listening_to text.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries set the mode but report unhandled, so super also sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Set what the repeat mode is, and notify the audio service
     *
     * @param mode      The new mode
     * @param message   The message to show the user
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local list, the indicator and the preferences;
        // getEffectiveRepeatMode reads it back from the preferences.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // readSavedRepeatMode returns null only when getPrefs does, so the playlist, service and
        // OFF fallbacks apply only then; otherwise a missing key reads as OFF.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws unless the stored string is a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            // Each mode picks its icon and tint; the final setColorFilter applies that tint with
            // SRC_IN. Example: ONE_TRACK shows the repeat-one icon tinted primary.
            int tint = secondaryColor;
            switch (mode) {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            imgView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set what the shuffle mode is, and notify the audio service
     *
     * @param mode      The new mode
     * @param message   The message to show the user
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reshuffled when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or
                // hasSameTracks finds the two lists differ.
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true;
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // As with repeat, saved preferences decide; the fallbacks apply only when getPrefs gives
        // null, and a missing key reads as SEQUENTIAL.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws unless the stored string is a ShuffleMode name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            // SHUFFLE keeps the current icon and changes only its tint to primary; the other modes
            // reset the icon and use secondary.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Tones need mounted external storage, checked first in setAsTone.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast object is reused, so a new message replaces the text of the previous one.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refreshing animation or remembers to begin it when our UI thread has the refresh menu item
     */
    private void startRefreshAnimation() {
        boolean pending;
        // Without the menu item the request is recorded in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Also drops any recorded request, so a later menu creation does not start the animation.
        startProgressWhenReady = false;
    }

    /**
     * Update the UI to reflect the current track in the currently playing playlist
     */
    private void updateNowPlayingUi() {
        // The seek bar is looked up on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this playlist.
            if (audioService != null && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so positions from the service
                    // map directly onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written from the service only when no title view is cached yet,
                    // no status was set, or the status is no_track, so an error or other text
                    // already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int n = audioService.getPosition();
                    // A position of -1 shows 0 and 0:00.
                    if (n != -1) {
                        seekBar.setProgress(n);
                        setCurrentTimeText(TimeFormat.format(n));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    n = audioService.getDuration();
                    setTotalTimeText(n != -1 ? TimeFormat.format(n) : "0:00");

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater repeats every second until playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code is ignored here. The label
                        // updates even when the service is on another playlist.
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not our playlist, or nothing's playing
            seekBar.setEnabled(false);
            // Idle state: disabled seek bar, play button, zero times, no_track title, no blinking,
            // and redrawn rows.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the pause blink; stopBlinking ends it and makes the time visible again, but only once
     * the time view has been found.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Alternates visibility on each tick.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view cannot be found, so comparisons and saved state
        // follow the latest text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second while the service is playing and stops once isPlaying
            // turns false or the seek bar reference was dropped.
            if (audioService != null) {
                if (seekBar != null) {
                    int n = audioService.getPosition();
                    if (n != -1) {
                        seekBar.setProgress(n);
                        setCurrentTimeText(TimeFormat.format(n));
                    } else {
                        seekBar.setProgress(n);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Show or hide the play and pause buttons
     *
     * @param playing  True to show the pause button when this playlist is the one playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this playlist; otherwise
        // play shows.
        boolean isPlaying = playing && isServiceOnThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                // Playing, show pause
                playButton.setVisibility(View.GONE);
            } else {
                // Stopped, show play
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                // Playing, show pause
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Stopped, show play
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when connection with service established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder; its reference may yield null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused track on this playlist blinks its time.
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A non-empty service list that isSameAs ours is adopted, so both share one
                // object; an empty or null one receives ours. A different non-empty list is left
                // playing.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play plays only if the service is idle or paused on another playlist; the
                // request and any pending load are cleared either way. Otherwise a pending load
                // plays track 0.
                if (autoPlayTrack >= 0) {
                    // Start playing automatically when the player service is ready, if it is idle
                    // or paused on another playlist (as in refreshPlaylistView)
                    if (audioService.isStopped() || (audioService.isPaused() && !isServiceOnThisPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // Indicators are redrawn now that the service can supply modes.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        // Called when connection lost
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when connection with service established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Each connection sets the cache file, preloads this screen's cache and starts a new
            // sync pass; onStop cancels the previous pass.
            audioCacheService.setCurrentFile(PlaylistAdapter.CACHE_FILENAME);
            audioCacheService.preload(CACHE_FILENAME);

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio543911.this;
            cacheSyncTask.execute();
        }

        // Called when connection lost
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing the dialog
        // goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int type, int track) {
        // The tone type and track are remembered for onActivityResult, since the settings screen
        // returns later. OK opens this package's write-settings screen; the other button or
        // dismissal forgets the request.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.babirye"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Devices before M skip the check and report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The permission is checked again rather than read from resultCode; a granted
            // permission runs the remembered request, which goes on to the storage permission
            // step.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setToneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are ringtone, notification and alarm
        switch (requestCode) {
            case 1:
                // The request code is the tone type given to requestPermissions, so it selects the
                // tone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The remembered request is cleared for every request code.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Check permission and set a track as a tone
     *
     * @param type  The kind of tone: 1 ringtone, 2 notification, 3 alarm
     * @param track The track to set
     */
    private void setToneWithPermission(int type, int track) {
        // The request is remembered for the asynchronous permission paths and cleared once the
        // tone is set.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not yet granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale to show, a dialog explains first, and OK requests the
                // permission with the tone type as request code.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio543911.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            // Without a rationale, the permission is requested at once.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // With storage permission granted, types 1, 2 and 3 map to ringtone, notification and
        // alarm; any other type sets nothing.
        switch (type) {
            case 1:
                setAsTone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsTone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsTone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returns the shared preferences that hold the shuffle and repeat modes
     *
     * @return  a handle to the preferences
     */
    private SharedPreferences getPrefs() {
        // A named file shared across the app, separate from the activity-private preferences
        // saveListState uses.
        return getSharedPreferences("com.miritix.babirye.AudioActivity", MODE_PRIVATE);
    }

    private void playTrack(int n) {
        // The local index moves first; the item is checked through the adapter, so nothing plays
        // when the adapter has no item at n or the service is not connected.
        if (playlist != null)
            playlist.setCurrentIndex(n);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(n) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.babirye.extra.TRACK_INDEX", n);
            startService(intent);

            // The title view is dropped so the next update finds it again.
            trackTitleView = null;

            // When the service reference exists but is not bound, the same intent is used to bind,
            // and onServiceConnected then updates the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * True whenever the service's playlist matches ours, whatever the player state.
     */
    private boolean isServiceOnThisPlaylist() {
        // Do we currently have a playlist loaded, and is it the one the player service is playing?
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
}
