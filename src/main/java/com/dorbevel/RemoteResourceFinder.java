/*
 * Each public method first makes sure the delegate is present, calling lookupResourceFinder while
 * the field is still null, then forwards its arguments unchanged and returns the delegate's
 * result. Once a lookup succeeds the delegate is reused for every later call. A failed lookup
 * leaves the field null, so the next call tries the lookup again.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A ResourceFinder that looks up the real resource finder in a naming
 * context on first use and delegates all calls to it.
 */
public class RemoteResourceFinder
	implements ResourceFinder
{
	private Context context;
	private String lookupName;
	/**
	 * Null until the first successful lookup.
	 */
	private ResourceFinder resourceFinder;
	
	public EJBHome getEJBHome(final String applicationName, final String moduleType, final String moduleName, final String jarName, final String ejbName, final boolean localInterface)
		throws RemoteException,InstantiationException
	{
		if (resourceFinder==null)
			lookupResourceFinder();
		return resourceFinder.getEJBHome(applicationName, moduleType, moduleName, jarName, ejbName, localInterface); 
	}
	
	public String getLocation(String applicationName, String rootPath, byte rootType)
		throws RemoteException,InstantiationException
	{
		if (resourceFinder==null)
			lookupResourceFinder();
		return resourceFinder.getLocation(applicationName, rootPath, rootType); 
	}
	
	public Set getLocations(String path, byte resType) 
	  throws RemoteException,InstantiationException 
	{
		if (resourceFinder==null)
			lookupResourceFinder();
		return resourceFinder.getLocations(path, resType); 
	}
	  
	public Map getLocations(Map locs) throws RemoteException, InstantiationException{
		if (resourceFinder==null)
			lookupResourceFinder();
		return resourceFinder.getLocations(locs); 
	}
	
	private final void lookupResourceFinder() throws RemoteException
	{
		try
		{
			// If the bound object is not a ResourceFinder the cast throws ClassCastException,
			// which is not wrapped.
			resourceFinder = (ResourceFinder)context.lookup(lookupName);
		}
		catch (NamingException e)
		{
			// A naming failure surfaces as an OrionRemoteException carrying the naming message and
			// the original exception as cause.
			throw new OrionRemoteException(e.getMessage(),e);
		}
	}
	
	public RemoteResourceFinder(Context context, String lookupName)
	{
		// Only stores the arguments; nothing is looked up until the first call, so a missing
		// binding is only noticed then.
		this.context = context;
		this.lookupName = lookupName;
	}

	/**
	 * A failed lookup here surfaces as RemoteException from lookupResourceFinder, not as the
	 * declared NamingException.
	 */
	public Properties getMailSession(String j2eeApplicationName) throws NamingException, RemoteException {
		if (resourceFinder==null)
			lookupResourceFinder();
		return resourceFinder.getMailSession(j2eeApplicationName); 
	}

}
