/*
 * Keeps audio cache items by remote URI in an access-ordered LinkedHashMap, so each get or put
 * makes an item most recent and a put past the capacity evicts the least recently used item and
 * deletes its file. Setters create items through item(), readers return defaults for unknown keys,
 * and only setState notifies statusListener. save and load move the items through a JSON array
 * file in recency order.
 */
package com.elromex.family;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by key (the remote URI), least recently used first. Past its
 * capacity it drops the least recently used item and deletes that item's file, telling its
 * deleteListener. Its index is kept in a JSON file by save and load.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String file, boolean deleted);
    }

    /**
     * With capacity 0 every put exceeds the capacity, so the eviction check targets the item just
     * added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so a change from another thread
     * between the null check and the call is harmless.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true makes a plain get reorder the map, so even the reading methods below
        // take the lock.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: putting a third key makes size 3, so the eldest entry
                // is removed; each put removes at most one entry.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                // The entry is dropped even when the path is empty, the file is missing or delete
                // returns false; only an attempted delete is reported.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Get-or-create for the setters; callers hold the lock, and the put may evict another item.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes every item of the other map, over any of the same key here. */
    synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copied under the other map's lock so it isn't iterated while changing; the CacheItem
        // objects are then shared by both maps, and putAll, in the other's recency order, can
        // evict items here.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        items.putAll(copy);
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
    }

    /**
     * Two separate locks, so another thread can see the new progress before the new state.
     */
    void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            // An unchanged state returns early so the listener hears only changes; the listener is
            // called after the lock is released.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as READY without adding an item.
        return item == null ? CacheItem.CacheState.READY : item.state;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The file for a key in the cache folder, named as the last part of its URI. */
    String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    String getDirectory() {
        return new File(FamilyApplication.instance.getCacheDir(), "audio").getAbsolutePath();
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : new File(item.path).getName();
    }

    /** Writes each item with its state, path, progress and downloaded flag. */
    void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Built under the lock and written after it; entries come out least recently used
            // first, so load restores that order, and the file is overwritten whole.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    array.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
                            .put("path", item.path).put("progress", item.progress)
                            .put("downloaded", item.downloaded));
                }
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds the items of a file that save wrote; FileNotFoundException when there is none. */
    void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                // Existing keys are updated through item(), file order becomes recency order, and
                // entries read before a bad one stay in the map.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = item(o.getString("key"));
                    item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                    item.path = o.getString("path");
                    item.progress = o.getInt("progress");
                    item.downloaded = o.getBoolean("downloaded");
                }
            }
        } catch (JSONException | IllegalArgumentException ex) {
            // A missing field or non-JSON text raises JSONException, an unknown state name
            // IllegalArgumentException; a FileNotFoundException is not caught here and passes out
            // as it is.
            throw new IOException(file + " holds no audio cache", ex);
        }
    }
}
