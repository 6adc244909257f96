package com.elromex.family;

/**
 * Metadata callback for one item. Success is passed to updateAudioItemOnLoad along with the item; an error
 * only records the message.
 */
final class Audioplayer_1608963915_93bcb5baaf_AudioItemLoadListener implements LoadCallback {
    final Audioplayer_1608964030_634eb936e7 audioplayer;
    final AudioItem item;


    Audioplayer_1608963915_93bcb5baaf_AudioItemLoadListener(Audioplayer_1608964030_634eb936e7 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.audioplayer.updateAudioItemOnLoad(this.item, loadResult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // keep the message only for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            this.audioplayer.errorMessage = message;
        }
    }

}
