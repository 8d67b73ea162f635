package org.ow2.petals.tools.webadmin.datacollector.dao;

/**
 * A database read or write failed.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = 1L;

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
