/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: registers subscriptions with the router. A malformed expression is refused here.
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
		connection.link.send("sub", connection.register(subscription), subscription.expression);
	}

	public void removeSubscription(Subscription subscription) throws IOException {
		connection.link.send("unsub", connection.unregister(subscription));
	}
}
