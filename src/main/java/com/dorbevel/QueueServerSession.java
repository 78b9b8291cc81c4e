/*
 * A connection consumer bound to a queue connection. Closing it clears the connection's
 * connectionConsumer field.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueueConnection;

import javax.jms.Queue;
import javax.jms.ServerSessionPool;

/**
 * A connection consumer for a queue; closing it detaches it from its
 * connection.
 * 
 */
public class QueueServerSession extends SimpleConnectionConsumer {
	private DorbevelQueueConnection connection;
	private Queue queue;

	public QueueServerSession(DorbevelQueueConnection connection, Queue queue, String name, ServerSessionPool serverSessionPool, int highWaterMark) {
		super(name, serverSessionPool, highWaterMark);
		this.connection = connection;
		this.queue = queue;
	}

	public void close() {
		// Clears the field without checking that it refers to this consumer.
		connection.connectionConsumer = null;
	}

	public ServerSessionPool getServerSessionPool() {
		return super.sessionPool;
	}
}
