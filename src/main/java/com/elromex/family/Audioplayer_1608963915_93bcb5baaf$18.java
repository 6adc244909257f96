package com.elromex.family;

final class Audioplayer_1608963915_93bcb5baaf$18 implements Runnable {
    final Audioplayer_1608963915_93bcb5baaf audioplayer;
    final AudioItem item;


    Audioplayer_1608963915_93bcb5baaf$18(Audioplayer_1608963915_93bcb5baaf audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same display as a null TrackInfo, with all track fields emptied. Here
        // access$5500 runs before the fields are filled, not after showTrackInfo is set.
        this.audioplayer.removeDialog(3);
        Audioplayer_1608963915_93bcb5baaf.access$5300(this.audioplayer);
        Audioplayer_1608963915_93bcb5baaf.access$5500(this.audioplayer);
        Audioplayer_1608963915_93bcb5baaf audioplayer = this.audioplayer;
        audioplayer.infoTitle = this.item.title;
        audioplayer.infoTrackNumber = "";
        audioplayer.infoCartNumber = "";
        audioplayer.infoArtistName = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoDescription = this.item.description;
        Audioplayer_1608963915_93bcb5baaf.access$5100(audioplayer);
        this.audioplayer.showTrackInfo = true;
        this.audioplayer.showDialog(2);
    }

}
