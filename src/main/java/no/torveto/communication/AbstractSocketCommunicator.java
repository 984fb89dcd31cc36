package no.torveto.communication;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public abstract class AbstractSocketCommunicator implements SocketCommunicator, Runnable {

	private static final Logger logger = Logger.getLogger(AbstractSocketCommunicator.class);

	// Pending change requests, processed in the select loop
	private List<ChangeRequest> changeRequests = new LinkedList<ChangeRequest>();

    // Maps key object to a list of write ByteBuffers
	private Map<Object, List<ByteBuffer>> writeBuffers = new HashMap<Object, List<ByteBuffer>>();

	// Maps key object to a list of read ByteBuffers
	private Map<Object, List<ByteBuffer>> readBuffers = new HashMap<Object, List<ByteBuffer>>();

	private String name;
	private ReadHandler readHandler;

	private int maxMessageLength;
	private int messageLengthPrefixLength;
	private boolean messageLengthPrefixIsAscii;
	private String messageLengthPrefixSeparator;

	private boolean closeAfterRead;
	private boolean closeAfterWrite;

	// Used for tracking when selector is up and running
	private CountDownLatch initialized = null;

	private Object runningLock = new Object();
	private volatile boolean running;
	private Selector selector;
	private Thread selectorThread;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	enum ChangeRequestType { REGISTER, CHANGEOPS }

	/**
	 * A registration or interest change queued by any thread and applied on the selector thread.
	 */
	static class ChangeRequest {
		public SelectableChannel channel;

		public ChangeRequestType type;
		public int ops;
		public Object channelKey;

		public ChangeRequest(SelectableChannel channel, ChangeRequestType type, int ops, Object channelKey) {
			this.channel = channel;
			this.type = type;
			this.ops = ops;
			this.channelKey = channelKey;
		}

		public String toString() {
			StringBuilder buf = new StringBuilder(100);
			buf.append("CR[").append(type).append(";key=");
			buf.append(channelKey).append(';').append("ops=");
			// Example: OP_READ|OP_WRITE prints "-RW-".
			buf.append((ops & SelectionKey.OP_ACCEPT) > 0 ? "A" : "-");
			buf.append((ops & SelectionKey.OP_READ) > 0 ? "R" : "-");
			buf.append((ops & SelectionKey.OP_WRITE) > 0 ? "W" : "-");
			buf.append((ops & SelectionKey.OP_CONNECT) > 0 ? "C" : "-");
			buf.append(']');
			return buf.toString();
		}
	}

	/**
	 * Per-channel state kept on the selection key. It is the map key for the read and write
	 * queues.
	 */
	public static class SelectionKeyAttachment {
		static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss,SSS");

		Object externalKey;
		int readMessageCount;
		int writeMessageCount;
		// The length prefix of the message being written, until all of that message is written
		ByteBuffer writePrefix;
		Date lastEventTime;
		String remoteAddress;

		public SelectionKeyAttachment(Object externalKey) {
			this.externalKey = externalKey;
			this.readMessageCount = 0;
			this.writeMessageCount = 0;
		}

		public Date getLastEventTime() {
			return lastEventTime;
		}

		public void setLastEventTime(Date lastEventTime) {
			this.lastEventTime = lastEventTime;
		}

		public void setRemoteAddress(String remoteAddress) {
			this.remoteAddress = remoteAddress;
		}

		public String toString() {
			StringBuilder buf = new StringBuilder(100);
			buf.append("SKA[");
			buf.append("key=").append(externalKey);
			buf.append(";ip=").append(remoteAddress);
			buf.append(";r=").append(readMessageCount);
			buf.append(";w=").append(writeMessageCount);
			buf.append(";t=").append(timeFormat.format(lastEventTime));
			buf.append("]");
			return buf.toString();
		}
	}

	public ReadHandler getReadHandler() {
		return readHandler;
	}

	public void setMaxMessageLength(int maxMessageLength) {
		this.maxMessageLength = maxMessageLength;
	}


	public void setMessageLengthPrefixLength(int messageLengthPrefixLength) {
		this.messageLengthPrefixLength = messageLengthPrefixLength;
	}

	public void setMessageLengthPrefixIsAscii(boolean messageLengthPrefixIsAscii) {
		this.messageLengthPrefixIsAscii = messageLengthPrefixIsAscii;
	}

	public void setMessageLengthPrefixSeparator(String messageLengthPrefixSeparator) {
		this.messageLengthPrefixSeparator = messageLengthPrefixSeparator;
	}

	public void setReadHandler(ReadHandler readHandler) {
		this.readHandler = readHandler;
	}

	public void setCloseAfterRead(boolean closeAfterRead) {
		this.closeAfterRead = closeAfterRead;
	}

	public void setCloseAfterWrite(boolean closeAfterWrite) {
		this.closeAfterWrite = closeAfterWrite;
	}

	/**
	 * Creates and initializes the selector, and starts listening for
	 * events on the channel
	 * @throws IOException
	 */
	public void init() throws IOException {
		synchronized (runningLock) {
			if (running)
				throw new IllegalStateException("Already running");

			if (readHandler == null)
				throw new IllegalStateException("readHandler must be set");

			logger.info("Initializing...");
			this.selector = SelectorProvider.provider().openSelector();

			this.initialized = new CountDownLatch(1);

			String selectorThreadName = getSelectorThreadName();
			if (selectorThreadName == null) {
				selectorThread = new Thread(this);
			} else {
				selectorThread = new Thread(this, selectorThreadName);
			}
			// The flag is set before the thread starts so the loop does not exit at once. The
			// daemon thread does not keep the JVM alive.
			this.running = true;
			selectorThread.setDaemon(true);
			selectorThread.start();
		}
	}

	public void exit() {
		synchronized (runningLock) {
			if (!running)
				throw new IllegalStateException("Not running");

			running = false;
			try {
				// Closing the selector ends the select, and the loop exits through
				// ClosedSelectorException.
				selector.close();
			} catch (IOException e) {
				logger.warn("Selector Close failed: ", e);
			}
			try {
				selectorThread.join();
			} catch (InterruptedException e) {
				logger.debug("Interrupted while waiting for selector Thread exit");
			}
			selectorThread = null;

			initialized = null;

			// The buffers are cleared only after join, so the selector thread no longer touches
			// them.
			readBuffers.clear();
			writeBuffers.clear();
		}
	}

	public boolean awaitStart() {
		// runningLock is held while waiting, so init and exit block until the loop has signalled.
		synchronized (runningLock) {
			if (initialized == null)
				throw new IllegalStateException("Not initialized");

			try {
				initialized.await();
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	protected String getSelectorThreadName() {
		return getName();
	}

	/**
	 * Queues data for writing to the channel associated with the given key
	 * @param key
	 * @param data
	 */
	public void writeData(Object key, ByteBuffer data) throws IOException {
		// Look up the channel for the key
		SelectableChannel channel = getChannel(key);
		// Null data for a key without a channel is ignored. Null data with a channel is queued and
		// later dropped as an empty message.
		if (channel == null) {
			if (data == null) {
				return;
			}
			throw new IOException("Failed to write data, no channel found for key " + key);
		}
		checkIfChannelIsWriteable(channel);

		// Store data in the buffer and enable interest on the write operation
		synchronized (this.writeBuffers) {
			// The lock order is writeBuffers, then changeRequests, the same as in
			// handleWriteEvent.
			queueDataForWrite(key, data);
			changeInterest(channel, SelectionKey.OP_WRITE);
		}
	}

	/**
	 * Checks the state of the channel before sending data
	 * @param channel
	 * @throws IOException if the channel is not in a state for writing
	 */
	protected abstract void checkIfChannelIsWriteable(SelectableChannel channel) throws IOException;

	/**
	 * Fetch the SelectableChannel associated with the given key
	 * @param key
	 * @return SelectableChannel
	 */
	protected abstract SelectableChannel getChannel(Object key);

	/**
	 * Continuously loop selecting keys
	 */
	public void run() {
		try {
			while (running) {

				// Order per pass: subclass hook, then queued changes, then the start signal, then
				// select. Registrations queued before init finished are thus in place when
				// awaitStart returns.
				doInSelectLoop();

				// Handle any change requests pending
				handleChangeRequests();

				// Signal that we've started processing
				initialized.countDown();

				// Poll for selected keys every 100 ms
				try {
					// The 100 ms timeout sets how often doInSelectLoop runs and how long a cleared
					// running flag can go unnoticed.
					int num = selector.select(100);
					if (num < 1) {
						logger.trace("no operations selected");
						continue;
					}

					logger.debug(num + " operation(s) selected");
				} catch (IOException e) {
					logger.warn("Select on server socket channel failed", e);
					continue;
				}

				// A key is set as 'selected' if one of its ready operation-sets was detected
				// by a previous selection operation.
				Iterator<SelectionKey> selectionKeys = selector.selectedKeys().iterator();
				handleSelectionKeys(selectionKeys);
			}
			logger.info("Selector thread exiting...");

		} catch (ClosedSelectorException e) {
			logger.info("Selector was closed, selector Thread exiting");
		} catch (Exception e) {
			logger.fatal("Selector thread died", e);
			// Release awaitStart, also when the thread dies before its first select
			initialized.countDown();
		}
	}

	private void handleSelectionKeys(Iterator<SelectionKey> selectionKeys) {
		while (selectionKeys.hasNext()) {
			SelectionKey selectionKey = selectionKeys.next();
			// Handled keys must be removed from the selected set. Otherwise the next select
			// reports them again.
			selectionKeys.remove();

			if (!selectionKey.isValid()) {
				logger.debug("Selection key " + selectionKey + " is not valid - skipping");
				continue;
			}

			SelectableChannel channel = selectionKey.channel();

			try {
				SelectionKeyAttachment attachment = getAttachment(selectionKey);

				// Only one event per key is handled per pass, in the order accept, read, write,
				// connect. A key both readable and writable gets its write on a later pass.
				if (selectionKey.isAcceptable()) {
					handleAcceptEvent(attachment, channel);

				} else if (selectionKey.isReadable()) {
					handleReadEvent(attachment, channel);

				} else if (selectionKey.isWritable()) {
					handleWriteEvent(attachment, channel);

				} else if (selectionKey.isConnectable()) {
					handleConnectEvent(attachment, channel);

				} else {
					logger.warn("Unknown operation: " + selectionKey.readyOps());
				}
			} catch (Exception e) {
				logger.warn("Failed to handle " + selectionKey + " for " + channel + " - closing", e);
				try {
					// Socket channels go through closeChannel so their buffers are released and
					// the subclass is told. Other channels are just closed.
					if (channel instanceof SocketChannel) {
						closeChannel(getAttachment(selectionKey), channel);
					} else {
						channel.close();
					}
				} catch (IOException e1) {
					logger.warn("Failed to close " + channel, e1);
				}
			}
		}
	}

	//#### Methods to be implemented by subclasses ####
	/**
	 * A new connection has been accepted.
	 * @param attachment
	 * @param channel
	 */
	protected abstract void handleAcceptEvent(SelectionKeyAttachment attachment, SelectableChannel channel);

	/**
	 * A connection to a remote server has been established
	 * @param attachment
	 * @param channel
	 */
	protected abstract void handleConnectEvent(SelectionKeyAttachment attachment, SelectableChannel channel);

	/**
	 * Called when a channel is to be closed.
	 * @param attachment
	 * @param channel
	 */
	protected abstract void handleCloseChannel(SelectionKeyAttachment attachment, SelectableChannel channel);

	/**
	 * Called when a new channel is added.
	 * @param channel
	 * @param selectionKey
	 */
	protected abstract void onRegister(SelectableChannel channel, SelectionKey selectionKey);

	/**
	 * Callback invoked from within the select-loop. Can
	 * be used to handle e.g. timeouts.
	 */
	protected void doInSelectLoop() throws Exception {
		// Do nothing in the abstract class
	}

	/**
	 * Handles a read event from a socket
	 * @param attachment
	 * @param channel
	 */
	protected void handleReadEvent(SelectionKeyAttachment attachment, SelectableChannel channel) {
		logger.debug("READ event received for " + attachment);

		attachment.setLastEventTime(new Date());

		// Read start
		SocketChannel socketChannel = (SocketChannel) channel;

		ByteBuffer messageBuffer = null;
		List<ByteBuffer> readData = null;

		synchronized (readBuffers) {
			// Read state is kept per attachment between events. Element 0 is the prefix buffer and
			// element 1 the body buffer, so partial reads continue on the next event.
			readData = readBuffers.get(attachment);

			if (readData == null) {
				readData = new ArrayList<ByteBuffer>();
				readBuffers.put(attachment, readData);
			}
		}

		try {
			// Create a new buffer for the message length prefix if this is
			// the first data block we receive from this key
			if (readData.size() == 0) {
				readData.add(createPrefixBufferForRead());
			}

			// Read to the length prefix buffer if not yet done
			if (!isFullyRead(readData.get(0), getPrefixLength())) {
	    		readMessageLength(socketChannel, readData.get(0));
			}

			// Check that length prefix was fully read
			if (!isFullyRead(readData.get(0), getPrefixLength())) {
    			logger.debug("Read " + readData.get(0).position() + " of " + getPrefixLength() +
    				" bytes for length prefix, awaiting another read event");
				return;
			}

			// The message length is now known
			int messageLength = getMessageLength(readData.get(0));
			logger.debug("Message length is " + messageLength);

			// The buffer for the actual message should be created now
			if (readData.size() < 2) {
				// The body buffer is allocated once with exactly messageLength bytes, so its
				// capacity bounds the read.
				readData.add(ByteBuffer.allocate(messageLength));
			}
			messageBuffer = readData.get(1);

			// Read to the message buffer if not yet done
			if (!isFullyRead(messageBuffer, messageLength)) {
    			readMessage(messageLength, socketChannel, messageBuffer);
			}

			// Check that the message buffer was fully read
			if (!isFullyRead(messageBuffer, messageLength)) {
				if (logger.isDebugEnabled())
					logger.debug("Read " + messageBuffer.position() + " of " + messageLength +
							" bytes for message, awaiting another read event");
				return;
			}

			if (logger.isDebugEnabled())
				logger.debug("Complete message read: " + messageBuffer.position() + " of " + messageLength + " bytes");

			attachment.readMessageCount++;

		} catch (ClosedChannelException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Socket already closed for " + attachment);
			}

			closeChannel(attachment, socketChannel);
			return;

		} catch (EOFExceptionForFirstByte e) {
			// End of stream before any byte of a new message: the peer closed the channel
			if (logger.isDebugEnabled()) {
				logger.debug("Socket closed by client for " + attachment);
			}

			closeChannel(attachment, socketChannel);
			return;

		} catch (Exception e) {
			// This also catches the too-long length and an unparsable ASCII prefix. Both close the
			// channel.
			logger.warn("Failed to read -- closing channel " + attachment, e);
			closeChannel(attachment, socketChannel);
			return;
		}

		// Read complete: Do we need to close the channel?
		if (closeAfterRead) {
			closeChannel(attachment, socketChannel);
		} else {
			// Clearing the list makes the next event start a new prefix buffer.
			readData.clear();
		}

		// Read complete - process the bytes
		try {
			// The body is handed over from position 0. Its limit is messageLength.
			messageBuffer.rewind();
			getReadHandler().handleReadData(attachment, messageBuffer);
		}
		catch (Exception e) {
			logger.warn("Failed to handle read message", e);
		}
	}

	/**
	 * Writes data from a buffer (if any is waiting) to a socket
	 * @param attachment
	 * @param channel
	 */
	protected void handleWriteEvent(SelectionKeyAttachment attachment, SelectableChannel channel) {
		logger.debug("WRITE event received for " + attachment);
		attachment.setLastEventTime(new Date());
		SocketChannel socketChannel = (SocketChannel) channel;

		synchronized (writeBuffers) {
			List<ByteBuffer> writeBuffer = writeBuffers.get(attachment);

			if (writeBuffer != null) {
				// An empty queue is still counted as a written message.
				if (writeBuffer.isEmpty()) {
    				// There might be no data if the channel is being closed when this is run
    				attachment.writeMessageCount++;
				}
    			else {
    				// Write as much as possible
    				while (!writeBuffer.isEmpty()) {
    					ByteBuffer message = writeBuffer.get(0);

	    				if (message != null && message.remaining() > 0) {

	    					// Write to the socket
	    					try {
    	    					// Get and send the prefix data indicating the length of the message,
    	    					// once for the message even when it takes several write events
    	    					if (attachment.writePrefix == null) {
    	    						// The prefix is built once per message and kept on the
    	    						// attachment. A prefix that is only partly sent then resumes
    	    						// where it stopped instead of starting over.
    	    						attachment.writePrefix = createPrefixBufferForWrite(message.limit());
    	    					}
    	    					ByteBuffer prefix = attachment.writePrefix;
    	    					// The body is sent only after every prefix byte is out. Otherwise
    	    					// prefix and body bytes could interleave on the wire.
    	    					int numBytesWritten = socketChannel.write(prefix);
    	    					if (logger.isDebugEnabled()) {
    	    						byte[] bytes = new byte[numBytesWritten];
    	    						for (int i = 0; i < numBytesWritten; i++) {
    	    							// Absolute get reads back the bytes just sent without
    	    							// moving the position, so the next write resumes
    	    							// correctly.
    	    							bytes[i] = prefix.get(prefix.position() - numBytesWritten + i);
    	    						}
    	    						logger.debug("Wrote message prefix: " + numBytesWritten + " bytes: " + toHexString(bytes));
    	    					}

    	    					// Then, send message buffer once all of the prefix is sent
    	    					numBytesWritten = prefix.hasRemaining() ? 0 : socketChannel.write(message);
    	    					if (logger.isDebugEnabled()) {
    	        					logger.debug("Wrote message body: " + numBytesWritten + " bytes");
    	    					}

	    					} catch (IOException e) {
    	    					logger.warn("Failed to write message to socket, closing channel " + attachment, e);
    	    					closeChannel(attachment, socketChannel);
    	    					return;
	    					}

	    				} else {
	    					logger.debug("No data to write for " + attachment);
	    				}

						// A message leaves the queue only when fully written. A null entry is
						// dropped and counted. Clearing writePrefix makes the next message get its
						// own prefix.
						if (message == null || message.remaining() <= 0) {
							writeBuffer.remove(0);
							attachment.writeMessageCount++;
							attachment.writePrefix = null;
						} else {
							// Returning here skips the switch back to OP_READ. The key keeps its
							// write interest, and the next write event resumes this message.
							logger.warn("Buffer has remaining bytes to write: " + message.remaining());
							return;
						}
					}
    			}
			} else {
				logger.warn("Write event received without write queue");
				// With no queue for this attachment, write interest is dropped so the selector
				// stops reporting the channel as writable.
				changeInterest(socketChannel, SelectionKey.OP_READ);
			}

    		// Write complete - do we need to close the channel?
			boolean wasClosed = false;
    		if (this.closeAfterWrite) {
				// The result tells whether the channel is gone. A closed channel must not have its
				// interest changed.
				wasClosed = closeChannelIfIdle(attachment, socketChannel);
			}

			// We wanted to write as there was data, so enable READ operations again
			if (!wasClosed) {
				// changeInterest replaces the interest set rather than adding to it, so write
				// interest ends here. It is set again by the next writeData.
				changeInterest(socketChannel, SelectionKey.OP_READ);
			}
		}
	}

	/**
	 * Enqueue a registration request, which is performed in the select loop
	 */
	protected void registerInterest(SelectableChannel socketChannel, int operations, Object channelKey) {
		// The register call happens on the selector thread. Channel registration blocks while
		// another thread is inside select, so it is queued here and the select is woken.
		ChangeRequest changeRequest =
			new ChangeRequest(socketChannel, ChangeRequestType.REGISTER, operations, channelKey);

		synchronized (this.changeRequests) {
			logger.debug("Register interest: " + changeRequest);
			this.changeRequests.add(changeRequest);
		}

		// Finally, wake up our selecting thread so it can make the required changes
		this.selector.wakeup();
	}

	/**
	 * Enqueue a change request, which is performed in the select loop
	 */
	protected void changeInterest(SelectableChannel socketChannel, int operations) {
		// The interest set is replaced, not OR-ed. The key is looked up only so the request can
		// show it when logged.
		Object key = null;
		SelectionKey sk = getSelectionKeyFor(socketChannel);
		if (sk != null) {
			key = sk.attachment();
		}
		if (key instanceof SelectionKeyAttachment) {
			key = ((SelectionKeyAttachment)key).externalKey;
		}

		ChangeRequest changeRequest =
			new ChangeRequest(socketChannel, ChangeRequestType.CHANGEOPS, operations, key);
		synchronized (this.changeRequests) {
			logger.debug("Change interest: " + changeRequest);
			this.changeRequests.add(changeRequest);
		}
		// Finally, wake up our selecting thread so it can make the required changes
		this.selector.wakeup();
	}

	protected SelectionKey getSelectionKeyFor(SelectableChannel channel) {
		return channel.keyFor(selector);
	}

	private void queueDataForWrite(Object key, ByteBuffer data) {
		synchronized (writeBuffers) {
    		List<ByteBuffer> queue = this.writeBuffers.get(key);
    		if (queue == null) {
    			queue = new ArrayList<ByteBuffer>();
    			this.writeBuffers.put(key, queue);
    		}
    		queue.add(data);
		}
	}

	/**
	 * Tells whether the channel for the given attachment is idle.
	 */
	protected abstract boolean isChannelIdle(SelectionKeyAttachment attachment);

	/**
	 * Closes the channel if it is idle but
	 * keeps the channel open otherwise.
	 * @param attachment
	 * @param channel
	 * @return True if the channel is closed, false otherwise
	 */
	protected final boolean closeChannelIfIdle(SelectionKeyAttachment attachment, SelectableChannel channel) {
		boolean isIdle = isChannelIdle(attachment);

		if (isIdle) {
			if (logger.isDebugEnabled()) {
				logger.debug("CloseChannelIfIdle: closing channel for: " + attachment);
			}
			closeChannel(attachment, channel);

		} else if (logger.isDebugEnabled()) {
			logger.debug("CloseChannelIfIdle: not closing channel for: " + attachment);
		}
		return isIdle;
	}

	/**
	 * Closes the channel and releases any associated buffers
	 * @param attachment
	 * @param channel
	 */
	protected void closeChannel(SelectionKeyAttachment attachment, SelectableChannel channel) {
		// The buffers are released first, so the subclass close hook runs with no queued data
		// left.
		releaseBuffers(attachment);
		handleCloseChannel(attachment, channel);
	}

	/**
	 * Frees any read and write buffers associated with the given attachment
	 * @param attachment
	 */
	protected void releaseBuffers(SelectionKeyAttachment attachment) {
		// The two maps are locked one after the other, never both at once.
		synchronized (writeBuffers) {
			writeBuffers.remove(attachment);
		}
		synchronized (readBuffers) {
			readBuffers.remove(attachment);
		}
	}

	/**
	 * Handles any registered change request
	 */
	private void handleChangeRequests() {
		// Process any pending change requests
		synchronized (changeRequests) {
			// Go through the change requests, executing each one in succession
			for (ChangeRequest change : changeRequests) {
				// Requests run in the order queued while the lock is held. The list is then
				// cleared, so each request runs once even if it failed.
				logger.debug("Handling change request: " + change);

				SelectionKey selectionKey = null;

				switch (change.type) {
				case CHANGEOPS:
					selectionKey = change.channel.keyFor(selector);

					try {
						if (selectionKey != null) {
							selectionKey.interestOps(change.ops);
						} else {
							logger.warn("Channel for " + change + " not registered with " + selector);
						}
					} catch (CancelledKeyException e) {
						logger.info("Channel for " + change + " cancelled: " + e);
					}
					break;

				case REGISTER:
	    			try {
	    				// A REGISTER with no channel is logged and dropped.
	    				if (change.channel == null) {
	    					logger.error("No channel in change request");
	    					break;
	    				}
	    				doRegisterInterest(change.channel, change.ops, change.channelKey);

					} catch (ClosedChannelException e) {
						logger.warn("Failed to register selector change", e);
					}
					break;

				default:
					break;
				}
			}
			// Clear all pending requests
			changeRequests.clear();
		}
	}

	private void doRegisterInterest(SelectableChannel channel, int operations, Object channelKey)
	throws ClosedChannelException {
		// Register the socket with the selector
		SelectionKey selectionKey = channel.register(selector, operations);

		// The attachment is set before onRegister, so the subclass sees it. The event time is set
		// here so toString has a date to format.
		SelectionKeyAttachment attachment = new SelectionKeyAttachment(channelKey);
		selectionKey.attach(attachment);
		attachment.setLastEventTime(new Date());
		attachment.setRemoteAddress(remoteAddressAsString(channel));

		onRegister(channel, selectionKey);
	}

	/**
	 * Returns a textual representation of the remote address
	 * @param channel
	 * @return the remote address as a string
	 */
	protected String remoteAddressAsString(SelectableChannel channel) {
		if (channel instanceof SocketChannel) {
    		Socket socket = ((SocketChannel)channel).socket();
    		// The result is null for non-socket or unconnected channels.
    		if (socket.getInetAddress() != null)
    			return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		}
		return null;
	}

	/**
	 * Fetches the attachment object for the given selection key
	 * @param selectionKey
	 * @return the attachment of the selection key
	 */
	protected SelectionKeyAttachment getAttachment(SelectionKey selectionKey) {
		return (SelectionKeyAttachment) selectionKey.attachment();
	}

	private int readMessage(int messageLength, SocketChannel socketChannel,
			ByteBuffer messageBuffer) throws IOException {

		int numBytesRead = readDataIntoBuffer(messageBuffer, socketChannel, messageLength);

		if (numBytesRead > 0 && logger.isDebugEnabled()) {
			logger.debug("Read " + numBytesRead + " bytes (total read: " + messageBuffer.position()
				+ ", remaining: " + (messageLength - messageBuffer.position())
				+ ") for message: " + toHexString(messageBuffer.array()));
		}
		return numBytesRead;
	}

	private int readMessageLength(SocketChannel socketChannel, ByteBuffer messageLengthBuffer) throws IOException {
		int prefixLength = getPrefixLength();
		int numBytesRead = 0;

		try {
			numBytesRead = readDataIntoBuffer(messageLengthBuffer, socketChannel, prefixLength);

			if (logger.isDebugEnabled()) {
				logger.debug("Read " + numBytesRead + " bytes (total read: " + messageLengthBuffer.position()
					+ ", remaining: " + (prefixLength - messageLengthBuffer.position())
					+ ") for message prefix: " + toHexString(messageLengthBuffer.array()));
			}
			return numBytesRead;

		} catch (EOFException endOfFile) {
			// End of stream before any prefix byte is a normal close by the peer. Mid-prefix it is
			// rethrown as a plain EOFException, which is logged as a failure.
			if (messageLengthBuffer.position() == 0) {
				throw new EOFExceptionForFirstByte(endOfFile);
			} else {
				throw endOfFile;
			}
		}
	}

	/**
	 * Retrieves the message length from the buffer
	 * @param messageLengthBuffer
	 * @return The length of the next message
	 * @throws IOException
	 */
	private int getMessageLength(ByteBuffer messageLengthBuffer) throws IOException {
		// This runs on every read event once the prefix is complete, so the length is parsed again
		// from position 0 each time.
		messageLengthBuffer.rewind();
		int length = 0;

		// The prefix is either an ASCII number or a binary integer
		if (messageLengthPrefixIsAscii) {
			byte[] bytes = new byte[messageLengthPrefixLength];
			messageLengthBuffer.get(bytes);
			// Decoded with the platform charset. Non-digit bytes throw NumberFormatException,
			// which handleReadEvent catches and answers by closing the channel. Example: prefix
			// length 4, bytes "0012" give 12.
			length = Integer.valueOf(new String(bytes));

			// Reading the digits leaves any separator bytes unread. Moving to the limit keeps
			// isFullyRead true on later read events, so the prefix is not read again while the
			// body arrives in several parts. The separator bytes are skipped, never compared.
			messageLengthBuffer.position(messageLengthBuffer.limit());

		} else {
			switch (messageLengthPrefixLength) {
			case 1:
				// One- and two-byte prefixes are masked to unsigned values. Example: 0xFF gives
				// 255, not -1.
				length = messageLengthBuffer.get() & 0xFF;
				break;
			case 2:
				length = messageLengthBuffer.getShort() & 0xFFFF;
				break;
			case 4:
				// A four-byte prefix is read in the buffer's default big-endian order. Example: 00
				// 00 01 2C gives 300.
				length = messageLengthBuffer.getInt();
				break;
			default:
				throw new IllegalStateException("Invalid message length prefix length: " + messageLengthPrefixLength);
			}
		}

		// A length above maxMessageLength ends the read with an IOException, and the channel is
		// closed.
		if (length > this.maxMessageLength) {
			throw new IOException("Invalid message length " + length);
		}
		return length;
	}

	private int getPrefixLength() {
		// The separator counts only for ASCII prefixes. Example: 4 digits plus "\r\n" gives 6.
		if (messageLengthPrefixIsAscii && messageLengthPrefixSeparator != null) {
			return messageLengthPrefixLength + messageLengthPrefixSeparator.length();
		}
		return messageLengthPrefixLength;
	}

	private int readDataIntoBuffer(
			ByteBuffer buffer, SocketChannel socketChannel, int messageLength)
	throws IOException, EOFException {

		// A return of -1 means end of stream and becomes EOFException. Zero bytes is a normal
		// partial read.
		int readBytes = socketChannel.read(buffer);

		if (readBytes == -1) {
			throw new EOFException("End of stream reached while attempting to read message");
		}

		return readBytes;
	}

	private ByteBuffer createPrefixBufferForRead() {
		return ByteBuffer.allocate(getPrefixLength());
	}

	private ByteBuffer createPrefixBufferForWrite(int messageLength) {
		ByteBuffer prefixBuffer = null;

		if (messageLengthPrefixIsAscii) {
			// Example: length 12, prefix length 4, separator "\n" gives "0012\n". A length with
			// more digits than the prefix length makes leftPad throw.
			String s = String.valueOf(messageLength);

			s = leftPad(s, '0', messageLengthPrefixLength);

			if (messageLengthPrefixSeparator != null) {
				s = s + messageLengthPrefixSeparator;
			}
			prefixBuffer = ByteBuffer.wrap(s.getBytes());

		} else {
			prefixBuffer = ByteBuffer.allocate(messageLengthPrefixLength);
			switch (messageLengthPrefixLength) {
			case 1:
				prefixBuffer.put((byte)messageLength);
				break;
			case 2:
				prefixBuffer.putShort((short)messageLength);
				break;
			case 4:
				prefixBuffer.putInt(messageLength);
				break;
			default:
				throw new IllegalStateException("Invalid message length prefix length: " + messageLengthPrefixLength);
			}
		}
		// The puts above advanced the position. Without the reset the write would send nothing.
		prefixBuffer.position(0);
		return prefixBuffer;
	}

	/**
	 * Checks if a buffer has read the sufficient number of bytes
	 * @param buffer
	 * @param expectedSize
	 * @return true if no of bytes read is at least the expected size, false if fewer bytes read
	 */
	private boolean isFullyRead(ByteBuffer buffer, int expectedSize) {
		// The buffer's capacity equals the expected size, so position reaching it means complete.
		if (buffer.position() > expectedSize) {
			logger.warn("Read " + buffer.position() + " bytes, but only expected " + expectedSize);
		}

		return buffer.position() >= expectedSize;
	}

	private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
		'C', 'D', 'E', 'F'};

	/**
	 * Returns a hexadecimal representation of the byte array.
	 * @param data The data to convert
	 * @return The hex representation of that data
	 */
	private static String toHexString(byte[] data) {
		if ( data == null )
			return null;

		StringBuffer buf = new StringBuffer(data.length*2);

		for (int i=0; i < data.length; i++) {
			// Masking after the shift drops sign extension. Example: byte -1 gives "FF".
			buf.append(HEX_CHARS[(data[i] >> 4) & 0x0f]);
			buf.append(HEX_CHARS[data[i] & 0x0f ]);
		}
		return buf.toString();
	}
	/**
	 * Left-pads the given string with the given char
	 * @param base
	 * @param paddingChar
	 * @param finalLength
	 * @return The left-padded string
	 */
	public static String leftPad(String base, char paddingChar, int finalLength) {
		int currentLength = base.length();

		// Example: ("12", '0', 4) gives "0012". An equal length returns the input unchanged.
		if (currentLength > finalLength) {
    		throw new IllegalArgumentException("Too long base string: " + base +
    				" must be less than " + finalLength);
		}

		if (currentLength == finalLength) {
			return base;
		}

		StringBuffer buf = new StringBuffer(base);
    	while (buf.length() < finalLength) {
    		buf.insert(0, paddingChar);
    	}
    	return buf.toString();
	}
}
