/*
 * Runs a Bluetooth RFCOMM session in one of two roles. As a server it listens on three fixed UUIDs
 * at once. As a client it discovers nearby devices and then connects to one address, trying each
 * UUID in turn. startSession enables the adapter, sets the advertised name and then calls
 * startServer or searchServer. connect starts a ClientThread, and sendMessage writes the same
 * bytes to every server slot and to the client socket. Both thread kinds share the read loop in
 * TransceiverThread, which posts each received chunk to receivedData on the UI thread, where it is
 * tagged with the sender's address, Base64-encoded and handed to mDelegate.
 */
package jp.co.calrabex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BTSession {
	private static final String TAG = "BTSession";
	/**
	 * Request code sent with the discoverability request in startServer; nothing in this class
	 * reads the result.
	 */
	private static final int REQUEST_BT_DIALOG_RESULT = 904001;

	/**
	 * Set by init(String, boolean) or assigned by the caller; most event forwarding is skipped
	 * while it is null.
	 */
	public BTSessionDelegate mDelegate;

	/**
	 * Advertised as the adapter name while no server is offered; the discovery receiver drops
	 * devices with exactly this name.
	 */
	private static final String STATUS_SERVER_NOT_AVAILABLE = "NotAvailable";
	/**
	 * Index i is served by ServerThread i, so a server holds up to three clients at once; a client
	 * tries these in array order.
	 */
	private final static UUID[] mUUIDs = {
		UUID.fromString("8619E0CB-75AB-49A8-9D4B-9CA41E2590B4"), 
		UUID.fromString("8619E0CB-75AB-49A8-9D4B-9CA41E2590B5"), 
		UUID.fromString("8619E0CB-75AB-49A8-9D4B-9CA41E2590B6")
	};
	private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private ClientThread mClientThread;
	/**
	 * startServer fills this from its current size up to mUUIDs.length, and cancel empties it.
	 */
	private ArrayList<ServerThread> mServerThreads	= new ArrayList<ServerThread>();

	// 利用可能なsever一覧
	private HashMap<String, String> mCandidateServers = new HashMap<String, String>();
	/**
	 * Maps a client's address to its name; ServerThread adds an entry on accept,
	 * ClientThread.cancel removes its peer's entry.
	 */
	private Map<String, String> mConnectedClients = Collections.synchronizedMap(new HashMap<String, String>()); // 複数のServerThreadから更新される
	/**
	 * True from registerReceiver in searchServer until ACTION_DISCOVERY_FINISHED unregisters the
	 * receiver, so a second search waits instead of registering twice.
	 */
	private volatile boolean existsReceiver= false;
	
	private boolean mLogging = false;
	private void debugLog(String log) {
		if (mLogging) Log.d(TAG, log);
	}

	/**
	 * Library mode creates no delegate, so the caller must assign mDelegate before starting a
	 * session.
	 */
	public void init(boolean logging) {
		mLogging = logging;
		debugLog("Init in Android Library Mode");
	}

	public void init(String receiverName, boolean logging) {
		mLogging = logging;
		debugLog("Init in Unity Mode");
		mDelegate = new BTSessionUnityDelegate(receiverName);
	}

	private String mDisplayName = null;
	
	/**
	 * Returns the local adapter address as the peer ID, or an empty string when the adapter stays
	 * disabled.
	 */
	public String startSession(boolean asServer, String displayName) {
		// Bluetoothが有効になるまで（最大 300ms x 30 = 9秒、拒否されたら待たない）待ってからアドレスを取得する
		if (!mBluetoothAdapter.isEnabled()) {
			int retry = mBluetoothAdapter.enable() ? 30 : 0;
			while(!mBluetoothAdapter.isEnabled() && retry-- > 0) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					debugLog("InterruptedException");
				}
			}
			if (!mBluetoothAdapter.isEnabled()) return ""; // 有効にできなかった（拒否された）
		}
		
		String peerID = mBluetoothAdapter.getAddress();
		// Kept so that switchAvailable(true) can restore the name after it was replaced by the
		// not-available marker.
		mDisplayName = displayName;
		// Clients see this name in ACTION_FOUND and store it as this server's display name.
		mBluetoothAdapter.setName(displayName);
		if (asServer) {
			startServer();
		} else {
			searchServer();
		}

		return peerID;
	}

	public void endSession() {
		cancel();
	}
	
	// displayNameの変更ということ。利用可能か/不可能かで制御する
	public void switchAvailable(boolean available) {
		if (!available) mBluetoothAdapter.setName(STATUS_SERVER_NOT_AVAILABLE);
		else mBluetoothAdapter.setName(mDisplayName);
	}

	/**
	 * Candidate servers are filled on the client side, connected clients on the server side;
	 * returns null when the address is in neither.
	 */
	public String getPeerName(String address) {
		// candidateServersの一覧から検索、見つからなければ connected の一覧から検索
		String displayName = mCandidateServers.get(address);
		if (displayName == null) {
			displayName = mConnectedClients.get(address);
		}
		return displayName;
	}
	
	public void searchServer() {
		// サーバーを探す。
		cancelDiscovery();
		// Drops results of an earlier search so only devices found by this discovery are listed.
		mCandidateServers.clear();
		
		// インテントフィルタの作成
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

		// Blocks the calling thread, polling every 300 ms, until the previous receiver has been
		// unregistered.
		while (existsReceiver) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				debugLog("InterruptedException");
			}
		}
		
		// The receiver is registered only with a delegate, since it needs its Activity; without
		// one, discovery runs but nothing is recorded.
		startDiscovery();
		// Register the BroadcastReceiver
		if (mDelegate != null) {
			debugLog("[ registerReceiver ]");
			mDelegate.activity().registerReceiver(mReceiver, filter);
			existsReceiver = true;
			mDelegate.onClientStarted(this);
		}
		
		debugLog("Searching Servers...");
	}

	public void startDiscovery() {
		debugLog("----- StartDiscovery() -----");
		mBluetoothAdapter.startDiscovery();
	}
	
	/**
	 * Blocks the caller for about 300 ms after cancelling; an interrupt only ends the wait early
	 * and is logged.
	 */
	public void cancelDiscovery() {
		debugLog("----- CancelDiscovery() -----");
		mBluetoothAdapter.cancelDiscovery();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        		debugLog("InterruptedException");
        }
	}
	
	// Create a BroadcastReceiver for ACTION_FOUND
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Runs on the main thread once per broadcast matching the filter built in searchServer.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				debugLog("ACTION_FOUND");
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				debugLog("******** device.getName():" + device.getName());
				// A device with no name still passes this check and is stored with a null value; a
				// repeated address overwrites its entry.
				if (!STATUS_SERVER_NOT_AVAILABLE.equals(device.getName())) {
					mCandidateServers.put(device.getAddress(), device.getName());
					if (mDelegate != null) {
						debugLog("onPeerAvailable");
						mDelegate.onPeerAvailable(BTSession.this, device);
					}
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				// When discovery finishes
				debugLog("ACTION_DISCOVERY_FINISHED");
				
				// Unregister the BroadcastReceiver
				debugLog("[ unregisterReceiver ]");
				// Clearing existsReceiver right after this lets a waiting searchServer go on.
				context.unregisterReceiver(mReceiver);
				existsReceiver = false;
				if (mDelegate != null) {
					debugLog("onPeerSearchFinished");
					mDelegate.onPeerSearchFinished(BTSession.this);
				}
			} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				debugLog("ACTION_CONNECTION_STATE_CHANGED");
				
			}
			else {
				debugLog(action);
			}
		}
	};

	/**
	 * cancel empties mServerThreads first, so the loop starts at 0 and creates one listening
	 * thread per UUID.
	 */
	public void startServer() {
		// 既存の接続を閉じる
		cancel();
		debugLog("Starting Server");

		// サーバの作成		
		for (int i = mServerThreads.size(); i < mUUIDs.length; i++) {
			debugLog("ServerThreads No." + Integer.toString(i));
			ServerThread thread = new ServerThread(i);
			thread.start();
			mServerThreads.add(thread);
		}
		
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    	// Asks the user to make the device discoverable for 300 seconds so clients can find it.
    	discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);    	
    	// Without a delegate the threads still listen, but no discoverability request is made and
    	// onServerStarted is not sent.
    	if (mDelegate != null) {
    		mDelegate.activity().startActivityForResult(discoverableIntent, REQUEST_BT_DIALOG_RESULT);
        	debugLog("started server:" + mBluetoothAdapter.getAddress());
        	mDelegate.onServerStarted(this);
    	}
	}

	
	public void connectRequest(String hostaddress) {
		// connect処理へ回す（ホストアドレスの抽出はconnect側で行う）
		debugLog("connectRequest:" + hostaddress);
		connect(hostaddress);
	}


	/**
	 * Accepts either a bare address or a display name, a line feed and the address; only the text
	 * after the first line feed is used.
	 */
	public void connect(String hostaddress) {
		debugLog("connect:" + hostaddress);
		
		// クライアントを作成して接続
		cancel();

		// ホストアドレスを取得
		String address = hostaddress;
		int lineFeedIndex = hostaddress.indexOf("\n");
		if (lineFeedIndex != -1) {
			address = hostaddress.substring(lineFeedIndex + 1);
		}
		
		// 別スレッドで接続させる
		mClientThread = new ClientThread(address);
		mClientThread.start();
	}

	/**
	 * Reflects the client role only; server slots are not checked. The thread is read into a local
	 * because cancel may null the field concurrently.
	 */
	public boolean isConnected() {
		// 接続に失敗した・切断されたクライアントはソケットを閉じている
		ClientThread client = mClientThread;
		BluetoothSocket socket = (client != null) ? client.mSocket : null;
		return (socket != null) ? socket.isConnected() : false;
	}
	
	/**
	 * Decodes the first iDataLength bytes as UTF-8; sendMessage then encodes the text again with
	 * the platform default charset.
	 */
	public void sendData(byte[] ptrData, int iDataLength) {
		if (ptrData == null) {
			Log.e(TAG, "ptrData is null");
			return;
		}
		String message = "";
		try {
			message = new String(ptrData, 0, iDataLength, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendMessage(message);		
	}
	
	public void sendMessage(String message) {
		// An IOException from one server slot is caught so the rest still receive the message; a
		// client write failure is caught by the outer handler.
		try {
			// サーバの送信処理
			for (ServerThread serverThread : mServerThreads) {
				if (serverThread != null) {
					try {
						serverThread.sendMessage(message);
					} catch (IOException e) {
						e.printStackTrace(); // 残りの接続先には送り続ける
					}
				}
			}
			
			// クライアントの送信処理
			if (mClientThread != null) mClientThread.sendMessage(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Socket.close()
	public void cancel() {
		// Setting closing makes each ServerThread return after its loop instead of listening
		// again, and the marker name hides the server from new searches.
		debugLog("***** Cancel *****");
		for (ServerThread serverThread : mServerThreads) {
			if (serverThread != null) {
				debugLog("Server Cancel");
				serverThread.closing = true; // no slot reopens while the connections close
				serverThread.cancel();
				mBluetoothAdapter.setName(STATUS_SERVER_NOT_AVAILABLE);
			}
		}
		// Emptying the list lets the next startServer rebuild every slot from index 0.
		mServerThreads.clear();
		
		if (mClientThread != null) {
			debugLog("Client Cancel");
			mClientThread.cancel();
			mClientThread = null;
		}
	}
	
	/**
	 * サーバが接続された時・切断された時・データを受信した時に呼ばれる
	 */

	void clientConnected(final BluetoothDevice remoteDevice) {
		// Called from a ServerThread after accept; the delegate call is posted to the UI thread.
		debugLog("Client connected.");
		if (mDelegate != null) {
			mDelegate.activity().runOnUiThread(new Runnable() {			
				public void run() {
					mDelegate.onClientConnected(BTSession.this, remoteDevice);
				}
			});
		}
	}

	/**
	 * Called from a ServerThread when its read loop fails, just before that slot's sockets are
	 * closed.
	 */
	void clientDisconnected(final BluetoothDevice remoteDevice) {
		debugLog("Client disconnected.");
		if (mDelegate != null) {
			mDelegate.activity().runOnUiThread(new Runnable() {
				public void run() {
					mDelegate.onClientDisconnected(BTSession.this, remoteDevice);
				}
			});
		}
	}

	/**
	 * Called from ClientThread after a successful connect, before its read loop starts.
	 */
	void connectedToServer(final BluetoothDevice remoteDevice) {
		debugLog("Server Connected.");
		if (mDelegate != null) {
			mDelegate.activity().runOnUiThread(new Runnable() {
				public void run() {
					mDelegate.onServerConnected(BTSession.this, remoteDevice);
				}
			});
		}
	}

	void disconnectedFromServer(final BluetoothDevice remoteDevice) {
		debugLog("Server Disconnected: " + remoteDevice.getAddress());
		if (mDelegate != null) {
			mDelegate.activity().runOnUiThread(new Runnable() {
				public void run() {
					mDelegate.onServerDisconnected(BTSession.this, remoteDevice);
				}
			});
		}
	}

	/**
	 * Reached once ClientThread's UUID loop ends, i.e. each attempt either failed to connect or
	 * ended at end of stream.
	 */
	void failedConnectToServers() {
		debugLog("Failed all connection attempts to server");
	}

	/**
	 * Runs on the UI thread. Builds one byte holding the address length, the address bytes, then
	 * the payload; a 17-character address gives the byte 17, 17 address bytes and the data.
	 * Base64.DEFAULT wraps the text with line breaks.
	 */
	void receivedData(BluetoothDevice remoteDevice, final byte[] message) {
		String peerID = remoteDevice.getAddress();

		// メッセージと相手を特定するためのPeerIDを結合して送る
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			os.write(peerID.getBytes().length);
			os.write(peerID.getBytes()); // 相手識別用のPeerIDを保持
			os.write(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		String finalMessage = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
		mDelegate.onReceivedData(this, finalMessage);
	}

	/**
	 * mSocket is read by the loop thread and also by sendMessage and cancel on other threads.
	 */
	abstract protected class TransceiverThread extends Thread {
		protected BluetoothSocket mSocket;

		/**
		 * Returns false while no socket exists, as for a server slot still waiting in accept.
		 * Messages carry no length or delimiter.
		 */
		protected boolean sendMessage(String message) throws IOException {
			if (mSocket == null) return false;
			
			OutputStream os = mSocket.getOutputStream();
			os.write(message.getBytes());
			return true;
		}

		// クライアント/サーバー共通のデータ送受信ループ
		protected void loop() throws IOException {
			// Returns normally at end of stream and throws IOException once the socket is closed
			// by cancel or the peer.
			BufferedInputStream is = new BufferedInputStream(mSocket.getInputStream());
			final BluetoothDevice remoteDevice = mSocket.getRemoteDevice(); // cancel後も送信元がわかるように
			// Each read yields at most 2048 bytes, so a longer message reaches the delegate as
			// several chunks.
			byte[] buffer = new byte[2048]; // 2KBの受信バッファ
			while (true) {
				int len = is.read(buffer);  // データ受信待機
				if (len < 0) break;
				// The copy is needed because the next read reuses buffer before the posted
				// Runnable runs.
				final byte[] sendingMessage = new byte[len];
				System.arraycopy(buffer, 0, sendingMessage, 0, len); // 渡すデータはコピーしておく
				// Without a delegate, received data is read and dropped.
				if (mDelegate != null) {
					mDelegate.activity().runOnUiThread(
						new Runnable() {
							public void run() {
								receivedData(remoteDevice, sendingMessage);
							}
						}
					);
				}		
			}
		}
	}

	protected class ClientThread extends TransceiverThread {
		protected final BluetoothDevice mServer;

		protected ClientThread(String serverAddress) {
			debugLog("ClientThread initing");
			// getRemoteDevice throws IllegalArgumentException for a malformed address, so connect
			// fails before the thread starts.
			mServer =	mBluetoothAdapter.getRemoteDevice(serverAddress);
		}

		public void run() {
			// Discovery is cancelled first because an ongoing scan slows connection attempts.
			cancelDiscovery();
			// 通信開始
			for (UUID uuid : mUUIDs) {
				// サーバに接続
				try {
					debugLog("connecting to server...");
					// An insecure socket connects without an authenticated link.
					mSocket = mServer.createInsecureRfcommSocketToServiceRecord(uuid);
					mSocket.connect();
					
					debugLog("connected to server(" + uuid + ")");
					connectedToServer(mSocket.getRemoteDevice());
				} catch (IOException e) {
					debugLog("failed connecting to server(" + uuid + ")");
					cancel(); // 失敗したソケットを閉じる
					continue;
				}
				
				try {
					// If the loop ends normally at end of stream, the for loop goes on and
					// connects with the next UUID.
					loop();
				} catch (IOException e) {
					if (mSocket != null) disconnectedFromServer(mSocket.getRemoteDevice());
					cancel();
					return;
				}
			}
			
			failedConnectToServers();
			cancel();
		}

		/**
		 * Drops the peer from mConnectedClients, waits 300 ms and closes the socket; mSocket is
		 * nulled even if closing throws.
		 */
		protected void cancel() {
			if (mSocket != null) {
				try {
					mConnectedClients.remove(mSocket.getRemoteDevice().getAddress());
					Thread.sleep(300);
					mSocket.close();
				} catch (Exception e) {
					debugLog("failed canceling client thread");
				}
				mSocket = null;
			}
		}
	}

	/**
	 * Serves one UUID, mUUIDs[index], and takes one client at a time.
	 */
	protected class ServerThread extends TransceiverThread {
		private int index;
		private BluetoothServerSocket mServerSocket;
		/**
		 * Written by BTSession.cancel on another thread and read by run after the read loop ends.
		 */
		private volatile boolean closing;

		protected ServerThread(int i) {
			index = i;
		}

		// UUID指定で利用可能なクライアントを捕捉できるようにクライアントの入力待ち用のポートを開く
		private void listen() throws IOException {
			// Opens a server socket on this slot's UUID, blocks in accept for one client, then
			// closes the server socket.
			debugLog("Starting ServerThread."); // サーバ側のスレッドをスタート
			debugLog("UUID:" + mUUIDs[index]);
			// サービス名はなんでもいいので適当に、UUIDを指定して接続待ち
			mServerSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("BTSession", mUUIDs[index]);
			debugLog("waiting for client...");
			mSocket = mServerSocket.accept(); // クライアント接続されるまでブロックされる
			final String peerAddress = mSocket.getRemoteDevice().getAddress();
			mConnectedClients.put(peerAddress, mSocket.getRemoteDevice().getName());
			debugLog("accepted client(" + index + ")");

			// 接続済みなのでサーバソケットを閉じる
			try {
			    // With the server socket closed after accept, a second client cannot join this
			    // UUID until run listens again.
			    Thread.sleep(300);
				mServerSocket.close();
			} catch (Exception e) {}

			mServerSocket = null;
			clientConnected(mSocket.getRemoteDevice());

		}

		/**
		 * Alternates listen and loop until closing is set; a listen failure, such as accept being
		 * aborted by cancel, ends the thread.
		 */
		public void run () {
			while(true) {
				try {
					listen();
				} catch (IOException e) {
					debugLog("failed connecting client...");
					cancel();
					return;
				}

				try {
					loop();
				} catch (IOException e) {
					if (mSocket != null) clientDisconnected(mSocket.getRemoteDevice());
					cancel();
				}
				if (closing) return;

				debugLog("Restarting ServerThread");
			}
		}
		
		/**
		 * Closing mServerSocket makes a pending accept throw, which ends run; each close waits 300
		 * ms first.
		 */
		protected void cancel() {
			// サーバーを閉じる
			debugLog("ServerThread Cancel");
			if (mServerSocket != null) {
				try { 
					debugLog("mServerSocket.close()");
					Thread.sleep(300);
					mServerSocket.close();
				} catch (Exception e) {
					debugLog("failed canceling server");
				}
				mServerSocket = null;
			}
			else {
				debugLog("mServerSocket is null");
			}
			if (mSocket != null) {
				try { 
					debugLog("mSocket.close()");
					Thread.sleep(300);
					mSocket.close();
				}
				catch (Exception e)	{
					debugLog("failed canceling server");
				}
				mSocket = null;
			}
			else {
				debugLog("mSocket is null");
			}
			
		}
	}
}
