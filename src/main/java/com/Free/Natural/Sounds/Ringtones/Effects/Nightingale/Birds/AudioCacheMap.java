/*
 * Holds per-URI cache entries in an access-ordered LinkedHashMap bounded by a capacity, and evicts
 * the least recently used entry together with its downloaded file. Every read and write of items
 * goes through methods synchronized on the instance, and setStatus releases the lock before it
 * tells statusListener. save and load turn the map into and out of a JSON array through
 * StorageUtils. The path helpers place downloads in the AudioCache directory on external storage
 * and derive the partial path from the file path.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's CacheItems by URI, least recently used first. Past its capacity the least recently
 * used entry is dropped and its cached file deleted. It is kept in a file in app-private storage
 * as a JSON array of its entries.
 */
public class AudioCacheMap {

    /**
     * Told when an entry dropped for capacity had its cached file deleted, or failed to.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * With capacity 0, every put is evicted at once, because size 1 > 0 makes removeEldestEntry
     * drop the entry just added, so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private and set from outside; null means status changes reach no one.
     */
    CacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The final true makes the map access-ordered: get and put move an entry to the end, so
        // the eldest is the one least recently read or written.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put and removes at most one entry. With capacity 2, putting a,
                // b, c gives size 3 > 2, so a is dropped.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only fully cached entries with a path lose their file; any other entry is
                // dropped without touching disk.
                if (item.cached && item.filePath.length() > 0) {
                    // The delete runs on the thread doing the put, while this map's lock is held,
                    // whether or not a listener is set.
                    boolean result = new File(item.filePath).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), item.filePath, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The entry for key, made READY when there is none.
     */
    private CacheItem item(String key) {
        // A get counts as an access and moves the entry to the most recent end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Inserting a new key can evict the eldest entry here.
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change access order, so checking a key does not save it from eviction.
     */
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a detached READY item with progress 0 and an empty path. Changes to
        // it are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        // The setters create an entry for an unknown key, so writing to a missing key adds it and
        // may evict another.
        item(key).filePath = path;
    }

    /**
     * Where the file stands while it downloads; FileDownloader moves it to the file path after.
     */
    public synchronized String getPartialPath(String key) {
        String path = getFilePath(key);
        // An empty file path gives an empty partial path rather than the suffix alone.
        return path.length() > 0 ? path + FileDownloader.PARTIAL_SUFFIX : "";
    }

    public synchronized void setCacheFlag(String key, boolean iscached) {
        item(key).cached = iscached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two steps lock separately, so another thread can see the new progress before the new
     * status.
     */
    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The listener is told outside the lock, since it sends broadcasts.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Reading the field once means that a concurrent change to null cannot come between the
        // check and the call.
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the directory, named from the URI's last segment, that no existing file holds.
     */
    public String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. "night song.mp3" becomes "night_song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on until no file of that name exists.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * The other map's entries join this one, replacing those of the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The copy is taken under the other map's lock, which is released before this one is
        // taken, so the two locks are never held together.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll inserts in the other map's least-recent-first order. Merged entries become
            // the most recent here, so this map's own older entries are evicted first.
            items.putAll(entries);
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are written least recently used first, and load puts them in file order, so
            // the order survives a round trip.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("path", item.filePath)
                        .put("cached", item.cached));
            }
        } catch (JSONException e) {
            // JSONException is wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        StorageUtils.writeFile(context, filename, array.toString());
    }

    /**
     * Throws FileNotFoundException when there is no such file, IOException when it can't be read.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Capacity is the default size, not the saved map's. Entries past it are evicted during
        // the loop below and their files deleted, with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(StorageUtils.readFile(context, filename));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // turns that into an IOException.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.filePath = o.getString("path");
                item.cached = o.getBoolean("cached");
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
