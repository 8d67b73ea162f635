/*
 * Stand-in for the ESB JMX client API, which cannot be had here: the component installers and
 * shared libraries of a StandInContainer, named by their archives' META-INF/jbi.xml.
 */
package org.ow2.petals.tools.jmx.api;

import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.petals.tools.jmx.api.exception.InstallationServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

public class PetalsInstallationServiceClient {

	final Map<String, PetalsInstallerComponentClient> installers = new ConcurrentHashMap<String, PetalsInstallerComponentClient>();

	private final Set<String> sharedLibraries = ConcurrentHashMap.newKeySet();

	public PetalsInstallerComponentClient loadNewInstaller(URL archive) throws InstallationServiceErrorException {
		return installers.computeIfAbsent(nameIn(archive), name -> new PetalsInstallerComponentClient());
	}

	public void unloadInstaller(String componentName) throws InstallationServiceErrorException {
		if (installers.remove(componentName) == null) {
			throw new InstallationServiceErrorException("No installer loaded for " + componentName);
		}
	}

	public String[] retrieveInstalledSharedLibraries()
			throws PerformActionErrorException, InstallationServiceErrorException {
		return sharedLibraries.toArray(new String[0]);
	}

	public void installSharedLibrary(URL archive) throws PerformActionErrorException, InstallationServiceErrorException {
		sharedLibraries.add(nameIn(archive));
	}

	public void uninstallSharedLibrary(String name) throws PerformActionErrorException, InstallationServiceErrorException {
		if (!sharedLibraries.remove(name)) {
			throw new PerformActionErrorException("Shared library " + name + " is not installed");
		}
	}

	/**
	 * @return the identification name that the archive's META-INF/jbi.xml gives
	 */
	private static String nameIn(URL archive) throws InstallationServiceErrorException {
		try (ZipInputStream zip = new ZipInputStream(archive.openStream())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if ("META-INF/jbi.xml".equals(entry.getName())) {
					return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip)
							.getElementsByTagName("name").item(0).getTextContent().trim();
				}
			}
		} catch (Exception e) {
			throw new InstallationServiceErrorException("Can't read the archive " + archive + ": " + e);
		}
		throw new InstallationServiceErrorException("The archive " + archive + " holds no META-INF/jbi.xml");
	}
}
