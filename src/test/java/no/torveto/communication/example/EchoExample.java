/*
 * A command-line echo program built on the library's public calls. In server mode, the read
 * handler writes each received buffer back on the same key, and a watcher logs an error after a
 * minute with no connections. In client mode, a priority failover client sends each line of
 * standard input once it is connected and prints each answer. It counts the lines it sent and the
 * answers it received, so that it can wait for the last answers before exiting.
 */
package no.torveto.communication.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;

import no.torveto.communication.PriorityFailoverClientSocketCommunicator;
import no.torveto.communication.ReadHandler;
import no.torveto.communication.ServerSocketCommunicator;
import no.torveto.communication.ServerSocketCommunicatorWatcher;

/**
 * Echo example, doing a caller's part only.
 * <ul>
 * <li>{@code server PORT}: answers each message with the same bytes, until standard input ends.</li>
 * <li>{@code client HOST:PORT[,HOST:PORT...]}: sends each line of standard input as one message
 * to the leftmost host that is up, and prints each answer on a line of its own.</li>
 * </ul>
 */
public class EchoExample {
	private static final Logger logger = Logger.getLogger(EchoExample.class);

	private static final int PREFIX_LENGTH = 2;
	/**
	 * 65535 is the largest length a 2-byte prefix can carry, and both sides use the same framing.
	 */
	private static final int MAX_MESSAGE_LENGTH = 65535;
	private static final long WAIT_MILLIS = 10000;

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("server")) {
			runServer(Integer.parseInt(args[1]));
		} else if (args.length == 2 && args[0].equals("client")) {
			runClient(args[1]);
		} else {
			System.err.println("Usage: server PORT | client HOST:PORT[,HOST:PORT...]");
			// Exit status 2 marks a usage error.
			System.exit(2);
		}
	}

	private static void runServer(int port) throws Exception {
		final ServerSocketCommunicator server = new ServerSocketCommunicator();
		server.setName("EchoServer");
		server.setPort(port);
		server.setMessageLengthPrefixLength(PREFIX_LENGTH);
		server.setMaxMessageLength(MAX_MESSAGE_LENGTH);
		server.setMaxConnections(100);
		server.setReadHandler(new ReadHandler() {
			public void handleReadData(Object key, ByteBuffer data) {
				try {
					// The received buffer is sent back unchanged as the answer.
					server.writeData(key, data);
				} catch (IOException e) {
					logger.warn("Failed to answer " + key, e);
				}
			}

			public boolean isBusy() {
				return false;
			}
		});
		server.init();
		server.awaitStart();

		ServerSocketCommunicatorWatcher watcher = new ServerSocketCommunicatorWatcher();
		watcher.setServerSocketCommunicator(server);
		watcher.setIdleLimit(60000);
		// Idle limit in milliseconds: a minute without connections logs an error.
		watcher.init();

		// Serve until standard input ends
		while (System.in.read() != -1) {
		}
		// Shutdown first stops accepting and lets held answers finish; the watcher goes before
		// exit, so it does not observe the final close.
		server.shutdown();
		watcher.exit();
		server.exit();
	}

	private static void runClient(String hosts) throws Exception {
		final AtomicInteger answers = new AtomicInteger();
		PriorityFailoverClientSocketCommunicator client = new PriorityFailoverClientSocketCommunicator();
		client.setName("EchoClient");
		// The order of the comma-separated hosts is their priority, leftmost first.
		client.setHosts(Arrays.asList(hosts.split(",")));
		client.setMessageLengthPrefixLength(PREFIX_LENGTH);
		client.setMaxMessageLength(MAX_MESSAGE_LENGTH);
		client.setConnectTimeout(2000);
		client.setReadHandler(new ReadHandler() {
			public void handleReadData(Object key, ByteBuffer data) {
				byte[] bytes = new byte[data.remaining()];
				data.get(bytes);
				System.out.println(new String(bytes, StandardCharsets.UTF_8));
				answers.incrementAndGet();
			}

			public boolean isBusy() {
				return false;
			}
		});
		client.init();
		client.awaitStart();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		int sent = 0;
		String line;
		while ((line = in.readLine()) != null) {
			// Waits up to 10 s for a connection; a line that still cannot be sent is reported and
			// skipped, not queued.
			if (!waitUntil(client::isConnected)) {
				System.err.println("Not connected, line dropped: " + line);
				continue;
			}
			try {
				client.writeData(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)));
				// Only successful writes count, so the final wait compares answers with lines
				// actually sent.
				sent++;
			} catch (IOException e) {
				System.err.println("Failed to send line: " + e.getMessage());
			}
		}
		// Let the last answers arrive before exiting
		final int expected = sent;
		// The result is ignored: after 10 s the client exits even if answers are missing.
		waitUntil(() -> answers.get() >= expected);
		client.exit();
	}

	/**
	 * Polls every 20 ms and returns false once 10 s have passed with the condition still false.
	 */
	private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
