/*
 * Holds a playlist's descriptive fields, its AudioItem tracks and a current index, and moves that
 * index for previous and next according to the repeat mode. PlaylistFile stores a playlist as one
 * JSON object with its save time and reads it back. It tracks progress in a volatile state that
 * another thread can set to CANCELLED. PlaylistBuilder assembles a playlist from parallel resource
 * arrays and can also be cancelled. The copying constructor takes the playlist a PlaylistFile has
 * loaded, so load has to finish first.
 */
package com.calrovio.narutokonohafreeringtone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The tracks of a screen with the current track and how playback moves through them. */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        MANUAL
    }

    /** MANUAL is a prev / next request, TRACK_END the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_END
    }

    public String id;
    public String name;
    public int version;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public String category;
    public String language;
    public String title;
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public String description;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public String activityClassName;
    public int playbackPosition;
    /**
     * -1 means no current track. From there moveToNext goes to index 0, so the first next starts
     * the list.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that the file read. */
    public Playlist(PlaylistFile file, Context context) {
        // Copies the loaded fields but shares the same items list. currentIndex is not taken, so
        // the new playlist starts at -1.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        version = loaded.version;
        source = loaded.source;
        category = loaded.category;
        language = loaded.language;
        title = loaded.title;
        folder = loaded.folder;
        order = loaded.order;
        description = loaded.description;
        repeatMode = loaded.repeatMode;
        items = loaded.items;
        activityClassName = loaded.activityClassName;
    }

    /**
     * A playlist is expanded and saved by the playlist manager when some of its tracks are not
     * bundled, since those can change; bundled tracks are read straight from the assets.
     */
    public static boolean isExpandable(Context context) {
        // Returns true at the first type name that is not ASSET. Types {ASSET, FILE} give true;
        // all ASSET, or an empty array, give false.
        for (String type : context.getResources().getStringArray(R.array.Audio409611_track_types)) {
            if (!AudioItem.Type.ASSET.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null items list counts as empty, so every index check fails instead of touching the
        // list.
        return items != null ? items.size() : 0;
    }

    /** Playlists are the same when their ids match, whatever their tracks or state. */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both have a null id also count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, because it is not a valid index.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track that plays next and says whether there is one. At a track's end
     * ONE_TRACK stays on it; past the last track ALL_TRACKS wraps to the first and the other
     * modes stop.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds only at TRACK_END; a MANUAL next still advances. It also needs a valid
        // current track, so from -1 playback falls through to index 0.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With size 3 and index 2, next is 3: ALL_TRACKS wraps to 0, and any other mode returns
        // false with the index left at 2.
        int next = currentIndex + 1;
        if (next >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before; before the first only ALL_TRACKS wraps to the last. */
    public boolean moveToPrevious() {
        // With ALL_TRACKS and size 3, index 0 becomes 2. Index -1 gives -2, which also wraps to
        // the last track. ONE_TRACK has no effect on previous.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return false;
            }
            previous = size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /** Reads and writes a playlist as JSON in the app's files, with the time it was saved. */
    public static class PlaylistFile {
        public enum State {
            PENDING,
            RUNNING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * The field is volatile so that a CANCELLED written on another thread is seen by the read
         * loops in load.
         */
        volatile State state = State.PENDING;
        long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            // A file cancelled before loading is left untouched: no playlist is set and no
            // exception is thrown.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // save's put of a null value removes the key, so optString with a null default
                // reads such fields back as null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.version = json.optInt("version");
                // source, order, repeatMode, items, each track's type and timestamp are required.
                // A missing key throws JSONException and an unknown enum name throws
                // IllegalArgumentException; both end as FAILED with an IOException.
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.category = json.optString("category", null);
                loaded.language = json.optString("language", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.order = PlaylistOrder.valueOf(json.getString("order"));
                loaded.description = json.optString("description", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.activityClassName = json.optString("activityClassName", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // This is the time the file was saved, written by save, not a field of the
                // playlist.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // Only RUNNING becomes COMPLETED, so a cancel during loading stays CANCELLED even
                // though playlist has been set to what was read.
                if (state == State.RUNNING) {
                    state = State.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void save(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The save time is written first so load can read it back into the timestamp
                // field.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("version", playlist.version);
                json.put("source", playlist.source.name());
                json.put("category", playlist.category);
                json.put("language", playlist.language);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("order", playlist.order.name());
                json.put("description", playlist.description);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("activityClassName", playlist.activityClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Null fields of a track are left out of its object and read back as null.
                    tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("uri", item.uri).put("description", item.description)
                            .put("type", item.type.name()));
                }
                json.put("items", tracks);
                // Writes a single UTF-8 JSON object with no length prefix, and load parses the
                // whole file as that object.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from the resource arrays of track files, titles, descriptions and types. */
    public static class PlaylistBuilder {
        /** Where tracks with no type of their own are: bundled in the assets, or at their uri. */
        public enum FileLocation {
            ASSETS,
            URI
        }

        public enum LoadType {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED
        }

        String id;
        String name;
        int version;
        PlaylistSource source = PlaylistSource.MANUAL;
        String category;
        String language;
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        /**
         * With the default URI, tracks without a type become FILE; ASSETS makes them ASSET.
         */
        FileLocation fileLocation = FileLocation.URI;
        /**
         * The field is volatile so that cancel from another thread stops the addTracks loop and is
         * seen by build.
         */
        volatile LoadType loadType = LoadType.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // setTracks replaces the tracks, while addTracks appends to them.
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /** Titles, descriptions and types line up with the files; a missing one counts as "". */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            loadType = LoadType.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With files {a, b}, titles {x} and types {}, b gets the title "" and a type from
                // fileLocation. A non-empty type must be an AudioItem.Type name, or valueOf throws
                // IllegalArgumentException.
                String type = i < types.length ? types[i] : "";
                AudioItem.Type itemType = type.length() > 0 ? AudioItem.Type.valueOf(type)
                        : fileLocation == FileLocation.ASSETS ? AudioItem.Type.ASSET : AudioItem.Type.FILE;
                items.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "", itemType));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.version = version;
            playlist.source = source;
            playlist.category = category;
            playlist.language = language;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = className;
            // A copy, so later setTracks or addTracks calls don't change a playlist already built.
            // The title, folder and description of the built playlist stay null.
            playlist.items = new ArrayList<>(items);
            // A cancelled builder still returns a playlist but keeps CANCELLED.
            if (!isCancelled()) {
                loadType = LoadType.COMPLETED;
            }
            return playlist;
        }

        public void cancel() {
            loadType = LoadType.CANCELLED;
        }

        public boolean isCancelled() {
            return loadType == LoadType.CANCELLED;
        }
    }
}
