package no.torveto.communication;

import java.nio.ByteBuffer;

/**
 * Implemented by code that consumes data read from socket channels.
 */
public interface ReadHandler {
	
    /**
     * Callback when data is read from a channel
     * @param key The socket channel key
     * @param data Incoming data (in read-mode). The data is not cleared, so the handler must clear the buffer as needed
     */
	public void handleReadData(Object key, ByteBuffer data);

	public boolean isBusy();
}
