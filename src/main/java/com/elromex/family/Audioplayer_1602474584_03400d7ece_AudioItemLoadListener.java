/*
 * Binds one AudioItem to the player for a load callback: a result goes to updateAudioItemOnLoad
 * with that item, while an error only sets the player's errorMessage for codes -1 and -3, and
 * other codes are ignored.
 */
package com.elromex.family;

final class Audioplayer_1602474584_03400d7ece_AudioItemLoadListener implements LoadCallback
{
    final Audioplayer_1608964030_634eb936e7 audioplayer;
    final AudioItem item;
    
    Audioplayer_1602474584_03400d7ece_AudioItemLoadListener(final Audioplayer_1608964030_634eb936e7 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        this.audioplayer.updateAudioItemOnLoad(this.item, loadResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.audioplayer.errorMessage = message;
        }
    }
}
