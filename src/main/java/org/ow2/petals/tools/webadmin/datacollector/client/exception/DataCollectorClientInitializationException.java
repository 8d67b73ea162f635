/*
 * Thrown by the CollectorClient constructor when the JMX connection can't be opened, with the
 * failure as cause.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.exception;

/**
 * A container client could not connect.
 */
public class DataCollectorClientInitializationException extends DataCollectorClientException {

	private static final long serialVersionUID = 1L;

	public DataCollectorClientInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
