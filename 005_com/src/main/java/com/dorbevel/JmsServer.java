/*
 * Keeps the server side of messaging: queue consumers by name, durable topic managers by name,
 * durable clients by id, and the local connections, incoming topic connections and listener
 * handlers that receive topic messages. The queue, topic, client and connection collections are
 * guarded by this object's monitor, while the handler pool has its own poolLock.
 * distributeTopicMessage delivers in a fixed order: durable subscribers, local connections,
 * incoming connections, then every listener except the sender, and it rethrows a durable dispatch
 * failure only after all the others have been tried. authenticate checks a username against the
 * container's service configuration.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

public class JmsServer extends LoggingComponent implements Runnable {

	/**
	 * Read once at class load from "jms.debug", default false; it gates every console trace in
	 * this class and in JmsClient.
	 */
	public static final boolean debug =
		JavaEnvironment.getBooleanProperty("jms.debug", false);

	private JmsContext context;
	private ContainerBase server;

	private Map queues = new HashMap(); // Map<String, ServerQueueConsumer>
	private Map topics = new HashMap(); // Map<String, DurableTopicManager>

	private List incomingConnections; // List<DorbevelTopicConnection>

	

	/**
	 * Slots can be null after unregisterListener, so readers must skip null entries.
	 */
	private ServerHandler[] listeners;
	private int listenerCount;


	private List localConnections;


	


	private int idCounter;




	/**
	 * The first poolSize slots are filled, and each handler's sequence holds its own index, or -1
	 * once it has been removed.
	 */
	protected ServerHandler[] pool;
	protected int poolSize;
	protected Object poolLock;




	protected Map durableClients; // Map<String, JmsClient>




    /**
     * Throws InvalidDestinationException when no queue is registered under name; it never creates
     * one. A message without a destination is given the queue's own destination, or a new
     * DorbevelQueue of the same name when the consumer holds none.
     */
    public void sendToQueue(String name, DorbevelMessage msg) throws JMSException{
        ServerQueueConsumer queue = findQueue(name);
        if(queue == null)
            throw new InvalidDestinationException("The queue didnt exist");
        if(msg.getJMSDestination() == null){
            if(queue.getQueue() != null){
                msg.setJMSDestination(queue.getQueue());
            } else{
                msg.setJMSDestination(new DorbevelQueue(name));
            }

        }
        queue.deliver(msg);


    }

	
	/**
	 * A new DorbevelQueue is built on each call, but addQueue keeps the consumer that is already
	 * registered under that name, so the new one is only used when none exists.
	 */
	public synchronized ServerQueueConsumer getOrCreateQueue(String name) {
		return addQueue(new DorbevelQueue(name));
	}
	
	public synchronized ServerQueueConsumer addQueue(DorbevelQueue queue) {
        // Keyed by queue name, so a second DorbevelQueue with the same name gets the existing
        // consumer back.
        ServerQueueConsumer rv = (ServerQueueConsumer) queues.get(queue.getQueueName());
        if (rv == null) {
            rv = new ServerQueueConsumer(this, queue);
            queues.put(queue.getQueueName(), rv);
        }
        return rv;
    }
	

	public synchronized ServerQueueConsumer findQueue(String name) {
		return (ServerQueueConsumer) queues.get(name);
	}



	public ContainerBase getServer() {
		return server;
	}




	/**
	 * Detaches the handler from every queue consumer; it stays in the listeners array until
	 * unregisterListener is called.
	 */
	public void removeListener(ServerHandler listener) {
		synchronized (this) {
			for (Iterator i = queues.values().iterator(); i.hasNext();) {
				((ServerQueueConsumer) i.next())
					.removeListener(listener);
			}
		}
	}
	

	public synchronized DurableTopicManager findTopic(String name) {
		return (DurableTopicManager) topics.get(name);
	}
	
	public synchronized void distributeTopicMessage(
		Object sender,
		String name,
		DorbevelMessage msg)
		throws JMSException {
		
		// Keeps the durable dispatch failure so that local, incoming and listener targets still
		// get the message.
		JMSException exc = null;

		if (debug)
			System.out.println(
				"JMS: SERVER: Distributing topic message: "+name+", "+msg+", "+localConnections);
				
		DurableTopicManager manager = (DurableTopicManager) topics.get(name);
		if (manager != null) {
			try {
				manager.dispatch(msg);
			} catch (JMSException e) {
				exc = e;

				// The failure is logged only when the container reports isSecure(), but it is
				// rethrown at the end either way.
				if (server.isSecure())
					log(
						"Error handling durable subscribers for topic '"
							+ name
							+ "': "
							+ e.getMessage());
			}
		}
		
		if (localConnections != null) {
			for (int i = 0; i < localConnections.size(); i++) {
				LocalTopicConnection con =
					(LocalTopicConnection) localConnections.get(i);
				
				if (debug)
					System.out.println(
						"JMS: SERVER: Distributing topic message to local connection: "+con);
				
				con.notifySessions(name, msg);
			}
		}

		if (incomingConnections != null) {
			for (int i = 0; i < incomingConnections.size(); i++) {
				DorbevelTopicConnection con =
					(DorbevelTopicConnection) incomingConnections.get(i);

				try {
					// Each incoming connection gets a new DorbevelTopic of this name; send
					// failures are logged and the loop goes on.
					con.sendDirect(new DorbevelTopic(name), msg);
				} catch (JMSException e) {
					log("Error delegating incoming topic message", e);
				} catch (IOException e) {
					log("Error delegating incoming topic message", e);
				}
			}
		}

		if (listeners != null) {
			// Iterates over a local reference to the array that is current at this point.
			ServerHandler[] tmp = listeners;
			for (int i = 0; i < tmp.length; i++) {
				ServerHandler h = tmp[i];
				if (h != null) {
					try {
						// The handler that sent the message does not get it back, and any
						// Throwable from a handler is dropped.
						if (h != sender) {
							h.sendMessage(name, msg);
						}
					} catch (Throwable t) {
						// don't really care
					}
				}
			}
		}
		
		if (exc != null) {
			throw exc;
		}
	}




	public synchronized void unregisterListener(ServerHandler handler) {
		// Clears every slot that holds the handler, leaving gaps, and decrements listenerCount
		// once for each cleared slot.
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == handler) {
				listeners[i] = null;
				listenerCount--;
			}
		}
	}





	public synchronized int nextId() {
		// Post-increment: the first id returned is 0, then 1, and so on.
		return idCounter++;
	}

	public JmsContext getContext() {
		return context;
	}

	public synchronized void addLocalConnection(LocalTopicConnection con) {
		if (localConnections == null)
			localConnections = new ArrayList();

		// A connection that is already present is not added a second time, so it gets each message
		// once.
		if (!localConnections.contains(con))
			localConnections.add(con);
	}

	public synchronized void removeLocalConnection(LocalTopicConnection con) {
		if (localConnections != null)
			localConnections.remove(con);
	}





	public void removeFromPool(ServerHandler item) {

		synchronized (poolLock) {

			// Returns when the item is not in the pool, which means its sequence is negative, the
			// pool is null, or its slot holds another handler.
			if (item.sequence < 0 || pool == null || pool[item.sequence] != item)
				return;

			if (item.sequence == poolSize - 1)
				pool[--poolSize] = null;
			else {
				// Swap with the last entry: with poolSize 3, removing sequence 0 moves pool[2]
				// into slot 0, clears slot 2, sets poolSize to 2, and sets the moved handler's
				// sequence to 0.
				pool[item.sequence] = pool[--poolSize];
				pool[poolSize] = null;

				pool[item.sequence].sequence = item.sequence;

			}

			item.sequence = -1;
		}
	}




	public synchronized JmsClient getClient(String id) {

		// Returns one JmsClient per id, created on first request; a null id is rejected.
		if(id == null)
			throw new NullPointerException("name was null");

		if (durableClients == null)
			durableClients = new HashMap();

		JmsClient rv = (JmsClient) durableClients.get(id);
		if (rv == null) {
			rv = new JmsClient(this, id);
			durableClients.put(id, rv);
		}

		return rv;
	}



	public void broadcast(AbstractJmsSession session) {
		synchronized (this) { 

			for (Iterator i = queues.values().iterator(); i.hasNext();) {
				((ServerQueueConsumer) i.next()).broadcast(session);

			}
		}
	}



	public void authenticate(String username, String password) throws JMSException {

		if(username == null)
			throw new NullPointerException("username was null");

		AuthPrincipal p = server.getConfig().getServiceConfig().getPrincipal(username);
		// Fails when no principal exists for the username or when p.hasRole(password) returns
		// false.
		if( p == null || !p.hasRole(password))
			throw new JMSSecurityException("Invalid username/password ("+username+")");
	}


}
