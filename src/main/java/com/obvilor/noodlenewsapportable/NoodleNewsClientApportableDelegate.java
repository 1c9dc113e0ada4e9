/*
 * Forwards each creative and more-games show or dismiss callback to native code, passing its
 * arguments through unchanged, after logging the callback name at debug level under one shared
 * tag.
 */
package com.obvilor.noodlenewsapportable;

import android.util.Log;

import com.obvilor.noodlenews.INoodleNewsClientDelegate;
import com.obvilor.noodlenews.promotion.Creative;

public class NoodleNewsClientApportableDelegate implements INoodleNewsClientDelegate
{
  public void willShowCreative(Creative creative, boolean isVideo)
  {
    Log.d("[NN] JAVA", "willShowCreative");
    nativeWillShowCreative(creative, isVideo);
  }
  public void didDismissCreative(Creative creative, boolean positive)
  {
    Log.d("[NN] JAVA", "didDismissCreative");
    nativeDidDismissCreative(creative, positive);
  }
  public void willShowMoreGames()
  {
    Log.d("[NN] JAVA", "willShowMoreGames");
    nativeWillShowMoreGames();
  }
  public void didDismissMoreGames()
  {
    Log.d("[NN] JAVA", "didDismissMoreGames");
    nativeDidDismissMoreGames();
  }
  /**
   * Static, so native code receives no delegate instance; a loaded native library must provide
   * these before any callback fires, or the call throws UnsatisfiedLinkError.
   */
  public static native void nativeWillShowCreative(Creative creative, boolean isVideo);
  public static native void nativeDidDismissCreative(Creative creative, boolean positive);
  public static native void nativeWillShowMoreGames();
  public static native void nativeDidDismissMoreGames();
}
