/*
 * Gives each call a stateless session bean reference by looking up the home at the binding path
 * and invoking its no-argument create method reflectively.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;

public class StatelessSessionInvoker
  extends RemoteLookupRef {
  public StatelessSessionInvoker(ClientConnection connection,
                                 String bindingPath) {
    super(connection, bindingPath);
  }
  protected DorbevelRemote lookupRemote()
      throws Throwable {
    EJBHome home = (EJBHome) super.lookupRemote();
    if (home == null) {
      return null;
    }
    try {
      return (DorbevelRemote) home.getClass().getMethod("create",
          EmptyArrays.NO_CLASSES).invoke(home);
    } catch (NoSuchMethodException ex) {
      throw new EJBException("Invalid EJBHome");
    } catch (IllegalAccessException ex) {
      throw new EJBException("Invalid EJBHome");
    } catch (InvocationTargetException ex) {
      // Unwraps the reflective wrapper so callers see the exception create itself threw.
      throw ex.getTargetException();
    }
  }
}
