/*
 * Robolectric tests drive AudioCacheService through Host against a local HTTP server, then check
 * broadcasts, cache state and files on disk. The server answers any path ending in .html with a
 * small text/html page and every other path with a 40000-byte audio/mpeg body, so downloads either
 * succeed or are refused by content type. Each test starts intents or calls the service, lets Host
 * advance the queued work, and reads results from host.broadcasts and host.last.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import static com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Host.EXTRA;
import static com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Host.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 40000 bytes needs more than two of FileDownloader's 16384-byte reads, so progress is
     * broadcast several times.
     */
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    private String baseUri;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted, so StorageUtils.isStorageAvailable is true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask's work runs at once; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; baseUri reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            // The charset parameter is there so the download has to strip it before matching
            // "text/html".
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the body's, so TOTAL_BYTES is 40000 for audio.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /**
     * An explicit intent for AudioCacheService whose action is PACKAGE plus "AudioCache.action."
     * plus the name.
     */
    private static Intent action(String name) {
        return new Intent(PACKAGE + "AudioCache.action." + name, null,
                org.robolectric.RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /**
     * Collects one URI's STATUS_CHANGE values in the order they were broadcast.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent b : host.broadcasts) {
            if (b.getAction().endsWith("STATUS_CHANGE") && uri.equals(b.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(b.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private String download(String name) {
        String uri = baseUri + name;
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        return uri;
    }

    @Test
    public void downloadFetchesIntoTheCacheThenSavesTheCurrentCacheFile() throws Exception {
        // The cache file is switched and its loading finished before the download, so the save
        // later targets download.cache.
        service.switchCache("download.cache", false);
        host.run();
        String uri = baseUri + "night song.mp3";
        // Started and stepped rather than run, so the notification is checked while the download
        // is under way.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.step();
        assertEquals(host.app.getString(R.string.status_downloading), shadowOf(service)
                .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        host.run();

        // Exactly these three, in this order: a repeated or missing status fails the test.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // The partial file is gone because it was renamed to the final path.
        assertFalse(new File(service.getPartialPath(uri)).exists());
        assertEquals(path, host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("download.cache", host.last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The saved file, not just memory, marks the URI cached.
        assertTrue(AudioCacheMap.load(host.app, "download.cache").isCached(uri));

        // A second request for a cached URI answers ALREADY_IN_CACHE with the existing path and
        // does not download again.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        // The answer from the cache must not hold the service in the foreground or stop the saves.
        host.broadcasts.clear();
        // Broadcasts were cleared, so host.last finds only this download's SAVED.
        String second = download("second.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("download.cache", host.last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(host.app, "download.cache").isCached(second));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() {
        String uri = download("delete.mp3");
        String path = service.getFilePath(uri);

        // DELETE removes the file, clears the flag and replies with FROM_URI.
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(uri, host.last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void saveCacheWritesTheMapToAppStorage() throws Exception {
        String uri = download("save.mp3");

        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));

        assertEquals("saved.cache", host.last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "saved.cache");
        assertEquals(service.getFilePath(uri), saved.getFilePath(uri));
        assertTrue(saved.isCached(uri));

        host.broadcasts.clear();
        // Nothing changed since the last save, so ONLY_IF_CHANGED sends no SAVED broadcast.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(host.last("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void switchCacheLoadsTheFileAndKeepsWhatWasInMemory() throws Exception {
        // Capacity 10 is enough that the single entry is never evicted.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setFilePath("stored-uri", "/stored/path");
        stored.setCacheFlag("stored-uri", true);
        stored.save(host.app, "switch.cache");

        // With true, entries made in memory before the load finishes, like memory-uri, survive
        // beside those read from the file.
        service.switchCache("switch.cache", true);
        service.setStatus("memory-uri", CacheItem.Status.QUEUED);
        host.run();

        assertEquals("switch.cache", host.last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("stored-uri"));
        assertEquals("/stored/path", service.getFilePath("stored-uri"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("memory-uri").status);

        host.broadcasts.clear();
        // LOAD_CACHE with no FILENAME still answers LOADED.
        host.start(action("LOAD_CACHE"));
        assertNotNull(host.last("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCacheFlag("old-uri", true);
        old.save(host.app, "old.cache");
        service.setStatus("memory-uri", CacheItem.Status.READY);

        // The loader is started directly with MERGE_AND_DELETE. The assertions show that the
        // service merges the entries, deletes the file, stores a "notfound_" preference and
        // registers nothing under that name.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(service.isCached("old-uri"));
        assertTrue(service.isLoaded("memory-uri"));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
        assertNull(AudioCacheService.getCache("old.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        service.switchCache("first.cache", false);
        host.run();
        String uri = baseUri + "other.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), 0);
        // The download is requested while first.cache is current, and the cache is switched before
        // any work runs.
        service.download(uri, false, true, autoplay);
        service.switchCache("second.cache", false);

        host.run();

        // The finished download is recorded in the file that was current at request time, not in
        // the new in-memory cache.
        assertTrue(AudioCacheMap.load(host.app, "first.cache").isCached(uri));
        assertFalse(service.isLoaded(uri));
        assertEquals(uri, host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The autoplay PendingIntent fires once the download is done.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void boundCallersReachTheCacheAndEveryStatusChangeIsBroadcast() {
        // onBind returns a ServiceBinder, and the unchecked cast gives the service as a
        // CacheManager.
        CacheManager cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        cache.setProgressWithStatus("bound-uri", 40, CacheItem.Status.DOWNLOADING);
        // setProgress alone sends no status broadcast, so only two statuses are expected.
        cache.setProgress("bound-uri", 60);
        cache.setStatus("bound-uri", CacheItem.Status.CANCELLED);
        host.run();

        assertEquals(List.of("DOWNLOADING", "CANCELLED"), statuses("bound-uri"));
        assertEquals(60, cache.getItem("bound-uri").progress);
        assertTrue(cache.isLoaded("bound-uri"));
        assertFalse(cache.isCached("bound-uri"));
    }

    @Test
    public void pastItsSizeTheCacheDropsTheOldestEntryAndItsFile() {
        String uri = download("oldest.mp3");
        String path = service.getFilePath(uri);

        // With default size N, oldest.mp3 plus N new keys would make N+1 entries, so exactly the
        // eldest, oldest.mp3, is evicted and key0 stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("key" + i, CacheItem.Status.READY);
        }
        host.run();

        assertFalse(service.isLoaded(uri));
        assertTrue(service.isLoaded("key0"));
        assertFalse(new File(path).exists());
        // The eviction's file delete is reported as a DELETED broadcast carrying the path.
        assertEquals(path, host.last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void failuresEndAsErrors() {
        // The HTML page is refused by content type, so the item ends in ERROR and is not cached.
        String page = download("page.html");
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(host.last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isCached(page));

        // download of an empty URI is refused at once with false.
        assertFalse(service.download(""));

        host.broadcasts.clear();
        // A missing cache file answers ERROR with an empty FILE extra, and no LOADED.
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertEquals("", host.last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(host.last("LOADED"));
    }
}
