package org.ow2.petals.tools.webadmin.datacollector.dao;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * What the DAOs and the writers share. Like the DAOs, it works in the caller's Session.
 */
public class GenericDAO {

	/**
	 * Saves the object in a transaction of its own.
	 */
	public static void save(Session session, Object object) throws DAOException {
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			session.save(object);
			tx.commit();
		} catch (HibernateException e) {
			if (tx != null) {
				tx.rollback();
			}
			throw new DAOException("Error saving a " + object.getClass().getSimpleName(), e);
		}
	}
}
