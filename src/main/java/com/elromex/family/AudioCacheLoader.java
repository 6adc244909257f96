package com.elromex.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME into a new map and registers it under that name; replies
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra("com.elromex.family.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String reply = "LOADED";
        try {
            cache.load(getFileStreamPath(name));
            AudioCacheService.registerCache(name, cache);
        } catch (FileNotFoundException ex) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elromex.family.AudioCacheLoader.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
