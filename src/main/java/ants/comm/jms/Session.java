/*
 * Publishes to and subscribes on a JMS topic behind the ants.comm.Session interface. open looks up
 * a connection factory and a topic through JNDI, using names from the env table. It then builds
 * one connection, one non-transacted session and one publisher, so it must run before every other
 * method. Each listener gets its own topic subscriber, with a selector taken from a string or
 * built by JmsParser.getSubs from a model table. That subscriber is kept in subscriptions under
 * the same key so the matching remove call can close it, while send and sendObj turn a model table
 * into a message through JmsParser and publish it.
 */
package ants.comm.jms;

import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.util.JmsParser;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Session implements ants.comm.Session {
	private Hashtable env;

	protected TopicConnection connection;

	protected Topic topic;

	protected TopicSession session;

	protected TopicSubscriber subscriber;

	protected TopicPublisher publisher;

	private String sessionName = "default";

	private Hashtable subscriptions = new Hashtable();

	public void addRemoteEventListener(
		RemoteEventListener listener,
		String selector)
		throws SessionException {
		try {
			NotificationParser mListener = new NotificationParser(listener);
			// noLocal is false, so this subscriber also receives messages published through this
			// same connection, which a sender listening to its own events needs.
			MessageConsumer subscriber =
				session.createSubscriber(topic, selector, false);
			subscriber.setMessageListener(mListener);
			if (subscriptions == null) {
				System.out.println("NULL!");
			}
			if (subscriber == null) {
				System.out.println("NULL222!");
			}
			if (selector == null) {
				System.out.println("NULL3333!");
			}
			// Hashtable rejects null keys, so a null selector, meaning no filter, is kept under "".
			subscriptions.put(selector == null ? "" : selector, subscriber);
		} catch (JMSException e) {
			throw new SessionException(e);
		}

	}

	public void addRemoteEventListener(
		RemoteEventListener listener,
		Hashtable model)
		throws SessionException {
		try {
			NotificationParser mListener = new NotificationParser(listener);
			MessageConsumer subscriber =
				session.createSubscriber(
					topic,
					JmsParser.getSubs(model),
					false);
			subscriber.setMessageListener(mListener);

			// The key is the model table itself, so removal needs a table equal to it; Hashtable
			// equality compares entries, not identity.
			subscriptions.put(model, subscriber);
		} catch (JMSException e) {
			throw new SessionException(e);
		}

	}

	public void close() throws SessionException {
		// Closes publisher, then session, then connection, the reverse of the order open built
		// them in.
		try {
			((MessageProducer) publisher).close();
			((javax.jms.Session) session).close();
			((Connection) connection).close();
		} catch (JMSException e) {
			throw new SessionException(e);
		}
	}

	public void open(Hashtable env) throws SessionException {
		Context context = null;
		try {
			context = new InitialContext(env);

			TopicConnectionFactory factory =
				(TopicConnectionFactory) context.lookup(
					(String) env.get("ants.comm.connectionfactory"));
			connection = factory.createTopicConnection();
			session =
				connection.createTopicSession(
					false,
					javax.jms.Session.AUTO_ACKNOWLEDGE);
			topic =
				(javax.jms.Topic) context.lookup(
					(String) env.get("ants.comm.topic"));
			// Messages are sent non-persistent, and no subscriber receives anything until the
			// connection is started at the end of open.
			publisher = session.createPublisher(topic);

			((MessageProducer) publisher).setDeliveryMode(
				DeliveryMode.NON_PERSISTENT);
			((Connection) connection).start();
		} catch (NamingException e) {
			closeConnection();
			throw new SessionException(e);
		} catch (JMSException e) {
			closeConnection();
			throw new SessionException(e);
		} finally {
			// The JNDI context is only needed for the two lookups, so it is closed on success and
			// failure alike, and errors from closing it are dropped.
			if (context != null)
				try {
					context.close();
				} catch (NamingException e) {
				}
		}

	}

	/**
	 * Closes the connection that a failed open has made, and with it its session and publisher,
	 * so that its threads end; open then throws its own error.
	 */
	private void closeConnection() {
		if (connection != null)
			try {
				((Connection) connection).close();
			} catch (JMSException e) {
			}
	}

	public void removeRemoteEventListener(String selector)
		throws SessionException {
		try {
			// The null-to-"" mapping mirrors the add method; an unknown selector makes get return
			// null, so the close call then throws NullPointerException instead of
			// SessionException.
			if (selector == null)
				selector = "";
			((TopicSubscriber) subscriptions.get(selector)).close();
			subscriptions.remove(selector);
		} catch (JMSException e) {
			throw new SessionException(e);
		}
	}

	public void removeRemoteEventListener(Hashtable model)
		throws SessionException {
		// A model with no equal key in subscriptions gives null here, and the close call then
		// throws NullPointerException.
		try {
			((TopicSubscriber) subscriptions.get(model)).close();
			subscriptions.remove(model);
		} catch (JMSException e) {
			throw new SessionException(e);
		}
	}

	public void send(Hashtable model) throws SessionException {
		try {
			publisher.publish(JmsParser.getMsg(session, model));

		} catch (JMSException e) {
			throw new SessionException(e);
		}
	}

	public void sendObj(Hashtable model, Serializable msg)
		throws SessionException {
		try {
			publisher.publish(JmsParser.getObjMsg(session, model, msg));

		} catch (JMSException e) {
			throw new SessionException(e);
		}
	}

}
