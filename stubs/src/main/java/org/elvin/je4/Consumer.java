/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: registers subscriptions with the router, and returns once the router has taken them.
 * A malformed expression is refused here.
 */
package org.elvin.je4;

import java.io.IOException;

public class Consumer {

	private final Connection connection;

	public Consumer(Connection connection) {
		this.connection = connection;
	}

	public void addSubscription(Subscription subscription) throws IOException {
		try {
			new Expression(subscription.expression);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
		Integer id = connection.register(subscription);
		connection.link.send("sub", id, subscription.expression);
		connection.awaitAck(id);
	}

	public void removeSubscription(Subscription subscription) throws IOException {
		connection.link.send("unsub", connection.unregister(subscription));
	}
}
