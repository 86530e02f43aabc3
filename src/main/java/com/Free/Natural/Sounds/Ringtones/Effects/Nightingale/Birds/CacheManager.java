/*
 * Lists the operations a bound caller uses: queries by key, the final and partial download paths,
 * and setters for progress, status and the cached flag. StatusListener is the callback
 * AudioCacheMap calls after each status write.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

/**
 * What a bound caller can ask of the audio cache. AudioCacheService implements it and hands
 * itself out through a ServiceBinder.
 */
public interface CacheManager {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getCacheDirectory();

    CacheItem getItem(String key);

    String getPartialPath(String key);

    boolean isLoaded(String key);

    void setProgress(String key, int progress);

    void setProgressWithStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setCacheFlag(String key, boolean iscached);

    boolean isCached(String key);

    String getFilePath(String key);
}
