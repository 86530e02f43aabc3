/*
 * Playlist holds fields set once at construction. PlaylistStore turns it into a JSON object with a
 * timestamp through StorageUtils and back. PlaylistExpander copies a track list, appends tracks
 * from parallel arrays and builds a new Playlist. Both helpers expose a volatile state that
 * another thread can set to CANCELLED, and they check it between steps without interrupting I/O.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where their files come from. PlaylistStore keeps it in a file in
 * app-private storage, and PlaylistExpander builds a larger one from it.
 */
public class Playlist {

    /**
     * A track, as the expand job's four string arrays give it.
     */
    public static class Track {
        /**
         * Stored under the JSON keys file, title, description and type.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    /**
     * Every caller of the constructor passes a fresh copy, so no other object holds this list.
     */
    public final List<Track> tracks;
    public final String source;
    public final String filesDir;
    public final String playlistId;
    public final String baseDir;

    private Playlist(String id, List<Track> tracks, String source, String filesDir, String playlistId, String baseDir) {
        this.id = id;
        this.tracks = tracks;
        this.source = source;
        this.filesDir = filesDir;
        this.playlistId = playlistId;
        this.baseDir = baseDir;
    }

    /**
     * The playlist of a loaded store; a store that was never loaded gives an empty playlist.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The store's tracks are copied, so later changes to the store's list do not reach this
        // playlist.
        this(store.id, new ArrayList<>(store.tracks), store.source, store.filesDir, store.playlistId, store.baseDir);
    }

    /**
     * Reads and writes a playlist, with the time it was saved, as a JSON object. Setting state to
     * CANCELLED from another thread stops a load.
     */
    public static class PlaylistStore {

        public enum StoreState {
            LOADING, SAVING, DONE, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set on another thread is seen at the loading thread's next
         * check; null until the first load or save.
         */
        public volatile StoreState state;
        /**
         * Milliseconds from System.currentTimeMillis at save, or the value read at load.
         */
        public long timestamp;
        private String id = "";
        private List<Track> tracks = new ArrayList<>();
        private String source = "";
        private String filesDir = "";
        private String playlistId = "";
        private String baseDir = "";

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            // Shares the playlist's list rather than copying it; save only reads it.
            tracks = playlist.tracks;
            source = playlist.source;
            filesDir = playlist.filesDir;
            playlistId = playlist.playlistId;
            baseDir = playlist.baseDir;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read. A cancelled load leaves the store as it was.
         */
        public void load(Context context, String filename) throws IOException {
            // Setting LOADING replaces a CANCELLED set before the call, so a cancel counts only
            // once load has begun.
            state = StoreState.LOADING;
            // A missing file's FileNotFoundException propagates with state left at LOADING.
            String text = StorageUtils.readFile(context, filename);
            // Checked only after the whole file has been read; the read itself is not interrupted.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject o = new JSONObject(text);
                JSONArray array = o.getJSONArray("tracks");
                List<Track> loaded = new ArrayList<>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    loaded.add(new Track(t.getString("file"), t.getString("title"),
                            t.getString("description"), t.getString("type")));
                }
                // Nothing is assigned until every track is parsed, so a cancelled or failed load
                // keeps the old values.
                if (isCancelled()) {
                    return;
                }
                // timestamp is required and read first, so a missing one throws before any field
                // changes; optString gives "" for the other keys when absent.
                timestamp = o.getLong("timestamp");
                id = o.optString("id");
                source = o.optString("source");
                filesDir = o.optString("filesDir");
                playlistId = o.optString("playlistId");
                baseDir = o.optString("baseDir");
                tracks = loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only on success; a cancel returns with state CANCELLED, and a parse error
            // leaves LOADING.
            state = StoreState.DONE;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            // The timestamp is set before writing, so a failed write still leaves the new time
            // here.
            timestamp = System.currentTimeMillis();
            JSONArray array = new JSONArray();
            try {
                for (Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                StorageUtils.writeFile(context, filename, new JSONObject()
                        .put("timestamp", timestamp).put("id", id).put("source", source)
                        .put("filesDir", filesDir).put("playlistId", playlistId)
                        .put("baseDir", baseDir).put("tracks", array).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // DONE only after the write; a failure leaves state at SAVING.
            state = StoreState.DONE;
        }
    }

    /**
     * Builds a new playlist from an existing one's tracks and the tracks it is given. cancel() from
     * another thread stops the adding.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String source;
        public String filesDir;
        public String playlistId;
        public String baseDir;
        private final String id;
        private final List<Track> tracks;

        public PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            // Copied so that adding tracks never changes the source playlist's list.
            this.tracks = new ArrayList<>(tracks);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track per file, in order: the file with the title, description and type at the
         * same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING replaces an earlier CANCELLED, as in the store's load.
            state = ExpanderState.RUNNING;
            // The other arrays must be at least as long as files: with 3 files and 2 titles, index
            // 2 throws after two tracks are added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // A cancel leaves state CANCELLED and keeps the tracks added so far; returning this
            // lets build follow.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // Copies the list, so later addTracks calls do not change a built playlist. Unset
            // source fields stay null, whereas PlaylistStore uses "".
            return new Playlist(id, new ArrayList<>(tracks), source, filesDir, playlistId, baseDir);
        }
    }
}
