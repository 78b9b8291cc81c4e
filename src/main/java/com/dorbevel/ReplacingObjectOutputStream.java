/*
 * Every object given to writeObject passes through replaceObject, which hands it to
 * resolveReplacement together with the stream's statefulContext. resolveReplacement tests the
 * object against a fixed chain of types in order and returns the first replacement that applies:
 * named placeholders for contexts and the transaction manager, reference holders for EJB objects
 * and homes, plain collections for container-managed ones, and the object itself otherwise.
 * Replacement is switched on in the constructor. The mapping is static and takes the context as an
 * argument, so it needs no stream instance.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.EnvironmentContext;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.ContainerManagedObject;
import com.dorbevel.server.ejb.EJBHomeReferenceHolder;
import com.dorbevel.server.ejb.EntityBeanReferenceHolder;
import com.dorbevel.server.ejb.EntityHandle;
import com.dorbevel.server.ejb.DorbevelHomeHandle;
import com.dorbevel.server.ejb.InitialContextHolder;
import com.dorbevel.server.ejb.LocalContextHolder;
import com.dorbevel.server.ejb.LocalEJBHomeReferenceHolder;
import com.dorbevel.server.ejb.LocalEntityBeanReferenceHolder;
import com.dorbevel.server.ejb.LocalSessionBeanReferenceHolder;
import com.dorbevel.server.ejb.ORCollection;
import com.dorbevel.server.ejb.ORList;
import com.dorbevel.server.ejb.ORMap;
import com.dorbevel.server.ejb.ORSet;
import com.dorbevel.server.ejb.SessionBeanReferenceHolder;
import com.dorbevel.server.ejb.StatefulSessionContext;
import com.dorbevel.server.ejb.StatefulSessionHandle;
import com.dorbevel.server.ejb.StatelessSessionHandle;
import com.dorbevel.server.rmi.Replaceable;
import com.dorbevel.server.rmi.SingletonHolder;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionPooledDataSource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * An ObjectOutputStream that writes server-side objects (contexts, EJB
 * references, data sources, container-managed collections) as
 * serializable replacements.
 */
public class ReplacingObjectOutputStream
	extends ObjectOutputStream
{
	/**
	 * When set, the EJB object that is this context's wrapper is written as the "sessionEJBObject"
	 * placeholder rather than as a handle-based holder.
	 */
	public StatefulSessionContext statefulContext;

	void setReplaceEnabled(boolean en)
	{
		// enableReplaceObject is protected in ObjectOutputStream; this package-visible method lets
		// same-package code switch replacement on or off.
		enableReplaceObject(en);
	}

	/*
	 *  called for the objects that are serialized through
	 *  ObjectOutputStream.writeObject(); server-side instances
	 *  are written as references or copies instead
	 */
	protected final Object replaceObject( Object o )
		throws IOException
	{
		return resolveReplacement(o, statefulContext);
	}

	public static Object resolveReplacement(Object o, StatefulSessionContext statefulContext)
		throws IOException {

		// Branch order matters: an object implementing several of these types gets the replacement
		// of the first branch it matches.
		if ( o instanceof SessionContext )
		{
			return new SingletonHolder("sessionContext");
		}
		else
		if ( o instanceof EJBObject )
		{
			// Compared by identity, not equals.
			if ( statefulContext != null && statefulContext.wrapper == o)
				return new SingletonHolder("sessionEJBObject");
			
			// getHandle can throw RemoteException, which is an IOException and so propagates out
			// of the stream.
			Handle h = ((EJBObject)o).getHandle();
			
			// Stateful handles become holders carrying id, checksum and home path, with the local
			// holder subclass chosen for local handles.
			if ( h instanceof StatefulSessionHandle )
			{
				StatefulSessionHandle h2 = (StatefulSessionHandle)h;

				SessionBeanReferenceHolder holder;
				if (h2.isLocal())
					holder = new LocalSessionBeanReferenceHolder();
				else
					holder = new SessionBeanReferenceHolder();
				holder.id = h2.id;
				holder.checksum = h2.checksum;
				holder.path = h2.homePath;
				
				return holder;
			}

			// e.g. a local stateless handle bound at "a/b" becomes "session:local:a/b", a remote
			// one "session:a/b".
			if ( h instanceof StatelessSessionHandle )
				return new SingletonHolder( "session:"+(((StatelessSessionHandle)h).isLocal()?"local:":"")+((StatelessSessionHandle)h).bindingPath );

			// Any handle that is neither stateful nor stateless is treated as an entity handle;
			// another handle type throws ClassCastException.
			EntityHandle h3 = (EntityHandle)h;
			EntityBeanReferenceHolder holder;
			if (h3.isLocal())
				holder = new LocalEntityBeanReferenceHolder();
			else
				holder = new EntityBeanReferenceHolder();
				
			holder.homePath = h3.homePath;
			holder.primaryKey = h3.key;
				
			return holder;
		}
		else
		if ( o instanceof EJBHome )
		{
			EJBHomeReferenceHolder holder;
			// Only an AbstractEJBHome that reports itself local gets the local holder; any other
			// EJBHome gets the remote one.
			if ((o instanceof AbstractEJBHome) && ((AbstractEJBHome)o).__isLocal())
				holder = new LocalEJBHomeReferenceHolder();
			else
				holder = new EJBHomeReferenceHolder();
			// The home handle must be an DorbevelHomeHandle, or the cast throws.
			holder.homePath = ((DorbevelHomeHandle)((EJBHome)o).getHomeHandle()).path;

			return holder;
		}
		else
		if ( o instanceof BindingContext || o instanceof EnvironmentContext )
		{
			// Both context types map to the same shared LocalContextHolder instance.
			return LocalContextHolder.INSTANCE;
		}
		else
		if ( o instanceof InitialContext )
			return  InitialContextHolder.INSTANCE;
		else
		if ( o instanceof FlatNamingContext )
			return InitialContextHolder.INSTANCE;
		else
		if ( o instanceof ApplicationServerTransactionManager )
			return new SingletonHolder("UserTransaction");
		else
		if ( o instanceof DataSource )
		{
			// data sources with a known location are written as context references
			if ( ((o instanceof OrionPooledDataSource) && (((OrionPooledDataSource)o).getLocation()!=null))){
				return new SingletonHolder("contextObject:"+((OrionPooledDataSource)o).getLocation());
			}
			if ( ((o instanceof DriverManagerDataSource) && (((DriverManagerDataSource)o).getLocation()!=null))){
				return new SingletonHolder("contextObject:"+((DriverManagerDataSource)o).getLocation());
			}
		}
		else
		if ( o instanceof ReferenceResolver )
		{
			try
			{
				ReferenceResolver resolver = (ReferenceResolver)o;
				// The resolved object is run through the mapping again, so e.g. a resolver
				// yielding an EJB home is written as a home holder; a NamingException becomes an
				// IOException that keeps only its message.
				return resolveReplacement(resolver.resolve(), statefulContext);
			}
			catch (NamingException e)
			{
				throw new IOException("NamingException: "+e.getMessage());
			}
		}
		else
		if ( o instanceof ContainerManagedObject )
		{
			// Each container-managed collection is written as a copy in a HashMap, HashSet or
			// ArrayList; other ContainerManagedObject types fall through unchanged.
			if ( o instanceof ORMap )
				return new HashMap((Map)o);
			else
			if ( o instanceof ORSet )
				return new HashSet((Set)o);
			else
			if ( o instanceof ORCollection
				|| o instanceof ORList )
				return new ArrayList((Collection)o);
		}
		else
		if ( o instanceof Replaceable )
			return ((Replaceable)o).getReplacement();
		
		// Reached for objects matching no branch, and for data sources or container-managed
		// objects that matched none of their inner cases.
		return o;
	}


	public ReplacingObjectOutputStream( OutputStream os ) throws IOException {
		super( os );

		// With a security manager installed, enabling replacement needs a permission check, so it
		// runs inside a privileged action through PrivilegedEnabler; without one it is called
		// directly.
		if( System.getSecurityManager() != null ) {
			AccessController.doPrivileged( new PrivilegedEnabler( this ) );
		} else {
			enableReplaceObject( true );
		}
	}
}
