/*
 * Runs loopback servers for the Robolectric tests that extend this class. An HttpServer on 8080
 * records each request body under its path and answers from replies. TCP listeners on 4100 and
 * 4300 read one framed upload per connection into frames and answer from tcpReplies. The servers
 * start once per subclass and stop after it, and resetServers empties the maps before each test.
 */
package com.jalnotec.edu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The tests' own servers on 127.0.0.1: HTTP on 8080 (server.url) answering each request's name
 * with the reply set for it, and TCP 4100 and 4300 taking the framed uploads; they run while a
 * test class that extends this runs.
 */
public abstract class ServerTest {
	/** Request name to XML reply; a name without one gets HTTP 404. */
	static final Map<String, String> replies = new ConcurrentHashMap<>();
	/** Request name to the last form body received. */
	static final Map<String, String> requests = new ConcurrentHashMap<>();
	/** Port to the raw reply of its frames; a port without one closes without answering. */
	static final Map<Integer, byte[]> tcpReplies = new ConcurrentHashMap<>();
	/** Port to the frames received, each the whole 260-byte blocks. */
	static final Map<Integer, List<byte[]>> frames = new ConcurrentHashMap<>();

	private static HttpServer http;
	private static final List<ServerSocket> sockets = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServers() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.createContext("/", exchange -> {
			// The leading slash is dropped, so a POST to /pay/at003 is stored and answered under
			// "pay/at003".
			String name = exchange.getRequestURI().getPath().substring(1);
			// Stored before the reply is looked up, so a request with no reply set still shows in
			// requests; a later request of the same name overwrites it.
			requests.put(name, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			String reply = replies.get(name);
			byte[] body = reply == null ? new byte[0] : reply.getBytes(UTF_8);
			// A length of -1 means no body, so an empty reply string gets 200 with no body and a
			// missing one gets 404.
			exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		for (int port : new int[] { 4100, 4300 }) {
			ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			sockets.add(server);
			frames.put(port, new CopyOnWriteArrayList<>());
			Thread accept = new Thread(() -> {
				while (!server.isClosed()) {
					// One frame per connection: closing the socket here ends the reply, or ends
					// the exchange unanswered when no reply is set.
					try (Socket client = server.accept()) {
						DataInputStream in = new DataInputStream(client.getInputStream());
						byte[] head = new byte[4];
						in.readFully(head);
						// Byte 2 counts 260-byte blocks that include the 4 header bytes: a count
						// of 1 gives 260 bytes, 256 of them read after the header.
						byte[] frame = new byte[(head[2] & 0xff) * 260];
						System.arraycopy(head, 0, frame, 0, 4);
						in.readFully(frame, 4, frame.length - 4);
						frames.get(port).add(frame);
						// Looked up per connection, so a test can set or change a reply while a
						// screen keeps retrying.
						byte[] reply = tcpReplies.get(port);
						if (reply != null) {
							OutputStream out = client.getOutputStream();
							out.write(reply);
							out.flush();
						}
					} catch (IOException e) {
						// closed
					}
				}
			});
			accept.setDaemon(true);
			accept.start();
		}
	}

	/** A socket reply: 0x55 0xAA, command, length, then xml in GB2312. */
	static byte[] frameReply(String xml) {
		byte[] body = xml.getBytes(Charset.forName("GB2312"));
		byte[] reply = new byte[4 + body.length];
		reply[0] = 0x55;
		reply[1] = (byte) 0xAA;
		reply[2] = 1;
		// The length is a single byte: ok("上传成功", "3000", "12") encodes to 90 GB2312 bytes, giving
		// a 94-byte reply with 90 here.
		reply[3] = (byte) body.length;
		System.arraycopy(body, 0, reply, 4, body.length);
		return reply;
	}

	/** Runs the main looper until done holds; fails after 30 s. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Robolectric runs main-looper messages on the test thread, so anything the screens
			// post there runs only in these idle calls; without them done might never become true.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Forgets the replies and what was received. */
	@Before
	public void resetServers() {
		// JUnit runs this before any @Before of a subclass, so replies a subclass puts there
		// survive.
		replies.clear();
		requests.clear();
		tcpReplies.clear();
		frames.values().forEach(List::clear);
	}

	@AfterClass
	public static void stopServers() {
		http.stop(0);
		for (ServerSocket server : sockets) {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
