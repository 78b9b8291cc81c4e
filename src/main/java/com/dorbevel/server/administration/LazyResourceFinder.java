/*
 * Defers the naming lookup of a ResourceFinder until the first call that needs one, then forwards
 * calls to it. Each of the five methods checks the cached finder field, runs lookupFinder while it
 * is still null, and delegates with the same arguments. The context and name given at construction
 * are used only for that lookup, and later calls reuse the cached finder.
 */
package com.dorbevel.server.administration;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;

public class LazyResourceFinder
  implements ResourceFinder
{
  public Context context;
  public String lookupName;
  /**
   * Null until the first successful lookup; a failed lookup leaves it null, so the next call tries
   * again.
   */
  public ResourceFinder finder;

  public LazyResourceFinder( Context context, String lookupName )
  {
    this.context = context;
    this.lookupName = lookupName;
  }

  public EJBHome getEJBHome( String j2eeApp, String ejbJar, String ejbname, String compType, String interfaceType, boolean upgrade ) throws RemoteException, InstantiationException
  {
    if ( finder == null )
      lookupFinder();

    return finder.getEJBHome( j2eeApp, ejbJar, ejbname, compType, interfaceType, upgrade );
  }

  public java.util.Set getLocations( String resource, byte type ) throws RemoteException, InstantiationException
  {
    if ( finder == null )
      lookupFinder();

    return finder.getLocations( resource, type );
  }

  public java.util.Map getLocations( Map resoruces ) throws RemoteException, InstantiationException
  {
    if ( finder == null )
      lookupFinder();

    return finder.getLocations( resoruces );
  }
  
  public String getLocation( String app, String resource, byte type ) throws RemoteException, InstantiationException
  {
    if ( finder == null )
      lookupFinder();
    
    return finder.getLocation( app, resource, type );
  }

  public java.util.Properties getMailSession( String name ) throws RemoteException, NamingException
  {
    if ( finder == null )
      lookupFinder();

    return finder.getMailSession( name );
  }
  
  private void lookupFinder() throws RemoteException
  {
    try
    {
      finder = (ResourceFinder) context.lookup( lookupName );
    }
    catch ( NamingException e )
    {
      // The naming failure is rethrown as an OrionRemoteException carrying its message and cause,
      // and finder stays unset.
      throw new OrionRemoteException( e.getMessage(), e );
    }
  }
}
