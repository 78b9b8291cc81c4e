/*
 * Serves per-thing reads and writes over RMI. It looks up one thing manager through JNDI in the
 * constructor, then on each call fetches the thing by id and delegates to it. The fetched thing is
 * stored in the shared currentThing field, which is why those methods are synchronized on the
 * gateway. Getters log failures and return null or 0, while the two setters wrap failures in
 * RemoteException so the caller learns the write did not happen.
 */
package ants.core.rmi;

import ants.move.ejb.Thing;
import ants.move.ejb.ThingManager;
import ants.move.ejb.ThingManagerHome;

import com.protomatter.syslog.Syslog;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class ThingGatewayImpl extends UnicastRemoteObject implements ThingGateway
{	
	private Thing currentThing = null;
	private Context initial = null;
	private ThingManager thingManager = null;
	
	/**
	 * Same lookup pattern as the place gateway, but for the thing manager only; failures are
	 * logged and rethrown as RemoteException.
	 */
	public ThingGatewayImpl(Hashtable env) throws RemoteException
	{
		try
		{
			Syslog.debug(this,"Getting InitialContext reference...");
			initial = new InitialContext(env);
			Syslog.debug(this,"Looking up ThingManager...");
			Object home = initial.lookup("java:comp/env/ThingManagerBean");
			Syslog.debug(this,"Creating ThingManager reference...");
			
			thingManager = ((ThingManagerHome)PortableRemoteObject.narrow(home, thingManagerHomeClass == null ? (thingManagerHomeClass = classForName("ants.move.ejb.ThingManagerHome")) : thingManagerHomeClass)).create();
			Syslog.debug(this,"InitialContext for ants.core.rmi.ThingGateway remote object gotten OK.");
		}
		catch(Exception e)
		{
			Syslog.debug(this,"Error Initializing context.");	
			Syslog.log(this,e);
			throw new RemoteException("Error Initializing context.", e);
		}	
	}
	
	/**
	 * Each getter refetches the thing, so nothing is cached between calls. A null return may mean
	 * that the lookup or the read failed.
	 */
	public synchronized String getName(String thingId) throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	return currentThing.getName();
		}
		catch(Exception e)
		{
			Syslog.error(this,e);
			return null;
		}
	}
	
	public synchronized String getDescription(String thingId) throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	return currentThing.getDescription();
		}
		catch(Exception e)
		{
			Syslog.error(this,e);
			return null;
		}
	}
	
	public synchronized String getPlaceId(String thingId) throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	return currentThing.getPlaceId();
		}
		catch(Exception e)
		{
			Syslog.error(this,e);
			return null;
		}
	}
	
	public synchronized String getToolId(String thingId) throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	return currentThing.getToolId();
		}
		catch(Exception e)
		{
			Syslog.error(this,e);
			return null;
		}
	}
	
	/**
	 * The exception message names the key, and the original cause is kept.
	 */
	public synchronized void setProperty(String thingId, String key, String value)throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	currentThing.setProperty(key,value);
		}
		catch(Exception e)
		{
			Syslog.error(this,e);
			throw new RemoteException("Error setting property " + key, e);
		}
	}
	
	public synchronized String getProperty(String thingId, String propertyName) throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	return currentThing.getProperty(propertyName);
		}
		catch(Exception e)
		{
			Syslog.error(this, e + " : " + propertyName );
			return null;
		}	
	}
	
	public String[] getPropertyNames(String thingId) throws RemoteException 
	{
		return null;
	}
	
	public String[] getIndexedPropertyNames(String thingId) throws RemoteException 
	{
		return null;
	}
	
	/**
	 * The size is kept as an ordinary property named after the indexed property plus "Size". For
	 * "colors" it reads "colorsSize", and a stored "3" gives 3. A missing thing, a missing
	 * property or a non-numeric value all give 0.
	 */
	public synchronized int getIndexedPropertySize(String thingId, String propertyName) throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
			return Integer.parseInt(currentThing.getProperty(propertyName+"Size"));
		}
		catch(Exception e)
		{
			Syslog.log(this,e);	
			return 0;
		}
		
	}
	
	public synchronized String getIndexedProperty(String thingId, String propertyName, int index)throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	return currentThing.getIndexedProperty(propertyName,index);
		}
		catch(Exception e)
		{
			Syslog.error(this,e);
			return null;
		}
	}
	
	/**
	 * The third argument is passed to the thing as the value to store at the given index.
	 */
	public synchronized void setIndexedProperty(String thingId, String propertyName, String key, int index)throws RemoteException
	{
		try
		{
			currentThing = thingManager.getThing(thingId);
        	currentThing.setIndexedProperty(propertyName, key, index);
		}
		catch(Exception e)
		{
			Syslog.error(this, e);
			throw new RemoteException("Error setting indexed property " + propertyName, e);
		}
	}
	
	/**
	 * Cached on first construction and shared by later instances.
	 */
	static Class thingManagerHomeClass;
	
	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, which escapes the constructor's catch
	 * of Exception.
	 */
	static Class classForName(String name)
    {
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());	
		}   		
    }
}
