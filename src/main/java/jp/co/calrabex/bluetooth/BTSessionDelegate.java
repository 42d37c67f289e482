/*
 * Defines the callbacks through which BTSession reports discovery, connection and received-data
 * events. activity() supplies the Activity used to register the discovery receiver, request
 * discoverability and post events to the UI thread.
 */
package jp.co.calrabex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.util.EventListener;

public interface BTSessionDelegate extends EventListener{
	Activity activity();
	
	void onClientStarted(BTSession manager);
	void onServerStarted(BTSession manager);
	void onPeerAvailable(BTSession manager, BluetoothDevice device);
	void onPeerSearchFinished(BTSession manager);

	void onClientConnected(BTSession manager, BluetoothDevice device);
	void onClientDisconnected(BTSession manager, BluetoothDevice device);
	void onServerConnected(BTSession manager, BluetoothDevice device);
	void onServerDisconnected(BTSession manager, BluetoothDevice device);
	
	/**
	 * message is the Base64 text built by BTSession.receivedData.
	 */
	void onReceivedData(BTSession manager, String message);
}
