/*
 * Watches a ServerSocketCommunicator through its property change events and logs an error when a
 * bad condition lasts too long: no connections, a connection count above a limit, or the server
 * socket disabled. Each condition gets a one-shot TimerTask on a shared Timer when it starts, and
 * the task is cancelled when the condition ends. Setters must run before init, which registers the
 * listener and creates the timer; exit undoes both.
 */
package no.torveto.communication;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ServerSocketCommunicatorWatcher implements PropertyChangeListener {
	private final Logger logger = Logger.getLogger(this.getClass());

	private long serverSocketDisabledLimit;
	private long idleLimit;
	private int loadNumberLimit;
	private long loadTimeLimit;
	
	private ServerSocketCommunicator serverSocketCommunicator;
	private Timer timer;

	private IdleTimerTask idleTimerTask;
	private LoadTimerTask loadTimerTask;
	private ServerSocketDisabledTimerTask serverSocketDisabledTimerTask;
	
	public void setServerSocketDisabledLimit(long serverSocketDisabledLimit) {
		this.serverSocketDisabledLimit = serverSocketDisabledLimit;
	}

	public void setIdleLimit(long idleLimit) {
		this.idleLimit = idleLimit;
	}

	public void setLoadNumberLimit(int loadNumberLimit) {
		this.loadNumberLimit = loadNumberLimit;
	}

	public void setLoadTimeLimit(long loadTimeLimit) {
		this.loadTimeLimit = loadTimeLimit;
	}

	public void setServerSocketCommunicator(ServerSocketCommunicator serverSocketCommunicator) {
		this.serverSocketCommunicator = serverSocketCommunicator;
	}

	public void init() {
		// listen to property changes of the communicator
		serverSocketCommunicator.addPropertyChangeListener(this);
		logger.debug(this + " added as listener to communicator on port " + serverSocketCommunicator.getPort());
		
		// The Timer runs on a non-daemon thread named after the port, so exit must be called to
		// stop it.
		timer = new Timer("ServerSocketCommunicatorWatcher-" + serverSocketCommunicator.getPort());
	}
	
	public void exit() {
		// The timer is null only if init was never called.
		serverSocketCommunicator.removePropertyChangeListener(this);
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	public synchronized void propertyChange(PropertyChangeEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("Property change: " + event);
		}
		if (event.getPropertyName().equals(ServerSocketCommunicator.PROPERTY_CONNECTION_COUNT)) {
			handleConnectionCountChange(event);
		} else if (event.getPropertyName().equals(ServerSocketCommunicator.PROPERTY_SERVER_SOCKET_ENABLED)) {
			handleServerSocketEnabledChange(event);
		}
	}
	
	private void handleServerSocketEnabledChange(PropertyChangeEvent event) {

		// A limit of zero or less turns this check off.
		if (serverSocketDisabledLimit <= 0) {
			return;
		}
		
		// A null field means no alarm is pending; a task that has already fired stays in the
		// field, so no new alarm is scheduled until the socket is enabled again.
		if (!((Boolean) event.getNewValue()) && serverSocketDisabledTimerTask == null) {
			serverSocketDisabledTimerTask = new ServerSocketDisabledTimerTask();
			timer.schedule(serverSocketDisabledTimerTask, serverSocketDisabledLimit);
			
		} else if (((Boolean) event.getNewValue()) && serverSocketDisabledTimerTask != null) {
			serverSocketDisabledTimerTask.cancel();
			serverSocketDisabledTimerTask = null;			
		}
		
	}
	
	private void handleConnectionCountChange(PropertyChangeEvent event) {
	
		int count = ((Integer) event.getNewValue()).intValue();
		
		// handle load and idle
		handleIdleTime(count);
		handleLoad(count);
	}
	
	private void handleIdleTime(int connectionCount) {
		
		if (idleLimit <= 0) {
			return;
		}
		
		// Zero connections starts the idle alarm; any connection cancels it.
		if (connectionCount == 0 && idleTimerTask == null) {
			idleTimerTask = new IdleTimerTask();
			timer.schedule(idleTimerTask, idleLimit);
			
		} else if (connectionCount > 0 && idleTimerTask != null) {
			idleTimerTask.cancel();
			idleTimerTask = null;			
		}
		
	}

	private void handleLoad(int connectionCount) {
		
		if (loadNumberLimit <= 0) {
			return;
		}
		
		// Counts above the limit start the alarm and counts below it cancel it, while a count
		// equal to the limit changes nothing: with a limit of 10, a count of 11 starts it, 10
		// keeps it, and 9 cancels it.
		if (connectionCount > loadNumberLimit && loadTimerTask == null) {
			loadTimerTask = new LoadTimerTask();
			timer.schedule(loadTimerTask, loadTimeLimit);

		} else if (connectionCount < loadNumberLimit && loadTimerTask != null) {
			loadTimerTask.cancel();
			loadTimerTask = null;
		}
		
	}
	
	/**
	 * The tasks run on the timer thread and only log; they never change the watcher's fields.
	 */
	private class IdleTimerTask extends TimerTask {
		@Override
		public void run() {
			logger.error("No connections on port " + serverSocketCommunicator.getPort() + " for " + millisecondsToMinutes(idleLimit) + " minutes");
		}
	}

	private class LoadTimerTask extends TimerTask {
		@Override
		public void run() {
			logger.error("Port " + serverSocketCommunicator.getPort() + " has been heavy loaded for " + millisecondsToMinutes(loadTimeLimit) + " minutes");
		}
	}
	
	private class ServerSocketDisabledTimerTask extends TimerTask {
		@Override
		public void run() {
			logger.error("Port " + serverSocketCommunicator.getPort() + " has been congested for " + millisecondsToMinutes(serverSocketDisabledLimit) + " minutes");
		}
	}

	private BigDecimal millisecondsToMinutes(long milliseconds) {
		// Rounds to two decimals, half up; for example, 90000 ms gives 1.50.
		return new BigDecimal(milliseconds).divide(new BigDecimal(60000), 2, RoundingMode.HALF_UP);
	}
	
}
