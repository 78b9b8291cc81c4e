/*
 * As a Runnable, reads a DorbevelQueueConnection in a loop. It spins until waitForInput reports
 * input or the connection closes. Then, holding the connection lock, it reads and processes
 * pending data if the lock flags any, and yields before looping. It stops when the connection is
 * closed or not open, when interrupted, or on a JMSException.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueueConnection;

import javax.jms.JMSException;

public class ConnectionReader implements Runnable {
    private DorbevelQueueConnection connection;

    public ConnectionReader(DorbevelQueueConnection conn) {
        connection = conn;
    }

    public void run() {
        try {
            while (connection.isOpen() && !connection.closed) {
                while (!connection.waitForInput(0) && !connection.closed) {
                }

                ConnectionLock lock;

                synchronized (lock = connection.getConnectionLock()) {
                    if (connection.getConnectionLock().pending) {
                        connection.getConnectionLock().readPendingData();
                        connection.getConnectionLock().processPending();
                    }
                }

                Thread.yield();
            }
        } catch (JMSException jmsExc) {
            // Errors raised after the closed flag is set are not logged.
            if (!connection.closed)
                AbstractMessageStream.logError(
                        "Error reading connection data", jmsExc);
        } catch (InterruptedException ie) {
        }
    }
}
