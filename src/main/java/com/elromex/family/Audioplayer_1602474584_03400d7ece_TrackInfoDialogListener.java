/*
 * Fills the player's track fields from a TrackInfo result for one item and shows the expanded card
 * and dialog 2; it touches views and dialogs, so it must run on the UI thread.
 */
package com.elromex.family;

/**
 * Runs when track info arrives: it closes dialog 3, fills the track fields and opens dialog 2.
 */
final class Audioplayer_1602474584_03400d7ece_TrackInfoDialogListener implements TrackInfoCallback
{
    final Audioplayer_1608964030_634eb936e7 audioplayer;
    final AudioItem item;
    
    Audioplayer_1602474584_03400d7ece_TrackInfoDialogListener(final Audioplayer_1608964030_634eb936e7 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed first, whatever the result.
        this.audioplayer.removeDialog(3);
        this.audioplayer.resetProgressBars();
        this.audioplayer.trackName = this.item.name;
        // A null result empties album, artist and duration instead of failing; the station is
        // always cleared and the stream always comes from the item.
        if (trackInfo != null) {
            this.audioplayer.trackArtist = trackInfo.artist;
            this.audioplayer.trackAlbum = trackInfo.album;
            this.audioplayer.trackDuration = trackInfo.duration;
        }
        else {
            this.audioplayer.trackArtist = "";
            this.audioplayer.trackAlbum = "";
            this.audioplayer.trackDuration = "";
        }
        this.audioplayer.trackStation = "";
        this.audioplayer.trackStream = this.item.stream;
        this.audioplayer.updateSmallCardView();
        this.audioplayer.smallCardExpanded = true;
        // Runs after smallCardExpanded is true, unlike in
        // Audioplayer_1602474584_03400d7ece_ShowTrackInfoRunnable, where it runs first.
        this.audioplayer.displaySmallCard();
        this.audioplayer.showDialog(2);
    }
}
