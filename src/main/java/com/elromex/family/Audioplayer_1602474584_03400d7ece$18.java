package com.elromex.family;

/**
 * Opens dialog 2 with only the item's title and description; the other metadata fields are
 * cleared.
 */
final class Audioplayer_1602474584_03400d7ece$18 implements Runnable
{
    final Audioplayer_1602474584_03400d7ece audioplayer;
    final AudioItem item;
    
    Audioplayer_1602474584_03400d7ece$18(final Audioplayer_1602474584_03400d7ece audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1602474584_03400d7ece.access$5300(this.audioplayer);
        // Called before the fields are set and before trackInfoLoaded is true, the reverse of the
        // order in $17.
        Audioplayer_1602474584_03400d7ece.access$5500(this.audioplayer);
        this.audioplayer.trackTitle = this.item.title;
        this.audioplayer.trackArtist = "";
        this.audioplayer.trackAlbum = "";
        this.audioplayer.trackYear = "";
        this.audioplayer.trackComment = "";
        this.audioplayer.trackDescription = this.item.description;
        Audioplayer_1602474584_03400d7ece.access$5100(this.audioplayer);
        this.audioplayer.trackInfoLoaded = true;
        this.audioplayer.showDialog(2);
    }
}
