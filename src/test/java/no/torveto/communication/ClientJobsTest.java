package no.torveto.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * Servers and clients joined as a caller joins them.
 */
public class ClientJobsTest extends CommunicatorTestSupport {

	@Test
	public void exchangesMessagesWithBinaryLengthPrefixInOrder() throws Exception {
		char[] filler = new char[300];
		Arrays.fill(filler, 'x');
		// Each prefix width gets its own server and client, because the width is set before start.
		for (int prefixLength : new int[] { 1, 2, 4 }) {
			// Longer than a signed byte holds, and for 2 and 4 bytes longer than one byte holds
			String longMessage = new String(filler, 0, prefixLength == 1 ? 200 : 300);
			ClientSocketCommunicator client = connectedToEchoServer(prefixLength, MAX_MESSAGE_LENGTH);
			for (String message : Arrays.asList("one", longMessage, "three")) {
				client.writeData(bytes(message));
			}
			// All three writes go out before any answer is read, so the framing must split
			// messages sent back to back.
			assertEquals("one", answers(client).next());
			assertEquals(longMessage, answers(client).next());
			assertEquals("three", answers(client).next());
		}

		// A message larger than one write takes goes out in parts behind a single prefix
		char[] large = new char[8 << 20];
		Arrays.fill(large, 'y');
		String largeMessage = new String(large);
		// The 4-byte prefix is used because 8 << 20 = 8388608 bytes is more than 2 bytes (at most
		// 65535) can hold. maxMessageLength is raised to exactly that size, since the default 1000
		// would close the channel.
		ClientSocketCommunicator client = connectedToEchoServer(4, large.length);
		client.writeData(bytes(largeMessage));
		// Written right behind the large message: its parts must not mix with the next message.
		client.writeData(bytes("after"));
		assertEquals(largeMessage, answers(client).next());
		assertEquals("after", answers(client).next());
	}

	/** A started echo server and a client connected to it, both with the given prefix and maximum length */
	private ClientSocketCommunicator connectedToEchoServer(int prefixLength, int maxMessageLength) throws Exception {
		ServerSocketCommunicator server = echoServer("", 0);
		server.setMessageLengthPrefixLength(prefixLength);
		server.setMaxMessageLength(maxMessageLength);
		start(server);
		ClientSocketCommunicator client = client(new ClientSocketCommunicator(), server.getPort());
		client.setMessageLengthPrefixLength(prefixLength);
		client.setMaxMessageLength(maxMessageLength);
		start(client);
		waitFor("connect", client::isConnected);
		return client;
	}

	@Test
	public void exchangesMessagesWithAsciiLengthPrefix() throws Exception {
		// A null separator puts nothing between prefix and body, as the framed string below shows.
		for (String separator : Arrays.asList(null, ":")) {
			ServerSocketCommunicator server = echoServer("", 0);
			// Port 0 for now; the real port is only known once the server has started.
			ClientSocketCommunicator client = client(new ClientSocketCommunicator(), 0);
			for (AbstractSocketCommunicator communicator : Arrays.asList(server, client)) {
				communicator.setMessageLengthPrefixIsAscii(true);
				communicator.setMessageLengthPrefixLength(4);
				communicator.setMessageLengthPrefixSeparator(separator);
			}
			start(server);
			client.setPort(server.getPort());
			start(client);
			waitFor("connect", client::isConnected);
			client.writeData(bytes("hello"));
			assertEquals("hello", answers(client).next());

			// On the wire: zero-padded decimal of width 4, then the separator
			String framed = "0005" + (separator == null ? "" : separator) + "hello";
			// A plain socket sees the raw bytes. The echo tag is "", so the answer must match the
			// request byte for byte.
			Socket peer = connect(server);
			OutputStream out = peer.getOutputStream();
			out.write(framed.getBytes(StandardCharsets.US_ASCII));
			byte[] answer = new byte[framed.length()];
			new DataInputStream(peer.getInputStream()).readFully(answer);
			assertEquals(framed, new String(answer, StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void clientReconnectsAfterConnectTimeoutAndAfterTheServerCloses() throws Exception {
		// Nothing listens on this port yet, so the client's first connect is refused.
		int port = freePort();
		ClientSocketCommunicator client = client(new ClientSocketCommunicator(), port);
		client.setAutoReconnect(true);
		client.setConnectTimeout(200);
		start(client);
		// The first connect is refused: the client tries again once the connect timeout has passed
		ServerSocketCommunicator first = start(echoServer("first:", port));
		awaitAnswer(client, "a", "first:a");

		// The server closes the connection: the client connects again by itself
		first.exit();
		// The client must be disconnected before the second server starts, so that the answer
		// comes from that server.
		waitFor("disconnect", () -> !client.isConnected());
		start(echoServer("second:", port));
		awaitAnswer(client, "b", "second:b");

		// Writing while the connect is under way fails, and leaves that connect to finish
		ClientSocketCommunicator eager = client(new ClientSocketCommunicator(), port);
		eager.setAutoReconnect(true);
		// Only init, not start, so this client is not in the after-test list; the finally block
		// exits it.
		eager.init();
		try {
			// Taken before the write, to check that a failed write keeps this pending channel.
			SelectableChannel connecting = eager.getChannel(null);
			try {
				eager.writeData(bytes("c"));
			} catch (ConnectException notConnectedYet) {
				// the usual case right after init
			}
			waitFor("connect", eager::isConnected);
			assertSame(connecting, eager.getChannel(null));
		} finally {
			eager.exit();
		}
	}

	@Test
	public void failoverClientMovesToTheNextHostOnReconnect() throws Exception {
		ServerSocketCommunicator server = start(echoServer("up:", 0));
		FailoverClientSocketCommunicator client = client(new FailoverClientSocketCommunicator(), 0);
		// The client has to get past a blank entry, a port nothing listens on and an empty entry
		// before it reaches the live server.
		client.setHosts(Arrays.asList(" ", "localhost:" + freePort(), "", "localhost:" + server.getPort()));
		client.setConnectTimeout(200);
		start(client);
		awaitAnswer(client, "a", "up:a");
	}

	@Test
	public void priorityFailoverClientUsesTheLeftmostHostThatIsUp() throws Exception {
		ServerSocketCommunicator high = start(echoServer("high:", 0));
		ServerSocketCommunicator low = start(echoServer("low:", 0));
		int highPort = high.getPort();
		PriorityFailoverClientSocketCommunicator client = client(new PriorityFailoverClientSocketCommunicator() {
			@Override
			protected long getStatusCheckDelay() {
				// Short delays, so the checker runs many times within the test deadline.
				return 50;
			}

			@Override
			protected long getStatusCheckReconnectDelay() {
				return 50;
			}
		}, 0);
		client.setHosts(Arrays.asList("localhost:" + highPort, "localhost:" + low.getPort()));
		client.setConnectTimeout(500);
		start(client);
		awaitAnswer(client, "1", "high:1");

		// With the high host gone, only the low host is left to answer.
		high.exit();
		awaitAnswer(client, "2", "low:2");

		// The checker finds the higher host up again and the client moves back to it
		start(echoServer("high:", highPort));
		awaitAnswer(client, "3", "high:3");
	}
}
