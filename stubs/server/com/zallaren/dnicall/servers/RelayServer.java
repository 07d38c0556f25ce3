// Stands in for the app's UDP message relay (Constants.dniMessageIp:dniMessagePort): registers each
// user's address and forwards chat and call messages to the registered address of their receiver.
package com.zallaren.dnicall.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer {
	// userId -> the address its last 0x00000AAA packet came from
	public final Map<Integer, InetSocketAddress> users = new ConcurrentHashMap<>();
	private final DatagramSocket socket;

	public RelayServer() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		StubServers.daemon(this::receive);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public InetSocketAddress addressOf(int userId) {
		return users.get(userId);
	}

	private void receive() {
		byte[] bytes = new byte[1500];
		DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
		while (true) {
			try {
				packet.setLength(bytes.length);
				socket.receive(packet);
				// big-endian ints, as UDPMessageService's ByteBuffer writes them
				ByteBuffer in = ByteBuffer.wrap(bytes, 0, packet.getLength());
				int type = in.getInt();
				int from = in.getInt();
				if (type == 0x00000AAA) {
					users.put(from, (InetSocketAddress) packet.getSocketAddress());
				} else if (type == 0x00000BBB) {
					InetSocketAddress to = users.get(in.getInt());
					if (to != null) {
						socket.send(new DatagramPacket(bytes, packet.getLength(), to));
					}
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	public void stop() {
		socket.close();
	}
}
