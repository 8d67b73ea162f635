/*
 * A JMX notification listener that turns each monitoring notification into a
 * MessageExchangeSnapshot and saves it in a Session of its own. The user data must be a map keyed
 * exchangeId, containerName, component, endpoint and content, and the notification timestamp
 * becomes the snapshot time.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.dao.GenericDAO;

/**
 * Stores one MessageExchangeSnapshot for each message exchange a container's monitoring reports.
 */
public class MessagesListener implements NotificationListener {

	private static Logger log = Logger.getLogger(MessagesListener.class);

	public void handleNotification(Notification notification, Object handback) {
		Session session = null;
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> exchange = (Map<String, String>) notification.getUserData();
			MessageExchangeSnapshot snapshot = new MessageExchangeSnapshot(exchange.get("exchangeId"),
					exchange.get("containerName"), exchange.get("component"), exchange.get("endpoint"),
					notification.getTimeStamp(), exchange.get("content"));

			session = HibernateHelper.getSession();
			GenericDAO.save(session, snapshot);
		} catch (Exception e) {
			log.error("Can't store the message exchange " + notification.getMessage(), e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
}
