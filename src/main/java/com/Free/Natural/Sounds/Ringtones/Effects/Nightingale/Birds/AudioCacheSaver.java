/*
 * Runs saves one intent at a time on the IntentService's worker thread, in the foreground. It
 * looks up the in-memory map by file name in AudioCacheService and writes it with
 * AudioCacheMap.save, so the map must be registered under that name before the intent is handled.
 * It also builds the foreground notification that AudioCacheUpdater reuses.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to that file in app-private
 * storage, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * It is started with startForegroundService, which obliges it to call startForeground. Its
     * notification id is not the download notification's, so stopping it leaves that one up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    /**
     * The notification of a cache worker in the foreground, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // "audio_cache" is the channel id. Only a small icon is set, so the notification has no
        // title or text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FILENAME);
        // Null when nothing is registered under the name; the reply is then ERROR and no file is
        // written.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A failed save leaves result at ERROR.
                e.printStackTrace();
            }
        }
        // Receivers tell the outcomes apart by the action's suffix, SAVED or ERROR.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
