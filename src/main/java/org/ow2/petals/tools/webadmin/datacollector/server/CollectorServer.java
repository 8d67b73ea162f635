/*
 * Connects to a Petals domain over JMX and keeps one CollectorClient per container, keyed by
 * container name, for lookups by the rest of the web admin. The constructor runs setupServer
 * straight away. That method logs in, reads every container's configuration, starts message
 * listening where monitoring is on, and then starts a CollectorThread. When queue collection hits
 * connection errors, collectAllQueues drops the failing clients and starts a ReconnectionThread
 * once none remain. Static methods manage one embedded HSQLDB server shared by every instance and
 * point Hibernate at it.
 */
package org.ow2.petals.tools.webadmin.datacollector.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hsqldb.Server;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.CollectorClient;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientInitializationException;
import org.ow2.petals.tools.webadmin.datacollector.client.service.AdminService;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;
import org.ow2.petals.tools.webadmin.datacollector.util.CollectorThread;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;
import org.ow2.petals.tools.webadmin.datacollector.util.Queuesmanager;
import org.ow2.petals.tools.webadmin.datacollector.util.ReconnectionThread;
import org.ow2.petals.tools.webadmin.datacollector.util.StringHelper;

public final class CollectorServer {

	/**
	 * Keyed by each container's containerName property. When the map is null or empty, the lookup
	 * methods below report the server as not initialized.
	 */
	private Map<String, CollectorClient> collectorClients;

	/**
	 * Static, so every CollectorServer in the JVM shares one HSQLDB server.
	 */
	private static Server hsqlServer;

	private CollectorThread collectorThread;

	/**
	 * These defaults are forwarded to the running threads by the setters below.
	 */
	private int queuesCollectingInterval = 10000;

	private int reconnectionInterval = 10000;

	private int reconnectionAttempts = 30;

	private long startTime;

	private ReconnectionThread reconnectionThread;

	private Queuesmanager qm;

	static final Logger log = Logger.getLogger(CollectorServer.class);

	private String host;
	private String port;
	private String user;
	private String password;

	public final static String dbName = "datacollector-database";
	public final static String dbDirectory = "datacollector-hsqldb";


	/**
	 * Blocks on the JMX login and the domain scan, so construction fails with
	 * DataCollectorServerException whenever setupServer does.
	 */
	public CollectorServer(final String host, final String port, final String user, final String pwd) throws DataCollectorServerException {

		collectorClients = new HashMap<String, CollectorClient>();
		qm = new Queuesmanager();

		this.host = host;
		this.port = port;
		this.password = pwd;
		this.user = user;
		this.startTime = (new Date()).getTime();
		this.setupServer();

	}


	/**
	 * Set up a brand new server with all clients
	 * 
	 * @throws DataCollectorServerException
	 */
	public void setupServer() throws DataCollectorServerException {
		try {

			// Connect login client
			CollectorClient firstClient = new CollectorClient(host, port, user, password);

			// This login client is used only to read the domain layout; it is never added to
			// collectorClients.
			AdminService adminService = firstClient.getAdminService();

			Set<Map<String, String>> serversConfigurations = adminService.getAllPetalsServersConfiguration();

			// These keep the value unknown when no configuration entry carries domainName.
			String domainName = "unknown";
			String domainMode = "unknown";
			String multicastIP = "unknown";
			String multicastPort = "unknown";

			for (Map<String, String> petalsServer : serversConfigurations) {

				// The domain entry carries the domain information
				if (petalsServer.containsKey("domainName")) {

					domainName = adminService.getContainerProperty(petalsServer, "domainName");
					domainMode = adminService.getContainerProperty(petalsServer, "domainMode");
					multicastIP = adminService.getContainerProperty(petalsServer, "multicastIp");
					multicastPort = adminService.getContainerProperty(petalsServer, "multicastPort");

				} else {

					String host = adminService.getContainerProperty(petalsServer, "host");
					String port = adminService.getContainerProperty(petalsServer, "jmxJNDIPort");
					String user = adminService.getContainerProperty(petalsServer, "user");
					String pwd = adminService.getContainerProperty(petalsServer, "password");
					String name = adminService.getContainerProperty(petalsServer, "containerName");

					// Either value missing aborts the whole setup. Clients already put in the map
					// for earlier containers stay there.
					if (StringHelper.isNullOrEmpty(name) || StringHelper.isNullOrEmpty(port)) {
						throw new DataCollectorServerException("Can't find PEtALS server name/jmx port : PEtALS version may be not supported");
					}

					CollectorClient cc = new CollectorClient(host, port, user, pwd);

					cc.addServerProperty("containerName", adminService.getContainerProperty(petalsServer, "containerName"));
					cc.addServerProperty("subdomainName", adminService.getContainerProperty(petalsServer, "subdomainName"));
					cc.addServerProperty("state", adminService.getContainerProperty(petalsServer, "state"));
					cc.addServerProperty("host", adminService.getContainerProperty(petalsServer, "host"));
					cc.addServerProperty("jmxJNDIPort", adminService.getContainerProperty(petalsServer, "jmxJNDIPort"));
					cc.addServerProperty("networkBindPort", adminService.getContainerProperty(petalsServer, "networkBindPort"));
					cc.addServerProperty("dreamTCPPort", adminService.getContainerProperty(petalsServer, "dreamTCPPort"));
					cc.addServerProperty("joramDomainPort", adminService.getContainerProperty(petalsServer, "joramDomainPort"));
					cc.addServerProperty("jmxRMIPort", adminService.getContainerProperty(petalsServer, "jmxRMIPort"));
					cc.addServerProperty("joramTCPPort", adminService.getContainerProperty(petalsServer, "joramTCPPort"));
					
					// A later container with the same name overwrites an earlier one. setupServer
					// never clears the map, so calling it again adds to or replaces what is
					// already there.
					collectorClients.put(cc.getServerProperty("containerName"), cc);

					// Start listening to messages if monitoring is enabled
					if (cc.getMonitoringService().isMonitoring()) {
						cc.getMonitoringService().startListening();
					}

				}

			} //for

			// Add domain info to all clients
			for(CollectorClient c : collectorClients.values()) {
				// Done after the loop because the domain entry can appear anywhere in the set,
				// including after the containers it describes.
				c.addServerProperty("domainName", domainName);
				c.addServerProperty("domainMode", domainMode);
				c.addServerProperty("multicastIp", multicastIP);
				c.addServerProperty("multicastPort", multicastPort);
			}

			// Start queues listening
			startQueuesListening();

		} catch (DataCollectorClientInitializationException e) {
			throw new DataCollectorServerException(e);
		} catch (DataCollectorClientException e) {
			throw new DataCollectorServerException(e);
		} catch (NumberFormatException e) {
			// A NumberFormatException raised while the clients are being built is reported as a
			// JMX connection failure.
			throw new DataCollectorServerException("Can't init JMX connection", e);
		}
	}


	/**
	 * Check the HSQLDB server is currently running
	 * 
	 * @throws DataCollectorServerException
	 */
	public void checkHSQLDBServerIsRunning() throws DataCollectorServerException {
		Session session = null;
		try {
			// Only proves that a JDBC connection can be obtained; the session is closed straight
			// away.
			session = HibernateHelper.getSession();
			Connection con = session.connection();
			log.debug("Connection to HSQLDB server OK : " + con.toString());
			session.close();
		} catch (HibernateException e) {
			if (session != null) {
				session.close();
			}

			// Only HibernateException is wrapped here; other runtime exceptions pass through
			// unchanged.
			throw new DataCollectorServerException("Can't open connection to HSQLDB Server", e);
		}		
	}


	/**
	 * Get one jmx container client
	 * 
	 * @param serverName : container name
	 * @return jmx client
	 * @throws DataCollectorServerException
	 * @throws DataCollectorClientDoesNotExistException
	 */
	public CollectorClient getCollectorClient(String serverName) 
	throws DataCollectorServerException, DataCollectorClientDoesNotExistException,DataCollectorServerNotInitializedException {

		// An empty map is reported as not initialized, which is a different exception from an
		// unknown name. This lets callers tell a lost domain from a missing container.
		if(collectorClients != null && !collectorClients.isEmpty()) {

			if(collectorClients.containsKey(serverName)) {
				return collectorClients.get(serverName);
			}
			else {
				throw new DataCollectorClientDoesNotExistException("Can't find "+ serverName +" JMX client");
			}
		}
		else {
			throw new DataCollectorServerNotInitializedException();
		}
	}


	/**
	 * Get all jmx containers properties
	 * 
	 * @return container properties
	 * @throws DataCollectorServerException
	 * @throws DataCollectorServerNotInitializedException
	 */
	public List<Map<String, String>> getAllServersProperties() 
	throws DataCollectorServerException, DataCollectorServerNotInitializedException {

		if(collectorClients != null && !collectorClients.isEmpty()) {

			List<Map<String, String>> result = new ArrayList<Map<String, String>>();

			// The list follows HashMap iteration order, not any container property.
			for(String client : collectorClients.keySet()) {
				result.add(collectorClients.get(client).getServerProperties());
			}

			return result;

		}
		else {
			throw new DataCollectorServerNotInitializedException();
		}
	}


	/**
	 * Get the arbitrary default collector client
	 * 
	 * @return the collect client
	 * @throws DataCollectorServerException
	 * @throws DataCollectorServerNotInitializedException
	 */
	public CollectorClient getDefaultCollectorClient() 
	throws DataCollectorServerException, DataCollectorServerNotInitializedException {
		if(collectorClients != null && !collectorClients.isEmpty()) {

			// Which client comes back depends on HashMap order; no container is preferred.
			Iterator<CollectorClient> it = collectorClients.values().iterator();

			return it.next();

		} else {
			throw new DataCollectorServerNotInitializedException();
		}

	}

	/**
	 * Start hsql server if not already running
	 * @param port : hsql server port
	 * @throws DataCollectorServerException
	 */
	public static void startHSQLServer(int port) 
	throws DataCollectorServerException {

		try{


			// The server is configured only on the first call, and later calls reuse it. So a
			// different port argument later changes only the Hibernate URL below, not the port the
			// server listens on.
			if(hsqlServer == null) {
				hsqlServer = (org.hsqldb.Server) Class.forName("org.hsqldb.Server").newInstance();

				// Set configuration
				hsqlServer.setDatabasePath(0, dbDirectory+"/"+dbName);
				// Database index 0 is the only one set, stored under the relative path built from
				// dbDirectory and dbName.
				hsqlServer.setDatabaseName(0, dbName);
				hsqlServer.setPort(port);
				hsqlServer.setSilent(true);
				hsqlServer.setTrace(false);
			}

			// Check if not already running
			hsqlServer.checkRunning(true);

		}
		catch(RuntimeException re) {
			// checkRunning(true) throws when the server is not running, so this catch is the path
			// that actually starts it. An already running server passes the check and is left
			// alone.
			hsqlServer.start();

		} catch (InstantiationException e) {
			throw new DataCollectorServerException("Can't start HSQLDB Server", e);

		} catch (IllegalAccessException e) {
			throw new DataCollectorServerException("Can't start HSQLDB Server", e);

		} catch (ClassNotFoundException e) {
			throw new DataCollectorServerException("Can't start HSQLDB Server", e);
		} //catch

		// Reached after either branch, so configureSession is called on every call, even when the
		// server was already running.
		String url = "jdbc:hsqldb:hsql://localhost:" + port + "/" + dbName;

		HibernateHelper.configureSession("org.hsqldb.jdbcDriver", url, "sa", "");

	}


	/**
	 * Start collector queues thread
	 */
	public void startQueuesListening() {

		// Any live previous thread is interrupted before the reference is replaced, so an earlier
		// collector is signalled rather than forgotten.
		stopQueuesListening();		

		collectorThread = new CollectorThread(this);
		collectorThread.start();

	}


	/**
	 * Stop HSQLDB server
	 */
	public static void stopHSQLServer() {

		if(hsqlServer != null) {
			Session session = null;
			try {
				session = HibernateHelper.getSession();

				// Prepare the database shutdown query
				session.createSQLQuery("SHUTDOWN IMMEDIATELY");

				// Stop the server
				hsqlServer.stop();
				// Failures here are logged rather than thrown, and the session is closed in
				// finally either way.
				hsqlServer.shutdown();

			} catch (Exception e) {
				log.error("Can't shutdown database", e);
			} finally {
				if (session != null) {
					session.close();
				}
			} //finally

		}
	}

	/**
	 * Stop all queues collected
	 */
	public void stopQueuesListening() {

		// Stop current listening thread if present
		if(collectorThread != null && collectorThread.isAlive()) {
			// This only signals the thread; it does not wait for the thread to end.
			collectorThread.interrupt();
		}

	}


	/**
	 * Unsubscribe all clients from Petals events
	 */
	public void stopMessagesListening() {
		try {
			if(collectorClients != null) {
				for(CollectorClient c : collectorClients.values()) {
					// The first client that fails ends the loop, so the clients after it keep
					// their listeners, and the failure is only logged.
					c.getMonitoringService().stopListening();
				}
			}
		} catch (DataCollectorClientException e) {
			log.info("Couldn't remove message listener from PEtALS", e);
		}
	}


	/**
	 * Collect queues from all Petals servers 
	 */
	public void collectAllQueues() {

		// Tracks the client being collected so the catch knows which one failed.
		String currentClient = "";
		
		try {
			
			if(collectorClients != null) {
				
				// An exception ends the pass, so clients after the failing one are not collected
				// until the next call.
				for(String client : collectorClients.keySet()) {
					
					currentClient = client;
					
					if(qm != null) {
						qm.collectQueues(client, collectorClients.get(client).getTransportMonitoringService());
					} 
				}
			}

		} catch (DataCollectorClientException e) {
			
			log.error("Can't retrieve queues status", e);

			// Unreachable JMX Server
			if(e.getCause() instanceof ConnectionErrorException && StringHelper.isNotNullAndNotEmpty(currentClient)) {

				if(collectorClients.containsKey(currentClient)) {
					
					CollectorClient cc = collectorClients.get(currentClient);
					
					// The client is dropped when checkConnectionFailedCount returns false; the
					// remaining clients are still collected on later passes.
					if(!cc.checkConnectionFailedCount()) {
						collectorClients.remove(currentClient);
						// Reconnection starts only when the last client has been removed. Each
						// time the map becomes empty, a new ReconnectionThread is created.
						if (collectorClients == null || collectorClients.isEmpty()) {

							log.info("PEtALS connection seems to be lost, reconnection timer starting");
							reconnectionThread = new ReconnectionThread(this);
							reconnectionThread.start();
						}
					}
				}
			}

		} catch (DAOException e) {
			
			log.error("Can't retreive queues status", e);
			
		} 

	}


	/**
	 * @return collecting queues interval
	 */
	public int getQueuesCollectingInterval() {
		return queuesCollectingInterval;
	}



	/**
	 * @param freq : collecting queues interval
	 */
	public void setQueuesCollectingInterval(int freq) {
		this.queuesCollectingInterval = freq;

		if(collectorThread != null) {
			// Pushes the new value into an existing collector thread; with no thread, the value is
			// only stored.
			collectorThread.setRefreshFrequency(freq);
		}

	}


	/**
	 * @return reconnection interval
	 */
	public int getReconnectionInterval() {
		return reconnectionInterval;
	}


	/**
	 * @param reconnectionInterval : reconnection interval
	 */
	public void setReconnectionInterval(int reconnectionInterval) {

		this.reconnectionInterval = reconnectionInterval;

		if(reconnectionThread != null) {
			// Applied to a ReconnectionThread only if one has already been created.
			reconnectionThread.setRefreshFrequency(reconnectionInterval);
		}

	}


	/**
	 * @return reconnection attempts count
	 */
	public int getReconnectionAttempts() {
		return reconnectionAttempts;
	}


	/**
	 *  @param reconnectionAttempts : max reconnection attempts count
	 */
	public void setReconnectionAttempts(int reconnectionAttempts) {
		this.reconnectionAttempts = reconnectionAttempts;

		if(reconnectionThread != null) {
			reconnectionThread.setMaxAttempts(reconnectionAttempts);
		}

	}

	/**
	 * @return jmx host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return jmx port
	 */
	public String getPort() {
		return port;
	}


	/**
	 * @return login user 
	 */
	public String getUser() {
		return user;
	}
	
	
	/**
	 * @return hsqldb database directory path
	 */
	public String getHSQLDBPath() {
		// startHSQLServer must have run first, because this dereferences the static hsqlServer.
		return hsqlServer.getDatabasePath(0, true);
	}

	
	/**
	 * @return hsqlserver port
	 */
	public int getHSQLDBPort() {
		return hsqlServer.getPort();
	}


	/**
	 * @return collector start timestamp
	 */
	public long getStartTime() {
		return startTime;
	}


	/**
	 * @return HSQLDB server version
	 */
	public String getHSQLDBServerVersion() {
		String result = "unknown";
		
		if(hsqlServer != null) {
			// Stays unknown until startHSQLServer has created the embedded server.
			result = hsqlServer.getProductName() +" "+ hsqlServer.getProductVersion(); 
		}
		
		return result;
	}
}
