package no.torveto.communication;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Host-priority failover implementation. Will always use the leftmost host in
 * the configuration that is running. If that is not currently running, attempts
 * will be made based on the order of the configured hosts, which can be
 * set using {@link #setHosts(List)}.
 * 
 * @see no.torveto.communication.FailoverClientSocketCommunicator
 */
public class PriorityFailoverClientSocketCommunicator extends FailoverClientSocketCommunicator {

	/**
	 * Set ordered list of hosts in the format {@code <host>:<port>}, for
	 * example {@code localhost:1234}. Can be omitted if no failover shall be
	 * configured, e.g. {@link ClientSocketCommunicator#setHost(String)} and
	 * {@link ClientSocketCommunicator#setPort(int)} will be used.
	 * 
	 * @param hosts ordered list of hosts to connect to
	 */
	@Override
	public void setHosts(List<String> hosts) {
		super.setHosts(hosts);

		hostStatus.clear();
		hostChecker.clear();
		for (int i = 0; i < this.hosts.size(); i++) {
			hostStatus.put(i, true);
			hostChecker.put(i, null);
		}
	}
	
	@Override
	public void exit() {
		super.exit();
		
		for (HostStatusThread t : hostChecker.values()) {
			if (t != null) {
				t.exit();
				
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	@Override
	public SocketAddress getHost() {
		if (hosts.isEmpty()) {
			return super.getHost();
		}
		
		synchronized (lock) {
			for (int i = 0; i < hosts.size(); i++) {
				if (hostStatus.get(i)) {
					currentHost = i;
					return hosts.get(i);
				}
			}
			
			currentHost = null;
			return null;
		}
	}

	@Override
	protected void reconnect() throws IOException {
		if (hosts.isEmpty()) {
			super.reconnect();
			return;
		}
		
		if (null != currentHost) {
			updateHostStatus(currentHost, false);
		}
		
		super.reconnect();
	}
		
	protected long getStatusCheckDelay() {
		return STATUS_CHECK_DELAY;
	}
	
	protected long getStatusCheckReconnectDelay() {
		return STATUS_CHECK_RECONNECT_DELAY;
	}

	private void updateHostStatus(int host, boolean available) {
		logger.info("host " + hosts.get(host) + ", available: " + available);
		
		synchronized (lock) {
			// update internal state
			hostStatus.put(host, available);

			// Only try to reconnect if the host is added and its priority is
			// higher than the currently connected host
			if (available && (null == currentHost || host < currentHost)) {
				// if we are already connected, but this host becomes available
				// and its priority is higher we shall reconnect to it
				logger.info("a higher-priority host is now online, reconnecting");
				try {
					super.reconnect();
				} catch (IOException e) {
					logger.warn("unable to reconnect", e);
				}
			} else if (!available) {
				// submit a check job for this host if not running already
				for (Map.Entry<Integer, Boolean> status : hostStatus.entrySet()) {
					if (!status.getValue() && (hostChecker.get(status.getKey()) == null || !hostChecker.get(status.getKey()).isAlive())) {
						// submit a job to look for availability 
						new HostStatusThread(status.getKey().intValue()).start();
					}
				}
			}
		}
	}
	
	private final Map<Integer, Boolean> hostStatus = new HashMap<>();
	private final Map<Integer, HostStatusThread> hostChecker = new HashMap<>();
	private Integer currentHost;
	private final Object lock = new Object();
	
	private static final Logger logger = Logger.getLogger(PriorityFailoverClientSocketCommunicator.class);

	private static final long STATUS_CHECK_DELAY = 10000L;
	private static final long STATUS_CHECK_RECONNECT_DELAY = 1000L;
	
	private final class HostStatusThread extends Thread {
		private final int host;
        
        public HostStatusThread(int host) {
            this.host = host;
            hostChecker.put(host, this);
            setName(PriorityFailoverClientSocketCommunicator.this.getName() + "-HostStatusChecker");
            setDaemon(true);
        }
        
        public void exit() {
        	interrupt();
        }
        
        @Override
        public void run() {
        	long time = System.currentTimeMillis();
        	SocketAddress addr = hosts.get(host);
        	
        	try {
        		logger.info("Host status checker thread for host " + addr + " starting...");
            	
            	while (true) {
            		Socket s = null;
            		try {
	            		// try to connect to address, and upon connect close the socket
	            		// then wait for a second and then update host status, if closing
	            		// fails the conditions will be the same as if connect fails which
	            		// is good, then we might issue updateHostStatus(host, true) incorrectly
	            		s = new Socket();
	            		s.connect(addr, 5000);
	            		
	            		logger.info("host " + addr + " is up again. downtime: " + ((System.currentTimeMillis() - time) / 1000) + " seconds");
	            		s.close();
	            		Thread.sleep(getStatusCheckReconnectDelay());
            			updateHostStatus(host, true);
	            		break;
            		} catch (IOException e) {
            			logger.info("host " + addr + " still down, current downtime: " + ((System.currentTimeMillis() - time) / 1000) + " seconds, error: " + e.getMessage());
            		} finally {
            			if (null != s && !s.isClosed()) {
            				try {
								s.close();
							} catch (IOException e) {
							}
            			}
            		}
            		
            		Thread.sleep(getStatusCheckDelay());
            	}
        	} catch (InterruptedException e) {
        		logger.debug("Host status checker thread for host " + addr + " exiting.");
        	} finally {
        		synchronized(lock) {
        			hostChecker.put(host, null);
        		}
        	}
        }
	}
}
