package com.elromex.family;

//===========================================================================
//TrackInfoDialogListener class
//===========================================================================
final class TrackInfoDialogListener implements TrackInfoCallback {


//-- Outer-Class Audioplayer_1608964030_634eb936e7.this
final Audioplayer_1608964030_634eb936e7 owner;

//-- Other instance vars
final AudioItem item;



//---------------------------------------------------------------------------
//TrackInfoDialogListener - Constructors
//---------------------------------------------------------------------------

/**
 * TrackInfoDialogListener(Audioplayer_1608964030_634eb936e7 o, AudioItem item)<br>
 * Class constructor.<br>
 * 
 * @param o the player
 * @param item the audio item
 */
TrackInfoDialogListener(Audioplayer_1608964030_634eb936e7 o, AudioItem item) {
  
  // Keeps the player and the item whose info is being shown.
  owner = o;
  this.item = item;
}

/**
 * onTrackInfo(TrackInfo info)<br>
 * Called when track info become available.<br>
 *
 * @param info the track information<br>
 *
 */
@Override
public final void onTrackInfo(TrackInfo info) {
  
  // close the progress pop-up
  owner.removeDialog(3);
  
  // Reset Progress Bars
  owner.resetProgressBars();
  
  //-- Name
  String name = item.name;
  // All track fields are set before updateSmallCardView, so the card shows the new values.
  owner.trackName = name;
  
  //-- Get Values from TrackInfo object (if available)
  String album    = "";
  String artist   = "";
  String duration = "";
  
  // When info is null, album, artist and duration stay empty strings.
  if (info!=null) {
    
    album    = info.album;
    artist   = info.artist;
    duration = info.duration;
  }

  owner.trackAlbum = album;
  owner.trackArtist = artist;
  owner.trackDuration = duration;
  
  //-- Station
  owner.trackStation = "";
  
  //-- Stream
  String stream = item.stream;
  owner.trackStream = stream;
  
  //-- Update Small Card View
  owner.updateSmallCardView();
  
  
  //-- <AUTO-EXPAND SMALL-CARD>
  owner.smallCardExpanded = true;
  // smallCardExpanded is set before displaySmallCard is called.
  owner.displaySmallCard();
  
  //-- </AUTO-EXPAND SMALL-CARD>
  
  // pop-up the track info dialog
  owner.showDialog(2);
}
}
