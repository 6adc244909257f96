package com.elromex.family;

final class Audioplayer_1608963915_93bcb5baaf$17 implements TrackInfoCallback {
    final Audioplayer_1608963915_93bcb5baaf audioplayer;
    final AudioItem item;


    Audioplayer_1608963915_93bcb5baaf$17(Audioplayer_1608963915_93bcb5baaf aAudioplayer, AudioItem aItem) {
        this.audioplayer = aAudioplayer;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo empties the number, cart and artist fields. The album is always
        // cleared, while the title and description always come from the item. showTrackInfo is set
        // before access$5500 and showDialog(2).
        this.audioplayer.removeDialog(3);
        Audioplayer_1608963915_93bcb5baaf.access$5300(this.audioplayer);
        Audioplayer_1608963915_93bcb5baaf audioplayer = this.audioplayer;
        audioplayer.infoTitle = this.item.title;
        if(trackInfo != null) {
            audioplayer.infoTrackNumber = trackInfo.trackNumber;
            audioplayer.infoCartNumber = trackInfo.cartNumber;
            audioplayer.infoArtistName = trackInfo.artistName;
        }
        else {
            audioplayer.infoTrackNumber = "";
            audioplayer.infoCartNumber = "";
            audioplayer.infoArtistName = "";
        }
        audioplayer.infoAlbum = "";
        audioplayer.infoDescription = this.item.description;
        Audioplayer_1608963915_93bcb5baaf.access$5100(audioplayer);
        this.audioplayer.showTrackInfo = true;
        Audioplayer_1608963915_93bcb5baaf.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }

}
