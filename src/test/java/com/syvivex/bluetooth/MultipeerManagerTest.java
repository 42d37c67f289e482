package com.syvivex.bluetooth;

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

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Current generation: the launcher is Unity's activity and the test plays the other peer. */
@RunWith(RobolectricTestRunner.class)
public class MultipeerManagerTest {
	static final String HOST = "00:11:22:33:44:55", A = "AA:00:00:00:00:01", B = "AA:00:00:00:00:02";

	Activity launcher;
	BluetoothAdapter adapter;
	MultipeerManager mm;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// the plug-in caches the activity and is a singleton: start each test from a fresh one
		ReflectionHelpers.setStaticField(MultipeerManager.class, "currentActivity", null);
		ReflectionHelpers.setStaticField(MultipeerManager.class, "innerInstance",
				ReflectionHelpers.callConstructor(MultipeerManager.class));
		mm = MultipeerManager.getInstance();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(HOST);
	}

	@Test
	public void serverAcceptsClientExchangesDataAndPassesDialogResult() throws Exception {
		mm.bind(true, "Host", "game");
		assertEquals(HOST, mm.beginSession());
		assertEquals("Host", adapter.getName());
		ShadowActivity.IntentForResult dialog = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, dialog.intent.getAction());
		assertEquals(300, dialog.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		shadowOf(launcher).receiveResult(dialog.intent, 300, null);
		assertEquals("300", await("ReceiveBTDialogResult", 1).get(0));
		assertEquals("MultipeerController__", UnityPlayer.messages.get(0)[0]);

		BluetoothSocket peer = accept(0, device(A, "Guest"));
		assertEquals(A, await("OnPeerConnected", 1).get(0));
		// field 0 is a lost peer only for clients: the server ignores it
		write(peer, units("X;hello"));
		JSONObject json = new JSONObject(await("OnReceiveData", 1).get(0));
		assertEquals(A, json.getString("peerID"));
		assertEquals("hello", json.getString("data"));
		assertTrue(sent("OnPeerDisconnected").isEmpty());
		mm.sendData("hi");
		assertEquals(units(";hi"), read(peer));
		assertEquals("Guest", mm.getPeerName(A));
	}

	@Test
	public void clientDiscoversConnectsAndExchangesData() throws Exception {
		mm.bind(false, "Guest", "game");
		assertEquals(HOST, mm.beginSession());
		assertTrue(adapter.isDiscovering());
		broadcast(BluetoothDevice.ACTION_FOUND, device(B, "NotAvailable"));
		broadcast(BluetoothDevice.ACTION_FOUND, device(A, "Host"));
		assertEquals(List.of(A), sent("OnPeerAvailable"));
		assertEquals("Host", mm.getPeerName(A));

		BluetoothSocket server = serverEnd(device(A, "Host"));
		mm.connectRequest("Host\n" + A);
		assertEquals(A, await("OnPeerConnected", 1).get(0));
		assertFalse(adapter.isDiscovering());
		// a unit without ";" names a lost peer
		write(server, units(B, ";a"));
		assertEquals(B, await("OnPeerDisconnected", 1).get(0));
		assertEquals("a", new JSONObject(await("OnReceiveData", 1).get(0)).getString("data"));
		mm.sendData("hi");
		assertEquals(units(";hi"), read(server));
	}

	@Test
	public void connectFailsWhenNoWayConnects() throws Exception {
		mm.bind(false, "Guest", "game");
		mm.beginSession();
		serverEnd(device(A, "Host")).close(); // the server refuses every UUID
		shadowOf(adapter).setEnabled(false); // the channel-1 fallback needs Bluetooth on
		mm.connectRequest(A);
		assertEquals(A, await("OnConnectFailed", 1).get(0));
		assertTrue(sent("OnPeerConnected").isEmpty());
	}

	/** A lost client: reported, relayed to the other clients, and its slot reopens while enabled. */
	@Test
	public void lostPeerIsRelayedAndSlotReopensWhileEnabled() throws Exception {
		mm.bind(true, "Host", "game");
		mm.beginSession();
		mm.setSessionAvailable(true);
		accept(0, device(A, "Guest A"));
		BluetoothSocket b = accept(1, device(B, "Guest B"));
		await("OnPeerConnected", 2);
		until(() -> mm.getPeerName(B) != null);

		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(A, "Guest A"));
		assertEquals(A, await("OnPeerDisconnected", 1).get(0));
		assertEquals(units(A), read(b));
		String c = "AA:00:00:00:00:03";
		accept(0, device(c, "Guest C"));
		assertEquals(c, await("OnPeerConnected", 3).get(2));
		until(() -> !slots().containsKey("0"));

		// an unknown device is not reported
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("AA:00:00:00:00:09", "Other"));
		// the second source: Unity denies a peer
		mm.connectDeny("Guest B\n" + B);
		assertNull(mm.getPeerName(B));
		assertEquals(1, sent("OnPeerDisconnected").size());

		// once unavailable, a lost peer's slot stays closed
		mm.setSessionAvailable(false);
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(c, "Guest C"));
		assertEquals(List.of(A, c), await("OnPeerDisconnected", 2));
		assertTrue(slots().isEmpty());
	}

	@Test
	public void denyUnavailableAndEnd() throws Exception {
		mm.bind(false, "Guest", "game");
		mm.beginSession();
		broadcast(BluetoothDevice.ACTION_FOUND, device(A, "Host"));
		mm.connectDeny("Host\n" + A);
		assertNull(mm.getPeerName(A));
		mm.setSessionAvailable(false);
		assertFalse(adapter.isDiscovering());

		serverEnd(device(A, "Host"));
		mm.connectRequest(A);
		await("OnPeerConnected", 1);
		until(() -> mm.getPeerName(A) != null);
		mm.endSession();
		assertEquals(A, await("OnPeerDisconnected", 1).get(0));
		broadcast(BluetoothDevice.ACTION_FOUND, device(B, "Late"));
		assertEquals(1, sent("OnPeerAvailable").size());
	}

	/** Leaving the session, or connecting elsewhere, closes every connection and opens no slot. */
	@Test
	public void endAndNewConnectOpenNoSlot() throws Exception {
		mm.bind(true, "Host", "game");
		mm.beginSession();
		mm.setSessionAvailable(true);
		accept(0, device(A, "Guest A"));
		accept(1, device(B, "Guest B"));
		await("OnPeerConnected", 2);
		until(() -> mm.getPeerName(A) != null && mm.getPeerName(B) != null);
		mm.endSession();
		assertEquals(2, await("OnPeerDisconnected", 2).size());
		assertTrue(slots().isEmpty());

		mm.bind(false, "Guest", "game");
		mm.beginSession();
		mm.setSessionAvailable(true);
		serverEnd(device(A, "Host"));
		mm.connectRequest(A);
		await("OnPeerConnected", 3);
		until(() -> mm.getPeerName(A) != null);
		shadowOf(adapter).setEnabled(false); // B can't be reached
		mm.connectRequest(B);
		assertTrue(slots().isEmpty());
		assertEquals(B, await("OnConnectFailed", 1).get(0));
	}

	/** Messages arrive whole however the stream cuts or joins them: empty, cut inside a character
	 * and holding ";", or followed in the same read by a lost peer's address. */
	@Test
	public void emptyCutAndJoinedMessagesArriveWhole() throws Exception {
		mm.bind(false, "Guest", "game");
		mm.beginSession();
		BluetoothSocket peer = serverEnd(device(A, "Host"));
		mm.connectRequest(A);
		await("OnPeerConnected", 1);
		byte[] text = unit(";\u3042;\u3044"), lost = unit(B);
		byte[] rest = Arrays.copyOf(Arrays.copyOfRange(text, 5, text.length), text.length - 5 + lost.length);
		System.arraycopy(lost, 0, rest, text.length - 5, lost.length);
		feed(peer, unit(";"), Arrays.copyOf(text, 5), rest);
		List<String> data = await("OnReceiveData", 2);
		assertEquals("", new JSONObject(data.get(0)).getString("data"));
		assertEquals("\u3042;\u3044", new JSONObject(data.get(1)).getString("data"));
		assertEquals(List.of(B), await("OnPeerDisconnected", 1));
	}

	/** Android refuses enable() to apps that target 33 and up. */
	@Implements(BluetoothAdapter.class)
	public static class RefusingAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			return false;
		}
	}

	@Test
	@Config(shadows = RefusingAdapter.class)
	public void beginSessionFailsWhenBluetoothStaysOff() throws Exception {
		shadowOf(adapter).setEnabled(false);
		mm.bind(false, "Guest", "game");
		ReflectionHelpers.setField(mm, "bluetoothAdapter", adapter); // as fetched by an earlier session
		assertEquals("", ended(() -> mm.beginSession()));
		assertEquals(List.of(""), sent("OnConnectFailed"));
	}

	// ---- the other peer, played by the test

	BluetoothDevice device(String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** A client connects to the server's listening slot. */
	BluetoothSocket accept(int slot, BluetoothDevice client) {
		Object thread = slots().get(String.valueOf(slot));
		BluetoothServerSocket listening = ReflectionHelpers.getField(thread, "serverSocket");
		return shadowOf(listening).deviceConnected(client);
	}

	Map<String, Object> slots() {
		return ReflectionHelpers.getField(mm, "serverThreads");
	}

	/** The shadow hands every RFCOMM connect the same socket; it gets the server as its far end. */
	public static BluetoothSocket serverEnd(BluetoothDevice server) throws IOException {
		BluetoothSocket s = server.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ReflectionHelpers.setField(s, "mDevice", server);
		return s;
	}

	void broadcast(String action, BluetoothDevice d) {
		launcher.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		ShadowLooper.idleMainLooper();
	}

	public static void write(BluetoothSocket s, String text) throws IOException {
		shadowOf(s).getInputStreamFeeder().write(text.getBytes("UTF-8"));
		shadowOf(s).getInputStreamFeeder().flush();
	}

	public static String read(BluetoothSocket s) throws IOException {
		InputStream in = shadowOf(s).getOutputStreamSink();
		byte[] b = new byte[in.available()];
		in.read(b);
		return new String(b, "UTF-8");
	}

	/** Writes each part as a read of its own: the next waits until the plug-in has taken it. */
	public static void feed(BluetoothSocket s, byte[]... parts) throws IOException, InterruptedException {
		InputStream in = s.getInputStream();
		for (byte[] part : parts) {
			shadowOf(s).getInputStreamFeeder().write(part);
			shadowOf(s).getInputStreamFeeder().flush();
			until(() -> { try { return in.available() == 0; } catch (IOException e) { return true; } });
		}
	}

	/** A unit as the plug-ins write it: its length in two bytes, then its text (writeUTF). */
	public static byte[] unit(String text) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(text);
		return b.toByteArray();
	}

	/** Short units as one string, as read and write take them. */
	public static String units(String... texts) throws IOException {
		String s = "";
		for (String t : texts) s += new String(unit(t), "UTF-8");
		return s;
	}

	/** Runs the call on another thread and asserts it ends within 15 s. */
	public static <T> T ended(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		t.join(15000);
		assertTrue("still waiting", task.isDone());
		return task.get();
	}

	public static List<String> sent(String method) {
		List<String> out = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) {
			if (m[1].equals(method)) out.add(m[2]);
		}
		return out;
	}

	/** Waits (at most 5 s) until Unity has got {@code count} messages of this method. */
	public static List<String> await(String method, int count) throws InterruptedException {
		for (int i = 0; i < 250 && sent(method).size() < count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(method, count, sent(method).size());
		return sent(method);
	}

	/** Waits (at most 2 s) for the plug-in's threads to file a connection after reporting it. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(20);
	}
}
