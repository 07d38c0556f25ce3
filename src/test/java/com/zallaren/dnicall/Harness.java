package com.zallaren.dnicall;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallaren.dnicall.servers.ApiServer;
import com.zallaren.dnicall.servers.StubServers;
import com.zallaren.dnicall.service.UDPMessageService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app in Robolectric: the stand-in servers on loopback, started
 * services handed their intents, the main looper run while waiting, and the other user as a
 * plain UDP socket at the relay.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Made fresh for each test in startServers.
	 */
	protected StubServers servers;
	protected Application app;
	/** The players the app makes once sounds() has run. */
	protected final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	/**
	 * One controller per service class, keyed by class name. A later start reuses the service, as
	 * the system does.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Each startCommand gets the next id, rising across the test as the system's do.
	 */
	private int startId;
	// the app drops a message id it has seen before, for as long as its JVM lives
	private static int nextMessageId = 1000;

	@Before
	public void startServers() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = new StubServers();
		// Runs before each test body, so the app is pointed at these servers before anything of it
		// starts.
		servers.pointAppAt();
	}

	@After
	public void stopServers() throws Exception {
		// Services are destroyed first, while the servers they talk to are still up.
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		servers.stop();
	}

	/** Stores the signed-in user as the app keeps it. */
	protected void signIn(int userId, String aesKey) {
		// commit() writes at once, so the app sees the user on its next read of "data".
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("userId", String.valueOf(userId)).putString("aesKey", aesKey).commit();
	}

	/** Adds a user to the api server and stores it as the signed-in user. */
	protected ApiServer.User signedIn(int userId, String name) {
		ApiServer.User user = servers.api.addUser(userId, name);
		signIn(userId, user.aesKey);
		return user;
	}

	/** Hands each started intent to its service, creating the service on its first start. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void runServices() {
		Intent intent;
		// Drains every pending start, including ones that services make while they are being
		// started.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController service = services.get(name);
			try {
				if (service == null) {
					// Only the first start creates the service. onCreate runs once, and later
					// intents go to startCommand alone.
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
		// Ten seconds of wall time, however far the looper clock has moved.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Moves the looper clock 20 ms, then sleeps 20 ms for real. Work on other threads such
			// as sockets then gets time in step with the clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			runServices();
			// The condition is checked before the deadline, so one that holds on the last pass
			// still passes.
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

	/**
	 * Waits for the app to start an activity of that class, passing over the others it started
	 * (and those without a component, as the permission requests), and gives its intent.
	 */
	protected Intent startedIntent(Class<? extends Activity> activityClass) {
		// A one-slot array, as the lambda cannot assign a local.
		Intent[] started = new Intent[1];
		waitFor(activityClass.getSimpleName() + " to start", () -> {
			Intent intent;
			// Activities of other classes, and intents without a component, are consumed and not
			// put back.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null
						&& activityClass.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	/** Waits for the app to start an activity of that class, then runs it (setup()). */
	protected <T extends Activity> ActivityController<T> started(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass, startedIntent(activityClass)).setup();
	}

	/** Waits for the app to start an activity of that class, then runs it. */
	protected <T extends Activity> T next(Class<T> activityClass) {
		return started(activityClass).get();
	}

	/** Starts the manifest's launcher as the home screen does. */
	protected Activity launcher() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).setup().get();
	}

	/** Waits for the relay to hold the user's address (the app's message service or a Peer registered). */
	protected void waitForRelay(int userId) {
		waitFor("the relay to hold user " + userId, () -> servers.relay.addressOf(userId) != null);
	}

	/** Starts user 7's message service, as the app's start does, and waits for it at the relay. */
	protected void startMessageService() {
		app.startService(new Intent(app, UDPMessageService.class));
		waitForRelay(7);
	}

	/** A call screen of user 7 (rtc7) with user 8 (rtc8), built with the intent the request and invite screens make. */
	protected <T extends Activity> ActivityController<T> callScreen(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("selfId", "rtc7")
				.putExtra("otherId", "rtc8")).setup();
	}

	/** The device's cameras: the front one first, then a back one. */
	protected static void cameras(int count) {
		for (int id = 0; id < count; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Camera 0 faces front and every other camera faces back. For example, cameras(2)
			// gives a front 0 and a back 1.
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** The system creates the video surface in that scroll view (Robolectric leaves that to the test). */
	protected static void surfaceCreated(Activity activity, int scrollId) {
		ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(activity, scrollId);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** The system destroys that surface, as when the app goes to the background. */
	protected static void surfaceDestroyed(Activity activity, int scrollId) {
		ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(activity, scrollId);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	private static ShadowSurfaceView.FakeSurfaceHolder surfaceHolder(Activity activity, int scrollId) {
		// The SurfaceView is the first child of the scroll view with that id.
		SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(scrollId)).getChildAt(0);
		return shadowOf(surface).getFakeSurfaceHolder();
	}

	/** A back key press, then the main looper run. */
	protected static void back(Activity activity) {
		// Down then up, as a real press sends both.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a page in assets/web/html. */
	protected String page(String name) throws IOException {
		try (InputStream in = app.getAssets().open("web/html/" + name)) {
			// Pages are read as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The last URL (javascript: call) the Java loaded on a page. */
	protected static String lastJs(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	/** Waits for that javascript: call to be the last the Java made on a page. */
	protected void waitForJs(WebView page, String js) {
		waitFor(js, () -> js.equals(lastJs(page)));
	}

	protected static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
	}

	/** Lets the app's players play, each source for that many ms, and keeps them in players. */
	protected void sounds(int ms) {
		// an asset's source is named by its place in the package (the app opens a new descriptor each time)
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each source lasts ms and prepares at once. A started player reads PLAYBACK_COMPLETED
		// once the looper clock passes ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
		// The list is a CopyOnWriteArrayList, since players may be added while played() or
		// ringing() walk it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The source the app's players get for an asset, once sounds() has run. */
	protected DataSource asset(String name) {
		try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
			// Through the transform set in sounds(), this descriptor gives the same source as the
			// app's own, as both share the asset's offset.
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A player of that asset has started (it plays or has played out). */
	protected boolean played(String asset) {
		DataSource source = asset(asset);
		for (MediaPlayer player : players) {
			ShadowMediaPlayer.State state = shadowOf(player).getState();
			// A finished sound counts too, so a short asset is still seen after the clock has
			// moved past its length.
			if (source.equals(shadowOf(player).getDataSource()) && (state == ShadowMediaPlayer.State.STARTED
					|| state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
				return true;
			}
		}
		return false;
	}

	/** A looping player plays (the ringtone). */
	protected boolean ringing() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && player.isLooping()) {
				return true;
			}
		}
		return false;
	}

	/** The media description of user 8's side of a call: one stream with a track per kind. */
	protected static String sdp(String... kinds) {
		// For example, sdp("audio", "video") adds two m= lines on port 9 with payload 100. Their
		// mids are audio and video, and both are in stream peer_stream as peer_audio and
		// peer_video.
		String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
		for (String kind : kinds) {
			sdp += "m=" + kind + " 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:" + kind + "\r\na=msid:peer_stream peer_" + kind + "\r\n";
		}
		return sdp;
	}

	/** User 8's socket (rtc8) at the signalling server, talking to the app's (rtc7); what reaches it goes to inbox. */
	protected class Signal extends WebSocketClient {
		public final List<JSONObject> inbox = new CopyOnWriteArrayList<>();

		public Signal() throws Exception {
			// Only the scheme changes: "http" becomes "ws" and "https" becomes "wss". The socket's
			// id rtc8 ends the path.
			super(new URI(Constants.webContext.replace("http", "ws") + "websocket/rtc8"));
			assertTrue(connectBlocking());
			// connectBlocking returns once the handshake is done. The server may not have filed
			// the socket under rtc8 yet.
			waitFor("rtc8 at the server", () -> servers.signal.sockets.containsKey("rtc8"));
		}

		public void onOpen(ServerHandshake handshake) {}

		public void onMessage(String text) {
			try {
				// The payload is a JSON string inside the "data" field, so it is parsed twice.
				inbox.add(new JSONObject(new JSONObject(text).getString("data")));
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		}

		public void onClose(int code, String reason, boolean remote) {}

		public void onError(Exception e) {}

		/** Waits for signalling data with that value under that key. */
		public JSONObject receive(String key, String value) {
			waitFor(key + " " + value + " signalled", () -> inbox.stream().anyMatch(m -> value.equals(m.optString(key))));
			return inbox.stream().filter(m -> value.equals(m.optString(key))).findFirst().get();
		}

		/** Sends signalling data to the app's socket, rtc7. */
		public void send(JSONObject data) throws JSONException {
			// The app's socket rtc7 is addressed in userId, and the payload goes in data.
			send(new JSONObject().put("type", "webrct").put("userId", "rtc7").put("transfer", "true").put("data", data).toString());
		}
	}

	/** The other user: a UDP socket registered at the relay, sending and reading the app's layout. */
	protected class Peer {
		public final int id;
		public final DatagramSocket socket;
		public final List<JSONObject> received = new ArrayList<>();

		public Peer(int id) throws Exception {
			this.id = id;
			// Any free port on loopback.
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			// Reads wait at most 20 ms, so poll() returns and waitFor keeps the app's looper
			// running.
			socket.setSoTimeout(20);
			// Twelve bytes as three big-endian ints: 0x00000AAA, this id, 0. The constructor
			// returns only once the relay holds this id.
			send(ByteBuffer.allocate(12).putInt(0x00000AAA).putInt(id).putInt(0).array());
			waitForRelay(id);
		}

		/** Sends a message to a user through the relay, as UDPMessageService lays it out, with a fresh id. */
		public int send(int to, JSONObject message) throws Exception {
			return send(to, message, nextMessageId++);
		}

		/** Sends a message with that id (a resend gives the id again). */
		public int send(int to, JSONObject message, int messageId) throws Exception {
			byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
			// A 20-byte header of five big-endian ints (0x00000BBB, from, to, message id, body
			// length), then the UTF-8 body. A 10-byte body makes a 30-byte packet.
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

		/** Waits, running the app, for a message of that type; its sender goes in "fromId", its id in "messageId". */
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
			// The message found is taken out, so a later receive of the same type gets the next
			// one.
			received.remove(found[0]);
			return found[0];
		}

		/** The types of the messages reaching the peer over that time, the app running meanwhile. */
		public List<String> arriving(long ms) {
			int before = received.size();
			long end = System.currentTimeMillis() + ms;
			waitFor(ms + " ms", () -> {
				poll();
				return System.currentTimeMillis() >= end;
			});
			// A view of the new messages only. Clearing it removes them from received.
			List<JSONObject> arrived = received.subList(before, received.size());
			List<String> types = new ArrayList<>();
			for (JSONObject message : arrived) {
				types.add(message.optString("type"));
			}
			arrived.clear();
			return types;
		}

		private void poll() {
			// One buffer is reused for every datagram, and only packet.getLength() bytes of it
			// count.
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
				// Every datagram must have the message layout and be addressed to this peer.
				assertEquals(0x00000BBB, in.getInt());
				int from = in.getInt();
				assertEquals(id, in.getInt());
				int messageId = in.getInt();
				int length = in.getInt();
				try {
					// The body starts after the 20-byte header and runs for the length the header
					// gives.
					JSONObject message = new JSONObject(new String(buffer, 20, length, StandardCharsets.UTF_8));
					// The sender and id are added to the JSON so tests can read them with the rest
					// of the message.
					message.put("fromId", from).put("messageId", messageId);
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
