package org.ow2.petals.tools.webadmin.datacollector.util;

import java.util.Map;

import org.hibernate.Session;
import org.ow2.petals.tools.webadmin.datacollector.bo.queue.QueueSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.client.service.TransportMonitoringService;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.dao.GenericDAO;

/**
 * Stores the state of a container's transport queues.
 */
public class Queuesmanager {

	/**
	 * Stores one QueueSnapshot per queue of the container, all with the same time.
	 * 
	 * @param server : container name
	 * @param tms : the container's transport monitoring service
	 */
	public void collectQueues(String server, TransportMonitoringService tms)
			throws DataCollectorClientException, DAOException {
		Map<String, Integer> queues = tms.getQueuesSizes();
		long time = System.currentTimeMillis();
		Session session = HibernateHelper.getSession();
		try {
			for (Map.Entry<String, Integer> queue : queues.entrySet()) {
				GenericDAO.save(session, new QueueSnapshot(server, queue.getKey(), queue.getValue(), time));
			}
		} finally {
			session.close();
		}
	}
}
