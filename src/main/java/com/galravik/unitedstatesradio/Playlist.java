/*
 * Holds a station's tracks and a current index that stays either -1 or a valid position, and moves
 * that index under the repeat and shuffle modes. PlaylistExpander builds a Playlist from parallel
 * resource arrays, fetching PLS files over HTTP and adding their entries as streams; build() then
 * copies its fields into a new Playlist unless expanding failed or was cancelled. PlaylistLoader
 * saves a Playlist as JSON in a private file together with the save time. Its load() must run
 * before buildPlaylist(), which reads the JSON object that load() keeps. Both helpers keep a
 * volatile state that another thread can set to CANCELLED while their loops are running.
 */
package com.galravik.unitedstatesradio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks, with the current track, the play state and the repeat and shuffle
 * modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the playlist came from. */
    public enum Source { AUTOMATIC }

    /** Why the playlist moves to another track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Created on first use by checkInitialized and shared by every playlist.
     */
    private static Random random;

    /** Class name of the station activity that owns the playlist. */
    public String id;
    public String name;
    public String url;
    public String description;
    public String version;
    public String category;
    public long createdAt;
    /** Asset folder that asset tracks are relative to; null or empty for the assets' root. */
    public String folder;
    public Source source = Source.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track is selected; every method that writes the index leaves it at -1 or at a
     * valid position.
     */
    private int currentIndex = -1;

    /** Makes sure the shared random source for shuffling exists. */
    public static synchronized void checkInitialized() {
        // The method is synchronized, so two threads calling it at the same time cannot both
        // create a Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True if any track of the station's arrays is a playlist file that must be fetched and
     * expanded into its entries.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the end of the shorter array, so a type that has no matching file is not
        // counted.
        for (int index = 0; (index < types.length) && (index < files.length); ++index) {
            if (AudioItem.Type.fromName(types[index]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while no track is selected.
        return (index != -1) && (index == currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Any index out of range, including every index on an empty list, clears the selection
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); ++index) {
            if (items.get(index).isSameAs(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int index = 0; index < items.size(); ++index) {
            // A null uri matches nothing, not even an item whose uri is null.
            if ((uri != null) && uri.equals(items.get(index).uri)) {
                return index;
            }
        }
        return -1;
    }

    /** The same station's playlist: same id, whatever its contents. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** Moves to the previous track, wrapping round to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 or 0 this goes to the last track; for example, index 0 of 4 tracks becomes 3.
        currentIndex = (currentIndex > 0) ? (currentIndex - 1) : (items.size() - 1);
        return true;
    }

    /**
     * Moves to the next track as the repeat and shuffle modes say. A track that ends repeats
     * itself under ONE_TRACK; the end of the list wraps round under ALL_TRACKS or when asked by
     * hand, and otherwise returns false with the index unchanged.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Keeps the same index and reports true only if there is a current track to replay.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return isValidIndex(currentIndex);
        }
        // With a single track there is no other track to pick, so the code falls through to the
        // sequential steps below.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (items.size() > 1)) {
            checkInitialized();
            // Example with 5 tracks and current index 2: nextInt(4) gives 0 to 3, and a result of
            // 2 or 3 is shifted up to 3 or 4. The current track is therefore never picked twice in
            // a row, and each other track has the same chance. With no current track, all 5 tracks
            // are candidates.
            int index = random.nextInt(isValidIndex(currentIndex) ? (items.size() - 1) : items.size());
            currentIndex = (isValidIndex(currentIndex) && (index >= currentIndex)) ? (index + 1) : index;
            return true;
        }
        // From -1 this starts at track 0.
        if (currentIndex + 1 < items.size()) {
            ++currentIndex;
            return true;
        }
        // Past the end: the index wraps to 0 for a manual skip or under ALL_TRACKS. A track that
        // ends with repeat OFF stops here, because ONE_TRACK was already handled above.
        if ((reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the station's track arrays, fetching the playlist files among them
     * (PLS) and adding their entries as live streams.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String name;
        public String url;
        public String description;
        public String version;
        public String category;
        public long createdAt;
        public Source source = Source.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in addTracks and
         * expand.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            createdAt = System.currentTimeMillis();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId),
                resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Only PENDING moves to RUNNING, and the loop requires RUNNING. An expander that is
            // cancelled, failed or already built therefore adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int index = 0; (index < files.length) && (state == State.RUNNING); ++index) {
                // Missing titles and descriptions become "", and a short types array passes null
                // to fromName.
                String title = (index < titles.length) ? titles[index] : "";
                String description = (index < descriptions.length) ? descriptions[index] : "";
                AudioItem.Type type = AudioItem.Type.fromName((index < types.length) ? types[index] : null);
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[index], title, description, type));
                    continue;
                }
                try {
                    // A failed fetch sets FAILED, which ends the loop and makes build() return
                    // null; a cancel that arrives first keeps CANCELLED.
                    expand(files[index], title, description);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    if (state == State.RUNNING) {
                        state = State.FAILED;
                    }
                }
            }
            return this;
        }

        /** Adds the streams that a PLS playlist file names. */
        private void expand(String playlistUrl, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection)new URL(playlistUrl).openConnection();
            // Ten-second connect and read limits make a stalled server throw instead of blocking
            // the thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8));
                List<String> streams = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                String line;
                // A cancel stops reading, but entries read so far are still added, and build()
                // then returns null anyway.
                while (((line = reader.readLine()) != null) && (state == State.RUNNING)) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.*")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                        names.add(null);
                    }
                    else if (line.matches("(?i)title\\d+=.*")) {
                        // "title" has 5 letters, so the digits start at offset 5 and are 1-based:
                        // "Title2=News" names entry 1. A Title line that comes before its File
                        // line is dropped, because names is not yet long enough.
                        int entry = Integer.parseInt(line.substring(5, line.indexOf('='))) - 1;
                        if ((entry >= 0) && (entry < names.size())) {
                            names.set(entry, line.substring(line.indexOf('=') + 1).trim());
                        }
                    }
                }
                // A file with no File lines counts as a failure, just like an HTTP error.
                if (streams.isEmpty()) {
                    throw new IOException("No entries in " + playlistUrl);
                }
                for (int entry = 0; entry < streams.size(); ++entry) {
                    // An entry without its own title falls back to the track title from the
                    // arrays.
                    String entryName = names.get(entry);
                    items.add(new AudioItem(streams.get(entry),
                        ((entryName != null) && !entryName.isEmpty()) ? entryName : title,
                        description, AudioItem.Type.STREAM));
                }
            }
            finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // Any other state, including PENDING with no tracks, yields a playlist. Setting DONE
            // makes later addTracks calls add nothing.
            if ((state == State.FAILED) || (state == State.CANCELLED)) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.url = url;
            playlist.description = description;
            playlist.version = version;
            playlist.category = category;
            playlist.createdAt = createdAt;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist to a private file as JSON, with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved (milliseconds since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Ends as DONE or FAILED; JSON errors are rethrown as IOException, so callers handle a
            // single exception type.
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The save time, which load() reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("url", playlist.url);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("category", playlist.category);
                json.put("createdAt", playlist.createdAt);
                // In org.json, putting a null value stores no key, and buildPlaylist's optString
                // with a null default then reads the field back as null.
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Restored through setCurrentIndex, which turns an index that no longer fits the
                // track list into -1.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
                try {
                    writer.write(json.toString());
                }
                finally {
                    // Closing flushes the text to the file, and it also runs when write throws.
                    writer.close();
                }
                state = LoadState.DONE;
            }
            catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            FileInputStream input;
            try {
                input = context.openFileInput(filename);
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel from another thread returns between lines and leaves loaded and
                    // timestamp as they were.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    // readLine drops the line breaks, and the JSON text does not need them.
                    text.append(line);
                }
                loaded = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, which is reported as
                // FAILED through an IOException.
                timestamp = loaded.getLong("timestamp");
                // Only RUNNING becomes DONE, so a cancel that arrives after the last line keeps
                // CANCELLED.
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            }
            catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            finally {
                // The stream is closed on every path, including the early return on cancel.
                input.close();
            }
        }

        /** The playlist read by load(). */
        public Playlist buildPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // The null default keeps absent string fields null rather than "".
                result.id = loaded.optString("id", null);
                result.name = loaded.optString("name", null);
                result.url = loaded.optString("url", null);
                result.description = loaded.optString("description", null);
                result.version = loaded.optString("version", null);
                result.category = loaded.optString("category", null);
                result.createdAt = loaded.optLong("createdAt");
                result.folder = loaded.optString("folder", null);
                // Source, the modes and the track types are read by name; a missing key throws
                // JSONException and an unknown name throws IllegalArgumentException, and both end
                // as FAILED with an IOException.
                result.source = Source.valueOf(loaded.getString("source"));
                result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                JSONArray tracks = loaded.getJSONArray("tracks");
                for (int index = 0; index < tracks.length(); ++index) {
                    JSONObject track = tracks.getJSONObject(index);
                    // A missing title or description reads as an empty string, but a missing uri
                    // or type fails the whole load.
                    result.items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type"))));
                }
                // Set after the tracks are added so the index is checked against the restored
                // list; a missing value gives -1.
                result.setCurrentIndex(loaded.optInt("currentIndex", -1));
                return result;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
