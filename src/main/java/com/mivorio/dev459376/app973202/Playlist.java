/*
 * Models a playlist and its navigation state. A Playlist is made by PlaylistBuilder from parallel
 * string arrays, or restored from a PlaylistStore, which saves it as JSON in the app's private
 * files and loads it back. The store-based constructor copies the loaded list into its own extras
 * map and item list, though the AudioItem objects stay shared. currentIndex starts at -1 and is
 * moved by next and previous according to the shuffle and repeat modes. className and
 * classNameSuffix are recomputed from detailClassName and id whenever a list is built, copied or
 * loaded.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A list of episodes with its current track, repeat and shuffle modes, and the screen that shows
 * one of its episodes (detailClassName).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { MANUAL }

    /** MANUAL for the user's next, AUTOMATIC when a track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    /** The asset folder of bundled episodes. */
    public String folder;
    public String source;
    public SourceType sourceType = SourceType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Map<String, String> extras = new HashMap<>();
    public List<AudioItem> items = new ArrayList<>();
    public String detailClassName;
    /** The detail screen's class, and the part of the id that names the podcast. */
    public String className = "";
    public String classNameSuffix = "";
    /**
     * Neither copied by copyFrom nor saved to JSON, so every built or loaded list starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String rootUri;
    public String defaultImageFileName;
    public String defaultImageExtension;
    public String defaultImagePrefix;

    /**
     * -1 means no track is selected. next and previous move it within range, while setCurrentIndex
     * stores any value without checking.
     */
    private int currentIndex = -1;

    /**
     * Private, so lists come only from the builder, a store or fromJson.
     */
    private Playlist() {
    }

    /**
     * The playlist a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.playlist must already be set, by a successful load or by the store's constructor;
        // the context is not used.
        copyFrom(store.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        folder = other.folder;
        source = other.source;
        sourceType = other.sourceType;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        // A new map and list, so adding or removing entries here leaves the source list unchanged;
        // the AudioItem objects themselves are shared.
        extras = new HashMap<>(other.extras);
        items = new ArrayList<>(other.items);
        detailClassName = other.detailClassName;
        rootUri = other.rootUri;
        defaultImageFileName = other.defaultImageFileName;
        defaultImageExtension = other.defaultImageExtension;
        defaultImagePrefix = other.defaultImagePrefix;
        // playerState is not copied and keeps its default, Stopped.
        currentIndex = other.currentIndex;
        setClassNames();
    }

    private void setClassNames() {
        className = detailClassName != null ? detailClassName : "";
        // The suffix is the id up to its first slash: "news/daily" gives "news". An id with no
        // slash is used whole, and a null id gives "".
        classNameSuffix = id == null ? "" : id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
    }

    /**
     * The app's lists are expanded from their resource arrays by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        // Always true; the context is not used.
        return true;
    }

    /**
     * Nothing is shared between lists, so nothing needs preparing before lists are compared.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // An index out of range gives an empty string.
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate uris the earlier index wins.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * The same list: the same id, whatever its items.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and returns its index. A track that ends is repeated in ONE_TRACK
     * mode; past the last track the list starts again in ALL_TRACKS mode and otherwise ends,
     * giving -1 and keeping the current index.
     */
    public int next(AdvanceType type) {
        // An empty list gives -1 and leaves currentIndex unchanged.
        if (items.isEmpty()) return -1;
        // Repeat-one applies only to an AUTOMATIC advance, so a user's next still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Shuffle picks any index, the current track included. Going in order from -1, the first
        // step lands on 0.
        int index = shuffleMode == ShuffleMode.SHUFFLE ? new Random().nextInt(items.size()) : currentIndex + 1;
        // Only the sequential path can pass the end. With 3 items and currentIndex 2, index 3
        // wraps to 0 in ALL_TRACKS mode and otherwise gives -1.
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track and returns its index; before the first, the list goes to its
     * last track in ALL_TRACKS mode and stays on the first otherwise.
     */
    public int previous() {
        if (items.isEmpty()) return -1;
        int index = currentIndex - 1;
        // From index 0 or -1, ALL_TRACKS goes to the last item, such as 4 for 5 items, and other
        // modes stay at 0. Shuffle mode is not consulted here.
        if (index < 0) index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = index;
        return index;
    }

    /**
     * Makes a playlist from its fields, and from the resource arrays of its episodes.
     */
    public static class PlaylistBuilder {

        /**
         * IDLE until the array-taking build is called, then STARTED, WORKING during create and
         * FINISHED after it. A cancelled create stays WORKING.
         */
        public enum ExpanderState { IDLE, STARTED, WORKING, FINISHED }

        /**
         * Volatile, so another thread can watch progress.
         */
        public volatile ExpanderState state = ExpanderState.IDLE;
        public String id;
        public String name;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;
        public String rootUri;
        public String defaultImageFileName;
        public String defaultImageExtension;
        public String defaultImagePrefix;

        /**
         * Volatile, so a cancel() from another thread is seen by the loop in create().
         */
        private volatile boolean cancelled;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        /**
         * The context is not used; the fields are set directly.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns the builder unchanged, for chaining.
         */
        public PlaylistBuilder withContext(Context context) {
            return this;
        }

        /**
         * Takes the episodes' files, titles, descriptions and types, one per index; create() makes
         * the list.
         */
        public PlaylistBuilder build(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept by reference, not copied, so changes made to them before
            // create() show up in the list.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            state = ExpanderState.STARTED;
            return this;
        }

        /**
         * The list of the builder's fields, with no episodes.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // title starts out equal to name.
            playlist.title = name;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailClassName = detailClassName;
            playlist.rootUri = rootUri;
            playlist.defaultImageFileName = defaultImageFileName;
            playlist.defaultImageExtension = defaultImageExtension;
            playlist.defaultImagePrefix = defaultImagePrefix;
            playlist.setClassNames();
            return playlist;
        }

        /**
         * The list with an episode for each file; null when cancelled.
         */
        public Playlist create() {
            // Calling create without the array-taking build first makes a list with no items, from
            // the empty default arrays.
            state = ExpanderState.WORKING;
            Playlist playlist = build();
            for (int i = 0; i < files.length; i++) {
                // Cancellation is checked before each item, so a cancelled builder returns null
                // even with only the last item left, and the items already added are dropped with
                // the list.
                if (cancelled) return null;
                AudioItem item = new AudioItem();
                item.uri = files[i];
                // files sets the item count, and a shorter titles or descriptions array gives ""
                // for the missing entries: 3 files and 2 titles leave item 2 untitled.
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                // A type must be the exact name of an AudioItem.Type constant, or valueOf throws
                // IllegalArgumentException. An item with no type keeps AudioItem's default.
                if (i < types.length) item.type = AudioItem.Type.valueOf(types[i]);
                playlist.items.add(item);
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON to a file of the app's private files, and loads it back with the
     * time it was saved.
     */
    public static class PlaylistStore {

        public enum StoreState { IDLE, LOADING, LOADED, SAVING, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread during a load is seen by load's check.
         */
        public volatile StoreState state = StoreState.IDLE;
        public long timestamp;
        /**
         * Package-private; set by the constructor or by a successful load.
         */
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True only during a load or a save; a cancelled store counts as not busy.
         */
        public boolean isBusy() {
            return state == StoreState.LOADING || state == StoreState.SAVING;
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            try {
                // The save time is kept both in this field and in the JSON, and load reads it back
                // from the file.
                timestamp = System.currentTimeMillis();
                byte[] json = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                // Writes to filename.part first and then renames it to the real name, so a failed
                // write leaves the last saved file as it was.
                File part = context.getFileStreamPath(filename + ".part");
                try (OutputStream out = new FileOutputStream(part)) {
                    out.write(json);
                }
                // A failed rename is reported as an IOException, and the .part file stays behind.
                if (!part.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Unable to write " + filename);
                }
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers handle a single exception type.
                throw new IOException(e);
            } finally {
                // Returns to IDLE unless another thread changed the state meanwhile, for example
                // to CANCELLED.
                if (state == StoreState.SAVING) state = StoreState.IDLE;
            }
        }

        /**
         * Throws FileNotFoundException when the file is not there. A load cancelled meanwhile
         * keeps the CANCELLED state and no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            // openFileInput throws FileNotFoundException when there is no such file; the finally
            // block still resets the state.
            try (InputStream in = context.openFileInput(filename)) {
                String text = new String(readAll(in), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                // Checked after the read and parse. A cancel during them discards the result and
                // keeps the old playlist and timestamp.
                if (state == StoreState.CANCELLED) return;
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = StoreState.LOADED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // A CANCELLED or LOADED state is kept; only a load that fails returns to IDLE.
                if (state == StoreState.LOADING) state = StoreState.IDLE;
            }
        }

        /**
         * Reads until the end of the stream in 8 KiB steps.
         */
        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        }

        /**
         * Writes every field except playerState and the derived class names. With org.json, put
         * with a null value leaves the key out, and fromJson's optString then reads that absent
         * key back as null.
         */
        private static JSONObject toJson(Playlist list, long timestamp) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", list.id).put("name", list.name).put("title", list.title)
                    .put("folder", list.folder).put("source", list.source)
                    .put("sourceType", list.sourceType.name()).put("shuffleMode", list.shuffleMode.name())
                    .put("repeatMode", list.repeatMode.name()).put("detailClassName", list.detailClassName)
                    .put("rootUri", list.rootUri).put("defaultImageFileName", list.defaultImageFileName)
                    .put("defaultImageExtension", list.defaultImageExtension)
                    .put("defaultImagePrefix", list.defaultImagePrefix)
                    .put("currentIndex", list.currentIndex)
                    .put("extras", new JSONObject(list.extras));
            JSONArray items = new JSONArray();
            for (AudioItem item : list.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("date", item.date)
                        .put("duration", item.duration).put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist list = new Playlist();
            list.id = json.optString("id", null);
            list.name = json.optString("name", null);
            list.title = json.optString("title", null);
            list.folder = json.optString("folder", null);
            list.source = json.optString("source", null);
            // Enums are stored by name(), so a name that no longer matches a constant throws
            // IllegalArgumentException. That exception is not wrapped by load.
            list.sourceType = SourceType.valueOf(json.getString("sourceType"));
            list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            list.detailClassName = json.optString("detailClassName", null);
            list.rootUri = json.optString("rootUri", null);
            list.defaultImageFileName = json.optString("defaultImageFileName", null);
            list.defaultImageExtension = json.optString("defaultImageExtension", null);
            list.defaultImagePrefix = json.optString("defaultImagePrefix", null);
            // A missing index gives -1, meaning no current track.
            list.currentIndex = json.optInt("currentIndex", -1);
            JSONObject extras = json.getJSONObject("extras");
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Extras are read back as strings, matching the String map that was written.
                list.extras.put(key, extras.getString(key));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = entry.getString("uri");
                item.title = entry.getString("title");
                item.description = entry.getString("description");
                item.artist = entry.getString("artist");
                item.album = entry.getString("album");
                item.date = entry.getString("date");
                item.duration = entry.getInt("duration");
                item.type = AudioItem.Type.valueOf(entry.getString("type"));
                list.items.add(item);
            }
            // className and classNameSuffix are recomputed here instead of being stored.
            list.setClassNames();
            return list;
        }
    }
}
