/*
 * Declares the calls that clients of AudioCacheService make on a bound cache: selecting a named
 * cache, starting, running or cancelling downloads, deleting items, and asking for an item's
 * state, path and file name.
 */
package com.elromex.family;

import android.app.PendingIntent;

/**
 * What the clients bound to AudioCacheService call.
 */
public interface AudioCacheManager {

    boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String from);

    void cancelDownload(String from);

    boolean deleteItem(String from);

    void selectCache(String name);

    void preloadItem(String name);

    String getCacheDirectory();

    CacheItem getItemInfo(String from);

    boolean isItemCached(String from);

    String getItemPath(String from);

    String getItemName(String from);
}
