package com.elromex.family;

/**
 * Told by AudioLoader how loading a track ended. Error codes: -1 the cache refused the request
 * (no network), -3 the download failed.
 */
interface LoadCallback {

    void onLoaded(LoadResult result);

    void onError(String message, int errorCode);
}
