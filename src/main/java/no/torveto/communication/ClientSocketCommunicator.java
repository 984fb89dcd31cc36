/*
 * Keeps one non-blocking SocketChannel to a single target address and sends every write to it,
 * whatever key the caller passes. init runs the base setup, then starts a connect. The select
 * loop's CONNECT event finishes that connect, sets the connected flag and switches interest to
 * reads. On each loop pass, a connect that has outlived the timeout is restarted. Close events,
 * and failed write checks, also reconnect when auto-reconnect is on. getHost is overridable, so
 * subclasses choose the target of each new connect.
 */
package no.torveto.communication;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class ClientSocketCommunicator extends AbstractSocketCommunicator {

	/**
	 * Set in onRegister from the registered key's attachment; getSocketKey hands it out as the key
	 * for writes, and it stays null until the first registration.
	 */
	private AbstractSocketCommunicator.SelectionKeyAttachment attachment;

    private Logger logger = Logger.getLogger(getClass());
    
    private SocketChannel socketChannel;

    private String host;
    private int port;

    private boolean autoReconnect;
    private long connectTimeout;
    /**
     * Zero means no connect attempt is being timed, which switches off the timeout check in
     * doInSelectLoop.
     */
    private volatile long connectTimestamp;
    private volatile boolean connected;

    public ClientSocketCommunicator() {
    }

    public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }
    
    public boolean isAutoReconnect() {
    	return autoReconnect;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * A timeout of zero or below disables the timeout reconnect.
     */
    public boolean isConnectTimeoutEnabled() {
        return connectTimeout > 0;
    }
    
    @Override
    public void init() throws IOException {
    	super.init();
        initConnection();
    }
    
    public Object getSocketKey() {
    	return attachment;
	}
    
    public void writeData(ByteBuffer data) throws IOException {
        // Uses the current registration's attachment as the key, so callers need no key of their
        // own.
        super.writeData(getSocketKey(), data);
    }

	@Override
    public void writeData(Object key, ByteBuffer data) throws IOException {
		// key from client is always ignored since there is only one configured target
        writeData(data);
    }

    private void initConnection() throws IOException {
        SocketAddress host = getHost();
        // With no target, both flags are reset so the select loop has no attempt to time out.
        if (null == host) {
            logger.info("no available hosts to connect to");
            connectTimestamp = 0;
            connected = false;
        } else {
	        logger.info("Initializing connection to host: " + host);
	        this.socketChannel = SocketChannel.open();
	        this.socketChannel.configureBlocking(false);
	        connectTimestamp = System.currentTimeMillis();
	        connected = false;
	        // Even if the connect finishes at once, connected stays false here; only
	        // handleConnectEvent sets it, after the OP_CONNECT registration below fires.
	        boolean connectFlag = this.socketChannel.connect(host);
	        logger.debug("Connect flag=" + connectFlag);
	        registerInterest(socketChannel, SelectionKey.OP_CONNECT, "ClientSocketChannel");
        }
    }

    @Override
    protected void doInSelectLoop() throws Exception {
        // Example: with connectTimeout 5000 and a connect started at 1000, a pass at 6000 waits
        // (5000 is not below 5000) and a pass at 6001 reconnects.
        if (!connected && isConnectTimeoutEnabled() && 0 != connectTimestamp && connectTimeout < System.currentTimeMillis() - connectTimestamp) {
            //if we are within connect-timout window, and connection was not established within timeout - initiate reconnect
            logger.info("connection-timeout reached (" + connectTimeout + "ms) trying a reconnect");
            reconnect();
        }
    }
    
    public boolean isConnected() {
		return connected;
	}
    
    public void disconnect() throws IOException {
        if (null != socketChannel) {
            socketChannel.close();
        }
        // Zeroing the timestamp stops the timeout check until initConnection stamps a new attempt.
        connectTimestamp = 0;
        connected = false;
    }

	/**
	 * Close the channel and initiate a new connect
	 * @throws IOException
	 */
	protected void reconnect() throws IOException {
		logger.info("reconnecting to host");
		// The old channel is closed before initConnection replaces the field, so it is not left
		// open.
		disconnect();
		initConnection();
	}

    @Override
    protected SelectableChannel getChannel(Object key) {
        //ignore key from client since there is only one configured target
        return socketChannel;
    }

    @Override
    protected void checkIfChannelIsWriteable(SelectableChannel channel) throws IOException {
        if (!(channel instanceof SocketChannel)) {
            throw new IOException("Internal error - channel not instance of SocketChannel");
        }
        if (!((SocketChannel)channel).isConnected()) {
            logger.info("Not connected");
            // A connect under way, or just finished, is left alone
            if (autoReconnect && !((SocketChannel)channel).isConnectionPending() && !((SocketChannel)channel).isConnected()) {
    			reconnect();
    		}
            // Thrown even after a reconnect was started, so this write fails and only later writes
            // can use the new connection.
            throw new ConnectException("Socket channel is not connected");
        }
    }

    @Override
    protected boolean isChannelIdle(AbstractSocketCommunicator.SelectionKeyAttachment attachment) {
        // Idle once reads have caught up with writes: 3 reads for 3 writes is idle, 2 for 3 is
        // not.
        return attachment.readMessageCount >= attachment.writeMessageCount;
    }

    @Override
    protected void handleCloseChannel(AbstractSocketCommunicator.SelectionKeyAttachment attachment, SelectableChannel channel) {
		try {
			// With auto-reconnect the channel is replaced. Without it, the channel is closed and
			// close errors are dropped. The outer catch only logs a failed reconnect.
			if (autoReconnect) {
				reconnect();
			} else {
				try {
					channel.close();
				} catch (IOException ex) { }
			}
		} catch (IOException ex) {
			logger.warn("unable to respond to closed channel", ex);
		}
    }

    @Override
    protected void handleAcceptEvent(AbstractSocketCommunicator.SelectionKeyAttachment attachment, SelectableChannel channel) {
    	//Should never happen
    	logger.warn("ACCEPT operation (" + attachment + ") not handled by client");
    }

    @Override
    protected void handleConnectEvent(AbstractSocketCommunicator.SelectionKeyAttachment attachment, SelectableChannel channel) {
        logger.debug("Handling CONNECT event (" + attachment + ")...");
        SocketChannel socketChannel = (SocketChannel)channel;
        if (!socketChannel.isConnectionPending()) {
        	logger.warn("Channel is not connection pending");
        	return;
        }
        try {
            // If this throws IOException, connected stays false, and an enabled timeout later
            // triggers a reconnect.
            this.connected = socketChannel.finishConnect();
            logger.debug("Channel is connected: " + this.connected);
            changeInterest(socketChannel, SelectionKey.OP_READ);
        }
        catch (IOException ex) {
            logger.warn("Failed to connect", ex);
        } catch (NoConnectionPendingException ex) {
            logger.warn("Unexpected failure to connect", ex);
            // Cancelling the key drops this channel from the selector.
            SelectionKey selectionKey = getSelectionKeyFor(channel);
            selectionKey.cancel();
        }
    }

	protected SocketAddress getHost() {
		// Each call builds a new InetSocketAddress from the current host and port; a null host
		// means no target.
		return null == this.host ? null : new InetSocketAddress(this.host, this.port);
	}

    @Override
    protected void onRegister(SelectableChannel channel, SelectionKey selectionKey) {
        // Each initConnection registers again, so this always holds the attachment of the latest
        // channel.
        attachment = (AbstractSocketCommunicator.SelectionKeyAttachment)selectionKey.attachment();
    }
}
