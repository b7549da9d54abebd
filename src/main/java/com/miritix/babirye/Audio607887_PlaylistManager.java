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
 * An IntentService that loads playlists from storage, expands the current playlist
 * from string array resources and saves playlists back to storage. Progress is
 * reported through local broadcasts and a status kept in shared preferences.
 */
public class Audio607887_PlaylistManager extends IntentService {

    /**
     * Whether a cancel was requested. Used to halt loading and expansion.
     */
    private volatile boolean cancelled;

    /**
     * Loads and saves the playlist file.
     */
    private volatile Playlist.PlaylistStorage playlistFile;

    /**
     * Expands the current playlist from resource arrays.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Status of the current job.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for interactive messages between this service and a requesting Activity.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist currently held in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * Build an intent to use this service.
     *
     * @param context requesting the service
     * @param filename playlist file to load
     * @return a valid intent to the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent bound to this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio607887_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero never treats the saved copy as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the prefix for all intent action IDs.
     *
     * @return the prefix
     */
    public static String getActionPrefix() {
        return "com.miritix.babirye.Audio607887.PlaylistManager.";
    }

    /**
     * Cancel any unfinished loading or expansion.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so a half-written file is not left
        // behind. Loading and expansion are cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() ||
                        playlistFile.isRunning()) {
                    playlistFile.mode =
                            Playlist.PlaylistStorage.LoadMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /** Initialize the local broadcast manager. */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio607887_PlaylistManager() {
        super("Audio607887_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives. onHandleIntent runs queued intents one at a time on the worker
            // thread, so a cancel there would only run after the current job finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing shown resets this flag. Once it is set, later load and expand intents
                // handled by this instance report cancellation.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode =
                            Playlist.PlaylistStorage.LoadMode.CANCELLED;
                }
                if (playlistExpander != null){
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle the load, expand and save actions. Loading reads a playlist file
     * into memory, expanding builds a new playlist from the current one and the
     * resource arrays named in the intent, optionally saving it afterwards, and
     * saving writes the current playlist to a file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final Playlist playlist;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any of the three sources wins, even if the file was fully
                    // read. The result is then reported as CANCELLED_LOADING rather than as
                    // loaded.
                    if (! cancelled &&
                            (playlistFile == null ||
                             ! playlistFile.isCancelled()) &&
                            (playlistExpander == null ||
                             ! playlistExpander.isCancelled())) {
                        // The broadcast carries whatever status loadPlaylist left: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared static, so a setCurrentPlaylist call during
                // expansion does not change the source.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // All four resource IDs default to 0, which is never a valid resource ID.
                    // Callers must supply each one, or getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename. A null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! ("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.
                                        PlaylistBuilder(playlist.id,
                                        playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResID);
                                    final String[] titles = resources.getStringArray(titlesResID);
                                    final String[] descriptions = resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    // The builder is given only the ID and name, so the remaining
                                    // metadata is copied from the source.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.artwork = playlist.artwork;
                                    expandedPlaylist = playlistExpander.addTracks(
                                            files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel during addTracks or
                    // build wins over a finished result.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // This also replaces currentPlaylist with the expanded one, so a
                                // later ACTION_SAVE writes the expanded version.
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }
                            if (saveAfterExpanding) {
                                // Saving after the broadcast moves the status on from EXPANDED to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing filename extra ends as ERROR_SAVING without writing anything.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Save a playlist to local storage.
     *
     * @param playlist Object with the information to save
     * @param filename name for the storage file
     */
    private void savePlaylist(Playlist playlist,
                                      String filename) {
        // Null or empty input is rejected before a storage object is created, so nothing is
        // written.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.
                PlaylistStorage(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            // SAVED is set only after write returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // Reached only from the IOException path, because success returns early.
        broadcastError(filename, null);
    }

    /**
     * Load a playlist from local storage.
     *
     * @param filename to load
     * @param maxAgeMillisecs maximum age of the file in millisecs
     * @return playlist, if file loaded.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStorage();
        if (playlistFile != null) {
            // FileNotFoundException must be caught before IOException, its superclass. In the
            // other order the second catch would be unreachable and would not compile.
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() ||
                        playlistFile.hasFailed()) {
                    // A load that was cancelled or failed returns null. A cancel leaves the
                    // status as it was; a failure is ERROR_LOADING.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long fileAgeMs = now - playlistFile.timestamp;
                // A max age of zero or less skips the age check and always reads the file.
                // Otherwise the file must be no older than the limit. With the default of 86400000
                // ms (24 hours), a file written 90000000 ms (25 hours) ago is STALE and is not
                // read. A timestamp in the future gives a negative age and is also treated as
                // STALE.
                if (maxAgeMillisecs <= 0L ||
                        (fileAgeMs >= 0L && fileAgeMs <= maxAgeMillisecs)) {
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * Read the current status of this service from shared preferences.
     *
     * @param context used to access the preferences file.
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.miritix.babirye.Audio607887.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string no longer matches a
                // constant name, such as after a constant is renamed.
                status = PlaylistStatus.valueOf
                        (prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Write the status of this service to a preferences file.
     *
     * @param keyword for the preference to store.
     * @param status to store
     */
    private void saveStatus(String keyword, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.miritix.babirye.Audio607887.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyword, status.name());
                // commit writes to disk before returning. It is called from the worker thread, so
                // the block does not stall the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Publish broadcast intent when the playlist is expanded and loaded into memory.
     *
     * @param playlist expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send successful end of loading intent.
     *
     * @param filename the playlist was loaded from
     * @param playlist loaded playlist, kept as the current one
     */
    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send successful end of save intent.
     *
     * @param filename that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send an error intent.
     *
     * @param filename of the playlist file involved, or null
     * @param playlistID ID of the playlist involved, or null
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell the kind of error apart, since every error uses the same
        // action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the status on the in memory object and persist that value.
     *
     * @param status of this intent
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's own checks. The persisted copy lets the static status
        // checks answer from other components without a reference to the service.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Static, so it is shared by every instance of this service and by its callers.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the last persisted status, which keeps its value after the service stops. Nothing
     * shown resets it to UNKNOWN.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether a playlist is currently being saved or expanded
     *
     * @param context used to access the status
     * @return true if currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /** Intent filter to load a playlist. */
    public final static String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /** Intent filter to expand the current playlist. */
    public final static String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    /** Intent filter to save the current playlist */
    public final static String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /** Intent filter to cancel the current process. */
    public final static String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** Broadcast intent when a playlist is loaded into memory from a file. */
    public final static String ACTION_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Broadcast intent when a playlist was not able to be loaded into memory from a file. */
    public final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast intent when a playlist is saved to a local file. */
    public final static String ACTION_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast intent when a playlist is expanded in memory. */
    public final static String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast intent for when an error occurs. */
    public final static String ACTION_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /** Extra for the name of the playlist file. */
    public static final String EXTRA_FILENAME =
            "com.miritix.babirye.PlaylistManager.extra.FILENAME";

    /** Extra for the string array resource listing the audio files. */
    public static final String EXTRA_FILES_RES_ID =
            "com.miritix.babirye.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for the string array resource listing the track titles. */
    public static final String EXTRA_TITLES_RES_ID =
            "com.miritix.babirye.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for the string array resource listing the track descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.miritix.babirye.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for the string array resource listing the track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.miritix.babirye.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for the maximum age of the disk copy of the playlist file before
     * considering it stale, in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.miritix.babirye.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra sent with expand intents that indicates whether this service
     * should save the playlist to disk after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.miritix.babirye.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra status of the service. */
    public static final String EXTRA_STATUS =
            "com.miritix.babirye.PlaylistManager.extra.STATUS";

    /**
     * Extra name for the ID of the playlist that is being loaded, expanded,
     * or saved.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.miritix.babirye.PlaylistManager.extra.PLAYLIST_ID";

    /** Default maximum age of 24 hours to consider persisted playlist fresh. */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /** Preference key to store the status of the playlist. */
    private static final String PREF_STATUS = "STATUS";
}
