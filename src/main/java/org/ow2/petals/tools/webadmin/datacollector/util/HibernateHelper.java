package org.ow2.petals.tools.webadmin.datacollector.util;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.HSQLDialect;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.bo.queue.QueueSnapshot;

/**
 * Holds the one Hibernate SessionFactory of the collector database.
 */
public final class HibernateHelper {

	private static SessionFactory sessionFactory;

	private HibernateHelper() {
	}

	/**
	 * Builds the SessionFactory on the given database, replacing any earlier one, and creates or
	 * updates the tables of the mapped classes.
	 */
	public static synchronized void configureSession(String driver, String url, String user, String password) {
		Configuration configuration = new Configuration().addClass(MessageExchangeSnapshot.class)
				.addClass(QueueSnapshot.class)
				.setProperty(Environment.DRIVER, driver)
				.setProperty(Environment.URL, url)
				.setProperty(Environment.USER, user)
				.setProperty(Environment.PASS, password)
				.setProperty(Environment.DIALECT, HSQLDialect.class.getName())
				.setProperty(Environment.HBM2DDL_AUTO, "update")
				// No pooled connections: each Session opens its own, so a stopped server shows at once.
				.setProperty(Environment.POOL_SIZE, "0");
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		sessionFactory = configuration.buildSessionFactory();
	}

	/**
	 * @return a new Session, which the caller closes
	 */
	public static synchronized Session getSession() {
		return sessionFactory.openSession();
	}
}
