/*
 * Retries setupServer on a CollectorServer from a daemon thread until a call succeeds, the attempt
 * limit is reached or the thread is interrupted, pausing between tries. The limit and the pause
 * are both read from the server in the constructor, and the setters change them for later passes
 * of the loop.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

import org.apache.log4j.Logger;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;

public class ReconnectionThread extends Thread {

    private static Logger log = Logger.getLogger(ReconnectionThread.class);

    private int maxAttempts = 30;

    private int refreshFrequency = 10000; // every 10 sec

    private int attemptCount;

    private final CollectorServer cs;

    private boolean isRunning = false;

    public ReconnectionThread(final CollectorServer cs) {
        super();
        this.cs = cs;
        this.attemptCount = 0;
        this.refreshFrequency = cs.getReconnectionInterval();
        // The server's reconnection attempts are the most tries; the count starts from zero.
        this.maxAttempts = cs.getReconnectionAttempts();
        this.setDaemon(true);
    }

    public void run() {
        this.isRunning = true;

        while (this.isRunning) {
            // The count rises before the check, so with a limit of 3 the third pass clears the
            // flag yet still calls setupServer and waits once more before the loop ends.
            this.attemptCount++;
            if (this.attemptCount >= this.maxAttempts) {
                this.isRunning = false;
            }
            try {
                this.cs.setupServer();
                log.info("PEtALS connection re-established!");
                this.isRunning = false;
            } catch (final DataCollectorServerException e) {
                // Attempts left is the limit minus the count, so with a limit of 30 the first
                // failure reports 29.
                log.info("Can't reconnect to PEtALS ("
                        + (this.maxAttempts - this.attemptCount)
                        + " attempts left)");
            }

            // This wait is also reached after a success or the last attempt, so the thread waits
            // one more interval before ending unless it is interrupted.
            try {
                synchronized (this) {
                    wait(this.refreshFrequency);
                }
            } catch (final InterruptedException ie) {
                this.isRunning = false;
            }
        }
    }

    public int getMaxAttempts() {
        return this.maxAttempts;
    }

    public void setMaxAttempts(final int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public int getRefreshFrequency() {
        return this.refreshFrequency;
    }

    public void setRefreshFrequency(final int refreshFrequency) {
        this.refreshFrequency = refreshFrequency;
    }

}
