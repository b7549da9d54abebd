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

/** Stores and manages playlists.
 *  Handles loading them from and caching them to local files, and expanding them from resources.
 *  <p>Handles the following commands:
 *  <ul>
 *  <li><code>com.miritix.babirye.Audio544418.PlaylistManager.action.LOAD</code> - load a playlist from a local file
 *      Takes two extra params: <code>FILENAME</code> (name of the file to
 *      load the playlist from - required), <code>MAX_AGE_MILLISECS</code> (maximum
 *      number of milliseconds since the file was last updated; if the file is
 *      older, it is not loaded; 0 means no limit, one day is used if missing).
 *      Generates two possible outputs:
 *      <ul>
 *      <li><code>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_LOADED</code> - is sent when
 *      loading from the file succeeded; it has two extras - <code>FILENAME</code>
 *      (the name of the file that's just been loaded) and <code>PLAYLIST_ID</code>
 *      (the ID of the playlist that's been loaded).
 *      <li><code>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code> - is sent
 *      when loading from the file failed; it has two extras - <code>STATUS</code> (the name of the status)
 *      and <code>FILENAME</code> (the name of the file that failed to load)
 *      </ul>
 *      <p>If the filename is missing or loading was cancelled, <code>ERROR</code> is broadcast instead.
 *  <li><code>com.miritix.babirye.Audio544418.PlaylistManager.action.SAVE</code> - save the current playlist into a local file
 *  Takes one extra param: <code>FILENAME</code> (name of the file to
 *      save the playlist into - required).
 *      Generates two possible outputs:
 *      <ul>
 *      <li><code>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_SAVED</code> - is sent when
 *      saving the file succeeded; it has one extra - <code>FILENAME</code>
 *      (the name of the file that's just been saved)
 *      <li>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.ERROR - is sent when saving the file failed;
 *      it may have one extra - <code>FILENAME</code> (the name of the file that has failed to save)
 *      </ul>
 *  </ul>
 *  Broadcasts:
 *  <ul>
 *  <li><code>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_LOADED</code> - is sent when
 *      a local playlist has been successfully loaded. The <code>FILENAME</code> extra
 *      holds the name of the file and the <code>PLAYLIST_ID</code> extra holds the ID
 *      of the playlist.
 *  <li><code>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code> - is sent when
 *      loading a local playlist didn't complete successfully (for example, it didn't exist
 *      or was too old). The <code>FILENAME</code> extra holds the playlist filename.
 *  <li><code>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code> - is sent when
 *      the currently loaded playlist has been successfully expanded. The <code>PLAYLIST_ID</code> extra
 *      holds the ID of the playlist.
 *  <li>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.PLAYLIST_SAVED - is sent when the
 *      currently loaded playlist has been successfully saved to persistent storage. The <code>FILENAME</code>
 *      extra holds the name of the file.
 *  <li>com.miritix.babirye.Audio544418.PlaylistManager.broadcast.ERROR - is sent when an error has occurred
 *      while working with the playlist.
 *      An extra of <code>STATUS</code> holds the name of the error status, which can be:
 *      <ul>
 *      <li><code>ERROR_SAVING</code> - the playlist failed to save to a file
 *      <li><code>ERROR_EXPANDING</code> - the playlist failed to expand
 *      <li><code>ERROR_LOADING</code> - no filename was given for loading
 *      <li><code>CANCELLED_LOADING</code> - the loading process was cancelled
 *      <li><code>CANCELLED_EXPANDING</code> - the expanding process was cancelled
 *      </ul>
 *      The <code>FILENAME</code> extra (optional) holds the name of the file associated with the error.
 *      The <code>PLAYLIST_ID</code> extra (optional) holds the ID of the playlist associated with the error.
 *      </ul>
 *      <p>The <code>PLAYLIST_ID</code> may be included as an extra if the error happened during expanding.
 *      <p>The following statuses can be set in <code>SharedPreferences</code>: <code>UNKNOWN, LOADING, FRESH, STALE,
 *      NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
 *      SAVING, SAVED, ERROR_SAVING</code>.
 */
public class Audio544418_PlaylistManager extends IntentService {

    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it must stay volatile. Nothing in this class clears it.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFIX = "com.miritix.babirye.Audio544418.PlaylistManager" + ".";
    private LocalBroadcastManager localBroadcastManager;
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.miritix.babirye.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.babirye.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.babirye.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.miritix.babirye.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miritix.babirye.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.babirye.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.babirye.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.babirye.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.miritix.babirye.PlaylistManager.extra.STATUS";

    /**
     * Static so the playlist outlives each IntentService instance, which is destroyed once its
     * queue empties. Only successful LOAD and EXPAND, or setCurrentPlaylist, replace it.
     */
    private static Playlist currentPlaylist;


    /**
     * Creates a command to load a playlist from a given file, with no age limit.
     * Does <em>not</em> start the service;
     * pass this <code>Intent</code> to <code>startService</code> to activate the request.
     * @param filename Filename
     * @return Intent
     * @see #ACTION_LOAD
     * @see #EXTRA_FILENAME
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio544418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit. Putting it explicitly overrides the one-day default that
        // onHandleIntent applies when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Audio544418_PlaylistManager() {
        super("Audio544418_PlaylistManager");
    }


    /** Loads the playlist from a file.
     * @param filename Filename
     * @param maxAgeMillisecs Maximum age, in milliseconds; use 0 for no limit
     * @return Playlist or <code>null</code>
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;
        this.playlistStorage = new Playlist.PlaylistStorage();

        if (this.playlistStorage != null) {
            try {
                // Taken before load, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                this.playlistStorage.load(this, filename);

                // If load reports cancelled, no status is set here and null is returned, so the
                // status stays LOADING from onHandleIntent; a failure sets ERROR_LOADING.
                if ((!this.playlistStorage.isCancelled())
                        && (!this.playlistStorage.hasFailed())) {

                    // Example: timestamp 25 hours before now gives 90,000,000 ms, which is over
                    // the 86,400,000 default, so the result is STALE. A negative age (timestamp in
                    // the future) is also STALE unless the limit is 0 or less.
                    long age = now - this.playlistStorage.timestamp;

                    if ((maxAgeMillisecs <= 0)
                            ||
                         ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = this.playlistStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Returns the current status of this playlist storage.
     * @return Status stored in shared prefs, or <code>UNKNOWN</code>
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same preference file name as saveStatusPref.
        SharedPreferences prefs = ctx.getSharedPreferences("com.miritix.babirye.Audio544418.PlaylistManager", Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException if the stored string is not a constant name. In
        // this class the key is only written by setStatus, using name().
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Returns the common command prefix.
     * @return String
     */
    public static String getPrefix() {
        return PREFIX;
    }


    /**
     * @param playlist Currently loaded playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio544418_PlaylistManager.currentPlaylist = playlist;
    }


    /** Saves the current playlist in a given file.
     * @param playlist Playlist to save
     * @param filename Filename
     *
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #BROADCAST_ERROR
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null) {

            // A null or empty filename skips the write and falls through to ERROR_SAVING.
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);

                this.playlistStorage = new Playlist.PlaylistStorage(playlist);
                if (this.playlistStorage == null) { return;   }

                try {
                    this.playlistStorage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;

                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }

        // Reached on a null playlist, a null or empty filename, or an IOException from write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; sendErrorBroadcast then omits the FILENAME extra.
        sendErrorBroadcast(filename, null);
    }


    /**
     * Sets the current status indicator and also saves it in shared prefs, so anybody can use it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves this instance's broadcasts. The preference lets other components read
        // the status through readStatus.
        this.status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }


    private void sendPlaylistSavedBroadcast(final String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(in);
    }


    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.miritix.babirye.Audio544418.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null)) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                edit.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /** Whether this playlist is being expanded at this moment. */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /** Whether this playlist is being loaded or expanded at this moment. */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }


    /** Whether this playlist is being saved or expanded at this moment. */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }


    /**
     * Sends a broadcast to notify registered
     * receivers about an error.
     * @param filename Filename, if available
     * @param id Playlist ID, if available
     *
     * @see #BROADCAST_ERROR
     */
    private void sendErrorBroadcast(final String filename, final String id) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before this method.
        in.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        this.localBroadcastManager.sendBroadcast(in);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // Storage is not marked cancelled while SAVING, so a write in progress is left to finish.
        if ((this.status != PlaylistStatus.SAVING)
            && (this.playlistStorage != null)
            && (this.playlistStorage.isRunning()
                 || this.playlistStorage.isPending())) {
            this.playlistStorage.mode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
        }

        if ((this.playlistBuilder != null) &&
            (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
        {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }


    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long MAX_AGE_MILLISECS = (long)24 * 60 * 60 * 1000; // one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {

                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns, so a playlist that was
                    // already read is discarded if a cancel arrived meanwhile. A cancelled builder
                    // left from an earlier EXPAND in this instance also counts.
                    if ((!this.cancelRequested)
                         && ((this.playlistStorage == null) || (!this.playlistStorage.isCancelled()))
                         && ((this.playlistBuilder == null) || (!this.playlistBuilder.isCancelled())))
                    {
                        if (playlist != null) {

                            if ((playlist != null)) {
                                // AudioService is told before the playlist is published and
                                // PLAYLIST_LOADED is broadcast.
                                AudioService.onPlaylistLoaded(playlist);
                                Intent in = new Intent();
                                in.setAction(BROADCAST_PLAYLIST_LOADED);
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio544418_PlaylistManager.currentPlaylist = playlist;
                                in.putExtra(EXTRA_FILENAME, filename);
                                in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(in);
                            }

                        } else {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                            in.putExtra(EXTRA_STATUS, this.status.name());
                            in.putExtra(EXTRA_FILENAME, filename);
                            this.localBroadcastManager.sendBroadcast(in);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist source = currentPlaylist;

                if (source != null) {
                    Playlist playlist = null;
                    String id = source.id;

                    // All four IDs are needed. A missing extra gives 0, which is never a valid
                    // resource ID, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; if saving is requested, savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before building, so a cancel that arrives first avoids reading the
                    // resources.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, source.id);
                        return;

                    } else {
                        if (source != null) {
                            Resources r = getResources();

                            if (r != null) {
                                // Replaces any builder from an earlier request, so onDestroy and
                                // onStartCommand cancel only the latest one.
                                this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
                                if (this.playlistBuilder != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    this.playlistBuilder.name = source.name;
                                    this.playlistBuilder.dataDir = source.dataDir;
                                    this.playlistBuilder.source = source.source;
                                    this.playlistBuilder.flags = source.flags;
                                    playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during build discards its result even if a playlist was
                    // returned.
                    if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);

                    } else {

                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which also becomes
                            // currentPlaylist just below.
                            AudioService.onPlaylistExpanded(playlist);

                            if ((playlist != null)) {
                                Intent in = new Intent();
                                in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio544418_PlaylistManager.currentPlaylist = playlist;
                                in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(in);
                            }

                            // Saving runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, id);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }


            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio544418_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));


            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid) {

        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // reach work that onHandleIntent is running right now.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelRequested = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.mode = Playlist.PlaylistStorage.LoadMode.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // Stopping the service runs onDestroy, which cancels the storage and builder again if
            // they are still active.
            stopSelf();
        }

        // The super call still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startid);
    }
}
