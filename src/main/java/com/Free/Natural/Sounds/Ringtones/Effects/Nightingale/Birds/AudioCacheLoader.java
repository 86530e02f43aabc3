/*
 * Reads a saved cache file on the IntentService's worker thread and registers the result with
 * AudioCacheService. It then sends a local broadcast whose action name ends in the outcome. The
 * extra keys are full strings that match AudioCacheSaver's, so a receiver reads FILENAME the same
 * way from both workers.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService and replies
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FILENAME);
        String result;
        try {
            // If load throws, putCache is never reached, so the service keeps whatever cache it
            // held under that name.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is part of the action, e.g. the ".broadcast." prefix followed by LOADED, so
        // receivers filter by action rather than by an extra.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        // The request's flag is passed back unchanged; a request without it replies false.
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
