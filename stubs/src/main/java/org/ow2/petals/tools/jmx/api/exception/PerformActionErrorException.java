/* Stand-in for the ESB JMX client API, which cannot be had here. */
package org.ow2.petals.tools.jmx.api.exception;

public class PerformActionErrorException extends Exception {
	public PerformActionErrorException(String message) {
		super(message);
	}
}
