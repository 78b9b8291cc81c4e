/*
 * Messages get a process-wide id from a static counter paired with this connection's handler id
 * before the factory distributes them. Registration with the factory's local connection list
 * happens on the first unregisterSubscriber call and is undone by stop. applyClientId binds the
 * connection to a JmsClient, which durable subscribers and removeTemporaryTopic need; close
 * detaches it. getDelegate always throws.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.IOException;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.TopicSubscriber;

// Topic connection used by JMS code running inside the server; messages and
// sessions are handed directly to the local JmsServer instead of a socket.
public class LocalTopicConnection extends DorbevelTopicConnection
{
    /**
     * Shared by every instance and only changed while holding the class lock; it starts at 1.
     */
    private static int nextHandlerId = 1;
        
    private JmsServer factory;
    private boolean registered;
    private JmsClient clientState;
    
    public void run ()
    {
    }

    public void sendMessage (DorbevelDestination dest, MessageImpl msg, boolean ignoreClosed)        
        throws JMSException
    {
        synchronized (LocalTopicConnection.class)
        {
            // The id is taken before the closed check, so a rejected send still uses up a counter
            // value.
            msg.idLow = nextHandlerId++;
        }
        // ignoreClosed lets a caller still send after the connection is closed.
        if (closed && !ignoreClosed)
        {
            throw new javax.jms.IllegalStateException("TopicConnection is closed");
        }

        // Each message id pairs idHigh (the handler id) with idLow (the shared counter), e.g.
        // handler 7 and counter 42.
        msg.idHigh = handlerId;
        factory.distributeTopicMessage (this, dest.getDestinationName(), msg.copy());
    }

    public void forwardMessage (DorbevelDestination dest, MessageImpl msg)
    {
    }
    
    /**
     * The id argument is not read; the first call adds this connection to the factory, and the
     * flag stops a repeat add until stop clears it.
     */
    public void unregisterSubscriber (String id)
    {
        if (!registered)
        {
            registered = true;
            factory.addLocalConnection (this);
        }        
    }
    
    /**
     * Fails once closed; otherwise stops the base connection and then removes this one from the
     * factory if it was added.
     */
    public void stop ()
        throws JMSException
    {
        if (closed)
        {
            throw new javax.jms.IllegalStateException("TopicConnection is closed");
        }
        
        super.stop();
        if (registered)
        {
            factory.removeLocalConnection (this);
            registered = false;
        }
    }
    
    public void close ()
        throws JMSException
    {
        if (!closed)
        {
            if (JmsServer.debug)
            {
                System.out.println ("JMS: CLIENT: Handler " + handlerId + ": Closing (" + clientState + ")");
            }
            try 
            {
                // stop runs before super.close while closed still reads false, so its closed check
                // does not throw.
                stop();
                super.close();
            } 
            finally 
            {
                // In finally so the JmsClient no longer points at this connection even if stop or
                // super.close throws.
                if (clientState != null)
                {
                    clientState.setAttachment (null);
                    clientState = null;
                }
            }            
        }
    }
    
    public TopicSubscriber createSubscriber (DorbevelTopicSession session, DorbevelTopic topic, String name, String sel, boolean nolocal)
        throws InvalidDestinationException, InvalidSelectorException, JMSException
    {
        if (JmsServer.debug)
        {
            System.out.println ("JMS: SERVER: Handler " + handlerId + ": Session " + session.sessionId + 
                ": Create local durable subscriber: Topic: " + topic.getTopicName() + ", Name: " + name + 
                ", selector: " + sel + ", no local: " + nolocal);
        }
    
        // clientState is set only by applyClientId, so without a client id durable subscribers are
        // refused.
        if (clientState == null)
        {
            throw new InvalidDestinationException ("clientID is not set and required for durable topic subscriptions, call setClientID(...) " + 
                                                "or configure the connection factory used to define a client identity (" + 
                                                (userName == null ? "unknown" : userName) + ")");
        }

        // The durable subscription is looked up under the factory lock using the factory's topic
        // of the same name; the selector is compiled only when one is given.
        synchronized (factory)
        {
            TopicConsumer cons = new TopicConsumer (session, topic, sel, nolocal,
                clientState.getDurableSubscription (factory.getTopic(topic.getTopicName()), name,
                                                    (sel == null) ? null : MessageSelector.compile(sel)));
            return cons;
        }        
    }
    
    /**
     * Under the client's lock, a client that is already ready is refused: with
     * InvalidClientIDException if it is attached to anything other than a closed
     * LocalTopicConnection, otherwise with InternalError, since close should have detached it. A
     * free client gets this connection attached.
     */
    protected void applyClientId (String clientId)
        throws InvalidClientIDException,JMSException
    {
        JmsClient client = factory.getClient (clientId);
        synchronized (client)
        {
            if (client.isReady (false))
            {
                Object a = client.getAttachment();
                if (!(a instanceof LocalTopicConnection) || !((LocalTopicConnection) a).closed)
                {
                    throw new InvalidClientIDException ("Client '" + clientId + "' is already connected");
                }
                else
                {
                    throw new InternalError ("LocalTopicConnection was closed but still attached to client");
                }
            }
            client.setAttachment (this);
        }
        this.clientId = clientId;                
        clientState = client;
        
    }
    
    public void removeTemporaryTopic (String name)
        throws JMSException
    {
        // Needs the same client binding as durable subscribers; the unsubscribe then runs under
        // the factory lock.
        if (clientState == null)
        {
            throw new InvalidDestinationException ("clientID is not set and required for durable topic subscriptions, call setClientID(...) " + 
                                                "or configure the connection factory used to define a client identity");
        }

        synchronized (factory)
        {
            clientState.unsubscribe (name);
        }        
    }
    
    public void removeSubscription (String name)
        throws JMSException
    {
    }

    public ServerConnection getDelegate ()
        throws JMSException
    {
        // There is no network connection behind a local connection, so there is no delegate to
        // return.
        throw new JMSException ("Local state, no connection exists");        
    }
    
    public ThreadPool getWorkerThreadGroup()
    {
        // Worker threads come from the owning server's shared pool.
        return factory.getServer().getThreadPool();
    }

    protected void forwardSession (AbstractJmsSession session)
        throws JMSException
    {
        // Sessions are closed directly on the factory.
        factory.closeSession (session);
    }
        
    public LocalTopicConnection (String un, JmsServer factory, String clientId)
        throws IOException, InstantiationException, JMSException
    {
        super (un, factory.getConfig2().getAddress(), factory.getConfig2().getPort(), clientId);
        this.factory = factory;
        // The handler id comes from the factory and becomes idHigh on every message this
        // connection sends.
        handlerId = factory.allocateId();
        // With a null client id, clientState stays null until a client id is applied.
        if (clientId != null)
        {
            applyClientId (clientId);
        }
    }
}
