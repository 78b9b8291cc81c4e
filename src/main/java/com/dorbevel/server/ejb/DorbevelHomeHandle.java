/*
 * Serializable home handle that keeps a JNDI path and a transient cached home. After
 * deserialization the home is null, so the first getEJBHome looks it up at path through a new
 * InitialContext and caches the result. Lookup failures are rethrown as OrionRemoteException.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class DorbevelHomeHandle
  implements HomeHandle, Serializable
{
  public static final long serialVersionUID = -5648815566100604680L;
  
  public DorbevelHomeHandle(String path, EJBHome home)
  {
    this.path = path;
    this.home = home;
  }
  
  public EJBHome getEJBHome()
    throws RemoteException
  {
    if (home == null)
    {
      try
      {
        // The cast assumes the bound object is an EJBHome; any other type fails with
        // ClassCastException.
        home = (EJBHome) new InitialContext().lookup(path);
      }
      catch (NameNotFoundException e)
      {
        throw new OrionRemoteException("The EJBHome could not be found at location '"+path+'\'');
      }
      catch (NamingException e)
      {
        throw new OrionRemoteException("Error looking upEJBHome at location '"+path+'\'',e);
      }
    }
    
    return home;
  }
  
  /**
   * Transient, so only path is written when the handle is serialized.
   */
  protected transient EJBHome home;
  public String       path;
}
