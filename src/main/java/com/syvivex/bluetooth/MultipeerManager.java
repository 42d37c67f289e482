/*
 * Connects a Unity scene to other devices over Bluetooth RFCOMM and reports every event back
 * through UnitySendMessage to one fixed game object. The Unity side calls bind, then beginSession,
 * then connectRequest, sendData, setSessionAvailable or endSession on the shared instance. A
 * server listens on up to four slots, each a ServerThread on its own UUID that hands an accepted
 * socket to a ConnectedThread under the same slot key. A client discovers devices into
 * candidateServers and connects one ClientThread, whose link is filed under slot "0". The enabled
 * flag decides whether closing a connection reopens its slot for listening.
 */
package com.syvivex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MultipeerManager
{
  static private final String TAG = "MultipeerManager";
  
  // UnitySendMessage
  static private final String BIND_OBJECT = "MultipeerController__";
  /**
   * These name the methods on that object. Each receives one string argument, which may be an
   * address, a result code, JSON or an empty string.
   */
  static private final String METHOD_RECEIVE_BT_DIALOG_RESULT = "ReceiveBTDialogResult";
  static private final String METHOD_ON_CONNECT_FAILED = "OnConnectFailed";
  static private final String METHOD_ON_PEER_AVAILABLE = "OnPeerAvailable";
  static private final String METHOD_ON_PEER_CONNECTED = "OnPeerConnected";
  static private final String METHOD_ON_PEER_DISCONNECTED = "OnPeerDisconnected";
  static private final String METHOD_ON_RECEIVE_DATA = "OnReceiveData";
  
  // activity results
  static private final int REQUEST_BLUETOOTH_DISCOVERABLE_RESULT = 904001;
  
  // server status post text
  static private final String STATUS_SERVER_NOT_AVAILABLE = "NotAvailable";
  
  /**
   * While false, the trace helpers log nothing. logWarning and logError still write to the log.
   */
  static private final boolean isDebug = false;
  static public MultipeerManager getInstance()
  {
    return innerInstance;
  }
  
  /**
   * The instance is created when the class loads, and the constructor is private, so getInstance
   * always returns this one object.
   */
  static private MultipeerManager innerInstance = new MultipeerManager();
  private MultipeerManager()
  {
  }
  
  static private Activity currentActivity = null;
  /**
   * The activity is read from UnityPlayer on the first call and cached. Later calls return the
   * cached activity even if Unity's current activity has changed since.
   */
  static public Activity activity()
  {
    if (currentActivity == null) {
      currentActivity = UnityPlayer.currentActivity;
    }
    return currentActivity;
  }
  
  /**
   * This is meant to be fed from the activity's onActivityResult. It claims only the discoverable
   * request and passes resultCode to Unity as text, for example "300" when the user accepts the
   * 300 s request, or "0" when the user cancels.
   */
  static public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case REQUEST_BLUETOOTH_DISCOVERABLE_RESULT: {
        sendMessage(METHOD_RECEIVE_BT_DIALOG_RESULT, String.valueOf(resultCode));
        return true;
      }
      default: return false;
    }
  }
  
  private BluetoothAdapter bluetoothAdapter = null;
  
  private boolean asServer = false;
  private String displayName = null;
  private String serviceTag = null;
  
  /**
   * Stores the role, the name and the tag, and derives four name-based UUIDs from tag + ".peer.1"
   * to ".peer.4". Server and client using the same tag therefore agree on the same four. This must
   * run before beginSession, which needs displayName and UUIDs.
   */
  public void bind(boolean asServer, String displayName, String serviceTag)
  {
    traceBeginMethod("bind(" + asServer + ", " + displayName + ", " + serviceTag + ")");
    
    this.asServer = asServer;
    this.displayName = displayName;
    this.serviceTag = serviceTag;
    
    UUIDs = new UUID[] {
        UUID.nameUUIDFromBytes((serviceTag + ".peer.1").getBytes()),
        UUID.nameUUIDFromBytes((serviceTag + ".peer.2").getBytes()),
        UUID.nameUUIDFromBytes((serviceTag + ".peer.3").getBytes()),
        UUID.nameUUIDFromBytes((serviceTag + ".peer.4").getBytes()),
    };
    
    traceEndMethod("bind(" + asServer + ", " + displayName + ", " + serviceTag + ")");
  }
  
  /**
   * Only traces; it releases nothing.
   */
  public void unbind()
  {
    traceBeginMethod("unbind()");
    
    traceEndMethod("unbind()");
  }
  
  /**
   * Blocks the caller while it sets up the session. It fetches the adapter, turns Bluetooth on if
   * needed, renames the adapter, starts observing broadcasts, then starts listening or discovery
   * depending on the role. On success it returns the local adapter address. On failure it sends
   * OnConnectFailed with an empty message and returns an empty string.
   */
  public String beginSession()
  {
    traceBeginMethod("beginSession()");
  
    if (bluetoothAdapter == null) {
      activity().runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
      });
      // The adapter is fetched on the UI thread, and this fixed 250 ms wait gives that runnable
      // time to run. The check below reads whatever has been set by then.
      threadSleep(250);
    }
    if (bluetoothAdapter == null) {
      // notify connect failed 
      sendMessage(METHOD_ON_CONNECT_FAILED, "");
      traceEndMethod("beginSession()");
      return "";
    }
    
    if (bluetoothAdapter.isEnabled() == false) {
      // Blocks the caller, polling every 250 ms for up to 40 × 250 ms = 10 s, until the adapter
      // reports enabled. A refused enable, or one that never completes, fails as above.
      int i = bluetoothAdapter.enable() == true ? 40 : 0;
      while (i > 0 && bluetoothAdapter.isEnabled() == false) {
        threadSleep(250);
        i--;
      }
      if (bluetoothAdapter.isEnabled() == false) {
        sendMessage(METHOD_ON_CONNECT_FAILED, "");
        traceEndMethod("beginSession()");
        return "";
      }
    }
    // Peers see this name during discovery. registerDevice on clients skips any device whose name
    // is "NotAvailable".
    bluetoothAdapter.setName(displayName);
    
    // The receiver is registered before listening or discovery starts, so that found devices and
    // ACL disconnects are not missed.
    beginObserveBluetooth();
    
    if (asServer == true) {
      beginAsServer();
    }
    else {
      beginAsClient();
    }
    
    traceEndMethod("beginSession()");
    return bluetoothAdapter.getAddress();
  }
  
  /**
   * Tears down in a set order: stop discovery, forget candidates, flag the client thread, close
   * the listening slots, then close each connection and report it to Unity, and finally unregister
   * the receiver.
   */
  public void endSession()
  {
    traceBeginMethod("endSession()");
  
    cancelDiscovery();
    
    candidateServers.clear();
  
    if (clientThread != null) {
      clientThread.cancel();
      clientThread = null;
    }
    // ServerThread.cancel closes the listening socket, which makes a blocked accept fail and ends
    // that thread's run.
    Iterator<ServerThread> svi = serverThreads.values().iterator();
    while (svi.hasNext()) {
      ServerThread thread = svi.next();
      if (thread != null) {
        thread.cancel();
      }
    }
    serverThreads.clear();
    
    enabled = false; // no slot reopens while the connections close
    Iterator<ConnectedThread> cti = connectedThreads.values().iterator();
    while (cti.hasNext()) {
      ConnectedThread thread = cti.next();
      if (thread != null) {
        thread.cancel();
        // Unity gets one OnPeerDisconnected for each open connection, posted to the UI thread.
        notifyPeerDisconnected(thread.deviceAddress);
      }
    }
    connectedThreads.clear();
    
    endObserveBluetooth();
    
    traceEndMethod("endSession()");
  }
  
  /**
   * Used on the client side. It drops discovery results and every existing link before dialing the
   * new server, so a client holds at most one connection.
   */
  public void connectRequest(String peerID)
  {
    traceBeginMethod("connectRequest(" + peerID + ")");
    
    cancelDiscovery();
  
    candidateServers.clear();
    
    // ClientThread.cancel only raises a flag. An attempt already in progress finishes and then
    // closes its socket.
    if (clientThread != null) {
      clientThread.cancel();
      clientThread = null;
    }
  
    enabled = false; // no slot reopens while the connections close
    for (ConnectedThread thread : connectedThreads.values()) {
      if (thread != null) {
        thread.cancel();
      }
    }
    connectedThreads.clear();
  
    // Only the text after the first newline is used as the address, for example "Name\nAA:BB"
    // becomes "AA:BB". An ID without a newline is used unchanged.
    int i = peerID.indexOf("\n");
    if (i >= 0) peerID = peerID.substring(i + 1);
    clientThread = new ClientThread(peerID);
    clientThread.start();
    
    traceEndMethod("connectRequest(" + peerID + ")");
  }
  
  /**
   * Only traces; connections are not gated on acceptance here.
   */
  public void connectAccept(String peerID)
  {
    traceBeginMethod("connectAccept(" + peerID + ")");
    
    traceEndMethod("connectAccept(" + peerID + ")");
  }
  
  public void connectDeny(String peerID)
  {
    traceBeginMethod("connectDeny(" + peerID + ")");
    
    int i = peerID.indexOf("\n");
    if (i != -1) {
      peerID = peerID.substring(i + 1);
    }
    // Closes the connection to that address, if there is one, and forgets the address as a
    // candidate. The same newline stripping as in connectRequest applies first.
    unregisterDevice(peerID);
    
    traceEndMethod("connectDeny(" + peerID + ")");
  }
  
  /**
   * While true, ConnectedThread.cancel reopens the closed slot with a new ServerThread. Only
   * setSessionAvailable(true) sets it.
   */
  private boolean enabled = false;
  public void setSessionAvailable(boolean available)
  {
    traceBeginMethod("setSessionAvailable(" + available + ")");
    
    if (available == true) {
      enabled = true;
    }
    else {
      // Turning availability off stops accepting new peers and stops discovery. Connections that
      // are already open stay open.
      onFinishedDiscovery();
    }
    
    traceEndMethod("setSessionAvailable(" + available + ")");
  }
  
  /**
   * Looks in the discovery results first, which are keyed by address, then among open connections
   * by remote address. It returns null when neither holds the ID.
   */
  public String getPeerName(String peerID)
  {
    traceBeginMethod("getPeerName(" + peerID + ")");
  
    String result = null;
    result = candidateServers.get(peerID);
    if (result == null) {
      // Connectedから取得を試す
      Iterator<ConnectedThread> cti = connectedThreads.values().iterator();
      while (cti.hasNext()) {
        ConnectedThread thread = cti.next();
        if (peerID.equals(thread.deviceAddress)) {
          result = thread.deviceName;
          break;
        }
      }
    }
    
    traceEndMethod("getPeerName(" + peerID + ")");
    return result;
  }
  
  /**
   * Broadcasts to every open connection. A send that fails is only logged, and null data sends
   * nothing.
   */
  public void sendData(String data)
  {
    traceBeginMethod("sendData(" + data + ")");
    
    if (data == null) {
      traceLog("data is null.");
    }
    else {
      Iterator<ConnectedThread> cti = connectedThreads.values().iterator();
      while (cti.hasNext()) {
        ConnectedThread thread = cti.next();
        if (thread != null) {
          thread.sendStringData(data);
        }
      }
    }
    
    traceEndMethod("sendData(" + data + ")");
  }
  
  /**
   * Skipped without any notice when either argument is null. Callers pass "" rather than null to
   * send an empty message.
   */
  static private void sendMessage(final String methodName, final String message)
  {
    if (methodName != null && message != null) {
      traceBeginMethod("sendMessage(" + methodName + ", " + message + ")");
      UnityPlayer.UnitySendMessage(BIND_OBJECT, methodName, message);
      traceEndMethod("sendMessage(" + methodName + ", " + message + ")");
    }
  }
  
  private void notifyConnectFailed(final String peerID)
  {
    traceBeginMethod("notifyConnectFailed(" + peerID + ")");
    // Worker threads call these notifiers, so the message is posted to the UI thread.
    activity().runOnUiThread(new Runnable() {
      public void run()
      {
        sendMessage(METHOD_ON_CONNECT_FAILED, peerID);
      }
    });
    traceEndMethod("notifyConnectFailed(" + peerID + ")");
  }
  
  private void notifyPeerAvailable(final String peerID)
  {
    traceBeginMethod("notifyPeerAvailable(" + peerID + ")");
    // Not posted, because its only caller is registerDevice, which runs from the receiver on the
    // main thread.
    sendMessage(METHOD_ON_PEER_AVAILABLE, peerID);
    traceEndMethod("notifyPeerAvailable(" + peerID + ")");
  }
  
  private void notifyPeerConnected(final String peerID)
  {
    traceBeginMethod("notifyPeerConnected(" + peerID + ")");
    activity().runOnUiThread(new Runnable() {
      public void run()
      {
        sendMessage(METHOD_ON_PEER_CONNECTED, peerID);
      }
    });
    traceEndMethod("notifyPeerConnected(" + peerID + ")");
  }
  
  private void notifyPeerDisconnected(final String peerID)
  {
    traceBeginMethod("notifyPeerDisconnected(" + peerID + ")");
    activity().runOnUiThread(new Runnable() {
      public void run()
      {
        sendMessage(METHOD_ON_PEER_DISCONNECTED, peerID);
      }
    });
    traceEndMethod("notifyPeerDisconnected(" + peerID + ")");
  }
  
  private void notifyReceiveData(final String peerID, final String data)
  {
    traceBeginMethod("notifyReceiveData(" + peerID + ")");
    activity().runOnUiThread(new Runnable() {
      public void run()
      {
        // Unity receives one JSON object with the keys peerID and data, for example peerID "AA"
        // and data "hi". The key order is not fixed.
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("peerID", peerID);
        dict.put("data", data);
        JSONObject json = new JSONObject(dict);
        sendMessage(METHOD_ON_RECEIVE_DATA, json.toString());
      }
    });
    traceEndMethod("notifyReceiveData(" + peerID + ")");
  }
  
  /**
   * Set by bind. Server slot i listens on UUIDs[i], and clients try the UUIDs in index order.
   */
  static private UUID[] UUIDs = null;
  // The server threads file and move their slots while the caller and the UI thread read them.
  private Map<String, ServerThread> serverThreads = new ConcurrentHashMap<String, ServerThread>();
  /**
   * Keyed by the slot index as text ("0" to "3"). On a client the only key is "0".
   */
  private Map<String, ConnectedThread> connectedThreads = new ConcurrentHashMap<String, ConnectedThread>();
  private ClientThread clientThread = null;
  /**
   * Maps the address to the device name for devices found during discovery.
   */
  private HashMap<String, String> candidateServers = new HashMap<String, String>();
  
  private void beginAsServer()
  {
    traceBeginMethod("beginAsServer()");
    
    // Starts only the slots that neither listen nor hold a peer, so nothing new starts when all
    // four are already listening.
    for (int i = 0; i < UUIDs.length; i++) {
      String key = String.valueOf(i);
      if (serverThreads.containsKey(key) == true || connectedThreads.containsKey(key) == true) continue;
      ServerThread thread = new ServerThread(i);
      thread.start();
      // Uses the same key that was checked above, so the next beginAsServer skips this slot while
      // it listens.
      serverThreads.put(String.valueOf(i), thread);
    }
    
    // Asks the user to make the device discoverable for 300 s. The user's answer comes back
    // through handleActivityResult.
    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    activity().startActivityForResult(discoverableIntent, REQUEST_BLUETOOTH_DISCOVERABLE_RESULT);
  
    traceEndMethod("beginAsServer()");
  }
  
  private void beginAsClient()
  {
    traceBeginMethod("beginAsClient()");
    
    // Discovery runs asynchronously. Found devices arrive at the receiver as ACTION_FOUND and go
    // to registerDevice.
    startDiscovery();
    traceLog("searching servers ...");
  
    traceEndMethod("beginAsClient()");
  }
  
  /**
   * Each traced begin adds one Tab and each end removes one, so nested calls log as a staircase.
   * This happens only while isDebug is true.
   */
  static private String indent = "--- ";
  static private final String Tab = "--- ";
  static private void traceBeginMethod(String tag)
  {
    if (isDebug == true) {
      Log.e(TAG, indent + "START   : [" + tag + "]");
      indent += Tab;
    }
  }
  
  static private void traceEndMethod(String tag)
  {
    if (isDebug == true) {
      int len = Tab.length();
      // The guard keeps the substring from going negative if ends ever outnumber begins.
      if (indent.length() - len >= 0) {
        indent = indent.substring(0, indent.length() - len);
      }
      Log.e(TAG, indent + "END     : [" + tag + "]");
    }
  }
  
  static private void traceLog(String message)
  {
    if (isDebug == true) {
      Log.e(TAG, indent + message);
    }
  }
  
  static private void logWarning(String message)
  {
    Log.w(TAG, message);
  }
  
  static private void logError(String message)
  {
    Log.e(TAG, message);
  }
  
  /**
   * The body is empty, so debug messages are discarded whatever isDebug says.
   */
  static private void logDebug(String message)
  {
  }
  
  /**
   * An interruption ends the wait early and is logged, not rethrown.
   */
  static private void threadSleep(int millis)
  {
    try {
      Thread.sleep(millis);
    }
    catch (Exception e) {
      logError("InterruptedException");
    }
  }
  
  /**
   * Holds one listening slot, index, until a peer connects or the slot is cancelled.
   */
  private class ServerThread extends Thread
  {
    private BluetoothServerSocket serverSocket = null;
    private int index;
    
    private ServerThread(int index)
    {
      this.index = index;
      try {
        // If this throws, serverSocket stays null. The first accept in run then throws, which is
        // caught, and the thread ends.
        serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceTag, UUIDs[index]);
      }
      catch (IOException e) {
        logError("failed server socket : " + e.getMessage());
      }
    }
    
    /**
     * Makes up to three accept attempts. It stops on the first accepted socket or on any accept
     * failure, so the 500 ms pause and a retry happen only when accept returns null.
     */
    public void run()
    {
      boolean isConnected = false;
      for (int i = 3; i > 0; i--) {
        BluetoothSocket socket;
        try {
          socket = serverSocket.accept();
          logDebug("server socket accepted.");
        }
        catch (Exception e) {
          logError("failed accept socket : " + e.getMessage());
          // doesn't connect.
          break;
        }
        
        isConnected = connectSocket(socket);
        if (isConnected == true) {
          break;
        }
  
        threadSleep(500);
      }
      
      if (isConnected == false) {
        cancel();
      }
    }
    
    /**
     * Closing the socket is enough to stop the thread, because a blocked accept then fails.
     */
    private void cancel()
    {
      closeServerSocket();
    }
    
    private void closeServerSocket()
    {
      // Returning on null makes repeated calls harmless.
      if (serverSocket == null) return;
      
      threadSleep(250);
  
      try {
        serverSocket.close();
      }
      catch (Exception e) {
      }
      serverSocket = null;
    }
    
    /**
     * The listener is closed first, so each slot serves exactly one peer. The new connection is
     * filed before the listener entry is removed, so the slot is always in at least one map and
     * beginAsServer will not restart it.
     */
    private boolean connectSocket(BluetoothSocket socket)
    {
      if (socket == null) return false;
      
      closeServerSocket();
      
      ConnectedThread thread = new ConnectedThread(socket, index);
      thread.start();
      connectedThreads.put(String.valueOf(index), thread);
      serverThreads.remove(String.valueOf(index));
      return true;
    }
  }
  
  protected class ClientThread extends Thread
  {
    private BluetoothDevice serverDevice = null;
    private boolean threadEnd = false;
    
    /**
     * Prefers a paired device with a matching address. Otherwise it builds a device object from
     * the address.
     */
    private ClientThread(String serverAddress)
    {
      Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
      for (BluetoothDevice device : pairedDevices) {
        if (device.getAddress().equals(serverAddress) == true) {
          serverDevice = device;
          return;
        }
      }
      serverDevice = bluetoothAdapter.getRemoteDevice(serverAddress);
    }
    
    /**
     * Checks the cancel flag after dialing, so a link that was made after a cancel is closed
     * again. Any failure reports OnConnectFailed with the server's address, and a success is filed
     * under slot "0".
     */
    public void run()
    {
      BluetoothSocket socket = connectedSocket();
      if (threadEnd == true) {
        try {
          socket.close();
        }
        catch (Exception e) {
        }
        socket = null;
        logWarning("connection canceled.");
      }
      if (socket == null) {
        logWarning("connection failed.");
        notifyConnectFailed(serverDevice.getAddress());
        return;
      }
      
      ConnectedThread thread = new ConnectedThread(socket, 0);
      thread.start();
      connectedThreads.put("0", thread);
      
      logDebug("connection succeed.");
    }
    
    private void cancel()
    {
      threadEnd = true;
    }
    
    /**
     * Tries the four UUIDs in slot order. An occupied slot has closed its listener, so its connect
     * fails and the next one is tried, which makes a client land on the first free slot. If all
     * four fail, it falls back to the channel-1 socket below and returns null when that also
     * fails.
     */
    private BluetoothSocket connectedSocket()
    {
      if (serverDevice == null) return null;
      
      logDebug(" 1 : Secure Use UUID");
      for (UUID uuid : UUIDs) {
        logDebug("connectting... [" + uuid + "]");
        
        // The cancel flag is checked only between attempts. A connect that is already running is
        // not interrupted.
        if (threadEnd == true) return null;
        
        try {
          BluetoothSocket socket = serverDevice.createRfcommSocketToServiceRecord(uuid);
          socket.connect();
          return socket;
        }
        catch (Exception e) {
          logWarning("failed. [" + uuid + "] : " + e.getMessage());
        }
      }
      
      logDebug(" 2 : Secure Use Reflection Method");
      if (threadEnd == true) return null;
      
      try {
        // Looked up by reflection on the device's class. A missing method lands in the same catch
        // as a failed connect.
        Method m = serverDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
        BluetoothSocket socket = (BluetoothSocket) m.invoke( serverDevice, 1);
        socket.connect();
        return socket;
      }
      catch (Exception e) {
        logWarning("failed. : " + e.getMessage());
      }
      
      logWarning("All disConnect...");
      return null;
    }
    
  }
  
  //検索着手
  private void startDiscovery()
  {
    traceBeginMethod("startDiscovery()");
    
    bluetoothAdapter.startDiscovery();
    
    traceEndMethod("startDiscovery()");
  }
  
  // 検索中断
  private void cancelDiscovery()
  {
    traceBeginMethod("cancelDiscovery()");
    
    // A null adapter is skipped. Otherwise the method waits up to 8 × 250 ms = 2 s for discovery
    // to report that it has stopped.
    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering() == true) {
      bluetoothAdapter.cancelDiscovery();
      int i = 8;
      while (i > 0 && bluetoothAdapter.isDiscovering() == true) {
        threadSleep(250);
        i--;
      }
    }
    
    traceEndMethod("cancelDiscovery()");
  }
  
  /**
   * Handles three broadcasts: a device found, discovery finished, and a link dropped.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      logDebug("onReceive : action = " + action);
      
      if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 発見したデバイス
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        registerDevice(device);
      }
      else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 発見終了
        // The end of discovery is handled like setSessionAvailable(false): slots close and enabled
        // is cleared.
        activity().runOnUiThread(new Runnable() {
          public void run()
          {
            onFinishedDiscovery();
          }
        });
      }
      else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        final String deviceAddress = device.getAddress();
        // Unity is told only when the address was a connection or a candidate.
        if (unregisterDevice(deviceAddress) == true) {
          notifyPeerDisconnected(deviceAddress);
        }

        // A server also relays the lost address to its remaining clients.
        notifyPeerDisconnectedForOtherClient(deviceAddress);
      }
    }
  };
  
  /**
   * Guards against registering the receiver twice or unregistering it when it was never
   * registered.
   */
  private boolean receiverRegistered = false;
  private void beginObserveBluetooth()
  {
    traceBeginMethod("beginObserveBluetooth()");
    
    if (receiverRegistered == false && bluetoothAdapter != null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_FOUND); // 発見したデバイス
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 発見終了
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); // 切断
      activity().registerReceiver(broadcastReceiver, filter);
      receiverRegistered = true;
    }
    
    traceEndMethod("beginObserveBluetooth()");
  }
  
  private void endObserveBluetooth()
  {
    traceBeginMethod("endObserveBluetooth()");
    
    if (receiverRegistered == true) {
      activity().unregisterReceiver(broadcastReceiver);
      receiverRegistered = false;
    }
    
    traceEndMethod("endObserveBluetooth()");
  }
  
  /**
   * 発見したデバイスの登録
   */
  private void registerDevice(BluetoothDevice device)
  {
    // Ignores devices named "NotAvailable" and addresses already recorded. Any other device is
    // recorded as address → name and announced with OnPeerAvailable(address).
    traceBeginMethod("registerDevice()");
    
    final String deviceName = device.getName();
    
    if (STATUS_SERVER_NOT_AVAILABLE.equals(deviceName) == true) {
      traceLog("STATUS_SERVER_NOT_AVAILABLE");
      traceEndMethod("registerDevice()");
      return;
    }
    
    final String deviceAddress = device.getAddress();
    if (candidateServers.containsKey(deviceAddress) == true) {
      traceLog("already exists Key.");
      traceEndMethod("registerDevice()");
      return;
    }
    
    candidateServers.put(deviceAddress, deviceName);
    
    // notifyPeerAvailable
    notifyPeerAvailable(deviceAddress);
    
    traceLog("register device : " + deviceName);
    traceEndMethod("registerDevice()");
  }
  
  /**
   * Closes the first connection with a matching remote address and forgets the address as a
   * candidate. It returns true if either was removed.
   */
  private boolean unregisterDevice(String peerID)
  {
    traceBeginMethod("unregisterDevice()");
    
    boolean result = false;
    String id = null;
    Iterator<Map.Entry<String, ConnectedThread>> cti = connectedThreads.entrySet().iterator();
    while (cti.hasNext()) {
      Map.Entry<String, ConnectedThread> entry = cti.next();
      ConnectedThread thread = entry.getValue();
      if (peerID.equals(thread.deviceAddress)) {
        // When enabled is true, cancel has already swapped this slot back to listening, and the
        // remove below then finds nothing.
        thread.cancel();
        id = entry.getKey();
        break;
      }
    }
    if (id != null) {
      connectedThreads.remove(id);
      result = true;
    }
    
    if (candidateServers.containsKey(peerID) == true) {
      candidateServers.remove(peerID);
      result = true;
    }
    
    traceEndMethod("unregisterDevice()");
    return result;
  }
  
  private void onFinishedDiscovery()
  {
    traceBeginMethod("onFinishedDiscovery()");
    
    // This is cleared before the slots close, so no cancellation in between can reopen a slot.
    enabled = false;
    
    for (ServerThread thread : serverThreads.values()) {
      if (thread != null) {
        // Accept thread中！ thread中断
        thread.cancel();
      }
    }
    serverThreads.clear();
    
    cancelDiscovery();
    
    traceEndMethod("onFinishedDiscovery()");
  }
  
  /**
   * Owns one connected socket and its streams, and reads units from the peer on its own thread.
   */
  private class ConnectedThread extends Thread
  {
    private BluetoothSocket socket = null;
    private final int index;
    
    public final String deviceAddress;
    public final String deviceName;
    
    private BufferedInputStream istream = null;
    private OutputStream ostream = null;
    
    /**
     * OnPeerConnected is sent from the constructor, before the thread starts. If the streams
     * cannot be opened they stay null, and the first read in run fails and is logged.
     */
    public ConnectedThread(BluetoothSocket socket, int index)
    {
      this.socket = socket;
      this.index = index;
      deviceAddress = socket.getRemoteDevice().getAddress();
      deviceName = socket.getRemoteDevice().getName();
      
      try {
        istream = new BufferedInputStream(socket.getInputStream());
        ostream = socket.getOutputStream();
      }
      catch (Exception e) {
        logError("iostream error : " + e.getMessage());
      }
      
      notifyPeerConnected(deviceAddress);
    }
    
    /**
     * Closes the socket when the peer disconnects or a read fails. The map entry and the slot are
     * released only through cancel.
     */
    public void run()
    {
      receiveStringData();
      closeSocket();
    }
    
    /**
     * After closing the socket, a running session reopens the same slot for listening and removes
     * this connection's entry.
     */
    public void cancel()
    {
      closeSocket();
      
      if (enabled == true) { // サービス有効
        ServerThread thread = new ServerThread(index);
        thread.start();
        serverThreads.put(String.valueOf(index), thread);
        connectedThreads.remove(String.valueOf(index));
      }
    }
    
    /**
     * Each close has its own try, so one failure does not skip the others. Calling this a second
     * time only hits caught exceptions on the null fields.
     */
    private void closeSocket()
    {
      try {
        istream.close();
      }
      catch (Exception e) {
      }
      try {
        ostream.close();
      }
      catch (Exception e) {
      }
      try {
        socket.close();
      }
      catch (Exception e) {
      }
      istream = null;
      ostream = null;
      socket = null;
    }
    
    /**
     * Writes the address as one unit with no ";" prefix, so it lands in field 0 on the client and
     * is reported there as OnPeerDisconnected.
     */
    private boolean sendDisconnectedPeer(String peerID)
    {
      try {
        new DataOutputStream(ostream).writeUTF(peerID);
        return true;
      }
      catch (Exception e) {
        logWarning("failed output stream : " + e.getMessage());
        return false;
      }
    }
    
    private boolean sendStringData(String data)
    {
      try {
        // 1つ目: disconnectID 2つ目: data. A unit holds at most 65535 bytes (writeUTF).
        String sendStr = ";" + data;
        // For example, data "hello" goes out as ";hello". Field 0 is empty, so the receiver raises
        // no disconnect notice for it.
        new DataOutputStream(ostream).writeUTF(sendStr);
        return true;
      }
      catch (Exception e) {
        logWarning("failed output stream : " + e.getMessage());
        return false;
      }
    }
    
    /**
     * Wire format read here: units as writeUTF writes them (their length, then the text), each
     * whole however the stream splits or joins them, split once on ";". Field 0 is a disconnected
     * peer address, acted on only by clients, and field 1 is the payload, ";" included. For
     * example, "X" gives one disconnect notice for X, and ";hi;yo" one OnReceiveData of "hi;yo".
     */
    private void receiveStringData()
    {
      try {
        DataInputStream units = new DataInputStream(istream);
        while (true) {
          String unit = units.readUTF();
          String[] fields = unit.split(";", 2);
          // Field 0 is acted on only by clients, and only when it is non-empty. Servers ignore it.
          if (asServer == false && fields[0].length() > 0) {
            logDebug("disconnected: " + fields[0]);
            notifyPeerDisconnected(fields[0]);
          }
          // The split limit of 2 keeps at most two fields, and it keeps an empty last field. For
          // example, the unit ";" becomes ["", ""] and gives one OnReceiveData with empty data.
          for (int i = 1; i < fields.length; i++) {
            logDebug("receive: " + fields[i]);
            notifyReceiveData(deviceAddress, fields[i]);
          }
        }
      }
      catch (EOFException e) {
        // the peer closed the link
      }
      catch (Exception e) {
        logWarning("failed input stream : " + e.getMessage());
      }
    }
  }
  
  /**
   * Acts only on a server with a non-empty address and at least one open connection. It writes the
   * address to each connection, and any failed write is only logged.
   */
  private void notifyPeerDisconnectedForOtherClient(String peerID)
  {
    traceBeginMethod("notifyPeerDisconnectedForOtherClient(" + peerID + ")");

    if (asServer == true && !peerID.isEmpty() &&
        connectedThreads != null && !connectedThreads.isEmpty()) {
      for (ConnectedThread thread : connectedThreads.values()) {
        if (thread != null) {
          thread.sendDisconnectedPeer(peerID);
        }
      }
    }

    traceEndMethod("notifyPeerDisconnectedForOtherClient(" + peerID + ")");
  }
}
