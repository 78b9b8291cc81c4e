/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: sends notifications to the router, which passes them to every matching subscription.
 */
package org.elvin.je4;

import java.io.IOException;
import java.util.Hashtable;

public class Producer {

	private final Connection connection;

	public Producer(Connection connection) {
		this.connection = connection;
	}

	public void notify(Hashtable attributes) throws IOException {
		connection.link.send("notify", attributes);
	}
}
