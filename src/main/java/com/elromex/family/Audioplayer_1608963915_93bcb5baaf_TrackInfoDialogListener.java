package com.elromex.family;

final class Audioplayer_1608963915_93bcb5baaf_TrackInfoDialogListener implements TrackInfoCallback {
    final Audioplayer_1608964030_634eb936e7 audioplayer;
    final AudioItem item;


    Audioplayer_1608963915_93bcb5baaf_TrackInfoDialogListener(Audioplayer_1608964030_634eb936e7 aAudioplayer, AudioItem aItem) {
        this.audioplayer = aAudioplayer;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo empties the album, artist and duration fields. The station is always
        // cleared, while the name and stream always come from the item. smallCardExpanded is set
        // before displaySmallCard and showDialog(2).
        this.audioplayer.removeDialog(3);
        this.audioplayer.resetProgressBars();
        audioplayer.trackName = this.item.name;
        if(trackInfo != null) {
            audioplayer.trackAlbum = trackInfo.album;
            audioplayer.trackArtist = trackInfo.artist;
            audioplayer.trackDuration = trackInfo.duration;
        }
        else {
            audioplayer.trackAlbum = "";
            audioplayer.trackArtist = "";
            audioplayer.trackDuration = "";
        }
        audioplayer.trackStation = "";
        audioplayer.trackStream = this.item.stream;
        audioplayer.updateSmallCardView();
        this.audioplayer.smallCardExpanded = true;
        this.audioplayer.displaySmallCard();
        this.audioplayer.showDialog(2);
    }

}
