/*
 * Records one finished download in a given cache file on the IntentService's worker thread, in the
 * foreground. It prefers the map registered in AudioCacheService under that name, so memory and
 * file stay in step, and loads the file only when none is registered. It sets path, flag and
 * status in that order and then saves. The reply carries every extra of the request, so a receiver
 * can match it to its request.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the current one: in the cache file
 * AUDIO_CACHE_FILENAME it marks KEY cached at PATH and DOWNLOADED, saves that file, and replies
 * SAVED or ERROR with all its extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * It is started with startForegroundService, which obliges it to call startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is ignored and gets no reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file throws FileNotFoundException, which ends as ERROR; no new file is
                // created. A map loaded here is dropped after the save.
                cache = AudioCacheMap.load(this, filename);
            }
            // Path and flag are set before setStatus, because setStatus may tell a listener, which
            // then finds the entry complete.
            cache.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setCacheFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all the request's extras, including FILENAME, KEY and PATH, into the
        // reply.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
