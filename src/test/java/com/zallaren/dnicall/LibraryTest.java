/*
 * Exercises bundled libraries under Robolectric without the Harness or its servers. It covers the
 * push SDK's Schedule on a paused looper and HttpResult built from fastjson objects. It also
 * checks the Wire-generated push protocol messages against hand-written protobuf bytes and by
 * encode-decode round trips.
 */
package com.zallaren.dnicall;

import android.os.HandlerThread;

import com.alibaba.fastjson.JSON;
import com.meizu.push.common.async.Schedule;
import com.meizu.push.stack.proto.wire.AuthRequest;
import com.meizu.push.stack.proto.wire.AuthResponse;
import com.meizu.push.stack.proto.wire.ControlClient;
import com.meizu.push.stack.proto.wire.Message;
import com.meizu.push.stack.proto.wire.MessageSeq;
import com.meizu.push.stack.proto.wire.NebulaMsg;
import com.meizu.push.stack.proto.wire.NotifyBody;
import com.meizu.push.stack.proto.wire.Param;
import com.meizu.push.stack.proto.wire.SubscribeRequest;
import com.meizu.push.stack.proto.wire.SubscribeResponse;
import com.meizu.ups.sdk.server.model.HttpResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okio.ByteString;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/** J33: posts run in order on the schedule's looper thread, a delayed one after its delay. */
	@Test
	public void scheduleRunsPostsOnItsThread() {
		// The thread is started first because getLooper gives no looper for a thread that is not
		// running.
		HandlerThread thread = new HandlerThread("schedule");
		thread.start();
		Schedule schedule = new Schedule(thread.getLooper());
		assertEquals(thread.getId(), schedule.getThreadId());
		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		// Queued first but due 500 ms later, so the idle() below runs only the two immediate
		// posts, in posting order, and this one waits until idleFor moves the looper clock on by
		// its delay.
		schedule.postDelayed(() -> ran.add("later on " + Thread.currentThread().getName()), 500);
		schedule.post(() -> ran.add("first on " + Thread.currentThread().getName()));
		schedule.post(() -> ran.add("second on " + Thread.currentThread().getName()));
		shadowOf(thread.getLooper()).idle();
		assertEquals(Arrays.asList("first on schedule", "second on schedule"), ran);
		shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("later on schedule", ran.get(2));
		thread.quit();
	}

	/** J33: a server answer gives code, message and value; msgId only when it is there. */
	@Test
	public void httpResultReadsTheAnswer() {
		// The code comes as a JSON number here and as a string in the error answer; both read back
		// as strings, and the value object comes back as JSON text that is parsed again.
		HttpResult result = new HttpResult.Builder().fromJson(JSON.parseObject(
				"{\"code\":200,\"message\":\"ok\",\"value\":{\"pushId\":\"p1\"},\"msgId\":\"m9\"}"));
		assertEquals("200", result.getCode());
		assertEquals("ok", result.getMessage());
		assertEquals("p1", JSON.parseObject(result.getValue()).getString("pushId"));
		assertEquals("m9", result.getMsgId());
		HttpResult error = new HttpResult.Builder().fromJson(JSON.parseObject("{\"code\":\"110002\",\"message\":\"bad\"}"));
		assertEquals("110002", error.getCode());
		assertNull(error.getValue());
		assertNull(error.getMsgId());
	}

	/** J33: each push protocol message decodes to itself from its ADAPTER's bytes, in protobuf layout, unknown fields kept. */
	@Test
	public void wireMessagesEncodeAndDecode() throws Exception {
		Param param = new Param.Builder().name("imei").value("86").build();
		// Worked bytes: 0x0a is field 1 with wire type 2, since (1<<3)|2 = 10, then length 4 and
		// "imei"; 0x12 is field 2 the same way, (2<<3)|2 = 18, then length 2 and "86".
		assertArrayEquals(new byte[]{0x0a, 4, 'i', 'm', 'e', 'i', 0x12, 2, '8', '6'}, Param.ADAPTER.encode(param));
		// 0x18 is field 3 as a varint, (3<<3)|0 = 24, holding 5; Param's builder sets only name
		// and value, so this field is unknown to the decoder and must come out again unchanged.
		byte[] newer = {0x0a, 1, 'a', 0x18, 5};
		assertArrayEquals("a field of a newer peer is kept", newer, Param.ADAPTER.encode(Param.ADAPTER.decode(newer)));
		ByteString body = ByteString.encodeUtf8("payload");
		// Every push protocol message once, with nested and repeated fields filled; the seq
		// literal is a negative Java int, so the top bit is covered, and the app list holds a
		// duplicate to show that repeats and order survive.
		List<com.squareup.wire.Message<?, ?>> messages = Arrays.asList(param,
				new AuthRequest.Builder().uid("u1").username("name").nonce("n").realm("r").token("t")
						.algorithm(AuthRequest.Algorithm.MD5_FLYME).other_info(Arrays.asList(param, param)).build(),
				new AuthResponse.Builder().status(-3).nonce("n").realm("r").redirect_url("http://x/").rule("ru")
						.salt("s").other_info(Arrays.asList(param)).build(),
				new ControlClient.Builder().op_code(ControlClient.op.force_redirect).body(body).build(),
				new ControlClient.AddressGroup.Builder().addrs(Arrays.asList(
						new ControlClient.Address.Builder().ip("10.0.0.1").port("8080").build())).build(),
				new Message.Builder().flag(Message.Flag.MESSAGE_END).content(Arrays.asList(new Message.Content.Builder()
						.type(Message.Content.MsgType.eSmsMessage).account("a").seq(0xFFFFFFF0).body(body).build())).build(),
				new MessageSeq.Builder().content(Arrays.asList(new MessageSeq.Content.Builder().account("a").seq(7).build())).build(),
				new NebulaMsg.Builder().msgid("m1").body(body).build(),
				new NotifyBody.Builder().app("com.zallaren.dnicall").body("hi").ext("{}").build(),
				new SubscribeRequest.Builder().app(Arrays.asList("a", "b", "a")).unsub_flag(true).build(),
				new SubscribeResponse.Builder().status(1).unsub_flag(false).content(Arrays.asList(
						new SubscribeResponse.Content.Builder().status(2).app("a").pushid("p").build())).build());
		// Equality after decode compares every field and the kept unknown fields, so anything the
		// adapter drops fails here.
		for (com.squareup.wire.Message<?, ?> message : messages) {
			assertEquals(message, message.adapter().decode(message.encode()));
		}
	}
}
