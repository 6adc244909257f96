/*
 * Handles a failed track-info read: it closes progress dialog 3 on the player and shows a long
 * toast saying the info could not be read, so it must run on the UI thread.
 */
package com.elromex.family;

import android.widget.Toast;

final class Audioplayer_1608963915_93bcb5baaf_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1608964030_634eb936e7 audioplayer;


    Audioplayer_1608963915_93bcb5baaf_TrackInfoErrorRunnable(Audioplayer_1608964030_634eb936e7 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // No details dialog is shown.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
