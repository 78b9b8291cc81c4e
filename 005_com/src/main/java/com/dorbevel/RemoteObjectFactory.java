/*
 * Translates between live remote objects and their descriptors. createObjectInfo turns a home or
 * bean object into an info record, resolveReference turns such a record back into a proxy bound to
 * an RMI connection, and the two isReplicable methods decide which classes and records qualify.
 * Two classes are loaded by name on first use and cached in static fields shared by all instances.
 * Every check runs in a fixed order, so an object matching several types is handled by the first
 * branch that matches.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.EJBHomeObjectInfo;
import com.dorbevel.server.ejb.EntityObjectInfo;
import com.dorbevel.server.ejb.StatefulSessionObjectInfo;
import com.dorbevel.server.ejb.StatelessSessionObjectInfo;
import com.dorbevel.server.rmi.ObjectInfo;

import java.rmi.RemoteException;

public class RemoteObjectFactory implements ObjectInfoResolver
{
    /**
     * Both fields start as null and are filled on first use by isReplicable(Class); null means the
     * class has not been loaded yet.
     */
    static Class homeClass = null;
    static Class ejbObjectClass = null;

    public RemoteObjectFactory()
    {
    }

    public boolean isReplicable(java.lang.Class clazz)
    {
        Class h = homeClass;
        if(h==null)
        {
            try
            {
                h = Class.forName("com.dorbevel._cq");
            }
            catch(ClassNotFoundException e)
            {
                // A missing class is turned into an Error, so callers get NoClassDefFoundError
                // instead of a checked exception.
                throw new NoClassDefFoundError(e.getMessage());
            }
            homeClass = h;
        }

        // isAssignableFrom is true when clazz is the loaded class itself or any subtype of it.
        if(h.isAssignableFrom(clazz))
            return true;

        h = ejbObjectClass;
        if(h==null)
        {
            try
            {
                h = Class.forName("com.dorbevel._jg");
            }
            catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            ejbObjectClass = h;
        }

        if(h.isAssignableFrom(clazz))
            return true;

        return false;
    }

    public boolean isReplicable(ObjectInfo info)
    {
        // Stateless session records are not in this list, so they report false here even though
        // resolveReference does handle them.
        if (info instanceof EJBHomeObjectInfo)
            return true;
        if (info instanceof StatefulSessionObjectInfo)
            return true;
        if (info instanceof EntityObjectInfo)
            return true;

        return false;
    }

    public CallbackSession resolveReference( RMIConnection ctx, ObjectInfo oi )
    {

        // Each record type gets its own proxy, built from the fields that createObjectInfo stored
        // for that type.
        if (oi instanceof StatefulSessionObjectInfo)
        {
            StatefulSessionObjectInfo ssoi = (StatefulSessionObjectInfo) oi;

            return new EjbSessionProxy( ctx,
                                        ssoi.bindingPath,
                                        ssoi.id,
                                        ssoi.checksum ) ;
        }
        if (oi instanceof StatelessSessionObjectInfo)
        {
            StatelessSessionObjectInfo sessoi = (StatelessSessionObjectInfo) oi;

            return new EjbHomeProxy( ctx, sessoi.bindingPath );
        }
        if (oi instanceof EntityObjectInfo)
        {
            EntityObjectInfo eoi = (EntityObjectInfo) oi;

            return new EntityHandler( ctx, eoi.bindingPath, eoi.primaryKey );
        }
        if (oi instanceof EJBHomeObjectInfo)
        {
            EJBHomeObjectInfo ehoi = (EJBHomeObjectInfo) oi;

            return new EJBHomeHandler( ctx, ehoi.bindingPath );
        }

        // Any other record, including a plain ObjectInfo, gets a generic callback session on the
        // connection.
        return new CallbackSession( ctx );
    }


    public ObjectInfo createObjectInfo(Object target, RemoteInterfaceCollector collector)
    {
        if (target instanceof _cq)
        {
            EJBHomeObjectInfo info = new EJBHomeObjectInfo();
            info.bindingPath = ((_cq) target).beanName;

            return info;
        }

        if (target instanceof _jg)
        {
            // The subtype checks run in this order, so a target matching more than one of these
            // types takes the first branch that applies.
            if (target instanceof AbstractSessionBean)
            {
                // stateful session bean
                AbstractSessionBean asb = (AbstractSessionBean) target;

                // A stateful record carries the bean name, the instance id and the timestamp;
                // resolveReference later passes the id and the timestamp, stored as checksum, to
                // EjbSessionProxy.
                return new StatefulSessionObjectInfo( asb.context.sessionInfo.beanName,
                                                      asb.id,
                                                      asb.timestamp );
            }
            else if (target instanceof EjbSessionDescriptor)
            {
                // stateless session bean
                EjbSessionDescriptor ejb = (EjbSessionDescriptor) target;

                return new StatelessSessionObjectInfo( ejb.sessionInfo.beanName );
            }
            else if (target instanceof AbstractEjbDescriptor)
            {
                // entity bean
                try
                {
                    AbstractEjbDescriptor eb = (AbstractEjbDescriptor) target;

                    // If lookupPrimaryKey throws RemoteException, the exception is dropped and
                    // control falls through to the plain ObjectInfo returned at the end.
                    return new EntityObjectInfo(
                        eb.beanInfo.sessionInfo.beanName,
                        eb.lookupPrimaryKey()
                        );
                }
                catch (RemoteException re)
                {
                }
            }
        }

        // Reached for unrecognised targets and for failed primary-key lookups; resolveReference
        // turns this empty record into a generic callback session.
        return new ObjectInfo();
    }
}
