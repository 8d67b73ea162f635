/*
 * Base class of the container services: it holds one PetalsJMXClient for its subclasses, and
 * getPetalsJMXClient throws a DataCollectorClientException instead of returning a null client.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.service;

import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * Base of the services, which all work through one container's PEtALS JMX client.
 */
public abstract class CollectorService {

	private final PetalsJMXClient petalsJMXClient;

	public CollectorService(PetalsJMXClient petalsJMXClient) {
		this.petalsJMXClient = petalsJMXClient;
	}

	protected PetalsJMXClient getPetalsJMXClient() throws DataCollectorClientException {
		if (petalsJMXClient == null) {
			throw new DataCollectorClientException("No PEtALS JMX client");
		}
		return petalsJMXClient;
	}
}
