/*
 * Checks PlaylistManager's load, expand, save and cancel through Host, asserting on the current
 * playlist, the status that readStatus reports, the recorded broadcasts and the files written. The
 * current playlist is static and is reset before each test, and every test closes its Host
 * afterwards. Helpers build load, save and expand intents, playlists of named files, and raw files
 * for bad-input cases.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike Host.EXTRA, this prefix includes PlaylistManager, matching the FILENAME and STATUS
     * extras PlaylistManager reads and sends.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // The current playlist is static and would otherwise carry over from the previous test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        return new Intent(PlaylistManager.ACTION_EXPAND, null, host.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Passes the same file names as files, titles, descriptions and track types. With no names
     * given, the playlist is empty.
     */
    private static Playlist playlist(String id, String... files) {
        return new Playlist.PlaylistExpander(id, Collections.<Playlist.Track>emptyList())
                .addTracks(files, files, files, files).build();
    }

    /**
     * Writes exact bytes into the app's private files, which lets tests feed the load step files
     * that the save step would never produce.
     */
    private void write(String filename, String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Throws if no PLAYLIST_NOT_LOADED broadcast was recorded, so callers rely on a failed load
     * having sent one.
     */
    private String notLoadedStatus() {
        return host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadMakesTheStoredPlaylistCurrent() throws Exception {
        new Playlist.PlaylistStore(playlist("stored", "a.mp3", "b.mp3")).save(host.app, "load.json");

        host.start(PlaylistManager.newLoadIntent(host.app, "load.json"));

        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertEquals("stored", host.last("PLAYLIST_LOADED").getStringExtra(PlaylistManager.PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("b.mp3", current.tracks.get(1).file);
        // Loading must hand the very same instance to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void expandAddsTheResourceTracksAndSavesWhenAsked() throws Exception {
        // Starts from one track; expanding with the resource arrays is expected to bring the total
        // to 3. The first resource track lands at index 1, which is why its title is checked
        // there.
        PlaylistManager.setCurrentPlaylist(playlist("grown", "first.mp3"));

        host.start(expand().putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA + "FILENAME", "grown.json"));

        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, current.tracks.size());
        assertEquals("Nightingale song", current.tracks.get(1).title);
        assertSame(current, AudioService.playlist);
        assertEquals("grown", host.last("PLAYLIST_EXPANDED").getStringExtra(PlaylistManager.PLAYLIST_ID));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(host.app, "grown.json");
        // Re-reading the saved file proves the save captured the expanded list, not the one-track
        // playlist it started from.
        assertEquals(3, new Playlist(saved, host.app).tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("saved", "a.mp3"));

        host.start(intent(PlaylistManager.ACTION_SAVE, "saved.json"));

        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));
        assertEquals("saved.json", host.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(host.app, "saved.json");
        assertEquals("a.mp3", new Playlist(saved, host.app).tracks.get(0).file);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistStore(playlist("p", "a.mp3")).save(host.app, "cancel.json");
        PlaylistManager.setCurrentPlaylist(playlist("p"));
        // The service is built directly rather than through Host, so the cancel can be in force
        // before either piece of work runs.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();

        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, host.app, PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expand());
        // Both calls run on the test thread, while the cancel is already set. The test expects
        // neither to finish: no LOADED or EXPANDED broadcast, and the empty playlist is left
        // unchanged.
        manager.onHandleIntent(PlaylistManager.newLoadIntent(host.app, "cancel.json"));
        // Only delivers the broadcasts queued by the direct calls; no started services are
        // pending.
        host.run();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(host.app));
        List<String> errors = new ArrayList<>();
        for (Intent b : host.broadcasts) {
            errors.add(b.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals("CANCELLED_EXPANDING", errors.get(0));
        // The first broadcast comes from the cancelled expand and the last from the cancelled
        // load, which shows the order in which they ran.
        assertEquals("CANCELLED_LOADING", errors.get(errors.size() - 1));
        assertNull(host.last("PLAYLIST_LOADED"));
        assertNull(host.last("PLAYLIST_EXPANDED"));
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void statusQueriesFollowEachStep() {
        PlaylistManager.setCurrentPlaylist(playlist("p"));
        final List<String> seen = new ArrayList<>();
        // Each write to PlaylistManager's preferences records the status and three flags as they
        // stand at that moment, giving a trace of each state change.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(
                PlaylistManager.readStatus(host.app) + " " + PlaylistManager.isExpanding(host.app) + " "
                        + PlaylistManager.isLoadingOrExpanding(host.app) + " " + PlaylistManager.isSavingOrExpanding(host.app));
        host.app.getSharedPreferences("com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Audioplayer_1600128400_29b6f2c0e2.PlaylistManager",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);

        host.start(expand().putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA + "FILENAME", "status.json"));
        host.start(PlaylistManager.newLoadIntent(host.app, "status.json"));

        // Expand then save, then load: the expanding flag is true only while EXPANDING,
        // saving-or-expanding also holds during SAVING, and loading-or-expanding also holds during
        // LOADING.
        assertEquals(List.of("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
                "SAVED false false false", "LOADING false true false", "FRESH false false false"), seen);
    }

    @Test
    public void loadFailuresLeaveThePlaylistUnloaded() throws Exception {
        // Starts after a comma, so each file below supplies its own opening brace and timestamp.
        String fields = "\"id\":\"old\",\"source\":\"\",\"filesDir\":\"\",\"playlistId\":\"\",\"baseDir\":\"\",\"tracks\":[]}";
        write("stale.json", "{\"timestamp\":1," + fields);
        // A timestamp ahead of the current time is rejected as STALE, just like the timestamp of
        // 1.
        write("future.json", "{\"timestamp\":" + (System.currentTimeMillis() + 86400000L * 365) + "," + fields);
        write("broken.json", "not a playlist");

        host.start(intent(PlaylistManager.ACTION_LOAD, "stale.json"));
        assertEquals("STALE", notLoadedStatus());
        host.start(intent(PlaylistManager.ACTION_LOAD, "future.json"));
        assertEquals("STALE", notLoadedStatus());
        host.start(intent(PlaylistManager.ACTION_LOAD, "missing.json"));
        assertEquals("NOT_FOUND", notLoadedStatus());
        host.start(intent(PlaylistManager.ACTION_LOAD, "broken.json"));
        assertEquals("ERROR_LOADING", notLoadedStatus());
        assertNull(host.last("PLAYLIST_LOADED"));
        // Still null from setUp, since none of the four failed loads set a playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveAndExpandWithNoCurrentPlaylistEndAsErrors() {
        host.start(intent(PlaylistManager.ACTION_SAVE, "none.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(host.app));
        // A failed save must not leave a file behind.
        assertFalse(host.app.getFileStreamPath("none.json").exists());

        host.start(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(host.app));
        // The suffix includes PlaylistManager, so an ERROR broadcast from the audio cache would
        // not match.
        assertNotNull(host.last("PlaylistManager.broadcast.ERROR"));
        assertNull(host.last("PLAYLIST_EXPANDED"));
    }
}
