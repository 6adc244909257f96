package com.elromex.family;

final class Audioplayer_1608963915_93bcb5baaf_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1608964030_634eb936e7 audioplayer;
    final AudioItem item;


    Audioplayer_1608963915_93bcb5baaf_ShowTrackInfoRunnable(Audioplayer_1608964030_634eb936e7 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same display as a null TrackInfo, with all track fields emptied. Here
        // displaySmallCard runs before the fields are filled, not after smallCardExpanded is set.
        this.audioplayer.removeDialog(3);
        this.audioplayer.resetProgressBars();
        this.audioplayer.displaySmallCard();
        audioplayer.trackName = this.item.name;
        audioplayer.trackAlbum = "";
        audioplayer.trackArtist = "";
        audioplayer.trackDuration = "";
        audioplayer.trackStation = "";
        audioplayer.trackStream = this.item.stream;
        audioplayer.updateSmallCardView();
        this.audioplayer.smallCardExpanded = true;
        this.audioplayer.showDialog(2);
    }

}
