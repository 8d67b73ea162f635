/*
 * Tests the install service of container 0. It checks that uninstalling a component first
 * undeploys only the service assemblies on that component and leaves the others started. It also
 * checks that a component path that is not a URL is refused, that a second uninstall of a
 * component or shared library fails, and that shared libraries are listed after install and gone
 * after uninstall. Archives are built on the fly in a temporary folder, and a separate JMX client
 * reads the container's state.
 */
package org.ow2.petals.tools.webadmin.datacollector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.petals.tools.jmx.api.PetalsDeploymentServiceClient;
import org.ow2.petals.tools.jmx.api.PetalsInstallerComponentClient;
import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.client.service.InstallService;

public class InstallTest extends StandInDomainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * @return the URL of a new archive whose META-INF/jbi.xml names a component or shared library
	 */
	private String archive(String kind, String name) throws Exception {
		File file = folder.newFile(name + ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("META-INF/jbi.xml"));
			// For component and comp-a, this writes <jbi
			// version="1.0"><component><identification><name>comp-a</name></identification></component></jbi>.
			zip.write(("<jbi version=\"1.0\"><" + kind + "><identification><name>" + name
					+ "</name></identification></" + kind + "></jbi>").getBytes("UTF-8"));
		}
		// Returned as a file: URL string, which installComponent takes; a bare path is refused
		// below.
		return file.toURI().toURL().toString();
	}

	private InstallService installService() throws Exception {
		return connect().getCollectorClient(name0).getInstallService();
	}

	@Test
	public void uninstallsComponentAfterUndeployingItsAssemblies() throws Exception {
		InstallService installService = installService();
		installService.installComponent(archive("component", "comp-a"));
		installService.installComponent(archive("component", "comp-b"));
		container0.deployAndStart("sa-1", "comp-a");
		container0.deployAndStart("sa-2", "comp-a");
		container0.deployAndStart("sa-3", "comp-b");
		// A separate JMX client reads the container's state apart from the service under test.
		PetalsJMXClient petals = new PetalsJMXClient("localhost", Integer.parseInt(port0), "petals", "secret");
		// Taken before uninstalling, so the same installer client can report afterwards that
		// comp-a is gone.
		PetalsInstallerComponentClient componentA = petals.getInstallerComponentClient("comp-a");
		assertTrue(componentA.isInstalled());

		// Only sa-1 and sa-2 target comp-a; sa-3 on comp-b must stay deployed and Started.
		installService.uninstallComponent("comp-a");

		PetalsDeploymentServiceClient deployment = petals.getDeploymentServiceClient();
		assertEquals(0, deployment.getDeployedServiceAssembliesForComponent("comp-a").length);
		assertArrayEquals(new String[] { "sa-3" }, deployment.getDeployedServiceAssembliesForComponent("comp-b"));
		assertEquals("Started", deployment.getState("sa-3"));
		assertFalse(componentA.isInstalled());
		assertTrue(petals.getInstallerComponentClient("comp-b").isInstalled());
	}

	@Test
	public void refusesWhatTheCodeChecks() throws Exception {
		InstallService installService = installService();
		try {
			// A plain path is not a URL, so the MalformedURLException comes back as cause.
			installService.installComponent("/tmp/comp.zip");
			fail();
		} catch (DataCollectorClientException e) {
			assertTrue(e.getCause() instanceof MalformedURLException);
		}
		installService.installComponent(archive("component", "comp-a"));
		installService.uninstallComponent("comp-a");
		try {
			// Once comp-a is uninstalled, no installer is left to find for it.
			installService.uninstallComponent("comp-a");
			fail();
		} catch (DataCollectorClientException e) {
			assertEquals("Unable to find installer for the component comp-a", e.getMessage());
		}
	}

	@Test
	public void installsListsAndUninstallsSharedLibraries() throws Exception {
		InstallService installService = installService();
		// Shared libraries take a URL object, unlike installComponent's string.
		installService.installSharedLibrary(new URL(archive("shared-library", "lib-x")));
		assertArrayEquals(new String[] { "lib-x" }, installService.retrieveInstalledSharedLibraries());
		installService.uninstallSharedLibrary("lib-x");
		assertEquals(0, installService.retrieveInstalledSharedLibraries().length);
		try {
			installService.uninstallSharedLibrary("lib-x");
			fail();
		} catch (DataCollectorClientException e) {
			assertTrue(e.getMessage().contains("Shared library lib-x is not installed"));
		}
	}
}
