/*
 * Runs a JMS message server: it accepts client sockets, keeps registries of queues, topics and
 * connection factories, and routes queue, topic and temporary-destination messages to their
 * receivers. configure() must run first; it binds or rebinds the server socket, starts run() on
 * the thread pool for each new socket, and fills the bindings map from the configuration, adding
 * default factories where none were configured. run() accepts sockets and passes each to
 * serveConnection(), which starts a RequestHandler. Handlers are tracked in two arrays: handlers
 * receives topic broadcasts, and activeHandlers is used to find the owner of a temporary
 * destination. shutdown() closes the socket, then saves queue and topic state.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;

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
import javax.naming.Context;
import javax.naming.NamingException;

public class JmsServer extends NetworkServiceBase implements Runnable {

  /**
   * Read once when the class loads; when true, the server prints trace lines to standard output.
   */
  public static final boolean debug = SystemProperties.getBooleanProperty("jms.debug", false);
  private EntityMetadata config;
  private PeriodicTask maintenanceTask;

  private ApplicationServer applicationServer;
  private ServerSocket serverSocket;
  private boolean running = true;

  /**
   * Keyed by queue name, holding QueueHandler values; topics below is keyed by topic name and
   * holds DurableTopicRegistry values.
   */
  private Map queues = new HashMap();
  private Map topics = new HashMap();
  private List destinationNames = new ArrayList();
  private XAQueueConnectionFactory xaQueueConnectionFactory;
  private XATopicConnectionFactory topicConnectionFactory;
  private List remoteConnections;
  /**
   * Can hold null slots left by removeHandler and an unfilled tail left by growth; handlerCount
   * counts the entries actually set.
   */
  private RequestHandler[] handlers = new RequestHandler[0];
  private int handlerCount;
  private List localConnections;
  /**
   * Starts at 1, so the first temporary id handed out is 1.
   */
  private int tempIdCounter = 1;

  /**
   * Keyed by location or name, holding destinations and connection factories; bindToJndi publishes
   * these entries into a naming context.
   */
  protected Map bindings = new HashMap();
  /**
   * Kept compact: slots 0 to activeHandlerCount-1 are filled, and each handler's requestedId holds
   * its own index.
   */
  protected RequestHandler[] activeHandlers;
  protected int activeHandlerCount;
  protected Object handlerLock = new Object();
  protected Map clients;

  /**
   * The list is created on first use, and a connection that is already present is not added again.
   */
  public synchronized void addConnection(LocalTopicConnection connection) {
    if (localConnections == null) {
      localConnections = new ArrayList();
    }

    if (!localConnections.contains(connection)) {
      localConnections.add(connection);
    }
  }

  public ApplicationServer getApplicationServer() {
    return applicationServer;
  }

  /**
   * Returns a copy, so callers can iterate it without holding this object's lock.
   */
  public synchronized List getQueues() {
    return new ArrayList(queues.values());
  }

  /**
   * Duplicates are rejected by identity; the handler is then placed in the trailing run of null
   * slots, or the array grows by 10.
   */
  public synchronized void addHandler(RequestHandler handler) {
    for (int i = 0; i < handlers.length; i++) {
      if (handlers[i] == handler) {
        return;
      }
    }

    if (handlers.length > 0 && handlers[handlers.length - 1] == null) {
      // free space at end of array

      int fi = handlers.length - 1;
      // Walks back to the first null of the trailing run; with length 10 and slots 0 to 2 filled,
      // fi moves from 9 to 3 and the handler goes into slot 3. A null slot in the middle is not
      // reused when the last slot is filled.
      while (fi > 0 && handlers[fi - 1] == null) {
        fi--;
      }

      handlers[fi] = handler;
      handlerCount++;
    } else {
      // no free space

      RequestHandler[] newHandlers = new RequestHandler[handlers.length + 10];
      System.arraycopy(handlers, 0, newHandlers, 0, handlers.length);
      newHandlers[handlers.length] = handler;
      handlers = newHandlers;
      handlerCount++;
    }
  }

  /**
   * For xa, the first entry with a name wins, and the first location seen is kept as a fallback;
   * otherwise the first cmtLocation (container) or the first location is returned. The fixed JNDI
   * names are used when nothing matches.
   */
  public String getTopicFactoryName(boolean xa, boolean container) {
    List entries = config.getEntryList();
    String fallback = null;

    for (int i = 0; i < entries.size(); i++) {
      TopicConnectionFactoryConfig entry = (TopicConnectionFactoryConfig) entries.get(i);

      if (xa) {
        if (entry.getName() != null) {
          return entry.getName();
        }
        if (fallback == null && entry.getLocation() != null) {
          fallback = entry.getLocation();
        }
      } else {
        if (container) {
          if (entry.getCmtLocation() != null) {
            return entry.getCmtLocation();
          }
        } else {
          if (entry.getLocation() != null) {
            return entry.getLocation();
          }
        }
      }
    }

    if (fallback != null) {
      return fallback;
    }
    if (xa) {
      return "jms/XATopicConnectionFactory";
    } else {
      return "jms/TopicConnectionFactory";
    }
  }

  /**
   * Lazily creates the map and keeps one JmsClient per name, so repeated calls with the same name
   * return the same instance.
   */
  public synchronized JmsClient getClient(String name) {
    if (name == null) {
      throw new NullPointerException("name was null");
    }

    if (clients == null) {
      clients = new HashMap();
    }

    JmsClient client = (JmsClient) clients.get(name);

    if (client == null) {
      client = new JmsClient(this, name);
      clients.put(name, client);
    }

    return client;
  }

  /**
   * Clears the factory fields and the bindings map before refilling them, so after a reconfigure
   * they reflect only the new configuration.
   */
  public synchronized void configure(EntityMetadata config) throws InstantiationException {
    xaQueueConnectionFactory = null;
    topicConnectionFactory = null;

    bindings.clear();
    super.configure(config);
    this.config = config;

    int port = config.getPort();

    // bindAddress is dereferenced below, so the configuration must supply a non-null address.
    InetAddress bindAddress = config.getBindAddress();

    boolean recreateSocket = false;

    // The socket is kept when the port and address are unchanged; a new socket is made when none
    // exists or either of them differs.
    if (serverSocket != null) {
      if (serverSocket.getLocalPort() != port || !bindAddress.equals(serverSocket.getInetAddress())) {
        try {
          serverSocket.close();
        } catch (IOException ignore) {
        }

        recreateSocket = true;
      }
    } else {
      recreateSocket = true;
    }

    if (recreateSocket) {
      try {
        // Uses a backlog of 30; a bind failure is rethrown as InstantiationException, so
        // configuration fails.
        serverSocket = NetworkServiceBase.createServerSocket2(port, 30, bindAddress, applicationServer.getLibraryLoader(), config.getHostName3());
      } catch (IOException e) {
        throw new InstantiationException("Unable to bind socket: " + e.getMessage());
      }

      // A new accept loop is started only after a new socket is made.
      applicationServer.getThreadPool().launch(this);
    }

    // Queues come from the index map, topics from the entry map, queue factories from the remote
    // list and topic factories from the entry list. With installInContext false, they go only into
    // bindings, which bindToJndi publishes later.
    for (Iterator i = config.getIndexMap().values().iterator(); i.hasNext();) {
      DorbevelQueue queue = (DorbevelQueue) i.next();

      addQueue(queue, false);
    }

    for (Iterator i = config.getEntryMap().values().iterator(); i.hasNext();) {
      DorbevelTopic topic = (DorbevelTopic) i.next();

      addTopic(topic, false);
    }

    for (Iterator i = config.getRemoteList().iterator(); i.hasNext();) {
      QueueConnectionFactoryDescriptor descriptor = (QueueConnectionFactoryDescriptor) i.next();

      addQueueFactory(descriptor, false);
    }

    for (Iterator i = config.getEntryList().iterator(); i.hasNext();) {
      TopicConnectionFactoryConfig descriptor = (TopicConnectionFactoryConfig) i.next();

      addTopicFactory(descriptor, false);
    }

    // Add anonymous connectionfactories if none defined in descriptors

    if (xaQueueConnectionFactory == null || topicConnectionFactory == null) {
      // If no connection factory exists, bind a default one

      User user  = applicationServer.getCurrentUser();
      // With no current user, the default factories connect as "anonymous"; the password is filled
      // in only for a DefaultUser and is otherwise empty.
      String username = user == null ? "anonymous" : user.getName();
      String password = "";

      if (user instanceof DefaultUser) {
        password = ((DefaultUser) user).getPassword();
      }

      InetAddress connectAddress = bindAddress;

      try {
        // A wildcard bind address cannot be connected to, so the default factories use loopback
        // instead; if the lookup fails, the bind address is kept.
        if (bindAddress.getHostAddress().equals("0.0.0.0")) {
          connectAddress = InetAddress.getByName("127.0.0.1");
        }
      } catch (UnknownHostException ignore) {
      }

      if (xaQueueConnectionFactory == null) {
        // Made only when no configured queue factory was added; it is bound under the standard
        // name and linked back to this server.
        xaQueueConnectionFactory = new DorbevelXAQueueConnectionFactory(connectAddress, port, username, password);
        ((DorbevelXAQueueConnectionFactory) xaQueueConnectionFactory).setServer(this);

        bindings.put("jms/QueueConnectionFactory", xaQueueConnectionFactory);
      }

      if (topicConnectionFactory == null) {
        // Made only when no configured topic factory was added, in the same way as the queue
        // factory above.
        topicConnectionFactory = new DefaultTopicFactory(connectAddress, port, 1, username, password);
        ((DefaultTopicFactory) topicConnectionFactory).setServer(this);

        bindings.put("jms/TopicConnectionFactory", topicConnectionFactory);
      }
    }
  }

  public EntityMetadata getConfig3() {
    return this.config;
  }

  /**
   * rebind replaces any object already bound under the name; naming errors become
   * InstantiationException.
   */
  protected void bindObject(String name, Object object) throws InstantiationException {
    try {
      applicationServer.getServerApplication().getComponentContext().rebind(name, object);
    } catch (NamingException e) {
      throw new InstantiationException("Error binding to context: " + e.getMessage());
    }
  }

  /**
   * Returns the map's live key set rather than a copy, so later queue additions show through it.
   */
  public Set getQueueNames() {
    return queues.keySet();
  }

  /**
   * The queue must already exist, since getQueue never creates one. A negative timeout means a
   * blocking receive, a positive one a timed receive, and zero calls the overload that takes no
   * timeout.
   */
  public void getQueueMessage(String queueName, int sessionId, MessageSelector selector, RequestHandler respondChannel, long timeout, int mode, byte lockMode) throws InvalidDestinationException, JMSException, IOException {

    if (debug) {
      System.out.println("JMS: SERVER: Handler " + respondChannel.handlerId + ": Session " + sessionId + ": " + "Get queue message: Queue: " + queueName + ", Selector: " + selector + ", " + "Timeout: " + timeout);
    }

    DestinationBase queue = getQueue(queueName);

    if (queue == null) {
      throw new InvalidDestinationException("The queue didnt exist");
    }

    if (timeout != 0) {
      if (timeout < 0) {
        queue.receiveBlocking(respondChannel, sessionId, mode, selector, lockMode);
      } else {
        queue.receive(respondChannel, sessionId, mode, selector, timeout, lockMode);
      }
    } else {
      queue.receive(respondChannel, sessionId, mode, selector, lockMode);
    }
  }

  /**
   * Scans the bound topics. A null name returns the first topic in the map's iteration order.
   * Otherwise the highest commonSuffixLength score wins, and a tie keeps the earlier topic because
   * the test is strict; for scores 2, 5 and 5, the first 5 wins. Because bestLength starts at -1,
   * any topic is chosen, even one scoring 0, and null comes back only when no topic is bound.
   */
  public String findTopicLocation(String topicName) {
    DorbevelTopic bestDestination = null;
    int bestLength = -1;

    if (bindings != null) {
      for (Iterator i = bindings.values().iterator(); i.hasNext();) {
        Object object = i.next();

        if (!(object instanceof DorbevelTopic)) {
          continue;
        }

        if (topicName == null) {
          return ((DorbevelTopic) object).getLocation();
        }

        DorbevelTopic dest = (DorbevelTopic) object;
        int len = StringUtils.commonSuffixLength(topicName, dest.getTopicName());

        if (len > bestLength) {
          bestLength = len;
          bestDestination = dest;
        }
      }
    }


    if (bestDestination == null) {
      return null;
    }

    return bestDestination.getLocation();
  }

  protected String getVersion() {
    return "1.6.0";
  }

  /**
   * Removing a connection that is absent, or removing before any was added, changes nothing.
   */
  public synchronized void removeConnection(LocalTopicConnection connection) {
    if (localConnections != null) {
      localConnections.remove(connection);
    }
  }

  /**
   * A queue needs a location, which is its binding key. The handler is looked up or created by
   * queue name, so reconfiguring reuses an existing handler and its messages.
   */
  public void addQueue(DorbevelQueue queue, boolean installInContext) throws InstantiationException {
    if (queue.getLocation() == null) {
      throw new InstantiationException("queue tag with missing location attribute");
    }

    DestinationBase q = getOrCreateQueue(queue);

    if (queue.getStateFile() != null) {
      try {
        // A missing state file is silently skipped; other read errors are logged, and the queue is
        // still registered.
        q.restoreState(queue.getStateFile());
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
        System.err.println("Error loading queue state: " + e.getMessage());
      }
    }

    if (installInContext) {
      try {
        applicationServer.getServerApplication().getComponentContext().rebind(queue.getLocation(), queue);
      } catch (NamingException e) {
        throw new InstantiationException("Error binding queue: " + e.getMessage());
      }
    }

    bindings.put(queue.getLocation(), queue);
    destinationNames.add(queue.getLocation());
  }

  /**
   * The handler is appended to the compact array and its requestedId is set to that index.
   * Capacity starts at 4 and doubles, so registering a fifth handler grows the array to 8.
   */
  public void registerHandler(RequestHandler handler) {
    synchronized (handlerLock) {
      handler.requestedId = activeHandlerCount;

      if (activeHandlers == null) {
        activeHandlers = new RequestHandler[4];
      } else if (activeHandlerCount >= activeHandlers.length) {
        RequestHandler[] newAr = new RequestHandler[activeHandlers.length * 2];
        System.arraycopy(activeHandlers, 0, newAr, 0, activeHandlers.length);
        activeHandlers = newAr;
      }

      activeHandlers[activeHandlerCount++] = handler;
    }
  }

  /**
   * Builds one factory from the descriptor and binds it under each of its location, name and
   * cmtLocation that is set. The first factory built becomes the default, which stops configure()
   * from adding an anonymous one.
   */
  public void addTopicFactory(TopicConnectionFactoryConfig config, boolean installInContext) throws InstantiationException {
    try {
      DefaultTopicFactory factory = new DefaultTopicFactory(config, this);

      if (this.topicConnectionFactory == null) {
        this.topicConnectionFactory = factory;
      }

      if (config.getLocation() != null) {
        if (installInContext) {
          bindObject(config.getLocation(), factory);
        }

        bindings.put(config.getLocation(), factory);
      }

      if (config.getName() != null) {
        if (installInContext) {
          bindObject(config.getName(), factory);
        }

        bindings.put(config.getName(), factory);
      }

      if (config.getCmtLocation() != null) {
        // The naming context gets the adapter wrapper under cmtLocation, while the bindings map
        // records the factory itself.
        TopicConnectionFactoryAdapter adapter = new TopicConnectionFactoryAdapter(factory);

        if (installInContext) {
          bindObject(config.getCmtLocation(), adapter);
        }

        bindings.put(config.getCmtLocation(), factory);
      }
    } catch (UnknownHostException e) {
      // An unresolvable host in the descriptor aborts configuration.
      throw new InstantiationException("Unknown host: " + e.getMessage());
    }

  }

  /**
   * Throws for an unknown queue instead of creating one. A message with no JMSDestination gets the
   * queue's own DorbevelQueue, or, when the handler has none, a new DorbevelQueue built from the
   * name.
   */
  public void sendQueueMessage(String queueName, DorbevelMessage message) throws JMSException {
    QueueHandler queue = getQueue(queueName);

    if (queue == null) {
      throw new InvalidDestinationException("The queue didnt exist");
    }

    if (message.getJMSDestination() == null) {
      if (queue.getQueue() != null) {
        message.setJMSDestination(queue.getQueue());
      } else {
        message.setJMSDestination(new DorbevelQueue(queueName));
      }
    }

    queue.enqueueMessage(message);
  }

  /**
   * The subscription is looked up on the identified client by subscriber id, then received from
   * using the same timeout rules as getQueueMessage.
   */
  public void getDurableTopicMessage(String subscriberId, int sessionId, MessageSelector selector, RequestHandler requestHandler, long timeout, int mode, byte lockMode, JmsClient client) throws InvalidDestinationException, JMSException, IOException {
    if (debug) {
      System.out.println("server.getDurableTopicMessage: " + subscriberId + ", " + selector + ", " + requestHandler + ", " + timeout + ", " + mode + ", " + lockMode);
    }

    if (client == null) {
      throw new InvalidDestinationException("Client was not identified");
    }

    DestinationBase destination = client.getSubscription(subscriberId);

    if (destination == null) {
      throw new InvalidDestinationException("The subscription didnt exist");
    }

    if (timeout != 0) {
      if (timeout < 0) {
        destination.receiveBlocking(requestHandler, sessionId, mode, selector, lockMode);
      } else {
        destination.receive(requestHandler, sessionId, mode, selector, timeout, lockMode);
      }
    } else {
      destination.receive(requestHandler, sessionId, mode, selector, lockMode);
    }
  }

  /**
   * Delivers in four stages: durable subscribers, in-process connections, remote connections, then
   * network handlers. A durable-subscriber error is held and rethrown only at the end, so the
   * other stages still run. Synchronized, so handler array changes cannot happen during delivery.
   */
  public synchronized void distributeTopicMessage(Object distributor, String topicName, DorbevelMessage message) throws JMSException {
    JMSException error = null;

    if (debug) {
      System.out.println("JMS: SERVER: Distributing topic message: " + topicName + ", " + message + ", " + localConnections);
    }

    DurableTopicRegistry topic = (DurableTopicRegistry) topics.get(topicName);

    if (topic != null) {
      try {
        topic.dispatchMessage(message);
      } catch (JMSException e) {
        error = e;  // Thrown after delivering the topic to other connections

        if (applicationServer.isDebugEnabled()) {
          log("Error handling durable subscribers for topic '" + topicName + "': " + e.getMessage());
        }
      }
    }

    // Distribute to local event listeners

    if (localConnections != null) {
      for (int i = 0; i < localConnections.size(); i++) {
        LocalTopicConnection tc = (LocalTopicConnection) localConnections.get(i);
        if (debug) {
          System.out.println("JMS: SERVER: Distributing topic message to local connection: " + tc);
        }
        tc.deliverTopicMessage(topicName, message);
      }
    }

    // Distribute to network clients

    if (remoteConnections != null) {
      for (int i = 0; i < remoteConnections.size(); i++) {
        DorbevelTopicConnection tc = (DorbevelTopicConnection) remoteConnections.get(i);

        try {
          // A new DorbevelTopic is built from the name for each connection; a failure is logged,
          // and the loop moves on to the rest.
          tc.onMessageDelivered(new DorbevelTopic(topicName), message);
        } catch (JMSException e) {
          log("Error delegating incoming topic message", e);
        } catch (IOException e) {
          log("Error delegating incoming topic message", e);
        }
      }
    }

    // Null slots are skipped, and the distributor is compared by identity, so the handler that
    // published the message does not get it back.
    if (handlers != null) {
      RequestHandler[] handlerClone = this.handlers;

      for (int i = 0; i < handlerClone.length; i++) {
        RequestHandler handler = handlerClone[i];

        if (handler != null) {
          try {
            if (handler != distributor) {
              handler.sendMessageToClient(topicName, message);
            }
          } catch (Throwable e) {
            // Ignore all errors thrown so the rest of the clients get the message
          }
        }
      }
    }

    if (error != null) {
      throw error;
    }
  }

  /**
   * Uses isAssignableFrom, so subclasses match too; a factory bound under several names adds each
   * of those names.
   */
  public Set getBindingNamesOfType(Class type) {
    Set names = new HashSet();

    if (bindings != null) {
      for (Iterator i = bindings.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();

        if (type.isAssignableFrom(entry.getValue().getClass())) {
          names.add(entry.getKey());
        }
      }
    }

    return names;
  }

  /**
   * Synchronized so that concurrent callers never get the same id.
   */
  public synchronized int nextTemporaryId() {
    return tempIdCounter++;
  }

  /**
   * Same selection rules as getTopicFactoryName, applied to the queue factory descriptors.
   */
  public String getQueueFactoryName(boolean xa, boolean container) {
    List remotes = config.getRemoteList();
    String fallback = null;

    for (int i = 0; i < remotes.size(); i++) {
      QueueConnectionFactoryDescriptor remote = (QueueConnectionFactoryDescriptor) remotes.get(i);

      if (xa) {
        if (remote.getName() != null) {
          return remote.getName();
        }
        if (fallback == null && remote.getLocation() != null) {
          fallback = remote.getLocation();
        }
      } else {
        if (container) {
          if (remote.getCmtLocation() != null) {
            return remote.getCmtLocation();
          }
        } else {
          if (remote.getLocation() != null) {
            return remote.getLocation();
          }
        }
      }
    }

    if (fallback != null) {
      return fallback;
    }

    if (xa) {
      return "jms/XAQueueConnectionFactory";
    } else {
      return "jms/QueueConnectionFactory";
    }
  }

  public synchronized DurableTopicRegistry getTopic(String topicName) {
    return (DurableTopicRegistry) topics.get(topicName);
  }

  /**
   * Wraps the given name in a DorbevelQueue and delegates, so the lookup key is that object's
   * queue name.
   */
  public synchronized QueueHandler getOrCreateQueue(String topicName) {
    return getOrCreateQueue(new DorbevelQueue(topicName));
  }

  /**
   * Create-on-miss under this object's lock, so concurrent callers for the same name share one
   * handler.
   */
  public synchronized QueueHandler getOrCreateQueue(DorbevelQueue queue) {
    QueueHandler queueInController = (QueueHandler) queues.get(queue.getQueueName());

    if (queueInController == null) {
      queueInController = new QueueHandler(this, queue);
      queues.put(queue.getQueueName(), queueInController);
    }

    return queueInController;
  }

  /**
   * Tells every queue that this handler's session can no longer receive messages.
   */
  public void detachHandler(RequestHandler handler, int sessionId) {
    synchronized (this) {
      // Note that the requestHandler is no longer a valid recipient.

      for (Iterator i = queues.values().iterator(); i.hasNext();) {
        QueueHandler q = (QueueHandler) i.next();

        q.detachHandler(handler, sessionId);
      }
    }
  }

  public JmsServer(ApplicationServer applicationServer) {
    this.applicationServer = applicationServer;
  }

  public void bindToJndi(Context context) throws InstantiationException {
    try {
      // Publishes every entry in bindings, including the defaults made by configure(); naming
      // errors become InstantiationException.
      ContextUtils.bindAll(context, this.bindings, true);
    } catch (NamingException e) {
      throw new InstantiationException("Error binding JMS object: " + e.getMessage());
    }
  }

  /**
   * Removes by swapping: with count 3, removing index 0 moves the handler in slot 2 into slot 0,
   * sets its requestedId to 0, and leaves count 2. Setting the removed handler's requestedId to -1
   * makes a second call do nothing.
   */
  public void unregisterHandler(RequestHandler handler) {
    synchronized (handlerLock) {
      if (handler.requestedId >= 0
          && activeHandlers != null
          && activeHandlers[handler.requestedId] == handler) {
        if (handler.requestedId == activeHandlerCount - 1) {
          activeHandlers[--activeHandlerCount] = null;
        } else {
          // take last element and place it at the place
          // to occupy....

          activeHandlers[handler.requestedId] = activeHandlers[--activeHandlerCount];
          activeHandlers[activeHandlerCount] = null;
          activeHandlers[handler.requestedId].requestedId = handler.requestedId;
        }

        handler.requestedId = -1;
      }
    }
  }

  /**
   * Runs only once, guarded by running. Closing the socket makes the blocked accept fail, and
   * because running is already false, run() then leaves its loop.
   */
  public synchronized void shutdown(String cause) {
    if (!running) {
      return;
    }

    running = false;

    // First close the socket - make sure no more connections come in

    try {
      if (serverSocket != null) {
        serverSocket.close();
        serverSocket = null;
      }
    } catch (IOException e) {
    }

    for (Iterator i = queues.values().iterator(); i.hasNext();) {
      QueueHandler q = (QueueHandler) i.next();

      if (q.getQueue().getStateFile() != null) {
        try {
          // Only queues with a configured state file are saved; a write error is logged, and the
          // remaining queues are still saved.
          q.persistState(q.getQueue().getStateFile());
        } catch (IOException e) {
          System.err.println("Error persisting queue state: " + e.getMessage());
        }
      }
    }

    for (Iterator i = topics.values().iterator(); i.hasNext();) {
      DurableTopicRegistry t = (DurableTopicRegistry) i.next();

      if (t.getTopic().getStateFile() != null) {
        try {
          // The topic registry is given a context opened on the state file's URL; an IO error is
          // logged, and shutdown continues.
          t.bindContext(ContextUtils.openUrlContext(new File(t.getTopic().getStateFile()).toURL(), true));
        } catch (IOException e) {
          System.err.println("Error persisting topic state: " + e.getMessage());
        }
      }
    }

    super.shutdown(cause);
  }

  /**
   * Returns a list of handlers that seem to be running at
   * the moment.
   */
  public List getActiveHandlers() {
    // Copies under handlerLock, so the result stays stable while handlers register or unregister.
    List result = new ArrayList();

    synchronized (handlerLock) {
      for (int i = 0; i < activeHandlerCount; i++) {
        result.add(activeHandlers[i]);
      }
    }

    return result;
  }

  /**
   * Nulls the slot without compacting, leaving a hole that addHandler reuses only when it is part
   * of the trailing run.
   */
  public void removeHandler(RequestHandler handler) {
    synchronized (this) {
      for (int i = 0; i < handlers.length; i++) {
        if (handlers[i] == handler) {
          handlers[i] = null;
          handlerCount--;
        }
      }
    }

  }

  /**
   * Scans the active handlers for handlerId equal to ownerId, and a later match replaces an
   * earlier one. Delivery happens outside the lock. A missing or stopped owner causes
   * InvalidDestinationException.
   */
  public void dispatchTemporaryMessage(DorbevelMessage message, long ownerId, int sessionId, int mode) throws JMSException {
    RequestHandler targetHandler = null;

    synchronized (handlerLock) {
      for (int i = 0; i < activeHandlerCount; i++) {
        if (activeHandlers[i] != null && activeHandlers[i].handlerId == ownerId) {
          targetHandler = activeHandlers[i];
        }
      }
    }

    if (debug) {
      System.out.println("JMS: SERVER: Dispatching temporary message to handler " + targetHandler);
    }

    if (targetHandler != null && targetHandler.running) {
      targetHandler.deliverMessage(message, sessionId, mode);
    } else {
      throw new InvalidDestinationException("Owner of temporary destination " + ownerId + ":" + sessionId + " is no longer connected");
    }
  }

  /**
   * Same matching as findTopicLocation, applied to bound queues and scored against queue names.
   */
  public String getDefaultQueueLocation(String topicName) {
    if (debug)
      System.out.println("getDefaultQueueLocation: " + topicName);
    DorbevelQueue bestDestination = null;
    int bestLength = -1;

    if (bindings != null) {
      for (Iterator i = bindings.values().iterator(); i.hasNext();) {
        Object object = i.next();

        if (!(object instanceof DorbevelQueue)) {
          continue;
        }

        if (topicName == null) {
          return ((DorbevelQueue) object).getLocation();
        }

        DorbevelQueue dest = (DorbevelQueue) object;
        int len = StringUtils.commonSuffixLength(topicName, dest.getQueueName());

        if (len > bestLength) {
          if (debug)
            System.out.println("Best match: " + dest.getQueueName());
          bestLength = len;
          bestDestination = dest;
        }
      }
    }


    if (bestDestination == null) {
      return null;
    }

    return bestDestination.getLocation();
  }

  /**
   * An unknown user and a wrong password raise the same JMSSecurityException.
   */
  public void authenticate(String username, String password) throws JMSException {
    if (username == null) {
      throw new NullPointerException("username was null");
    }

    User user = applicationServer.getServerApplication().getUserManager().getUser(username);
    if (user == null || !user.authenticate(password)) {
      throw new JMSSecurityException("Invalid username/password (" + username + ")");
    }
  }

  /**
   * Requires a location. Each call creates a new DurableTopicRegistry and stores it under the
   * topic name, replacing any registry already stored for that name.
   */
  public void addTopic(DorbevelTopic topic, boolean installInContext) throws InstantiationException {
    if (topic.getLocation() == null) {
      throw new InstantiationException("topic tag with missing location attribute");
    }

    if (installInContext) {
      try {
        applicationServer.getServerApplication().getComponentContext().rebind(topic.getLocation(), topic);
      } catch (NamingException e) {
        throw new InstantiationException("Error binding topic: " + e.getMessage());
      }
    }

    bindings.put(topic.getLocation(), topic);
    destinationNames.add(topic.getLocation());

    DurableTopicRegistry durableTopicRegistry = new DurableTopicRegistry(this, topic);
    topics.put(topic.getTopicName(), durableTopicRegistry);
  }

  /**
   * Flushes every queue, then activates the subscriptions of every topic registry.
   */
  public synchronized void flush() {
    for (Iterator i = queues.values().iterator(); i.hasNext();) {
      QueueHandler q = (QueueHandler) i.next();

      q.flush();
    }

    if (topics != null) {
      for (Iterator i = topics.values().iterator(); i.hasNext();) {
        DurableTopicRegistry q = (DurableTopicRegistry) i.next();

        q.activateSubscriptions();
      }
    }
  }

  public void run() {
    // Returns at once if configure() made no socket. The maintenance task is scheduled only on the
    // first run.
    Thread.currentThread().setName("JMSServer");

    if (serverSocket == null) {
      return;
    }

    if (maintenanceTask == null) {
      maintenanceTask = new PeriodicTask(this, 10);
      applicationServer.getScheduler().schedule(maintenanceTask);
    }

    while (running) {
      try {
        Socket socket = serverSocket.accept();

        // Passes async as true, so each connection is served on its own thread from the pool.
        serveConnection(new SocketConnection(socket), true);
      } catch (IOException e) {
        // While running, an accept error is followed by a yield and another accept; after shutdown
        // has closed the socket, the loop ends.
        if (running) {
          Thread.yield();
        } else {
          break; // the socket was closed
        }
      }
    }
  }

  /**
   * Same structure as addTopicFactory for XA queue factories; the first one built becomes the
   * default queue factory.
   */
  public void addQueueFactory(QueueConnectionFactoryDescriptor config, boolean installInContext) throws InstantiationException {
    try {
      DorbevelXAQueueConnectionFactory factory = new DorbevelXAQueueConnectionFactory(config, this);

      if (this.xaQueueConnectionFactory == null) {
        this.xaQueueConnectionFactory = factory;
      }

      if (config.getLocation() != null) {
        if (installInContext) {
          bindObject(config.getLocation(), factory);
        }

        bindings.put(config.getLocation(), factory);
      }

      if (config.getName() != null) {
        if (installInContext) {
          bindObject(config.getName(), factory);
        }

        bindings.put(config.getName(), factory);
      }

      if (config.getCmtLocation() != null) {
        QueueConnectionFactoryAdapter adapter = new QueueConnectionFactoryAdapter(factory);


        if (installInContext) {
          bindObject(config.getCmtLocation(), adapter);
        }

        bindings.put(config.getCmtLocation(), factory);
      }
    } catch (UnknownHostException e) {
      throw new InstantiationException("Unknown host: " + e.getMessage());
    }
  }

  //------------------------------------------------------------------------------
  // Misc methods
  //------------------------------------------------------------------------------

  public synchronized QueueHandler getQueue(String queueName) {
    // Lookup only; returns null for a queue that is not configured.
    return (QueueHandler) queues.get(queueName);
  }

  /**
   * Drops the handler from every queue, across all of its sessions, under this object's lock.
   */
  public void removeHandlerFromQueues(RequestHandler handler) {
    synchronized (this) {
      for (Iterator i = queues.values().iterator(); i.hasNext();) {
        QueueHandler qh = (QueueHandler) i.next();

        qh.removeHandler(handler);
      }
    }
  }

  /**
   * called when connection accepted.
   */
  public void serveConnection(Tunnel tunnel, boolean async) throws IOException {

    // With async, the handler runs on a pool thread and the method returns at once; otherwise the
    // caller's thread runs it until it finishes.
    if (async) {
      applicationServer.getThreadPool().launch(new RequestHandler(this, tunnel));
    } else {
      new RequestHandler(this, tunnel).run();
    }
  }
}
