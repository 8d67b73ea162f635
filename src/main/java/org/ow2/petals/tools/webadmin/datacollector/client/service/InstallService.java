/*
 * Wraps the PEtALS JMX client to install and uninstall JBI components and shared libraries. Each
 * checked exception from the JMX client is rethrown as a DataCollectorClientException, so callers
 * handle one error type. To install a component, an installer is loaded from a URL and then run.
 * To uninstall, the component must be installed; each service assembly deployed on it is driven to
 * the Shutdown state and undeployed, then the component is uninstalled and its installer unloaded.
 * Shared-library calls go straight to the installation service client taken from the inherited JMX
 * client.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.service;

import java.net.MalformedURLException;
import java.net.URL;

import org.ow2.petals.tools.jmx.api.PetalsDeploymentServiceClient;
import org.ow2.petals.tools.jmx.api.PetalsInstallationServiceClient;
import org.ow2.petals.tools.jmx.api.PetalsInstallerComponentClient;
import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.jmx.api.exception.AttributeErrorException;
import org.ow2.petals.tools.jmx.api.exception.ComponentErrorException;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.DeploymentServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.InstallationServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.InstallationServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.InstallerComponentDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * This class handles interaction with the PEtALS JMX client for component
 * installation
 *
 */
public class InstallService extends CollectorService {

	/**
	 * The JMX client is handed to CollectorService, and the other methods fetch it from there
	 * through getPetalsJMXClient().
	 */
	public InstallService(PetalsJMXClient petalsJMXClient) {
		super(petalsJMXClient);
	}

	/**
	 * If there's at least one deployed service assembly for this component,
	 * they are all undeployed
	 *
	 * @param componentName
	 * @throws DataCollectorClientException
	 */
	private void checkAndUndeployServiceAssemblies(String componentName) throws DataCollectorClientException {
		// Assemblies are handled one at a time, so a failure on one stops the loop and leaves the
		// later ones still deployed.
		try {

			PetalsDeploymentServiceClient pdsc = getPetalsJMXClient().getDeploymentServiceClient();
			String[] serviceAssemblies = pdsc.getDeployedServiceAssembliesForComponent(componentName);
			// When the component has no deployed assemblies the array is empty, the loop does not
			// run, and nothing is undeployed.
			for (int i = 0; i < serviceAssemblies.length; i++) {
				// shutdownDeployedSA throws unless the assembly ends in the Shutdown state, so
				// undeploy on the next line is only reached for assemblies that were shut down.
				shutdownDeployedSA(serviceAssemblies[i], pdsc);
				pdsc.undeploy(serviceAssemblies[i]);
			}
		} catch (DeploymentServiceErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (DeploymentServiceDoesNotExistException e) {
			// Only the missing-service case gets its own message; the other cases wrap the cause
			// without adding text.
			throw new DataCollectorClientException("Unable to find the deployment service ", e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException(e);
		}
	}

	/**
	 * Installs the component at the given URL
	 *
	 * @param filePath
	 * @throws DataCollectorClientException
	 */
	public void installComponent(String filePath) throws DataCollectorClientException {
		try {
			// filePath must be a full URL string such as "file:/tmp/component.zip". A bare path
			// like "/tmp/component.zip" has no protocol, so it raises MalformedURLException, which
			// is rethrown below.
			URL fileURL = new URL(filePath);

			// load the new installer
			PetalsInstallerComponentClient picc = getPetalsJMXClient().getInstallationServiceClient()
					.loadNewInstaller(fileURL);
			// Loading the installer only prepares it; the component is installed by this install()
			// call.
			picc.install();

		} catch (MalformedURLException e) {
			throw new DataCollectorClientException(e);
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (InstallationServiceDoesNotExistException e) {
			throw new DataCollectorClientException("Unable to find Installation service", e);
		} catch (InstallationServiceErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		}
	}

	/**
	 * Shutdowns the given service assembly
	 *
	 * @param serviceAssemblyName
	 * @param pdsc
	 * @throws DataCollectorClientException
	 */
	private void shutdownDeployedSA(String serviceAssemblyName, PetalsDeploymentServiceClient pdsc)
			throws DataCollectorClientException {
		try {
			// Steps through the lifecycle one transition at a time: Started goes to Stopped, then
			// Stopped goes to Shutdown. An assembly that is already Stopped skips the first step,
			// and one already in Shutdown skips both. The state is read again before each check
			// instead of being assumed from the previous action.
			if ("Started".equals(pdsc.getState(serviceAssemblyName))) {
				pdsc.stop(serviceAssemblyName);
			}

			if ("Stopped".equals(pdsc.getState(serviceAssemblyName))) {
				pdsc.shutdown(serviceAssemblyName);
			}

			// Any state other than Shutdown after the two steps ends in an exception. For example,
			// a stop that leaves the assembly Started would do this. The state is fetched once
			// more for the message.
			if (!"Shutdown".equals(pdsc.getState(serviceAssemblyName))) {
				throw new DataCollectorClientException("Can't shutdown the service assembly " + serviceAssemblyName
						+ " it stays in the following state: " + pdsc.getState(serviceAssemblyName));
			}
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException(e);
		}
	}

	/**
	 * Uninstalls the given component
	 *
	 * @param componentName
	 * @throws DataCollectorClientException
	 */
	public void uninstallComponent(String componentName) throws DataCollectorClientException {
		try {
			PetalsInstallationServiceClient pisc = getPetalsJMXClient().getInstallationServiceClient();
			// The installer client is looked up by component name. A name with no installer raises
			// InstallerComponentDoesNotExistException, which is reported with the name but without
			// the original cause.
			PetalsInstallerComponentClient picc = getPetalsJMXClient().getInstallerComponentClient(componentName);
			if (picc.isInstalled()) {

				// Assemblies deployed on the component are shut down and undeployed before the
				// component is uninstalled, and the installer is unloaded last. If any step
				// throws, the later steps do not run.
				checkAndUndeployServiceAssemblies(componentName);
				picc.uninstall();
				pisc.unloadInstaller(componentName);
			} else {
				// A component that is not installed is treated as an error, not skipped silently.
				throw new DataCollectorClientException("Component is not installed" + componentName);
			}
		} catch (InstallerComponentDoesNotExistException e1) {
			throw new DataCollectorClientException("Unable to find installer for the component " + componentName);
		} catch (ComponentErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (AttributeErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (InstallationServiceDoesNotExistException e) {
			throw new DataCollectorClientException(e);
		} catch (InstallationServiceErrorException e) {
			throw new DataCollectorClientException(e);
		}
	}

	/**
	 * Retrieves the installed shared libraries
	 *
	 * @return the list of installed shared libraries
	 * @throws DataCollectorClientException
	 */
	public String[] retrieveInstalledSharedLibraries() throws DataCollectorClientException {
		try {
			// The array from the installation service client is returned as it comes, without
			// filtering.
			return getPetalsJMXClient().getInstallationServiceClient().retrieveInstalledSharedLibraries();
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (InstallationServiceDoesNotExistException e) {
			throw new DataCollectorClientException("Unable to find installation service", e);
		} catch (InstallationServiceErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (DataCollectorClientException e) {
			throw new DataCollectorClientException(e);
		}
	}

	/**
	 * Install the given shared library
	 *
	 * @param sharedLibraryURL
	 *            the shared library URL
	 * @throws DataCollectorClientException
	 */
	public void installSharedLibrary(URL sharedLibraryURL) throws DataCollectorClientException {
		try {
			// The URL is forwarded as given; it is not checked here.
			getPetalsJMXClient().getInstallationServiceClient().installSharedLibrary(sharedLibraryURL);
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (InstallationServiceDoesNotExistException e) {
			throw new DataCollectorClientException("Unable to find installation service", e);
		} catch (InstallationServiceErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (DataCollectorClientException e) {
			throw new DataCollectorClientException(e);
		}
	}

	/**
	 * Uninstall the given shared library
	 *
	 * @param sharedLibraryName
	 *            the shared library name
	 * @throws DataCollectorClientException
	 *             error while uninstalling the given shared library
	 */
	public void uninstallSharedLibrary(String sharedLibraryName) throws DataCollectorClientException {
		try {
			// The name is forwarded as given, and any failure from the installation service
			// surfaces through the catch blocks below.
			getPetalsJMXClient().getInstallationServiceClient().uninstallSharedLibrary(sharedLibraryName);
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (InstallationServiceDoesNotExistException e) {
			throw new DataCollectorClientException("Unable to find installation service", e);
		} catch (InstallationServiceErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (DataCollectorClientException e) {
			throw new DataCollectorClientException(e);
		}
	}

}
