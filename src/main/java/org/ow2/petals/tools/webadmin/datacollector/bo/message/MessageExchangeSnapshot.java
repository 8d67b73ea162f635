package org.ow2.petals.tools.webadmin.datacollector.bo.message;

import java.util.HashMap;
import java.util.Map;

/**
 * One message exchange as a container reported it. Hibernate maps its fields
 * (MessageExchangeSnapshot.hbm.xml).
 */
public class MessageExchangeSnapshot {

	private Long id;

	/** The exchange id the container gave. */
	private String petalsId;

	/** Name of the container that reported it. */
	private String server;

	private String component;

	private String endpoint;

	/** Epoch milliseconds. */
	private long time;

	/** Null unless the container showed the message content. */
	private String content;

	protected MessageExchangeSnapshot() {
	}

	public MessageExchangeSnapshot(String petalsId, String server, String component, String endpoint, long time,
			String content) {
		this.petalsId = petalsId;
		this.server = server;
		this.component = component;
		this.endpoint = endpoint;
		this.time = time;
		this.content = content;
	}

	/**
	 * @return the snapshot's values by field name
	 */
	public Map<String, Object> generateObjectMap() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("petalsId", petalsId);
		result.put("server", server);
		result.put("component", component);
		result.put("endpoint", endpoint);
		result.put("time", time);
		result.put("content", content);
		return result;
	}
}
