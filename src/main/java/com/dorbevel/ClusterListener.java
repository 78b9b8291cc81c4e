/*
 * Keeps this server in a cluster by exchanging JMS messages over a multicast topic connection, and
 * tracks which peers have announced themselves. The constructor opens the connection, session,
 * publisher and subscriber. run, on a thread the caller starts, blocks on the subscriber, handles
 * serverIdentification messages itself by updating the peer list, and passes other typed messages
 * to the handler registered for that type through addService. A publish failure closes the
 * connection, which makes the receive loop fail, reconnect and announce itself again.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.cluster.ServerIdentification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class ClusterListener implements Runnable, ClusterMessenger
{
    /**
     * Read once when the class loads, from the cluster.debug system property, defaulting to false.
     */
    public static final boolean debugEnabled = SystemProperties.getBooleanProperty("cluster.debug", false);

    protected boolean running;
    private ApplicationServer server;
    /**
     * Maps a JMS message type to its MessageHandler; every access in this class synchronizes on
     * the map itself.
     */
    protected Map services;
    protected Topic topic;
    protected TopicConnection connection;
    protected TopicSession session;
    protected TopicPublisher publisher;
    protected TopicSubscriber subscriber;
    public InetAddress address;
    public int port;
    public long serverId;
    protected boolean joined;

    /**
     * Only the first peerCount slots hold peers; the array is created on the first join and
     * doubled when full.
     */
    public ServerIdentification [] knownPeers;
    public int peerCount;

    /**
     * Called by the constructor and again by run after a failure, each time replacing all five
     * fields. The subscriber's noLocal flag is true, so messages published on this connection are
     * not delivered back to it, and its null selector accepts every message on the topic.
     */
    public void connect() throws JMSException, IOException
    {
        connection = new MulticastTopicConnection("Cluster connection", address, port, serverId, null);
        connection.start();

        session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);

        topic = session
            .createTopic("OrionContext");

        publisher = session.createPublisher(topic);

        subscriber = session.createSubscriber(topic, null, true);
    }

    public void run()
    {
        Thread.currentThread().setName("ClusterListener");
        long start = System.currentTimeMillis();
        int retryTime = 1;
        int connectAttems = 0;
        //try to join the cluster
        sendIdentification(true,true);
        try
        {
            while (running)
            {
                try
                {
                    Message message = subscriber.receive();

                    // A null receive means the consumer was closed: after shutdown the loop ends,
                    // otherwise it is turned into a JMSException so the reconnect branch below
                    // handles it.
                    if (message == null)
                    {
                        if (!running)
                            break;

                        throw new JMSException("Connectivity failure");
                    }

                    if (debugEnabled)
                        System.out.println(
                            "Received cluster-message: "
                                + message.getJMSType()
                                + "...");

                    String type = message.getJMSType();

                    if (type == null)
                    {
                        continue;
                    }
                    else if (type.equals("serverIdentification"))
                    {
                        handleIdentification(message);
                    }
                    else
                    {
                        MessageHandler handler;

                        // The handler is looked up under the map lock but invoked outside it, so a
                        // slow handler does not hold up addService or removeService.
                        synchronized (services)
                        {
                            handler = (MessageHandler) services.get(type);
                        }

                        if (handler != null)
                            handler.onMessage(message);
                    }
                }
                catch (JMSException e)
                {
                    //try to rejoin the cluster
                    if (running)
                    {
                        joined = false;

                        if (server != null)
                            server.log("Error while listening to the cluster", e);

                        System.err.println("Error while listening to the cluster: " + e.getMessage());

                        // Retries every four seconds until connect succeeds, printing a dot per
                        // failed attempt; the old connection is closed first with errors ignored,
                        // and an interrupted sleep ends run through the outer catch.
                        for (;;)
                        {
                            try
                            {
                                try
                                {
                                    connection.close();
                                }
                                catch (JMSException e3)
                                {}
                                connect();
                                joined = true;
                                // Asks for feedback so peers record this server again and reply
                                // with their own identification.
                                sendIdentification(true,true);
                                break;
                            }
                            catch (JMSException e2)
                            {
                                System.err.print(".");
                                Thread.sleep(4000);
                            }
                            catch (IOException e2)
                            {
                                System.err.print(".");
                                Thread.sleep(4000);
                            }
                        }

                        if (server != null)
                            server.log("Rejoined the cluster");

                        System.out.println("Rejoined the cluster");
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        catch (InterruptedException e)
        {}

    }

    /**
     * Publishes this server's bind host and port, its id, whether it is alive, and whether
     * receivers should answer with their own identification. JMSException and
     * InstantiationException are both swallowed, so callers never learn whether anything was sent.
     */
    public void sendIdentification( boolean joined, boolean ask )
    {
    	// no identification is sent without a concrete bind address
    	try
    	{
    		if ( server == null || server.getConfig().getSecurityConfig() == null ||
    			server.getConfig().getSecurityConfig().getAddress().getHostAddress().equals("0.0.0.0")) return;
    	} catch ( InstantiationException IE ) { return;}

        if (debugEnabled)
            System.out.println("Sending cluster-message: serverIdentification...");

        try
        {
            Message message = session.createMessage();

            message.setJMSType("serverIdentification");
            message.setStringProperty("host", server.getConfig().getSecurityConfig().getAddress().getHostAddress() );
            message.setIntProperty("port", server.getConfig().getSecurityConfig().getPort() );
            message.setLongProperty("id", serverId);
            message.setBooleanProperty("alive", joined);
            message.setBooleanProperty("feedback",ask);


            sendMessage( message, "serverIdentification" );

        }
        catch (JMSException e)
        {
        	} catch (InstantiationException IE ) {}
    }

    /**
     * Announces alive=false first so peers remove this server, then clears running before closing
     * so the receive loop treats the close as deliberate and exits instead of reconnecting.
     */
    public void shutdown()
    {
    	//send here peer shutdown message
        sendIdentification(false,false);

        if (debugEnabled)
            System.out.println("Shutting down clustering-service...");

        try
        {
            running = false;
            session.close();
            connection.close();
        }
        catch (JMSException e)
        {
            System.err.println("Error closing down clustering: " + e.getMessage());
        }
    }

    /**
     * The JMS type set here is the key run uses to pick a handler on receivers. On a publish
     * failure the connection is closed before rethrowing, which makes the receive loop fail and
     * take its reconnect path.
     */
    public void sendMessage(Message message, String id) throws JMSException
    {
        try
        {
            message.setJMSType(id);
            publisher.publish(message);
        }
        catch (JMSException e)
        {
            try
            {
                connection.close();
            }
            catch (JMSException e2)
            {}

            throw e;
        }
    }

    /**
     * put replaces any handler already registered under the same id, and handleEvent is called
     * while the map lock is still held.
     */
    public void addService(String id, MessageHandler handler)
    {
        if (debugEnabled)
            System.out.println("Adding clustering service '" + id + "'...");

        synchronized (services)
        {
            services.put(id, handler);
            handler.handleEvent(this);
        }
    }

    public TopicSession getTopicSession()
    {
        return session;
    }

    public void removeService(String id)
    {
        synchronized (services)
        {
            services.remove(id);
        }
    }

    /**
     * A join is ignored when it carries this server's own id or a host and port already known; the
     * loop is harmless while knownPeers is null because peerCount is then 0. The array starts at 4
     * slots and doubles, so a fifth peer grows it to 8. A leave shifts the later entries down over
     * the first match.
     */
    public synchronized void updatePeer(String host, int port, long serverId, boolean joined)
    {
        if (joined)
        {
            if (serverId == this.serverId)
                return;

            for (int i = 0; i < peerCount; i++)
            {
                if (knownPeers[i].getAddress().equals(host) && knownPeers[i].getPort() == port)
                    return;
            }

            if (knownPeers == null)
                knownPeers = new ServerIdentification [4];

            if (peerCount >= knownPeers.length)
            {
                ServerIdentification [] temp = new ServerIdentification [knownPeers.length * 2];
                System.arraycopy( knownPeers, 0, temp, 0, knownPeers.length);
                knownPeers = temp;
            }

            knownPeers[peerCount++] = new ServerIdentification(host,port,serverId);

            if (debugEnabled)
                System.out.println("Adding known peer at " + host + ':' + port + ' ' + serverId);
        }
        else
        {
            for (int i = 0; i < peerCount; i++)
            {
                if (knownPeers[i].getAddress().equals(host) && knownPeers[i].getPort() == port)
                {
                    System.arraycopy( knownPeers, i+1, knownPeers, i, peerCount - (i+1) );
                    peerCount--;
                    return;
                }
            }
        }
    }

    /**
     * Returns a new array holding exactly the valid peers, empty when there are none, so changes
     * to it do not affect the list.
     */
    public synchronized ServerIdentification [] getServerIdentifications()
    {
        ServerIdentification [] temp = new ServerIdentification [peerCount];
        if (peerCount > 0)
            System.arraycopy(knownPeers, 0, temp, 0, peerCount);

        return temp;
    }

    /**
     * A reply goes out only when a different server asked for feedback, and that reply sets
     * feedback to false, so each announcement draws one answer per peer instead of an endless
     * exchange.
     */
    public void handleIdentification(Message message) throws JMSException
    {
        String host = message.getStringProperty("host");
        int port = message.getIntProperty("port");
        long serverId = message.getLongProperty("id");

        updatePeer(host, port, serverId, message.getBooleanProperty("alive"));

        if ( serverId != this.serverId ) {
                if ( message.getBooleanProperty("feedback") ) sendIdentification(true,false);
        }
    }

    public boolean isConnected()
    {
        return joined;
    }

    private final void initState()
    {
        running = true;
        services = new HashMap();
        joined = true;
    }


    /**
     * Connects immediately, so construction fails with the JMS or IO error if the connection
     * cannot be opened; messages are processed only once run is started.
     */
    public ClusterListener(ApplicationServer server, InetAddress address, int port, long serverId) throws JMSException, IOException,UnknownHostException
    {
        initState();

        this.server = server;
        this.address = address;
        this.serverId = serverId;
        this.port = port;

        connect();

        if (debugEnabled)
            System.out.println(
                "Created cluster-listener for "
                    + address
                    + ':'
                    + port
                    + " as "
                    + serverId
                    + "...");
    }
}
