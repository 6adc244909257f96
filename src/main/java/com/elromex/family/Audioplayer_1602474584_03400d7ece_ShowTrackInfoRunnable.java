package com.elromex.family;

/**
 * Opens dialog 2 with only the item's name and stream; the other metadata fields are
 * cleared.
 */
final class Audioplayer_1602474584_03400d7ece_ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1608964030_634eb936e7 audioplayer;
    final AudioItem item;
    
    Audioplayer_1602474584_03400d7ece_ShowTrackInfoRunnable(final Audioplayer_1608964030_634eb936e7 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.resetProgressBars();
        // Called before the fields are set and before smallCardExpanded is true, the reverse of the
        // order in Audioplayer_1602474584_03400d7ece_TrackInfoDialogListener.
        this.audioplayer.displaySmallCard();
        this.audioplayer.trackName = this.item.name;
        this.audioplayer.trackArtist = "";
        this.audioplayer.trackAlbum = "";
        this.audioplayer.trackDuration = "";
        this.audioplayer.trackStation = "";
        this.audioplayer.trackStream = this.item.stream;
        this.audioplayer.updateSmallCardView();
        this.audioplayer.smallCardExpanded = true;
        this.audioplayer.showDialog(2);
    }
}
