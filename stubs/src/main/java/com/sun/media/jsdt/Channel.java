/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * a channel of a session. Only a client that joined it (autoJoin when created) may consume or send.
 */
package com.sun.media.jsdt;

import java.io.IOException;

public class Channel {

	private final Session session;
	private final String name;
	private final boolean joined;

	Channel(Session session, String name, boolean joined) {
		this.session = session;
		this.name = name;
		this.joined = joined;
	}

	public void addConsumer(Client client, ChannelConsumer consumer)
			throws ConnectionException, NoSuchClientException {
		checkJoined(client);
		session.addConsumer(name, consumer);
		try {
			session.link.send("consume", name);
		} catch (IOException e) {
			throw new ConnectionException(e.toString());
		}
	}

	/** Sends the data to every consumer of the channel, the sender's own included. */
	public void sendToAll(Client sender, Data data) throws ConnectionException, InvalidClientException,
			NoSuchChannelException, NoSuchClientException, NoSuchSessionException,
			PermissionDeniedException, TimedOutException {
		checkJoined(sender);
		try {
			session.link.send("send", name, data);
		} catch (IOException e) {
			throw new ConnectionException(e.toString());
		}
	}

	private void checkJoined(Client client) throws NoSuchClientException {
		if (!joined)
			throw new NoSuchClientException(client.getName() + " has not joined channel " + name);
	}
}
