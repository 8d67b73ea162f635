/*
 * Checked exception of the container services; they throw it with the failing
 * ConnectionErrorException as cause, or with a message alone when no JMX client is held.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.exception;

/**
 * A container client's call failed.
 */
public class DataCollectorClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataCollectorClientException(String message) {
		super(message);
	}

	public DataCollectorClientException(Throwable cause) {
		super(cause);
	}

	public DataCollectorClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
