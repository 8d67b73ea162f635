/* Stand-in for the ESB JMX client API, which cannot be had here. */
package org.ow2.petals.tools.jmx.api.exception;

public class InstallationServiceErrorException extends Exception {
	public InstallationServiceErrorException(String message) {
		super(message);
	}
}
