/*
 * Does two kinds of work. First, it calls the JMX monitoring service to switch monitoring on or
 * off, read its two flags, and add or remove a single MessagesListener, rethrowing each checked
 * exception as a DataCollectorClientException. Second, it reads, counts or deletes message
 * exchange snapshots stored through Hibernate. Each of these methods opens its own session from
 * HibernateHelper, passes it to the MessageExchangeSnapshotDAO singleton, turns snapshots into
 * maps with generateObjectMap(), and closes the session both on success and when the DAO throws.
 * The listener field is the only state kept between calls.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.jmx.api.exception.AttributeErrorException;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.MonitoringDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.MonitoringServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.dao.message.MessageExchangeSnapshotDAO;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;
import org.ow2.petals.tools.webadmin.datacollector.util.MessagesListener;

/**
 * This class handles interaction with the PEtALS JMX client for monitoring
 */
public class MonitoringService extends CollectorService {

	/**
	 * JMX message listener
	 */
	private MessagesListener listener;

	/**
	 * The listener field starts out null and is only created by startListening.
	 */
	public MonitoringService(PetalsJMXClient petalsJMXClient) {
		super(petalsJMXClient);
	}

	/**
	 * Activates JMX monitoring
	 * 
	 * @param showContent
	 *            If true message content is stored
	 * @throws DataCollectorClientException
	 */
	public void activateMonitoring(boolean showContent) throws DataCollectorClientException {
		try {
			// showContent is passed through unchanged to the monitoring service client.
			getPetalsJMXClient().getMonitoringServiceClient().activateMonitoring(showContent);
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException("Can't activate monitoring", e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException("Can't connect to JMX monitoring service", e);
		} catch (MonitoringDoesNotExistException e) {
			throw new DataCollectorClientException("Can't find PEtALS monitoring service", e);
		} catch (MonitoringServiceErrorException e) {
			throw new DataCollectorClientException("Can't activate monitoring", e);
		}
	}

	/**
	 * Deactivates JMX monitoring
	 * 
	 * @throws DataCollectorClientException
	 */
	public void deactivateMonitoring() throws DataCollectorClientException {
		try {
			getPetalsJMXClient().getMonitoringServiceClient().deactivateMonitoring();
		} catch (PerformActionErrorException e) {
			throw new DataCollectorClientException("Can't activate monitoring", e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException("Can't connect to JMX monitoring service", e);
		} catch (MonitoringDoesNotExistException e) {
			throw new DataCollectorClientException("Can't find PEtALS monitoring service", e);
		} catch (MonitoringServiceErrorException e) {
			throw new DataCollectorClientException("Can't activate monitoring", e);
		}
	}

	/**
	 * Gets all stored ME snapshots
	 * 
	 * @return the snapshots as object maps
	 */
	public List<Map<String, Object>> getAllMessageExchanges() throws DataCollectorClientException {
		// session starts as null so the catch block can tell whether getSession() had already
		// returned a session before the DAO failed.
		Session session = null;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			session = HibernateHelper.getSession();
			// retrieveAll loads every stored snapshot. constructMEJmxList accepts a null list and
			// then adds nothing, which leaves result empty.
			List<MessageExchangeSnapshot> meList = MessageExchangeSnapshotDAO.getInstance().retrieveAll(session);
			constructMEJmxList(meList, result);
			// The session is closed here on success, and the catch block closes it on DAO failure,
			// so each of these two paths closes it once.
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException("Can't get message exchanges", e);
		}
		// On a normal return this is never null; an empty table gives an empty list.
		return result;
	}

	/**
	 * Gets all stored ME snapshots
	 * 
	 * @return the snapshots as object maps
	 */
	public List<Map<String, Object>> getAllMessageExchangesSnapshots() throws DataCollectorClientException {
		Session session = null;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			session = HibernateHelper.getSession();

			List<MessageExchangeSnapshot> meList = MessageExchangeSnapshotDAO.getInstance().retrieveAll(session);
			// Each snapshot becomes one map through generateObjectMap(), in the order the DAO
			// returns them.
			for (MessageExchangeSnapshot mes : meList) {
				result.add(mes.generateObjectMap());
			}
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException("Can't get message exchanges", e);
		}
		return result;
	}

	/**
	 * Gets the stored ME snapshots of the given server
	 * 
	 * @param server
	 * @return the snapshots as object maps
	 */
	public List<Map<String, Object>> getAllMessageExchangesSnapshotsByServer(String server)
			throws DataCollectorClientException {
		Session session = null;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			session = HibernateHelper.getSession();

			// Filtering by server is done by the DAO query; this method only converts the rows it
			// returns.
			List<MessageExchangeSnapshot> meList = MessageExchangeSnapshotDAO.getInstance().retrieveByServer(session,
					server);
			for (MessageExchangeSnapshot mes : meList) {
				result.add(mes.generateObjectMap());
			}
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException("Can't get message exchanges", e);
		}
		return result;
	}

	/**
	 * Gets the stored ME snapshots of the given server and component
	 * 
	 * @param server
	 * @param component
	 * @return the snapshots as object maps
	 */
	public List<Map<String, Object>> getAllMessageExchangesSnapshotsByServerAndComponent(String server,
			String component) throws DataCollectorClientException {
		Session session = null;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			session = HibernateHelper.getSession();
			// Narrows the server query to one component as well; matching rules belong to the DAO.
			List<MessageExchangeSnapshot> meList = MessageExchangeSnapshotDAO.getInstance().retrieveByServerAndComponent(
					session, server, component);
			for (MessageExchangeSnapshot mes : meList) {
				result.add(mes.generateObjectMap());
			}
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException("Can't get message exchanges", e);

		}
		return result;
	}

	/**
	 * Gets the stored ME snapshots of the given server, component and endpoint
	 * 
	 * @param server
	 * @param component
	 * @param endpoint
	 * @return the snapshots as object maps
	 */
	public List<Map<String, Object>> getAllMessageExchangesSnapshotsByServerAndComponentAndEndpoint(String server,
			String component, String endpoint) throws DataCollectorClientException {
		Session session = null;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			session = HibernateHelper.getSession();

			// Adds the endpoint as a third filter on top of server and component.
			List<MessageExchangeSnapshot> meList = MessageExchangeSnapshotDAO.getInstance()
					.retrieveByServerAndComponentAndEndpoint(session, server, component, endpoint);
			for (MessageExchangeSnapshot mes : meList) {
				result.add(mes.generateObjectMap());
			}
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException("Can't get message exchanges", e);
		}
		return result;
	}

	/**
	 * Translate a list of meSnapshot into a list of objectMap
	 * 
	 * @param meList
	 * @param result
	 */
	private void constructMEJmxList(List<MessageExchangeSnapshot> meList, List<Map<String, Object>> result) {
		// A null list adds nothing, so callers still return their own empty list. Maps are
		// appended to result rather than replacing it, so callers pass in a freshly created list.
		if (meList != null) {
			for (MessageExchangeSnapshot mes : meList) {
				result.add(mes.generateObjectMap());
			}
		}
	}

	/**
	 * Gets the ME with given ID
	 * 
	 * @param exchangeId
	 * @return the matching snapshots as object maps
	 */
	public List<Map<String, Object>> getMessageExchange(String exchangeId) throws DataCollectorClientException {
		Session session = null;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			session = HibernateHelper.getSession();
			// The DAO returns a list for one exchange id, so one exchange can yield several maps.
			// If the DAO returns null or an empty list for the id, the result is empty.
			List<MessageExchangeSnapshot> meList = MessageExchangeSnapshotDAO.getInstance().retrieveByPetalsId(session,
					exchangeId);
			constructMEJmxList(meList, result);
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException("Can't get message exchanges", e);
		}
		return result;
	}

	/**
	 * Retrieves PEtALS JMX MonitoringService showContent property status
	 * 
	 * @return true if content is shown
	 */
	public boolean isMessageContentShown() throws DataCollectorClientException {
		try {
			// The flag is read from the monitoring service on every call and is not cached in this
			// class.
			return getPetalsJMXClient().getMonitoringServiceClient().isMessageContentShown();
		} catch (AttributeErrorException e) {
			throw new DataCollectorClientException("Can't retrieve messageContentShown", e);

		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException("Can't connect to JMX monitoring service", e);
		} catch (MonitoringDoesNotExistException e) {
			throw new DataCollectorClientException("Can't find PEtALS monitoring service", e);
		} catch (MonitoringServiceErrorException e) {
			throw new DataCollectorClientException("Can't retrieve messageContentShown", e);
		}
	}

	/**
	 * Gets monitoring status
	 * 
	 * @return true if monitoring is on
	 */
	public boolean isMonitoring() throws DataCollectorClientException {
		try {
			// The monitoring state is read live through the JMX client on every call; this class
			// keeps no copy of it.
			return getPetalsJMXClient().getMonitoringServiceClient().isMonitoring();
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException("Can't connect to JMX monitoring service", e);
		} catch (MonitoringDoesNotExistException e) {
			throw new DataCollectorClientException("Can't find PEtALS monitoring service", e);
		} catch (MonitoringServiceErrorException e) {
			throw new DataCollectorClientException("Can't retrieve messageContentShown", e);
		} catch (AttributeErrorException e) {
			throw new DataCollectorClientException("Can't retrieve messageContentShown", e);
		}
	}

	/**
	 * Sets the JMX listener on the monitoring bean
	 * 
	 * @throws DataCollectorClientException
	 */
	public void startListening() throws DataCollectorClientException {
		try {
			// The listener is created once and reused, so later calls register the same instance
			// again rather than a new one.
			if (listener == null) {
				listener = new MessagesListener();
			}
			// If registration fails, the field still holds the listener that was just created, and
			// a retry reuses it.
			getPetalsJMXClient().getMonitoringServiceClient().addListener(listener);
		} catch (DataCollectorClientException e) {
			throw new DataCollectorClientException(e);
		} catch (MonitoringServiceErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (MonitoringDoesNotExistException e) {
			throw new DataCollectorClientException("Can't get monitoring bean", e);
		}
	}

	/**
	 * Stops listening
	 * 
	 * @throws DataCollectorClientException
	 */
	public void stopListening() throws DataCollectorClientException {
		try {
			// If startListening was never called, the listener is null, nothing is removed, and no
			// error is raised. The field is not cleared after removal, so a later startListening
			// registers the same instance again.
			if (listener != null) {
				getPetalsJMXClient().getMonitoringServiceClient().removeListener(listener);
			}
		} catch (DataCollectorClientException e) {
			throw new DataCollectorClientException(e);
		} catch (MonitoringServiceErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (ConnectionErrorException e) {
			throw new DataCollectorClientException(e);
		} catch (MonitoringDoesNotExistException e) {
			throw new DataCollectorClientException("Can't get monitoring bean", e);
		}
	}

	/**
	 * Remove ME snapshot older than given time
	 * 
	 * @param time
	 * @throws DataCollectorClientException
	 */
	public void deleteOlderMessageExchangesSnaphots(long time) throws DataCollectorClientException {
		Session session = null;
		try {
			session = HibernateHelper.getSession();
			// The time cutoff goes to deleteOlder unchanged; its unit and how it is compared are
			// decided by the DAO.
			MessageExchangeSnapshotDAO.getInstance().deleteOlder(session, time);
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException(e);
		}
	}

	/**
	 * Gets the number of ME snapshot in database
	 * 
	 * @return the snapshot count
	 * @throws DataCollectorClientException
	 */
	public long getMessagesExchangesSnapshotCount() throws DataCollectorClientException {
		Session session = null;
		// result starts at 0, but it is only returned after a successful DAO call; a failure
		// throws instead of returning 0.
		long result = 0;
		try {
			session = HibernateHelper.getSession();
			result = MessageExchangeSnapshotDAO.getInstance().getMessagesExchangesSnapshotCount(session);
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException(e);
		}
		return result;
	}

	/**
	 * Gets the number of ME in database
	 * 
	 * @return the message exchange count
	 * @throws DataCollectorClientException
	 */
	public long getMessagesExchangesCount() throws DataCollectorClientException {
		Session session = null;
		long result = 0;
		try {
			session = HibernateHelper.getSession();
			// Uses a separate DAO query from getMessagesExchangesSnapshotCount; how exchanges are
			// counted apart from snapshots is decided inside the DAO.
			result = MessageExchangeSnapshotDAO.getInstance().getMessagesExchangesCount(session);
			session.close();
		} catch (DAOException e) {
			if (session != null) {
				session.close();
			}
			throw new DataCollectorClientException(e);
		}
		return result;
	}

}
