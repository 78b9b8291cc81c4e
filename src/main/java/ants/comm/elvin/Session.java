/*
 * Implements the session contract over an Elvin connection. open builds one connection from the
 * host and port keys and attaches a producer for sending and a consumer for subscriptions.
 * Subscriptions live in a table keyed either by subject string or by the attribute table a caller
 * registered with. A second listener on the same key joins the existing subscription instead of
 * creating a new one. open must run before any other method, since it creates the connection,
 * producer, consumer and table they all use.
 */
package ants.comm.elvin;

import ants.comm.Context;
import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.util.ElvinParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.elvin.je4.Connection;
import org.elvin.je4.Consumer;
import org.elvin.je4.ElvinURL;
import org.elvin.je4.Notification;
import org.elvin.je4.Producer;
import org.elvin.je4.Subscription;

public class Session implements ants.comm.Session {

	private Hashtable env;

	private Producer prod;

	private Consumer cons;

	private String sessionName = "default";

	/**
	 * Keys are subject strings or Hashtables; Hashtable keys match by content, so a new table with
	 * the same pairs finds the same subscription.
	 */
	private Hashtable subscriptions;

	private Connection conn;

	public Session() {
	}

	public void addRemoteEventListener(RemoteEventListener listener, String subject)
		throws SessionException {
		try {
			if (subscriptions.containsKey(subject)) {

				Subscription s = (Subscription) subscriptions.get(subject);
				s.addNotificationListener(new NotificationParser(listener));
			} else {
				NotificationParser nl = new NotificationParser(listener);
				Subscription s = new Subscription(subject, nl);

				cons.addSubscription(s);

				subscriptions.put(subject, s);
			}
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}
	
	public void addRemoteEventListener(RemoteEventListener listener, Hashtable env) throws SessionException {
		try {
			if (subscriptions.containsKey(env)) {
				Subscription s = (Subscription) subscriptions.get(env);
				s.addNotificationListener(new NotificationParser(listener));
				
			} else {
				NotificationParser nl = new NotificationParser(listener);

				// The subscription expression is whatever ElvinParser.getSubs derives from env;
				// env itself, not that expression, becomes the table key.
				Subscription s = new Subscription(ElvinParser.getSubs(env), nl);
				cons.addSubscription(s);

				subscriptions.put(env, s);
			}
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void close() throws SessionException {
		conn.close();
	}

	public void open(Hashtable env) throws SessionException {
		try {
			this.env = env;
			Connection.useServerDiscovery(false);
			
			String port = (String) env.get(Context.PROVIDER_PORT);
			String ip = (String) env.get(Context.PROVIDER_URL);
			
			conn = new org.elvin.je4.Connection(new ElvinURL("elvin://"+ip+":"+port));

			prod = new Producer(conn);
			cons = new Consumer(conn);

			subscriptions = new Hashtable();
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	public void removeRemoteEventListener(String subject) throws SessionException {
		try {
			Subscription s = (Subscription) subscriptions.get(subject);
			// Removes the whole subscription, so all listeners added under this subject stop
			// receiving.
			cons.removeSubscription(s);

			subscriptions.remove(subject);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}
	
	public void removeRemoteEventListener(Hashtable env) throws SessionException {
			try {
				Subscription s = (Subscription) subscriptions.get(env);
				cons.removeSubscription(s);

				subscriptions.remove(env);
			} catch (IOException e) {
				throw new SessionException(e);
			}
		}

	public void send(Hashtable attributes) throws SessionException {
		try {
			prod.notify(attributes);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}
	
	public void sendObj(Hashtable attributes, Serializable o) throws SessionException {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(ba);
			oos.writeObject(o);
			// Closing the object stream flushes its buffered bytes into ba before toByteArray
			// reads them.
			oos.close();
				
			byte[] b = ba.toByteArray();
			Notification not = ElvinParser.getNotif(attributes);
			
			// The serialized bytes go under the key object, replacing any attribute of that name.
			not.put("object", b);
			
			prod.notify(not);
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

}
