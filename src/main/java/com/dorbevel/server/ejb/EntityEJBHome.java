/*
 * Runs an entity-bean home's runtime: a stack-like pool of bean contexts guarded by lock, and a
 * cache of live entity objects held in instances. getContextInstance either reuses a pooled
 * context or creates one and initialises it as the system user, and passivateOrDestroyContext or
 * releaseContextInstance puts contexts back. minPoolSize counts pooled contexts, while maxPoolSize
 * keeps the lowest count since the last cleanup. removeUnusedCache uses that mark to shrink the
 * pool and evicts idle entities, on timers set by the two interval setters. Subclasses create
 * beans, reset their state and look up objects.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EjbApplicationModule;
import com.dorbevel.EjbDeployment;
import com.dorbevel.SystemProperties;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.transaction.SystemException;

/**
 * The home is passed to its own instances set as the comparator, so finding and removing cached
 * entities follows this class's comparison rules.
 */
public abstract class EntityEJBHome extends AbstractEJBHome implements ExternalComparator, EntityContainer
{
    /**
     * When set, every passivation or removal of a context prints its key and a stack trace to
     * standard output.
     */
    public final static boolean debugState = SystemProperties.getBooleanProperty("ejb.debug.state", false);
    public final static boolean cacheDebug = SystemProperties.getBooleanProperty("ejb.cache.debug", false);

    /**
     * Cache of entity objects currently held by this home; removeUnusedCache and addInstance
     * synchronize on the set itself when walking it.
     */
    public ExternalHashSet instances;
    public DataSourceConnectionContainer dataSourceContainer;

    // Access to the following should be synchronized with lock
    private DorbevelEntityContext[] contextPool;

    /**
     * Only stored and returned here; defaults to true in initDefaults.
     */
    private boolean cacheEnabled;

    protected int minInstances;
    /**
     * Absolute times here are in seconds, the same unit removeUnusedCache gets by dividing the
     * clock by 1000; the intervals are added to them.
     */
    protected int nextPassivateTime;
    protected int passivateInterval;
    protected int nextContextCleanupTime;
    protected int contextCleanupInterval;

	private IdentityGenerator identityGenerator;

    public boolean getCacheEnabled()
    {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean ce)
    {
        cacheEnabled = ce;
    }

    public void removeUnusedCache(boolean force)
    {
        // Seconds, so the result compares directly with nextContextCleanupTime and
        // nextPassivateTime.
        int now = (int) (HttpDateFormat.getCurrentTimeLong() / 1000);
        ThreadState th = ThreadState.getCurrentState();

        // The caller's container is saved so it is restored whatever the cleanup throws.
        ContextContainer tmp = th.contextContainer;

        try
        {
            // Run the clean up with this home as the context container
            th.contextContainer = this;

            // Remove from context pool
            boolean ccgc = contextCleanupInterval > 0 && nextContextCleanupTime < now;
            // Non-forced cleanup runs only once the interval has passed, and a non-positive
            // interval turns it off; for example, with an interval of 60 and now at 1000, the next
            // run is due after 1060.
            if (force | ccgc)
            {
                nextContextCleanupTime = now + contextCleanupInterval;

                // Only this part of the clean up needs to be synchronized.
                // The rest can be done outside.
                synchronized (lock)
                {
                    // Forcing sets the low-water mark to the full count, so the loop below empties
                    // the whole pool.
                    if (force) maxPoolSize = minPoolSize;

                    // Removes as many contexts as the low-water mark, from the top of the stack;
                    // for example, with 8 pooled and a mark of 3, slots 5 to 7 are unset and the
                    // count drops to 5.
                    for (int ctr = minPoolSize - maxPoolSize; ctr < minPoolSize; ctr++)
                    {
                        try
                        {
                            contextPool[ctr].object.unsetEntityContext();
                            contextPool[ctr] = null;
                        }
                        catch (Throwable t)
                        {
                            // A failing unsetEntityContext is logged and the loop moves on to the
                            // next slot.
                            this.log("Error in unsetEntityContext", t);
                        }
                    }
                    minPoolSize -= maxPoolSize;
                    // The mark restarts at the new count, so the next cleanup removes only
                    // contexts that go unused until then.
                    maxPoolSize = minPoolSize;
                }
            }

            // Remove from cache.
            boolean pigc = passivateInterval > 0 && nextPassivateTime < now;

            if (force | pigc)
            {
                nextPassivateTime = now + passivateInterval;

                List collect = new ArrayList();

                synchronized (instances)
                {
                    for (Iterator i = instances.iterator(); i.hasNext();)
                    {
                        EntityEJBObject entity = (EntityEJBObject) i.next();

                        // used works as an age counter: each timed pass lowers it by one, and an
                        // entity is only collected once it reaches zero, or at once when forced.
                        if (entity.used > 0 && !force)
                            entity.used--;
                        else
                            if (!entity.isBusy())
                                collect.add(entity);
                    }
                }

                // Eviction runs outside the instances lock, and busy is checked again because an
                // entity may have been taken up after it was collected.
                try
                {
                    for (int ctr = 0; ctr < collect.size(); ctr++)
                    {
                        EntityEJBObject entity = (EntityEJBObject) collect.get(ctr);

                        try
                        {
                            if (!entity.isBusy())
                                entity.removeFromCache(false, true);
                        }
                        catch (Throwable t)
                        {
                            this.log("Error in ejbPassivate", t);
                        }
                    }
                }
                finally
                {
                    th.contextContainer = tmp;
                }
            }
        }
        finally
        {
            th.contextContainer = tmp;
        }
    }

    /**
	 * Removes the entity referenced by the given handle.
	 */
    public void remove(Handle handle) throws RemoveException, RemoteException
    {
        try
        {
            // A handle from another home gives an object that fails the cast below and is reported
            // as a RemoveException.
            EJBObject o = handle.getEJBObject();

            EntityEJBObject ee;

            try
            {
                ee = (EntityEJBObject) o;
            }
            catch (ClassCastException e)
            {
                throw new RemoveException("The object referenced by the handle does not belong to this ejb-home: " + handle.getEJBObject());
            }

            ee.remove();
        }
        catch (NoSuchEntityException e)
        {
            // Callers see a missing entity as a RemoveException, not as NoSuchEntityException.
            throw new RemoveException("No such entity");
        }
    }

    /**
     * Local callers get a RemoteException wrapped in an unchecked EJBException.
     */
    public DorbevelEntityContext getLocalContextInstance(ThreadState th)
    {
        try
        {
            return getContextInstance(th);
        }
        catch (RemoteException e)
        {
            throw new EJBException(e);
        }
    }

    protected DorbevelEntityContext createContext()
    {
        return new DorbevelEntityContext(this, createInstance());
    }

    /**
     * All pool work happens under lock, including setEntityContext on a new bean.
     */
    public DorbevelEntityContext getContextInstance(ThreadState th) throws RemoteException
    {
        synchronized (lock)
        {
            if (minPoolSize > 0)
            {
                // Pops the top of the stack; if the count falls below the low-water mark, the mark
                // follows it down.
                DorbevelEntityContext result = contextPool[--minPoolSize];
                contextPool[minPoolSize] = null;
                if (minPoolSize < maxPoolSize) maxPoolSize = minPoolSize;
                // A reused bean has its state reset by the subclass before it is handed out.
                resetState(result.object);
                return result;
            }
            else
            {
                // The pool is empty, so the mark drops to zero and the next timed cleanup removes
                // nothing older.
                maxPoolSize = 0;

                DorbevelEntityContext result = createContext();

                ContextContainer oldContainer = th.contextContainer;
                ApplicationServerTransaction oldTx = th.transaction;
                User oldUser = th.user;

                // setEntityContext runs outside the caller's transaction, as the system user and
                // with the instance pool as container; the caller's values are put back
                // afterwards.
                try
                {
                    th.transaction = null;
                    th.contextContainer = instancePool;
                    th.user = ApplicationServer.systemUser;

                    try
                    {
                        ApplicationServer.systemCallDepth++;
                        result.object.setEntityContext(result);
                    }
                    finally
                    {
                        ApplicationServer.systemCallDepth--;
                    }
                }
                finally
                {
                    th.user = oldUser;
                    th.contextContainer = oldContainer;
                    th.transaction = oldTx;
                }
                return result;
            }
        }
    }

    public void releaseContextInstance(DorbevelEntityContext instance)
    {
        // A context may only be pooled once its wrapper has been detached, which
        // passivateOrDestroyContext does first.
        if (instance.wrapper != null) throw new InternalError("Context wrapper werent nulled");

        synchronized (lock)
        {
            // The array doubles when full; for example, the 11th context grows the initial 10
            // slots to 20.
            if (minPoolSize >= contextPool.length)
            {
                DorbevelEntityContext[] n = new DorbevelEntityContext[2 * contextPool.length];
                System.arraycopy(contextPool, 0, n, 0, contextPool.length);
                contextPool = n;
            }
            contextPool[minPoolSize++] = instance;
        }
    }

    /**
     * A context with no wrapper is not bound to an entity, so nothing is called and it is not
     * pooled.
     */
    public void passivateOrDestroyContext(DorbevelEntityContext ctx, boolean  delete)
    {
        if (ctx.wrapper == null)
            return;

        try
        {
            if (debugState)
            {
                System.out.println("Entity " + ctx.getPrimaryKey() + ' ' + (delete ? "destroyed" : "passivated"));
                new Throwable().printStackTrace();
            }

            if (delete)
            {
                ctx.object.ejbRemove();
            }
            else
            {
                ctx.object.ejbPassivate();
            }
        }
        catch (Throwable t)
        {
            ctx.wrapper.setEntityBean(null);
            ctx.wrapper = null;
            ctx.object = null;

            this.log(delete ? "Error in ejbRemove" : "Error in ejbPassivate", t);

            ThreadState ths = ThreadState.getCurrentState();

            if (ths.transaction != null)
            {
                try
                {
                    ths.transaction.setRollbackOnly(delete ? "Error in ejbRemove" : "Error in ejbPassivate: " + t, t);
                }
                catch (SystemException e)
                {
                }
            }
            return;
        }
        finally
        {
            // The wrapper is always detached, so releaseContextInstance's precondition holds on
            // the success path.
            if (ctx.wrapper != null)
                ctx.wrapper.setEntityBean(null);
            ctx.wrapper = null;
        }

        // Reached only when ejbRemove or ejbPassivate returned normally.
        releaseContextInstance(ctx);
    }

    /**
     * Pooled contexts count toward the cache limit together with cached entities.
     */
    public void addInstance(EntityEJBObject entity)
    {
        // If full to the limit, do a gc to make room
        if (this.maxCachedSize > 2 && instances.size() + this.minPoolSize >= this.maxCachedSize)
        {
            // The loop makes up to six non-forced cleanup passes, and each frees anything only
            // when its timer has expired; the entity is added even if the cache stays at the
            // limit.
            int tries = 5;

            while (tries-- >= 0 && instances.size() + this.minPoolSize >= this.maxCachedSize)
            {
                removeUnusedCache(false);
            }
        }

        if (cacheDebug)
        {
            System.out.println("EJBCACHE: " + bindingPath + ": adding entity " + entity + " to cache");
        }

        instances.add(entity);
    }

    public void removeInstance(EntityEJBObject entity)
    {
        // An error is thrown when the set holds a different object that compares equal to this
        // one; an absent entity passes, and remove then finds nothing to take out.
        if (instances.get(entity) != entity && instances.get(entity) != null)
        {
            throw new InternalError("Illegal removing from cache of " + entity + ", cache contains: " + instances + ", retrieved instance '" + instances.get(entity) + "' != '" + entity + '\'');
        }

        if (cacheDebug)
        {
            System.out.println("EJBCACHE: " + bindingPath + ": removing entity " + entity + " from cache");
        }

        instances.remove(entity);
    }

    public EJBMetaData getEJBMetaData()
    {
        // Reports the number of cached entities and the number of pooled contexts.
        return new DorbevelEJBMetaData(metaData, instances.size(), minPoolSize);
    }

    protected abstract EntityBean createInstance();

    protected abstract void resetState(EntityBean instance);

    public abstract javax.ejb.EJBObject getEJBObject(Object o) throws EJBException, FinderException, RemoteException;

    public void configure(EjbApplicationModule container, EjbDeployment descriptor, Map aliases, int minInstances)
    {
        super.initContainer(container, descriptor, aliases);
        this.minInstances = minInstances;
    }

    /**
     * The path is split on colons, such as a:b:c. The first name is resolved as a related field of
     * the bean and each later name as a property of the field before it. An unknown child throws,
     * and null comes back when no bean descriptor names this class as its home wrapper.
     */
    protected FieldPersistenceManager getFieldPersistenceManager(String path)
    {
        try
        {
            List beanDescriptors = containerDelegate.getEjbPackage().getBeans();

            for (int i = 0; i < beanDescriptors.size(); i++)
            {
                BeanDescriptor bdi = (BeanDescriptor) beanDescriptors.get(i);

                if (bdi instanceof ExposableBeanDescriptor)
                {
                    if (this.getClass().getName().equals(((ExposableBeanDescriptor) bdi).getHomeWrapperClassName()))
                    {
                        EntityBeanDescriptor ebd = (EntityBeanDescriptor) bdi;

                        ContainerManagedField field = null;

                        StringTokenizer st = new StringTokenizer(path, ":");

                        while (st.hasMoreTokens())
                        {
                            String name = st.nextToken();

                            if (field == null)
                            {
                                field = ebd.findRelatedField(name, ebd);
                                continue;
                            }

                            ContainerManagedField parent = field;
                            field = field.findPropertyField(name);

                            if (field == null)
                                throw new RuntimeException("Field '" + parent.getName() + "' does not have a child named '" + name + '\'');
                        }

                        return field.getPersistenceManager();
                    }
                }
            }
        }
        catch (InstantiationException e)
        {
            // Only the exception message is kept in the wrapping RuntimeException.
            throw new RuntimeException("Instantiation error: " + e.getMessage());
        }

        return null;
    }

    public void setPassivateInterval(int interval)
    {
        // Stored as a fifth of the given value; for example 60 becomes 12, and a non-positive
        // value leaves the old interval in place.
        if (interval > 0)
            this.passivateInterval = interval / 5;
        // timeout becomes the shorter active interval in milliseconds; with passivation at 12 and
        // cleanup at 60 it is 12000.
        if (this.contextCleanupInterval <= 0 || this.passivateInterval < this.contextCleanupInterval)
            this.timeout = this.passivateInterval * 1000L;
    }

    public void setContextCleanupInterval(int interval)
    {
        this.contextCleanupInterval = interval;
        // For example, cleanup at 5 and passivation at 12 give a timeout of 5000; a non-positive
        // cleanup interval falls back to the passivation interval.
        if (this.contextCleanupInterval > 0 && this.contextCleanupInterval < this.passivateInterval)
            this.timeout = this.contextCleanupInterval * 1000L;
        else
            this.timeout = this.passivateInterval * 1000L;
    }

    /**
     * The same clock removeUnusedCache reads, before its division to seconds.
     */
    public static final long getCurrentTime()
    {
        return HttpDateFormat.getCurrentTimeLong();
    }

    public IdentityGenerator getIdentityGenerator()
    {
		// Created on first call from the container and reused after that.
		if (identityGenerator == null)
			identityGenerator = new DefaultIdentityGenerator(container);

		return identityGenerator;
	}

    public boolean __isLocal()
    {
        return false;
    }

    private final void initDefaults()
    {
        // The set is given this home as its comparator.
        instances = new ExternalHashSet(this);
        // Starting capacity; releaseContextInstance doubles it when needed.
        this.contextPool = new DorbevelEntityContext[10];

        this.cacheEnabled = true;

        this.minInstances = 1;

        // Equals setPassivateInterval(60) after its division by five.
        this.passivateInterval = 12;
        this.contextCleanupInterval = 60;
    }

    public EntityEJBHome() throws RemoteException
    {
        initDefaults();
    }
}
