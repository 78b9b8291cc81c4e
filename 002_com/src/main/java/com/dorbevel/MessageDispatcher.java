/*
 * Runnable that hands one JMS message to a message-driven bean container once the application
 * server has started. It spins, yielding the CPU, while the server is still starting, drops the
 * message if the server is neither starting nor started, and otherwise flags the container before
 * calling onMessage.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;

import javax.jms.Message;

class MessageDispatcher implements Runnable {
    private final ApplicationServer server;

    private final Message message;

    final MessageDrivenBeanContainer listener;

    MessageDispatcher(final MessageDrivenBeanContainer listener,
            final Message message, final ApplicationServer server) {
        this.server = server;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void run() {
        // wait for the server to finish starting; give up if it stops starting
        while (!this.server.isStarted()) {
            if (!this.server.isStarting() && !this.server.isStarted()) {
                return;
            }

            Thread.yield();
        }

        // Set before delivery so the container sees the startup check as done during onMessage.
        this.listener.startupChecked = true;
        this.listener.onMessage(this.message);
    }
}
