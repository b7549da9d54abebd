/*
 * Wraps an access-ordered LinkedHashMap of CacheItem keyed by uri, so every get or put moves an
 * entry to the end and iteration runs from least to most recently used. Setters create missing
 * entries through item, and setState notifies statusListener after leaving the lock. Eviction
 * deletes the evicted entry's final and temp files and calls removalListener. write and read turn
 * the map into a JSON array and back in that same order. Entry access locks on the map itself;
 * getDirectory, getPath and newTempPath touch no entries and take no lock.
 */
package com.miritix.babirye;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by audio uri, least recently used first. Past its capacity the map drops its
 * least recently used entry that is not pinned, deletes that entry's file and tells the removal
 * listener. The files live in the directory "audio" of the app's cache directory.
 */
public class AudioCacheMap {
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, any put takes the map past its capacity and triggers the eviction walk.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called only after the lock is released; null means no notification is sent.
     */
    public AudioCache.CacheStatusListener statusListener;
    public EntryRemovalListener removalListener;

    /**
     * The number of entries allowed before an unpinned one is evicted; pinned entries can keep the
     * size above it.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EntryRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
        // The third argument, true, gives access order, so get counts as a use as well as put;
        // containsKey does not change the order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Evicts by hand and returns false instead of letting the map drop its eldest
                // entry, so pinned entries are skipped. The walk starts at the least recently used
                // entry and removes the first unpinned one, at most one per put. Example: capacity
                // 2 holding A pinned and B, then C is put; the size becomes 3, A is skipped and B
                // is removed, leaving A and C. If every entry is pinned, nothing is removed.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                for (Iterator<Map.Entry<String, CacheItem>> it = entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, CacheItem> entry = it.next();
                    if (!entry.getValue().pinned) {
                        it.remove();
                        dropped(entry.getKey(), entry.getValue());
                        break;
                    }
                }
                return false;
            }
        };
    }

    private void dropped(String key, CacheItem item) {
        String path = getPath(key);
        File file = new File(path);
        // A file that was never written counts as deleted; only a failed delete of an existing
        // file reports false to the listener.
        boolean deleted = !file.exists() || file.delete();
        if (item.tempFileName != null)
            new File(item.tempFileName).delete();
        if (removalListener != null)
            removalListener.onEntryRemoved(key, path, deleted);
    }

    /**
     * Returns the entry, or creates and inserts an empty one keyed and named by the uri; that
     * insert can evict another entry. Callers hold the lock, except read, which fills a map no
     * other code holds yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the other map's entries; they replace entries of the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Merging null, or the map into itself, does nothing.
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            // The same CacheItem objects are shared, not copied. They are put in the other map's
            // order, so its most recent entries become the most recent here, and each put can
            // evict.
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the uri has an entry that no download is writing. */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        // Only QUEUED and DOWNLOADING count as busy; a uri with no entry is not ready.
        return item != null && item.state != CacheItem.CacheState.QUEUED && item.state != CacheItem.CacheState.DOWNLOADING;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing uri gives CacheItem.empty() instead of null, and nothing is inserted.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem.CacheState old;
        synchronized (this) {
            // The entry is created if missing; the listener fires only for a real change, and
            // after the lock is released.
            CacheItem item = item(key);
            old = item.state;
            item.state = state;
        }
        if (old != state && statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeState(String key, int size, CacheItem.CacheState state) {
        // The size and the state are set under two separate lock holds, so another thread can see
        // the new size before the new state.
        setSize(key, size);
        setState(key, state);
    }

    public String getDirectory() {
        // Depends on NetworkUtils.context being set before any path is asked for.
        return new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
    }

    /** The file of a uri: a hash of the uri, then its last path segment. */
    public String getPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized String getTempPath(String key) {
        String path = getItem(key).tempFileName;
        // Returns an empty string, not null, when the entry or its temp path is missing.
        return path != null ? path : "";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempFileName = path;
    }

    /** Where FileDownloader writes the uri before it moves the file to getPath. */
    public String newTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    /** Writes the entries, least recently used first, as a JSON array. */
    synchronized void write(File file) throws IOException, JSONException {
        // The entries follow the access order at the time of writing, and read restores that order
        // by inserting them in sequence.
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject json = new JSONObject();
            json.put("uri", item.fileName);
            json.put("state", item.state.name());
            json.put("pinned", item.pinned);
            json.put("size", item.size);
            if (item.tempFileName != null)
                json.put("temp", item.tempFileName);
            array.put(json);
        }
        // The JSON text is built in full before the file is opened, so a JSONException leaves the
        // old file as it was.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file, int capacity) throws IOException, JSONException {
        // The whole file is read into one buffer sized by its length, then parsed as a single
        // UTF-8 JSON array.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A uri listed twice becomes one entry holding the later values.
            CacheItem item = map.item(json.getString("uri"));
            // valueOf throws IllegalArgumentException for an unknown state name, which the loader
            // and updater catch; a missing required key throws JSONException.
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.pinned = json.getBoolean("pinned");
            item.size = json.getInt("size");
            // optString with a null fallback keeps a missing temp path as null.
            item.tempFileName = json.optString("temp", null);
        }
        return map;
    }
}
