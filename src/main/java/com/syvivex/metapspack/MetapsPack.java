/*
 * Static bridge for a Unity activity: Init starts the Metaps SDK with the app id and a 0/1 mode,
 * and ViewWall opens the offer wall for a user.
 */
package com.syvivex.metapspack;

import com.unity3d.player.UnityPlayerActivity;

import net.metaps.sdk.Factory;

public class MetapsPack {
  public static void Init(UnityPlayerActivity act, String app_id, int mode) 
  {
	  // SDK mode: 1 when mode is 1, otherwise 0
	  Factory.initialize( act, null, app_id, (mode == 1) ? 1 : 0); 
  }

  public static void ViewWall(UnityPlayerActivity act, String user_id) {
	  Factory.launchOfferWall(act, user_id, "");
  }
}
