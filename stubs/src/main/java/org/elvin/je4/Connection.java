/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: one connection to the router (org.elvin.je4.Router) named by an ElvinURL. Server
 * discovery is not provided; the URL is always used.
 */
package org.elvin.je4;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import stubs.net.ObjectLink;

public class Connection implements ObjectLink.Handler {

	final ObjectLink link;

	private final Map subscriptions = new HashMap();

	private final Set acked = new HashSet();

	private int lastId;

	/** The thread that hands notifications to the listeners. */
	private volatile Thread receiver;

	public static void useServerDiscovery(boolean on) {
		if (on)
			throw new UnsupportedOperationException("no server discovery: give the router's URL");
	}

	public Connection(ElvinURL url) throws IOException {
		link = new ObjectLink(new Socket(url.getHost(), url.getPort()), this);
	}

	public void close() {
		link.close();
	}

	synchronized Integer register(Subscription subscription) {
		Integer id = new Integer(++lastId);
		subscriptions.put(id, subscription);
		return id;
	}

	synchronized Integer unregister(Subscription subscription) {
		for (Object id : subscriptions.keySet())
			if (subscriptions.get(id) == subscription) {
				subscriptions.remove(id);
				return (Integer) id;
			}
		return null;
	}

	/**
	 * Waits until the router has taken the subscription of this id; a listener that subscribes
	 * while it is called cannot wait, since its own thread reads the answer.
	 */
	synchronized void awaitAck(Integer id) throws IOException {
		if (Thread.currentThread() == receiver)
			return;
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!acked.remove(id)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new IOException("the router did not answer");
				wait(left);
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	/**
	 * The router sends {"ack", id} once a subscription is in place, and {"notif", attributes, ids
	 * of the matching subscriptions}.
	 */
	public void received(ObjectLink from, Object[] message) {
		if (message[0].equals("ack")) {
			synchronized (this) {
				acked.add(message[1]);
				notifyAll();
			}
			return;
		}
		receiver = Thread.currentThread();
		Notification notification = new Notification();
		notification.putAll((Map) message[1]);
		for (Object id : (Vector) message[2]) {
			Subscription subscription;
			synchronized (this) {
				subscription = (Subscription) subscriptions.get(id);
			}
			if (subscription != null)
				for (Object listener : subscription.listeners.toArray())
					((NotificationListener) listener).notificationReceived(notification);
		}
	}

	public void closed(ObjectLink from) {
	}
}
