/*
 * Keeps an ordered track list with a current index, a shuffled play order and shuffle and repeat
 * modes, and steps through it with advance and previous. PlaylistBuilder makes a list from
 * parallel arrays of files, titles, descriptions and types, either at once or in an expansion that
 * another thread may cancel. build() gives the list an id and a fresh shuffled order.
 * PlaylistStore writes a list as JSON with a "written" timestamp to an app-private file and reads
 * it back, and the Playlist(store, context) constructor takes over the list that read produced.
 * Play order goes through the shuffled order only when the mode is SHUFFLE and the order is as
 * long as the items; otherwise a position is the item index itself.
 */
package com.alrotix.discocakmad;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** An ordered list of tracks with its current track, shuffle order and repeat mode. */
public class Playlist {

    /**
     * advance applies these only at the end of a track: OFF stops after the last track, ONE_TRACK
     * stays on the current one, and ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistOrigin {
        AUTOMATIC
    }

    public enum PlaylistAdvanceReason {
        MANUAL,
        END_OF_TRACK
    }

    /**
     * isSameAs compares lists by this id alone, and build derives it from the package name and the
     * list name when none is given.
     */
    public String id;
    public String name;
    public String description;
    public long created;
    public int version;
    public long modified;
    /** The assets folder that asset tracks are read from, or null for the assets' root. */
    public String folder;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.ExpandState expandState = PlaylistBuilder.ExpandState.PENDING;
    public String className;
    /**
     * canSelect treats a null entry as a slot that cannot be played.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order: a permutation of the item indexes. */
    public List<Integer> order = new ArrayList<>();
    /**
     * PlaylistStore neither writes nor reads this, and the store constructor does not copy it, so
     * a read list starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex accepts only a valid index, but fromJson takes
     * the stored value as written.
     */
    private int currentIndex = -1;

    /**
     * Only build and fromJson create lists this way, and each of them sets the id.
     */
    private Playlist() {
    }

    /** The list a store has read. */
    public Playlist(PlaylistStore store, Context context) {
        // store.playlist must be set, either by a completed read or by the store's constructor, or
        // this throws NullPointerException. Items and order are the read list's own List objects,
        // so the two lists share them.
        Playlist read = store.playlist;
        id = read.id;
        name = read.name;
        description = read.description;
        created = read.created;
        version = read.version;
        modified = read.modified;
        folder = read.folder;
        origin = read.origin;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        expandState = read.expandState;
        className = read.className;
        items = read.items;
        order = read.order;
        currentIndex = read.currentIndex;
    }

    /** Whether the track list is loaded, expanded and saved by the playlist manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Lists shared with the player are only changed on the main thread. */
    public static void checkState() {
        // A thread with no looper also fails, because its myLooper() is null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are only changed on the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean canSelect(int index) {
        return isValidIndex(index) && (items.get(index) != null);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an index out of range and for a null entry.
     */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index, including -1, leaves the current index as it was, so this cannot
     * clear the selection.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Two lists are the same when they were built from the same source, whatever their state. */
    public boolean isSameAs(Playlist other) {
        // Contents are not compared, and a list with a null id matches only itself.
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // order is replaced by a new list rather than shuffled in place, and it holds each index
        // from 0 to size-1 once, e.g. 3 items give [0, 1, 2] shuffled to something like [2, 0, 1].
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and only
     * ALL_TRACKS wraps after the last; a manual move always wraps. False when there is no next track.
     */
    public boolean advance(PlaylistAdvanceReason reason) {
        // An empty list has no next track, whatever the mode.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Only END_OF_TRACK with ONE_TRACK, and only with a valid current index, returns true
        // without moving.
        if ((reason == PlaylistAdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK)
            && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track (-1), the position is -1 in both modes, so the next position is 0,
        // the first track in play order. With order [2, 0, 1] and current 0, the position is 1 and
        // the next index is 1.
        int position = positionOf(currentIndex);
        if (position + 1 < count) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // Sequential with 3 items and current 2: MANUAL wraps to index 0, while END_OF_TRACK under
        // OFF returns false and the current index stays at 2.
        if ((reason == PlaylistAdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order, wrapping before the first. */
    public void previous() {
        // Empty lists are left alone; with no current track, or at position 0, the position wraps
        // to count-1, the last track in play order.
        int count = items.size();
        if (count > 0) {
            int position = positionOf(currentIndex);
            currentIndex = indexAt(position > 0 ? position - 1 : count - 1);
        }
    }

    /**
     * The size check keeps a stale order from being used, e.g. after the items change size or
     * after a stored order of another length is read. Such a list steps through its items in
     * sequence.
     */
    private boolean followsOrder() {
        return (shuffleMode == ShuffleMode.SHUFFLE) && (order != null) && (order.size() == items.size());
    }

    /**
     * Maps an item index to its position in play order; under shuffle an index that is not in the
     * order gives -1.
     */
    private int positionOf(int index) {
        return followsOrder() ? order.indexOf(index) : index;
    }

    /**
     * Maps a play position back to an item index; callers pass positions from 0 to count-1.
     */
    private int indexAt(int position) {
        return followsOrder() ? order.get(position) : position;
    }

    /** Builds a list, from the track arrays or by expanding them on the manager's thread. */
    public static class PlaylistBuilder {

        /**
         * expand moves its state from PENDING to RUNNING, then to EXPANDED, or to CANCELLED when
         * cancel() is called.
         */
        public enum ExpandState {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        public String id;
        public String name;
        public String description;
        public long created;
        public int version;
        public long modified;
        public String folder;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        /** The expand state the built list carries. */
        public ExpandState expandState = ExpandState.PENDING;
        /** This builder's own expansion, which the manager may cancel from another thread. */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Filled by setTracks or expand and copied into each built list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set only by the Context constructor; build uses it only when id is null.
         */
        private String packageName;

        /**
         * created and modified start at the current time; the (id, name) constructor leaves both
         * at 0.
         */
        public PlaylistBuilder(Context context) {
            packageName = context.getPackageName();
            created = System.currentTimeMillis();
            modified = created;
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The tracks from the four arrays, paired by index. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // A second call replaces the tracks rather than adding to them.
            items.clear();
            // files sets the track count: missing titles and descriptions become "", missing types
            // become FILE, and extra entries in those arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(track(i, files, titles, descriptions, types));
            }
            return this;
        }

        /** As setTracks, stopping as soon as the expansion is cancelled. */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = ExpandState.RUNNING;
            items.clear();
            // Cancellation is checked before each track, so a cancelled expansion keeps only the
            // tracks added so far.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(track(i, files, titles, descriptions, types));
            }
            // A cancelled expansion leaves expandState and modified as they were.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                expandState = ExpandState.EXPANDED;
                modified = System.currentTimeMillis();
            }
            return this;
        }

        private static AudioItem track(int i, String[] files, String[] titles,
                String[] descriptions, String[] types) {
            AudioItem.Type type = AudioItem.Type.FILE;
            if (i < types.length) {
                // Trimmed and upper-cased first, so " file " matches FILE; an unknown name makes
                // valueOf throw IllegalArgumentException.
                type = AudioItem.Type.valueOf(types[i].trim().toUpperCase(Locale.US));
            }
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "", type);
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // A list built again from the same source gets the same id, so it is the same list.
            p.id = (id != null) ? id : packageName + "/" + name;
            p.name = name;
            p.description = description;
            p.created = created;
            p.version = version;
            p.modified = modified;
            p.folder = folder;
            p.origin = origin;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.className = className;
            p.expandState = expandState;
            // A copy, so a later setTracks or expand on this builder does not change lists already
            // built.
            p.items = new ArrayList<>(items);
            // The order stays shuffled in every mode, so a list whose mode is later set to
            // SHUFFLE plays in a shuffled order.
            p.shuffle();
            // The first track in play order: order.get(0) under SHUFFLE, index 0 otherwise, and -1
            // for an empty list.
            p.currentIndex = items.isEmpty() ? -1 : p.indexAt(0);
            return p;
        }

        /**
         * Only marks the state; expand sees it at its next check, and lists already built are not
         * touched.
         */
        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /** Reads and writes a list as JSON in an app-private file. */
    public static class PlaylistStore {

        /**
         * read sets these states; write does not change them.
         */
        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * read checks this between chunks and again before finishing, so setting CANCELLED from
         * another thread ends a read early.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the list read was written, in milliseconds. */
        public long timestamp;
        /**
         * Null until a read succeeds, unless the list is passed to the constructor.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no file, IOException when it can't be read. */
        public void read(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // read() returns -1 at the end of the file, which ends the loop as well as a
                // cancel.
                while (((count = in.read(buffer)) > 0) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancelled read does not parse anything, so playlist and timestamp keep their
            // earlier values.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // playlist is replaced before "written" is read, so a file without that key still
                // replaces the list although the load ends FAILED.
                playlist = fromJson(json);
                timestamp = json.getLong("written");
            }
            catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that comes during parsing leaves the state CANCELLED even though the list
            // was parsed.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public void write(Context context, String filename) throws IOException {
            try {
                // The timestamp is set before serialising, so the value written to the file
                // matches this field.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("written", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            }
            catch (JSONException e) {
                throw new IOException("Unable to write playlist file " + filename, e);
            }
        }

        /**
         * A null field is left out by JSONObject.put, and fromJson reads it back as null through
         * its optString defaults.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("description", p.description);
            json.put("created", p.created);
            json.put("version", p.version);
            json.put("modified", p.modified);
            json.put("folder", p.folder);
            json.put("origin", p.origin.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandState", p.expandState.name());
            json.put("className", p.className);
            // Written as is, including -1 for no current track.
            json.put("current", p.currentIndex);
            json.put("order", new JSONArray(p.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        /**
         * id, origin, the three state names, items, order and current are required, and so are url
         * and type for each track; if any is missing, a JSONException is thrown. Other keys fall
         * back to 0 or null.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.getString("id");
            p.name = json.optString("name", null);
            p.description = json.optString("description", null);
            p.created = json.optLong("created");
            p.version = json.optInt("version");
            p.modified = json.optLong("modified");
            p.folder = json.optString("folder", null);
            p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandState = PlaylistBuilder.ExpandState.valueOf(json.getString("expandState"));
            p.className = json.optString("className", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                p.items.add(item);
            }
            // The order is taken as stored and not checked against the items; followsOrder falls
            // back to sequential when the lengths differ.
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            // Not checked against the item count; getItem returns null for an index out of range.
            p.currentIndex = json.getInt("current");
            return p;
        }
    }
}
