/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * a client's link to a session on its session server (com.sun.media.jsdt.impl.SessionServer).
 * The client joins the session when the link is made.
 */
package com.sun.media.jsdt;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import stubs.net.ObjectLink;

public class Session implements ObjectLink.Handler {

	final ObjectLink link;

	/** Channel name to the Vector of this process's consumers on it. */
	private final Hashtable consumers = new Hashtable();

	Session(Socket socket, String name, Client client) throws IOException {
		link = new ObjectLink(socket, this);
		link.send("join", name, client.getName());
	}

	public Channel createChannel(Client client, String name, boolean reliable, boolean ordered,
			boolean autoJoin) throws ConnectionException, PermissionDeniedException {
		try {
			link.send("channel", name);
		} catch (IOException e) {
			throw new ConnectionException(e.toString());
		}
		return new Channel(this, name, autoJoin);
	}

	synchronized void addConsumer(String channel, ChannelConsumer consumer) {
		if (!consumers.containsKey(channel))
			consumers.put(channel, new Vector());
		((Vector) consumers.get(channel)).add(consumer);
	}

	public void close(boolean closeConnection) {
		link.close();
	}

	/** The server sends {"data", channel name, Data}. */
	public void received(ObjectLink from, Object[] message) {
		Vector list = (Vector) consumers.get(message[1]);
		if (list != null)
			for (Object consumer : list.toArray())
				((ChannelConsumer) consumer).dataReceived((Data) message[2]);
	}

	public void closed(ObjectLink from) {
	}
}
