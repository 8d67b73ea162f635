package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * The collector server holds no client for the container asked for.
 */
public class DataCollectorClientDoesNotExistException extends DataCollectorServerException {

	private static final long serialVersionUID = 1L;

	public DataCollectorClientDoesNotExistException(String message) {
		super(message);
	}
}
