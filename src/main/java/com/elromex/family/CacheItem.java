package com.elromex.family;

/**
 * One entry of an AudioCacheMap: where the file of a remote URI is kept and how far it is.
 */
final class CacheItem {

    enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheState state = CacheState.READY;
    int progress;
    String path = "";
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
