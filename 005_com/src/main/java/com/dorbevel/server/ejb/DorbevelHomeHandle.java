/*
 * Serializable handle that turns a stored JNDI path back into an EJBHome when first asked.
 * getEJBHome looks the path up through a default InitialContext and caches the result in a
 * transient field. A deserialized copy therefore starts with an empty cache and repeats the lookup
 * on its next call.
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

public class DorbevelHomeHandle implements HomeHandle, Serializable {
    public static final long serialVersionUID = -5648815566100604680L;
    public String path;
    protected transient EJBHome ejbHome;

  public EJBHome getEJBHome()
    throws RemoteException
  {
    if (this.ejbHome != null)
      return this.ejbHome;
    try
    {
      this.ejbHome = ((EJBHome)new InitialContext().lookup(this.path));
    }
    catch (NameNotFoundException fe) {
      // A missing binding is reported without a cause, while every other naming failure is wrapped
      // with the original exception as cause.
      throw new OrionRemoteException("The EJBHome could not be found at location '" + this.path + "'");
    } catch (NamingException ex) {
      throw new OrionRemoteException("Error looking upEJBHome at location '" + this.path + "'", ex);
    }

    return this.ejbHome;
  }
}
