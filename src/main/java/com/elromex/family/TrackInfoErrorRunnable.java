package com.elromex.family;

import android.widget.Toast;

//===========================================================================
// TrackInfoErrorRunnable class
//===========================================================================
final class TrackInfoErrorRunnable implements Runnable {
  
  //-- Outer-Class Audioplayer_1608964030_634eb936e7.this
  final Audioplayer_1608964030_634eb936e7 owner;
  
  //---------------------------------------------------------------------------
  //TrackInfoErrorRunnable - Constructor
  //---------------------------------------------------------------------------
  
  /**
   * TrackInfoErrorRunnable(Audioplayer_1608964030_634eb936e7 o)<br>
   * Class constructor.<br>
   */
  TrackInfoErrorRunnable(Audioplayer_1608964030_634eb936e7 o) {
    
    // The owner also serves as the Context for the Toast.
    owner = o;
  }
  
  /**
   * run()<br>
   * Closes the progress pop-up and shows the error.<br>
   */
  @SuppressWarnings("synthetic-access")
  @Override
  public final void run() {
    
    // close the progress pop-up
    owner.removeDialog(3);
    
    // Toast.makeText needs a thread with a Looper, so this must run on one, such as the main
    // thread.
    Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    t.show();
  }
}
