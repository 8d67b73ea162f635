/*
 * Stand-in for an ESB container, which cannot be had here: it runs inside this JVM and opens no
 * socket. While it is started, a PetalsJMXClient built with its host, port, user and password
 * reaches it.
 */
package org.ow2.petals.tools.jmx.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInContainer {

	/** The started containers, by host:port. */
	private static final Map<String, StandInContainer> RUNNING = new ConcurrentHashMap<String, StandInContainer>();

	final StandInDomain domain;
	final String name;
	private final String subdomain;
	private final String host;
	private final int port;
	final String user;
	final String password;

	volatile boolean running;

	/** How many times it was started. */
	volatile int starts;

	final Map<String, Integer> queues = new ConcurrentHashMap<String, Integer>();
	final PetalsDeploymentServiceClient deployment = new PetalsDeploymentServiceClient();
	final PetalsInstallationServiceClient installation = new PetalsInstallationServiceClient();
	final PetalsMonitoringServiceClient monitoring = new PetalsMonitoringServiceClient();

	public StandInContainer(StandInDomain domain, String name, String subdomain, String host, int port, String user,
			String password) {
		this.domain = domain;
		this.name = name;
		this.subdomain = subdomain;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		domain.containers.add(this);
	}

	static StandInContainer running(String address) {
		return RUNNING.get(address);
	}

	public synchronized void start() {
		starts++;
		running = true;
		RUNNING.put(host + ":" + port, this);
	}

	/**
	 * Its clients lose their connection, and with it their listeners.
	 */
	public synchronized void stop() {
		running = false;
		RUNNING.remove(host + ":" + port, this);
		monitoring.listeners.clear();
	}

	/**
	 * Routes one message exchange through the component's endpoint.
	 * 
	 * @return the exchange id
	 */
	public String route(String component, String endpoint, String content) {
		return monitoring.route(name, component, endpoint, content);
	}

	public void setQueueSize(String component, int waitingMessages) {
		queues.put(component, waitingMessages);
	}

	public void deployAndStart(String serviceAssembly, String componentName) {
		deployment.deployAndStart(serviceAssembly, componentName);
	}

	Map<String, String> configuration() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("containerName", name);
		result.put("subdomainName", subdomain);
		result.put("state", running ? "Started" : "Stopped");
		result.put("host", host);
		result.put("jmxJNDIPort", String.valueOf(port));
		// It opens no socket: its other ports are numbered after the JMX one.
		String[] otherPorts = { "networkBindPort", "dreamTCPPort", "joramDomainPort", "jmxRMIPort", "joramTCPPort" };
		for (int i = 0; i < otherPorts.length; i++) {
			result.put(otherPorts[i], String.valueOf(port + i + 1));
		}
		result.put("user", user);
		result.put("password", password);
		return result;
	}
}
