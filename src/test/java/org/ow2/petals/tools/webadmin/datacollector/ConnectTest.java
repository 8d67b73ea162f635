package org.ow2.petals.tools.webadmin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;

public class ConnectTest extends StandInDomainTest {

	@Test
	public void connectsToEveryContainerOfTheDomain() throws Exception {
		long before = System.currentTimeMillis();
		connect();

		List<Map<String, String>> all = server.getAllServersProperties();
		assertEquals(2, all.size());
		// Container 1 sits ten ports above container 0, and each of its other ports is one above
		// the last; for a port0 of 7700, that gives JNDI 7710 and 7711 to 7715.
		int port1 = Integer.parseInt(port0) + 10;
		// Flat key, value pairs that the loop below turns into a map; the domain entries
		// domainName, domainMode, multicastIp and multicastPort sit in each container's map.
		String[] entries = { "containerName", name1, "subdomainName", "subdomain-1", "state", "Started", "host",
				"localhost", "jmxJNDIPort", "" + port1, "networkBindPort", "" + (port1 + 1), "dreamTCPPort",
				"" + (port1 + 2), "joramDomainPort", "" + (port1 + 3), "jmxRMIPort", "" + (port1 + 4), "joramTCPPort",
				"" + (port1 + 5), "domainName", "test-domain", "domainMode", "static", "multicastIp", "230.0.0.7",
				"multicastPort", "7807" };
		Map<String, String> expected = new HashMap<String, String>();
		for (int i = 0; i < entries.length; i += 2) {
			expected.put(entries[i], entries[i + 1]);
		}
		assertEquals(expected, server.getCollectorClient(name1).getServerProperties());
		assertTrue(all.contains(expected));
		assertEquals(name0, server.getCollectorClient(name0).getServerProperty("containerName"));
		// The default client may be either container, so only membership is checked.
		assertTrue(Arrays.asList(name0, name1).contains(server.getDefaultCollectorClient().getServerProperty("containerName")));

		assertEquals("localhost", server.getHost());
		assertEquals(port0, server.getPort());
		assertEquals("petals", server.getUser());
		assertTrue(server.getStartTime() >= before && server.getStartTime() <= System.currentTimeMillis());
	}

	@Test
	public void refusesWhatTheCodeChecks() throws Exception {
		connect();
		try {
			server.getCollectorClient("no-such");
			fail();
		} catch (DataCollectorClientDoesNotExistException e) {
			assertEquals("Can't find no-such JMX client", e.getMessage());
		}
		try {
			new CollectorServer("localhost", "not-a-port", "petals", "secret");
			fail();
		} catch (DataCollectorServerException e) {
			// The non-numeric port fails before any connection is tried, which the server reports
			// with its own message instead of the client's connection message.
			assertEquals("Can't init JMX connection", e.getMessage());
		}
		// An unreachable port and a wrong password both surface as the client's connection message
		// naming the port given.
		String[][] logins = { { "1", "secret" }, { port0, "wrong" } };
		for (String[] login : logins) {
			try {
				new CollectorServer("localhost", login[0], "petals", login[1]);
				fail();
			} catch (DataCollectorServerException e) {
				assertTrue(e.getMessage().contains("Can't connect to PEtALS at localhost:" + login[0]));
			}
		}
	}

	@Test
	public void listensAtSetupWhenMonitoringIsAlreadyOn() throws Exception {
		connect().getCollectorClient(name1).getMonitoringService().activateMonitoring(false);
		server.stopQueuesListening();

		connect();
		String exchangeId = container1.route("petals-bc-soap", "HelloService", "<hello/>");

		List<Map<String, Object>> stored = server.getCollectorClient(name1).getMonitoringService()
				.getMessageExchange(exchangeId);
		// One stored snapshot shows that only the second collector listens: it found monitoring on
		// at connect, whereas the first connected while monitoring was off.
		assertEquals(1, stored.size());
		assertEquals(name1, stored.get(0).get("server"));
	}
}
