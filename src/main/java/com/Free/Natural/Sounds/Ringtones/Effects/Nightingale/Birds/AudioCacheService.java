/*
 * Keeps a map of cached audio files for one named cache file, starts downloads into it, and
 * persists or restores that map through separate saver, loader and updater services. Requests
 * arrive as intents in onStartCommand or through the binder. Results come back as local broadcasts
 * to four inner receivers, which update the active map, the set of pending URIs and the download
 * counter, then re-broadcast AudioCache events. A static registry keyed by file name shares map
 * instances with those services. While any download is active the service stays in the foreground,
 * and once the counter reaches zero it saves the map if it changed since the last confirmed save.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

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
 * Implements CacheManager by passing each item call to the active map. When the map is null, which
 * happens after onDestroy, it returns a neutral value instead: "", false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Name of the private SharedPreferences file that markNotFound writes to.
     */
    private static final String pref_name = "AudioCacheService";

    /**
     * Name of the file that backs the active map, "" until one is chosen. download stamps this
     * name on every request, so the receivers can tell whether a result belongs to the map that is
     * active now.
     */
    String currentFileName = "";

    /**
     * Name passed to the most recent loader start. startLoad skips a repeat request for the same
     * name. It is cleared on LOADED for the current file, on CANCELLED, and on a non-merge error.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaver refuses a second save of the same name. The saver
     * receiver acts only on results whose name matches this field, then clears it.
     */
    private String savingFileName;
    /**
     * A file name whose load waits for the current save to report back. Any saver outcome starts
     * it and clears it, and startLoad clears it when that name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * URIs whose download has been started and has not yet finished. The set is created lazily and
     * set back to null once it empties, so every reader must handle null, as isDownloading does.
     */
    private Set<String> pendingDownloads;
    /**
     * Rises by one each time a download enters the foreground and falls by one on each terminal
     * event for a tracked download. It is clamped at zero, and reaching zero triggers a save and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Timestamp of the last status change or merge. The map counts as unsaved while this is later
     * than lastSaveTime: for example, a change at 1500 after a save at 1200 means dirty.
     */
    private long lastChangeTime;
    /**
     * Time the saver last confirmed a save of savingFileName. It is stamped when the confirmation
     * arrives, not when the save started.
     */
    private long lastSaveTime;

    /**
     * Assigned in onCreate. Every broadcast method and the status listener depend on it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while it is registered. onCreate registers it and onDestroy
     * unregisters it and sets it to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Created once and reused, so download and progress updates rebuild the same notification
     * instead of starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;

    private CacheManager.StatusListener listener;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads and must be matched by exactly one decrement in a
     * receiver. Calling startForeground again with the same id replaces the notification rather
     * than adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide registry from file name to map, shared across service instances. It is created
     * on the first put. ConcurrentHashMap rejects null keys and values, which is why putCache
     * filters out empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    public static void putCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, so no map is ever registered under "".
        if (filename == null || filename.length() <=0) return;

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        // A null map cannot be stored in ConcurrentHashMap, so null here means unregister the
        // name.
        if (cache != null) caches.put(filename, cache);
        else caches.remove(filename);
    }

    /**
     * Records in private preferences that the named cache file was not found, as the boolean
     * "notfound_" plus the name, set to true. apply() writes asynchronously, so the value may not
     * be on disk yet when this returns.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences pref = context.getSharedPreferences(pref_name, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Called by a map after it deletes a stored file. Success is re-broadcast as DELETED; failure
     * becomes an ERROR broadcast whose localized message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Instance fields initialize in the order they are written, so deleteListener above is already
     * set when this map is built. Its status listener is attached later, in onCreate, so status
     * changes made before then are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Bridges a map's status changes to the app: each change marks the map dirty, sends
     * STATUS_CHANGE with the status name and key, and then notifies listener if one is set.
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {

            // This stamp is what lets saveIfChanged and the ONLY_IF_CHANGED save path detect
            // unsaved work.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.STATUS", status.name());
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (listener != null) listener.onStatusChanged(key, status);

        }
    };

    /**
     * Saves the active map under currentFileName only when it is dirty. With currentFileName still
     * "", startSaver returns without doing anything.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name is unknown.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null);
    }

    /**
     * A strict comparison: a change and a save confirmed in the same millisecond count as saved.
     */
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Starts AudioCacheSaver for one name. A request for the name already being saved is dropped.
     * A different name replaces savingFileName, so a later result for the earlier name no longer
     * matches and the saver receiver ignores it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) return;

        if(filename.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map object itself is handed over through the
        // static registry, and it must be registered before the service starts.
        putCache(filename, cache);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME", filename);
        savingFileName = filename;

        // startForegroundService lets the saver start from the background on Android O and later;
        // the started service must then call startForeground within the platform's time limit.
        ContextCompat.startForegroundService(this, intent);

    }

    /**
     * Starts AudioCacheLoader for a name, unless that name is already loading. It uses a plain
     * startService, unlike the saver.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) return;

        if(filename.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME", filename);
        loadingFileName = filename;

        startService(intent);
        // Clears a matching queued name so the saver receiver does not start the same load a
        // second time.
        if (filename.equals(queuedFileName)) queuedFileName = "";
    }

    /**
     * Builds the download notification on first use, on the "audio_cache" channel that onCreate
     * creates on Android O and later. Ongoing plus alert-once lets the frequent progress updates
     * change the notification without alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;

            notificationBuilder = builder;
        }

        return notificationBuilder;
    }

    /**
     * Creates the set lazily. ArraySet ignores duplicates, so the second add that comes from the
     * DOWNLOADING broadcast is harmless.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Makes the map for filename the active one. If the registry has no map for that name, a fresh
     * empty map is registered and a load is started for it. If it does have one, that map adopts
     * this service's listeners and, when merge is true, absorbs the entries of the map being
     * replaced. For example, after switching to an unregistered "b", downloads land in the empty
     * placeholder; when LOADED for "b" arrives and the registry then holds a different map for
     * "b", the placeholder's entries are merged into it.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap othercache = getCache(filename);
        if (othercache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // Only the status listener is wired here, because the constructor above already
            // received deleteListener.
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoad(filename);
        } else {
            othercache.deleteListener = deleteListener;
            othercache.statusListener = statusListener;
            // Skips merging when the map would be merged into itself, and when there is no
            // previous map.
            if (merge && cache != null && othercache != cache) {
                othercache.mergeFrom(cache);
            }
            cache = othercache;
        }
        // Set last, so the downloads started after the switch carry the new name.
        currentFileName = filename;
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file still on disk, or
     * has just been queued. Returns false when there is no map, the URI is null or empty, or
     * storage is unavailable. Only the queued case starts the foreground notification and raises
     * activeDownloads.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayintent) {
        // A repeat request for an active download returns before any status is touched, so no
        // second download is started and the counter is not raised twice.
        if (isDownloading(uri)) return true;

        if (cache != null && uri != null && uri.length() > 0) {
            // The cached flag alone is not enough: if the recorded file is missing, the code falls
            // through and downloads it again.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    // Setting READY fires the status listener, which marks the map dirty, before
                    // ALREADY_IN_CACHE is broadcast.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            if (StorageUtils.isStorageAvailable()) {
                // QUEUED goes through the status listener, so the map counts as changed from this
                // point.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored; a directory that already exists is fine.
                new File(cache.getDirectory()).mkdirs();
                // The generated path is stored in the map before the intent is built, because the
                // TO_PATH extra reads it back from there.
                String path = cache.generateFilePath(uri);
                cache.setFilePath(uri, path);

                Intent downloadintent = new Intent(this, FileDownloader.class);
                downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI", uri);
                downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH", cache.getFilePath(uri));
                downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.ACCEPT_HEADER", "audio/*");
                downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY", autoplay);
                // Stamps the active file name on the request, so later broadcasts can be matched
                // against currentFileName even if the active map has been switched since.
                downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayintent != null) {
                    downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY_INTENT", autoplayintent);
                }
                downloadintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadintent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The foreground starts and the counter rises before the downloader is started, so
                // a quick terminal broadcast always finds a count to decrement.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadintent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the full form with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the map, the URI and storage are all present and the URI is marked cached,
     * whatever the path turns out to be. An existing file is deleted asynchronously by
     * FileDeleteTask, and DELETED or ERROR is broadcast later. A missing file is only unmarked in
     * the map, and nothing is broadcast.
     */
    public final boolean delete(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable() && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // This reads the cache field at the time the callback runs, so it
                                // updates whichever map is active then, not necessarily the one
                                // that was checked above.
                                cache.setCacheFlag(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    // The file is already gone, so only the map state is brought in line: the
                    // cached flag is cleared and the status returns to READY.
                    cache.setCacheFlag(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed, and under the given name
     * rather than currentFileName.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Each CacheManager method from here down forwards to the active map and falls back to a
     * neutral result while the map is null.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getPartialPath(String key) {
        return cache != null ? cache.getPartialPath(key) : "";
    }

    @Override
    public final boolean isLoaded(String key) {
        return cache != null ? cache.isLoaded(key) : false;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressWithStatus(key, progress, status);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setCacheFlag(String key, boolean iscached) {
        if (cache != null)
            cache.setCacheFlag(key, iscached);
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    /**
     * The FILENAME extra carries a cache file name, not a download URI.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME", key);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR that carries an empty FILE extra and no message, so listeners cannot tell
     * which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as above, but naming the key and carrying a message for display.
     */
    final void broadcastErrorFor(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe, because the set is null whenever nothing is pending.
     */
    final boolean isDownloading(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /************************************************************************************************
    //
    // Binder stuff
    //
    ***********************************************************************************************/

    @Override
    public IBinder onBind(Intent intent) {
        // Hands each binding client a fresh binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel, the active map's listener and
        // the four receivers, in that order, so everything the listener and receivers need exists
        // before they can fire.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the channel id given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            name, NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, and no badge, lights or vibration keep
            // the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY map, is replaced by a fresh one, so this service
        // never attaches its listener to the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each null check makes registration happen only once per service instance; onDestroy sets
        // the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new saver receiver starts with no save recorded as in flight.
                savingFileName = "";
            }

        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no load is recorded as in flight.
                loadingFileName = "";
            }

        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are assumed to be non-null. START_NOT_STICKY below keeps the
        // system from restarting this service with a null intent.
        final String action = intent.getAction();
        // START only brings the service up; onCreate has already done the setup.
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.action.START")) {
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

            // With no name given, the save falls back to the active file. If both are empty,
            // startSaver returns without saving.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // lastChangeTime is later than lastSaveTime.
            boolean onlyifchanged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.ONLY_IF_CHANGED", false);
            if (!onlyifchanged || isCacheChanged()) {
                saveCache(filename);
            }

        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

            // Uses the same fallback to the active file as SAVE_CACHE.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            startLoad(filename);
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY", false);
            PendingIntent autoplayintent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY_INTENT");

            // The boolean result is not reported back to the caller of this intent; outcomes reach
            // clients only through the broadcasts.
            download(uri, overwrite, autoplay, autoplayintent);

        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI");

            delete(uri);
        }
        // The service is not restarted after being killed; clients must send their commands again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, for clients that
        // bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered before cache is nulled, so no receiver can read a null
        // map. This also means the save started below finishes without this instance seeing its
        // result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in the static registry, so the map survives in the registry
        // after this service drops its own reference.
        saveIfChanged();

        if (cache != null) {
            // Detaches the callbacks, so a map that stays in the static registry no longer calls
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Handles the saver's outcomes, but only for the name recorded in savingFileName. Every
     * outcome clears that name and then starts any queued load, so a queued load always waits
     * until the save reports back.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    // Stamped when the confirmation arrives, so the map reads as clean until the
                    // next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME", key);

                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // The queued load starts only after savingFileName is cleared.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }

            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A plain LOADED for the active file makes the loaded map active. A
     * merge-and-delete LOADED for another name folds that file into the active cache and removes
     * the file from storage. Merge-mode failures are recorded quietly, or not at all.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

                if (key != null && key.length() > 0) {

                    //merge and delete?
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.MERGE_AND_DELETE", false);
                    // Merge mode: the map loaded under key absorbs the active map's entries and
                    // takes its place under currentFileName, and the key's own file and registry
                    // entry are then removed.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        AudioCacheMap othercache = getCache(key);

                        // Merging a file into itself is skipped, and in that case nothing is
                        // broadcast.
                        if (!key.equals(currentFileName)) {
                            if (othercache != null) {

                                // merge
                                othercache.deleteListener = deleteListener;
                                othercache.statusListener = statusListener;

                                if (othercache != cache && cache != null)
                                    othercache.mergeFrom(cache);
                                cache = othercache;
                                // The merged map is re-registered under the active name, while its
                                // old name is removed from the registry below.
                                putCache(currentFileName, cache);

                                // delete from storage
                                File file = getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Also records the file as not found, so the preferences reflect
                                // that it no longer exists.
                                markNotFound(AudioCacheService.this, key);

                                // remove from caches
                                if (caches != null) {
                                    caches.remove(key);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the map dirty, so the next save writes the merged contents
                            // under the active name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);

                        }

                    }
                    else if (key.equals(currentFileName)) {
                        // merge is true, so downloads recorded in the placeholder map while
                        // loading are merged into the loaded map rather than lost.
                        switchCache(key, true);
                        if (key.equals(queuedFileName)) queuedFileName = "";
                        // The switch marks the map dirty, so the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded; no error is broadcast and
                // loadingFileName is left unchanged.
                if (mergeAndDelete) {
                    //mark as not found
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.MERGE_AND_DELETE", false);

                // Merge-mode errors are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts. A broadcast counts as current when its stamped cache file
     * name equals currentFileName. Other broadcasts still update the active map when it already
     * holds the URI. Completed downloads for other cache files are handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUDIO_CACHE_FILENAME");
            boolean currentfile = filename != null && filename.equals(currentFileName);
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI");
                // cache is non-null here, because onDestroy unregisters this receiver before
                // clearing it.
                if (uri != null && uri.length() > 0 && (currentfile || cache.isLoaded(uri))) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH");

                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Adds the URI again so downloads seen only through this broadcast are tracked
                    // too; the set ignores duplicates.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            // A plain if rather than else-if; an action matches only one string, so the effect is
            // the same as a chain.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (currentfile || cache.isLoaded(uri)) {

                        String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH");

                        cache.setCacheFlag(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayintent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY_INTENT");

                            if (autoplayintent != null) {
                                try {
                                    autoplayintent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed, because removing it would make
                        // isDownloading return false.
                        boolean decrement = (currentfile || isDownloading(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            // The set goes back to null when it empties, keeping the invariant
                            // that isDownloading relies on.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        if (decrement) {
                            activeDownloads--;
                            // The clamp keeps the counter at zero or above, for example when a
                            // duplicate terminal broadcast arrives for the same download.
                            if (activeDownloads <=0) {
                                activeDownloads = 0;
                                // The map is saved before the service leaves the foreground;
                                // stopForeground(true) also removes the notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the block above has already updated the active map. A
                    // URI that is pending but not current is not decremented here; the updater's
                    // SAVED broadcast does that.
                    if (!currentfile) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterintent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every original extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // and then sets the file name, key and path explicitly.
                            updaterintent.putExtras(intent.getExtras());
                            updaterintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.KEY", uri);
                            updaterintent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterintent);

                        }
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentfile || cache.isLoaded(uri))) {

                    long progress = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TOTAL_BYTES", 0L);

                    String title = "";
                    // Shows only the last path segment: "/a/b/song.mp3" becomes "song.mp3". It
                    // falls back to a backslash separator, and a path with neither separator is
                    // shown whole.
                    String topath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.TO_PATH");
                    if (topath != null) {
                        title = topath;
                        //extract filename

                        int separator = title.lastIndexOf('/');
                        if (separator < 0) separator = title.lastIndexOf('\\');
                        if (separator >= 0) {
                            title = title.substring(separator + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI");
                // Cancellation marks the item CANCELLED, but decrements the counter only for the
                // current file or a pending URI.
                if (uri != null && uri.length() > 0 && (currentfile || cache.isLoaded(uri))) {

                    cache.setStatus(uri, CacheItem.Status.CANCELLED);

                    if (currentfile || isDownloading(uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentfile || cache.isLoaded(uri))) {

                    // Sends the downloader's message when one is present, and the generic ERROR
                    // otherwise.
                    cache.setStatus(uri, CacheItem.Status.ERROR);

                    String error = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorFor(uri, error);
                    }
                    else {
                        broadcastError();
                    }

                    // Same bookkeeping as cancellation: remove from pending, decrement the
                    // counter, and at zero save and leave the foreground.
                    if (currentfile || isDownloading(uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the active one. SAVED always broadcasts DOWNLOADED and fires the autoplay intent when asked.
     * SAVED, CANCELLED and ERROR each release the download count only when the key is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayintent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.AUTOPLAY_INTENT");

                        if (autoplayintent != null) {
                            try {
                                autoplayintent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending key decrements the counter; an unknown key still gets
                    // DOWNLOADED broadcast, but the counter stays as it is.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key , path);

                        activeDownloads--;
                        if (activeDownloads <=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key , path);
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.KEY");
                // Cancellation of a key that is not pending is ignored, and nothing is broadcast.
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.KEY");
                // Updater errors only release the pending key; no ERROR broadcast is sent.
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
