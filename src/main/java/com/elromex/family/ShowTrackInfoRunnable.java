package com.elromex.family;

//===========================================================================
// ShowTrackInfoRunnable class
//===========================================================================
final class ShowTrackInfoRunnable implements Runnable {
  
  // shows the track with its name only
  final Audioplayer_1608964030_634eb936e7 owner;
  final AudioItem item;
  
  //---------------------------------------------------------------------------
  // ShowTrackInfoRunnable - Constructors
  //---------------------------------------------------------------------------
  ShowTrackInfoRunnable(Audioplayer_1608964030_634eb936e7 o, AudioItem item) {
    
    // Used when no TrackInfo is available: the card gets the name and stream only.
    owner = o;
    this.item = item;
  }

  /**
   * run()<br>
   * Shows the track info dialog.<br>
   */
  @Override
  public final void run() {
    
    // close the progress pop-up
    owner.removeDialog(3);
    
    // Reset Progress Bars
    owner.resetProgressBars();
    
    // Here the card is displayed before the track fields are filled and before smallCardExpanded
    // is set.
    owner.displaySmallCard();
    
    //-- Name
    String name = item.name;
    owner.trackName = name;
    
    //-- No TrackInfo object: empty values
    String album    = "";
    // Album, artist and duration are always empty on this path.
    String artist   = "";
    String duration = "";
    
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
    
    // The flag is set after the card is displayed and after the view update.
    owner.smallCardExpanded = true;
    
    // pop-up the track info dialog
    owner.showDialog(2);
  }
}
