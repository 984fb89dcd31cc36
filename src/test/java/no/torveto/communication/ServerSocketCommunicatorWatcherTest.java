/*
 * Attaches a log4j appender to the watcher's logger and counts its ERROR messages while
 * connections on a two-connection server cause idle, load and congestion conditions. In the first
 * phase each limit is long, and every condition ends before it runs out. In the second phase the
 * limits are short, and each alarm fires once. Waiting out the long limits then shows that no
 * cancelled alarm fired later.
 */
package no.torveto.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The watcher's alarms, read from its logger.
 */
public class ServerSocketCommunicatorWatcherTest extends CommunicatorTestSupport {

	@Test
	public void watcherLogsAnErrorForEachLimitPassedAndNoneForAnAlarmCancelled() throws Exception {
		ServerSocketCommunicator server = echoServer("", 0);
		server.setMaxConnections(2);
		start(server);
		final List<String> errors = new CopyOnWriteArrayList<String>();
		// Keeps only ERROR messages in a thread-safe list, because the watcher logs from its own
		// thread.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.ERROR) {
					errors.add(event.getRenderedMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger watcherLogger = Logger.getLogger(ServerSocketCommunicatorWatcher.class);
		watcherLogger.addAppender(appender);
		ServerSocketCommunicatorWatcher watcher = new ServerSocketCommunicatorWatcher();
		watcher.setServerSocketCommunicator(server);
		try {
			// Long limits: each condition ends before its alarm goes off
			long longLimit = 1500;
			// The time after which any alarm started under the 1500 ms limits, plus 300 ms of
			// slack, would already have fired.
			long longAlarmsGone = System.currentTimeMillis() + longLimit + 300;
			watcher.setIdleLimit(longLimit);
			// A load number limit of 1 makes two open connections count as heavy load.
			watcher.setLoadNumberLimit(1);
			watcher.setLoadTimeLimit(longLimit);
			watcher.setServerSocketDisabledLimit(longLimit);
			watcher.init();
			Socket first = connect(server);
			Socket second = connect(server);
			waitFor("congestion", () -> !server.isServerSocketEnabled());
			second.close();
			waitFor("accepting again", server::isServerSocketEnabled);
			first.close();
			waitFor("no connections", () -> server.getConnectionCount() == 0);
			first = connect(server);
			waitFor("a connection", () -> server.getConnectionCount() == 1);

			// Short limits: each alarm goes off
			watcher.setIdleLimit(100);
			watcher.setLoadTimeLimit(100);
			watcher.setServerSocketDisabledLimit(100);
			second = connect(server);
			// The second connection brings load and congestion together, so exactly two alarms are
			// expected.
			waitFor("load and congestion alarms", () -> errors.size() == 2);
			first.close();
			second.close();
			waitFor("idle alarm", () -> errors.size() == 3);

			// The count must still be 3 here, so none of the conditions ended during the first
			// phase fired late.
			while (System.currentTimeMillis() < longAlarmsGone) {
				Thread.sleep(50);
			}
			String all = String.join("\n", errors);
			assertEquals(all, 3, errors.size());
			int port = server.getPort();
			// 100 ms is about 0.0017 minutes, which the message shows with two decimals as 0.00.
			assertTrue(all, all.contains("Port " + port + " has been heavy loaded for 0.00 minutes"));
			assertTrue(all, all.contains("Port " + port + " has been congested for 0.00 minutes"));
			assertTrue(all, all.contains("No connections on port " + port + " for 0.00 minutes"));
		} finally {
			watcherLogger.removeAppender(appender);
			watcher.exit();
		}
	}
}
