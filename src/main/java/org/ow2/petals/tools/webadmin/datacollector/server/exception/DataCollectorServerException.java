/*
 * Checked base exception of the collector server; its subtypes signal a missing client for a named
 * container, or no container client at all.
 */
package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * The collector server could not do what was asked.
 */
public class DataCollectorServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataCollectorServerException(String message) {
		super(message);
	}

	public DataCollectorServerException(Throwable cause) {
		super(cause);
	}

	public DataCollectorServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
