/*
 * Runs a JMS server: it accepts socket connections on a configured address and port, gives each
 * one its own ClientRequestHandler on the application server's thread pool, and holds the queues,
 * topic stores, connection factories and naming objects those handlers use. applyConfig builds
 * this state from a JmsDestinationStore, binds the listening socket when needed and launches run,
 * which loops on accept until stop clears running. Queue lookups, topic distribution and handler
 * registration synchronize on the server itself, the queue map is also locked on its own for
 * handler removal, and the client table has its own clientLock. Objects collected in jndiObjects
 * reach a naming context later through bindObjects, or at once when an add method is called with
 * bind set.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelXATopicConnectionFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * The jms server
 */
public class JmsServer extends ServiceBase implements Runnable 
{
  /**
   * Read once from the jms.debug system property, false by default; it gates all the System.out
   * tracing below.
   */
  public final static boolean debug 
    = SystemProperties.getBooleanProperty("jms.debug", false);

  private ApplicationServer         server;

  /**
   * Null before the first applyConfig and after stop; run returns at once when it is null.
   */
  private ServerSocket              serverSocket;
  /**
   * Maps queue name to QueueDestination; lookups hold the server lock, while put and
   * removeHandlerFromQueues also lock the map itself.
   */
  private Map                       queues;
  /**
   * Maps topic name to the DurableTopicStore created by addTopic.
   */
  private Map                       topics;
  /**
   * May contain null holes, because removeHandler clears slots without shifting; handlerCount
   * tracks the non-null entries.
   */
  private ClientRequestHandler[]    handlers;
  private int                       handlerCount;
  private List                      topicConnections;
  /**
   * Created lazily by addLocalConnection; every entry is notified of each topic message.
   */
  private List                      localConnections;
  /**
   * Starts at 1 in initMemoryLogger and is handed out by allocateId.
   */
  private int                       nextId;
  private List                      destinationNames;
  /**
   * Maps naming location to the object to bind there; applyConfig clears it before rebuilding.
   */
  protected Map                     jndiObjects; 
  protected Map                     clientsByName;
  /**
   * Only the first clientCount slots are used and they stay dense; each handler's lastIndex
   * records its own slot so removeClient can find it directly.
   */
  protected ClientRequestHandler[]  clients;
  protected int                     clientCount;
  /**
   * Guards clients and clientCount, apart from the server's own monitor.
   */
  protected Object                  clientLock;
  /**
   * Assigned only after configure succeeds; the factory name lookups read it, so they need
   * applyConfig to have run.
   */
  private JmsDestinationStore        config;
  
  /**
   * The default factories: the first one configured, or a generated one; null until applyConfig
   * finishes.
   */
  private XAQueueConnectionFactory  queueConnectionFactory;
  private XATopicConnectionFactory  topicConnectionFactory;
  
  private PeriodicTask housekeeper;
  /**
   * True from construction; stop clears it, which ends the accept loop and makes later stop calls
   * return at once.
   */
  private boolean running;
  /** True while run() accepts; stop waits for its end, so that the port is free once it returns. */
  private volatile boolean accepting;

  /**
   * Rebuilds the server from config. It resets the default factories and jndiObjects, binds a
   * socket only when there is none or the port or address changed, and registers every queue,
   * topic and factory with bind false, so nothing reaches the naming context until bindObjects.
   * Any factory kind still unset afterwards gets a default one.
   */
  public synchronized void applyConfig(JmsDestinationStore config) 
    throws InstantiationException
  {
    // Cleared first so the null checks after the factory loops show whether this config supplied a
    // factory of each kind.
    this.queueConnectionFactory = null;
    this.topicConnectionFactory = null;  
    this.jndiObjects.clear();
    configure(config);
    this.config = config;
    
    final int port = config.getPort();
    
    final InetAddress iaddr = config.getAddress();

    boolean bind = false;
    if (this.serverSocket != null)
    {
      // Example: the socket listens on port 7000 and config asks for 7001, so it is closed and
      // rebound. With the same port and address the existing socket is kept and no new accept loop
      // is launched.
      if (   this.serverSocket.getLocalPort() != port
          || !iaddr.equals(this.serverSocket.getInetAddress()))
      {
        try
        {
          this.serverSocket.close();
        }
        catch(IOException ignore)
        {
          // ignore
        }
        
        bind = true;
      }
    }
    else
    {
      bind = true;
    }
    
    if(bind)
    {
      try
      {
        this.serverSocket = ServiceBase.createServerSocket2(
          port, 30, iaddr, this.server.getLibLoader(), 
          config.getDomain());
      }
      catch(IOException e) 
      {
        throw new InstantiationException("Unable to bind socket: " 
                                         + e.getMessage());
      }

      // A new accept loop is started only when a socket was just bound.
      server.getThreadPool().launch(this);
    }

    Iterator it = config.getQueues().values().iterator();
    while (it.hasNext()) 
    {
      DorbevelQueue queue = (DorbevelQueue) it.next();
      addQueue(queue, false);
    }
    
    it = config.getTopics().values().iterator();
    while (it.hasNext()) 
    {
      DorbevelTopic topic = (DorbevelTopic) it.next();
      addTopic(topic, false);
    }
    
    it = config.getQueueConsumers().iterator();
    while (it.hasNext()) 
    {
      QueueFactoryConfig cfg = (QueueFactoryConfig) it.next();
      addQueueConnectionFactory(cfg, false);
    }

    it = config.getTopicConsumers().iterator();
    while (it.hasNext()) 
    {
      TopicFactoryConfig cfg = (TopicFactoryConfig) it.next();
      addTopicConnectionFactory(cfg, false);
    }
    
    // The credentials come from the server's anonymous user, or the name anonymous when there is
    // none; a password is read only from a DefaultUser.
    if(this.queueConnectionFactory == null 
        || this.topicConnectionFactory == null)
    {
      User principal = this.server.getAnonymousUser();
      
      String user;
      
      if(principal == null)
      {
        user = "anonymous";
      }
      else
      {
        user = principal.getName();
      }
      
      String password = "";
      
      if(principal instanceof DefaultUser)
      {
        password = ((DefaultUser) principal).getPassword();
      }
      
      // default factories for whatever was not configured
      InetAddress addr = iaddr;
      
      try 
      {
        // A wildcard bind address is replaced by loopback so that the default factories have a
        // concrete address to connect to; if the lookup fails, the address is left unchanged.
        if(addr.getHostAddress().equals("0.0.0.0"))
        {
          addr = InetAddress.getByName("127.0.0.1");
        }    
      }
      catch(UnknownHostException ignore)
      {
        // just ignore
      }
      
      if(this.queueConnectionFactory == null)
      {
        this.queueConnectionFactory = new DorbevelXAQueueConnectionFactory(
          addr, port, user, password);

        ((DorbevelXAQueueConnectionFactory) this.queueConnectionFactory)
          .setServer(this);

        // The default is registered only under this fixed name, which the name lookups below also
        // return when no configured factory has a matching location.
        this.jndiObjects.put(
          "jms/QueueConnectionFactory", this.queueConnectionFactory);
      }

      if(this.topicConnectionFactory == null)
      {
        this.topicConnectionFactory = new DorbevelXATopicConnectionFactory(
          addr, port, 1, user, password);

        ((DorbevelXATopicConnectionFactory) this.topicConnectionFactory)
          .setServer(this);

        this.jndiObjects.put(
          "jms/TopicConnectionFactory", this.topicConnectionFactory);
      }
    }
  }

  /**
   * Uses rebind, so an object already bound at location is replaced; a NamingException becomes an
   * InstantiationException.
   */
  protected void bindObject(String location, Object o) 
    throws InstantiationException 
  {
    try 
    {
      this.server.getDefaultApplication().getNamingContext().rebind(location, o);
    }
    catch(javax.naming.NamingException e) 
    {
      throw new InstantiationException("Error binding to context: " 
                                       + e.getMessage());
    }
  }

  /**
   * Builds one XA factory from config and registers it under each non-null location. The plain and
   * XA names map to the same factory object, and the CMT name maps to a CmtQueueConnectionFactory
   * around it. The first factory added after applyConfig cleared the field becomes the default.
   * With bind set, each object is bound before it is recorded, so a bind failure leaves that
   * location out of jndiObjects while earlier locations stay registered.
   */
  public void addQueueConnectionFactory(
    QueueFactoryConfig config, boolean bind) throws InstantiationException 
  {      
    try 
    {
      DorbevelXAQueueConnectionFactory jmsQueueConnectionFactory 
        = new DorbevelXAQueueConnectionFactory(config, this);
      
      if (this.queueConnectionFactory == null) 
        this.queueConnectionFactory = jmsQueueConnectionFactory;
      
      if (config.getLocation() != null) 
      {
        if (bind)
          bindObject(config.getLocation(), jmsQueueConnectionFactory);
        
        this.jndiObjects.put(
          config.getLocation(), jmsQueueConnectionFactory);
      }
      
      if (config.getXaLocation() != null) 
      {
        if (bind)
          bindObject(config.getXaLocation(), jmsQueueConnectionFactory);
        
        this.jndiObjects.put(
          config.getXaLocation(), jmsQueueConnectionFactory);
      }
      
      if(config.getCmtLocation() != null)
      {
        CmtQueueConnectionFactory wrapper = new CmtQueueConnectionFactory(
          jmsQueueConnectionFactory);
        
        if(bind)
        {
          bindObject(config.getCmtLocation(), wrapper);
        }
        
        // The wrapper is what gets bound now, and jndiObjects records the same wrapper under
        // the CMT location.
        this.jndiObjects.put(
          config.getCmtLocation(), wrapper);
      }
    }
    catch(java.net.UnknownHostException e) 
    {
      // The factory constructor can fail to resolve its host; that failure is reported as an
      // InstantiationException.
      throw new InstantiationException("Unknown host: " + e.getMessage());
    }
  }

  /**
   * Follows the same steps as addQueueConnectionFactory for topics, using a
   * TopicConnectionFactoryWrapper at the CMT location.
   */
  public void addTopicConnectionFactory(
    TopicFactoryConfig config, boolean bind) throws InstantiationException 
  {    
    try 
    {
      DorbevelXATopicConnectionFactory jmsTopicConnectionFactory 
        = new DorbevelXATopicConnectionFactory(config, this);
      
      if(this.topicConnectionFactory == null) 
      {
        this.topicConnectionFactory = jmsTopicConnectionFactory;
      }

      if(config.getLocation() != null) 
      {
        if(bind)
        {
          bindObject(config.getLocation(), jmsTopicConnectionFactory);
        }
        
        this.jndiObjects.put(
          config.getLocation(), jmsTopicConnectionFactory);
      }

      if((config.getXaLocation() != null)) 
      {
        if(bind)
        {
          bindObject(config.getXaLocation(), jmsTopicConnectionFactory);
        }
        
        this.jndiObjects.put(
          config.getXaLocation(), jmsTopicConnectionFactory);
      }

      if(config.getCmtLocation() != null) 
      {
        TopicConnectionFactoryWrapper wrapper 
          = new TopicConnectionFactoryWrapper(jmsTopicConnectionFactory);
        
        if(bind)
        {
          bindObject(config.getCmtLocation(), wrapper);
        }
        
        this.jndiObjects.put(
          config.getCmtLocation(), wrapper);
      }
    }
    catch(UnknownHostException e) 
    {
      throw new InstantiationException("Unknown host: " + e.getMessage());
    }
  }

  /**
   * Requires a location. The queue is looked up by queue name and created only if absent, so a
   * second config with the same name reuses the first QueueDestination. Saved messages are then
   * loaded from the persistence file. A missing file is treated as no saved state; other read
   * errors are only printed, and the queue still registers.
   */
  public void addQueue(DorbevelQueue config, boolean bind) 
    throws InstantiationException 
  {
    if (config.getLocation() == null) 
    {
      throw new InstantiationException("queue tag with missing location attribute");
    }
    
    QueueDestination dest = this.getOrCreateQueue(config);

    if (config.getPersistenceFilePath() != null) 
    {
      try 
      {
        dest.loadFromFile(config.getPersistenceFilePath());
      }
      catch(FileNotFoundException ignore) 
      {
        // no saved state available yet
      }
      catch(IOException e) 
      {
        System.err.println(
          "Error loading queue state: " + e.getMessage());
      }
    }       

    if (bind) 
    {
      try 
      {
        this.server.getDefaultApplication().getNamingContext().rebind(
          config.getLocation(), config);
      }
      catch(javax.naming.NamingException e) 
      {
        throw new InstantiationException(
          "Error binding queue: " + e.getMessage());
      }
    }
    
    this.jndiObjects.put(config.getLocation(), config);
    this.destinationNames.add(config.getLocation());
  }

  /**
   * Unlike addQueue, this always creates a new DurableTopicStore and puts it under the topic name,
   * replacing any store already there.
   */
  public void addTopic(DorbevelTopic config, boolean bind) 
    throws InstantiationException 
  {
    if (config.getLocation() == null) 
    {
      throw new InstantiationException("topic tag with missing location attribute");
    }
    
    if (bind) 
    {
      try 
      {
        this.server.getDefaultApplication().getNamingContext().rebind(
          config.getLocation(), config);
      }
      catch(javax.naming.NamingException e) 
      {
        throw new InstantiationException("Error binding topic: " + e.getMessage());
      }
    }
    
    this.jndiObjects.put(config.getLocation(), config);
    this.destinationNames.add(config.getLocation());

    DurableTopicStore store = new DurableTopicStore(this, config);
    this.topics.put(config.getTopicName(), store);
  }
  
  /**
   * Removes only the naming record and the name entry; the QueueDestination or DurableTopicStore
   * behind it stays in queues or topics.
   */
  public void removeDestination(String name) 
  {    
    this.jndiObjects.remove(name);
    this.destinationNames.remove(name);
  }

  public void unbindDestination(String name) 
  {    
    this.jndiObjects.remove(name);
    this.destinationNames.remove(name);
  }

  /**
   * Each accepted socket is wrapped in a SocketConnection and served on a pooled thread. While
   * running is set, an IOException causes a yield and a retry. Once stop has cleared running and
   * closed the socket, the failing accept breaks the loop.
   */
  public void run() 
  {
    Thread.currentThread().setName("JMSServer");

    if(this.serverSocket == null) 
    {
      return;
    }
    
    // start housekeeper
    if(this.housekeeper == null)
    {
      // Created only on the first run and handed to the server's task manager, so later runs do
      // not add a second task.
      this.housekeeper = new PeriodicTask(this, 10);
      this.server.getTaskManager().addTask(this.housekeeper);
    }
   
    this.accepting = true;
    try
    {
    while (this.running) 
    {
      try 
      {
        Socket socket = this.serverSocket.accept();
        SocketConnection conn = new SocketConnection(socket);
        serveConnection(conn, true);
      }
      catch (IOException ioe) 
      {
        if(this.running) 
        {
          Thread.yield();
        }
        else
        {
          break;
        }
      }
    }
    }
    finally
    {
      // Cleared on every exit, including an unchecked exception, so the wait in stop always ends.
      this.accepting = false;
    }
  }

  /**
   * Sends only to an existing queue, because findQueue does not create one. A message without a
   * destination is given the queue's DorbevelQueue, or a new one built from queueName when the
   * destination has none.
   */
  public void sendToQueue(String queueName, MessageImpl msg) 
    throws JMSException 
  {
    QueueDestination dest = this.findQueue(queueName);

    if(dest == null) 
    {
      throw new InvalidDestinationException("The queue didnt exist");
    }

    if (msg.getJMSDestination() == null) 
    {
      if (dest.getQueue() != null) 
      {
        msg.setJMSDestination(dest.getQueue());
      }
      else 
      {
        msg.setJMSDestination(new DorbevelQueue(queueName));
      }
    }

    dest.enqueue(msg);
  }

  /**
   * Unlike findQueue, this creates the queue on first use, with a config that carries only the
   * name.
   */
  public synchronized QueueDestination getQueue(String queueName) 
  {
    return getOrCreateQueue(new DorbevelQueue(queueName));
  }
  
  public synchronized QueueDestination getOrCreateQueue(DorbevelQueue config) 
  {
    QueueDestination dest = (QueueDestination) this.queues.get(config.getQueueName());

    if (dest == null) 
    {
      dest = new QueueDestination(this, config);
      // removeHandlerFromQueues iterates under the queues lock alone
      synchronized(this.queues) 
      {
        this.queues.put(config.getQueueName(), dest);
      }
    }

    return dest;
  }

  /**
   * The timeout selects the receive call. Example: -1 calls pollMessage, 5000 calls
   * receiveMessageTimeout with 5000, and 0 calls receiveMessage. An unknown queue name fails
   * before any of them is called.
   */
  public void getQueueMessage(
    String name, int sessionId, MessageSelector filter, 
    ClientRequestHandler handler, long timeout, int requestId, 
    byte forDispatcher) 
    throws InvalidDestinationException, JMSException, IOException 
  {
    if (debug) 
    {
      System.out.println("JMS: SERVER: Handler " + handler.handlerId
                         + ": Session " + sessionId 
                         + ": Get queue message: Queue: " 
                         + name + ", Selector: " 
                         + filter + ", Timeout: " + timeout);
    }

    QueueDestination dest = findQueue(name);

    if (dest == null) 
    {
      throw new InvalidDestinationException("The queue didnt exist");
    }

    if (timeout != 0)
    {
      if (timeout < 0) 
      {
        dest.pollMessage(
          handler, sessionId, requestId, filter, forDispatcher);
      }
      else 
      {
        dest.receiveMessageTimeout(
          handler, sessionId, requestId, filter, timeout, forDispatcher);
      }
    }
    else
    {
      dest.receiveMessage(
        handler, sessionId, requestId, filter, forDispatcher);
    }
  }

  /**
   * Durable subscriptions are found per client by subscription name, not through topics; the same
   * timeout dispatch as getQueueMessage follows.
   */
  public void getDurableTopicMessage(
    String name, int sessionId, MessageSelector filter, 
    ClientRequestHandler handler, long timeout, int requestId, 
    byte forDispatcher, JmsClient client) 
    throws InvalidDestinationException, JMSException, IOException 
  {
    if(debug) 
    {
      System.out.println(
        "server.getDurableTopicMessage: " + name + ", " + filter + ", " 
        + handler + ", " + timeout + ", " + requestId + ", " 
        + forDispatcher);
    }

    if(client == null) 
    {
      throw new InvalidDestinationException("Client was not identified");
    }

    TopicSubscription subscription = client.getSubscription(name);

    if(subscription == null) 
    {
      throw new InvalidDestinationException("The subscription didnt exist");
    }

    if (timeout != 0) 
    {
      if(timeout < 0) 
      {
        subscription.pollMessage(
          handler, sessionId, requestId, filter, forDispatcher);
      }
      else 
      {
        subscription.receiveMessageTimeout(
          handler, sessionId, requestId, filter, 
          timeout, forDispatcher);
      }
    }
    else 
    {
      subscription.receiveMessage(handler, sessionId, requestId, filter, 
                                  forDispatcher);
    }
  }

  public synchronized QueueDestination findQueue(String name) 
  {
    return (QueueDestination) this.queues.get(name);
  }

  /**
   * Returns a copy, so callers can iterate without holding the server lock.
   */
  public synchronized List getQueues() 
  {
    return new ArrayList(this.queues.values());
  }
  
  /**
   * Calls expireMessages on every queue and expireSubscriptions on every topic store, all under
   * the server lock.
   */
  public synchronized void stopDestinations() 
  {
    for (Iterator i = this.queues.values().iterator(); i.hasNext();)
    {
      QueueDestination queue = (QueueDestination) i.next();
      queue.expireMessages();
    }

    if (this.topics != null) 
    {
      for (Iterator i = this.topics.values().iterator(); i.hasNext();) 
      {
        DurableTopicStore store = (DurableTopicStore) i.next();
        store.expireSubscriptions();
      }
    }
  }

  /**
   * Returns at once if already stopped. It closes the socket to end the accept loop and waits for
   * it, and an interrupt ends the wait early. It then saves each queue that has a persistence path
   * and binds each topic store that has a persistence path into a context opened on it. An IO
   * error is printed per destination and does not stop the others, and ServiceBase.stop runs last.
   */
  public synchronized void stop(String message)
  {
    if(!this.running)
    {
      return;
    }
    
    this.running = false;
       
    try 
    {
      if(this.serverSocket != null) 
      {
        this.serverSocket.close();
        this.serverSocket = null;
        // At most 5 seconds, as a connection being accepted may hold the loop. The lock is kept, as
        // the caller may hold others.
        for (int i = 0; i < 500 && this.accepting; i++)
          Thread.sleep(10);
      }
    }
    catch (IOException ignore) 
    {
      // ignore
    }
    catch (InterruptedException ignore)
    {
    }
    
    // This runs after the accept loop has ended, so no new connection is being set up while the
    // queues are written.
    for(Iterator i = this.queues.values().iterator(); i.hasNext();) 
    {
      QueueDestination q = (QueueDestination)i.next();
      
      if(q.getQueue().getPersistenceFilePath() != null) 
      {
        try 
        {
          q.saveToFile(q.getQueue().getPersistenceFilePath());
        }
        catch(IOException e) 
        {
          System.err.println(
            "Error persisting queue state: " + e.getMessage());
        }
      }        
    }
    
    for(Iterator i = this.topics.values().iterator(); i.hasNext();) 
    {
      DurableTopicStore t = (DurableTopicStore) i.next();
      
      if(t.getTopic().getPersistencePath() != null) 
      {
        try 
        {
          t.bind(ContextUtils.openContext(
            new File(t.getTopic().getPersistencePath()).toURL(), true));
        }
        catch(IOException e) 
        {
          System.err.println(
            "Error persisting topic state: " + e.getMessage());
        }
      }        
    }
    
    super.stop(message);
  }

  public ApplicationServer getServer() 
  { 
    return this.server;
  }

  /**
   * Needs only the queue map's lock. getOrCreateQueue inserts under that same lock, so this
   * iteration never sees a concurrent put.
   */
  public void removeHandlerFromQueues(ClientRequestHandler handler) 
  {
    synchronized(this.queues) 
    {
      Iterator i = this.queues.values().iterator();
      
      while(i.hasNext()) 
      {
        ((QueueDestination)i.next()).removeHandlerReceivers(handler);
      }
    }
  }

  public synchronized DurableTopicStore getTopic(String name) 
  {
    return (DurableTopicStore) this.topics.get(name);
  }
  
  // hard sync
  public synchronized void distributeTopicMessage(
    Object source, String name, MessageImpl msg) 
    throws JMSException
  {
    // Delivers the message to the durable store for name, then to each local connection, each
    // topic connection and each registered handler other than source. A durable-store JMSException
    // is kept in ex and rethrown only after all the other deliveries. Forwarding errors are logged
    // and handler errors are dropped, so one failing receiver does not block the rest.
    JMSException ex = null;
    
    if (debug) 
    {
      System.out.println("JMS: SERVER: Distributing topic"
                         + " message: " + name + ", " + msg + ", " + this.localConnections);
    }
    
    DurableTopicStore store = (DurableTopicStore) this.topics.get(name);
    if(store != null) 
    {
      try 
      {
        store.publish(msg);
      }
      catch(JMSException e) 
      {
        ex = e;
        
        if(this.server.verbose) 
        {
          log("Error handling durable subscribers for topic '" 
              + name + "': " + e.getMessage()); 
        }
      }
    }
    
    if (this.localConnections != null) 
    {
      for(int i = 0; i < this.localConnections.size(); i++) 
      {
        LocalTopicConnection connection 
          = (LocalTopicConnection) this.localConnections.get(i);
        
        
        if(debug) 
        {
          System.out.println("JMS: SERVER: Distributing topic message to local connection: " + connection);
        }
          
        connection.notifySessions(name, msg);
      }       
    }
    
    if(this.topicConnections != null) 
    {
      for(int i = 0; i < this.topicConnections.size(); i++) 
      {
        DorbevelTopicConnection con = 
          (DorbevelTopicConnection) this.topicConnections.get(i);
        
        try 
        {
          con.forwardMessage(
            new DorbevelTopic(name), msg);
        }
        catch(JMSException e) 
        {
          this.log("Error delegating incoming topic message", e);
        } 
        catch(IOException e) 
        {
          this.log("Error delegating incoming topic message", e);
        } 
      }
    }
    
    if(this.handlers != null) 
    {
      ClientRequestHandler[] h = this.handlers;
      for(int i = 0; i < h.length; i++) 
      {
        ClientRequestHandler r = h[i];
        if(r != null) 
        {
          try 
          {
            // Skipping source keeps the message from being sent back to the object that passed it
            // in.
            if(r != source) 
            {
              r.sendQueueMessage(name, msg);
            }
          }
          catch(Throwable t) 
          {
            // ignore
          }
        }
      }
    }
    
    if(ex != null) 
    {
      throw ex;
    }
  }

  /**
   * A handler already present is ignored. If the last slot is free, the scan moves back to just
   * after the last non-null entry and stores the handler there; otherwise the array grows by 10.
   * Example: with [a, null, b, null, null] the scan stops at index 3 because index 2 holds b, so
   * the handler goes to 3 and the hole at 1 stays. With [a, b] full, the new length is 12 and the
   * handler goes to index 2. The first add to the empty array gives length 10.
   */
  public synchronized void addHandler(ClientRequestHandler handler) 
  {
    for(int i = 0; i < this.handlers.length; i++) 
    {
      if(this.handlers[i] == handler) 
      {
        return;
      }
    }
    
    if((this.handlers.length > 0) 
        && (this.handlers[this.handlers.length - 1] == null)) 
    {
      int i;
      
      for(i = this.handlers.length - 1; i > 0; i--) 
      {
        if(this.handlers[i - 1] != null) 
        {
          break;
        }
      }
           
      this.handlers[i] = handler;
      this.handlerCount ++;
    }
    else 
    {
      ClientRequestHandler[] h = new ClientRequestHandler[this.handlers.length + 10];
      System.arraycopy(this.handlers, 0, h, 0, this.handlers.length);
      h[this.handlers.length] = handler;
      this.handlers = h;
      this.handlerCount ++;
    }
  }

  /**
   * Nulls the slot without shifting; addHandler reuses free slots only after the last occupied
   * entry.
   */
  public synchronized void removeHandler(ClientRequestHandler handler) 
  {
    for(int i = 0; i < this.handlers.length; i++) 
    {
      if(this.handlers[i] == handler) 
      {
        this.handlers[i] = null;

        this.handlerCount--;
      }
    }
  }

  /**
   * The first id is 1; as an int it wraps to a negative value after Integer.MAX_VALUE.
   */
  public synchronized int allocateId() 
  {
    return this.nextId++;
  }

  /**
   * Publishes every entry in jndiObjects to ctx; objects registered with bind false reach the
   * naming context this way.
   */
  public void bindObjects(javax.naming.Context ctx) 
    throws InstantiationException 
  {
    try 
    {
      ContextUtils.bindAll(ctx, this.jndiObjects, true);
    }
    catch(javax.naming.NamingException e) 
    {
      throw new InstantiationException("Error binding JMS object: " 
                                       + e.getMessage());
    }
  }

  /**
   * Returns the map's own key set rather than a copy, so it shows queues added later.
   */
  public Set getQueueNames() 
  {
    return this.queues.keySet();
  }

  /**
   * With bg set, the handler runs on the thread pool and this returns at once; otherwise the
   * handler runs on the caller's thread until it ends.
   */
  public void serveConnection(TunnelConnection conn, boolean bg) 
    throws IOException 
  {
    if(bg) 
    {
      this.server.getThreadPool().launch(
        new ClientRequestHandler(this, conn));
    }
    else 
    {
      ClientRequestHandler handler 
        = new ClientRequestHandler(this, conn);
      
      handler.run();
    }
  }

  /**
   * Scores every queue in jndiObjects with StringUtils.commonSuffixLength against ref, and only a
   * strictly higher score replaces the best, so a tie keeps the queue met first in HashMap order.
   * Example: scores 2 and 9 give the location of the queue scoring 9. With bestMatch starting at
   * -1, a score of 0 still counts, so null is returned only when there is no queue. A null ref
   * returns the first queue found.
   */
  public String getDefaultQueueLocation(String ref) 
  {
    if(debug) System.out.println("getDefaultQueueLocation: " + ref);
    
    DorbevelQueue bestQueue = null;
    int bestMatch = -1;
    
    if (this.jndiObjects != null) 
    {
      for (Iterator i = this.jndiObjects.values().iterator(); i.hasNext();) 
      {
        Object o = i.next();

        if (o instanceof DorbevelQueue) 
        {
          if(ref == null) 
          {
            return ((DorbevelQueue) o).getLocation();
          }
          
          DorbevelQueue t = (DorbevelQueue) o;
          
          int match = StringUtils.commonSuffixLength(
            ref, t.getQueueName());
          
          if (match > bestMatch) 
          {
            if(debug) System.out.println("Best match: " + t.getQueueName());
            bestMatch = match;
            bestQueue = t;
          }
        }
      }
    }

    return (bestQueue == null) ? null : bestQueue.getLocation();
  }
  
  /**
   * Uses the same suffix scoring as getDefaultQueueLocation, applied to topic names.
   */
  public String getDefaultTopicLocation(String ref) 
  {
    DorbevelTopic best = null;
    int bestMatch = -1;
    
    if (this.jndiObjects != null) 
    {
      for (Iterator i = this.jndiObjects.values().iterator(); i.hasNext(); ) 
      {
        Object o = i.next();
        if (o instanceof DorbevelTopic) 
        {
          if(ref == null) 
          {
            return ((DorbevelTopic) o).getLocation();
          }
          
          DorbevelTopic t = (DorbevelTopic) o;
          
          int match = StringUtils.commonSuffixLength(
            ref, t.getTopicName());
          
          if (match > bestMatch) 
          {
            bestMatch = match;
            best = t;
          }
        }
      }
    }

    return (best == null) ? null : best.getLocation();
  }

  protected String getLogPrefix() 
  { 
    return "2.0.7";
  }

  public JmsDestinationStore getConfig2() 
  { 
    return this.config;
  }

  /**
   * The contains check keeps each connection listed once, so it gets each topic message once.
   */
  public synchronized void addLocalConnection(LocalTopicConnection con) 
  {
    if(this.localConnections == null) 
    {
      this.localConnections = new ArrayList();
    }
    
    if (!this.localConnections.contains(con)) 
    {
      this.localConnections.add(con);
    }
  }

  public synchronized void removeLocalConnection(LocalTopicConnection con) 
  {
    if(this.localConnections != null) 
    {
      this.localConnections.remove(con);
    }
  }

  /**
   * Walks the configured queue factories in order. With requested set, the first XA location wins,
   * with the first plain location as fallback. Otherwise xa returns the first CMT location and
   * not-xa the first plain location. With no match, the default name for the mode is returned.
   * Example: with factories A (location jms/A) then B (XA location jms/BX) and requested set,
   * jms/A is remembered but jms/BX is returned. With requested false, xa true and no CMT location,
   * the result is jms/QueueConnectionFactory.
   */
  public String getQueueConnectionFactoryName(boolean requested, boolean xa) 
  {
    List factories = this.config.getQueueConsumers();
    String location = null;
        
    for (int i = 0; i < factories.size(); i++) 
    {
      QueueFactoryConfig cfg = (QueueFactoryConfig) factories.get(i);
      
      if(requested) 
      {
        if(cfg.getXaLocation() != null) 
        {
          return cfg.getXaLocation();
        }
        
        if(location == null && cfg.getLocation() != null) 
        {
          location = cfg.getLocation();
        }
      }
      else 
      {
        if(xa) 
        {
          if(cfg.getCmtLocation() != null) 
          {
            return cfg.getCmtLocation();
          }
        }
        else 
        {
          if(cfg.getLocation() != null) 
          {
            return cfg.getLocation();
          }
        }
      }
    }

    if (location != null) 
    {
      return location;
    }
    
    return (requested) 
      ? "jms/XAQueueConnectionFactory" 
      : "jms/QueueConnectionFactory";
  }

  /**
   * Applies the same selection as getQueueConnectionFactoryName to the topic factories.
   */
  public String getTopicConnectionFactoryName(boolean requested, boolean xa) 
  {
    List factories = this.config.getTopicConsumers();
    String location = null;
    
    for(int i = 0; i < factories.size(); i++) 
    {
      TopicFactoryConfig cfg = (TopicFactoryConfig) factories.get(i);
      
      if(requested) 
      {
        if(cfg.getXaLocation() != null) 
        {
          return cfg.getXaLocation();
        }
        
        if(location == null && cfg.getLocation() != null) 
        {
          location = cfg.getLocation();
        }
      }
      else 
      {
        if(xa) {
          if(cfg.getCmtLocation() != null) 
          {
            return cfg.getCmtLocation();
          }
        }
        else 
        {
          if(cfg.getLocation() != null) 
          {
            return cfg.getLocation();
          }
        }
      }
    }
    
    if (location != null) 
    {
      return location;
    }
    
    return (requested) 
      ? "jms/XATopicConnectionFactory" 
      : "jms/TopicConnectionFactory";
  }

  /**
   * Appends at clientCount and records that index in handler.lastIndex. The array starts at 4 and
   * doubles when full, so the fifth client grows it to 8.
   */
  public void addClient(ClientRequestHandler handler) 
  {
    synchronized(this.clientLock) 
    {
      handler.lastIndex = this.clientCount;
      if(this.clients == null) 
      {
        this.clients = new ClientRequestHandler[4];
      }
      else if(this.clientCount >= this.clients.length) 
      {
        ClientRequestHandler[] newClients 
          = new ClientRequestHandler[this.clients.length * 2];
        
        System.arraycopy(this.clients, 0, newClients, 0, this.clients.length);
        this.clients = newClients;
      }

      this.clients[this.clientCount++] = handler;
    }
  }

  /**
   * Removes by swapping: the last client moves into the freed slot and its lastIndex is updated,
   * which keeps the first clientCount entries dense. Example: with [a, b, c], removing a puts c at
   * 0 with lastIndex 0, and the count becomes 2. A handler whose lastIndex is -1, or that is not
   * at its recorded slot, is left alone, so a repeated remove does nothing.
   */
  public void removeClient(ClientRequestHandler handler) 
  {
    synchronized(this.clientLock) 
    {
      if(handler.lastIndex < 0) 
      {
        return;
      }
      else
      {
        if(this.clients == null || this.clients[handler.lastIndex] != handler) 
        {
          return;
        }

        if(handler.lastIndex == this.clientCount - 1) 
        {
          this.clients[--this.clientCount] = null;
        }
        else 
        {
          this.clients[handler.lastIndex] 
            = this.clients[--this.clientCount];
          
          this.clients[this.clientCount] = null;
          this.clients[handler.lastIndex].lastIndex = handler.lastIndex;
        }
        
        handler.lastIndex = -1;
      }      
    }
  }

  /**
   * The copy is taken under clientLock, so later adds or removes do not change the returned list.
   */
  public List getClients() 
  { 
    List rv = new ArrayList();
        
    synchronized(this.clientLock) 
    {
      for(int i = 0; i < this.clientCount; i++) 
      {
        rv.add(this.clients[i]);
      }
    }
    
    return rv;
  }

  /**
   * Matches on the runtime class of each value, so subclasses of type count as well; the locations
   * are returned, not the objects.
   */
  public Set getBoundNamesOfType(Class type) 
  {
    Set rv = new HashSet();

    if (this.jndiObjects != null) 
    {
      for (Iterator i = this.jndiObjects.entrySet().iterator(); 
           i.hasNext(); ) 
      {
        Map.Entry entry = (Map.Entry) i.next();
        if (type.isAssignableFrom(entry.getValue().getClass())) 
        {
          rv.add(entry.getKey());
        }
      }
    }
    
    return rv;
  }

  /**
   * Keeps one JmsClient per name, created and cached on the first request, so durable
   * subscriptions found through it persist across calls.
   */
  public synchronized JmsClient getClient(String name) 
  {
    if (name == null)
    {
      throw new NullPointerException("name was null");
    }

    if (this.clientsByName == null) 
    {
      this.clientsByName = new HashMap();
    }

    JmsClient c = (JmsClient) this.clientsByName.get(name);
    
    if (c == null) 
    {
      c = new JmsClient(this, name);
      this.clientsByName.put(name, c);
    }

    return c;
  }

  /**
   * Scans under clientLock and sends after releasing it. Without a break, the last client with a
   * matching handlerId is used. An absent or inactive owner gives InvalidDestinationException.
   */
  public void dispatchTemporaryMessage(
    MessageImpl n, long handlerId, int requestId, int type) 
    throws JMSException 
  {
    ClientRequestHandler handler = null;
    synchronized(this.clientLock) 
    {
      for (int i = 0; i < this.clientCount; i++) 
      {
        if (this.clients[i] != null 
            && this.clients[i].handlerId == handlerId) 
        {
          handler = this.clients[i];
        }
      }
    }
    
    if (debug) 
    {
      System.out.println("JMS: SERVER: Dispatching temporary message" 
                         + " to handler " + handler);
    }

    if (handler == null || !handler.active) 
    {
      throw new InvalidDestinationException("Owner of temporary destination " 
                                             + handlerId + ':' + requestId 
                                             + " is no longer connected");
    }

    handler.sendReceivedMessage(n, requestId, type);
  }

  /**
   * Removes the handler's receivers for requestId from every queue; holding the server lock keeps
   * getOrCreateQueue from adding a queue during the walk.
   */
  public void closeHandler(ClientRequestHandler handler, int requestId) 
  {
    synchronized(this) 
    {
      for (Iterator i = this.queues.values().iterator(); i.hasNext(); ) 
      {
        QueueDestination dest = (QueueDestination) i.next();
        dest.removeSlotReceivers(handler, requestId);
      }
    }
  }

  /**
   * Like closeHandler, this holds the server lock while it removes every receiver belonging to
   * session from each queue.
   */
  public void closeSession(AbstractJmsSession session) 
  {
    synchronized(this) 
    {
      for (Iterator i = this.queues.values().iterator(); i.hasNext();) 
      {
        QueueDestination dest = (QueueDestination) i.next();
        dest.removeSessionReceivers(session);
      }
    }
  }

  /**
   * Returns silently on success. An unknown user and a wrong password give the same
   * JMSSecurityException, which names only the username.
   */
  public void authenticate(String username, String password) 
    throws JMSException 
  {
    if (username == null) 
    {
      throw new NullPointerException("username was null");
    }
    
    User user = this.server.getDefaultApplication().getUserManager().getUser(username);  
    
    if (user != null && user.authenticate(password)) 
    {
      return;
    }
    
    throw new JMSSecurityException("Invalid username/password (" 
                                   + username + ')');
  }
  
  /**
   * Sets running to true, creates empty maps and an empty handler array, and starts ids at 1; the
   * constructor calls it before server is assigned.
   */
  private final void initMemoryLogger() 
  {
    this.running = true;
    
    this.queues = new HashMap();
    this.topics = new HashMap();
    this.destinationNames = new ArrayList();
    this.handlers = new ClientRequestHandler[0];
    this.nextId = 1;
    this.jndiObjects = new HashMap();
    clientLock = new Object();
  }

  /**
   * The server neither listens nor has factories until applyConfig is called.
   */
  public JmsServer(ApplicationServer server) 
  {
    this.initMemoryLogger();
    this.server = server;
  }
}
