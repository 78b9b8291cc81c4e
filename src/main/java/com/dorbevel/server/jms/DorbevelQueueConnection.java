/*
 * Client-side JMS queue connection that reaches a JMS server over a socket opened lazily.
 * ensureConnected builds the ServerConnection on first need, and the send, consumer and client-ID
 * methods call it whenever the socket connection is null. Sessions, browsers and connection
 * consumers are created only while the connection is open; close runs the base close and then
 * always drops the socket. Temporary queues are kept in a list guarded by this object's lock and
 * found by their numeric id. The first queue added to an empty list starts a ConnectionReader
 * thread.
 */
package com.dorbevel.server.jms;

import com.dorbevel.BaseConnection;
import com.dorbevel.ConnectionReader;
import com.dorbevel.JmsQueueBrowser;
import com.dorbevel.QueueServerSession;
import com.dorbevel.JmsServer;
import com.dorbevel.MessageEnumeration;
import com.dorbevel.MessageImpl;
import com.dorbevel.MessageSelector;
import com.dorbevel.ServerConnection;
import com.dorbevel.SocketConnection;
import com.dorbevel.QueueSessionImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.DeliveryMode;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Queue connection
 *
 */
public class DorbevelQueueConnection
	extends BaseConnection
	implements QueueConnection
{
	protected InetAddress host;
	protected int port;
	protected String username;
	protected String password;
	public QueueServerSession connectionConsumer;
	/**
	 * Null until ensureConnected succeeds, and null again after disconnect; most methods test it
	 * and connect on demand.
	 */
	private ServerConnection socketConnection;

	/**
	 * Created when the first temporary queue is added, and null until then.
	 */
	List temporaryQueues; // [DorbevelTemporaryQueue]

	/**
	 * Stop connection.
	 */
	public void stop() throws JMSException
	{
		// Refuses a closed connection before handing off to the base stop.
		if(closed)
			throw new javax.jms.IllegalStateException("QueueConnection is closed");
		super.stop();
	}

	/**
	 * Close connection and disconnect from the server.
	 */
	public void close() throws JMSException
	{
		// A second close does nothing. The finally block disconnects the socket even when the base
		// close throws.
		if(!closed)
		{
			try
			{
				super.close();
			}
			finally
			{
				disconnect();
			}
		}
	}

	/**
	 * Create connection consumer.
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue,String messageSelector,
			ServerSessionPool sessionPool,int maxMessages) throws JMSException
	{
		if(closed)
			throw new javax.jms.IllegalStateException("QueueConnection is closed");
		// Each call builds a new QueueServerSession, which serves as the connection consumer for
		// the given queue.
		return new QueueServerSession(this,queue,messageSelector,sessionPool,maxMessages);
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination,String messageSelector,
			ServerSessionPool sessionPool,int maxMessages) throws JMSException
	{
		// A destination that is not a Queue fails here with ClassCastException.
		return createConnectionConsumer((Queue) destination,messageSelector,sessionPool,maxMessages);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,String name,String messageSelector,
			ServerSessionPool sessionPool,int maxMessages) throws JMSException
	{
		// This connection serves queues only, so durable topic consumers are always refused.
		throw new javax.jms.IllegalStateException("Not a topic connection");
	}

	public Session createSession(boolean transacted,int acknowledgeMode) throws JMSException
	{
		// A generic session request is answered with a queue session.
		return createQueueSession(transacted,acknowledgeMode);
	}

	/**
	 * Create queue session.
	 */
	public QueueSession createQueueSession(boolean transacted,int aknowledgeMode) throws JMSException
	{
		if(closed)
			throw new javax.jms.IllegalStateException("QueueConnection is closed");
		QueueSessionImpl session = new QueueSessionImpl(this,transacted,aknowledgeMode);
		addSession(session);
		return session;
	}

	public MessageEnumeration registerConsumer(JmsQueueBrowser spec) throws JMSException
	{
		// ensureConnected either sets socketConnection or throws, so the next line runs only with
		// a live server connection.
		if(socketConnection == null)
		{
			ensureConnected();
		}

		return socketConnection.createConsumer(spec);
	}

	public void unregisterConsumer(MessageEnumeration consumer) throws JMSException
	{
		if(socketConnection == null)
		{
			ensureConnected();
		}
		socketConnection.recoverConsumer(consumer);
	}

	/**
	 * Send message to destination.
	 */
	public void sendMessage(DorbevelDestination dest,MessageImpl message,boolean confirm)
		throws JMSException
	{
		if(socketConnection == null)
			ensureConnected();
		socketConnection.sendMessage(dest,message,false);
	}

	public void sendClientId(String clientId) throws JMSException
	{
		if(socketConnection == null)
			ensureConnected();
		socketConnection.deleteDestination(clientId);
	}

	public QueueBrowser createBrowser(QueueSessionImpl session,DorbevelQueue queue,MessageSelector selector)
		throws InvalidDestinationException,JMSException
	{
		if(closed)
			throw new javax.jms.IllegalStateException("QueueConnection is closed");
		return new JmsQueueBrowser(session,queue,selector);
	}

	/**
	 * Make sure connection is connected.
	 */
	public void ensureConnected() throws JMSException
	{
		// Checked before connecting, so a closed connection never reopens its socket.
		if(closed)
			throw new javax.jms.IllegalStateException("QueueConnection is closed");
		if(socketConnection == null)
		{
			try
			{
				// Opens a TCP socket to the configured host and port and wraps it with the stored
				// credentials. The server connection gets a back reference to this object. Its id
				// becomes handlerId, which temporary destinations later build into their names.
				socketConnection = new ServerConnection(new SocketConnection(
						new Socket(host,port)),username,password);
				socketConnection.queueConnection = this;
				handlerId = socketConnection.getId();
				if(JmsServer.debug)
					System.out.println("JMS: CLIENT: Connected "+handlerId+" ("+(clientId==null ? "unidentified" : clientId)+")");

				// A client ID known before connecting is sent to the server once the link exists.
				if(clientId != null)
					socketConnection.setClientID(clientId);
			}
			catch(IOException e)
			{
				// The IOException detail is dropped; the message reports only the host and port.
				throw new JMSException("Unable to connect to JMSServer ("+host+':'+port+')');
			}
		}
		if(socketConnection == null)
			throw new NullPointerException("Connection was null");
	}

	/**
	 * Disconnect from server. The socket connection will be closed, but this
	 * object is not closed.
	 */
	public void disconnect()
	{
		// Does not set closed, so a later call that needs the server reconnects through
		// ensureConnected.
		if(socketConnection != null)
		{
			socketConnection.close();
			socketConnection = null;
		}
	}

	/**
	 * Get string representation.
	 */
	public String toString()
	{
		// Shows the live server connection if there is one, otherwise the target host:port.
		if(socketConnection != null)
			return "QueueConnection "+socketConnection;
		return "QueueConnection "+host+':'+port;
	}

	protected void applyClientId(String clientId) throws InvalidClientIDException, JMSException
	{
		// Connects first, so setting a client ID may open the socket.
		ensureConnected();
		socketConnection.setClientID(clientId);
	}

	public ServerConnection getDelegate() throws JMSException
	{
		// ensureConnected either fills socketConnection or throws, which ends the loop. Another
		// pass runs only if another thread disconnects in between.
		ServerConnection c = socketConnection;
		while(c == null)
		{
			ensureConnected();
			c = socketConnection;
		}

		return c;
	}

	public synchronized boolean hasTemporaryQueues()
	{
		boolean retval = false;

		// Returns false once the connection is closed, even if queues remain in the list.
		if(!closed && temporaryQueues.size() > 0)
			retval = true;

		return retval;
	}

	/**
	 * Synchronized with removal and lookup, so adding to the list and the reader-start check
	 * happen as one step.
	 */
	public synchronized DorbevelTemporaryQueue createTemporaryQueue(QueueSessionImpl session) throws JMSException
	{
		DorbevelTemporaryQueue q = new DorbevelTemporaryQueue(session);

		if(temporaryQueues == null)
			temporaryQueues = new ArrayList();
		temporaryQueues.add(q);

		// A size of 1 right after adding means the list was empty before, so only the first queue
		// in an empty list starts a reader. For example, creating A gives size 1 and starts a
		// thread; creating B gives size 2 and starts none; removing both and creating C gives size
		// 1 and starts another. No thread starts on a closed connection.
		if(hasTemporaryQueues() && temporaryQueues.size() == 1)
		{
			// first temporary queue: start the reader thread
			ConnectionReader reader = new ConnectionReader(this);
			Thread t = new Thread(reader);
			t.start();
		}

		return q;
	}

	public synchronized void removeTemporaryQueue(DorbevelTemporaryQueue queue)
	{
		if(temporaryQueues != null)
			temporaryQueues.remove(queue);
	}

	/**
	 * Delivers as non-persistent with priority 0 and time-to-live 0. An unknown or already removed
	 * id raises JMSException.
	 */
	public void sendToTemporaryQueue(int destinationId, MessageImpl message) throws JMSException
	{
		DorbevelTemporaryQueue queue = findTemporaryQueue(destinationId);
		if(queue != null)
			queue.deliver(message,DeliveryMode.NON_PERSISTENT,0,0);
		else
			throw new JMSException("No such temporary queue: "+destinationId+", it is most likely closed/deleted");
	}

	/**
	 * Linear scan comparing each queue's sessionId, the number drawn from the temporary queue's
	 * counter. Returns null when no list exists or nothing matches.
	 */
	public synchronized DorbevelTemporaryQueue findTemporaryQueue(int destinationId)
	{
		if(temporaryQueues != null)
		{
			for(int x = 0;x < temporaryQueues.size();x++)
			{
				DorbevelTemporaryQueue q = (DorbevelTemporaryQueue) temporaryQueues.get(x);
				if(q.sessionId == destinationId)
					return q;
			}
		}

		return null;
	}

	/**
	 * Only stores the target and the credentials; no socket is opened until ensureConnected runs.
	 */
	public DorbevelQueueConnection(String name,InetAddress host,int port,String username,String password,String clientId) throws JMSException
	{
		super(name,clientId);

		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
}
