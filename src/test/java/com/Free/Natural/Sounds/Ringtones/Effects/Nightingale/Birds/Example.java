/*
 * Downloads the track at the url property and runs a playlist expand, save and reload from start
 * to finish, with no activity. It does this by handing each request intent to Host, which runs the
 * service it names along with any services those start. Order matters: the download runs first,
 * and a current playlist is set before the expand intent. The load then reads the file that the
 * expand step saved under the same name. Every broadcast Host recorded is printed at the end, in
 * arrival order, with its extras.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import static com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Host.EXTRA;
import static com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.Host.PACKAGE;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start. The app has no activity: Android starts its services when a caller sends them
 * intents, and here Robolectric is that host, with Host doing its part. This downloads -Durl into
 * the audio cache, expands an empty playlist with the app's tracks, saves it as -Dplaylist, loads
 * it again, and prints every broadcast that comes back. Run it with
 * mvn -B -q test -Dtest=Example -Durl=http://127.0.0.1:8000/song.mp3 -Dplaylist=playlist.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Storage is marked as mounted before any service runs, so the cache download sees
        // external storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = new Host();
        // Without -Dplaylist, the save and the later load both use playlist.json, so the two steps
        // always agree on the file.
        String playlist = System.getProperty("playlist", "playlist.json");

        // Without -Durl, the FROM_URI extra is an empty string rather than missing.
        host.start(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", System.getProperty("url", "")));
        // Expand adds to the current playlist, and with none set it ends in ERROR_EXPANDING, so an
        // empty one is made current first.
        PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistStore(), host.app));
        host.start(new Intent(PlaylistManager.ACTION_EXPAND, null, host.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", playlist));
        // Loading the file just saved turns the expanded playlist into the one the app reads back.
        host.start(PlaylistManager.newLoadIntent(host.app, playlist));

        // Each broadcast prints as its action, followed by one indented key = value line per
        // extra.
        for (Intent broadcast : host.broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            for (String key : extras.keySet()) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
        }
        // Unregisters the receiver and destroys the plain services that Host kept alive.
        host.close();
    }
}
