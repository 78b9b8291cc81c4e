/*
 * Hosts one message-driven bean deployment. The constructor checks the bean class, finds the JMS
 * destination and connection factory through the naming context, and opens a connection, session
 * and consumer. It then launches itself on the server thread pool, and run begins delivery once
 * the application starts, either as a filter on a local broker queue (draining any backlog) or as
 * the consumer's MessageListener. Each incoming message becomes a MessageDrivenInvocation that is
 * either launched on the pool or queued. activeMessages, the pending ring buffer and the stack of
 * pooled bean instances are all guarded by poolLock, and releaseBean and drainNextMessage hand a
 * freed slot to the next pending invocation. shutdown closes the JMS objects, waits for in-flight
 * messages and calls ejbRemove on every pooled bean.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.jms.DorbevelQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelTopicConnectionFactory;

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
 * Serves at once as the bean's MessageDrivenContext, its JMS MessageListener, a MessageFilter for
 * a local queue, and the Runnable that starts delivery.
 */
public class MessageDrivenBeanContainer extends EJBContextBase
    implements MessageDrivenContext, MessageListener, ContextContainer, MessageFilter, Runnable, Marker
{

    /**
     * Runs on the server thread pool after construction. It polls with Thread.yield until the
     * application reports started, then starts delivery under the instance lock. shutdown holds
     * the same lock, so a shutdown that has already set closed keeps delivery from starting.
     */
    public void run()
    {
        do
        {
            if(application.application.isStarted())
            {
                synchronized(this)
                {
                    if(!closed)
                        startReceiving();
                }
                return;
            }
            // Checked only while the application has not started; either kind of closing ends the
            // wait without delivering anything.
            if(closed || application.application.isClosed())
                return;
            Thread.yield();
        } while(true);
    }

    /**
     * Transaction type 0 is refused with IllegalStateException; every other type receives the
     * server's transaction manager as its UserTransaction.
     */
    public UserTransaction getUserTransaction()
    {
        if(descriptor.getTransactionType() == 0)
        {
            throw new IllegalStateException("Only beans with user-managed transactions can invoke getUserTransaction()");
        } else
        {
            return application.getApplication().getServer().getTransactionManager();
        }
    }

    /**
     * Chooses how messages reach onMessage. For a queue reached through a LocalQueueConnection,
     * the container registers itself as a MessageFilter so the broker calls accept, with the
     * selector compiled here for accept to apply. Any other queue connection, and every topic,
     * gets this container as the consumer's MessageListener. JMS failures are logged to the
     * application log and the server error stream rather than thrown, so delivery simply does not
     * start.
     */
    protected void startReceiving()
    {
        try
        {
            if(destinationType.equals("javax.jms.Queue"))
            {
                if((connection instanceof LocalQueueConnection) && (destination instanceof Queue))
                {
                    // Without a selector, filter stays null and accept lets every message through.
                    String filterStr = descriptor.getMessageSelector();
                    if(filterStr != null)
                        filter = MessageSelector.compile(filterStr);
                    ((LocalQueueConnection)connection).addMessageFilter((Queue)destination, this);
                    // The broker queue is found by name, falling back to getQueue when findQueue
                    // returns null.
                    String qBacklogName = ((Queue)destination).getQueueName();
                    QueueDestination dest = ((LocalQueueConnection)connection).getBroker().findQueue(qBacklogName);
                    if(dest == null)
                        dest = ((LocalQueueConnection)connection).getBroker().getQueue(qBacklogName);
                    // A non-empty snapshot means messages were already waiting; processBacklog
                    // drains them on a pool thread.
                    if(!dest.snapshotMessages().isEmpty())
                        processBacklog(dest);
                } else
                {
                    consumer.setMessageListener(this);
                }
                // The connection is started only after the filter or listener is in place.
                connection.start();
            } else
            {
                // For topics the connection is started before the listener is set, the reverse of
                // the queue order.
                connection.start();
                consumer.setMessageListener(this);
            }
        }
        catch(JMSException e)
        {
            String msg = new StringBuffer("Error starting receiving of messages for MDB '").append(descriptor.getName()).append("': ").append(e.getMessage()).toString();
            application.getApplication().log(msg);
            application.getApplication().getServer().getErrorStream().println(msg);
        }
    }

    // A deployment that fails after its connection is made closes it again.
    private void closeConnection()
    {
        try
        {
            if(connection != null)
                connection.close();
        }
        catch(JMSException e)
        {
        }
    }

    /**
     * Launches a QueueDrainTask for this container and the given queue on the server thread pool
     * and returns at once.
     */
    protected void processBacklog(QueueDestination dest)
    {
        application.getApplication().getServer().getThreadPool().launch(new QueueDrainTask(this, dest));
    }

    /**
     * Called from the constructor only when maxInstances is positive and cleanupInterval is
     * non-zero; launches a MessageDrivenBeanStarter for this container on the thread pool.
     */
    protected void scheduleCleanup()
    {
        application.getApplication().getServer().getThreadPool().launch(new MessageDrivenBeanStarter(this));
    }

    /**
     * Stops delivery and disposes of pooled beans. It is synchronized like run and returns at once
     * when already closed, so a second call does nothing. The filter is removed before the JMS
     * objects close so the local broker stops calling accept. If any close throws, closeConnection
     * makes a last attempt on the connection, the error is logged, and shutdown carries on.
     */
    public synchronized void shutdown()
    {
        if(closed)
            return;
        try
        {
            if((connection instanceof LocalQueueConnection) && (destination instanceof Queue))
                ((LocalQueueConnection)connection).removeMessageFilter((Queue)destination, this);
            consumer.close();
            session.close();
            connection.close();
        }
        catch(JMSException e)
        {
            closeConnection();
            System.err.println(new StringBuffer("Error closing JMS connection for MessageDrivenBean: ").append(e).toString());
            application.application.log(new StringBuffer("Error closing JMS connection for MessageDrivenBean: ").append(e).toString(), e);
        }
        // Set only after the JMS objects are closed; accept uses it to refuse late messages from
        // the local broker, and run checks it before starting.
        closed = true;
        // wait until all running messages are done, then remove the pooled beans
        while(true)
        {
            // activeMessages is volatile, so this unlocked read sees decrements made by worker
            // threads; the loop yields until the count falls to zero or below.
            if(activeMessages <= 0)
            {
                synchronized(poolLock)
                {
                    // Checked again under poolLock because a message may have been counted between
                    // the unlocked read and taking the lock; continue releases the lock and starts
                    // the loop over.
                    if(activeMessages > 0)
                        continue;
                }
                ThreadState thState = ThreadState.getCurrentState();
                try
                {
                    // ejbRemove runs with this container recorded as the thread's context
                    // container; the finally block clears it even though the loop ends with
                    // return.
                    thState.contextContainer = this;
                    synchronized(poolLock)
                    {
                        // Removes beans from the top of the stack. The loop's update clears each
                        // slot after that bean's ejbRemove, and a failing ejbRemove is only
                        // logged, so the remaining beans are still removed. Example: a count of 3
                        // removes slots 2, 1 and 0 and leaves the count at 0.
                        for(; pooledBeanCount > 0; pooledBeans[pooledBeanCount] = null)
                        {
                            pooledBeanCount--;
                            try
                            {
                                pooledBeans[pooledBeanCount].ejbRemove();
                            }
                            catch(Throwable e)
                            {
                                application.application.log(new StringBuffer("Error in ").append(descriptor.getName()).append(" MessageDrivenBean ejbRemove(): ").append(e).toString(), e);
                            }
                        }
                        // The only exit from the wait loop, reached once the pool is empty.
                        return;
                    }
                }
                finally
                {
                    thState.contextContainer = null;
                }
            }
            Thread.yield();
        }
    }

    /**
     * Message-driven beans have no remote view, so this and getDorbevelHome throw
     * IllegalStateException instead of returning.
     */
    public EJBObject getEJBObject()
    {
        throw new IllegalStateException("MessageDriven beans have no EJBObject");
    }

    public AbstractEJBHome getDorbevelHome()
    {
        throw new IllegalStateException("MessageDriven beans have no EJBHome");
    }

    /**
     * Delivers asynchronously by wrapping the message in a MessageDeliveryTask with the server and
     * launching it on the server thread pool. onMessage uses it to defer messages that arrive
     * before the server has started.
     */
    public void dispatchMessage(Message message)
    {
        ApplicationServer server = application.getApplication().getServer();
        server.getThreadPool().launch(new MessageDeliveryTask(this, server, message));
    }

    /**
     * Entry point for every delivered message, whether it comes from the JMS listener, accept, or
     * a deferred task. Until the server reports started, each message goes back to dispatchMessage
     * and started stays false. The first message seen after the server starts sets started, so
     * later messages skip the check. The invocation runs as the security-identity role user when
     * one is configured, and otherwise as the user of the delivering thread.
     */
    public void onMessage(Message message)
    {
        if(debug)
            System.out.println(new StringBuffer("EJB: MDB: Bean '").append(descriptor.getName()).append("': Invokation: ").append(message).toString());
        if(!started)
        {
            if(!application.getApplication().getServer().isStarted())
            {
                dispatchMessage(message);
                return;
            }
            started = true;
        }
        MessageDrivenInvocation invocation = new MessageDrivenInvocation(this, message, callerIdentity != null ? callerIdentity : ThreadState.getCurrentState().getUser());
        // A positive maxConcurrentMessages caps in-flight messages; over the cap the invocation
        // waits in the ring buffer until a slot is handed on. Zero or less means no cap. The count
        // changes only under poolLock, where the workers count it down.
        if(maxConcurrentMessages > 0)
            synchronized(poolLock)
            {
                // Example: with a cap of 2 and two messages in flight, a third is queued. A worker
                // that then calls releaseBean or drainNextMessage receives that invocation, and
                // activeMessages stays at 2.
                if(activeMessages < maxConcurrentMessages)
                    activeMessages++;
                else
                {
                    enqueuePending(invocation);
                    return;
                }
            }
        else
            synchronized(poolLock)
            {
                // Without a cap, messages are still counted so that shutdown can wait for those in
                // flight.
                activeMessages++;
            }
        try
        {
            // The slot was counted before launching, so if the launch throws, the slot is given
            // back below and shutdown's wait can still reach zero.
            workManager.launch(invocation);
            Thread.yield();
        }
        catch(Throwable e)
        {
            synchronized(poolLock)
            {
                activeMessages--;
            }
            application.application.log("Error creating JMS handler for MessageDrivenBean", e);
        }
    }

    // pending messages are kept in a ring buffer that doubles when full
    protected void enqueuePending(MessageDrivenInvocation inv)
    {
        // In this class it is called only from onMessage, inside poolLock. head is the next slot
        // to read and tail the next slot to write, and equal values mean empty, so the array grows
        // as soon as a write makes them equal. Growth keeps slots before tail in place and moves
        // slots from head upward into the top half, shifting head by the old length.
        if(pendingMessages == null)
        {
            // First use allocates two slots; the write uses tail as it stands, which is 0 on a new
            // container.
            pendingMessages = new MessageDrivenInvocation[2];
            pendingMessages[pendingTail++] = inv;
        } else
        {
            pendingMessages[pendingTail++] = inv;
            if(pendingTail == pendingMessages.length)
                pendingTail = 0;
            if(pendingTail == pendingHead)
            {
                // Example: length 2, head 0, tail 1. The next write fills slot 1, tail wraps to 0
                // and equals head, so the new length-4 array holds the two entries at 2 and 3,
                // head becomes 2 and tail stays 0.
                MessageDrivenInvocation tmp[] = new MessageDrivenInvocation[pendingMessages.length * 2];
                System.arraycopy(pendingMessages, 0, tmp, 0, pendingTail);
                System.arraycopy(pendingMessages, pendingHead, tmp, pendingHead + pendingMessages.length, pendingMessages.length - pendingHead);
                pendingHead += pendingMessages.length;
                pendingMessages = tmp;
            }
        }
    }

    /**
     * Pops a pooled instance when one exists, keeping in lowWaterMark the smallest pool size seen
     * so cleanupIdleBeans knows how many beans went unused. With an empty pool, lowWaterMark drops
     * to 0 and a new instance is built: no-argument constructor, setMessageDrivenContext with this
     * container, then ejbCreate by reflection. Construction happens while poolLock is held, and
     * reflection failures propagate to the caller.
     */
    public MessageDrivenBean acquireBean()
        throws InstantiationException, IllegalAccessException, InvocationTargetException
    {
        synchronized(poolLock)
        {
            if(pooledBeanCount > 0)
            {
                MessageDrivenBean tmp = pooledBeans[--pooledBeanCount];
                // The slot is cleared so the stack keeps no reference to a bean that is in use.
                pooledBeans[pooledBeanCount] = null;
                if(pooledBeanCount < lowWaterMark)
                    lowWaterMark = pooledBeanCount;
                return tmp;
            }
            lowWaterMark = 0;
            Thread.yield();
            // After the yield the pool is checked again; if it has filled, acquireBean recurses to
            // pop from it.
            if(pooledBeanCount > 0)
                return acquireBean();
            MessageDrivenBean tmp = (MessageDrivenBean)beanConstructor.newInstance();
            tmp.setMessageDrivenContext(this);
            ejbCreateMethod.invoke(tmp);
            return tmp;
        }
    }

    /**
     * Called when a worker is done with a bean. A pending invocation takes precedence: it is
     * dequeued and returned for the caller to run, the bean is neither pooled nor removed here,
     * and activeMessages is unchanged because the slot passes straight on. Only when nothing is
     * pending is the slot freed and null returned. With cleanupInterval 0 beans are not pooled and
     * the bean gets ejbRemove outside the lock, with errors logged. Otherwise the bean is pushed
     * onto the pool stack.
     */
    public MessageDrivenInvocation releaseBean(MessageDrivenBean bean)
    {
        if(cleanupInterval == 0)
        {
            synchronized(poolLock)
            {
                if(pendingTail != pendingHead)
                {
                    MessageDrivenInvocation inv = pendingMessages[pendingHead++];
                    if(pendingHead >= pendingMessages.length)
                        pendingHead = 0;
                    return inv;
                }
                activeMessages--;
            }
            try
            {
                bean.ejbRemove();
            }
            catch(Throwable t)
            {
                application.getApplication().log(new StringBuffer("Error in ejbRemove() for MessageDrivenBean '").append(descriptor.getName()).append("':").toString(), t);
            }
            return null;
        }
        synchronized(poolLock)
        {
            if(pendingTail != pendingHead)
            {
                MessageDrivenInvocation inv = pendingMessages[pendingHead++];
                if(pendingHead >= pendingMessages.length)
                    pendingHead = 0;
                return inv;
            }
            // A full stack doubles: 10 slots become 20, with the beans copied to the same indices.
            if(pooledBeanCount >= pooledBeans.length)
            {
                MessageDrivenBean newBeans[] = new MessageDrivenBean[pooledBeans.length * 2];
                System.arraycopy(pooledBeans, 0, newBeans, 0, pooledBeans.length);
                pooledBeans = newBeans;
            }
            pooledBeans[pooledBeanCount++] = bean;
            activeMessages--;
        }
        return null;
    }

    EjbApplicationModule getApplication()
    {
        return application;
    }

    public ApplicationContainer getTransactionConfig()
    {
        return application.application;
    }

    public ClassLoader getClassLoader()
    {
        return application.getLoader();
    }

    /**
     * Names resolve against the naming context of the bean's EJB package, not the per-bean
     * environment that getEnvironmentContext builds.
     */
    public javax.naming.Context getJndiContext()
    {
        return descriptor.getJar().getContext();
    }

    /**
     * Builds the bean's environment on first call from the application name, deployment name, the
     * application's naming context and the descriptor's references, then caches it in
     * environmentContext for later calls. An InstantiationException from the build is reported as
     * a NamingException naming the bean.
     */
    public javax.naming.Context getEnvironmentContext()
        throws NamingException
    {
        try
        {
            if(environmentContext == null)
                environmentContext = ApplicationContainer.buildEnvironment(application.getApplication().getName2(), descriptor.getDeploymentName(), new ApplicationResourceFinder(application.application), application.application.getNamingContext(), descriptor.getTagLibs(), descriptor.getEjbRefs(), descriptor.getLocales(), descriptor.getResourceEnvironmentReferences());
            return environmentContext;
        }
        catch(InstantiationException e)
        {
            throw new NamingException(new StringBuffer("Error instantation environment context for MessageDrivenBean ").append(descriptor.getName()).append(": ").append(e.getMessage()).toString());
        }
    }

    public EJBLocalHome getEJBLocalHome()
    {
        // Returns null rather than throwing, unlike getEJBObject and getDorbevelHome.
        return null;
    }

    /**
     * Transaction type 1 is refused. Otherwise the transaction recorded in the current ThreadState
     * is marked; having none gives IllegalStateException, and a SystemException is rethrown
     * wrapped in EJBException.
     */
    public void setRollbackOnly()
    {
        if(debug)
            System.out.println("EJB: MDB: setRollbackOnly() called");
        if(descriptor.getTransactionType() == 1)
            throw new IllegalStateException("Only beans with container-managed transactions can invoke setRollbackOnly(), see chapter 16.6.1 of the EJB 2.0 specification");
        ThreadState thState = ThreadState.getCurrentState();
        try
        {
            if(thState.transaction == null)
                throw new IllegalStateException("No active transaction");
            thState.transaction.setRollbackOnly();
        }
        catch(SystemException e)
        {
            throw new EJBException(e);
        }
    }

    /**
     * Applies the same type-1 check and message as setRollbackOnly, but reads the status from the
     * transaction manager's current transaction through the inherited isRollbackOnly rather than
     * from ThreadState.
     */
    public boolean getRollbackOnly()
    {
        if(descriptor.getTransactionType() == 1)
            throw new IllegalStateException("Only beans with container-managed transactions can invoke setRollbackOnly(), see chapter 16.6.1 of the EJB 2.0 specification");
        return isRollbackOnly(application.getApplication().getServer().getTransactionManager().getTransaction());
    }

    /**
     * Always throws, because the context has no caller; isCallerInRole below throws for the same
     * reason.
     */
    public Principal getCallerPrincipal()
    {
        throw new IllegalStateException("Can not call getCallerPrincipal() on message-driven beans context, see the EJB 2.0 specification chapter 15.4.3");
    }

    public boolean isCallerInRole(String s)
    {
        throw new IllegalStateException("Message-driven beans are not allowed to call isCallerInRole(...), there is no associated caller in the context, see the EJB 2.0 specification chapter 15.4.3");
    }

    /**
     * Static package-private accessors read private fields of the given container; each returns
     * the current value without locking.
     */
    static MessageConsumer getConsumer(MessageDrivenBeanContainer x)
    {
        return x.consumer;
    }

    static int getCleanupInterval(MessageDrivenBeanContainer x)
    {
        return x.cleanupInterval;
    }

    static int getMaxInstances(MessageDrivenBeanContainer x)
    {
        return x.maxInstances;
    }

    /**
     * MessageFilter callback from a LocalQueueConnection. It returns false when the compiled
     * selector rejects the message or the container is closed; otherwise it hands the message to
     * onMessage and returns true. When a filter is set, the message must be a MessageImpl, the
     * type the selector matches against.
     */
    public boolean accept(Message message)
    {
        if(filter != null && !filter.matches((MessageImpl)message))
            return false;
        if(closed)
            return false;
        onMessage(message);
        return true;
    }

    /**
     * Ends one message's hold on its slot without returning a bean. If an invocation is pending,
     * it is dequeued and run on the current thread and keeps the slot; otherwise activeMessages is
     * decremented. The run happens outside poolLock so other threads can enqueue and release while
     * it runs.
     */
    public void drainNextMessage()
    {
        MessageDrivenInvocation inv = null;
        synchronized(poolLock)
        {
            if(pendingHead != pendingTail)
            {
                inv = pendingMessages[pendingHead++];
                if(pendingHead >= pendingMessages.length)
                    pendingHead = 0;
            } else
            {
                activeMessages--;
            }
        }
        if(inv != null)
            inv.run();
    }

    /**
     * Trims beans that sat unused since the last pass. It does nothing when cleanupInterval is
     * zero or less, or before nextCleanupTime; otherwise it sets the next deadline cleanupInterval
     * units past the current time. lowWaterMark, the smallest pool size since the last pass, is
     * the number of beans never taken, and up to that many are removed from the top of the stack.
     */
    public void cleanupIdleBeans()
    {
        if(cleanupInterval <= 0)
            return;
        long tm = HttpDateFormat.getCurrentTimeLong();
        if(tm <= nextCleanupTime)
            return;
        nextCleanupTime = tm + (long)cleanupInterval;
        synchronized(poolLock)
        {
            if(lowWaterMark > 0)
            {
                for(int i = 0; i < lowWaterMark; i++)
                    if(maxInstances <= 0 || pooledBeanCount + activeMessages > maxInstances)
                    {
                        try
                        {
                            pooledBeans[--pooledBeanCount].ejbRemove();
                        }
                        catch(Throwable t)
                        {
                            application.getApplication().log(new StringBuffer("Error in ejbRemove() of MessageDrivenBean '").append(descriptor.getName()).append("':").toString(), t);
                        }
                        pooledBeans[pooledBeanCount] = null;
                    }

            }
            // Starts the next measuring period, which acquireBean lowers from here as beans are
            // taken.
            lowWaterMark = pooledBeanCount;
        }
    }

    public String toString()
    {
        // Names the container by application and bean, e.g. MessageDrivenHome 'shop/OrderBean'.
        return new StringBuffer("MessageDrivenHome '").append(application.getApplication().getName2()).append('/').append(descriptor.getName()).append('\'').toString();
    }

    /**
     * Loads a class by its binary name. With wholeArray false it returns the component type, so
     * "[Ljavax.jms.Message;" yields javax.jms.Message itself; a non-array name then yields null
     * from getComponentType. A missing class surfaces as NoClassDefFoundError carrying the
     * original message.
     */
    static Class loadClassOrComponent(String clsName, boolean wholeArray)
    {
        Class cls;
        try
        {
            cls = Class.forName(clsName);
            if(!wholeArray)
                cls = cls.getComponentType();
        }
        catch(ClassNotFoundException cnfe)
        {
            String msg = cnfe.getMessage();
            throw new NoClassDefFoundError(msg);
        }
        return cls;
    }

    /**
     * Sets defaults first in the constructor: a 10-slot bean stack, the poolLock monitor, and a
     * cleanupInterval of 120 that the constructor then replaces with the descriptor's cache
     * timeout.
     */
    private final void initState()
    {
        cleanupInterval = 120;
        pooledBeans = new MessageDrivenBean[10];
        poolLock = new Object();
    }

    /**
     * Validates the bean, wires up JMS and hands itself to the thread pool; any failure is thrown
     * as InstantiationException or InvalidEJBAssemblyException.
     */
    public MessageDrivenBeanContainer(EjbApplicationModule applicationModule, MessageDrivenBeanDescriptor descriptor)
        throws InstantiationException
    {
        initState();
        String clientId = descriptor.getClientID();
        // Without a configured client ID, one is formed by joining the application name and bean
        // name with no separator, e.g. "shop" and "OrderBean" give "shopOrderBean".
        if(clientId == null)
            clientId = new StringBuffer().append(applicationModule.getApplication().getName2()).append(descriptor.getName()).toString();
        try
        {
            application = applicationModule;
            this.descriptor = descriptor;
            // The descriptor's max-instances value is both the in-flight cap used by onMessage and
            // the pool bound used by cleanupIdleBeans.
            maxConcurrentMessages = descriptor.getMaxInstances();
            maxInstances = descriptor.getMaxInstances();
            cleanupInterval = descriptor.getCacheTimeout();
            // A run-as role named in the security identity must exist in the bean's package;
            // messages then run as a RoleUser for that role.
            if(this.descriptor.getSecurityIdentity() != null && this.descriptor.getSecurityIdentity().getRoleName() != null)
            {
                SecurityRole role = descriptor.getJar().findSecurityRole(descriptor.getSecurityIdentity().getRoleName());
                if(role == null)
                    throw new InvalidEJBAssemblyException(new StringBuffer("No role named '").append(descriptor.getSecurityIdentity().getRoleName()).append("' as specified in security-identity found in ").append(descriptor.getJar()).toString(), "21.3.4");
                callerIdentity = new RoleUser(role);
            }
            try
            {
                // The public no-argument constructor is kept so acquireBean can build instances.
                beanConstructor = descriptor.getEjbClass().getConstructor(ReflectionCodeUtils.EMPTY_CLASSES);
            }
            catch(NoSuchMethodException e)
            {
                throw new InvalidEJBAssemblyException(new StringBuffer("Invalid MessageDrivenBean: ").append(descriptor.getEjbClassName()).append(", lacks an empty constructor").toString(), "15.7.2");
            }
            // Interface classes come from array names via loadClassOrComponent and are cached in
            // static fields, so later containers reuse them.
            Class mdbClass = mdbArrayClass;
            if(mdbClass == null)
            {
                mdbClass = loadClassOrComponent("[Ljavax.ejb.MessageDrivenBean;", false);
                mdbArrayClass = mdbClass;
            }
            // The bean class must implement MessageDrivenBean and MessageListener and must be
            // public, not abstract and not final; each failure is an InvalidEJBAssemblyException
            // citing a specification section.
            if(!mdbClass.isAssignableFrom(descriptor.getEjbClass()))
                throw new InvalidEJBAssemblyException(new StringBuffer("ejb-class of message-driven bean '").append(descriptor.getName()).append("' does not implement javax.ejb.MessageDrivenBean").toString(), "15.7.2");
            Class listenerClass = messageListenerArrayClass;
            if(listenerClass == null)
            {
                listenerClass = loadClassOrComponent("[Ljavax.jms.MessageListener;", false);
                messageListenerArrayClass = listenerClass;
            }
            if(!listenerClass.isAssignableFrom(descriptor.getEjbClass()))
                throw new InvalidEJBAssemblyException(new StringBuffer("ejb-class of message-driven bean '").append(descriptor.getName()).append("' does not implement javax.jms.MessageListener").toString(), "15.7.2");
            if(!Modifier.isPublic(descriptor.getEjbClass().getModifiers()))
                throw new InvalidEJBAssemblyException(new StringBuffer("ejb-class of message-driven bean '").append(descriptor.getName()).append("' must be declared public").toString(), "15.7.2");
            if(Modifier.isAbstract(descriptor.getEjbClass().getModifiers()))
                throw new InvalidEJBAssemblyException(new StringBuffer("ejb-class of message-driven bean '").append(descriptor.getName()).append("' must not be declared abstract").toString(), "15.7.2");
            if(Modifier.isFinal(descriptor.getEjbClass().getModifiers()))
                throw new InvalidEJBAssemblyException(new StringBuffer("ejb-class of message-driven bean '").append(descriptor.getName()).append("' must not be declared final").toString(), "15.7.2");
            try
            {
                boolean attributeMatches = false;
                EJBPackage ejbPackage = this.descriptor.getJar();
                String beanName = descriptor.getName();
                Class beanClass = descriptor.getEjbClass();
                Class paramTypes[] = new Class[1];
                Class messageClass = messageArrayClass;
                if(messageClass == null)
                {
                    messageClass = loadClassOrComponent("[Ljavax.jms.Message;", false);
                    messageArrayClass = messageClass;
                }
                paramTypes[0] = messageClass;
                // managedTransaction is true only when the package's transaction attribute for
                // onMessage(Message) equals 1; a bean class without that public method leaves it
                // false, because NoSuchMethodException is ignored.
                if(ejbPackage.getTransactionAttribute(beanName, beanClass.getMethod("onMessage", paramTypes), false, false) == 1)
                    attributeMatches = true;
                managedTransaction = attributeMatches;
            }
            catch(NoSuchMethodException e) { }
            try
            {
                // A no-argument ejbCreate is required and kept for acquireBean to call on every
                // new instance.
                ejbCreateMethod = descriptor.getEjbClass().getMethod("ejbCreate", ReflectionCodeUtils.EMPTY_CLASSES);
            }
            catch(NoSuchMethodException e)
            {
                throw new InvalidEJBAssemblyException(new StringBuffer("Invalid MessageDrivenBean: ").append(descriptor.getEjbClassName()).append(", lacks a noarg ejbCreate method").toString(), "15.7.2");
            }
            // Invocations launched by onMessage run on the server thread pool.
            workManager = applicationModule.getApplication().getServer().getThreadPool();
            Object found = null;
            // An explicit destination-location is looked up directly and, when a type is declared,
            // must be a Queue or Topic to match it; naming failures become InstantiationException
            // naming the location.
            if(descriptor.getDestinationLocation() != null)
                try
                {
                    found = applicationModule.getApplication().getNamingContext().lookup(descriptor.getDestinationLocation());
                    if(descriptor.getDestinationType() != null && (descriptor.getDestinationType().equals("javax.jms.Queue") ? !(found instanceof Queue) : !(found instanceof Topic)))
                        throw new InstantiationException(new StringBuffer("Specified destination-location for '").append(descriptor.getName()).append("' contained an invalid type, should have been a ").append(descriptor.getDestinationType()).toString());
                }
                catch(NameNotFoundException e)
                {
                    throw new InstantiationException(new StringBuffer("No javax.jms.Destination found at the specified destination-location (").append(descriptor.getDestinationLocation()).append(") for MessageDrivenBean ").append(descriptor.getName()).toString());
                }
                catch(NamingException e)
                {
                    throw new InstantiationException(new StringBuffer("Error looking up javax.jms.Destination at the specified destination-location (").append(descriptor.getDestinationLocation()).append(") for MessageDrivenBean ").append(descriptor.getName()).append(": ").append(e.getMessage()).toString());
                }
                catch(ClassCastException e)
                {
                    throw new InstantiationException(new StringBuffer("Namespace location javax.jms.Destination (").append(descriptor.getDestinationLocation()).append(") for MessageDrivenBean ").append(descriptor.getName()).append(" did not contain a javax.jms.Destination: ").append(e.getMessage()).toString());
                }
            // Without a declared type, a destination-location names its own kind; else the bean
            // defaults to a queue and retries as a topic if no queue location resolves. With a
            // declared type, the lookup failure is final.
            destinationType = descriptor.getDestinationType() != null ? descriptor.getDestinationType() : found instanceof Topic ? "javax.jms.Topic" : "javax.jms.Queue";
            if(found == null)
            {
                String location;
                try
                {
                    // The resource finder maps the bean name and destination type to a naming
                    // location, and throws InstantiationException when it has none.
                    location = new ApplicationResourceFinder(application.application).getLocation(descriptor.getName(), destinationType, (byte)1);
                }
                catch(InstantiationException e)
                {
                    if(descriptor.getDestinationType() != null)
                        throw e;
                    // no queue configured and no explicit type: fall back to a topic
                    location = new ApplicationResourceFinder(application.application).getLocation(descriptor.getName(), "javax.jms.Topic", (byte)1);
                    destinationType = "javax.jms.Topic";
                }
                try
                {
                    found = applicationModule.getApplication().getNamingContext().lookup(location);
                }
                catch(NameNotFoundException e)
                {
                    throw new InstantiationException(new StringBuffer("No javax.jms.Destination found at the specified destination-location (").append(location).append(") for MessageDrivenBean ").append(descriptor.getName()).toString());
                }
                catch(NamingException e)
                {
                    throw new InstantiationException(new StringBuffer("Error looking up javax.jms.Destination at the specified destination-location (").append(location).append(") for MessageDrivenBean ").append(descriptor.getName()).append(": ").append(e.getMessage()).toString());
                }
                catch(ClassCastException e)
                {
                    throw new InstantiationException(new StringBuffer("Namespace location javax.jms.Destination (").append(location).append(") for MessageDrivenBean ").append(descriptor.getName()).append(" did not contain a javax.jms.Destination: ").append(e.getMessage()).toString());
                }
            }
            destination = (Destination)found;
            if(debug)
                System.out.println(new StringBuffer("EJB: MDB: Listening to ").append(destination).toString());
            String factoryLocation = descriptor.getConnectionFactoryLocation();
            // Without a configured factory location, the resource finder supplies a queue or topic
            // connection factory to match the destination type, keyed by "MessageDrivenBean " plus
            // the deployment name.
            if(factoryLocation == null)
                factoryLocation = new ApplicationResourceFinder(application.application).getLocation(new StringBuffer("MessageDrivenBean ").append(descriptor.getDeploymentName()).toString(), destinationType.equals("javax.jms.Queue") ? "javax.jms.QueueConnectionFactory" : "javax.jms.TopicConnectionFactory", (byte)1);
            ConnectionFactory factory;
            try
            {
                factory = (ConnectionFactory)applicationModule.getApplication().getNamingContext().lookup(factoryLocation);
            }
            catch(NameNotFoundException e)
            {
                throw new InstantiationException(new StringBuffer("No javax.jms.ConnectionFactory found at the specified connection-factory-location (").append(factoryLocation).append(") for MessageDrivenBean ").append(descriptor.getName()).toString());
            }
            catch(NamingException e)
            {
                throw new InstantiationException(new StringBuffer("Error looking up javax.jms.ConnectionFactory at the specified destination-location (").append(factoryLocation).append(") for MessageDrivenBean ").append(descriptor.getName()).append(": ").append(e.getMessage()).toString());
            }
            catch(ClassCastException e)
            {
                throw new InstantiationException(new StringBuffer("Namespace location javax.jms.ConnectionFactory (").append(factoryLocation).append(") for MessageDrivenBean ").append(descriptor.getName()).append(" did not contain a javax.jms.ConnectionFactory: ").append(e.getMessage()).toString());
            }
            // A topic destination with a queue factory, or the reverse, is refused.
            if(destinationType.equals("javax.jms.Queue") ? !(factory instanceof QueueConnectionFactory) : !(factory instanceof TopicConnectionFactory))
                throw new InstantiationException(new StringBuffer("Destination and Connection mismatch for MessageDrivenBean ").append(descriptor.getName()).append(": they must either both be Topic or both be Queue").toString());
            if(JmsServer.debug)
            {
                if(debug)
                    System.out.println(new StringBuffer("EJB: MDB: Bean '").append(descriptor.getName()).append("': Factory: ").append(factory).toString());
                if(debug)
                    System.out.println(new StringBuffer("EJB: MDB: Bean '").append(descriptor.getName()).append("': Destination: ").append(destination).toString());
            }
            try
            {
                if(destinationType.equals("javax.jms.Queue"))
                {
                    QueueConnection queueConnection;
                    // The vendor factory's own createConnection(true) is used when available; any
                    // other factory gets the standard JMS call.
                    if(clientId != null && (factory instanceof DorbevelQueueConnectionFactory))
                        queueConnection = ((DorbevelQueueConnectionFactory)factory).createConnection(true);
                    else
                        queueConnection = ((QueueConnectionFactory)factory).createQueueConnection();
                    // A client ID is set only when the new connection has none, because JMS
                    // rejects setClientID on a connection whose ID is already configured.
                    if(clientId != null && queueConnection.getClientID() == null)
                        queueConnection.setClientID(clientId);
                    connection = queueConnection;
                    // The session is non-transacted and uses the descriptor's acknowledge mode.
                    // The receiver gets the selector even on the path where startReceiving later
                    // filters locally.
                    QueueSession queueSession = queueConnection.createQueueSession(false, descriptor.getAcknowledgeMode());
                    session = queueSession;
                    consumer = queueSession.createReceiver((Queue)destination, descriptor.getMessageSelector());
                } else
                {
                    TopicConnection topicConnection;
                    if(clientId != null && (factory instanceof DorbevelTopicConnectionFactory))
                        topicConnection = ((DorbevelTopicConnectionFactory)factory).createConnection(true);
                    else
                        topicConnection = ((TopicConnectionFactory)factory).createTopicConnection();
                    // Topic connections need a client ID when one is known or the subscription is
                    // durable, since a durable subscription is bound to a client ID; the
                    // application name is the fallback.
                    if((clientId != null || descriptor.isDurable()) && topicConnection.getClientID() == null)
                        if(clientId != null)
                            topicConnection.setClientID(clientId);
                        else
                            topicConnection.setClientID(application.getApplication().getName2());
                    connection = topicConnection;
                    // An acknowledge mode of 1 (Session.AUTO_ACKNOWLEDGE) is passed on as 2
                    // (Session.CLIENT_ACKNOWLEDGE); other modes pass through unchanged.
                    TopicSession topicSession = topicConnection.createTopicSession(false, descriptor.getAcknowledgeMode() == 1 ? 2 : descriptor.getAcknowledgeMode());
                    session = topicSession;
                    if(descriptor.isDurable())
                        consumer = topicSession.createDurableSubscriber((Topic)destination, descriptor.getName(), descriptor.getMessageSelector(), true);
                    else
                        consumer = topicSession.createSubscriber((Topic)destination, descriptor.getMessageSelector(), true);
                }
            }
            catch(InvalidSelectorException e)
            {
                closeConnection();
                // An invalid selector counts as an assembly error rather than a JMS failure.
                throw new InvalidEJBAssemblyException(new StringBuffer("message-driven bean '").append(descriptor.getName()).append("' contained an invalid <message-selector>: ").append(e.getMessage()).toString(), "22.5");
            }
            catch(JMSException e)
            {
                closeConnection();
                throw new InstantiationException(new StringBuffer("JMS Error: ").append(e.getMessage()).toString());
            }
        }
        catch(SecurityException e)
        {
            // A SecurityException anywhere in the setup above is reported as an
            // InstantiationException for this bean.
            throw new InstantiationException(new StringBuffer("Authorization error for ").append(this.descriptor.getName()).append(": ").append(e.getMessage()).toString());
        }
        // Cleanup is scheduled only when the pool is bounded and pooling is on.
        if(maxInstances > 0 && cleanupInterval != 0)
            scheduleCleanup();
        if(debug)
            System.out.println(new StringBuffer("EJB: MDB: Bean '").append(this.descriptor.getName()).append("': Initialized").toString());
        // Construction ends by launching run on the thread pool, so delivery begins asynchronously
        // once the application starts; the constructor does not wait for it.
        application.getApplication().getServer().getThreadPool().launch(this);
    }

    /**
     * Read once from the mdb.debug system property, default false; turns on the console tracing in
     * this class.
     */
    public static final boolean debug = SystemProperties.getBooleanProperty("mdb.debug", false);
    protected EjbApplicationModule application;
    protected MessageDrivenBeanDescriptor descriptor;
    private Constructor beanConstructor;
    private Method ejbCreateMethod;
    private int maxInstances;
    /**
     * Earliest time for the next cleanupIdleBeans pass, in HttpDateFormat.getCurrentTimeLong
     * units; 0 until the first pass.
     */
    private long nextCleanupTime;
    /**
     * 0 turns off pooling in releaseBean; 0 or less turns off cleanupIdleBeans.
     */
    private int cleanupInterval;
    /**
     * Smallest pooledBeanCount since the last cleanup pass; guarded by poolLock.
     */
    private int lowWaterMark;
    private int pooledBeanCount;
    /**
     * Stack of idle bean instances: entries below pooledBeanCount are live and the rest are null.
     * Guarded by poolLock.
     */
    private MessageDrivenBean pooledBeans[];
    /**
     * Guards the activeMessages updates, the bean stack and the pending ring buffer.
     */
    private Object poolLock;
    private Destination destination;
    private Connection connection;
    private Session session;
    private MessageConsumer consumer;
    private ThreadPool workManager;
    /**
     * Messages holding a slot, counted up in onMessage and down in releaseBean, drainNextMessage
     * or after a failed launch. It is written under poolLock and volatile for shutdown's unlocked
     * read.
     */
    protected volatile int activeMessages;
    protected boolean managedTransaction;
    protected javax.naming.Context environmentContext;
    protected User callerIdentity;
    protected boolean closed;
    protected boolean started;
    /**
     * 0 or less means no cap on in-flight messages.
     */
    protected int maxConcurrentMessages;
    protected MessageSelector filter;
    protected int pendingHead;
    protected int pendingTail;
    /**
     * Ring buffer of invocations waiting for a slot; head equal to tail means empty.
     */
    protected MessageDrivenInvocation pendingMessages[];
    /**
     * Set by the constructor; code here treats any value other than "javax.jms.Queue" as a topic.
     */
    public String destinationType;
    /**
     * Interface classes cached by the constructor through loadClassOrComponent.
     */
    static Class mdbArrayClass = null;
    static Class messageListenerArrayClass = null;
    static Class messageArrayClass = null;

}
