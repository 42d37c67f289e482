// Stand-in for Unity's player activity: a plain Activity that makes itself UnityPlayer.currentActivity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activities extend this class and call super for onCreate, onStart, onStop,
 * onDestroy, onActivityResult and onRequestPermissionsResult; all but onCreate are Activity's own.
 */
public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
