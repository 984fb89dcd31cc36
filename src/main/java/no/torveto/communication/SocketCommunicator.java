/*
 * Writes buffers to the connection identified by a key and exposes the handler for incoming data.
 */
package no.torveto.communication;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SocketCommunicator {

	public void writeData(Object key, ByteBuffer buffer) throws IOException;
	
	public ReadHandler getReadHandler();
}
