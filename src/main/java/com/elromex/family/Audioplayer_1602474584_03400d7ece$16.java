package com.elromex.family;

final class Audioplayer_1602474584_03400d7ece$16 implements AudioLoader.LoadCallback
{
    final Audioplayer_1602474584_03400d7ece audioplayer;
    final AudioItem item;
    
    Audioplayer_1602474584_03400d7ece$16(final Audioplayer_1602474584_03400d7ece audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        Audioplayer_1602474584_03400d7ece.access$3300(this.audioplayer, this.item, loadResult);
    }
    
    /**
     * Only codes -3 and -1 store the message as errorMessage. Every other code is ignored and
     * leaves any earlier message in place.
     */
    @Override
    public final void onStatus(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.audioplayer.errorMessage = message;
        }
    }
}
