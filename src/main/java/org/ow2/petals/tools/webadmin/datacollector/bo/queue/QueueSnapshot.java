package org.ow2.petals.tools.webadmin.datacollector.bo.queue;

/**
 * The messages waiting in one component's transport queue of a container at a given time.
 * Hibernate maps its fields (QueueSnapshot.hbm.xml).
 */
public class QueueSnapshot {

	private Long id;

	/** Name of the container. */
	private String server;

	/** Name of the component whose queue it is. */
	private String queue;

	private int waitingMessages;

	/** Epoch milliseconds. */
	private long time;

	protected QueueSnapshot() {
	}

	public QueueSnapshot(String server, String queue, int waitingMessages, long time) {
		this.server = server;
		this.queue = queue;
		this.waitingMessages = waitingMessages;
		this.time = time;
	}
}
