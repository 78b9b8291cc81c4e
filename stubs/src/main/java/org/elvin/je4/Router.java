/*
 * Stand-in for an Elvin router, written for this project from what its clients need: it takes
 * connections from org.elvin.je4.Connection on this machine, keeps each client's subscriptions
 * and passes every notification to each client with the ids of its subscriptions that match.
 * Usage: org.elvin.je4.Router [port], 2917 by default.
 */
package org.elvin.je4;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import stubs.net.ObjectLink;

public class Router implements ObjectLink.Handler {

	/** Each client's link, mapped to its subscriptions (id to Expression). */
	private final Map clients = new Hashtable();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2917;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Elvin router on port " + port);
		Router router = new Router();
		while (true)
			try {
				new ObjectLink(server.accept(), router);
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/** Messages from a client: {"sub", id, expression}, {"unsub", id} and {"notify", attributes}. */
	public void received(ObjectLink from, Object[] message) {
		Map subscriptions = (Map) clients.get(from);
		if (subscriptions == null) {
			subscriptions = new Hashtable();
			clients.put(from, subscriptions);
		}
		if (message[0].equals("sub"))
			try {
				subscriptions.put(message[1], new Expression((String) message[2]));
				from.send("ack", message[1]);
			} catch (IOException e) {
				clients.remove(from);
			}
		else if (message[0].equals("unsub") && message[1] != null)
			subscriptions.remove(message[1]);
		else if (message[0].equals("notify"))
			for (Object client : clients.keySet().toArray()) {
				Vector ids = new Vector();
				Map subs = (Map) clients.get(client);
				if (subs == null)
					continue;
				for (Object id : subs.keySet().toArray())
					if (((Expression) subs.get(id)).matches((Map) message[1]))
						ids.add(id);
				if (!ids.isEmpty())
					try {
						((ObjectLink) client).send("notif", message[1], ids);
					} catch (IOException e) {
						clients.remove(client);
					}
			}
	}

	public void closed(ObjectLink from) {
		clients.remove(from);
	}
}
