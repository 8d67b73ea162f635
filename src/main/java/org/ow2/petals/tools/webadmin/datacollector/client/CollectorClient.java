/*
 * Wraps one JMX connection to a Petals container. The constructor opens a PetalsJMXClient and
 * hands that same client to the admin, monitoring, transport monitoring and install services, so
 * all four act on one container. Besides the services, the client keeps a map of the container's
 * properties, filled through addServerProperty. It also keeps a failure counter that callers raise
 * with checkConnectionFailedCount to decide when to give the container up.
 */
package org.ow2.petals.tools.webadmin.datacollector.client;

import java.util.HashMap;
import java.util.Map;

import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientInitializationException;
import org.ow2.petals.tools.webadmin.datacollector.client.service.AdminService;
import org.ow2.petals.tools.webadmin.datacollector.client.service.InstallService;
import org.ow2.petals.tools.webadmin.datacollector.client.service.MonitoringService;
import org.ow2.petals.tools.webadmin.datacollector.client.service.TransportMonitoringService;

/**
 * One JMX connection to a Petals container, its services and the container's properties.
 */
public class CollectorClient {

	/**
	 * Connection failures after which checkConnectionFailedCount gives the container up.
	 */
	private static final int MAX_CONNECTION_FAILURES = 3;

	/**
	 * Never reset in this class: it only grows for the life of this client.
	 */
	private int connectionFailedCount = 0;

	/**
	 * Holds keys such as containerName, host and jmxRMIPort; getServerProperties returns this same
	 * map, so callers' changes show here.
	 */
	private final Map<String, String> serverProperties = new HashMap<String, String>();

	private final AdminService adminService;

	private final MonitoringService monitoringService;

	private final TransportMonitoringService transportMonitoringService;

	private final InstallService installService;

	/**
	 * @throws NumberFormatException when port is not a number
	 */
	public CollectorClient(String host, String port, String user, String pwd)
			throws DataCollectorClientInitializationException {
		PetalsJMXClient petalsJMXClient;
		try {
			// Integer.parseInt runs before any connection is tried, so a non-numeric port escapes
			// as NumberFormatException instead of the initialization exception.
			petalsJMXClient = new PetalsJMXClient(host, Integer.parseInt(port), user, pwd);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientInitializationException("Can't connect to PEtALS at " + host + ":" + port, e);
		}
		adminService = new AdminService(petalsJMXClient);
		monitoringService = new MonitoringService(petalsJMXClient);
		transportMonitoringService = new TransportMonitoringService(petalsJMXClient);
		installService = new InstallService(petalsJMXClient);
	}

	/**
	 * Counts one more connection failure.
	 * 
	 * @return false once MAX_CONNECTION_FAILURES are counted
	 */
	public boolean checkConnectionFailedCount() {
		connectionFailedCount++;
		// With the limit of 3, the first and second calls return true, and the third and every
		// later call return false.
		return connectionFailedCount < MAX_CONNECTION_FAILURES;
	}

	public void addServerProperty(String key, String value) {
		serverProperties.put(key, value);
	}

	public String getServerProperty(String key) {
		return serverProperties.get(key);
	}

	public Map<String, String> getServerProperties() {
		return serverProperties;
	}

	public AdminService getAdminService() {
		return adminService;
	}

	public MonitoringService getMonitoringService() {
		return monitoringService;
	}

	public TransportMonitoringService getTransportMonitoringService() {
		return transportMonitoringService;
	}

	public InstallService getInstallService() {
		return installService;
	}
}
