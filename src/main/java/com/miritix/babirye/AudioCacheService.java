/*
 * Keeps the active AudioCacheMap of downloaded audio for this Android service and works as a hub
 * between callers and four helper services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads that belong
 * to a cache file other than the active one. Calls start work with startService or
 * startForegroundService, and results come back as local broadcasts to the four inner receivers
 * that onCreate registers. A static name-to-map table lets maps outlive one service instance and
 * lets helpers find them by name. Downloads increment a counter that keeps the service in the
 * foreground. When the last result arrives, the cache is saved if lastActivityTime is newer than
 * lastSaveTime, and the service leaves the foreground.
 */
package com.miritix.babirye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCache calls against currentCache. Every item accessor returns a neutral value ("",
 * false or CacheItem.empty()) when currentCache is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Capacity handed to every AudioCacheMap this class creates: in the field initializer, in
     * onCreate and in switchToFile.
     */
    static int defaultCacheSize() {return 1024;}

    /**
     * The same id names the channel created in onCreate on Android O and later, and the channel
     * the notification builder posts to, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Preferences file that holds only the not-found flags written by markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Key prefix; the flag for cache file "list" is stored under "notfound_list".
     */
    private static final String PREFS_NOTFOUND = "notfound_";

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so the start notification and each
     * progress update change one builder posted under one id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate; every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    //map filename to its cache/state
    private static Map<String, AudioCacheMap> caches;

    //store the cache for a filename, or remove it when the cache is null
    public static void putCache(String filename, AudioCacheMap cache) {
        // A null or empty name is never stored, so putCache(currentFileName, ...) does nothing
        // while no file has been chosen yet.
        if (filename == null || filename.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();

        // ConcurrentHashMap rejects null values, so a null cache is turned into a removal instead
        // of a put.
        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }

    //get the last cache saved for the filename
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before any putCache, or when no map is registered
        // under the name.
        if (filename != null && filename.length() > 0 && caches != null)
            return caches.get(filename);

        return null;
    }

    /** The downloaded copy of uri that the screens' cache holds, or null when it holds none. */
    public static File getCachedFile(String uri) {
        // Looks only in the map registered under PlaylistAdapter.CACHE_FILENAME, which need not be
        // currentCache. A file counts only when its entry is ready and the file also exists on
        // disk.
        AudioCacheMap cache = getCache(PlaylistAdapter.CACHE_FILENAME);
        if (cache != null && cache.isReady(uri)) {
            File cached = new File(cache.getPath(uri));
            if (cached.exists())
                return cached;
        }
        return null;
    }

    /**
     * Returns false for a null or empty name and for a name that was never marked, because the
     * lookup defaults to false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs!=null? prefs.getBoolean(PREFS_NOTFOUND + filename, false) : false;
    }
    /**
     * The flag is only ever set to true; nothing in this class clears it, so a marked name is
     * skipped by preload from then on. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs!=null? prefs.edit() : null;
        if (edit != null) {
            edit.putBoolean(PREFS_NOTFOUND + filename, true);
            edit.apply();
        }
    }

    /**
     * Both times come from System.currentTimeMillis and start at 0. isChangedSinceSave compares
     * them: lastActivityTime rises on each status change and on each load, and lastSaveTime rises
     * when the saver reports SAVED.
     */
    private long lastSaveTime;
    private long lastActivityTime;

    /**
     * An empty string means no cache file has been chosen yet. setCurrentFile treats that case as
     * the first choice and keeps the entries gathered so far.
     */
    private String currentFileName = "";
    /**
     * Traced: with currentFileName "" the call setCurrentFile("a") runs switchToFile("a", true),
     * so entries gathered so far stay. A later call setCurrentFile("b") first saves the map under
     * "a", then runs switchToFile("b", false). Calling it again with "b" returns at once. An empty
     * name is ignored.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() <= 0)
            return;

        //swap cache files
        if (currentCache != null) {
            if (filename.equals(currentFileName))
                return;

            //no current file yet: keep the current entries in the new cache
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(filename, true);
                return;
            }

            //save the current cache files
            saveCurrent();
        }

        // Reached when currentCache is null, as after onDestroy, or after the old map has been
        // saved. The new file then starts from its registered or freshly loaded map without
        // merging.
        switchToFile(filename, false);
    }

    /**
     * Registers the map under its name before startSave, which reads that name. The old name must
     * still be current here, because switchToFile replaces currentFileName afterwards.
     */
    private void saveCurrent() {
        putCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Makes filename the active cache. A map already held in caches is reused and relinked to this
     * service's listeners. Otherwise an empty map is created, registered, and a load from disk is
     * started; its result arrives through AudioCacheLoaderReceiver. With merge set, the previous
     * map's entries are folded into the reused or new one.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            // The new map gets both listeners before it is registered, so status changes made
            // while the disk load is running are already broadcast.
            currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
            currentCache.statusListener = cacheStatusListener;
            if (merge)
                currentCache.mergeFrom(previous);
            putCache(filename, currentCache);

            // The load runs asynchronously. When LOADED comes back for this name, the loader
            // receiver calls switchToFile(name, true) again, so any different map then registered
            // under the name receives the entries gathered in the meantime.
            startLoad(filename);
        } else {
            // A map found in the table may have been created without this service's listeners, so
            // both are attached again before it becomes current.
            cache.removalListener = removalListener;
            cache.statusListener = cacheStatusListener;

            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && currentCache!=null && cache!=currentCache)
                cache.mergeFrom(currentCache);

            currentCache = cache;
        }

        // Assigned last, so saveCurrent, which runs before switchToFile, still saves under the old
        // name.
        currentFileName = filename;
    }

    /**
     * Name of the save in flight, or "" when none is running. startSave drops a second save of the
     * same name until the saver receiver clears this field on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;

    /**
     * Name of the load in flight, or "". startLoad skips a repeat of that name. The loader
     * receiver clears it on LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or ERROR
     * when the name matches.
     */
    private String loadingFileName;
    /**
     * When non-empty, this name is loaded as soon as the running save finishes. startLoad and the
     * loader receiver clear it once that name is loaded.
     */
    private String nextFileName = "";

    /**
     * Counts startForegroundNotification calls that no finished, cancelled or failed download has
     * matched yet. The receivers clamp it at zero, then save if anything changed and leave the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Each receiver is non-null only while registered. onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * AudioCacheMap calls this when it drops an entry. A deleted file produces a DELETED
     * broadcast; a file that could not be deleted produces an ERROR broadcast carrying the
     * formatted message with its path.
     */
    private AudioCacheMap.EntryRemovalListener removalListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onEntryRemoved(final String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so removalListener must stay declared above this
     * line or null would be passed in. cacheStatusListener is declared below, so onCreate attaches
     * it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
    /**
     * Each state change stamps lastActivityTime, which makes isChangedSinceSave true until the
     * next save. It then broadcasts STATUS_CHANGE with the state's enum name and forwards the
     * change to the optional outer listener.
     */
    private AudioCache.CacheStatusListener cacheStatusListener = new AudioCache.CacheStatusListener() {
        @Override
        public void onStatusChanged(final String filename, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();

            //broadcast a notification of the change
            Intent intent = new Intent();
            intent.setAction("com.miritix.babirye.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miritix.babirye.extra.STATUS", state.name());
            intent.putExtra("com.miritix.babirye.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            // Refers to the outer field declared near the end of the class. It is null-checked
            // because setting a listener is optional.
            AudioCache.CacheStatusListener listener = AudioCacheService.this.listener;
            if (listener != null) listener.onStatusChanged(filename, state);
        }
    };

    /**
     * URIs whose download was started or reported as DOWNLOADING. The receivers set the set back
     * to null when they remove its last entry, so every reader checks for null. ArraySet ignores
     * duplicates, so a URI marked in both startDownload and DOWNLOADING stays one entry.
     */
    private Set<String> pendingDownloads;
    private void markPending(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(filename);
    }
    /**
     * False for a null name or while no download is pending.
     */
    boolean isPendingDownload(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Every call raises the counter by one, but every call uses the same notification id. Three
     * downloads therefore show one foreground notification and need three decrements before
     * stopForeground runs.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is stored before startDownload or deleteCachedFile call
        // NetworkUtils.isNetworkAvailable.
        NetworkUtils.context = getApplicationContext();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This one uses low importance,
        // stays hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map. The status listener is attached here in every case,
        // because the field initializer ran before cacheStatusListener existed.
        if (currentCache == null || currentCache==AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Every filter adds CATEGORY_DEFAULT, and every broadcast sent in this class adds that
            // category too, so senders and filters match.
            IntentFilter filter = new IntentFilter("com.miritix.babirye.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.babirye.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.babirye.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.babirye.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.babirye.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.babirye.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.babirye.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Starts as "" rather than null once the saver receiver is registered.
                savingFileName = "";//needs a string for checking
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.babirye.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.babirye.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.babirye.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";//needs a string for checking
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.babirye.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.babirye.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.babirye.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {return true;}
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Receivers are unregistered first, so no result arrives during teardown. That step also
     * resets savingFileName to "", so a save still in flight for the same name cannot block the
     * final save started below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers currentCache in the static table, so the saver can still find the
        // map after this instance is gone.
        saveIfChanged();

        // The map may stay in the static table, so its listeners are detached to keep it from
        // calling back into the destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }
    /**
     * Dispatches on the intent's action. START_NOT_STICKY tells Android not to recreate the
     * service after it is killed while no command is pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miritix.babirye.AudioCache.action.START")) {
            //nothing to do; starting the service is enough
        } else if (action.equals("com.miritix.babirye.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");

            //default to the current cache file
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.babirye.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless some activity came after the
            // last save. Without it, the save always starts, subject to startSave's own checks.
            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(filename);
        } else if (action.equals("com.miritix.babirye.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");

            //default to the current cache file
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            startLoad(filename);
        } else if (action.equals("com.miritix.babirye.AudioCache.action.SET_ITEM")) {
            //not handled
        } else if (action.equals("com.miritix.babirye.AudioCache.action.DOWNLOAD")) {
            // Maps the intent extras directly onto startDownload's arguments. AUTOPLAY_INTENT may
            // be absent, which passes null.
            startDownload(intent.getStringExtra("com.miritix.babirye.extra.FROM_URI"),
                    intent.getBooleanExtra("com.miritix.babirye.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.miritix.babirye.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.miritix.babirye.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.miritix.babirye.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.miritix.babirye.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    //return true if the current cache has changed since the last save
    private boolean isChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }
    /**
     * Saves under currentFileName, so nothing happens while no file has been chosen, because
     * startSave rejects an empty name.
     */
    private void saveIfChanged() {
        //save the cache if anything's changed since last save
        if (!isChangedSinceSave())
            return;

        startSave(currentFileName, currentCache);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The first call fixes the title, category, icon and ongoing flag. Later callers change
        // only the content text and progress on this one builder.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * All four setters act on currentCache only and do nothing after onDestroy has dropped it.
     */
    public void setItemSize(final String filename, int size) {
        if (currentCache != null)
            currentCache.setSize(filename, size);
    }
    public void setItemSizeState(final String filename, int size, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setSizeState(filename, size, state);
    }
    public void setItemState(final String filename, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setState(filename, state);
    }
    public void setItemPinned(final String filename, boolean pinned) {
        if (currentCache != null)
            currentCache.setPinned(filename, pinned);
    }
    public boolean download(String filename) {
        // Same as startDownload with no overwrite, no autoplay and no autoplay intent.
        return startDownload(filename,false,false,null);
    }
    /**
     * The checks run in a fixed order. An already pending URI returns true with no new work. Bad
     * input or no map returns false. A ready entry whose file exists is marked READY and announced
     * as ALREADY_IN_CACHE, returning true. No network returns false. Only then is a download
     * queued and launched, which also returns true.
     */
    public boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        //already downloading
        if (isPendingDownload(filename))
            return true;

        if (currentCache == null || filename==null || filename.length()<=0)
            return false;

        //check if it's already in cache
        //only use the cached file if it's actually there
        if (!overwrite && currentCache.isReady(filename)) {
            String path = currentCache.getPath(filename);
            File file = new File(path);
            if (file != null && file.exists()) {
                currentCache.setState(filename, CacheItem.CacheState.READY);
                //also tell them by broadcast
                broadcastAlreadyInCache(filename, path);
                return true;
            }
        }

        //bad network
        if (!NetworkUtils.isNetworkAvailable())
            return false;

        // Setting QUEUED fires the status listener, so STATUS_CHANGE goes out and lastActivityTime
        // moves before the downloader starts.
        currentCache.setState(filename, CacheItem.CacheState.QUEUED);

        //ensure that the cache directory exists
        File dir = new File(currentCache.getDirectory());
        // The result of mkdirs is ignored; it also returns false when the directory already
        // exists.
        dir.mkdirs();

        //create a temp filename
        currentCache.setTempPath(filename, currentCache.newTempPath(filename));

        //download file
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.miritix.babirye.extra.FROM_URI", filename);
        intent.putExtra("com.miritix.babirye.extra.TO_PATH", currentCache.getPath(filename));
        intent.putExtra("com.miritix.babirye.extra.ACCEPT_HEADER", "audio/*");

        intent.putExtra("com.miritix.babirye.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was active when it started.
        // FileDownloaderReceiver compares this tag with currentFileName to choose between updating
        // the live map and routing the result to AudioCacheUpdater.
        intent.putExtra("com.miritix.babirye.extra.AUDIO_CACHE_FILENAME", currentFileName);

        intent.putExtra("com.miritix.babirye.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra("com.miritix.babirye.extra.AUTOPLAY_INTENT", autoplayIntent);

        // The downloader always receives false here. The overwrite argument only decides whether
        // the cached-copy check above is skipped.
        intent.putExtra("com.miritix.babirye.extra.OVERWRITE", false);

        //reject html responses
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.miritix.babirye.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // The counter rises and the foreground starts before the downloader is launched. Each call
        // here needs exactly one matching decrement in a receiver for the service to leave the
        // foreground.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);

        // Marked after launching, so a repeat request for the same URI returns true at the top
        // without a second download.
        markPending(filename);

        return true;
    }
    /**
     * Only a QUEUED or DOWNLOADING entry gets a cancel request. Its outcome arrives later as a
     * CANCELLED broadcast, which releases the foreground count.
     */
    public void cancelDownload(String filename) {
        if (currentCache == null || filename==null || filename.length()<=0)
            return;

        CacheItem.CacheState state = currentCache.getState(filename);
        if (state==CacheItem.CacheState.QUEUED ||
                state==CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.miritix.babirye.FileDownloader.action.CANCEL",
                    null,getApplicationContext(),FileDownloader.class);
            intent.putExtra("com.miritix.babirye.extra.FROM_URI", filename);
            intent.putExtra("com.miritix.babirye.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.miritix.babirye.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }
    /**
     * Returns true whenever the entry was ready, even though the file is deleted asynchronously;
     * the deletion outcome arrives only as a DELETED or ERROR broadcast. Returns false for bad
     * input, no map, no network, or an entry that is not ready.
     */
    public boolean deleteCachedFile(final String filename) {
        if (currentCache == null || filename==null || filename.length()<=0)
            return false;

        //bad network
        if (!NetworkUtils.isNetworkAvailable())
            return false;

        if (this.currentCache.isReady(filename)) {
            String path = this.currentCache.getPath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file != null && file.exists()) {
                    // On success the callback unpins the entry, sets it to READY and broadcasts
                    // DELETED with the path; on failure it broadcasts the error message instead.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean deleted) {
                            if (deleted) {
                                currentCache.setPinned(filename, false);
                                currentCache.setState(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is updated at once and no broadcast
                    // is sent.
                    currentCache.setPinned(filename, false);
                    currentCache.setState(filename, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * The getters below fall back to "", CacheItem.empty() or false once currentCache is null.
     */
    public String getCacheDirectory() {
        return currentCache!=null? currentCache.getDirectory() : "";
    }
    public CacheItem getItem(String filename) {
        return currentCache!=null? currentCache.getItem(filename) : CacheItem.empty();
    }
    public boolean isCached(String filename) {
        return currentCache!=null? currentCache.contains(filename) : false;
    }
    public boolean isReady(String filename) {
        return currentCache!=null? currentCache.isReady(filename) : false;
    }
    public String getCachePath(String filename) {
        return currentCache!=null? currentCache.getPath(filename) : "";
    }
    public String getTempPath(String filename) {
        return currentCache!=null? currentCache.getTempPath(filename) : "";
    }

    /**
     * Always writes currentCache, whatever name is passed. A SAVE_CACHE request with another name
     * therefore stores the active map under that name.
     */
    private void saveFile(String filename) {
        startSave(filename, currentCache);
    }
    /**
     * Skips empty names, names marked not found and the current file. The load asks for
     * MERGE_AND_DELETE, so its LOADED result goes to the merge branch of AudioCacheLoaderReceiver.
     */
    public void preload(String filename) {
        if (filename.length() <= 0 || isMarkedNotFound(this, filename) ||
                filename.equals(currentFileName))
            return;

        //by default, merge cache file with the current cache
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.miritix.babirye.extra.FILENAME", filename);
        intent.putExtra("com.miritix.babirye.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    /**
     * Ignores a null or empty name, a null map, and a name whose save is already running.
     * startForegroundService requires the saver to call startForeground promptly on Android O and
     * later.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null ||
                filename.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        //keep the cache where the saver can find it
        putCache(filename, cache);
        intent.putExtra("com.miritix.babirye.extra.FILENAME", filename);

        // Blocks a duplicate save of this name until the saver receiver clears the field.
        savingFileName = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Package-private. It skips a null or empty name and the name already loading, and clears
     * nextFileName when that is the name now being loaded.
     */
    void startLoad(String filename) {
        //skip if this file is already loading
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.miritix.babirye.extra.FILENAME", filename);
        loadingFileName = filename;

        startService(intent);

        if (filename.equals(nextFileName))
            nextFileName = "";
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, matching how the
     * receivers' filters are built.
     */
    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.babirye.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.babirye.extra.FROM_URI", from);
        intent.putExtra("com.miritix.babirye.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.babirye.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.babirye.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Also used by removalListener, where to is the path of the removed entry's file.
     */
    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.babirye.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.babirye.extra.FROM_URI", from);
        intent.putExtra("com.miritix.babirye.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.babirye.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.babirye.extra.FROM_URI", from);
        intent.putExtra("com.miritix.babirye.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.babirye.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.babirye.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        //broadcast the error
        Intent intent = new Intent();
        intent.setAction("com.miritix.babirye.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.babirye.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miritix.babirye.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners learn only that something failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miritix.babirye.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.babirye.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional outer listener. cacheStatusListener forwards every status change to it when it is
     * non-null.
     */
    private AudioCache.CacheStatusListener listener;

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belonged to a cache
     * file other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.babirye.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.miritix.babirye.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                final String path = intent.getStringExtra("com.miritix.babirye.extra.PATH");

                // Autoplay fires the caller's PendingIntent. A cancelled PendingIntent is ignored,
                // and the rest of the handling still runs.
                if (intent.getBooleanExtra("com.miritix.babirye.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.miritix.babirye.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }

                // A key that is still pending here skipped the active-map branch of DOWNLOADED, so
                // its foreground count is released now. Otherwise that count was already released,
                // and only the DOWNLOADED broadcast is sent again.
                if (isPendingDownload(key)) {
                    //no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //let people know it downloaded
                    broadcastDownloaded(key, path);

                    //done waiting; leave the foreground when nothing is left
                    --activeDownloads;
                    // The clamp keeps the counter from going negative. Example: with a count of 1,
                    // two results give 0 and then -1, which is reset to 0.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.miritix.babirye.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only a pending key releases the count. A cancel for a key no longer pending
                // changes nothing.
                String key = intent.getStringExtra("com.miritix.babirye.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    //no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //done waiting; leave the foreground when nothing is left
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        //save the cache if it changed
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.miritix.babirye.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release as CANCELLED; no error broadcast is sent from this branch.
                String key = intent.getStringExtra("com.miritix.babirye.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    //no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //done waiting; leave the foreground when nothing is left
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        //save the cache if it changed
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader results. sameFile means the download was tagged with the active
     * cache file's name. Most branches act only when sameFile is true or the active map already
     * contains the URI, and ignore the result otherwise.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //is the current cache associated with this file?
            String filename = intent.getStringExtra("com.miritix.babirye.extra.AUDIO_CACHE_FILENAME");

            // A null tag never matches, so such a download counts as belonging to another file.
            boolean sameFile = filename!=null && filename.equals(currentFileName);

            if ("com.miritix.babirye.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("com.miritix.babirye.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!sameFile && !currentCache.contains(from)))
                    return;

                String to = intent.getStringExtra("com.miritix.babirye.extra.TO_PATH");

                currentCache.setState(from, CacheItem.CacheState.DOWNLOADING);

                // Marks the URI pending even if this instance did not start it, so its later
                // DOWNLOADED, CANCELLED or ERROR result is matched and can release the count.
                markPending(from);

                //broadcast a notification of the change
                Intent stateIntent = new Intent();
                stateIntent.setAction("com.miritix.babirye.AudioCache.broadcast.DOWNLOADING");
                stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                stateIntent.putExtra("com.miritix.babirye.extra.FROM_URI", from);
                stateIntent.putExtra("com.miritix.babirye.extra.TO_PATH", to);
                localBroadcastManager.sendBroadcast(stateIntent);

                return;
            }

            if ("com.miritix.babirye.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("com.miritix.babirye.extra.FROM_URI");
                if (from == null || from.length() <= 0)
                    return;

                if (sameFile || currentCache.contains(from)) {
                    String to = intent.getStringExtra("com.miritix.babirye.extra.TO_PATH");

                    // A finished download is pinned before it is marked DOWNLOADED, and each
                    // change fires the status listener.
                    currentCache.setPinned(from, true);
                    currentCache.setState(from, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.miritix.babirye.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.miritix.babirye.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // Computed before the pending entry is removed, because isPendingDownload
                    // would return false afterwards.
                    boolean decrement = sameFile || isPendingDownload(from);

                    //no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(from, to);

                    if (decrement) {
                        //done waiting; leave the foreground when nothing is left
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache file is also passed to AudioCacheUpdater,
                // even when the active map holds the URI. The original extras are copied, and the
                // cache name, KEY and PATH are added, so that file records the result.
                if (!sameFile) {
                    String to = intent.getStringExtra("com.miritix.babirye.extra.TO_PATH");

                    //the download belongs to another cache file; let the updater record it there
                    if (filename != null && !filename.isEmpty() &&
                            from!=null && !from.isEmpty() &&
                            to != null && !to.isEmpty()) {
                        Intent updateIntent = new Intent("com.miritix.babirye.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,getApplicationContext(),AudioCacheUpdater.class);

                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());

                        updateIntent.putExtra("com.miritix.babirye.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.miritix.babirye.extra.KEY", from);
                        updateIntent.putExtra("com.miritix.babirye.extra.PATH", to);

                        // Started as a foreground service, so the updater must enter the
                        // foreground itself on Android O and later.
                        ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
                    }
                }

                return;
            }

            if ("com.miritix.babirye.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.miritix.babirye.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!sameFile && !currentCache.contains(from)))
                    return;

                // Missing byte counts default to 0. Both values are cast to int for setProgress.
                long progress = intent.getLongExtra("com.miritix.babirye.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.miritix.babirye.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.miritix.babirye.extra.TO_PATH");
                // Only the last path segment is shown. For example "/files/cache/song.mp3" becomes
                // "song.mp3". A backslash is tried only when no forward slash is present.
                if (filePath == null)
                    filePath = "";
                else {
                    //just use the filename
                    int index = filePath.lastIndexOf('/');
                    if (index < 0)
                        index = filePath.lastIndexOf('\\');
                    if (index >= 0)
                        filePath = filePath.substring(index + 1);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(filePath)
                        .setProgress((int)total, (int)progress, false)
                        .build();

                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            // This branch does not return, but the ERROR check below cannot match the same action.
            if ("com.miritix.babirye.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.miritix.babirye.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!sameFile && !currentCache.contains(from)))
                    return;

                currentCache.setState(from, CacheItem.CacheState.CANCELLED);

                // The count is released only for a download tagged with the active file or still
                // pending, matching the DOWNLOADED rule.
                if (sameFile || isPendingDownload(from))
                {
                    //no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //done waiting; leave the foreground when nothing is left
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        //save the cache if it changed
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.miritix.babirye.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.miritix.babirye.extra.FROM_URI");
                if (from == null || from.length() <= 0 || (!sameFile && !currentCache.contains(from)))
                    return;

                currentCache.setState(from, CacheItem.CacheState.ERROR);

                // A non-empty message goes out with the URI; otherwise the generic error without a
                // file is sent.
                String error = intent.getStringExtra("com.miritix.babirye.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    //broadcast the error message so the app knows what happened
                    broadcastErrorMessage(from, error);
                } else {
                    //broadcast the error so the app knows what happened
                    broadcastError();
                }

                if (sameFile || isPendingDownload(from))
                {
                    //no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        //save the cache if it changed
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingFileName are ignored, which drops outcomes of saves
     * that this instance did not start or that onDestroy has already forgotten.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.babirye.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");

                if (filename==null || !filename.equals(savingFileName))
                    return;

                // Stamped when the result arrives. Any activity stamped earlier, including changes
                // made while the save was running, then counts as saved.
                lastSaveTime = System.currentTimeMillis();

                //broadcast a notification of the change
                Intent stateIntent = new Intent();
                stateIntent.setAction("com.miritix.babirye.AudioCache.broadcast.SAVED");
                stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                stateIntent.putExtra("com.miritix.babirye.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(stateIntent);

                // Cleared before the next load starts, so the next save of this name is no longer
                // blocked.
                savingFileName = "";

                //start loading the next file, if any
                if (nextFileName!=null && nextFileName.length()>0) {
                    startLoad(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.miritix.babirye.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");

                if (filename==null || !filename.equals(savingFileName))
                    return;

                // Cancelling or failing a save leaves lastSaveTime unchanged, so the cache still
                // counts as changed.
                broadcastCancelled(filename);//cancelled the saving

                savingFileName = "";

                //start loading the next file
                if (nextFileName!=null && nextFileName.length()>0) {
                    startLoad(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.miritix.babirye.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");

                if (filename==null || !filename.equals(savingFileName))
                    return;

                broadcastError();

                savingFileName = "";

                //start loading the next file
                if (nextFileName!=null && nextFileName.length()>0) {
                    startLoad(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. MERGE_AND_DELETE marks a preload, whose map is folded
     * into the active cache. A plain load is acted on only when it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.babirye.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.babirye.extra.MERGE_AND_DELETE", false);
                boolean broadcastLoaded = false;
                // Preload: the map registered under the loaded name takes in currentCache, becomes
                // current, and is stored under currentFileName. The loaded file is then deleted
                // from the app's files directory, marked not found so preload will not request it
                // again, and its name is removed from the table.
                if (mergeAndDelete) {
                    if (filename.length() > 0 && !filename.equals(currentFileName)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            cache.removalListener = removalListener;
                            cache.statusListener = cacheStatusListener;
                            // The identity check keeps a map from being merged into itself.
                            if (cache != currentCache && currentCache != null)
                                cache.mergeFrom(currentCache);
                            currentCache = cache;

                            //store the merged cache under the current file name
                            putCache(currentFileName, currentCache);

                            //delete the file after it's loaded!
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean deleted) {
                                        //the result is not needed here
                                    }
                                }).execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && caches != null)
                                caches.remove(filename);

                            broadcastLoaded = true;
                        }
                    }
                } else if (filename.equals(currentFileName)) {
                    // Adopts whatever map is registered under the name and merges in the entries
                    // gathered since the load started.
                    switchToFile(filename, true);

                    if (filename.equals(nextFileName))
                        nextFileName = "";

                    //broadcast a notification of the change
                    broadcastLoaded = true;
                    // loadingFileName is cleared only in this branch for LOADED, so a result for a
                    // name that is no longer current leaves it set.
                    loadingFileName = "";
                }

                // The stamp makes the loaded or merged state count as unsaved, so the next save on
                // a change writes it out.
                if (broadcastLoaded) {
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
            }
            else if ("com.miritix.babirye.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel for any name other than the one loading is ignored.
                String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");

                //broadcast a notification of the change
                if (filename!=null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            } else if ("com.miritix.babirye.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.babirye.extra.MERGE_AND_DELETE", false);
                // A missing preload file is only marked not found, so preload skips it later. A
                // missing plain load sends the generic error and ends the load.
                if (mergeAndDelete) {
                    //mark this file
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    //broadcast the error so the app knows what happened
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.miritix.babirye.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.babirye.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.babirye.extra.MERGE_AND_DELETE", false);
                // A failed preload is ignored. A failed plain load sends the generic error and
                // clears loadingFileName so the name can be loaded again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    //broadcast the error so the app knows what happened
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }
}
