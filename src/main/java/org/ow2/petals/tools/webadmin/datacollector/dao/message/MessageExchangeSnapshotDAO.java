/*
 * Reads, counts and deletes MessageExchangeSnapshot rows through Hibernate HQL, using a Session
 * that the caller supplies and keeps open. One shared instance, obtained from getInstance, serves
 * all callers. The retrieve methods narrow the rows by more fields in turn (server, then
 * component, then endpoint) and all sort by petalsId, so the snapshots of one exchange come out
 * together. Any exception raised while querying is rethrown as a DAOException that names the
 * filter values. Only deleteOlder opens and ends its own transaction; the other methods run in
 * whatever transaction state the caller's session is in.
 */
package org.ow2.petals.tools.webadmin.datacollector.dao.message;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.dao.GenericDAO;

public class MessageExchangeSnapshotDAO extends GenericDAO {

	private static MessageExchangeSnapshotDAO theInstance;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private MessageExchangeSnapshotDAO() {
	}

	/**
	 * Creates the instance on first use. The method is synchronized so that two threads calling at
	 * the same time cannot each build one.
	 */
	public static synchronized MessageExchangeSnapshotDAO getInstance() {
		if (null == theInstance) {
			theInstance = new MessageExchangeSnapshotDAO();
		}
		return theInstance;
	}

	@SuppressWarnings({ "unchecked" })
	public List<MessageExchangeSnapshot> retrieveAll(Session session) throws DAOException {
		try {
			String query = "from MessageExchangeSnapshot mes ORDER BY mes.petalsId";			
			return session.createQuery(query).list();

		} catch (Exception e) {
			throw new DAOException("Error retrieving all MessageExchangeSnapshots", e);
		}
	}

	@SuppressWarnings({ "unchecked" })
	public List<MessageExchangeSnapshot> retrieveByPetalsId(Session session, String petalsMessageExchangeId) throws DAOException {
		try {
			// Several snapshots can share one petalsId, which is why a list comes back. An id that
			// matches nothing gives an empty list, not an error.
			String query = "from MessageExchangeSnapshot mes where mes.petalsId = :petalsId ORDER BY mes.petalsId";			
			return session.createQuery(query)
					.setString("petalsId", petalsMessageExchangeId).list();

		} catch (Exception e) {
			throw new DAOException("Error retrieving MessageExchangeSnapshots using petalsId : "+petalsMessageExchangeId, e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<MessageExchangeSnapshot> retrieveByServer(Session session, String server) throws DAOException {
		try {

			String query = "from MessageExchangeSnapshot mes where mes.server = :server ORDER BY mes.petalsId";			
			return session.createQuery(query).setString("server", server).list();

		} catch (Exception e) {
			throw new DAOException("Error retrieving MessageExchangeSnapshots using server : " + server, e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<MessageExchangeSnapshot> retrieveByServerAndComponent(Session session, String server, String component) throws DAOException {
		try {

			String query = "from MessageExchangeSnapshot mes where mes.server = :server and mes.component = :component ORDER BY mes.petalsId";			
			return session.createQuery(query).setString("server", server)
					.setString("component", component).list();

		} catch (Exception e) {
			throw new DAOException("Error retrieving MessageExchangeSnapshots using server,component : " + server + "," + component, e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<MessageExchangeSnapshot> retrieveByServerAndComponentAndEndpoint(Session session, String server, String component, String endpoint) throws DAOException {
		try {
			String query = "from MessageExchangeSnapshot mes where mes.server = :server and mes.component = :component and mes.endpoint = :endpoint ORDER BY mes.petalsId";			
			
			return session.createQuery(query).setString("server", server)
					.setString("component", component).setString("endpoint", endpoint).list();

		} catch (Exception e) {
			throw new DAOException("Error retrieving MessageExchangeSnapshots using server,component,endpoint : " + server + "," + component + "," + endpoint, e);
		}
	}

	public void deleteOlder(Session session, long time) throws DAOException {
		Transaction tx = null;
		try {
			// The delete runs in its own transaction, so the bulk removal is committed here
			// whatever the caller does with the session afterwards.
			tx = session.beginTransaction();
			// The bound is inclusive: with time 5000, a snapshot stamped exactly 5000 is removed
			// along with every earlier one.
			String hqlDelete = "delete MessageExchangeSnapshot m where m.time <= :oldTime";
			session.createQuery(hqlDelete).setString("oldTime", String.valueOf(time)).executeUpdate();
			tx.commit();

		} catch (Exception e) {
			if (tx != null) {
				try {
					tx.rollback();
				} catch (HibernateException rollbackError) {
					// A lost connection fails the rollback too: the delete's error is the one reported.
					e.addSuppressed(rollbackError);
				}
			}
			// The message shows time twice, once as a Date (read as milliseconds since the epoch)
			// and once as the raw number.
			throw new DAOException("Error deleting MessageExchangeSnapshots older than " + new Date(time)+"("+time+")", e);
		}
	}

	public long getMessagesExchangesSnapshotCount(Session session) throws DAOException {
		try {
			String query = "select count(*) from MessageExchangeSnapshot";
			
			// count(*) yields exactly one Long row, so the first element of the iterator is the
			// whole answer.
			return (Long) session.createQuery(query).iterate().next();

		} catch (Exception e) {
			throw new DAOException("Can't get MessageExchangesSnapshot count", e);
		}
	}

	public long getMessagesExchangesCount(Session session) throws DAOException {
		try {
			long result = 0;
			// Counts exchanges, not snapshots: three snapshots of exchange A and two of exchange B
			// give 2 here, while getMessagesExchangesSnapshotCount gives 5.
			String query = "select count(distinct m.petalsId) from MessageExchangeSnapshot m";
			Iterator it = session.createQuery(query).iterate();

			if(it != null) {
			  result = (Long) it.next();
			}

			return result;

		} catch (Exception e) {
			throw new DAOException("Can't get MessageExchangesSnapshot count", e);
		}
	}

}
