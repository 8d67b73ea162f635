/*
 * Thrown when the collector server has no container client to work with; it carries a fixed
 * message and no cause.
 */
package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * The collector server holds no container client.
 */
public class DataCollectorServerNotInitializedException extends DataCollectorServerException {

	private static final long serialVersionUID = 1L;

	public DataCollectorServerNotInitializedException() {
		super("The data collector server holds no PEtALS container client");
	}
}
