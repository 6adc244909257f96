package com.elromex.family;

/**
 * Given the TrackInfo that AudioLoader read, on the main thread.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
