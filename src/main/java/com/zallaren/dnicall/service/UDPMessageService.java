/*
 * Keeps a blocking UDP channel open to one fixed server address, sends heartbeat and text
 * datagrams through it, and passes received text datagrams on to AnWebSocketClient. init opens the
 * channel on its own thread and starts a receive thread and a send thread; both wait for the
 * channel thread in channelOpened and ask the main-thread releaseHD handler to tear everything
 * down if no channel was made. The send thread runs a Looper whose sendHandler turns Message
 * objects into datagrams; messages that arrive before it is ready wait in pendingMessages. Each
 * onStartCommand sets an exact alarm 60 s ahead that restarts the service with what=1, which
 * produces another heartbeat.
 */
package com.zallaren.dnicall.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zallaren.dnicall.Constants;
import com.zallaren.dnicall.MyApplication;
import com.zallaren.dnicall.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UDPMessageService extends Service {
	private String tag = "Dni UDPMessageService";
	Thread udpMessageThread = null;
	Thread sendThread = null;
	Handler sendHandler = null;
	Looper sendLooper = null;
	/**
	 * Volatile because channelThread and release write it while the send and receive threads read
	 * it.
	 */
	volatile DatagramChannel channel = null;
	Thread channelThread = null;
	/**
	 * Used only on the main thread: onStartCommand adds to it, and the drain loop is posted to the
	 * main looper, so the ArrayList needs no lock.
	 */
	List<Message> pendingMessages = new ArrayList<>();
	/**
	 * True from init until release; onStartCommand runs init again when it is false.
	 */
	Boolean active = false;
	Boolean sendReady = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(tag, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
		Log.e(tag, "onCreate");
		init();
		// Created in onCreate, so it is bound to the main looper and release always runs on the
		// main thread, whichever worker posts the empty message.
		releaseHD = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				release();
			}
		};
	}

	private void init() {
		active = true;
		// Must come first: the two threads started next call channelOpened, which joins
		// channelThread and would fail if it were still null.
		createChannel();
		startReceiveThread();
		startSendThread();
		Log.e(tag, "init ");
	}

	Handler releaseHD;
	/**
	 * Closing the channel makes a receive() blocked on the receive thread throw an IOException,
	 * which ends that loop. Quitting sendLooper returns Looper.loop on the send thread. Clearing
	 * active lets the next onStartCommand rebuild everything.
	 */
	private void release() {
		{
			if(channel != null && channel.socket() != null){
				try {
					channel.socket().close();
					channel.close();
				} catch (IOException e) {
				}
				channel = null;
			}
			sendHandler = null;
			if(sendLooper != null){
				sendLooper.quit();
				sendLooper = null;
			}
			this.udpMessageThread = null;
			this.sendThread = null;
			active = false;
			sendReady = false;
		}
	}

	private void createChannel() {
		channelThread = new Thread(new Runnable() {
			@Override
			public void run() {
				channel = null;

				try {
					// Opened in blocking mode and bound to an ephemeral local port by bind(null);
					// if any step throws, channel stays null and channelOpened reports failure.
					channel = DatagramChannel.open();
					channel.configureBlocking(true);
					channel.socket().setReuseAddress(true);
					channel.socket().bind(null);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(tag, e.getMessage());
				}
			}
		});
		channelThread.start();
	}

	// 等待建立通道的线程；没有通道时释放服务，下次启动时重新init
	private boolean channelOpened() {
		try {
			channelThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (channel == null) {
			releaseHD.sendEmptyMessage(0);
			return false;
		}
		return true;
	}

	private void startSendThread() {
		sendThread = new Thread(new Runnable() {
			InetSocketAddress toAddr;
			// Reused for every datagram; only this thread touches it.
			ByteBuffer buffer = ByteBuffer.allocate(1500);
			@Override
			public void run() {
				toAddr = new InetSocketAddress(
						Constants.dniMessageIp, 
						Constants.dniMessagePort);
				// Must precede new Handler() below, which needs a looper on the current thread.
				Looper.prepare();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (!channelOpened()) {
					return;
				}

				sendHandler = new Handler(){
					public void handleMessage(Message msg) {
						if(getLoginUserId() != null){
							// Heartbeat layout is 12 bytes: marker, own user id, then 0.
							if(msg.what == 1){
								buffer.clear();
								buffer.putInt(0x00000AAA);
								buffer.putInt(getLoginUserId());// 自己的id
								buffer.putInt(0);
								buffer.flip();
							}
							else if(msg.what == 2){
								buffer.clear();
								buffer.putInt(0x00000BBB);// 标志
								buffer.putInt(getLoginUserId());// 自己的id
								buffer.putInt(msg.arg1);// 对方用户Id
								buffer.putInt(msg.arg2);//messageId

								String obj = (String) msg.obj;
								try {
									byte[] messageBytes = obj.getBytes("utf-8");
									buffer.putInt(messageBytes.length);
									buffer.put(messageBytes);
									buffer.flip();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							try {
								channel.send(buffer, toAddr);
								final Date d = new Date();
								if(msg.what == 1){
									Log.d(tag, "udp syn " + d.toLocaleString());
								}
								else{
									Log.d(tag, "send to " + toAddr + d.toLocaleString());
								}
							} catch (IOException e) {
								e.printStackTrace();
								releaseHD.sendEmptyMessage(0);
							} catch (java.nio.channels.UnresolvedAddressException e){
								e.printStackTrace();
								releaseHD.sendEmptyMessage(0);
							}
						}
					}
				};
				
				// One startup heartbeat if a user is logged in; failures here are only logged,
				// with no release.
				if(getLoginUserId() != null){
					buffer.clear();
					buffer.putInt(0x00000AAA);
					buffer.putInt(getLoginUserId());// 自己的id
					buffer.putInt(0);
					buffer.flip();
					try {
						channel.send(buffer, toAddr);
						final Date d = new Date();
						Log.d(tag, "udp syn " + d.toLocaleString());
					} catch (IOException e) {
						e.printStackTrace();
					} catch (java.nio.channels.UnresolvedAddressException e){
						e.printStackTrace();
					}
				}
				
				// Stored so release can quit it; sendReady is set only after sendHandler exists,
				// so onStartCommand never sees a ready flag with a null handler.
				sendLooper = Looper.myLooper();
				sendReady = true;
				// 就绪前收到的消息在主线程中交给sendHandler
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						while (sendHandler != null && sendReady && !pendingMessages.isEmpty()) {
							sendHandler.sendMessage(pendingMessages.remove(0));
						}
					}
				});
				// Blocks here processing sendHandler messages until release quits the looper.
				Looper.loop();
			}
		});
		sendThread.start();
	}
	/**
	 * Reads "userId" from the "data" preferences; a blank value gives null, and a non-numeric
	 * value makes Integer.valueOf throw NumberFormatException.
	 */
	public Integer getLoginUserId(){
		String userId = storageGet("userId");
		if(Utility.isBlank(userId)){
			return null;
		}
		return Integer.valueOf(userId);
	}
	public String storageGet(String key) {
		String value = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, "");
		return value;
	}
	private void startReceiveThread() {
		udpMessageThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (!channelOpened()) {
					return;
				}
				SocketAddress remote;
				ByteBuffer buffer = ByteBuffer.allocate(1500);

				Log.e(tag, "try receive begin ");
				while (true) {
					buffer.clear();

					try {
						remote = channel.receive(buffer);
						if (remote != null) {
							// Header is five big-endian-style ints at offsets 0, 4, 8, 12 and 16,
							// followed by the text from offset 20.
							final Integer type = Utility.byteArrayToInt(buffer.array(), 0);// 标志
							final Integer from = Utility.byteArrayToInt(buffer.array(), 4);// 对方id
							final Integer to = Utility.byteArrayToInt(buffer.array(), 8);// 自己的用户Id
							final Integer messageId = Utility.byteArrayToInt(buffer.array(), 12);
							final Integer length = Utility.byteArrayToInt(buffer.array(), 16);
							// length must lie between 0 and the bytes received minus 20: a 25-byte
							// datagram allows at most 5. Any datagram under 20 bytes fails this
							// test, since the upper bound is then negative.
							if(length < 0 || length > buffer.position() - 20){
								Log.e(tag, "receive invalid length " + length);
							}
							else if(messageIdsMap.get(messageId) == null){
								messageIdsMap.put(messageId, messageId);
								final String message = new String(buffer.array(), 20, length, "utf-8");
								Log.d(tag, "receive message " + message);
								Log.d(tag, "receive from " + from);
								Date d2 = new Date();
								Log.d(tag, "receive time " + d2.toLocaleString());
								if(getLoginUserId() != null){
									AnWebSocketClient.onUdpMessage(message, from.toString(), messageId);
								}
							}
						} else {
							Log.e(tag, "receive remote null ");
						}
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		udpMessageThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(tag, "onDestroy");
		release();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e(tag, "onStart");
	}

	private static Map<Integer, Object> messageIdsMap = new HashMap<>();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "onStartCommand");
		if (active == false) {
			init();
		}
 
		Message m = Message.obtain();
		// A null intent comes from a START_STICKY restart and becomes a heartbeat.
		if(intent == null){
			m.what = 1;
		}
		else{
			Integer what = intent.getIntExtra("what", 1);
			String message = intent.getStringExtra("message");
			Integer to = intent.getIntExtra("to", 0);
			Integer messageId = intent.getIntExtra("messageId", 0);
			// A missing or zero messageId is replaced by a random int.
			if(messageId == null || messageId == 0){
				Random rand = new Random();
				messageId = rand.nextInt(); 
			}
			m.what = what;
			m.obj = message;
			m.arg1 = to;
			m.arg2 = messageId;
		}
		service = this;
		// A message that arrives before the send thread is ready is queued whether or not a user
		// is logged in; sendHandler checks the login again when it handles the message.
		if(sendHandler != null && sendReady){
			if(getLoginUserId() != null){
				sendHandler.sendMessage(m);
			}else{
				Log.d(tag, "getLoginUserId null");
			}
		}
		else {
			Log.d(tag, "sendHandler null");
			pendingMessages.add(m);
		}

		final AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		final Intent sintent = new Intent(UDPMessageService.this, UDPMessageService.class);
		sintent.putExtra("what", 1);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so setExact replaces
		// the earlier alarm and the heartbeat fires 60 s after the latest start command.
		final PendingIntent alarmIntent = PendingIntent.getService(UDPMessageService.this, 0, sintent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, alarmIntent);
		return START_STICKY;
	}
	
	/**
	 * Set in onCreate and again on each start command.
	 */
	public static Context service = null;
}
