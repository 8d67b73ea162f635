/*
 * Stand-in for the ESB JMX client API, which cannot be had here: the monitoring of a
 * StandInContainer, which reports each exchange it routes to its listeners.
 */
package org.ow2.petals.tools.jmx.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.ow2.petals.tools.jmx.api.exception.AttributeErrorException;
import org.ow2.petals.tools.jmx.api.exception.MonitoringServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

public class PetalsMonitoringServiceClient {

	private volatile boolean monitoring;

	private volatile boolean showContent;

	final Set<NotificationListener> listeners = new CopyOnWriteArraySet<NotificationListener>();

	private long sequenceNumber;

	public void activateMonitoring(boolean showContent) throws PerformActionErrorException, MonitoringServiceErrorException {
		this.showContent = showContent;
		monitoring = true;
	}

	public void deactivateMonitoring() throws PerformActionErrorException, MonitoringServiceErrorException {
		monitoring = false;
	}

	public boolean isMonitoring() throws AttributeErrorException, MonitoringServiceErrorException {
		return monitoring;
	}

	public boolean isMessageContentShown() throws AttributeErrorException, MonitoringServiceErrorException {
		return showContent;
	}

	public void addListener(NotificationListener listener) throws MonitoringServiceErrorException {
		listeners.add(listener);
	}

	public void removeListener(NotificationListener listener) throws MonitoringServiceErrorException {
		listeners.remove(listener);
	}

	/**
	 * While monitoring is on, sends the exchange to every listener, with its content only while
	 * content is shown.
	 * 
	 * @return the new exchange id
	 */
	synchronized String route(String containerName, String component, String endpoint, String content) {
		String exchangeId = UUID.randomUUID().toString();
		if (monitoring) {
			Map<String, String> exchange = new HashMap<String, String>();
			exchange.put("exchangeId", exchangeId);
			exchange.put("containerName", containerName);
			exchange.put("component", component);
			exchange.put("endpoint", endpoint);
			if (showContent) {
				exchange.put("content", content);
			}
			Notification notification = new Notification("petals.monitoring.exchange", containerName,
					++sequenceNumber, System.currentTimeMillis(), "Message exchange " + exchangeId);
			notification.setUserData(exchange);
			for (NotificationListener listener : listeners) {
				listener.handleNotification(notification, null);
			}
		}
		return exchangeId;
	}
}
