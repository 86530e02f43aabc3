/*
 * Keeps the latest playlist in a volatile static field, so a write from any thread is seen on
 * others. A loaded playlist and an expanded one both simply replace it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

/**
 * Stand-in for the app's audio player: nothing here starts a player, so it only keeps the
 * playlist that PlaylistManager hands it after a load or an expand. No playback.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void playlistLoaded(Playlist p) {
        playlist = p;
    }

    static void playlistExpanded(Playlist p) {
        playlist = p;
    }
}
