/*
 * Sits between the player and the bound AudioCacheManager: load asks the cache to download a
 * stream and keeps the callback in pending until a local broadcast about that stream arrives, and
 * loadTrackInfo reads metadata from a cached file on a pool thread. Every callback reaches the
 * caller through the main thread, and release must be called to unregister the receiver.
 */
package com.elromex.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads tracks into the audio cache for the player and reads their info from the cached files.
 */
final class AudioLoader {

    private static final String BROADCAST = "com.elromex.family.AudioCache.broadcast.";
    private static final String EXTRA = "com.elromex.family.extra.";

    private final Context context;
    private final AudioCacheManager cache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A second load of the same stream replaces the first callback, which is then never told.
     */
    private final Map<String, LoadCallback> pending = new HashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Errors are matched by the FILE extra, successes by FROM_URI; remove ensures each
            // callback is told once, and errors report code -3.
            if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                LoadCallback callback = pending.remove(intent.getStringExtra(EXTRA + "FILE"));
                if (callback != null) {
                    callback.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -3);
                }
            } else {
                String stream = intent.getStringExtra(EXTRA + "FROM_URI");
                LoadCallback callback = pending.remove(stream);
                if (callback != null) {
                    callback.onLoaded(new LoadResult(stream, intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            }
        }
    };

    AudioLoader(Context context, AudioCacheManager cache) {
        this.context = context;
        this.cache = cache;
        // DOWNLOADED and ALREADY_IN_CACHE both count as success.
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    boolean isCached(AudioItem item) {
        return cache.isItemCached(item.stream);
    }

    /** Fetches the track into the cache; the callback is told once the file is there. */
    void load(AudioItem item, LoadCallback callback) {
        // The callback is stored before download starts so a reply can find it; when download
        // returns false it is removed again and told at once with the no_network text and code -1.
        pending.put(item.stream, callback);
        if (!cache.download(item.stream)) {
            pending.remove(item.stream);
            callback.onError(context.getString(R.string.no_network), -1);
        }
    }

    /**
     * Reads album, artist and duration of a cached track off the main thread and hands them to
     * the callback; runs notCached for a track that has no file, failed when the file can't be
     * read.
     */
    void loadTrackInfo(AudioItem item, TrackInfoCallback callback, Runnable notCached, Runnable failed) {
        // notCached is posted rather than run, so every outcome reaches the caller later on the
        // main thread.
        if (!cache.isItemCached(item.stream)) {
            handler.post(notCached);
            return;
        }
        final String path = cache.getItemPath(item.stream);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackInfo info = new TrackInfo();
                info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (millis != null) {
                    // Example: a duration of 215000 ms gives 215 s, shown as 3:35; a missing album
                    // or artist becomes an empty string, and a missing duration is left unset
                    // here.
                    long seconds = Long.parseLong(millis) / 1000;
                    info.duration = String.format("%d:%02d", seconds / 60, seconds % 60);
                }
                handler.post(() -> callback.onTrackInfo(info));
            } catch (RuntimeException ex) {
                handler.post(failed);
            } finally {
                try {
                    // The retriever is freed on every path; an IOException from release is
                    // ignored.
                    retriever.release();
                } catch (IOException ex) {
                    // nothing more to free
                }
            }
        });
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
