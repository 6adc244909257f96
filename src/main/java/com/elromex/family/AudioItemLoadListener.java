package com.elromex.family;

//===========================================================================
//AudioItemLoadListener class
//===========================================================================
final class AudioItemLoadListener implements LoadCallback {

  //-- Outer-Class Audioplayer_1608964030_634eb936e7.this
  final Audioplayer_1608964030_634eb936e7 owner;

  //-- Other instance vars
  final AudioItem item;

  //---------------------------------------------------------------------------
  //AudioItemLoadListener -- Constructor(s)
  //---------------------------------------------------------------------------

  /**
   * AudioItemLoadListener(Audioplayer_1608964030_634eb936e7 o, AudioItem item)<br>
   * Class constructor.<br>
   * @param o the player
   * @param item the audio item
   */
  AudioItemLoadListener(Audioplayer_1608964030_634eb936e7 o, AudioItem item) {

    // Binds one AudioItem to the player, so the result is applied to the item that asked for it.
    owner = o;
    this.item = item;
  }

  //---------------------------------------------------------------------------
  //LoadCallback methods
  //---------------------------------------------------------------------------

  /**
   * onLoaded(LoadResult result)<br>
   * Called when the AudioItem is loaded.<br>
   *
   * @param result the load result<br>
   *
   */
  @Override
public final void onLoaded(LoadResult result) {

    // Passes the item along with the result to the owner.
    owner.updateAudioItemOnLoad(item, result);
  }

  /**
   * onError(String message, int errorCode)<br>
   * Called when an error occurs.<br>
   *
   * @param message the message<br>
   * @param errorCode the error code<br>
   *
   */
  @Override
public final void onError(String message, int errorCode) {

    // Only codes -3 and -1 store the message in owner.errorMessage. Any other code is dropped, and
    // an earlier message is kept.
    if (errorCode==-3 || errorCode==-1)
      owner.errorMessage = message;
  }
}
