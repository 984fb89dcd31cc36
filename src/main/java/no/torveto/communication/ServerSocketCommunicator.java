package no.torveto.communication;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * A Socket communicator that creates a passive socket and registers
 * each accepted connection with the selector.
 * <p>
 * <ul>
 * <li> Listens to incoming connections, and enables and disables
 * listening to new connections based on number of open channels.</li>
 * <li> Keeps a map of open {@link #clientChannels} with the selection
 * key attachment as key.</li>
 * <li> Business logic is handled by the configured {@link ReadHandler}.</li>
 * </ul>
 * Client code should create a ServerSocketCommunicator, set port and
 * other parameters, set a ReadHandler, and call {@link #init()} to
 * start listening.
 * Call {@link #exit()} for instant shutdown, or {@link #shutdown()}
 * for controlled shutdown (closing all connections in an orderly
 * manner).
 * </p>
 * <p>
 * Whenever congestion occurs (when the read handler is busy or the
 * maximum number of connections is reached), listening for new client
 * connections is disabled. When the read handler is no longer busy
 * and more connections can be handled, new client connections are
 * enabled again.
 * </p>
 */
public class ServerSocketCommunicator extends AbstractSocketCommunicator {
	private static final Logger logger = Logger.getLogger(ServerSocketCommunicator.class);

	private Map<SelectionKeyAttachment, SocketChannel> clientChannels
		= new ChannelExpiringLinkedHashMap<SelectionKeyAttachment, SocketChannel>(100);
	private Object clientChannelsLock = new Object();
	
	private AtomicLong clientSelectionKeyIdCounter = new AtomicLong(0);

	private ServerSocketChannel serverChannel;
	private Object serverChannelLock = new Object();
	
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	public static final String PROPERTY_SERVER_SOCKET_ENABLED = "serverSocketEnabled";
	public static final String PROPERTY_CONNECTION_COUNT = "connectionCount";
	
	private int port;
	
	/** The maximum length of the queue of incoming connections */
	private int backLog;
	
	/**
	 * The maximum number of connections to be handled by the selector.
	 * Note that if the read handler is busy, listening for new connections
	 * will be disabled and the communicator waits for the handler to free
	 * up before enabling new client connections.
	 */
	private int maxConnections;

	private long readTimeout;

	private AtomicInteger connectionCount = new AtomicInteger(0);
	private boolean serverSocketEnabled = false;
	
	private volatile boolean serverStopping = false;

	public ServerSocketCommunicator() {
		super();
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}

	public void setReadTimeout(long readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void setBackLog(int backLog) {
		this.backLog = backLog;
	}
	
	/**
	 * True if server socket channel is in the process of shutting down,
	 * otherwise false. Notice that the server socket may not always be
	 * enabled even if {@link #isServerStopping()} returns false.
	 */
	public boolean isServerStopping() {
		return serverStopping;
	}

	public boolean isServerSocketEnabled() {
		synchronized (serverChannelLock) {
			return serverSocketEnabled;
		}
	}
	
	private void setServerSocketEnabled(boolean enabled) {
		synchronized (serverChannelLock) {
			logger.debug("setServerSocketEnabled(" + enabled + ")");
			boolean oldValue = serverSocketEnabled;
			serverSocketEnabled = enabled;
			if (!propertyChangeSupport.hasListeners(PROPERTY_SERVER_SOCKET_ENABLED)) {
				return;
			}
			propertyChangeSupport.firePropertyChange(PROPERTY_SERVER_SOCKET_ENABLED, oldValue, serverSocketEnabled);
			logger.debug("Event fired: " + PROPERTY_SERVER_SOCKET_ENABLED + ", " + oldValue + ", " + serverSocketEnabled);
		}
	}

	public int getConnectionCount() {
		return connectionCount.get();
	}
	
	private void setConnectionCount(int connectionCount) {
		logger.debug("setConnectionCount(" + connectionCount + ")");
		int oldValue = this.connectionCount.getAndSet(connectionCount);
		if (!propertyChangeSupport.hasListeners(PROPERTY_CONNECTION_COUNT)) {
			return;
		}
		propertyChangeSupport.firePropertyChange(PROPERTY_CONNECTION_COUNT, oldValue, connectionCount);
		logger.debug("Event fired: " + PROPERTY_CONNECTION_COUNT + ", " + oldValue + ", " + connectionCount);
	}

	/**
	 * Starts the communicator and opens the server socket for
	 * incoming connections.
	 * Should be called after client sets port and {@link ReadHandler},
	 * and optionally readTimeout.
	 * Call {@link #exit()} for instant shutdown, or {@link #shutdown()}
	 * for controlled shutdown (closing all connections in an orderly
	 * manner).
	 * @throws IOException
	 */
	@Override
	public void init() throws IOException {
		super.init();
		setConnectionCount(0);
		openServerSocketChannel();
	}
	
	@Override
	public void exit() {
		super.exit();

		disableServerSocketChannel();

		synchronized (clientChannelsLock) {
			for (SocketChannel channel : clientChannels.values()) {
				try {
					channel.close();
				} catch (IOException e) { /* safe to ignore */ }
			}
			clientChannels.clear();
		}
		
		setConnectionCount(0);
	}

	/**
	 * Causes controlled shutdown of the server: Disables
	 * and closes the server socket channel (stops listening
	 * for incoming connections) and closes client
	 * connections when they become idle.
	 */
	public void shutdown() {
		logger.info("Stopping " + getName() + "...");
		serverStopping = true;
		disableServerSocketChannel();
		setCloseAfterWrite(true);

		// check if each connection can be closed now,
		// else close when they become idle
		synchronized (clientChannelsLock) {
			List<SelectionKeyAttachment> attachments = new ArrayList<SelectionKeyAttachment>(clientChannels.keySet());			
			for (SelectionKeyAttachment attachment : attachments) {
				closeChannelIfIdle(attachment, getChannel(attachment));
			}
		}
	}
	
	protected ServerSocketChannel getServerSocketChannel() {
		synchronized (serverChannelLock) {
			return serverChannel;
		}
	}

	/**
	 * Opens a new server socket channel with configured port and backLog.
	 * Doesn't check for previous open connection(s).
	 * @throws IOException
	 */
	private void openServerSocketChannel() throws IOException {
		assert serverChannel == null || serverChannel.isOpen() == false;
		serverChannel = ServerSocketChannel.open();
		try {
			serverChannel.configureBlocking(false);
			ServerSocket serverSocket = serverChannel.socket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(port), backLog);
			if (port == 0) {
				// Use OS-assigned port, and update our property to the value
				port = serverChannel.socket().getLocalPort();
			}
		} catch (IOException e) {
			try {
				if (serverChannel != null) {
					serverChannel.close();
				}
			} catch (IOException ignored) {
				logger.debug("failed to close partially initialized server socket", ignored);
			}
			throw e;
		}

		logger.info("Opened server socket on port " + port + " with backLog " + backLog);
		registerInterest(serverChannel, SelectionKey.OP_ACCEPT, "ServerSocketChannel");
		setServerSocketEnabled(true);
	}

	/**
	 * Enables the server socket channel, if it's disabled and we're not
	 * stopping.
	 */
	public void enableServerSocketChannel() {
		synchronized (serverChannelLock) {
			if (isServerSocketEnabled()) {
				logger.debug("Server socket for " + getName() + " already enabled");
				assert serverChannel != null && serverChannel.isOpen();
				return;
			}
			if (isServerStopping()) {
				logger.info("Not opening server socket: ServerSocketCommunicator is shutting down");
				return;
			}
			try {
				logger.debug("Enabling server socket for " + getName());
				openServerSocketChannel();
			} catch (IOException e) {
				logger.error("Failed to enable server socket", e);
			}
		}
	}

	/**
	 * Disables the server socket channel without stopping the
	 * communicator.
	 */
	public void disableServerSocketChannel() {
		synchronized (serverChannelLock) {
			if (!isServerSocketEnabled()) {
				logger.debug("Server socket for " + getName() + " already disabled");
				assert serverChannel == null || !serverChannel.isOpen();
				return;
			}
			try {
				logger.debug("Disabling server socket for " + getName());
				assert serverChannel != null && serverChannel.isOpen();
				serverChannel.close();
				setServerSocketEnabled(false);
			} catch (IOException e) {
				logger.warn("Failed to disable server socket", e);
			}
		}
	}
	
	@Override
	protected SelectableChannel getChannel(Object attachment) {
		synchronized (clientChannelsLock) {
			return clientChannels.get(attachment);
		}
	}

	@Override
	protected void checkIfChannelIsWriteable(SelectableChannel channel) throws IOException {
		// no check needed for accepted client channels
	}
	
	@Override
	protected boolean isChannelIdle(SelectionKeyAttachment attachment) {
		return attachment.readMessageCount <= attachment.writeMessageCount;
	}

	@Override
	protected void handleCloseChannel(SelectionKeyAttachment attachment, SelectableChannel channel) {
		SocketChannel mappedChannel;
		synchronized (clientChannelsLock) {
			mappedChannel = clientChannels.remove(attachment);
		}
		if (mappedChannel == null) {
			logger.warn("Channel for " + attachment + " not found in client channel list when attempting to close");
		} else if (mappedChannel != channel) {
			logger.warn("Channel for " + attachment + " is wrongly mapped in client channel list when attempting to close");
		}

		doCloseChannel(attachment, channel);
	}
	
	private void doCloseChannel(SelectionKeyAttachment attachment, SelectableChannel channel) {
		
		releaseBuffers(attachment);
		
		try {
			channel.close();
		} catch (IOException e) {
			logger.warn("Failed to close socket channel", e);
		}
	
		// update after channel closed
		setConnectionCount(getConnectionCount() - 1);
		if (logger.isInfoEnabled()) {
			logger.info("Channel for " + attachment + " closed. " + getConnectionCount() + " remaining client channel(s)");
		}

		enableIfCapacityAvailable(backLog);
	}

	@Override
	protected void handleAcceptEvent(SelectionKeyAttachment attachment, SelectableChannel channel) {
		logger.debug("Handling ACCEPT event...");
		
		int currentConnections = getConnectionCount();
		if (!channel.isOpen()) {
			logger.debug("Server socket has been closed - ignoring ACCEPT (" + currentConnections + " client channels remain)");
			Thread.yield();
			return;
		}
		
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("Server has ").append(currentConnections);
			sb.append(" clients and a max backlog of ").append(backLog).append(" before accepting");
			logger.debug(sb.toString());
		}
		
		ServerSocketChannel ssc = (ServerSocketChannel) channel;
		SocketChannel clientSocketChannel = null;
		try {
			clientSocketChannel = ssc.accept();
			disableIfCongested();
			if (clientSocketChannel == null) {
				logger.debug("Got ACCEPT event but no connection was pending - ignoring");
				return;
			}
			clientSocketChannel.configureBlocking(false);
		} catch (IOException e) {
			logger.warn("Accepting incoming connection failed", e);
			return;
		}
		
		Object clientKey = clientSelectionKeyIdCounter.incrementAndGet();

		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("Accepted connection from ").append(remoteAddressAsString(clientSocketChannel));
			sb.append(", key=").append(clientKey);
			logger.info(sb.toString());
		}

		registerInterest(clientSocketChannel, SelectionKey.OP_READ, clientKey);
	}
	
	@Override
	protected void onRegister(SelectableChannel channel, SelectionKey selectionKey) {
		if (!(channel instanceof SocketChannel)) {
			// don't count the server socket
			return;
		}
		
		synchronized (clientChannelsLock) {
			clientChannels.put((SelectionKeyAttachment) selectionKey.attachment(), (SocketChannel) channel);
		}
		setConnectionCount(getConnectionCount() + 1);
		
		int currentConnections = getConnectionCount();
		if (logger.isDebugEnabled()) {
			logger.debug("Server now has " + currentConnections + " (of max " + maxConnections + ") clients.");
		}

		disableIfCongested();
	}

	private boolean enableIfCapacityAvailable(int margin) {
		
		// In case we were already enabled without anyone noticing? (shouldn't happen)
		if (isServerSocketEnabled()) {
			return true;
		}
		
		// Don't re-enable while shutting down
		if (isServerStopping()) {
			return false;
		}

		int connections = getConnectionCount();
		boolean enoughConnections = connections + margin <= maxConnections;
		boolean readHandlerIsFree = !getReadHandler().isBusy();
		
		// Reenable server socket channel if we have capacity again
		if (enoughConnections && readHandlerIsFree) {
			if (logger.isInfoEnabled()) {
				StringBuilder sb = new StringBuilder(200);
				sb.append("Capacity check: ");
				sb.append("connections(").append(connections).append("/(").append(maxConnections).append("-").append(margin).append(")) ok");
				sb.append(" and ReadHandler is not busy");
				sb.append(" - enabling server socket");
				logger.info(sb.toString());
			}
			enableServerSocketChannel();
			return true; // somewhat redundant in the calling method, but...
		}
		return false;
	}

	private boolean disableIfCongested() {

		if (!isServerSocketEnabled()) {
			return true; // somewhat redundant in the calling method, but...
		}

		int connections = getConnectionCount();
		boolean noMoreConnections = connections >= maxConnections;
		boolean readHandlerIsBusy = getReadHandler().isBusy();
		
		if ((noMoreConnections) || (readHandlerIsBusy)) {
			if (logger.isInfoEnabled()) {
				StringBuilder sb = new StringBuilder(200);
				sb.append("Congestion check: ");
				if (noMoreConnections) {
					sb.append("max connections(").append(connections).append("/").append(maxConnections);
					sb.append(") reached");
				}
				
				if (noMoreConnections == readHandlerIsBusy) {
					sb.append(" and ");
				}
				
				if (readHandlerIsBusy) {
					sb.append("ReadHandler is busy");
				}
				
				sb.append(" - disabling server socket");
				logger.info(sb.toString());
			}
			disableServerSocketChannel();
			return true; // somewhat redundant in the calling method, but...
		}
		return false;
	}

	@Override
	protected void handleConnectEvent(SelectionKeyAttachment attachment, SelectableChannel channel) {
		logger.warn("CONNECT operation (" + attachment + ") not handled by server");
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
		logger.debug("Listener added (" + propertyChangeSupport.getPropertyChangeListeners().length + " total): " + listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	/**
	 * A LinkedHashMap that closes client channels that have timed out when eldest entry is checked.
	 */
	class ChannelExpiringLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = 1L;

		public ChannelExpiringLinkedHashMap(int initialCapacity) {
			super(initialCapacity, 0.75f, true);
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		
			logger.debug("removeEldestEntry?; " + eldest.getKey());

			// Check if timeout is configured
			if (readTimeout <= 0) {
				logger.debug("No, readtimeout not set");
				return false;	
			}

			if (!(eldest.getKey() instanceof SelectionKeyAttachment)) {
				if(eldest.getKey() == null) {
					logger.error("Super-rare null key in ServerSockerCommunicator.ChannelExpiringLinkedHashMap!");
					logger.info("ServerSocketCommunicator connectionCount: " + connectionCount);
					logger.info("Eldest (expiring) entry: null -> " + eldest.getValue());
					int i = 0;
					logger.info("ChannelExpiringLinkedHashMap (size=" + size() + ") dump:");
					for( Map.Entry<K, V> e : entrySet()) {
						if (null != e) {
							logger.info("  Entry #" + i + ": " + e.getKey() + " -> " + e.getValue());
						} else {
							logger.info("  Entry #" + i + " is null!");
						}
						i++;
					}

				} else if (logger.isDebugEnabled()) {
					logger.debug("No, key instanceof " + eldest.getKey().getClass().getName());
				}
				return false;
			}
			
			SelectionKeyAttachment attachment = (SelectionKeyAttachment) eldest.getKey();
			
			// A read message still awaiting its response is not subject to the read timeout
			if (attachment.readMessageCount > attachment.writeMessageCount) {
				logger.debug("Complete message read, readtimeout doesn't apply");
				return false;
			}

			// Check if it has timed out
			if (attachment.lastEventTime == null) {
				logger.debug("LastEventTime not set");
				return false;
			}
			
			if (attachment.lastEventTime.getTime() + readTimeout < System.currentTimeMillis()) {
				
				int numEntriesBefore = size();
				logger.info("Removing stale connection " + attachment + ", " + numEntriesBefore + " entries in map.");
				
				// close channel and update variables
				doCloseChannel(attachment, (SelectableChannel) eldest.getValue());
	
				// doCloseChannel doesn't touch the map, so remove the entry here
				@SuppressWarnings("unchecked")
				SocketChannel sc = (SocketChannel) remove(attachment);
				if (sc == null) {
					logger.info("No stale connection removed from map with key " + attachment);					
				} else {
					logger.info("Now " + size() + " entries in map.");					
				}
				
				// Entry already removed above, so LinkedHashMap must not remove anything
				return false;
			}
			logger.debug("No, within readtimeout limit");
			return false;
		}
	}
}
