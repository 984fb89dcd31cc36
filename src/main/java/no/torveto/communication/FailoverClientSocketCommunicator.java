package no.torveto.communication;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Failover implementation
 * @see no.torveto.communication.ClientSocketCommunicator
 */
public class FailoverClientSocketCommunicator extends ClientSocketCommunicator {
	
	public FailoverClientSocketCommunicator() {
		super();
		/* auto reconnect must be true for this class */
		setAutoReconnect(true);
	}
	
	/**
	 * Set ordered list of hosts in the format {@code <host>:<port>}, for
	 * example {@code localhost:1234}. Can be omitted if no failover shall be
	 * configured, e.g. {@link ClientSocketCommunicator#setHost(String)} and
	 * {@link ClientSocketCommunicator#setPort(int)} will be used.
	 * @param hosts
	 */
	public void setHosts(List<String> hosts) {
		// Null or blank entries are skipped. An entry without ":port" throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		for (String h : hosts) {
			if (null == h || h.trim().isEmpty()) {
				continue;
			}

			String[] hostAndPort = h.split(":");
			this.hosts.add(new InetSocketAddress(hostAndPort[0], Integer.valueOf(hostAndPort[1])));
		}
	}
	
	@Override
	protected SocketAddress getHost() {
		if (hosts.isEmpty()) {
			return super.getHost();
		}
		// Round robin: with three hosts, successive connects use hosts 0, 1, 2, 0 and so on.
		// Configured hosts take precedence over setHost/setPort.
		return hosts.get(index++ % hosts.size());
	}

	protected List<SocketAddress> hosts = new ArrayList<>();
	private int index;
}
