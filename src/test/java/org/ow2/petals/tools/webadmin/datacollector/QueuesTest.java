/*
 * Tests the periodic queue collection. It checks that the queue sizes of every container are
 * stored at the set interval, and that a longer interval or a stop takes effect. It also checks
 * that the server drops stopped containers and reconnects to them once they run again.
 * storedQueues counts the stored QueueSnapshot rows matching a container, a queue and a size.
 */
package org.ow2.petals.tools.webadmin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.hibernate.Session;
import org.junit.Test;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;

public class QueuesTest extends StandInDomainTest {

	private long storedQueues(String server, String queue, int waitingMessages) {
		Session session = HibernateHelper.getSession();
		try {
			// A count query returns a Long, whatever the match count, zero included.
			return (Long) session.createQuery("select count(*) from QueueSnapshot q where q.server = :server"
					+ " and q.queue = :queue and q.waitingMessages = :waiting").setString("server", server)
					.setString("queue", queue).setInteger("waiting", waitingMessages).uniqueResult();
		} finally {
			session.close();
		}
	}

	@Test
	public void collectsTheQueuesOfEveryContainerAtItsPace() throws Exception {
		container0.setQueueSize("comp-a", 3);
		container0.setQueueSize("comp-b", 0);
		container1.setQueueSize("comp-a", 7);
		connect().setQueuesCollectingInterval(100);
		server.startQueuesListening();
		// At 100 ms, 700 ms leaves room for at least 4 collections per queue.
		Thread.sleep(700);
		assertTrue(storedQueues(name0, "comp-a", 3) >= 4);
		assertTrue(storedQueues(name0, "comp-b", 0) >= 4);
		assertTrue(storedQueues(name1, "comp-a", 7) >= 4);

		server.setQueuesCollectingInterval(60000);
		// The 300 ms lets a collection already scheduled finish; after that, a 60 s interval must
		// add none within 500 ms.
		Thread.sleep(300);
		long collected = storedQueues(name1, "comp-a", 7);
		Thread.sleep(500);
		assertEquals(collected, storedQueues(name1, "comp-a", 7));

		server.setQueuesCollectingInterval(100);
		server.startQueuesListening();
		// Stopping right after starting must cancel even the fresh schedule.
		server.stopQueuesListening();
		Thread.sleep(200);
		collected = storedQueues(name1, "comp-a", 7);
		Thread.sleep(500);
		assertEquals(collected, storedQueues(name1, "comp-a", 7));
	}

	/**
	 * getCollectorClient throws once the server has dropped that container, which is how a lost
	 * container is seen here.
	 */
	private boolean connected(String name) throws Exception {
		try {
			server.getCollectorClient(name);
			return true;
		} catch (DataCollectorServerException e) {
			return false;
		}
	}

	@Test
	public void reconnectsWhenTheContainersRunAgain() throws Exception {
		container0.setQueueSize("comp-a", 5);
		connect().setQueuesCollectingInterval(50);
		server.setReconnectionInterval(100);
		server.startQueuesListening();
		container0.stop();
		container1.stop();
		// Polls up to 100 times 50 ms, that is 5 s, for both containers to be dropped.
		for (int i = 0; i < 100 && (connected(name0) || connected(name1)); i++) {
			Thread.sleep(50);
		}
		assertFalse(connected(name0) || connected(name1));

		// Several reconnection tries fail before the containers are back.
		Thread.sleep(500);
		container0.start();
		container1.start();
		for (int i = 0; i < 100 && !(connected(name0) && connected(name1)); i++) {
			Thread.sleep(50);
		}
		assertEquals(2, server.getAllServersProperties().size());
		long collected = storedQueues(name0, "comp-a", 5);
		Thread.sleep(300);
		// Collection for container 0 has resumed after reconnection.
		assertTrue(storedQueues(name0, "comp-a", 5) > collected);
	}
}
