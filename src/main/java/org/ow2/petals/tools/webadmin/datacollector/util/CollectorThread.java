/*
 * Repeatedly asks a CollectorServer to collect all queues on a daemon thread, pausing between
 * rounds for an interval read from that server, and stops only when the thread is interrupted.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

import org.apache.log4j.Logger;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;

public class CollectorThread extends Thread {
    private static Logger log = Logger.getLogger(CollectorThread.class);

    private int refreshFrequency = 10000; // every 10 sec

    private final CollectorServer cs;

    private boolean isRunning = false;

    public CollectorThread(final CollectorServer cs) {
        super();
        this.cs = cs;
        // The field still holds its 10000 default at this point, so the server's queue collecting
        // interval always replaces it.
        if (this.refreshFrequency > 0) {
            this.refreshFrequency = cs.getQueuesCollectingInterval();
        }
        setDaemon(true);
    }

    public void run() {
        this.isRunning = true;

        while (this.isRunning) {
            this.cs.collectAllQueues();

            try {
                synchronized (this) {
                    // A zero interval makes wait block until notified, and a negative one throws
                    // IllegalArgumentException; an interrupt ends the loop after the current
                    // round.
                    wait(this.refreshFrequency);
                }
            } catch (final InterruptedException ie) {
                this.isRunning = false;
            }
        }
    }

    public int getRefreshFrequency() {
        return this.refreshFrequency;
    }

    public void setRefreshFrequency(final int refreshFrequency) {
        this.refreshFrequency = refreshFrequency;
    }

}
