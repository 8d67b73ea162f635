import org.ow2.petals.tools.jmx.api.StandInContainer;
import org.ow2.petals.tools.jmx.api.StandInDomain;
import org.ow2.petals.tools.webadmin.datacollector.client.service.MonitoringService;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;

/**
 * Collects the exchanges of a stand-in domain of two containers (stubs/) into HSQLDB.
 */
public class CollectorExample {

	public static void main(String[] args) throws Exception {
		CollectorServer.startHSQLServer(9137);

		StandInDomain domain = new StandInDomain("example-domain", "static", "230.0.0.1", 7800);
		StandInContainer container0 = new StandInContainer(domain, "container-0", "subdomain-0", "localhost", 7700,
				"petals", "secret");
		container0.start();
		new StandInContainer(domain, "container-1", "subdomain-0", "localhost", 7710, "petals", "secret").start();

		// Port 7700 is the JMX port given to container-0 above; container-1 is reached from the
		// domain configuration that this container reports.
		CollectorServer server = new CollectorServer("localhost", "7700", "petals", "secret");
		System.out.println("Servers: " + server.getAllServersProperties());

		MonitoringService monitoring = server.getCollectorClient("container-0").getMonitoringService();
		// Start from an empty table: the database keeps the exchanges of earlier runs.
		monitoring.deleteOlderMessageExchangesSnaphots(System.currentTimeMillis());
		// With true, message contents are also shown, so the stored snapshots keep the routed
		// payloads; with false, their content would be null.
		monitoring.activateMonitoring(true);
		monitoring.startListening();
		container0.route("petals-bc-soap", "HelloService", "<hello>world</hello>");
		container0.route("petals-bc-soap", "HelloService", "<hello>again</hello>");
		container0.route("petals-se-rmi", "EchoService", "<echo/>");

		System.out.println("Exchanges: " + monitoring.getAllMessageExchanges());
		System.out.println("Snapshots: " + monitoring.getMessagesExchangesSnapshotCount() + ", exchanges: "
				+ monitoring.getMessagesExchangesCount());

		server.stopMessagesListening();
		server.stopQueuesListening();
		CollectorServer.stopHSQLServer();
	}
}
