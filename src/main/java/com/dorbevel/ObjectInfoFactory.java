/*
 * Two directions share the same info types. createObjectInfo reduces a home or bean object to an
 * ObjectInfo carrying its binding path, plus a session id and checksum or a primary key.
 * toRemoteObject builds a handler on an RmiConnection from such an info. The isRemote overloads
 * report which classes and which infos take part in this mapping. Objects that match nothing
 * become a plain ObjectInfo, and such infos become a plain RemoteObjectHandler.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EJBHomeObjectInfo;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.EntityObjectInfo;
import com.dorbevel.server.ejb.RemoteLocalEntity;
import com.dorbevel.server.ejb.RemoteLocalEntityEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.StatefulSessionObjectInfo;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.ejb.StatelessSessionObjectInfo;
import com.dorbevel.server.rmi.ObjectInfo;

import java.rmi.RemoteException;

/* Converts EJB homes and objects to and from their ObjectInfo form. */
public class ObjectInfoFactory implements RemoteObjectFactory
{
	/**
	 * The four static class fields are loaded lazily from array names on first use of
	 * isRemote(Class) and reused afterwards.
	 */
	static Class AbstractEJBHomeArrayClass;

	static Class AbstractEJBObjectArrayClass;

	static Class RemoteLocalEntityArrayClass;

	static Class RemoteLocalEntityEJBHomeArrayClass;

	public boolean isRemote(Class c)
	{
		// isAssignableFrom makes c match when it is one of the four types or any class that
		// extends or implements one of them.
		return
			(AbstractEJBHomeArrayClass != null ? AbstractEJBHomeArrayClass : (AbstractEJBHomeArrayClass = loadClass("[Lcom.dorbevel.server.ejb.AbstractEJBHome;", false))).isAssignableFrom(c)
			||
			(AbstractEJBObjectArrayClass != null ? AbstractEJBObjectArrayClass : (AbstractEJBObjectArrayClass = loadClass("[Lcom.dorbevel.server.ejb.AbstractEJBObject;", false))).isAssignableFrom(c)
			||
			(RemoteLocalEntityArrayClass != null ? RemoteLocalEntityArrayClass : (RemoteLocalEntityArrayClass = loadClass("[Lcom.dorbevel.server.ejb.RemoteLocalEntity;", false))).isAssignableFrom(c)
			||
			(RemoteLocalEntityEJBHomeArrayClass != null ? RemoteLocalEntityEJBHomeArrayClass : (RemoteLocalEntityEJBHomeArrayClass = loadClass("[Lcom.dorbevel.server.ejb.RemoteLocalEntityEJBHome;", false))).isAssignableFrom(c);
	}

	/**
	 * True for the infos that toRemoteObject turns into their own handlers.
	 */
	public boolean isRemote(ObjectInfo info)
	{
		return
			info instanceof EJBHomeObjectInfo
			||
			info instanceof StatefulSessionObjectInfo
			||
			info instanceof StatelessSessionObjectInfo
			||
			info instanceof EntityObjectInfo;
	}

	public RemoteObjectHandler toRemoteObject(RmiConnection connection, ObjectInfo info)
	{
		// Checks run in order, and the first matching info type wins. A stateless info keeps only
		// its binding path, while stateful and entity infos also carry the identity needed to
		// reach one instance.
		if( info instanceof StatefulSessionObjectInfo )
		{
			StatefulSessionObjectInfo statefulInfo = (StatefulSessionObjectInfo)info;
			return new SessionRemoteProxy(connection, statefulInfo.bindingPath, statefulInfo.id,  statefulInfo.checksum);
		}
		else if(info instanceof StatelessSessionObjectInfo)
		{
			StatelessSessionObjectInfo statelessInfo = (StatelessSessionObjectInfo)info;

			return new HomeRemoteObject(connection, statelessInfo.bindingPath);
		}
		else if( info instanceof EntityObjectInfo )
		{
			EntityObjectInfo entityInfo = (EntityObjectInfo)info;
			return new PrimaryKeyLookup(connection, entityInfo.bindingPath, entityInfo.primaryKey);
		}
		else if (
			info instanceof EJBHomeObjectInfo
		)
		{
			return new RemoteBinding(
				connection,
				((EJBHomeObjectInfo) info).bindingPath
			);
		}
		else
			return new RemoteObjectHandler(connection);
	}

	public ObjectInfo createObjectInfo(Object javaObject, RemoteInterfaceScanner scanner)
	{
		// The home check comes first, so an object that is an AbstractEJBHome never reaches the
		// bean-object branches.
		if( javaObject instanceof AbstractEJBHome )
		{
			EJBHomeObjectInfo info = new EJBHomeObjectInfo();

			info.bindingPath = ((AbstractEJBHome)javaObject).bindingPath;
			return info;
		}
		else if( javaObject instanceof AbstractEJBObject )
		{
			if( javaObject instanceof StatefulSessionEJBObject )
			{
				StatefulSessionEJBObject sessionObj = (StatefulSessionEJBObject)javaObject;

				return new StatefulSessionObjectInfo(sessionObj.context.home.bindingPath, sessionObj.sessionId, sessionObj.checksum);
			}
			else if( javaObject instanceof StatelessSessionEJBObject )
			{
				StatelessSessionEJBObject sessionObj = (StatelessSessionEJBObject)javaObject;

				return new StatelessSessionObjectInfo(sessionObj.home.bindingPath);
			}
			else if( javaObject instanceof EntityEJBObject )
			{
				EntityEJBObject entityObj = (EntityEJBObject)javaObject;

				try
				{
					// If getPrimaryKey throws RemoteException, it is swallowed and the method
					// falls through to a plain ObjectInfo; an AbstractEJBObject of none of the
					// three kinds ends there too.
					return new EntityObjectInfo(entityObj.context.home.bindingPath, entityObj.getPrimaryKey());
				}
				catch( RemoteException exc )
				{
				}
			}
		}
		else
		{
			if( javaObject instanceof RemoteLocalEntityEJBHome )
			{
				RemoteLocalEntityEJBHome home = (RemoteLocalEntityEJBHome)javaObject;

				EJBHomeObjectInfo info = new EJBHomeObjectInfo();

				info.bindingPath = home.bindingPath;
				return info;
			}
			else if( javaObject instanceof RemoteLocalEntity )
			{
				RemoteLocalEntity bean = (RemoteLocalEntity)javaObject;

				// The result of getEJBHome is cast to RemoteLocalEntityEJBHome, so any other home
				// type throws ClassCastException here.
				return new EntityObjectInfo(((RemoteLocalEntityEJBHome)bean.getEJBHome()).getBindingPath(), bean.getPrimaryKey());
			}
		}

		// Reached for anything unrecognised; every path returns a new object, so callers never get
		// null.
		return new ObjectInfo();
	}

	static Class loadClass(String name, boolean returnType)
	{
		try
		{
			Class c = Class.forName(name);
			// With returnType true, this returns the named class itself; with false, it returns
			// the component type, so the AbstractEJBHome array name yields AbstractEJBHome.
			return ( returnType ) ? ( c ) : ( c.getComponentType() );
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
