/*
 * Runs a ServerSocketCommunicator against plain loopback sockets and checks its behaviour at the
 * limits: when it stops and resumes accepting, which idle connection it closes, how shutdown and
 * exit treat connections with answers pending, closing after a read or after an answer, and which
 * calls it refuses. Servers go through start, so they are exited after each test. State changes on
 * the server's side are asynchronous, so the tests poll isServerSocketEnabled or
 * getConnectionCount through waitFor rather than asserting at once.
 */
package no.torveto.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A server and plain socket peers.
 */
public class ServerJobsTest extends CommunicatorTestSupport {

	@Test
	public void serverStopsAcceptingWhenCongestedAndStartsAgainWhenThereIsRoom() throws Exception {
		ServerSocketCommunicator server = echoServer("", 0);
		// With a maximum of 2, the second accepted connection is enough to turn accepting off.
		server.setMaxConnections(2);
		server.setBackLog(1);
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// Each property change is recorded as name=value in arrival order, so the final assertion
		// checks both which changes fire and their order.
		server.addPropertyChangeListener(event -> events.add(event.getPropertyName() + "=" + event.getNewValue()));
		start(server);

		// Max connections reached
		Socket first = connect(server);
		connect(server);
		waitFor("max connections to disable accepting", () -> !server.isServerSocketEnabled());
		assertEquals(2, server.getConnectionCount());
		// Closing one of the two drops the count below the maximum, which turns accepting back on.
		first.close();
		waitFor("a closed connection to enable accepting", server::isServerSocketEnabled);
		assertEquals(1, server.getConnectionCount());

		// Read handler busy
		handler(server).busy = true;
		Socket third = connect(server);
		waitFor("a busy handler to disable accepting", () -> !server.isServerSocketEnabled());
		handler(server).busy = false;
		third.close();
		waitFor("a closed connection to enable accepting", server::isServerSocketEnabled);

		// Start enables accepting; two connects count up and the second disables it; a close
		// counts down and re-enables; in the busy case the disable comes before the count reaches
		// 2; the last close re-enables.
		assertEquals(Arrays.asList("serverSocketEnabled=true",
				"connectionCount=1", "connectionCount=2", "serverSocketEnabled=false",
				"connectionCount=1", "serverSocketEnabled=true",
				"serverSocketEnabled=false", "connectionCount=2",
				"connectionCount=1", "serverSocketEnabled=true"), events);
	}

	@Test
	public void idleConnectionIsClosedAfterReadTimeoutWhenTheNextIsRegistered() throws Exception {
		ServerSocketCommunicator server = echoServer("", 0);
		// Read timeout of 300 ms; each 400 ms sleep below carries quiet connections past it.
		server.setReadTimeout(300);
		start(server);

		// A request awaiting its answer keeps its connection open
		Socket waiting = connect(server);
		send(waiting, "hold");
		// The held request's key, used later to answer it on the same channel.
		Object heldKey = handler(server).heldKeys.poll(DEADLINE_MILLIS, TimeUnit.MILLISECONDS);
		Thread.sleep(400);
		Socket idle = connect(server);
		// The waiting connection is past the timeout but has an unanswered request, so registering
		// idle must leave both open and counted.
		waitFor("the waiting connection to stay", () -> server.getConnectionCount() == 2);

		// Answered, the waiting connection is no longer the eldest; the idle one is closed
		handler(server).answer(heldKey, "done");
		// After the answer and another 400 ms, both are quiet; idle, silent since it connected, is
		// closed when the next connection registers, leaving waiting and the new one.
		assertEquals("done", receive(waiting));
		Thread.sleep(400);
		connect(server);
		assertClosedByServer(idle);
		waitFor("the idle connection to be counted off", () -> server.getConnectionCount() == 2);
	}

	@Test
	public void shutdownClosesIdleConnectionsAtOnceAndBusyOnesAfterTheirAnswer() throws Exception {
		ServerSocketCommunicator server = start(echoServer("", 0));
		EchoHandler handler = handler(server);
		Socket idle = connect(server);
		Socket busy = connect(server);
		Socket busyAtExit = connect(server);
		send(busy, "hold");
		Object busyKey = handler.heldKeys.poll(DEADLINE_MILLIS, TimeUnit.MILLISECONDS);
		send(busyAtExit, "hold");
		handler.heldKeys.poll(DEADLINE_MILLIS, TimeUnit.MILLISECONDS);
		// busy and busyAtExit each hold an unanswered request; idle has sent nothing.
		waitFor("three connections", () -> server.getConnectionCount() == 3);

		// shutdown returns with accepting off and the idle peer closed, while both held
		// connections stay open and counted.
		server.shutdown();
		assertTrue(server.isServerStopping());
		assertFalse(server.isServerSocketEnabled());
		assertClosedByServer(idle);
		assertEquals(2, server.getConnectionCount());

		// A request answered during shutdown gets its answer, and then its connection is closed.
		handler.answer(busyKey, "done");
		assertEquals("done", receive(busy));
		assertClosedByServer(busy);

		// exit closes the connection whose request was never answered, leaving none counted.
		server.exit();
		assertClosedByServer(busyAtExit);
		assertEquals(0, server.getConnectionCount());
	}

	@Test
	public void serverClosesTheConnectionAfterEachReadOrEachAnswer() throws Exception {
		ServerSocketCommunicator afterRead = echoServer("", 0);
		// The server closes before any answer, so the peer sees end of stream, yet the handler
		// still received the message.
		afterRead.setCloseAfterRead(true);
		start(afterRead);
		Socket peer = connect(afterRead);
		send(peer, "a");
		assertClosedByServer(peer);
		assertEquals("a", handler(afterRead).received.poll(DEADLINE_MILLIS, TimeUnit.MILLISECONDS));

		ServerSocketCommunicator afterWrite = echoServer("", 0);
		afterWrite.setCloseAfterWrite(true);
		start(afterWrite);
		peer = connect(afterWrite);
		send(peer, "b");
		assertEquals("b", receive(peer));
		assertClosedByServer(peer);
	}

	@Test
	public void errorPathsCloseTheChannelOrRefuseTheCall() throws Exception {
		ServerSocketCommunicator server = echoServer("", 0);
		// A limit of 10 bytes against the server's 2-byte binary prefix.
		server.setMaxMessageLength(10);
		start(server);

		// A length prefix over maxMessageLength closes that channel
		Socket tooLong = connect(server);
		waitFor("a connection", () -> server.getConnectionCount() == 1);
		// A prefix of 11, one over the limit, is rejected before any body is sent.
		new DataOutputStream(tooLong.getOutputStream()).writeShort(11);
		assertClosedByServer(tooLong);
		waitFor("the channel to be counted off", () -> server.getConnectionCount() == 0);

		// A peer that closes its end is closed and counted off
		Socket peer = connect(server);
		waitFor("a connection", () -> server.getConnectionCount() == 1);
		peer.close();
		waitFor("the channel to be counted off", () -> server.getConnectionCount() == 0);

		// init is refused on an unconfigured communicator and again on a started one; exit is
		// refused once exited.
		assertThrows(IllegalStateException.class, () -> new ServerSocketCommunicator().init());
		assertThrows(IllegalStateException.class, server::init);
		server.exit();
		assertThrows(IllegalStateException.class, server::exit);
		// A 5-character value cannot fit a width of 4.
		assertThrows(IllegalArgumentException.class, () -> AbstractSocketCommunicator.leftPad("12345", '0', 4));

		ClientSocketCommunicator client = start(client(new ClientSocketCommunicator(), freePort()));
		// Nothing listens on a fresh free port, so writing finds no connection.
		assertThrows(ConnectException.class, () -> client.writeData(bytes("x")));

		// A selector thread that dies before its first select lets awaitStart and exit return
		ServerSocketCommunicator dying = new ServerSocketCommunicator() {
			@Override
			protected void doInSelectLoop() throws Exception {
				throw new Exception("loop hook failed");
			}
		};
		dying.setReadHandler(new EchoHandler(""));
		dying.init();
		// Run on a daemon thread joined with a deadline, so a blocked awaitStart fails the
		// assertion instead of hanging the run.
		Thread starter = new Thread(dying::awaitStart);
		starter.setDaemon(true);
		starter.start();
		starter.join(DEADLINE_MILLIS);
		assertFalse("awaitStart still waiting", starter.isAlive());
		dying.exit();
	}
}
