/*
 * Keeps one lazily opened ConnectionLock to a remote server: connect() opens a socket, logs in
 * with the stored user name and password, applies the client id and starts a background thread
 * that executes run(). Most operations call connect() first, so they reopen the session after
 * releaseSession has cleared it. run() receives messages under the session's monitor and routes
 * each to the durable subscriber registered under its pending topic name or to deliverMessage. The
 * subscribers map is shared by createSubscriber, start, close and run, and close() shuts
 * subscribers, then the superclass, then the session.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.TopicSubscriber;

/**
 * Convinience connection that automatically connects to a server and
 * authenticates with the given username and password.
 */
public class ClientTopicConnection extends DorbevelTopicConnection
{
	protected String      userName;
	protected String      password;
	/**
	 * Subscription names that flushPending sends to the session, oldest first.
	 */
	protected List        pendingSubscriptions = new ArrayList();
	/**
	 * Null until connect() opens it and again after releaseSession; run() and getSession both read
	 * it.
	 */
	ConnectionLock     session;
	/**
	 * Subscription name to DurableTopicSubscriber, created on first createSubscriber and reset to
	 * null by close.
	 */
	protected Map         subscribers;

	protected void flushPending()
	throws JMSException
	{
		// Removing from the head keeps send order; if session.subscribe throws, the remaining
		// names stay queued.
		while (!pendingSubscriptions.isEmpty())
		{
			String s = (String) pendingSubscriptions.remove(0);
			session.subscribe(s);
		}
	}

	public synchronized void subscribe(String subscriptionName)
	throws JMSException
	{
		if (session == null)
		{
			// Opens the session on demand so a released connection can still subscribe.
			connect();
		}
		session.subscribe(subscriptionName);
	}

	public synchronized void close()
	throws JMSException
	{
		if(JmsServer.debug)
			System.out.println
				("JMS: CLIENT: Close TopicConnection "+connectionId);

		// The debug line is printed even for a repeated close; only the teardown below is skipped.
		if (closed)
			return;

		try
		{
			if(subscribers != null)
			{
				Iterator subs = subscribers.values().iterator();
				while(subs.hasNext())
				{
					DurableTopicSubscriber ds = (DurableTopicSubscriber)subs.next();
					ds.close();
				}
				subscribers = null;
			}
		}
		finally
		{
			// The nested finally blocks make releaseSession run even when closing a subscriber or
			// super.close() throws.
			try
			{
				super.close();
			}
			finally
			{
				releaseSession();
			}
		}
	}

	/**
	 * creates a new Client-Connection to a RemoteServer
	 */
	public ClientTopicConnection(InetAddress host, int port,
			String userName, String password, String clientId)
	throws IOException, JMSException
	{
		super(host, port, clientId);

		this.userName = userName;
		this.password = password;

		// Connecting here means a constructed object already has a live session and reader thread;
		// a socket failure surfaces as a JMSException.
		connect();
	}

	public void unsubscribe(String subscriptionName)
	throws JMSException
	{
		connect();
		session.unsubscribe(subscriptionName);
	}

	public void deleteSubscription(String subscriptionName)
	throws JMSException
	{
		// getSession keeps calling connect until a session exists, so this also reconnects a
		// released connection.
		getSession().deleteSubscription(subscriptionName);
	}

	public synchronized TopicSubscriber
			createSubscriber(DorbevelTopicSession topicSession,
	DorbevelTopic topic,
	String subscriptionName,
	String selector, boolean noLocal)
	throws InvalidDestinationException,
			InvalidSelectorException,
			JMSException
	{
		connect();
		if(subscribers == null)
			subscribers = new HashMap();

		DurableTopicSubscriber ds = new DurableTopicSubscriber(topicSession,
			topic, selector,noLocal, subscriptionName);

		// A second subscriber with the same name replaces the first, and the old one is closed.
		DurableTopicSubscriber old = (DurableTopicSubscriber)
			subscribers.put(subscriptionName, ds);
		if(old != null)
			old.close();

		// The selector is compiled only when one was given; otherwise null is passed.
		session.addSubscription(topic.getTopicName(),
			subscriptionName,
			(selector==null) ? null : MessageSelector.compile(selector));
		return ds;
	}

	protected void releaseSession()
		//wird im SYNC-Block gerufen
	{
		if (session != null)
		{
			// Clearing the field lets the next connect() open a fresh session and makes the reader
			// thread exit through its null check.
			session.close();
			session = null;
		}
	}
	public synchronized void start()
	throws JMSException
	{
		connect();
		super.start();
		// Queued subscriptions are sent only after the superclass has started.
		flushPending();
 		if(subscribers != null)
 		{
  			Iterator iter = subscribers.values().iterator();
  			while(iter.hasNext())
  			{
				Object subscriber = iter.next();
				// Wakes any thread waiting on a subscriber's monitor, now that the connection is
				// started.
				synchronized(subscriber)
				{
					subscriber.notifyAll();
				}
  			}
 		}
	}

	public ConnectionLock getSession() throws JMSException
	{
		// Reads the field once into a local so a concurrent release cannot null it between the
		// check and the return.
		ConnectionLock session2 = session;
		while (session2 == null)
		{
			connect();
			session2 = session;
		}
		return session2;
	}

	public void run()
	{
		try
		{
			boolean _important = false;
			String _pendingTopic = null;

			DorbevelMessage msg = null;
			ConnectionLock temp = null;
			while (running)
			{
				try
				{
					// Receiving and clearing pendingTopic, pendingFlag and pendingIndex under the
					// same lock means each pending topic is handled only once.
					synchronized (session)
					{
						msg = session.receive();

						_pendingTopic = session.pendingTopic;
						if (_pendingTopic != null)
						{
							_important = session.pendingFlag;
							session.pendingFlag = false;
							session.pendingTopic = null;
							session.pendingIndex = -1;
						}
					}
				}
				catch (InterruptedException interruptedexception)
				{
					running = false;
					return;
				}
				catch (NullPointerException exception)
				{
					// Locking on a session that was released to null throws NullPointerException;
					// that case ends the thread quietly, anything else is rethrown.
					if (session == null)
					{
						// session has closed
						return;
					}
					throw exception;
				}

				if (_pendingTopic != null)
				{
					if(JmsServer.debug)
						System.out.println("JMS: CLIENT: Handler "+
							session.handlerId+
							": Received topic message to '"+_pendingTopic+"'");
					// A flagged message goes to the durable subscriber registered under that topic
					// name; otherwise a non-null message goes to deliverMessage.
					if(_important)
						((DurableTopicSubscriber) subscribers.get(_pendingTopic)).addMessage(msg, false);
					else if (msg != null)
					{
						deliverMessage(_pendingTopic, msg);
					}
				}

				Thread.yield();
			}
		}
		catch (JMSException exception)
		{
			// Errors after running was cleared are ignored; otherwise the loop stops and the
			// message is kept in errorMessage.
			if (!running)
				return;

			running = false;
			errorMessage = exception.getMessage();
		}
	}

	public void publish(DorbevelDestination destination, DorbevelMessage msg,
			boolean reconnect)
	throws IOException,
			JMSException
	{
		if (this.session == null)
		{
			// When closed and reconnect is set, closed is cleared just for the connect() call so
			// it does not throw, then set back.
			if (closed && reconnect)
			{
				closed = false;
				connect();
				closed = true;
			}
			else
			{
				connect();
			}
		}

		session.publish(destination, msg, false);
		// The locally delivered copy gets this connection's id and the next value of the shared
		// static counter, leaving the published message unchanged.
		msg = msg.copy();
		msg.messageIdHigh = connectionId;
		msg.messageId = ConnectionLock.nextMessageId++;
		deliverMessage(destination.getName(), msg);
	}

	public synchronized void sendMessage(DorbevelDestination destination,
			DorbevelMessage msg)
	throws IOException,
			JMSException
	{
		if (session == null)
			connect();

		// An id of 0 counts as unassigned; a message that already has an id keeps it.
		if (msg.messageId == 0)
			msg.messageId = ConnectionLock.nextMessageId++;
		session.publish(destination, msg, false);
	}

	protected void setClientId(String clientId)
	throws InvalidClientIDException,
			JMSException
	{
		connect();
		session.setClientId(clientId);
	}

	protected void connect()
	throws JMSException
	{
		// Throws IllegalStateException once closed; does nothing while a session already exists.
		if(closed)
			throw new javax.jms.IllegalStateException
			("TopicConnection is closed");

		if (session == null)
		{
			try
			{
				session = new ConnectionLock(new SocketConnection
					(new Socket(host, port)),
					userName, password);
				// Back-reference from the session to this connection.
				session.connection = this;
				connectionId = session.getConnectionId();

				if(JmsServer.debug)
					System.out.println
						("JMS: CLIENT: Connected "+connectionId+" ("+
							(clientId==null ? "unidentified" : clientId)+")");

				if (clientId != null)
					session.setClientId(clientId);

				// Set before the thread starts so run() enters its loop.
				running = true;

				Thread t = new Thread(this);
				t.setName("PointcastTopicConnection");
				t.start();
			}
			catch (IOException ioexception)
			{
				// Wraps the socket failure with host and port, appending its message only when
				// that is non-null.
				throw new JMSException("Unable to connect to JMSServer ("+
					this.host+":"+this.port+")"+
					(ioexception.getMessage()!=null ?
					": "+ioexception.getMessage() : ""));
			}
		}
	}
}
