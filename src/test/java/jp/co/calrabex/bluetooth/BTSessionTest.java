/*
 * Runs BTSession as a Bluetooth server and as a client on Robolectric's shadow adapter, with the
 * test acting as the remote peer through shadow sockets. Each test checks the callbacks sent to
 * the Unity object named in init. setUp clears the recorded Unity messages, builds the launcher so
 * the session has an activity, fixes the local address and binds a new session to BTReceiver.
 * Helpers imported from the other package's MultipeerManagerTest wait for callbacks, read and
 * write peer sockets and poll conditions. The session's private server slots and client thread are
 * reached by reflection.
 */
package jp.co.calrabex.bluetooth;

import static com.syvivex.bluetooth.MultipeerManagerTest.await;
import static com.syvivex.bluetooth.MultipeerManagerTest.ended;
import static com.syvivex.bluetooth.MultipeerManagerTest.read;
import static com.syvivex.bluetooth.MultipeerManagerTest.sent;
import static com.syvivex.bluetooth.MultipeerManagerTest.serverEnd;
import static com.syvivex.bluetooth.MultipeerManagerTest.until;
import static com.syvivex.bluetooth.MultipeerManagerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Base64;

import com.syvivex.bluetooth.MultipeerManagerTest.RefusingAdapter;
import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** BTSession with BTSessionUnityDelegate, from Unity's side; the test plays the other peer. */
@RunWith(RobolectricTestRunner.class)
public class BTSessionTest {
	/**
	 * HOST is the local adapter address, which startSession returns. A is the one remote peer.
	 */
	static final String HOST = "00:11:22:33:44:55", A = "AA:00:00:00:00:01";

	Activity launcher;
	BluetoothAdapter adapter;
	BTSession session;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(HOST);
		session = new BTSession();
		session.init("BTReceiver", false);
	}

	@Test
	public void serverAcceptsClientAndExchangesData() throws Exception {
		// Starting as server returns the local address, sends OnServerStarted to BTReceiver and
		// opens the system request to make the device discoverable.
		assertEquals(HOST, session.startSession(true, "Host"));
		assertEquals(1, sent("OnServerStarted").size());
		assertEquals("BTReceiver", UnityPlayer.messages.get(0)[0]);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
				shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());

		// The first server slot is a thread whose server socket is set only once it starts
		// listening. The test waits for that socket before connecting a device to it.
		Object slot = ((List<?>) ReflectionHelpers.getField(session, "mServerThreads")).get(0);
		until(() -> ReflectionHelpers.getField(slot, "mServerSocket") != null);
		BluetoothServerSocket listening = ReflectionHelpers.getField(slot, "mServerSocket");
		BluetoothSocket peer = shadowOf(listening).deviceConnected(device(A, "Guest"));
		assertEquals(A, await("OnPeerConnected", 1).get(0));
		assertEquals("Guest", session.getPeerName(A));

		write(peer, "hello");
		assertReceived(await("OnReceiveData", 1).get(0), A, "hello");
		// The length argument of 2 sends only the first two bytes, so the peer reads "hi" from
		// "hi!".
		session.sendData("hi!".getBytes(), 2);
		assertEquals("hi", read(peer));

		// switchAvailable renames the adapter: false sets NotAvailable, and true restores the name
		// given to startSession. endSession leaves the name as NotAvailable.
		session.switchAvailable(false);
		assertEquals("NotAvailable", adapter.getName());
		session.switchAvailable(true);
		assertEquals("Host", adapter.getName());
		session.endSession();
		assertEquals("NotAvailable", adapter.getName());
		// After endSession nothing is sent, so the peer reads an empty string.
		session.sendMessage("late");
		assertEquals("", read(peer));
		// once ended, the slot listens no more when its connection ends (Robolectric's close leaves the read waiting)
		shadowOf(peer).getInputStreamFeeder().close();
		// The test waits for the slot thread to die, then checks that the slot has cleared its
		// server socket.
		until(() -> !((Thread) slot).isAlive());
		assertFalse(((Thread) slot).isAlive());
		assertNull(ReflectionHelpers.getField(slot, "mServerSocket"));
	}

	@Test
	public void clientDiscoversConnectsAndExchangesData() throws Exception {
		assertEquals(HOST, session.startSession(false, "Guest"));
		assertEquals(1, sent("OnPeerStarted").size());
		// As client, startSession starts discovery. A device named NotAvailable is skipped, so
		// only A is reported in OnPeerAvailable.
		assertTrue(adapter.isDiscovering());
		broadcast(BluetoothDevice.ACTION_FOUND, device("AA:00:00:00:00:02", "NotAvailable"));
		broadcast(BluetoothDevice.ACTION_FOUND, device(A, "Host"));
		assertEquals(List.of(A), sent("OnPeerAvailable"));
		assertEquals("Host", session.getPeerName(A));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals(1, sent("OnPeerSearchFinished").size());

		// The request text is the peer name, a newline and the address. The client thread's socket
		// is the end the test then reads and writes as the server.
		session.connectRequest("Host\n" + A);
		assertEquals(A, await("OnPeerConnected", 1).get(0));
		assertTrue(session.isConnected());
		BluetoothSocket server = ((BTSession.ClientThread) ReflectionHelpers.getField(session, "mClientThread")).mSocket;
		write(server, "yo");
		assertReceived(await("OnReceiveData", 1).get(0), A, "yo");
		session.sendMessage("hi");
		assertEquals("hi", read(server));

		session.endSession();
		assertFalse(server.isConnected());
	}

	/** Bluetooth that can't be turned on and a server that can't be reached leave no session up. */
	@Test
	@Config(shadows = RefusingAdapter.class)
	public void refusedBluetoothOrFailedConnectIsNoSession() throws Exception {
		shadowOf(adapter).setEnabled(false);
		// With Bluetooth off and the refusing shadow keeping it off, startSession ends with an
		// empty address.
		assertEquals("", ended(() -> session.startSession(false, "Guest")));
		// The server end for A is closed first, so the connect attempt fails. Joining the client
		// thread for up to five seconds waits for that failure before isConnected is checked.
		serverEnd(device(A, "Host")).close();
		session.connectRequest(A);
		((Thread) ReflectionHelpers.getField(session, "mClientThread")).join(5000);
		assertFalse(session.isConnected());
	}

	/** Unity gets Base64 of: the peer id's length, the peer id, the message. */
	static void assertReceived(String base64, String peer, String message) {
		byte[] b = Base64.decode(base64, Base64.DEFAULT);
		// The first byte is the id length, and it is read as a signed byte, so only lengths up to
		// 127 work. For example, the 17-character A gives 17, the id fills bytes 1 to 17 and the
		// message starts at index 18.
		assertEquals(peer.length(), b[0]);
		assertEquals(peer, new String(b, 1, b[0]));
		assertEquals(message, new String(Arrays.copyOfRange(b, 1 + b[0], b.length)));
	}

	/**
	 * Gets the adapter's device for an address and sets its shadow name, which the session then
	 * reports as the peer name.
	 */
	BluetoothDevice device(String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Sends the broadcast through the launcher, then idles the main looper so registered receivers
	 * run before the next assertion.
	 */
	void broadcast(String action, BluetoothDevice d) {
		launcher.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		ShadowLooper.idleMainLooper();
	}
}
