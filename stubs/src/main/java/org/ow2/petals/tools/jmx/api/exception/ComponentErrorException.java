/* Stand-in for the ESB JMX client API, which cannot be had here. */
package org.ow2.petals.tools.jmx.api.exception;

public class ComponentErrorException extends Exception {
	public ComponentErrorException(String message) {
		super(message);
	}
}
