/*
 * Handle to a stateless session bean that stores only the home binding path. On first use it
 * creates a bean instance by looking up the home and reflectively calling its no-argument create
 * method. The created object is cached in a transient field, so each deserialized copy creates a
 * fresh instance. Naming, cast and reflection failures are mapped to OrionRemoteException with
 * messages that name the cause.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.MethodSignatures;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class StatelessSessionHandle implements Handle, java.io.Serializable {
    public String           bindingPath;
    private transient EJBObject ejbObject;
    /**
     * Read only by isLocal; getEJBObject takes the JNDI route whatever this value is.
     */
    private boolean local;

  public EJBObject getEJBObject()
    throws RemoteException
  {
    if (this.ejbObject != null)
      return this.ejbObject;
    try
    {
      EJBHome home = (EJBHome)new InitialContext().lookup(this.bindingPath);
      // getMethod finds only a public create with no parameters, including one inherited from a
      // superclass or interface. Any other signature ends in NoSuchMethodException.
      Method m = home.getClass().getMethod("create", MethodSignatures.NO_PARAMETER_TYPES);
      this.ejbObject = ((EJBObject)m.invoke(home));
    }
    catch (NameNotFoundException fe) {
      throw new OrionRemoteException("The EJBHome could not be found at location '" + this.bindingPath + "'");
    } catch (NamingException ex) {
      throw new OrionRemoteException("Error looking up EJBHome at location '" + this.bindingPath + "'", ex);
    } catch (ClassCastException ex) {
      // Raised when the bound object is not an EJBHome, or when create returns something that is
      // not an EJBObject.
      throw new OrionRemoteException("Invalid JNDI path");
    } catch (NoSuchMethodException ex) {
      throw new OrionRemoteException("Invalid stateless EJBHome, no valid create method");
    } catch (IllegalAccessException ex) {
      throw new OrionRemoteException("Invalid stateless EJBHome, no valid create method");
    } catch (InvocationTargetException ex) {
      // Unwraps the target so the create method's own exception is both named in the message and
      // kept as the cause.
      throw new OrionRemoteException("Error creating stateless instance: " + ((InvocationTargetException)ex).getTargetException(), ((InvocationTargetException)ex).getTargetException());
    }

    return this.ejbObject;
  }

  public String toString()  {
    return "[Stateless Session handle " + this.bindingPath + "]";
  }

    public boolean isLocal() {
        return local;
    }
}
