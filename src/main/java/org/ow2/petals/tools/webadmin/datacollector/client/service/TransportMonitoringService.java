package org.ow2.petals.tools.webadmin.datacollector.client.service;

import java.util.Map;

import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * This class handles interaction with the PEtALS JMX client for the transport queues
 */
public class TransportMonitoringService extends CollectorService {

	public TransportMonitoringService(PetalsJMXClient petalsJMXClient) {
		super(petalsJMXClient);
	}

	/**
	 * @return the number of messages waiting in each component's queue
	 * @throws DataCollectorClientException caused by a ConnectionErrorException when the
	 *             container is lost
	 */
	public Map<String, Integer> getQueuesSizes() throws DataCollectorClientException {
		try {
			return getPetalsJMXClient().retrieveQueuesSizes();
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException("Can't read the transport queues", e);
		}
	}
}
