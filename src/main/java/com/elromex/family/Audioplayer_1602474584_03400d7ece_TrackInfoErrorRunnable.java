/*
 * Ends a failed track-info read: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, using the player as context, so it must run on the UI thread.
 */
package com.elromex.family;

import android.widget.Toast;

final class Audioplayer_1602474584_03400d7ece_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1608964030_634eb936e7 audioplayer;
    
    Audioplayer_1602474584_03400d7ece_TrackInfoErrorRunnable(final Audioplayer_1608964030_634eb936e7 audioplayer) {
        this.audioplayer = audioplayer;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
