package org.ow2.petals.tools.webadmin.datacollector.client.service;

import java.util.Map;
import java.util.Set;

import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * This class handles interaction with the PEtALS JMX client for the domain configuration
 */
public class AdminService extends CollectorService {

	public AdminService(PetalsJMXClient petalsJMXClient) {
		super(petalsJMXClient);
	}

	/**
	 * @return one map per container of the domain, and one holding domainName
	 * @throws DataCollectorClientException
	 */
	public Set<Map<String, String>> getAllPetalsServersConfiguration() throws DataCollectorClientException {
		try {
			return getPetalsJMXClient().retrieveDomainConfiguration();
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException("Can't read the PEtALS domain configuration", e);
		}
	}

	/**
	 * @return the value of one entry of a configuration map
	 */
	public String getContainerProperty(Map<String, String> configuration, String key) {
		return configuration.get(key);
	}
}
