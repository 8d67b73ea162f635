/*
 * Stand-in for the ESB JMX client API, which cannot be had here: instead of a remote container it
 * reaches a StandInContainer running in this JVM.
 */
package org.ow2.petals.tools.jmx.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.InstallationServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.InstallerComponentDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.MonitoringDoesNotExistException;

public class PetalsJMXClient {

	private final StandInContainer container;

	/**
	 * The container's start count when this client connected: once it stops, even if it starts
	 * again, this connection is lost.
	 */
	private final int connection;

	public PetalsJMXClient(String host, int port, String user, String password) throws ConnectionErrorException {
		container = StandInContainer.running(host + ":" + port);
		if (container == null || !container.user.equals(user) || !container.password.equals(password)) {
			throw new ConnectionErrorException("Can't connect to a PEtALS container at " + host + ":" + port);
		}
		connection = container.starts;
	}

	private StandInContainer container() throws ConnectionErrorException {
		if (!container.running || container.starts != connection) {
			throw new ConnectionErrorException("Connection to the PEtALS container " + container.name + " lost");
		}
		return container;
	}

	public PetalsDeploymentServiceClient getDeploymentServiceClient()
			throws DeploymentServiceDoesNotExistException, ConnectionErrorException {
		return container().deployment;
	}

	public PetalsInstallationServiceClient getInstallationServiceClient()
			throws InstallationServiceDoesNotExistException, ConnectionErrorException {
		return container().installation;
	}

	public PetalsInstallerComponentClient getInstallerComponentClient(String componentName)
			throws InstallerComponentDoesNotExistException, ConnectionErrorException {
		PetalsInstallerComponentClient installer = container().installation.installers.get(componentName);
		if (installer == null) {
			throw new InstallerComponentDoesNotExistException("No installer loaded for " + componentName);
		}
		return installer;
	}

	public PetalsMonitoringServiceClient getMonitoringServiceClient()
			throws MonitoringDoesNotExistException, ConnectionErrorException {
		return container().monitoring;
	}

	/**
	 * @return one map per container of the domain, and one with the domain's own settings
	 */
	public Set<Map<String, String>> retrieveDomainConfiguration() throws ConnectionErrorException {
		return container().domain.configuration();
	}

	/**
	 * @return the number of messages waiting in each component's transport queue
	 */
	public Map<String, Integer> retrieveQueuesSizes() throws ConnectionErrorException {
		return new HashMap<String, Integer>(container().queues);
	}
}
