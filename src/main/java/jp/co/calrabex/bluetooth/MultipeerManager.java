/*
 * Bridges a Unity game and Android Bluetooth RFCOMM so a small group of devices can exchange text
 * messages, with every event reported to Unity through UnitySendMessage. bind derives four service
 * UUIDs from the service tag, and it must run before beginSession, which uses them. beginSession
 * switches the adapter on, registers a broadcast receiver, and then either listens on up to four
 * UUID slots and asks for discoverability, or starts discovery so found devices are reported as
 * candidates. An outgoing link is opened by a ClientThread, while incoming ones are accepted by
 * ServerThreads; each live link becomes a ConnectedThread stored in connectedThreads under its
 * slot index. The enabled flag decides whether a cancelled link reopens its listening slot, and
 * endSession tears everything down in a set order.
 */
package jp.co.calrabex.bluetooth;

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
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MultipeerManager {

    private static final String TAG = "MultipeerManager";
    /**
     * Indentation step for trace output; traceEndMethod removes exactly Tab.length() characters,
     * so begin and end calls must stay paired.
     */
    private static final String Tab = "--- ";

    /**
     * Request code for the discoverable dialog; handleActivityResult reacts only to this value.
     */
    private static final int REQUEST_BLUETOOTH_DISCOVERABLE_RESULT = 904001;

    /**
     * Name of the Unity GameObject that receives messages; the METHOD_ constants are the handler
     * names called on it.
     */
    private static final String BIND_OBJECT = "MultipeerController__";
    private static final String METHOD_RECEIVE_BT_DIALOG_RESULT =   "ReceiveBTDialogResult";
    private static final String METHOD_ON_CONNECT_FAILED =          "OnConnectFailed";
    private static final String METHOD_ON_PEER_AVAILABLE =          "OnPeerAvailable";
    private static final String METHOD_ON_PEER_CONNECTED =          "OnPeerConnected";
    private static final String METHOD_ON_PEER_DISCONNECTED =       "OnPeerDisconnected";
    private static final String METHOD_ON_RECEIVE_DATA =            "OnReceiveData";

    /**
     * Device name that registerDevice skips, so a device using it is never offered as a candidate.
     */
    private static final String STATUS_SERVER_NOT_AVAILABLE =       "NotAvailable";

    /**
     * While false, logDebug and all trace methods return at once; warnings and errors are still
     * logged.
     */
    private static final boolean isDebug =                          false;


    // MultipeerManager Instance
    private static MultipeerManager innerInstance = new MultipeerManager();
    /**
     * Filled lazily by activity() on its first call and never refreshed after that.
     */
    private static Activity currentActivity = null;

    /**
     * Null until bind runs, and each index i is listening slot i (four entries). bind must
     * therefore precede beginSession, ServerThread and ClientThread, which all index it.
     */
    private static UUID[] UUIDs = null;
    /**
     * Static and shared by all threads, so trace lines from worker threads interleave with the
     * caller's indentation.
     */
    private static String indent = Tab;

    /**
     * Fetched lazily on the UI thread in beginSession; every later step relies on it being
     * non-null.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    // BindData.
    private boolean asServer = false;
    /**
     * Applied as the local adapter name in beginSession; this is the name that scanning clients
     * record in candidateServers.
     */
    private String displayName = null;
    /**
     * Used as the SDP service name of each listening socket and as the seed for the four UUIDs.
     */
    private String serviceTag = null;

    // Local Session Data.
    private boolean receiverRegistered = false;
    /**
     * Whether closed connections reopen listening slots. It is set by setSessionAvailable(true)
     * and cleared by onFinishedDiscovery and endSession.
     */
    private boolean enabled = false;

    // Actual Connections. Concurrent: worker threads change them while the caller iterates.
    private Map<String, ServerThread> serverThreads = new ConcurrentHashMap<String, ServerThread>();
    /**
     * Keys are slot indexes as strings ("0" to "3"); an outgoing client link always uses "0".
     */
    private Map<String, ConnectedThread> connectedThreads = new ConcurrentHashMap<String, ConnectedThread>();
    /**
     * At most one outgoing attempt is tracked; connectRequest cancels and replaces it.
     */
    private ClientThread clientThread = null;
    /**
     * Maps address to name for devices found during discovery; a plain HashMap, written by the
     * receiver and by caller methods.
     */
    private HashMap<String, String> candidateServers = new HashMap<String, String>();

    /**
     * Resolves the target device when constructed and connects in run, so the caller of
     * connectRequest is not blocked.
     */
    protected class ClientThread extends Thread {
        private BluetoothDevice serverDevice = null;
        private boolean threadEnd = false;

        /**
         * A bonded device with the same address is preferred; otherwise getRemoteDevice builds
         * one, and it throws IllegalArgumentException on a malformed address.
         */
        private ClientThread(String serverAddress) {
            // Primary Connect Method.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(serverAddress)) {
                    serverDevice = device;
                    break;
                }
            }

            // Secondary Connect Method.
            if (serverDevice == null) {
                serverDevice = bluetoothAdapter.getRemoteDevice(serverAddress);
            }
        }

        @Override
        public void run() {

            // connectedSocket blocks for the length of each attempt. cancel only sets a flag,
            // which is checked between attempts, so a connect() already in progress runs to its
            // end.
            BluetoothSocket socket = connectedSocket();
            // When cancel lands after an attempt succeeded, the socket is closed and the run is
            // treated as a failure. If the socket is null here, the resulting exception is
            // swallowed by the catch.
            if (threadEnd) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
                logWarning("connection canceled.");
            }

            if (socket == null) {
                logWarning("connection failed.");
                // Unity gets OnConnectFailed with the server address; the message is posted to the
                // UI thread.
                notifyConnectFailed(serverDevice.getAddress());
            } else {
                // The ConnectedThread constructor already sends OnPeerConnected before the link is
                // stored under slot "0".
                ConnectedThread thread = new ConnectedThread(socket, 0);
                thread.start();
                connectedThreads.put("0", thread);
                logDebug("connection succeed.");
            }
        }

        private void cancel() {
            threadEnd = true;
        }

        /**
         * Tries four strategies in order and returns the first socket that connects: secure per
         * UUID, secure on channel 1 by reflection, insecure per UUID, then insecure on channel 1.
         * That is at most 4 + 1 + 4 + 1 = 10 connect attempts. Returns null if the device is null,
         * every attempt fails, or cancel is seen.
         */
        private BluetoothSocket connectedSocket() {
            BluetoothSocket socket;

            if (serverDevice != null) {
                logDebug(" 1 : Secure Use UUID");
                for (UUID u : UUIDs) {
                    logDebug("connectting... [" + u + "]");
                    if (threadEnd)
                        return null;
                    try {
                        socket = serverDevice.createRfcommSocketToServiceRecord(u);
                        socket.connect();
                        return socket;
                    } catch (Exception e) {
                        logWarning("failed. [" + u + "] : " + e.getMessage());
                    }
                }

                logDebug(" 2 : Secure Use Reflection Method");
                if (threadEnd)
                    return null;
                try {
                    // Calls the hidden createRfcommSocket(int) through reflection to reach RFCOMM
                    // channel 1 directly instead of looking up a UUID.
                    Method m = serverDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    socket = (BluetoothSocket) m.invoke(serverDevice, 1);
                    socket.connect();
                    return socket;
                } catch (Exception e) {
                    logWarning("failed. : " + e.getMessage());
                }

                logDebug(" 3 : Use UUID");
                for (UUID u : UUIDs) {
                    logDebug("connecting... [" + u + "]");
                    if (threadEnd)
                        return null;
                    try {
                        socket = serverDevice.createInsecureRfcommSocketToServiceRecord(u);
                        socket.connect();
                        return socket;
                    } catch (Exception e) {
                        logWarning("failed. [" + u + "] : " + e.getMessage());
                    }
                }

                logDebug(" 4 : UseRefrectedMethod");
                if (threadEnd)
                    return null;
                try {
                    Method m = serverDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                    socket = (BluetoothSocket) m.invoke(serverDevice, 1);
                    socket.connect();
                    return socket;
                } catch (Exception e) {
                    logWarning("failed. : " + e.getMessage());
                }
                logWarning("All disConnect...");
            }
            return null;
        }
    }

    /**
     * Owns one connected socket; index is the listening slot that cancel reopens.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket socket = null;
        private BufferedInputStream istream = null;
        private OutputStream ostream = null;
        private final int index;
        public final String deviceAddress;
        public final String deviceName;

        /**
         * Runs on the thread that made the link, either a ServerThread or the ClientThread. If
         * opening the streams fails, the fields stay null, and the reader in run later fails with
         * an exception that is only logged as a warning.
         */
        public ConnectedThread(BluetoothSocket socket, int index) {
            this.socket = socket;
            this.index = index;
            deviceAddress = socket.getRemoteDevice().getAddress();
            deviceName = socket.getRemoteDevice().getName();
            try {
                istream = new BufferedInputStream(socket.getInputStream());
                ostream = socket.getOutputStream();
            } catch (Exception e) {
                logError("iostream error : " + e.getMessage());
            }
            // Sent even when stream setup failed, so Unity may see a connect without any data
            // afterwards.
            notifyPeerConnected(deviceAddress);
        }

        @Override
        public void run() {
            // Blocks reading until end of stream or an error, then closes. Ending this way neither
            // removes the entry from connectedThreads nor reopens a slot; only cancel does that.
            receiveStringData();
            closeSocket();
        }

        /**
         * Closing the socket also makes the blocked read in run fail, which ends the thread. While
         * enabled is set, a fresh ServerThread takes over the same index and this entry is
         * removed. Otherwise the entry stays, and endSession, connectRequest or unregisterDevice
         * removes it.
         */
        public void cancel() {
            closeSocket();
            if (enabled) {
                ServerThread thread = new ServerThread(index);
                thread.start();
                serverThreads.put(String.valueOf(index), thread);
                connectedThreads.remove(String.valueOf(index));
            }
        }

        /**
         * Each stream is closed in its own try, so one failure does not skip the rest. run and
         * cancel can both call this from different threads; a second call fails on the null
         * fields, and those exceptions are swallowed.
         */
        private void closeSocket() {
            try {
                istream.close();
            } catch (Exception e) {
            }
            try {
                ostream.close();
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
            istream = null;
            ostream = null;
            socket = null;
        }

        /**
         * Writes the address as one unit with no ";" prefix so the receiver reads it as the first
         * segment and reports that peer as disconnected. Returns false if the write fails.
         */
        private boolean sendDisconnectedPeer(String deviceAddress) {
            boolean ret = true;
            try {
                new DataOutputStream(ostream).writeUTF(deviceAddress);
            } catch (Exception e) {
                ret = false;
                logWarning("failed output stream : " + e.getMessage());
            }
            return ret;
        }

        private boolean sendStringData(String msg) {
            boolean ret = true;
            try {
                // The leading ";" keeps the text out of the first segment, which the reader treats
                // as a disconnected peer address. Text that itself contains ";" arrives whole. A unit
                // holds at most 65535 bytes (writeUTF); longer text fails.
                new DataOutputStream(ostream).writeUTF(";" + msg);
            } catch (Exception e) {
                ret = false;
                logWarning("failed output stream : " + e.getMessage());
            }
            return ret;

        }

        // Each unit comes whole (writeUTF: its length, then the text), however the stream splits or
        // joins units. Its first segment carries a disconnected peer address, the rest after the
        // first ';' is the data.
        private void receiveStringData() {

            try {
                DataInputStream units = new DataInputStream(istream);
                while (true) {
                    // The limit of 2 keeps further ';' inside the data. For example, ";hi;x" gives
                    // ["", "hi;x"] and "AA:BB" gives ["AA:BB"], so the loop below runs at most
                    // once.
                    String fields[] = units.readUTF().split(";", 2);
                    // An empty first segment, as sent by sendStringData, carries no disconnect
                    // notice.
                    if (fields[0].length() > 0) {
                        logDebug("disconnected: " + fields[0]);
                        notifyPeerDisconnected(fields[0]);
                    }
                    for (int i = 1; i < fields.length; ++i) {
                        logDebug("receive: " + fields[i]);
                        notifyReceiveData(deviceAddress,fields[i]);
                    }
                }

            } catch (EOFException e) {
                // the peer closed the link
            } catch (Exception e) {
                logWarning("failed input stream : " + e.getMessage());
            }
        }
    }

    /**
     * Listens on UUIDs[index] under serviceTag and hands the first accepted peer to a
     * ConnectedThread on the same index.
     */
    private class ServerThread extends Thread {
        private BluetoothServerSocket serverSocket = null;
        private int index;

        private ServerThread(int index) {
            this.index = index;
            try {
                // Opens a secure listening socket. On failure serverSocket stays null, accept in
                // run then throws, and the loop ends at once.
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceTag, UUIDs[index]);

            } catch (IOException e) {
                logError("failed server socket : " + e.getMessage());
            }
        }

        @Override
        public void run() {
            boolean ret = false;
            // At most three tries. A thrown accept, including one caused by cancel closing the
            // socket, ends the loop at once. Only a null result from accept retries, after a 500
            // ms pause.
            for (int i=3;i>0;--i) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                    logDebug("server socket accepted.");
                } catch (Exception e) {
                    logError("failed accept socket : " + e.getMessage());
                    break;
                }
                ret = connectSocket(socket);
                if (ret) break;
                threadSleep(500);
            }
            // Without a connection the listening socket is closed, but the entry stays in
            // serverThreads until something clears the map.
            if (!ret) cancel();
        }

        private void cancel() {
            closeServerSocket();
        }

        /**
         * Waits 250 ms before closing. The null check turns a second call into a no-op once the
         * first has finished.
         */
        private void closeServerSocket() {
            if (serverSocket != null) {
                threadSleep(250);
                try {
                    serverSocket.close();
                } catch (Exception e) {
                }
                serverSocket = null;
            }
        }

        /**
         * Closes the listening socket first so the slot takes only one peer. It then stores the
         * ConnectedThread under the same index and removes its own serverThreads entry; a null
         * socket changes nothing and returns false.
         */
        private boolean connectSocket(BluetoothSocket socket) {
            boolean ret;
            if (socket == null) {
                ret = false;
            } else {
                closeServerSocket();
                ConnectedThread thread = new ConnectedThread(socket, index);
                thread.start();
                connectedThreads.put(String.valueOf(index), thread);
                serverThreads.remove(String.valueOf(index));
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Private, so getInstance returns the one instance created when the class loads.
     */
    private MultipeerManager() {
    }

    public static MultipeerManager getInstance() {
        return innerInstance;
    }

    /**
     * Uses UnityPlayer.currentActivity as seen on the first call; a later change of Unity's
     * activity is not picked up.
     */
    public static Activity activity() {

        if (currentActivity == null) {
            currentActivity = UnityPlayer.currentActivity;
        }
        return currentActivity;
    }

    /**
     * Static hook for the host activity's onActivityResult. For a discoverable request the result
     * code is the granted duration in seconds, or RESULT_CANCELED if refused, and Unity receives
     * it as a string. Returns true only for this request code.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        boolean handled = false;
        if (requestCode == REQUEST_BLUETOOTH_DISCOVERABLE_RESULT) {
            sendMessage(METHOD_RECEIVE_BT_DIALOG_RESULT, String.valueOf(resultCode));
            handled = true;
        }
        return handled;
    }

    /**
     * nameUUIDFromBytes gives name-based (MD5) UUIDs, so devices that bind with the same
     * serviceTag derive the same four UUIDs. getBytes uses the platform default charset.
     */
    public void bind(boolean asServer, String displayName, String serviceTag) {
        final String func = "bind(" + asServer + ", " + displayName + ", " + serviceTag + ")";
        traceBeginMethod(func);

        this.asServer = asServer;
        this.displayName = displayName;
        this.serviceTag = serviceTag;

        MultipeerManager.UUIDs = new UUID[]{
                UUID.nameUUIDFromBytes((serviceTag + ".peer.1").getBytes()),
                UUID.nameUUIDFromBytes((serviceTag + ".peer.2").getBytes()),
                UUID.nameUUIDFromBytes((serviceTag + ".peer.3").getBytes()),
                UUID.nameUUIDFromBytes((serviceTag + ".peer.4").getBytes())
        };

        traceEndMethod(func);
    }

    /**
     * Only traces; it does not reset the bound settings or the UUIDs.
     */
    public void unbind() {
        final String func = "unbind()";
        traceBeginMethod(func);
        traceEndMethod(func);
    }

    /**
     * Returns the local adapter address on success. On any failure it returns "" after sending
     * OnConnectFailed with an empty address.
     */
    public String beginSession() {
        final String func = "beginSession()";
        traceBeginMethod(func);

        if (bluetoothAdapter == null) {
            // The caller does not wait for the runnable and only sleeps 250 ms. The null check
            // below therefore depends on the UI thread having run it by then; on the UI thread
            // itself, runOnUiThread runs it at once.
            activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    return;
                }
            });
            threadSleep(250);
        }
        if (bluetoothAdapter == null) {
            sendMessage(METHOD_ON_CONNECT_FAILED, "");
            traceEndMethod(func);
            return "";
        }

        if (!bluetoothAdapter.isEnabled()) {
            // Polls every 250 ms, at most 40 times (10 s), until the adapter reports enabled; a
            // refused enable() is not waited for. If it stays off (refused or ignored), Unity gets
            // OnConnectFailed with an empty address and "" is returned.
            for (int i = bluetoothAdapter.enable() ? 40 : 0; ((i > 0) && (!bluetoothAdapter.isEnabled())); --i) {
                threadSleep(250);
            }
            if (!bluetoothAdapter.isEnabled()) {
                sendMessage(METHOD_ON_CONNECT_FAILED, "");
                traceEndMethod(func);
                return "";
            }
        }

        // Clients that discover this device record this name in candidateServers.
        bluetoothAdapter.setName(displayName);
        // Registered before discovery or listening starts, so no ACTION_FOUND broadcast is missed.
        beginObserveBluetooth();

        if (asServer)
            beginAsServer();
        else
            beginAsClient();

        traceEndMethod(func);
        return bluetoothAdapter.getAddress();
    }

    public void endSession() {
        final String func = "endSession()";
        traceBeginMethod(func);

        // Discovery is stopped first and candidates are forgotten, so late ACTION_FOUND events do
        // not refill the list during teardown.
        cancelDiscovery();

        candidateServers.clear();

        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }
        for (ServerThread t : serverThreads.values()) {
            if (t != null) {
                t.cancel();
            }
        }
        serverThreads.clear();

        enabled = false; // no slot reopens while the connections close
        for (ConnectedThread t : connectedThreads.values()) {
            if (t != null) {
                t.cancel();
                // Unity is told about each peer here directly, since cancelling a link sends
                // nothing by itself.
                notifyPeerDisconnected(t.deviceAddress);
            }
        }
        connectedThreads.clear();

        endObserveBluetooth();

        traceEndMethod(func);
    }

    public void connectRequest(String peerID) {
        final String func = "connectRequest(" + peerID + ")";
        traceBeginMethod(func);

        // Discovery is stopped first, since an ongoing scan slows down a new connection attempt.
        cancelDiscovery();

        candidateServers.clear();

        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }
        // Links are closed without OnPeerDisconnected. While enabled is set, each cancel also
        // starts a ServerThread and removes its own entry during this loop, which the concurrent
        // map allows.
        for (ConnectedThread t : connectedThreads.values()) {
            if (t != null) {
                t.cancel();
            }
        }
        connectedThreads.clear();

        int lineFeedIndex = peerID.indexOf("\n");
        // peerID may be "name\naddress", and only the text after the first newline is used. For
        // example, "Phone\n00:11:22:33:44:55" gives "00:11:22:33:44:55"; without a newline the
        // whole string is taken.
        String address = (lineFeedIndex >= 0) ? peerID.substring(lineFeedIndex + 1) : peerID;

        clientThread = new ClientThread(address);
        clientThread.start();

        traceEndMethod(func);
    }

    /**
     * Only traces; incoming peers are accepted by ServerThread without a call here.
     */
    public void connectAccept(String peerID) {
        final String func = "connectAccept(" + peerID + ")";
        traceBeginMethod(func);
        traceEndMethod(func);
    }

    /**
     * Parses peerID like connectRequest, closes the matching link and drops the candidate, but
     * sends Unity no message.
     */
    public void connectDeny(String peerID) {
        final String func = "connectDeny(" + peerID + ")";
        traceBeginMethod(func);

        int lineFeedIndex = peerID.indexOf("\n");
        unregisterDevice(lineFeedIndex != -1 ? peerID.substring(lineFeedIndex + 1) : peerID);

        traceEndMethod(func);
    }

    /**
     * True only lets cancelled links reopen their slots. False also closes every listening slot
     * and stops discovery, while live links stay open.
     */
    public void setSessionAvailable(boolean isAvailable) {
        final String func = "setSessionAvailable(" + isAvailable + ")";
        traceBeginMethod(func);
        if (isAvailable)
            enabled = true;
        else
            onFinishedDiscovery();
        traceEndMethod(func);
    }

    /**
     * Looks in the discovered candidates first, then in live links by address. Returns null when
     * neither holds the address, and the name itself may be null.
     */
    public String getPeerName(String peerID) {
        final String func = "getPeerName(" + peerID + ")";
        traceBeginMethod(func);

        String result = null;

        result = candidateServers.get(peerID);
        if (result == null) {
            for (ConnectedThread t : connectedThreads.values()) {
                if (peerID.equals(t.deviceAddress)) {
                    result = t.deviceName;
                    break;
                }
            }
        }

        traceEndMethod(func);
        return result;
    }

    /**
     * Sends to every live link; a failure on one peer is only logged and does not stop the others.
     */
    public void sendData(String data) {
        final String func = "sendData(" + data + ")";
        traceBeginMethod(func);
        if (data == null) {
            traceLog("data is null.");
        } else {
            for (ConnectedThread t : connectedThreads.values()) {
                if (t != null) {
                    t.sendStringData(data);
                }
            }
        }
        traceEndMethod(func);
    }

    /**
     * Worker threads call this, so the Unity message is posted to the UI thread.
     */
    private void notifyConnectFailed(final String deviceAddress) {
        final String func = "notifyConnectFailed(" + deviceAddress + ")";
        traceBeginMethod(func);
        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMessage(METHOD_ON_CONNECT_FAILED, deviceAddress);
            }
        });
        traceEndMethod(func);
    }

    /**
     * Called from the broadcast receiver, which already runs on the main thread, so it sends
     * directly.
     */
    private void notifyPeerAvailable(String deviceAddress) {
        final String func = "notifyPeerAvailable(" + deviceAddress + ")";
        traceBeginMethod(func);
        sendMessage(METHOD_ON_PEER_AVAILABLE, deviceAddress);
        traceEndMethod(func);
    }

    private void notifyPeerConnected(final String deviceAddress) {
        final String func = "notifyPeerConnected(" + deviceAddress + ")";
        traceBeginMethod(func);
        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMessage(METHOD_ON_PEER_CONNECTED, deviceAddress);
            }
        });
        traceEndMethod(func);
    }

    private void notifyPeerDisconnected(final String deviceAddress) {
        final String func = "notifyPeerDisconnected(" + deviceAddress + ")";
        traceBeginMethod(func);
        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMessage(METHOD_ON_PEER_DISCONNECTED, deviceAddress);
            }
        });
        traceEndMethod(func);
    }

    /**
     * The JSON sent is {"peerID": address, "data": text}; JSONObject escapes quotes and control
     * characters inside the data.
     */
    private void notifyReceiveData(final String deviceAddress, final String data) {
        final String func = "notifyReceiveData(" + deviceAddress + ")";
        traceBeginMethod(func);
        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> message = new HashMap<String, String>();
                message.put("peerID", deviceAddress);
                message.put("data", data);
                JSONObject json = new JSONObject(message);
                sendMessage(METHOD_ON_RECEIVE_DATA, json.toString());
            }
        });
        traceEndMethod(func);
    }

    /**
     * Starts a listening thread for each free slot, up to four, then asks the user to make the
     * device discoverable.
     */
    private void beginAsServer() {
        final String func = "beginAsServer()";
        traceBeginMethod(func);

        // A repeated call adds threads only for the indexes that neither listen nor hold a peer.
        for (int i = 0; i < UUIDs.length; ++i) {
            if (serverThreads.containsKey(String.valueOf(i)) || connectedThreads.containsKey(String.valueOf(i)))
                continue;
            ServerThread thread = new ServerThread(i);
            thread.start();
            serverThreads.put(String.valueOf(i), thread);
        }

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Requests 300 seconds of discoverability; the outcome reaches Unity through
        // handleActivityResult.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        activity().startActivityForResult(discoverableIntent, REQUEST_BLUETOOTH_DISCOVERABLE_RESULT);

        traceEndMethod(func);
    }

    /**
     * Found servers arrive later as ACTION_FOUND broadcasts and go through registerDevice.
     */
    private void beginAsClient() {
        final String func = "beginAsClient()";
        traceBeginMethod(func);

        startDiscovery();
        traceLog("searching servers ...");

        traceEndMethod(func);
    }

    /**
     * Registers the receiver at most once per session, and only once the adapter exists;
     * endObserveBluetooth clears the flag.
     */
    private void beginObserveBluetooth() {
        final String func = "beginObserveBluetooth()";
        traceBeginMethod(func);
        if ((receiverRegistered == false) && (bluetoothAdapter != null)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            activity().registerReceiver(broadcastReceiver, filter);
            receiverRegistered = true;
        }
        traceEndMethod(func);
    }

    private void endObserveBluetooth() {
        final String func = "endObserveBluetooth()";
        traceBeginMethod(func);
        if (receiverRegistered == true) {
            activity().unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
        traceEndMethod(func);
    }

    private void startDiscovery() {
        final String func = "startDiscovery()";
        traceBeginMethod(func);
        // Runs only after beginSession has confirmed a non-null, enabled adapter.
        bluetoothAdapter.startDiscovery();
        traceEndMethod(func);
    }

    /**
     * Blocks the caller for up to 8 × 250 ms = 2 s while waiting for the adapter to stop
     * discovering. It does nothing if the adapter is null or idle.
     */
    private void cancelDiscovery() {
        final String func = "cancelDiscovery()";
        traceBeginMethod(func);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
                for (int i = 8; ((i > 0) && (bluetoothAdapter.isDiscovering())); --i) {
                    threadSleep(250);
                }
            }
        }
        traceEndMethod(func);
    }

    /**
     * Reached by ACTION_DISCOVERY_FINISHED or setSessionAvailable(false). Clearing enabled first
     * means links cancelled later do not reopen slots.
     */
    private void onFinishedDiscovery() {
        final String func = "onFinishedDiscovery()";
        traceBeginMethod(func);

        enabled = false;
        for (ServerThread t : serverThreads.values()) {
            if (t != null) {
                t.cancel();
            }
        }
        serverThreads.clear();
        cancelDiscovery();

        traceEndMethod(func);
    }

    /**
     * Remembers each address once, and only its first sighting sends OnPeerAvailable. A null name
     * is stored as is.
     */
    private void registerDevice(BluetoothDevice device) {
        final String func = "registerDevice()";
        traceBeginMethod(func);
        if (STATUS_SERVER_NOT_AVAILABLE.equals(device.getName())) {
            traceLog("STATUS_SERVER_NOT_AVAILABLE");
        } else if (candidateServers.containsKey(device.getAddress())) {
            traceLog("already exists Key.");
        } else {
            candidateServers.put(device.getAddress(), device.getName());
            notifyPeerAvailable(device.getAddress());
            traceLog("register device : " + device.getName());
        }
        traceEndMethod(func);
    }


    /**
     * Closes the first live link to the address and drops the candidate. Returns true if either
     * was removed. cancel may already have removed the entry, and the second remove is then a
     * no-op.
     */
    private boolean unregisterDevice(String deviceAddress) {
        final String func = "unregisterDevice()";
        traceBeginMethod(func);
        boolean result = false;
        String removeIndex = null;

        for (Map.Entry<String, ConnectedThread> entry : connectedThreads.entrySet()) {
            ConnectedThread thread = entry.getValue();
            if (deviceAddress.equals(thread.deviceAddress)) {
                thread.cancel();
                removeIndex = entry.getKey();
                break;
            }
        }
        if (removeIndex != null) {
            connectedThreads.remove(removeIndex);
            result = true;
        }

        if (candidateServers.containsKey(deviceAddress)) {
            candidateServers.remove(deviceAddress);
            result = true;
        }

        traceEndMethod(func);
        return result;
    }

    /**
     * Handles three broadcasts: a device found during discovery, discovery finished, and a
     * low-level link to a device dropped.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            logDebug("onReceive : action = " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                registerDevice(bluetoothDevice);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                activity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFinishedDiscovery();
                    }
                });
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Unity hears of a drop only for a known candidate or live peer. On a server the
                // address is then relayed to the remaining peers, whose readers report it as
                // disconnected.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceAddress = device.getAddress();
                if (unregisterDevice(deviceAddress))
                    notifyPeerDisconnected(deviceAddress);
                notifyPeerDisconnectedForOtherClient(deviceAddress);
            }
        }
    };

    /**
     * A null name or message is dropped silently, before tracing.
     */
    private static void sendMessage(String name, String message) {
        if (name == null)
            return;
        if (message == null)
            return;
        final String func = "sendMessage(" + name + ", " + message + ")";
        traceBeginMethod(func);
        UnityPlayer.UnitySendMessage(BIND_OBJECT, name, message);
        traceEndMethod(func);
    }

    /**
     * An interrupt only cuts the pause short. Thread.sleep clears the interrupt flag when it
     * throws, and the flag is not set again.
     */
    private static void threadSleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            logError("InterruptedException");
        }
    }

    private void notifyPeerDisconnectedForOtherClient(String deviceAddress) {
        final String func = "notifyPeerDisconnectedForOtherClient(" + deviceAddress + ")";
        traceBeginMethod(func);
        // Only a server relays, and only when it has live links and the address is non-empty.
        if (!asServer || deviceAddress.isEmpty() || connectedThreads == null || connectedThreads.isEmpty() == true) {
            traceEndMethod(func);
            return;
        }
        for (ConnectedThread t : connectedThreads.values()) {
            if (t != null) {
                t.sendDisconnectedPeer(deviceAddress);
            }
        }
        traceEndMethod(func);
    }

    //----------------------------------------------------------//

    private static void traceBeginMethod(String func) {
        if (!isDebug)
            return;
        logDebug(indent + "<" + func + ">");
        // Each traced entry adds one Tab, so nested calls appear indented in the debug log.
        indent += Tab;
    }

    private static void traceLog(String message) {
        if (!isDebug)
            return;
        logDebug(indent + message);
    }

    private static void traceEndMethod(String func) {
        if (!isDebug)
            return;
        // Removes one Tab added by the matching traceBeginMethod; an end without a begin throws
        // once only the starting Tab is left.
        indent = indent.substring(Tab.length());
        logDebug(indent + "</" + func + ">");
    }

    private static void logDebug(String message) {
        if (!isDebug)
            return;
        Log.d(TAG, message);
    }

    private static void logWarning(String message) {
        // Warnings and errors ignore isDebug and are always logged.
        Log.w(TAG, message);
    }

    private static void logError(String message) {
        Log.e(TAG, message);
    }
}
