/*
 * Playlist holds six mutable header fields and a track list. PlaylistLoader converts between a
 * Playlist and a JSON object with the same six keys and a "tracks" array, whose objects have the
 * keys file, title, description and type. PlaylistExpander builds a Playlist from parallel arrays.
 * Both classes cancel cooperatively, checking a volatile flag once per track, and keep volatile
 * status flags so that another thread can poll them.
 */
package com.elromex.family;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its own data and its tracks. PlaylistLoader reads and writes it as a JSON file in
 * the app's files folder; PlaylistExpander builds it from the bundled track arrays.
 */
class Playlist {

    /**
     * Any of these may be null; saving leaves a null key out, and loading turns a missing key back
     * into null.
     */
    String id, title, description, author, artwork, genre;
    final List<Track> tracks = new ArrayList<>();

    static final class Track {
        final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file. Setting cancelMode to ABORT stops a load in
     * progress; the loader then reports isCancelled().
     */
    static final class PlaylistLoader {

        /**
         * A null cancelMode means no cancel has been asked for.
         */
        enum CancelMode { ABORT }

        volatile CancelMode cancelMode;
        /** When the file was saved, read by load. */
        long timestamp;

        private Playlist playlist;
        /**
         * failed and cancelled are never reset, so a reused loader still reports the first failure
         * or cancel.
         */
        private volatile boolean loading, saving, cancelled, failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it is no
         * playlist.
         */
        void load(Context context, String file) throws IOException {
            loading = true;
            try (InputStream in = context.openFileInput(file)) {
                // Taken as soon as the file opens and before parsing, so timestamp is set even
                // when the content turns out not to be a playlist.
                timestamp = context.getFileStreamPath(file).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decodes as UTF-8, which is the encoding save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.genre = json.optString("genre", null);
                // A missing "tracks" array throws a JSONException, which is rethrown as an
                // IOException; the other keys are optional.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel returns normally, with no exception, and leaves the previous
                    // playlist (or null) in place, so callers must check isCancelled().
                    if (cancelMode == CancelMode.ABORT) {
                        cancelled = true;
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(t.optString("file", null), t.optString("title", null),
                            t.optString("description", null), t.optString("type", null)));
                }
                // The result replaces the playlist only after every track has been read.
                playlist = loaded;
            } catch (JSONException ex) {
                failed = true;
                throw new IOException(file + " holds no playlist", ex);
            } catch (IOException ex) {
                failed = true;
                throw ex;
            } finally {
                loading = false;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String file) throws IOException {
            saving = true;
            try {
                JSONObject json = new JSONObject();
                // org.json's put removes the key when the value is null, so null fields are absent
                // from the file and load reads them back as null.
                json.put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("genre", playlist.genre);
                JSONArray tracks = new JSONArray();
                for (Track t : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("type", t.type));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces whatever the file held before.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                saving = false;
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }
    }

    /**
     * Builds a playlist from the data of another one and one track per entry of the four arrays.
     * cancel() stops a build in progress, which then returns null.
     */
    static final class PlaylistExpander {

        /**
         * Optional header fields that the caller sets before build.
         */
        String description, author, artwork, genre;

        private final String id, title;
        private String[] files, titles, descriptions, types;
        /**
         * pending stays true until build starts.
         */
        private volatile boolean pending = true, running, cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are kept as given, not copied. files.length sets the number of tracks, and
         * each other array needs at least that many entries or build throws.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * setTracks must come first, since build reads files.length. With three files, build adds
         * three tracks, checking for a cancel before each one.
         */
        Playlist build() {
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.genre = genre;
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
                }
                // Catches a cancel that arrived after the last track, or before a build with no
                // files.
                return cancelled ? null : playlist;
            } finally {
                // running is cleared even when build returns null or throws.
                running = false;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }
    }
}
