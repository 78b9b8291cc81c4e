/*
 * Connects one message-driven bean class to a JMS queue or topic and runs its message deliveries
 * on the server thread pool. The constructor checks the bean class by reflection, then looks up
 * the destination and connection factory in the application's naming context. It opens a
 * connection, session and consumer, and registers itself either as a filter on a local queue or as
 * the consumer's listener. Each message reaches onMessage, which wraps it in a
 * MessageDrivenInvocation and launches it. When maxConcurrent is set, extra messages wait in a
 * ring buffer, and releaseBean hands one back in place of pooling the freed bean. Bean instances,
 * activeCount and that buffer are shared under poolLock; cleanupPool trims idle beans, and
 * stopAndRemoveBeans drains and closes everything.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.jms.DorbevelQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelTopicConnectionFactory;
import com.dorbevel.util.ThreadPool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Principal;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Acts as the bean's MessageDrivenContext and as the JMS callback for both delivery routes:
 * MessageListener for a plain consumer, MessageFilter for a local queue. Its Runnable run method
 * is a blocking receive loop.
 */
public class MessageDrivenBeanContainer extends BeanContext
  implements MessageDrivenContext, MessageListener, ContextContainer, MessageFilter, Runnable, ServiceMarker
{
  /**
   * Read once when the class loads, from the system property "mdb.debug" (default false); it gates
   * every System.out trace in this class.
   */
  public static final boolean debugEnabled = SystemProperties.getBooleanProperty("mdb.debug", false);

  protected EjbModule application;

  protected MessageDrivenDescriptor descriptor;

  private Constructor beanConstructor;

  private Method ejbCreateMethod;

  /**
   * Upper bound used by cleanupPool for pooled plus active beans, taken from the descriptor's
   * min-instances. Zero or below lets cleanupPool remove every long-idle bean, and also stops the
   * constructor from scheduling cleanup.
   */
  int maxPoolSize;

  /**
   * Earliest time the next cleanupPool pass may trim, in the units HttpDateFormat.getCurrentTime
   * returns.
   */
  private long nextPoolCleanup;

  /**
   * Cleanup period, added to the current time in cleanupPool. It also acts as a mode switch: 0
   * makes releaseBean call ejbRemove in place of pooling, and 0 or below disables cleanupPool.
   */
  int poolCleanupInterval = 120;
  /**
   * Smallest pooledCount seen since the last cleanup; that many beans sat idle for the whole
   * interval, so cleanupPool considers only them for removal.
   */
  private int lowestPooledMark;
  private int pooledCount;
  /**
   * Stack of idle beans whose first pooledCount slots are filled; releaseBean doubles it when it
   * is full.
   */
  private MessageDrivenBean[] pooledBeans = new MessageDrivenBean[10];

  /**
   * Lock guarding the bean pool, the deferred-message ring and most updates of activeCount.
   */
  private Object poolLock = new Object();

  private Destination destination;
  private Connection connection;
  private Session session;
  MessageConsumer consumer;
  private ThreadPool threadPool;
  /**
   * Number of invocations launched and not yet finished. onMessage raises it; releaseBean lowers
   * it when a bean goes back to the pool, and runDeferredMessage lowers it when nothing is
   * waiting.
   */
  protected int activeCount;
  protected boolean onMessageTransacted;
  protected Context environmentContext;
  protected User securityUser;
  /**
   * Set by stopAndRemoveBeans; accepts then refuses messages and the run loop exits.
   */
  protected boolean stopping;
  protected boolean startupChecked;
  /**
   * Cap on concurrent invocations, taken from max-instances; 0 or below means no cap.
   */
  protected int maxConcurrent;
  /**
   * Compiled only on the local-queue route, where accepts applies it itself.
   */
  protected MessageSelector messageSelector;
  /**
   * Ring buffer of waiting invocations: head is the next to take, tail the next free slot, and
   * head == tail means empty. deferMessage grows the array before it can fill up.
   */
  protected int deferredHead;
  protected int deferredTail;
  protected MessageDrivenInvocation[] deferredMessages;

  /**
   * The three Class fields are resolved lazily through classForName the first time the constructor
   * needs them.
   */
  private static Class messageDrivenBeanClass;

  private static Class messageListenerClass;

  private static Class messageClass;

  public AbstractEJBHome getDorbevelHome()
  {
    throw new IllegalStateException("MessageDriven beans have no EJBHome");
  }

  public ClassLoader getApplicationClassLoader()
  {
    return this.application.getLoader();
  }

  /**
   * Filter callback from a local queue. It returns true only after passing the message to
   * onMessage. A selector mismatch or a stopping container gives false with no dispatch. The cast
   * is needed because the compiled selector matches only DorbevelMessage instances.
   */
  public boolean accepts(Message msg)
  {
    if ((this.messageSelector != null) && (!this.messageSelector.matches((DorbevelMessage)msg)))
    {
      return false;
    }

    if (this.stopping)
    {
      return false;
    }

    onMessage(msg);
    return true;
  }

  /**
   * Pops an idle bean from the pool. If the pool is empty, it builds one through the public no-arg
   * constructor, sets this container as its context and invokes ejbCreate. All of this happens
   * while holding poolLock, so reflective creation errors propagate to the caller.
   */
  public MessageDrivenBean acquireBean()
    throws InstantiationException, IllegalAccessException, InvocationTargetException
  {
    synchronized (this.poolLock)
    {
      if (this.pooledCount <= 0)
      {
        // The pool ran dry during this interval, so the next cleanup finds no long-idle beans to
        // remove.
        this.lowestPooledMark = 0;

        Thread.yield();
        if (this.pooledCount > 0)
        {
          return acquireBean();
        }

        MessageDrivenBean myMdb = (MessageDrivenBean)this.beanConstructor.newInstance();
        myMdb.setMessageDrivenContext(this);
        this.ejbCreateMethod.invoke(myMdb);

        return myMdb;
      }

      MessageDrivenBean myMdb = this.pooledBeans[(--this.pooledCount)];
      // Clears the slot so the pool array no longer refers to a bean that is now in use.
      this.pooledBeans[this.pooledCount] = null;

      // Example: the pool goes from 5 to 2 and back to 5, leaving the mark at 2, so the next
      // cleanup considers only 2 beans.
      if (this.pooledCount < this.lowestPooledMark)
      {
        this.lowestPooledMark = this.pooledCount;
      }

      return myMdb;
    }
  }

  /**
   * Entry point for every delivery route. The invocation runs as the run-as role when one is
   * configured, and otherwise as the user of the delivering thread.
   */
  public void onMessage(Message msg)
  {
    if (debugEnabled)
    {
      System.out.println(new StringBuffer().append("EJB: MDB: Bean '").append(this.descriptor.getName()).append("': Invokation: ").append(msg).toString());
    }

    // Until the server reports it has started, messages are handed to dispatchAsync and not run
    // here. Once the server is seen as started, the flag skips the check for good.
    if (!this.startupChecked)
    {
      if (!this.application.getApplication().getServer().isStarted())
      {
        dispatchAsync(msg);
        return;
      }

      this.startupChecked = true;
    }

    MessageDrivenInvocation myInvokation = new MessageDrivenInvocation(this, msg, this.securityUser == null ? 
      ThreadState.getCurrentState().getUser() : this.securityUser);

    // Example with maxConcurrent 2: a third message arriving while two are active is deferred. It
    // runs once releaseBean returns it to a finishing invocation, or through runDeferredMessage.
    if (this.maxConcurrent > 0)
    {
      synchronized (this.poolLock)
      {
        if (this.activeCount < this.maxConcurrent)
        {
          this.activeCount += 1;
        }
        else
        {
          deferMessage(myInvokation);
          return;
        }

      }

    }
    else
    {
      synchronized (this.poolLock)
      {
        this.activeCount += 1;
      }
    }

    try
    {
      // The yield gives the launched worker a chance to start. If the launch fails, the count
      // taken above is given back and the error is logged.
      this.threadPool.launch(myInvokation);
      Thread.yield();
    }
    catch (Throwable thr)
    {
      this.activeCount -= 1;

      this.application.application.log("Error creating JMS handler for MessageDrivenBean", thr);
    }
  }

  public EJBObject getEJBObject()
  {
    throw new IllegalStateException("MessageDriven beans have no EJBObject");
  }

  EjbModule getApplication()
  {
    return this.application;
  }

  /**
   * Runs the next waiting invocation on the calling thread, outside the lock. If none is waiting,
   * the active slot held by the caller ends, so activeCount drops by one.
   */
  public void runDeferredMessage()
  {
    Object dmsg = null;
    synchronized (this.poolLock)
    {
      if (this.deferredHead != this.deferredTail)
      {
        dmsg = this.deferredMessages[(this.deferredHead++)];
        if (this.deferredHead >= this.deferredMessages.length)
        {
          this.deferredHead = 0;
        }
      }
      else
      {
        this.activeCount -= 1;
      }

    }

    if (dmsg != null)
    {
      ((MessageDrivenInvocation)dmsg).run();
    }
  }

  /**
   * Throttled trim of idle beans. It pops at most lowestPooledMark beans from the top of the
   * stack, and only while pooled plus active exceeds maxPoolSize (or always when maxPoolSize is 0
   * or below). Example: maxPoolSize 4, 6 pooled, 1 active, mark 3: the pool totals go 7, 6, 5, all
   * above 4, so three beans are removed, leaving 3 pooled.
   */
  public void cleanupPool()
  {
    if (this.poolCleanupInterval <= 0)
    {
      return;
    }

    long currentTime = HttpDateFormat.getCurrentTime();

    if (currentTime > this.nextPoolCleanup)
    {
      // Moves the deadline forward before trimming, so calls made within one interval return at
      // once.
      this.nextPoolCleanup = (currentTime + this.poolCleanupInterval);

      synchronized (this.poolLock)
      {
        if (this.lowestPooledMark > 0)
        {
          for (int i = 0; i < this.lowestPooledMark; i++)
          {
            if ((this.maxPoolSize <= 0) || (this.pooledCount + this.activeCount > this.maxPoolSize))
            {
              try
              {
                // A failing ejbRemove is only logged; the slot below is cleared either way.
                this.pooledBeans[(--this.pooledCount)].ejbRemove();
              }
              catch (Throwable thr)
              {
                this.application.getApplication().log(new StringBuffer().append("Error in ejbRemove() of MessageDrivenBean '").append(this.descriptor.getName()).append("':").toString(), thr);
              }

              this.pooledBeans[this.pooledCount] = null;
            }
          }
        }

        // Starts tracking the low-water mark again from the current pool size.
        this.lowestPooledMark = this.pooledCount;
      }
    }
  }

  /**
   * Transaction type 0 is the container-managed case, as the error text states; only other types
   * reach the inherited principal lookup.
   */
  public Principal getCallerPrincipal()
  {
    if (this.descriptor.getTransactionType() == 0)
    {
      throw new IllegalStateException("Can not call getCallerPrincipal() in beans with the transaction-type set to 'Container', see the EJB 2.0 specification, chapter 14.5.1");
    }

    return super.getCallerPrincipal();
  }

  public String toString()
  {
    return new StringBuffer().append("MessageDrivenHome '").append(this.application.getApplication().getName()).append("/").append(this.descriptor.getName()).append("'").toString();
  }

  /**
   * Validates the bean class, reads limits and the run-as identity, resolves the destination and
   * factory, and opens the consumer. Any failure ends in InstantiationException or
   * InvalidEJBAssemblyException, and JMS failures close the connection first. Pool cleanup is
   * scheduled only after the listener is in place.
   */
  public MessageDrivenBeanContainer(EjbModule application, MessageDrivenDescriptor descriptor)
    throws InstantiationException
  {
    String cident = descriptor.getClientId();
    try
    {
      this.application = application;
      this.descriptor = descriptor;

      this.maxConcurrent = descriptor.getMaxInstances();

      this.maxPoolSize = descriptor.getMinInstances();
      this.poolCleanupInterval = descriptor.getCacheTimeout();

      // A run-as role named in security-identity must exist in the deployment descriptor; it
      // becomes the fixed user for every invocation.
      if ((descriptor.getSecurityIdentity() != null) && (descriptor.getSecurityIdentity().getRoleName() != null))
      {
        SecurityRole role = descriptor.getDescriptor().getSecurityRole(descriptor.getSecurityIdentity().getRoleName());

        if (role == null)
        {
          throw new InvalidEJBAssemblyException(new StringBuffer().append("No role named '").append(descriptor.getSecurityIdentity().getRoleName()).append("' as specified in security-identity found in ").append(descriptor.getDescriptor()).toString(), "21.3.4");
        }

        this.securityUser = new RolePrincipal(role);
      }

      try
      {
        // The bean needs a public no-arg constructor, because acquireBean instantiates it
        // reflectively.
        this.beanConstructor = descriptor.getBeanClass().getConstructor(TypeHelper.NO_CLASSES);
      }
      catch (NoSuchMethodException nsme)
      {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("Invalid MessageDrivenBean: ").append(descriptor.getEjbClassName()).append(", lacks an empty constructor").toString(), "15.7.2");
      }

      if (!(messageDrivenBeanClass != null ? messageDrivenBeanClass : (messageDrivenBeanClass = classForName("javax.ejb.MessageDrivenBean"))).isAssignableFrom(descriptor.getBeanClass()))
      {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("ejb-class of message-driven bean '").append(descriptor.getName()).append("' does not implement javax.ejb.MessageDrivenBean").toString(), "15.7.2");
      }

      if (!(messageListenerClass != null ? messageListenerClass : (messageListenerClass = classForName("javax.jms.MessageListener"))).isAssignableFrom(descriptor.getBeanClass()))
      {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("ejb-class of message-driven bean '").append(descriptor.getName()).append("' does not implement javax.jms.MessageListener").toString(), "15.7.2");
      }

      // The class must be public, concrete and non-final for this container to accept it.
      if (!Modifier.isPublic(descriptor.getBeanClass().getModifiers()))
      {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("ejb-class of message-driven bean '").append(descriptor.getName()).append("' must be declared public").toString(), "15.7.2");
      }

      if (Modifier.isAbstract(descriptor.getBeanClass().getModifiers()))
      {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("ejb-class of message-driven bean '").append(descriptor.getName()).append("' must not be declared abstract").toString(), "15.7.2");
      }

      if (Modifier.isFinal(descriptor.getBeanClass().getModifiers()))
      {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("ejb-class of message-driven bean '").append(descriptor.getName()).append("' must not be declared final").toString(), "15.7.2");
      }

      try
      {
        // True when the transaction attribute of onMessage(Message) equals 1. If the class has no
        // public onMessage(Message), the exception is ignored and the flag stays false.
        this.onMessageTransacted = (this.descriptor.getDescriptor().getMethodTxAttribute(descriptor.getName(), descriptor.getBeanClass().getMethod("onMessage", messageClass != null ? messageClass : (messageClass = classForName("javax.jms.Message"))), false, false) == 1);
      }
      catch (NoSuchMethodException nom)
      {
      }
      try
      {
        // ejbCreate must take no arguments, because acquireBean calls it with none.
        this.ejbCreateMethod = descriptor.getBeanClass().getMethod("ejbCreate", TypeHelper.NO_CLASSES);
      }
      catch (NoSuchMethodException nsme)
      {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("Invalid MessageDrivenBean: ").append(descriptor.getEjbClassName()).append(", lacks a noarg ejbCreate method").toString(), "15.7.2");
      }

      this.threadPool = application.getApplication().getServer().getThreadPool();

      Destination dest = null;

      // An explicit destination-location is looked up directly. If a destination type is also
      // declared, any type other than javax.jms.Queue requires the object to be a Topic.
      if (descriptor.getDestinationLocation() != null)
      {
        try
        {
          dest = (Destination)application.getApplication().getComponentContext().lookup(descriptor.getDestinationLocation());

          if ((descriptor.getDestinationType() != null) && ((descriptor.getDestinationType().equals("javax.jms.Queue")) ? !(dest instanceof Queue) : !(dest instanceof Topic)))
          {
            throw new InstantiationException(new StringBuffer().append("Specified destination-location for '").append(descriptor.getName()).append("' contained an invalid type, should have been a ").append(descriptor.getDestinationType()).toString());
          }
        }
        catch (NameNotFoundException nnfe)
        {
          throw new InstantiationException(new StringBuffer().append("No javax.jms.Destination found at the specified destination-location (").append(descriptor.getDestinationLocation()).append(") for MessageDrivenBean ").append(descriptor.getName()).toString());
        }
        catch (NamingException ne)
        {
          throw new InstantiationException(new StringBuffer().append("Error looking up javax.jms.Destination at the specified destination-location (").append(descriptor.getDestinationLocation()).append(") for MessageDrivenBean ").append(descriptor.getName()).append(": ").append(ne.getMessage()).toString());
        }
        catch (ClassCastException cce)
        {
          throw new InstantiationException(new StringBuffer().append("Namespace location javax.jms.Destination (").append(descriptor.getDestinationLocation()).append(") for MessageDrivenBean ").append(descriptor.getName()).append(" did not contain a javax.jms.Destination: ").append(cce.getMessage()).toString());
        }

      }

      // The declared type wins. Without one, the type is inferred from the destination found, and
      // it defaults to Queue when no destination has been found yet.
      String dtype = descriptor.getDestinationType() != null ? descriptor.getDestinationType() : ((dest instanceof Topic) ? "javax.jms.Topic" : "javax.jms.Queue");

      // No explicit location: the location is resolved by bean name as the chosen type. If that
      // fails and no type was declared, it is tried again as a Topic, and dtype is switched to
      // match.
      if (dest == null)
      {
        String loc;
        try
        {
          loc = new ApplicationResourceFinder(this.application.application).getLocation(descriptor.getName(), dtype, (byte)1);
        }
        catch (InstantiationException ie)
        {
          if (descriptor.getDestinationType() != null)
          {
            throw ie;
          }
          loc = new ApplicationResourceFinder(this.application.application).getLocation(descriptor.getName(), "javax.jms.Topic", (byte)1);

          dtype = "javax.jms.Topic";
        }
        try
        {
          dest = (Destination)application.getApplication().getComponentContext().lookup(loc);
        }
        catch (NameNotFoundException nnfe)
        {
          throw new InstantiationException(new StringBuffer().append("No javax.jms.Destination found at the specified destination-location (").append(loc).append(") for MessageDrivenBean ").append(descriptor.getName()).toString());
        }
        catch (NamingException ne)
        {
          throw new InstantiationException(new StringBuffer().append("Error looking up javax.jms.Destination at the specified destination-location (").append(loc).append(") for MessageDrivenBean ").append(descriptor.getName()).append(": ").append(ne.getMessage()).toString());
        }
        catch (ClassCastException cce)
        {
          throw new InstantiationException(new StringBuffer().append("Namespace location javax.jms.Destination (").append(loc).append(") for MessageDrivenBean ").append(descriptor.getName()).append(" did not contain a javax.jms.Destination: ").append(cce.getMessage()).toString());
        }
      }

      this.destination = ((Destination)dest);

      if (debugEnabled)
      {
        System.out.println("EJB: MDB: Listening to " + dest);
      }

      String factfn = descriptor.getConnectionFactoryLocation();

      // Without an explicit factory location, one is resolved for the bean's display name, using
      // the factory kind that matches dtype.
      if (factfn == null)
      {
        factfn = new ApplicationResourceFinder(this.application.application).getLocation(new StringBuffer().append("MessageDrivenBean ").append(descriptor.getDisplayName()).toString(), dtype.equals("javax.jms.Queue") ? "javax.jms.QueueConnectionFactory" : "javax.jms.TopicConnectionFactory", (byte)1);
      }

      ConnectionFactory factory;
      try
      {
        factory = (ConnectionFactory)application.getApplication().getComponentContext().lookup(factfn);
      }
      catch (NameNotFoundException nnfe)
      {
        throw new InstantiationException(new StringBuffer().append("No javax.jms.ConnectionFactory found at the specified connection-factory-location (").append(factfn).append(") for MessageDrivenBean ").append(descriptor.getName()).toString());
      }
      catch (NamingException ne)
      {
        throw new InstantiationException(new StringBuffer().append("Error looking up javax.jms.ConnectionFactory at the specified destination-location (").append(factfn).append(") for MessageDrivenBean ").append(descriptor.getName()).append(": ").append(ne.getMessage()).toString());
      }
      catch (ClassCastException cce)
      {
        throw new InstantiationException(new StringBuffer().append("Namespace location javax.jms.ConnectionFactory (").append(factfn).append(") for MessageDrivenBean ").append(descriptor.getName()).append(" did not contain a javax.jms.ConnectionFactory: ").append(cce.getMessage()).toString());
      }

      // Queue destinations need a QueueConnectionFactory and topics a TopicConnectionFactory;
      // mixed kinds are rejected before any connection opens.
      if ((dtype.equals("javax.jms.Queue")) ? !(factory instanceof QueueConnectionFactory) : !(factory instanceof TopicConnectionFactory))
      {
        throw new InstantiationException(new StringBuffer().append("Destination and Connection mismatch for MessageDrivenBean ").append(descriptor.getName()).append(": they must either both be Topic or both be Queue").toString());
      }

      if (JmsServer.debug)
      {
        if (debugEnabled)
        {
          System.out.println(new StringBuffer().append("EJB: MDB: Bean '").append(descriptor.getName()).append("': Factory: ").append(factory).toString());
        }

        if (debugEnabled)
        {
          System.out.println(new StringBuffer().append("EJB: MDB: Bean '").append(descriptor.getName()).append("': Destination: ").append(this.destination).toString());
        }
      }

      try
      {
        if (dtype.equals("javax.jms.Queue"))
        {
          QueueConnection conn;
          // With a client id, the server's own factory is asked through its boolean overload;
          // other factories use the standard call. A client id is applied only when the connection
          // has none.
          if ((cident != null) && ((factory instanceof DorbevelQueueConnectionFactory)))
          {
            conn = ((DorbevelQueueConnectionFactory)factory).createQueueConnection(true);
          }
          else
          {
            conn = ((QueueConnectionFactory)factory).createQueueConnection();
          }
          if ((cident != null) && (conn.getClientID() == null))
          {
            conn.setClientID(cident);
          }
          this.connection = conn;
          // Non-transacted session, with the acknowledge mode taken from the descriptor.
          QueueSession qs = conn.createQueueSession(false, descriptor.getAcknowledgeMode());
          this.session = qs;

          this.consumer = qs.createReceiver((Queue)this.destination, descriptor.getMessageSelector());

          // local queues hand messages to this container directly instead of through the receiver
          if ((this.connection instanceof LocalQueueConnection) && ((this.destination instanceof Queue)))
          {
            // The filter route bypasses the receiver's own selector, so the selector is compiled
            // here for accepts to apply.
            String selector = descriptor.getMessageSelector();

            if (selector != null)
            {
              this.messageSelector = MessageSelector.compile(selector);
            }

            ((LocalQueueConnection)this.connection).addMessageFilter((Queue)this.destination, this);

            String qName = ((Queue)this.destination).getQueueName();
            // The queue is fetched, or created if absent. Messages already waiting on it are
            // handed to a QueueMessagePump, because the filter may not be called for them.
            QueueHandler queue = ((LocalQueueConnection)this.connection).getJmsServer().getQueue(qName);

            if (queue == null)
            {
              queue = ((LocalQueueConnection)this.connection).getJmsServer().getOrCreateQueue(qName);
            }

            if (!queue.getMessages().isEmpty())
            {
              dispatchPending(queue);
            }
          }
          else
          {
            this.consumer.setMessageListener(this);
          }

          // Started only after the listener or filter is registered.
          this.connection.start();
        }
        else
        {
          TopicConnection conn;
          if ((cident != null) && ((factory instanceof DorbevelTopicConnectionFactory)))
          {
            conn = ((DorbevelTopicConnectionFactory)factory).createTopicConnection(true);
          }
          else
          {
            conn = ((TopicConnectionFactory)factory).createTopicConnection();
          }

          // A durable subscription needs a client id; without a configured one, the application
          // name is used.
          if ((cident != null) || (descriptor.isDurable()))
          {
            if (conn.getClientID() == null)
            {
              if (cident != null)
              {
                conn.setClientID(cident);
              }
              else
              {
                conn.setClientID(this.application.getApplication().getName());
              }
            }
          }

          this.connection = conn;
          TopicSession ts = conn.createTopicSession(false, descriptor.getAcknowledgeMode());
          this.session = ts;

          if (descriptor.isDurable())
          {
            // The durable subscription is named after the bean. The final true is the JMS noLocal
            // flag, which skips messages published on this same connection.
            this.consumer = ts.createDurableSubscriber((Topic)this.destination, descriptor.getName(), descriptor.getMessageSelector(), true);
          }
          else
          {
            this.consumer = ts.createSubscriber((Topic)this.destination, descriptor.getMessageSelector(), true);
          }

          // On the topic route the connection starts before the listener is set.
          this.connection.start();

          this.consumer.setMessageListener(this);
        }

      }
      catch (InvalidSelectorException ise)
      {
        closeConnectionQuietly();
        throw new InvalidEJBAssemblyException(new StringBuffer().append("message-driven bean '").append(descriptor.getName()).append("' contained an invalid <message-selector>: ").append(ise.getMessage()).toString(), "22.5");
      }
      catch (JMSException jme)
      {
        closeConnectionQuietly();
        throw new InstantiationException(new StringBuffer().append("JMS Error: ").append(jme.getMessage()).toString());
      }
    }
    catch (SecurityException se)
    {
      throw new InstantiationException(new StringBuffer().append("Authorization error for ").append(descriptor.getName()).append(": ").append(se.getMessage()).toString());
    }

    // Cleanup is scheduled only when a pool bound exists and the interval is non-zero.
    if ((this.maxPoolSize > 0) && (this.poolCleanupInterval != 0))
    {
      schedulePoolCleanup();
    }

    if (debugEnabled)
    {
      System.out.println(new StringBuffer().append("EJB: MDB: Bean '").append(descriptor.getName()).append("': Initialized").toString());
    }
  }

  /**
   * Marks the container as stopping, waits until no invocation is active, and then removes every
   * pooled bean. The finally block always detaches the local-queue filter and closes the consumer,
   * session and connection, in that order.
   */
  public void stopAndRemoveBeans()
  {
    try
    {
      this.stopping = true;
      // wait until no invocation is active any more, then remove the pooled beans
      while (true)
      {
        while (this.activeCount > 0)
        {
          Thread.yield();
        }

        // Re-checks the count under this object's monitor before moving on to bean removal.
        synchronized (this)
        {
          if (this.activeCount > 0)
          {
            continue;
          }
        }

        ThreadState st = ThreadState.getCurrentState();
        try
        {
          // Makes this container the current context while ejbRemove runs, and clears it
          // afterwards even if removal fails.
          st.contextContainer = this;
          synchronized (this.poolLock)
          {
            while (this.pooledCount > 0)
            {
              this.pooledCount -= 1;
              try
              {
                this.pooledBeans[this.pooledCount].ejbRemove();
              }
              catch (Throwable thr)
              {
                this.application.application.log(new StringBuffer().append("Error in ").append(this.descriptor.getName()).append(" MessageDrivenBean ejbRemove(): ").append(thr).toString(), thr);
              }

              this.pooledBeans[this.pooledCount] = null;
            }
          }
        }
        finally
        {
          st.contextContainer = null;
        }
        return;
      }
    }
    finally
    {
      try
      {
        if ((this.connection instanceof LocalQueueConnection) && ((this.destination instanceof Queue)))
        {
          ((LocalQueueConnection)this.connection).removeMessageFilter((Queue)this.destination, this);
        }
        this.consumer.close();
        this.session.close();
        this.connection.close();
      }
      catch (JMSException jme)
      {
        System.err.println(new StringBuffer().append("Error closing JMS connection for MessageDrivenBean: ").append(jme).toString());
        this.application.application.log(new StringBuffer().append("Error closing JMS connection for MessageDrivenBean: ").append(jme).toString(), jme);
      }

    }
  }

  /**
   * Rejects type 0 (container-managed); for other types the server's transaction manager is
   * returned as the UserTransaction.
   */
  public UserTransaction getUserTransaction()
  {
    if (this.descriptor.getTransactionType() == 0)
    {
      throw new IllegalStateException("Only beans with user-managed transactions can invoke getUserTransaction()");
    }

    return this.application.getApplication().getServer().getTransactionManager();
  }

  public ServerApplication getComponentEnvironment()
  {
    return this.application.application;
  }

  /**
   * Launches a QueueMessagePump for the given queue on the server thread pool.
   */
  protected void dispatchPending(QueueHandler queue)
  {
    this.application.getApplication().getServer().getThreadPool().launch(new QueueMessagePump(this, queue));
  }

  /**
   * Called from onMessage while holding poolLock. It appends at the tail and wraps to 0 at the
   * array end. When the tail meets the head, the array doubles: entries before the tail keep their
   * place, and the head's run moves up by the old length. Example: length 2, head 0, adding a then
   * b makes tail wrap to 0 == head. The new array becomes [_, _, a, b] with head 2 and tail 0.
   */
  protected void deferMessage(MessageDrivenInvocation pm)
  {
    if (this.deferredMessages == null)
    {
      this.deferredMessages = new MessageDrivenInvocation[2];
      this.deferredMessages[(this.deferredTail++)] = pm;
    }
    else
    {
      this.deferredMessages[(this.deferredTail++)] = pm;
      if (this.deferredTail == this.deferredMessages.length)
      {
        this.deferredTail = 0;
      }
      // ring buffer full: double it, moving the part from the head onwards to the end
      if (this.deferredTail == this.deferredHead)
      {
        MessageDrivenInvocation[] tmp = new MessageDrivenInvocation[this.deferredMessages.length * 2];

        System.arraycopy(this.deferredMessages, 0, tmp, 0, this.deferredTail);

        System.arraycopy(this.deferredMessages, this.deferredHead, tmp, this.deferredHead + this.deferredMessages.length, this.deferredMessages.length - this.deferredHead);

        this.deferredHead += this.deferredMessages.length;
        this.deferredMessages = tmp;
      }
    }
  }

  /**
   * Type 1 (bean-managed) is rejected. The flag is set on the transaction held in the current
   * ThreadState, and a SystemException is wrapped as EJBException.
   */
  public void setRollbackOnly()
  {
    if (this.descriptor.getTransactionType() == 1)
    {
      throw new IllegalStateException("Only beans with container-managed transactions can invoke setRollbackOnly(), see chapter 16.6.1 of the EJB 2.0 specification");
    }

    ThreadState st = ThreadState.getCurrentState();
    try
    {
      if (st.transaction == null)
      {
        throw new IllegalStateException("No active transaction");
      }

      st.transaction.setRollbackOnly();
    }
    catch (SystemException se)
    {
      throw new EJBException(se);
    }
  }

  /**
   * Asks the inherited isRollbackOnly about the transaction manager's current transaction; type 1
   * is rejected as in setRollbackOnly.
   */
  public boolean getRollbackOnly()
  {
    if (this.descriptor.getTransactionType() == 1)
    {
      throw new IllegalStateException("Only beans with container-managed transactions can invoke setRollbackOnly(), see chapter 16.6.1 of the EJB 2.0 specification");
    }

    return isRollbackOnly(this.application.getApplication().getServer().getTransactionManager().getTransaction());
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy field
   * initialisers in the constructor can use it inline.
   */
  private static Class classForName(String cname) {
    try
    {
      return Class.forName(cname);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Used on constructor failure paths; a close error is dropped so the original exception reaches
   * the caller.
   */
  private void closeConnectionQuietly()
  {
    try
    {
      if (this.connection != null)
      {
        this.connection.close();
      }
    }
    catch (JMSException jme)
    {
    }
  }

  /**
   * Launches a MessageBeanDeliveryTask for this container on the server thread pool.
   */
  protected void schedulePoolCleanup()
  {
    this.application.getApplication().getServer().getThreadPool().launch(new MessageBeanDeliveryTask(this));
  }

  /**
   * Returns null, while getEJBObject and getDorbevelHome throw.
   */
  public EJBLocalHome getEJBLocalHome()
  {
    return null;
  }

  /**
   * Returns the next waiting invocation if there is one. In that case the bean is neither pooled
   * nor removed, and activeCount is not lowered, so the active slot passes to that invocation.
   * Returns null when the bean was pooled or, with interval 0, removed through ejbRemove.
   */
  public MessageDrivenInvocation releaseBean(MessageDrivenBean mdb)
  {
    if (this.poolCleanupInterval == 0)
    {
      synchronized (this.poolLock)
      {
        if (this.deferredTail != this.deferredHead)
        {
          MessageDrivenInvocation mi = this.deferredMessages[(this.deferredHead++)];
          if (this.deferredHead >= this.deferredMessages.length)
          {
            this.deferredHead = 0;
          }

          return mi;
        }
      }

      try
      {
        mdb.ejbRemove();
      }
      catch (Throwable thr)
      {
        this.application.getApplication().log(new StringBuffer().append("Error in ejbRemove() for MessageDrivenBean '").append(this.descriptor.getName()).append("':").toString(), thr);
      }

    }
    else
    {
      synchronized (this.poolLock)
      {
        if (this.deferredTail == this.deferredHead)
        {
          // Grows the pool by doubling, for example 10 slots to 20, keeping the existing beans at
          // the same indexes.
          if (this.pooledCount >= this.pooledBeans.length)
          {
            MessageDrivenBean[] mbeans = new MessageDrivenBean[this.pooledBeans.length * 2];

            System.arraycopy(this.pooledBeans, 0, mbeans, 0, this.pooledBeans.length);

            this.pooledBeans = mbeans;
          }

          this.pooledBeans[(this.pooledCount++)] = mdb;
          this.activeCount -= 1;
        }
        else
        {
          MessageDrivenInvocation mi = this.deferredMessages[(this.deferredHead++)];
          if (this.deferredHead >= this.deferredMessages.length)
          {
            this.deferredHead = 0;
          }

          return mi;
        }

      }

    }

    return null;
  }

  /**
   * Blocking receive loop that passes each message to onMessage until stopping is set. A
   * JMSException ends the loop and is logged only when the container is not shutting down.
   */
  public void run()
  {
    try
    {
      while (!this.stopping)
      {
        onMessage(this.consumer.receive());
      }
    }
    catch (JMSException jme)
    {
      if (!this.stopping)
      {
        this.application.getApplication().log(new StringBuffer().append("Error listening to '").append(this.destination).append("'").toString(), jme);
      }
    }
  }

  /**
   * Hands the message to a MessageDispatcher on the server thread pool; onMessage uses this until
   * the server has started.
   */
  public void dispatchAsync(Message msg) {
    ApplicationServer server = this.application.getApplication().getServer();
    server.getThreadPool().launch(new MessageDispatcher(this, msg, server));
  }

  /**
   * Builds the bean's environment naming context on first use from the descriptor's names, hosts,
   * realms, extensions and resource-env references, and then returns the cached one. A build
   * failure is reported as NamingException.
   */
  public Context getEnvironmentContext()
    throws NamingException
  {
    try
    {
      if (this.environmentContext == null)
      {
        this.environmentContext = ServerApplication.createEjbEnvironment(this.descriptor.getDisplayName(), new ApplicationResourceFinder(this.application.application), this.application.application.getComponentContext(), this.descriptor.getVirtualHosts(), this.descriptor.getRealms(), this.descriptor.getExtensions(), this.descriptor.getResourceEnvReferences());
      }

      return this.environmentContext;
    }
    catch (InstantiationException ie)
    {
      throw new NamingException(new StringBuffer().append("Error instantation environment context for MessageDrivenBean ").append(this.descriptor.getName()).append(": ").append(ie.getMessage()).toString());
    }
  }

  /**
   * Returns the component context of the descriptor that holds this bean's entry, not the bean's
   * own environment.
   */
  public Context getModuleNamingContext()
  {
    return this.descriptor.getDescriptor().getComponentContext();
  }
}
