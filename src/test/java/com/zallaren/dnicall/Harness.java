package com.zallaren.dnicall;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallaren.dnicall.servers.StubServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app in Robolectric: the stand-in servers on loopback, started
 * services handed their intents, the main looper run while waiting, and the other user as a
 * plain UDP socket at the relay.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	protected StubServers servers;
	protected Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	// the app drops a message id it has seen before, for as long as its JVM lives
	private static int nextMessageId = 1000;

	@Before
	public void startServers() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = new StubServers();
		servers.pointAppAt();
	}

	@After
	public void stopServers() throws Exception {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		servers.stop();
	}

	/** Stores the signed-in user as the app keeps it. */
	protected void signIn(int userId, String aesKey) {
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("userId", String.valueOf(userId)).putString("aesKey", aesKey).commit();
	}

	/** Hands each started intent to its service, creating the service on its first start. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController service = services.get(name);
			try {
				if (service == null) {
					service = Robolectric.buildService((Class) Class.forName(name), intent).create();
					services.put(name, service);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Runs the main looper, its clock kept with real time, and the services until the condition
	 * holds, ten seconds at most.
	 */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			runServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the app to start an activity of that class, then runs it. */
	protected <T extends Activity> T next(Class<T> activityClass) {
		Intent[] started = new Intent[1];
		waitFor(activityClass.getSimpleName() + " to start", () -> {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null
						&& activityClass.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return Robolectric.buildActivity(activityClass, started[0]).setup().get();
	}

	/** The other user: a UDP socket registered at the relay, sending and reading the app's layout. */
	protected class Peer {
		public final int id;
		public final DatagramSocket socket;
		public final List<JSONObject> received = new ArrayList<>();

		public Peer(int id) throws Exception {
			this.id = id;
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			socket.setSoTimeout(20);
			send(ByteBuffer.allocate(12).putInt(0x00000AAA).putInt(id).putInt(0).array());
			waitFor("peer " + id + " registered", () -> servers.relay.addressOf(id) != null);
		}

		/** Sends a message to a user through the relay, as UDPMessageService lays it out. */
		public int send(int to, JSONObject message) throws Exception {
			byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
			int messageId = nextMessageId++;
			send(ByteBuffer.allocate(20 + body.length).putInt(0x00000BBB).putInt(id).putInt(to)
					.putInt(messageId).putInt(body.length).put(body).array());
			return messageId;
		}

		public int send(int to, String type) throws Exception {
			return send(to, new JSONObject().put("type", type));
		}

		private void send(byte[] packet) throws Exception {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(),
					servers.relay.getPort()));
		}

		/** Waits, running the app, for a message of that type; its sender goes in "fromId". */
		public JSONObject receive(String type) {
			JSONObject[] found = new JSONObject[1];
			waitFor("message " + type + " to peer " + id, () -> {
				poll();
				for (JSONObject message : received) {
					if (type.equals(message.optString("type"))) {
						found[0] = message;
						return true;
					}
				}
				return false;
			});
			received.remove(found[0]);
			return found[0];
		}

		private void poll() {
			byte[] buffer = new byte[1500];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					return;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
				assertEquals(0x00000BBB, in.getInt());
				int from = in.getInt();
				assertEquals(id, in.getInt());
				in.getInt();
				int length = in.getInt();
				try {
					JSONObject message = new JSONObject(new String(buffer, 20, length, StandardCharsets.UTF_8));
					message.put("fromId", from);
					received.add(message);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}

		public void close() {
			socket.close();
		}
	}
}
