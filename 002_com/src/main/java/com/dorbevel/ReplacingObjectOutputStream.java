package com.dorbevel;

import com.dorbevel.server.ejb.EJBHomeReferenceHolder;
import com.dorbevel.server.ejb.EntityBeanReferenceHolder;
import com.dorbevel.server.ejb.EntityHandle;
import com.dorbevel.server.ejb.DorbevelHomeHandle;
import com.dorbevel.server.ejb.InitialContextHolder;
import com.dorbevel.server.ejb.LocalContextHolder;
import com.dorbevel.server.ejb.LocalEntityBeanReferenceHolder;
import com.dorbevel.server.ejb.LocalSessionBeanReferenceHolder;
import com.dorbevel.server.ejb.SessionBeanReferenceHolder;
import com.dorbevel.server.ejb.StatefulSessionContext;
import com.dorbevel.server.ejb.StatefulSessionHandle;
import com.dorbevel.server.ejb.StatelessSessionHandle;
import com.dorbevel.server.rmi.Replaceable;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class ReplacingObjectOutputStream extends ObjectOutputStream
{
    /**
     * Checks run top to bottom and the first match wins, so an object that is both a DataSource
     * and a ContainerManagedObject, for instance, is handled by the DataSource branch; anything
     * matching no branch is returned unchanged.
     */
    public static Object resolveReplacement(Object object, StatefulSessionContext statefulContext) throws IOException {
        if (object instanceof javax.ejb.SessionContext)
            return new com.dorbevel.server.rmi.SingletonHolder("sessionContext");
        if (object instanceof javax.ejb.EJBObject) {
            // Only when a stateful context is given, and only for the identical wrapper instance,
            // not an equal one.
            if (statefulContext != null && statefulContext.wrapper == object)
                return new com.dorbevel.server.rmi.SingletonHolder("sessionEJBObject");
            // The handle's type picks the holder: stateful, stateless, and otherwise the entity
            // case.
            javax.ejb.Handle handle = ((javax.ejb.EJBObject)object).getHandle();
            if (handle instanceof StatefulSessionHandle) {
                StatefulSessionHandle statefulHandle = (StatefulSessionHandle) handle;
                // The local flag of the handle chooses the Local subclass, which is filled with
                // the same id, checksum and home path.
                SessionBeanReferenceHolder holder = statefulHandle.isLocal() ? new LocalSessionBeanReferenceHolder() : new SessionBeanReferenceHolder();
                holder.id = statefulHandle.id;
                holder.checksum = statefulHandle.checksum;
                holder.path = statefulHandle.homePath;
                return holder;
            }
            // A local stateless handle with bindingPath "a/b" gives "session:local:a/b", a remote
            // one gives "session:a/b".
            if (handle instanceof StatelessSessionHandle)
                return new com.dorbevel.server.rmi.SingletonHolder("session:" + (((StatelessSessionHandle)handle).isLocal() ? "local:" : "") + ((StatelessSessionHandle) handle).bindingPath);
            // Every remaining handle is taken as an entity handle, keeping its home path and
            // primary key.
            EntityHandle entityHandle = (EntityHandle)handle;
            EntityBeanReferenceHolder entityHolder = entityHandle.isLocal() ? new LocalEntityBeanReferenceHolder() : new EntityBeanReferenceHolder();
            entityHolder.homePath = entityHandle.homePath;
            entityHolder.primaryKey = entityHandle.key;
            return entityHolder;
        }
        if (object instanceof javax.ejb.EJBHome) {
            // Only an AbstractEJBHome whose __isLocal() is true gets the local holder; every other
            // home gets the plain one.
            EJBHomeReferenceHolder holder = ((object instanceof com.dorbevel.server.ejb.AbstractEJBHome) && ((com.dorbevel.server.ejb.AbstractEJBHome)object).__isLocal()) ? new com.dorbevel.server.ejb.LocalEJBHomeReferenceHolder() : new EJBHomeReferenceHolder();
            // The home handle must be an DorbevelHomeHandle, or the cast fails.
            holder.homePath = ((DorbevelHomeHandle)((javax.ejb.EJBHome)object).getHomeHandle()).path;
            return holder;
        }
        if (object instanceof MapContext2) {
            // object is an dorbevel MapContext
            return LocalContextHolder.INSTANCE;
        }
        if (object instanceof javax.naming.InitialContext) {
            return InitialContextHolder.INSTANCE;
        }
        if (object instanceof FlatContext) {
            return InitialContextHolder.INSTANCE;
        }
        if (object instanceof com.dorbevel.server.ApplicationServerTransactionManager) {
            return new com.dorbevel.server.rmi.SingletonHolder("UserTransaction");
        }
        if (object instanceof javax.sql.DataSource){
            // A pooled or driver-manager source with a non-null location becomes "contextObject:"
            // plus that location; a source at location "x" gives "contextObject:x".
            if (object instanceof com.dorbevel.sql.OrionPooledDataSource && ((com.dorbevel.sql.OrionPooledDataSource)object).getLocation() != null)
                return new com.dorbevel.server.rmi.SingletonHolder("contextObject:" + ((com.dorbevel.sql.OrionPooledDataSource)object).getLocation());
            if (object instanceof com.dorbevel.sql.DriverManagerDataSource && ((com.dorbevel.sql.DriverManagerDataSource)object).getLocation() != null)
                return new com.dorbevel.server.rmi.SingletonHolder("contextObject:" + ((com.dorbevel.sql.DriverManagerDataSource)object).getLocation());
            // DataSources without a location are written as themselves.
            return object;
        }
        if (object instanceof ObjectSupplier){
            try
            {
                // The supplied object goes through the same rules again, so a supplier of a
                // SessionContext ends up as the "sessionContext" singleton.
                return resolveReplacement(((ObjectSupplier)object).get(), statefulContext);
            } catch (javax.naming.NamingException ne)
            {
                // Only the message of the NamingException is kept, since writeObject can only
                // throw IOException.
                throw(new java.io.IOException("NamingException: " + ne.getMessage()));
            }
        }
        // Container collections are copied into plain HashMap, HashSet or ArrayList, so the
        // written form carries just the elements.
        if (object instanceof com.dorbevel.server.ejb.ContainerManagedObject) {
            if (object instanceof com.dorbevel.server.ejb.ORMap)
                return new java.util.HashMap((java.util.Map)object);
            if (object instanceof com.dorbevel.server.ejb.ORSet)
                return new java.util.HashSet((java.util.Set)object);
            if (object instanceof com.dorbevel.server.ejb.ORCollection || object instanceof com.dorbevel.server.ejb.ORList)
                return new java.util.ArrayList((java.util.Collection)object);
            return object;
        }
        if (object instanceof Replaceable) {
            return ((Replaceable)object).getReplacement();
        }
        return object;
    }

    public StatefulSessionContext statefulContext;

    public ReplacingObjectOutputStream(java.io.OutputStream out) throws java.io.IOException
    {
        super(out);
        // Without this, ObjectOutputStream never calls replaceObject and objects would be written
        // as they are.
        enableReplaceObject(true);
    }

    /**
     * Final, so subclasses cannot bypass resolveReplacement.
     */
    protected final Object replaceObject(Object object) throws java.io.IOException
    {
        return resolveReplacement(object, statefulContext);
    }
}
