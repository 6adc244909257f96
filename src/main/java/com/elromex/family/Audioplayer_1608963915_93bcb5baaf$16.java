package com.elromex.family;

/**
 * Metadata callback for one item. Success is passed to access$3300 along with the item; an error
 * only records the message.
 */
final class Audioplayer_1608963915_93bcb5baaf$16 implements MetadataLoader.Listener {
    final Audioplayer_1608963915_93bcb5baaf audioplayer;
    final AudioItem item;


    Audioplayer_1608963915_93bcb5baaf$16(Audioplayer_1608963915_93bcb5baaf audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1608963915_93bcb5baaf.access$3300(this.audioplayer, this.item, loadResult);
    }

    @Override
    public final void onError(String error, int throwable) {
        // keep the message only for these two error codes
        if (throwable == -3 || throwable == -1) {
            this.audioplayer.errorMessage = error;
        }
    }

}
