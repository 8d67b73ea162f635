package org.ow2.petals.tools.webadmin.datacollector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.ow2.petals.tools.jmx.api.StandInContainer;
import org.ow2.petals.tools.jmx.api.StandInDomain;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;

/**
 * Starts HSQLDB once and, for each test, a stand-in domain of two containers with names and ports
 * of their own.
 */
public abstract class StandInDomainTest {

	protected static final int HSQLDB_PORT = 9138;

	/**
	 * Shared by all tests in the JVM and advanced by 20 per test: the first test gets ports 17000
	 * and 17010, the next 17020 and 17030, so container names and ports differ from one test to
	 * the next.
	 */
	private static int nextPort = 17000;

	protected StandInContainer container0;
	protected StandInContainer container1;
	protected String name0;
	protected String name1;
	protected String port0;
	protected CollectorServer server;

	@BeforeClass
	public static void startDatabase() throws Exception {
		CollectorServer.startHSQLServer(HSQLDB_PORT);
	}

	@Before
	public void startDomain() {
		int port = nextPort;
		nextPort += 20;
		port0 = String.valueOf(port);
		name0 = "container-" + port;
		name1 = "container-" + (port + 10);
		StandInDomain domain = new StandInDomain("test-domain", "static", "230.0.0.7", 7807);
		container0 = new StandInContainer(domain, name0, "subdomain-0", "localhost", port, "petals", "secret");
		container1 = new StandInContainer(domain, name1, "subdomain-1", "localhost", port + 10, "petals", "secret");
		container0.start();
		container1.start();
	}

	@After
	public void stopDomain() {
		// Null when the test never called connect().
		if (server != null) {
			server.stopQueuesListening();
			server.stopMessagesListening();
		}
		container0.stop();
		container1.stop();
	}

	protected CollectorServer connect() throws Exception {
		server = new CollectorServer("localhost", port0, "petals", "secret");
		return server;
	}
}
