/*
 * Abstract client-side topic connection that creates topic sessions and connection consumers and
 * fans incoming messages out to every registered session. Subclasses supply the transport
 * operations (subscribing, sending, forwarding, removing subscriptions and temporary topics),
 * while this class keeps the server address and port and a running flag. Sessions registered by
 * createTopicSession are the ones iterated by notifySessions and handleTemporaryMessage. Creation
 * methods refuse work once the inherited closed flag is set, and close stops the connection before
 * the base class closes it.
 */
package com.dorbevel.server.jms;

import com.dorbevel.AbstractJmsSession;
import com.dorbevel.BaseConnection;
import com.dorbevel.DorbevelTopicSession;
import com.dorbevel.JmsServer;
import com.dorbevel.MessageImpl;
import com.dorbevel.ProtocolNames;
import com.dorbevel.TopicServerSession;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Only DorbevelTopicSession instances may be added as sessions. notifySessions and
 * handleTemporaryMessage cast every session to that type and would throw ClassCastException
 * otherwise.
 */
abstract public class DorbevelTopicConnection extends BaseConnection
    implements TopicConnection, ProtocolNames, Runnable
{
    /**
     * The address of the server
     */

    public InetAddress address;

    /**
     * The port on the server
     */

    public int port;

    /**
     * Set to false by initState during construction; nothing else in this class changes it.
     */
    public boolean running;

    public String clientId2;
    /**
     * Empty hooks that subclasses may override to act when the connection starts or stops.
     */
    public void onStart() throws JMSException {}
    public void onStop() throws JMSException {}

    public abstract void removeSubscription(String s)
    	throws JMSException;
    public abstract TopicSubscriber createSubscriber(DorbevelTopicSession s,DorbevelTopic t,String selector, String name, boolean noLocal)
    	throws InvalidDestinationException, InvalidSelectorException, JMSException;
    public abstract void removeTemporaryTopic(String name)
    	throws JMSException;
    public abstract void sendMessage(DorbevelDestination dest, MessageImpl imp, boolean b)
    	throws IOException, JMSException;
    public abstract void forwardMessage(DorbevelDestination dest, MessageImpl imp)
        throws IOException, JMSException;
    public abstract void unregisterSubscriber(String sid)
        throws JMSException;

    /**
     * Stops and closes the connection
     */

    public synchronized void close() throws JMSException
    {
        // Stopping precedes the inherited close; both this and createTopicSession are synchronized
        // on the connection, so a session cannot be added while closing.
        stop();
        super.close();
    }

    /**
     * Delivers one arrived message to each session under subscription id sid, passing false as
     * addMessage's third argument; every session receives the same message object.
     */
    public void notifySessions(String sid, MessageImpl msg)
    {
        if (JmsServer.debug)
            System.out.println("JMS: CLIENT: Handler "+handlerId+": Notify sessions of arrived message "+msg.idLow+" to "+sid);

        AbstractJmsSession sessions[] = getSessions();

        // With zero registered sessions nothing receives the message.
        for (int i=0; i < sessions.length; i++)
        {
            ((DorbevelTopicSession)sessions[i]).addMessage(sid, msg, false);
        }
    }

    private final void initState()
    {
        running = false;
    }

    public DorbevelTopicConnection(String clientId1,
                                   InetAddress address,
                                   int port, String clientId) throws IOException, JMSException
    {
        // Both client ids go straight to the base constructor; initState then resets running
        // before address and port are stored.
        super(clientId1, clientId);
        initState();
        this.address = address;
        this.port = port;
    }

    // TopicConnection
    public synchronized TopicSession createTopicSession(boolean transacted,int ackMode)
        throws JMSException
    {
        // closed is inherited; creating after close fails with the JMS IllegalStateException, not
        // java.lang's.
        if (closed)
            throw new javax.jms.IllegalStateException("TopicConnection is closed");

    	// The session is given this connection as owner and registered, so later notifySessions
    	// and handleTemporaryMessage calls reach it.
    	DorbevelTopicSession session = new DorbevelTopicSession(this,transacted,ackMode);
    	addSession(session);
    	return session;
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic,String msgSelector,
    	ServerSessionPool pool, int i)
	    throws JMSException
	{
        if (closed)
            throw new javax.jms.IllegalStateException("TopicConnection is closed");

        // The selector, pool and int argument are passed unchanged to TopicServerSession.
        return new TopicServerSession(this,topic,msgSelector,pool,i);
	}

    public ConnectionConsumer createConnectionConsumer(Destination destination,String msgSelector,
    	ServerSessionPool pool, int i)
	    throws JMSException
	{
        // The cast happens before the closed check, so a destination that is not a Topic throws
        // ClassCastException even on a closed connection.
        return createConnectionConsumer((Topic) destination,msgSelector,pool,i);
	}

    public Session createSession(boolean transacted,int ackMode)
        throws JMSException
    {
        // Delegating here means every session created on this connection, through either method,
        // is a DorbevelTopicSession.
        return createTopicSession(transacted,ackMode);
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,String durableName, String msgSelector,
        ServerSessionPool pool,int i)
        throws JMSException
    {
        if (closed)
            throw new javax.jms.IllegalStateException("TopicConnection is closed");

        return new TopicServerSession(this,topic,msgSelector,pool,i);
    }

    /**
     * Routes a message for temporary destination number i to each session's temporary subscribers;
     * unlike notifySessions this runs synchronized on the connection.
     */
    public synchronized void handleTemporaryMessage(int i, MessageImpl msg)
    {
        if (JmsServer.debug)
            System.out.println("JMS: CLIENT: Handler "+handlerId+": Handle temporary message: "+i);

        AbstractJmsSession sessions[] = getSessions();

        for (int j=0; j < sessions.length; j++)
        {
            ((DorbevelTopicSession)sessions[j]).dispatchToTemporarySubscribers(i, msg);
        }
    }
}
