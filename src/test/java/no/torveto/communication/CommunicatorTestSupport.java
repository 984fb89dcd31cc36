package no.torveto.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;

/**
 * Helpers for the job tests: communicators on loopback that are exited
 * after each test, plain socket peers, and waiting by polling with a deadline.
 */
public abstract class CommunicatorTestSupport {

	/**
	 * Upper bound for every wait; polls return as soon as their condition holds.
	 */
	static final long DEADLINE_MILLIS = 10000;
	/**
	 * Default limit for echo servers and clients. Tests that need larger messages set their own.
	 */
	static final int MAX_MESSAGE_LENGTH = 1000;

	private final List<AbstractSocketCommunicator> started = new ArrayList<AbstractSocketCommunicator>();
	private final List<Socket> sockets = new ArrayList<Socket>();

	@After
	public void exitAll() throws IOException {
		// Clients come first in this list (see start), so every client exits before any server.
		for (AbstractSocketCommunicator communicator : started) {
			// exit on a communicator that has already exited throws IllegalStateException.
			try {
				communicator.exit();
			} catch (IllegalStateException alreadyExited) {
				// the test exited it
			}
		}
		for (Socket socket : sockets) {
			socket.close();
		}
	}

	/**
	 * A server's handler: answers each message with its tag and the message,
	 * except "hold", whose key is kept for the test to answer.
	 */
	static class EchoHandler implements ReadHandler {
		final String tag;
		ServerSocketCommunicator server;
		/**
		 * Set by the test thread and read by the server's threads.
		 */
		volatile boolean busy;
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final BlockingQueue<Object> heldKeys = new LinkedBlockingQueue<Object>();

		EchoHandler(String tag) {
			this.tag = tag;
		}

		public void handleReadData(Object key, ByteBuffer data) {
			String message = text(data);
			received.add(message);
			// No answer is sent now; the test answers later through the kept key.
			if (message.equals("hold")) {
				heldKeys.add(key);
			} else {
				answer(key, tag + message);
			}
		}

		void answer(Object key, String message) {
			try {
				server.writeData(key, bytes(message));
			} catch (IOException e) {
				// handleReadData declares no checked exception, so the IOException is wrapped.
				throw new IllegalStateException(e);
			}
		}

		public boolean isBusy() {
			return busy;
		}
	}

	/** A client's handler: keeps the answers in the order they come */
	static class Answers implements ReadHandler {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		public void handleReadData(Object key, ByteBuffer data) {
			queue.add(text(data));
		}

		public boolean isBusy() {
			return false;
		}

		String next() throws InterruptedException {
			// poll returns null on timeout, which the assert turns into a failure.
			String answer = queue.poll(DEADLINE_MILLIS, TimeUnit.MILLISECONDS);
			assertNotNull("no answer in time", answer);
			return answer;
		}
	}

	/** A server on the given port (0: OS-assigned) with a 2-byte binary prefix, not yet started */
	static ServerSocketCommunicator echoServer(String tag, int port) {
		EchoHandler handler = new EchoHandler(tag);
		ServerSocketCommunicator server = new ServerSocketCommunicator();
		// The handler writes its answers through this server, so it must be set before start.
		handler.server = server;
		server.setReadHandler(handler);
		server.setPort(port);
		server.setMaxConnections(10);
		server.setMessageLengthPrefixLength(2);
		server.setMaxMessageLength(MAX_MESSAGE_LENGTH);
		return server;
	}

	static EchoHandler handler(ServerSocketCommunicator server) {
		return (EchoHandler) server.getReadHandler();
	}

	/** Points a client at localhost and the port, with a 2-byte binary prefix and an {@link Answers} handler */
	static <T extends ClientSocketCommunicator> T client(T client, int port) {
		client.setHost("localhost");
		client.setPort(port);
		client.setMessageLengthPrefixLength(2);
		client.setMaxMessageLength(MAX_MESSAGE_LENGTH);
		client.setReadHandler(new Answers());
		return client;
	}

	static Answers answers(ClientSocketCommunicator client) {
		return (Answers) client.getReadHandler();
	}

	/** Starts the communicator; it is exited after the test */
	<T extends AbstractSocketCommunicator> T start(T communicator) throws IOException {
		communicator.init();
		// Clients exit first, so that no server exits while a client reconnects to it
		started.add(communicator instanceof ClientSocketCommunicator ? 0 : started.size(), communicator);
		communicator.awaitStart();
		return communicator;
	}

	/**
	 * Sends the message whenever the client is connected, until the expected
	 * answer comes back: the client may be between hosts.
	 */
	static void awaitAnswer(ClientSocketCommunicator client, String message, String expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
		while (System.currentTimeMillis() < deadline) {
			// Writing only while connected; otherwise the write throws ConnectException.
			if (client.isConnected()) {
				try {
					client.writeData(bytes(message));
				} catch (IOException notConnectedYet) {
					// try again
				}
			}
			// The 200 ms poll also paces the resends. Answers that don't match, such as those from
			// an earlier host, are dropped.
			if (expected.equals(answers(client).queue.poll(200, TimeUnit.MILLISECONDS))) {
				return;
			}
		}
		fail("no answer " + expected + " in time");
	}

	/** A port that nothing listens on */
	static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** A plain socket peer, closed after the test */
	Socket connect(ServerSocketCommunicator server) throws IOException {
		Socket socket = new Socket("localhost", server.getPort());
		// A read that gets nothing fails after the deadline instead of hanging the test.
		socket.setSoTimeout((int) DEADLINE_MILLIS);
		sockets.add(socket);
		return socket;
	}

	static void send(Socket socket, String message) throws IOException {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// A 2-byte big-endian length, the same as the 2-byte binary prefix of echoServer; at most
		// 65535.
		out.writeShort(data.length);
		out.write(data);
		out.flush();
	}

	static String receive(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// Unsigned, so lengths from 32768 to 65535 don't come out negative.
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	/** The server closed the connection: end of stream, not a read timeout */
	static void assertClosedByServer(Socket socket) throws IOException {
		// read gives -1 at end of stream. A read timeout would throw instead, so the assert tells
		// the two apart.
		assertEquals(-1, socket.getInputStream().read());
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static ByteBuffer bytes(String message) {
		return ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
	}

	static String text(ByteBuffer data) {
		// Consumes the remaining bytes, advancing the buffer's position.
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
