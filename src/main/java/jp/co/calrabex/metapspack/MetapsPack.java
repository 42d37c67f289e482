/*
 * Static bridge from Unity to the Metaps SDK: Init passes credentials and a mode, and ViewWall
 * opens the offer wall.
 */
package jp.co.calrabex.metapspack;

import com.unity3d.player.UnityPlayerActivity;

import net.metaps.sdk.Factory;

public class MetapsPack {
	public static void Init( final UnityPlayerActivity act, String client_id, String app_id, String app_key, int mode ){
		int sdk_mode;

		// Any mode but 1 maps to 0, so 2 becomes 0.
		if ( mode == 1 ){
			sdk_mode = 1;
		}else{
			sdk_mode = 0;
		}

	    Factory.initialize(act,null,client_id,app_id,app_key,sdk_mode);
	}

	public static void ViewWall( final UnityPlayerActivity act, String user_id ){
	    Factory.launchOfferWall(act,user_id,"");
	}
}
