package com.elromex.family;

/**
 * Told of each state change of an item of an AudioCacheMap.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
