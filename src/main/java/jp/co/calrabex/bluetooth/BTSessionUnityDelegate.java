/*
 * Forwards BTSession events to a Unity GameObject named by mReceiverName through
 * UnityPlayer.UnitySendMessage. The argument is a device address, the encoded data, or an empty
 * string. Client and server connection events both map to OnPeerConnected and OnPeerDisconnected,
 * so the Unity side sees one kind of peer event whichever role the session plays. onClientStarted
 * sends OnPeerStarted.
 */
package jp.co.calrabex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BTSessionUnityDelegate implements BTSessionDelegate {
	private final static String TAG = "BTSessionUnityDelegate";
	protected String mReceiverName;
	/**
	 * Static, so all instances share it; it is set at class load and refreshed by activity().
	 */
	protected static Activity mActivity = UnityPlayer.currentActivity;
	
	public BTSessionUnityDelegate(String receiverName) {
		mReceiverName = receiverName;
	}

	public Activity activity() {
		if (UnityPlayer.currentActivity != null) mActivity = UnityPlayer.currentActivity; // the current one, not the one at class load
		return mActivity;
	}

	public void onReceivedData(BTSession manager, String message) {
		// A null message is not sent.
		if (message != null) UnityPlayer.UnitySendMessage(mReceiverName, "OnReceiveData" , message);
	}

	public void onPeerAvailable(BTSession manager, BluetoothDevice remoteDevice) {
		if (remoteDevice != null) {
			Log.d(TAG, "OnPeerAvailable");
			// Sends the address, not the name; BTSession.getPeerName maps it back to the stored
			// name.
			UnityPlayer.UnitySendMessage(mReceiverName, "OnPeerAvailable", remoteDevice.getAddress());
		}
	}

	public void onPeerSearchFinished(BTSession manager) {
		Log.d(TAG, "OnPeerSearchFinished");
		UnityPlayer.UnitySendMessage(mReceiverName, "OnPeerSearchFinished", "");		
	}
	
	public void onClientStarted(BTSession manager) {
		Log.d(TAG, "OnClientStarted");
		UnityPlayer.UnitySendMessage(mReceiverName, "OnPeerStarted", "");
	}

	public void onServerStarted(BTSession manager) {
		Log.d(TAG, "OnServerStarted");
		UnityPlayer.UnitySendMessage(mReceiverName, "OnServerStarted", "");
	}

	public void onClientConnected(BTSession manager, BluetoothDevice remoteDevice) {
		Log.d(TAG, "OnClientConnected (" + remoteDevice.getAddress() + ")");
		UnityPlayer.UnitySendMessage(mReceiverName, "OnPeerConnected" , remoteDevice.getAddress());
	}

	public void onClientDisconnected(BTSession manager, BluetoothDevice remoteDevice) {
		Log.d(TAG, "OnClientDisconnected(" + remoteDevice.getAddress() + ")");
		UnityPlayer.UnitySendMessage(mReceiverName, "OnPeerDisconnected", remoteDevice.getAddress());
	}

	public void onServerConnected(BTSession manager, BluetoothDevice remoteDevice) {
		Log.d(TAG, "OnServerConnected(" + remoteDevice.getAddress() + ")");
		UnityPlayer.UnitySendMessage(mReceiverName, "OnPeerConnected" , remoteDevice.getAddress());
	}

	public void onServerDisconnected(BTSession manager, BluetoothDevice remoteDevice) {
		Log.d(TAG, "OnServerDisconnected(" + remoteDevice.getAddress() + ")");
		UnityPlayer.UnitySendMessage(mReceiverName, "OnPeerDisconnected", remoteDevice.getAddress());
	}
}
