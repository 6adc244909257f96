/*
 * Marks one key as downloaded in a cache index file: it uses the map registered for
 * AUDIO_CACHE_FILENAME, or else a temporary map loaded from that file, sets the key's path,
 * downloaded flag and DOWNLOADED state, and saves the whole map back. Each request runs on the
 * IntentService worker thread and ends with a local SAVED or ERROR broadcast carrying its extras.
 */
package com.elromex.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records in the file of the cache AUDIO_CACHE_FILENAME that KEY is downloaded into PATH, in its
 * registered map too when there is one; replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra("com.elromex.family.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.elromex.family.extra.KEY");
        File file = getFileStreamPath(name);
        AudioCacheMap cache = AudioCacheService.getCache(name);
        String reply = "SAVED";
        try {
            // Without a registered map the file is loaded first, so its other items survive the
            // save; a missing file starts from an empty map.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.elromex.family.extra.PATH"));
            cache.setDownloaded(key, true);
            // Only a registered map can have a statusListener to notify; the temporary map's is
            // null.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elromex.family.AudioCacheUpdater.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
