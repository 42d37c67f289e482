/*
 * Tests MultipeerManager's server and client roles over Robolectric's shadow Bluetooth, with the
 * test acting as each remote peer, by checking the callbacks Unity receives. setUp resets the
 * manager's static activity and singleton by reflection, so getInstance hands each test a fresh
 * manager, and it fixes the local address. Peers exchange units built by the shared units helper.
 * A unit starting with a semicolon carries data, and a unit holding an address reports that peer
 * as lost. The private maps of listening slots, keyed by slot index as text, and of connected
 * threads are read by reflection.
 */
package jp.co.calrabex.bluetooth;

import static com.syvivex.bluetooth.MultipeerManagerTest.await;
import static com.syvivex.bluetooth.MultipeerManagerTest.ended;
import static com.syvivex.bluetooth.MultipeerManagerTest.feed;
import static com.syvivex.bluetooth.MultipeerManagerTest.read;
import static com.syvivex.bluetooth.MultipeerManagerTest.sent;
import static com.syvivex.bluetooth.MultipeerManagerTest.serverEnd;
import static com.syvivex.bluetooth.MultipeerManagerTest.unit;
import static com.syvivex.bluetooth.MultipeerManagerTest.units;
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

import com.unity3d.player.UnityPlayer;

import jp.co.calrabex.ShinChanPluginActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The older generation's MultipeerManager, from Unity's side; the test plays the other peer. */
@RunWith(RobolectricTestRunner.class)
public class MultipeerManagerTest {
	/**
	 * HOST is the local address. A, B and C are remote peers.
	 */
	static final String HOST = "00:11:22:33:44:55", A = "AA:00:00:00:00:01", B = "AA:00:00:00:00:02",
			C = "AA:00:00:00:00:03";

	Activity launcher;
	BluetoothAdapter adapter;
	MultipeerManager mm;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// Clearing currentActivity and putting a newly built instance in innerInstance keeps one
		// test's singleton state out of the next.
		ReflectionHelpers.setStaticField(MultipeerManager.class, "currentActivity", null);
		ReflectionHelpers.setStaticField(MultipeerManager.class, "innerInstance",
				ReflectionHelpers.callConstructor(MultipeerManager.class));
		mm = MultipeerManager.getInstance();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(HOST);
	}

	@Test
	public void serverExchangesRelaysLostPeerReopensSlotAndEnds() throws Exception {
		mm.bind(true, "Host", "game");
		assertEquals(HOST, mm.beginSession());
		Intent dialog = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, dialog.getAction());
		// Answering the discoverable dialog with result code 300 reaches Unity as
		// ReceiveBTDialogResult with "300".
		shadowOf(launcher).receiveResult(dialog, 300, null);
		assertEquals("300", await("ReceiveBTDialogResult", 1).get(0));
		// Making the session available opens the listening slots that accept picks by index.
		mm.setSessionAvailable(true);
		BluetoothSocket a = accept(0, device(A, "Guest A"));
		await("OnPeerConnected", 1);
		BluetoothSocket b = accept(1, device(B, "Guest B"));
		assertEquals(List.of(A, B), await("OnPeerConnected", 2));
		// The peer name is set after OnPeerConnected arrives, so the test waits until it appears.
		until(() -> mm.getPeerName(B) != null);
		assertEquals("Guest B", mm.getPeerName(B));

		// The host reports A's data unit to Unity as JSON with peerID and data. Its own sendData
		// reaches both connected peers as a data unit.
		write(a, units(";hello"));
		JSONObject json = new JSONObject(await("OnReceiveData", 1).get(0));
		assertEquals(A, json.getString("peerID"));
		assertEquals("hello", json.getString("data"));
		mm.sendData("hi");
		assertEquals(units(";hi"), read(a));
		assertEquals(units(";hi"), read(b));

		// The lost link to A is reported to Unity and relayed to B as a unit holding A's address.
		// Slot 0 then takes C.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(A, "Guest A"));
		assertEquals(A, await("OnPeerDisconnected", 1).get(0));
		assertEquals(units(A), read(b));
		accept(0, device(C, "Guest C"));
		assertEquals(C, await("OnPeerConnected", 3).get(2));
		// The wait ends once C's name is known and key "0" is no longer in the slot map.
		until(() -> mm.getPeerName(C) != null && !slots().containsKey("0"));

		// ending while still available closes every connection and listens no more
		mm.endSession();
		// That makes three disconnects in all: A earlier, then B and C at endSession, after which
		// no slot is left.
		assertEquals(3, await("OnPeerDisconnected", 3).size());
		assertTrue(slots().isEmpty());
	}

	@Test
	public void clientDiscoversDeniesConnectsAndExchanges() throws Exception {
		mm.bind(false, "Guest", "game");
		mm.beginSession();
		assertTrue(adapter.isDiscovering());
		broadcast(BluetoothDevice.ACTION_FOUND, device(B, "NotAvailable"));
		broadcast(BluetoothDevice.ACTION_FOUND, device(A, "Host"));
		assertEquals(List.of(A), sent("OnPeerAvailable"));
		assertEquals("Host", mm.getPeerName(A));
		// Denying the found host drops it, so its name is no longer known. Turning availability
		// off stops discovery.
		mm.connectDeny("Host\n" + A);
		assertNull(mm.getPeerName(A));
		mm.setSessionAvailable(false);
		assertFalse(adapter.isDiscovering());

		// serverEnd gives the test the host-side socket before the request is made.
		BluetoothSocket server = serverEnd(device(A, "Host"));
		mm.connectRequest("Host\n" + A);
		assertEquals(A, await("OnPeerConnected", 1).get(0));
		// One write carries two units: B's address, reported as a disconnect, then data whose
		// inner semicolon is kept, giving "a;b".
		write(server, units(B, ";a;b"));
		assertEquals(B, await("OnPeerDisconnected", 1).get(0));
		assertEquals("a;b", new JSONObject(await("OnReceiveData", 1).get(0)).getString("data"));
		mm.sendData("hi");
		assertEquals(units(";hi"), read(server));
		// a long unit split across two writes arrives whole
		byte[] big = unit(";" + "データ".repeat(300));
		// The first 100 bytes and the rest arrive as separate reads, yet Unity gets the 300
		// repeats as one OnReceiveData.
		feed(server, Arrays.copyOf(big, 100), Arrays.copyOfRange(big, 100, big.length));
		assertEquals("データ".repeat(300), new JSONObject(await("OnReceiveData", 2).get(1)).getString("data"));
		// Only the relayed loss of B was reported, so the split unit produced no extra disconnect.
		assertEquals(1, sent("OnPeerDisconnected").size());
	}

	@Test
	public void connectRequestClosesEveryConnectionWhileAvailable() throws Exception {
		mm.bind(true, "Host", "game");
		mm.beginSession();
		mm.setSessionAvailable(true);
		accept(0, device(A, "Guest A"));
		accept(1, device(B, "Guest B"));
		Map<String, Object> connections = ReflectionHelpers.getField(mm, "connectedThreads");
		until(() -> connections.size() == 2);
		serverEnd(device(C, "Host")).close();
		shadowOf(adapter).setEnabled(false);
		mm.connectRequest(C);
		assertTrue(connections.isEmpty());
		assertEquals(C, await("OnConnectFailed", 1).get(0));
	}

	@Test
	@Config(shadows = com.syvivex.bluetooth.MultipeerManagerTest.RefusingAdapter.class)
	public void beginFailsWhenBluetoothStaysOff() throws Exception {
		shadowOf(adapter).setEnabled(false);
		// The refusing shadow keeps Bluetooth off. Putting the adapter into the manager's field
		// makes beginSession see it, return empty and report OnConnectFailed with an empty id.
		ReflectionHelpers.setField(mm, "bluetoothAdapter", adapter);
		mm.bind(true, "Host", "game");
		assertEquals("", ended(() -> mm.beginSession()));
		assertEquals(List.of(""), sent("OnConnectFailed"));
	}

	@Test
	public void connectFailsWhenNoneOfTheFourWaysConnects() throws Exception {
		mm.bind(false, "Guest", "game");
		mm.beginSession();
		serverEnd(device(A, "Host")).close();
		shadowOf(adapter).setEnabled(false);
		mm.connectRequest(A);
		assertEquals(A, await("OnConnectFailed", 1).get(0));
		assertTrue(sent("OnPeerConnected").isEmpty());
	}

	BluetoothDevice device(String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Connects the client to the given slot's listening socket and returns the socket the test
	 * uses as that guest. The slot must already be listening, or the lookup finds nothing.
	 */
	BluetoothSocket accept(int slot, BluetoothDevice client) {
		BluetoothServerSocket listening = ReflectionHelpers.getField(slots().get(String.valueOf(slot)), "serverSocket");
		return shadowOf(listening).deviceConnected(client);
	}

	/**
	 * serverThreads maps a slot index, as a string, to its listening thread.
	 */
	Map<String, Object> slots() {
		return ReflectionHelpers.getField(mm, "serverThreads");
	}

	/**
	 * Sends the broadcast through the launcher, then idles the main looper so receivers run before
	 * the next assertion.
	 */
	void broadcast(String action, BluetoothDevice d) {
		launcher.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		ShadowLooper.idleMainLooper();
	}
}
