/*
 * Stand-in for a JSDT session server, written for this project from what its clients need: it
 * listens on a port of this machine, hosts the sessions its clients join and their channels, and
 * passes the data sent on a channel to every client consuming that channel.
 */
package com.sun.media.jsdt.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import stubs.net.ObjectLink;

public class SessionServer implements ObjectLink.Handler {

	/** Session name to its channels (channel name to the Vector of consuming links). */
	private final Hashtable sessions = new Hashtable();

	/** Each link to the session name its client joined. */
	private final Hashtable joined = new Hashtable();

	public SessionServer(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread("JSDT session server on port " + port) {
			public void run() {
				while (true)
					try {
						new ObjectLink(server.accept(), SessionServer.this);
					} catch (IOException e) {
						report(e);
					}
			}
		}.start();
	}

	/** Messages: {"join", session, client}, {"channel", name}, {"consume", name}, {"send", name, data}. */
	public synchronized void received(ObjectLink from, Object[] message) {
		if (message[0].equals("join")) {
			joined.put(from, message[1]);
			if (!sessions.containsKey(message[1]))
				sessions.put(message[1], new Hashtable());
			return;
		}
		Hashtable channels = (Hashtable) sessions.get(joined.get(from));
		if (!channels.containsKey(message[1]))
			channels.put(message[1], new Vector());
		Vector consumers = (Vector) channels.get(message[1]);
		if (message[0].equals("consume") && !consumers.contains(from))
			consumers.add(from);
		else if (message[0].equals("send"))
			for (Object link : consumers.toArray())
				try {
					((ObjectLink) link).send("data", message[1], message[2]);
				} catch (IOException e) {
					report(e);
					consumers.remove(link);
				}
	}

	public synchronized void closed(ObjectLink from) {
		Object session = joined.remove(from);
		if (session != null)
			for (Object consumers : ((Hashtable) sessions.get(session)).values())
				((Vector) consumers).remove(from);
	}

	private static void report(Exception e) {
		if (JSDTObject.showStack)
			e.printStackTrace();
		else if (JSDTObject.showMessage)
			System.err.println("JSDT session server: " + e);
	}
}
