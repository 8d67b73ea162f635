/* Stand-in for the ESB JMX client API, which cannot be had here: one component's installer. */
package org.ow2.petals.tools.jmx.api;

import org.ow2.petals.tools.jmx.api.exception.AttributeErrorException;
import org.ow2.petals.tools.jmx.api.exception.ComponentErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

public class PetalsInstallerComponentClient {

	private volatile boolean installed;

	public void install() throws PerformActionErrorException {
		if (installed) {
			throw new PerformActionErrorException("The component is already installed");
		}
		installed = true;
	}

	public boolean isInstalled() throws AttributeErrorException {
		return installed;
	}

	public void uninstall() throws PerformActionErrorException, ComponentErrorException {
		if (!installed) {
			throw new ComponentErrorException("The component is not installed");
		}
		installed = false;
	}
}
