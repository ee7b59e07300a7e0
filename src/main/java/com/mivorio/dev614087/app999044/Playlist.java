package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, and the repeat and shuffle modes that decide which track
 * comes next. A screen builds one from its resource arrays (Builder); a playlist manager builds an
 * expandable one (PlaylistExpander) and keeps it in a JSON file (PlaylistLoader). A screen and
 * AudioService may share one Playlist object, and with it the current track and shuffle order.
 */
public class Playlist {

    /**
     * What follows the end of a track: OFF stops after the last track, ONE_TRACK plays the same
     * track again, ALL_TRACKS starts over after the last track.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * The play order: the list's own order, or a shuffled one.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How the playlist is kept up to date. AUTOMATIC: its manager expands it again once the saved
     * copy is too old.
     */
    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Why the current track moves on: MANUAL, the user asked for the next track; COMPLETED, a
     * track ended, and the repeat mode decides what follows.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static final Random random = new Random();

    /**
     * Tells copies of one playlist apart from other playlists (isSamePlaylist); a screen's
     * Builder key.
     */
    public String playlistId;
    /**
     * The folder in the app's assets that holds the "file" tracks; null or empty for the top.
     */
    public String storageDir;
    /**
     * The PlaylistExpander options the playlist was expanded with.
     */
    public String namePrefix;
    public String fileSuffix;
    public String baseUrl;
    public boolean useCache;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The screen that shows this playlist; the player's notification opens it.
     */
    public String ownerClassName;
    /**
     * The player's state as last seen with this playlist.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    /**
     * Track indices in play order while shuffling; made when first needed.
     */
    private int[] shuffleOrder;

    Playlist(String playlistId, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.items = items;
    }

    /**
     * Whether the track types include a "playlist" track, which only a playlist manager can
     * expand, since it is read from the web. The types alone tell; the files array is not read.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
            if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands a reloaded playlist to the player. Playlists keep no state
     * between comparisons, so there is nothing to prepare.
     */
    public static void beginUpdate() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Whether other is a copy of this playlist, e.g. the one the player holds; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (playlistId == null ? other.playlistId == null : playlistId.equals(other.playlistId));
    }

    /**
     * Whether object is this very Playlist object, not a copy of it.
     */
    public boolean matches(Object object) {
        return this == object;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The track at index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the track that matches item (AudioItem.matches), or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).matches(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).uri.equals(uri)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order for SHUFFLE.
     */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        shuffleOrder = order;
    }

    /**
     * Whether other plays its tracks in the same shuffled order as this playlist.
     */
    public boolean sharesShuffleOrder(Playlist other) {
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /**
     * Moves to the track after the current one in play order; with no current track, to the
     * first. After the last track it starts over, except that a COMPLETED track moves on only as
     * the repeat mode says: ONE_TRACK keeps the track, OFF ends the list. Returns whether there
     * is a track to play.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; from the first, to the last.
     * Returns whether there is a track to play.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * The place of a track in play order, or -1 for none.
     */
    private int positionOf(int trackIndex) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return trackIndex;
        }
        int[] order = playOrder();
        for (int position = 0; position < order.length; position++) {
            if (order[position] == trackIndex) {
                return position;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Builds a playlist from a screen's four parallel resource arrays: files, titles,
     * descriptions and track types (see AudioItem.Type).
     */
    public static class Builder {
        public String key;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                                 int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] titles = resources.getStringArray(titlesArrayRes);
            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
            String[] types = resources.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(key, items);
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four track arrays as Builder does, but reads each "playlist"
     * track from the web and puts the files it lists in its place, as "url" tracks. Entries are
     * resolved against baseUrl (null: the list's own URL); only entries ending in fileSuffix are
     * kept (null: all); a file's title is namePrefix (null: nothing) and its file name; useCache
     * lets the list come from the HTTP cache. It runs on a playlist manager's worker thread, and
     * cancel() may come from another thread; build() then returns null, as it does when a list
     * cannot be read.
     */
    public static class PlaylistExpander {
        public String namePrefix;
        public String fileSuffix;
        public String baseUrl;
        public boolean useCache;
        private final String playlistId;
        private final String storageDir;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String storageDir) {
            this.playlistId = playlistId;
            this.storageDir = storageDir;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            running = true;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.of(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        addListedFiles(items, files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
            if (cancelled) {
                return null;
            }
            finished = true;
            Playlist playlist = new Playlist(playlistId, items);
            playlist.storageDir = storageDir;
            playlist.namePrefix = namePrefix;
            playlist.fileSuffix = fileSuffix;
            playlist.baseUrl = baseUrl;
            playlist.useCache = useCache;
            return playlist;
        }

        private void addListedFiles(List<AudioItem> items, String listUrl, String description) throws IOException {
            URL base = new URL(baseUrl != null ? baseUrl : listUrl);
            URLConnection connection = new URL(listUrl).openConnection();
            connection.setUseCaches(useCache);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // Lines starting with # are comments and M3U tags.
                    if (line.length() > 0 && !line.startsWith("#") && (fileSuffix == null || line.endsWith(fileSuffix))) {
                        String uri = new URL(base, line).toString();
                        String title = (namePrefix != null ? namePrefix : "") + uri.substring(uri.lastIndexOf('/') + 1);
                        items.add(new AudioItem(uri, title, description, AudioItem.Type.URL));
                    }
                }
            } finally {
                reader.close();
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files, or loads one back. A playlist manager
     * runs it on its worker thread and may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum State {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile State state = State.IDLE;
        /**
         * When the loaded file was saved, in milliseconds since 1970.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the playlist saved as filename. Throws FileNotFoundException when there is no such
         * file, and IOException when it cannot be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            finish(State.LOADED);
        }

        /**
         * The playlist that load read.
         */
        public Playlist build(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor as filename, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject json = toJson(playlist).put("timestamp", System.currentTimeMillis());
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            finish(State.SAVED);
        }

        private void finish(State done) {
            if (state != State.CANCELLED) {
                state = done;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("playlistId", playlist.playlistId)
                    .put("storageDir", playlist.storageDir)
                    .put("namePrefix", playlist.namePrefix)
                    .put("fileSuffix", playlist.fileSuffix)
                    .put("baseUrl", playlist.baseUrl)
                    .put("useCache", playlist.useCache)
                    .put("updateMode", playlist.updateMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("playlistId", null), items);
            playlist.storageDir = json.optString("storageDir", null);
            playlist.namePrefix = json.optString("namePrefix", null);
            playlist.fileSuffix = json.optString("fileSuffix", null);
            playlist.baseUrl = json.optString("baseUrl", null);
            playlist.useCache = json.getBoolean("useCache");
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
