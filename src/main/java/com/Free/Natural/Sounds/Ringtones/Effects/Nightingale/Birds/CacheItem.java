/*
 * A mutable record with public fields and no locking of its own; AudioCacheMap writes them under
 * its lock. A new item is READY, with progress 0, an empty path and cached false.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

/**
 * One cached URI: its status, its download progress, the path of its file and whether that file
 * holds the whole download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public int progress;
    public String filePath = "";
    public boolean cached;

    /**
     * A new item that belongs to no cache, for callers that find no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
