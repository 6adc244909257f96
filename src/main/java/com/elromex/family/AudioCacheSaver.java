/*
 * Handles each save request on the IntentService worker thread: it looks up the map registered
 * under FILENAME, writes its index to the app file of that name, and broadcasts SAVED or ERROR
 * locally with the request's extras copied back so the sender can match the reply.
 */
package com.elromex.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the index of the cache registered under FILENAME to that file; replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs as a foreground service while writing, with the same notification id as
        // AudioCacheUpdater.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra("com.elromex.family.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(name);
        // ERROR is also the reply when no map is registered under the name.
        String reply = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(name));
                reply = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elromex.family.AudioCacheSaver.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
