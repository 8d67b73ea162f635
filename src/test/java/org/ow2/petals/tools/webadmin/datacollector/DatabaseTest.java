/*
 * Tests the database side of the collector. It covers stopping and restarting the HSQLDB server,
 * switching monitoring and content display, and storing each exchange once while listening but
 * none after either way of stopping. It also covers the queries by server, component and endpoint,
 * the snapshot and exchange counts, and deleting snapshots older than a cutoff. The queries read
 * the whole table, so rows from both containers and from every collector listening count.
 */
package org.ow2.petals.tools.webadmin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.ow2.petals.tools.webadmin.datacollector.client.service.MonitoringService;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;

public class DatabaseTest extends StandInDomainTest {

	@Test
	public void hsqldbStopsAndStartsAgain() throws Exception {
		connect().checkHSQLDBServerIsRunning();
		assertTrue(server.getHSQLDBPath().endsWith(CollectorServer.dbDirectory + "/" + CollectorServer.dbName));
		assertEquals(HSQLDB_PORT, server.getHSQLDBPort());
		assertTrue(server.getHSQLDBServerVersion().contains("1.8"));

		// Stopping is static; the finally block restarts on the same port so the database is back
		// for the last check and later tests.
		CollectorServer.stopHSQLServer();
		try {
			server.checkHSQLDBServerIsRunning();
			fail();
		} catch (DataCollectorServerException e) {
			assertEquals("Can't open connection to HSQLDB Server", e.getMessage());
		} finally {
			CollectorServer.startHSQLServer(HSQLDB_PORT);
		}
		server.checkHSQLDBServerIsRunning();
	}

	@Test
	public void monitoringSwitches() throws Exception {
		MonitoringService monitoring = connect().getCollectorClient(name0).getMonitoringService();
		assertFalse(monitoring.isMonitoring());
		monitoring.activateMonitoring(true);
		// The flag of activateMonitoring chooses whether content is shown; monitoring is on either
		// way, and only deactivateMonitoring turns it off.
		assertTrue(monitoring.isMonitoring() && monitoring.isMessageContentShown());
		monitoring.activateMonitoring(false);
		assertTrue(monitoring.isMonitoring() && !monitoring.isMessageContentShown());
		monitoring.deactivateMonitoring();
		assertFalse(monitoring.isMonitoring());
	}

	@Test
	public void storesEachExchangeOnceWhileListening() throws Exception {
		MonitoringService monitoring = connect().getCollectorClient(name0).getMonitoringService();
		monitoring.activateMonitoring(false);
		monitoring.startListening();
		// A second startListening adds no second storage: each exchange below is still stored
		// exactly once.
		monitoring.startListening();
		// Routed with content hidden, so its snapshot has a null content; turning content on next
		// takes effect without restarting listening.
		String hidden = container0.route("petals-bc-soap", "HelloService", "<hidden/>");
		monitoring.activateMonitoring(true);
		String shown = container0.route("petals-bc-soap", "HelloService", "<shown/>");

		List<Map<String, Object>> stored = monitoring.getMessageExchange(hidden);
		assertEquals(1, stored.size());
		assertNull(stored.get(0).get("content"));
		stored = monitoring.getMessageExchange(shown);
		assertEquals(1, stored.size());
		assertEquals("<shown/>", stored.get(0).get("content"));

		monitoring.stopListening();
		// Both the service's stopListening and the server's stopMessagesListening stop storage,
		// the latter even after listening was started again.
		assertTrue(monitoring.getMessageExchange(container0.route("c", "e", "<after-stop/>")).isEmpty());
		monitoring.startListening();
		server.stopMessagesListening();
		assertTrue(monitoring.getMessageExchange(container0.route("c", "e", "<after-stop/>")).isEmpty());
	}

	@Test
	public void readsCountsAndDeletesStoredExchanges() throws Exception {
		MonitoringService monitoring = connect().getCollectorClient(name0).getMonitoringService();
		// Long.MAX_VALUE as the cutoff deletes every stored snapshot, including those left by
		// earlier tests.
		monitoring.deleteOlderMessageExchangesSnaphots(Long.MAX_VALUE);
		monitoring.activateMonitoring(false);
		monitoring.startListening();
		server.getCollectorClient(name1).getMonitoringService().activateMonitoring(false);
		server.getCollectorClient(name1).getMonitoringService().startListening();
		String first = container0.route("comp-a", "ep-1", null);
		// The 5 ms sleeps on each side place firstDone after the first exchange's time and before
		// the later ones, so the delete below removes only the first.
		Thread.sleep(5);
		long firstDone = System.currentTimeMillis();
		Thread.sleep(5);
		container0.route("comp-a", "ep-2", null);
		container0.route("comp-b", "ep-1", null);
		container1.route("comp-a", "ep-1", null);

		// Three exchanges from container 0 plus one from container 1 give 4, although this is
		// container 0's service.
		assertEquals(4, monitoring.getAllMessageExchanges().size());
		assertEquals(4, monitoring.getAllMessageExchangesSnapshots().size());
		assertEquals(3, monitoring.getAllMessageExchangesSnapshotsByServer(name0).size());
		assertEquals(2, monitoring.getAllMessageExchangesSnapshotsByServerAndComponent(name0, "comp-a").size());
		List<Map<String, Object>> one = monitoring.getAllMessageExchangesSnapshotsByServerAndComponentAndEndpoint(
				name0, "comp-a", "ep-1");
		assertEquals(1, one.size());
		assertEquals(first, one.get(0).get("petalsId"));
		assertEquals(one, monitoring.getMessageExchange(first));

		// A second collector listening to the same container stores each exchange once more.
		server.stopQueuesListening();
		connect().getCollectorClient(name1).getMonitoringService().startListening();
		container1.route("comp-a", "ep-1", null);
		// The last exchange was stored by both collectors: 6 rows, but 5 distinct exchange ids.
		assertEquals(6, monitoring.getMessagesExchangesSnapshotCount());
		assertEquals(5, monitoring.getMessagesExchangesCount());

		monitoring.deleteOlderMessageExchangesSnaphots(firstDone);
		List<String> left = new ArrayList<String>();
		for (Map<String, Object> exchange : monitoring.getAllMessageExchanges()) {
			left.add((String) exchange.get("petalsId"));
		}
		// Deleting the first leaves 5 of 6 snapshots; getAllMessageExchanges lists one entry per
		// snapshot, so the duplicated exchange appears twice.
		assertEquals(5, left.size());
		assertFalse(left.contains(first));
	}
}
