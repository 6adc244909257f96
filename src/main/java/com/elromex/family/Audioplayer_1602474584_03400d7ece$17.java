package com.elromex.family;

/**
 * Runs when track info arrives: it closes dialog 3, fills the track fields and opens dialog 2.
 */
final class Audioplayer_1602474584_03400d7ece$17 implements TrackInfoCallback
{
    final Audioplayer_1602474584_03400d7ece audioplayer;
    final AudioItem item;
    
    Audioplayer_1602474584_03400d7ece$17(final Audioplayer_1602474584_03400d7ece audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1602474584_03400d7ece.access$5300(this.audioplayer);
        this.audioplayer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audioplayer.trackArtist = trackInfo.artist;
            this.audioplayer.trackAlbum = trackInfo.album;
            this.audioplayer.trackYear = trackInfo.year;
        }
        else {
            this.audioplayer.trackArtist = "";
            this.audioplayer.trackAlbum = "";
            this.audioplayer.trackYear = "";
        }
        this.audioplayer.trackComment = "";
        this.audioplayer.trackDescription = this.item.description;
        Audioplayer_1602474584_03400d7ece.access$5100(this.audioplayer);
        this.audioplayer.trackInfoLoaded = true;
        // Runs after trackInfoLoaded is true, unlike the runnable in $18, where it runs first.
        Audioplayer_1602474584_03400d7ece.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
