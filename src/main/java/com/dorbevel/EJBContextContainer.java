/*
 * Exposes an EJB home's JNDI context, class loader and transaction configuration as a
 * ContextContainer by delegation. The environment context is wrapped in a new GuardedContext on
 * each call, with a message naming setEntityContext for entity homes and setSessionContext
 * otherwise.
 */
package com.dorbevel;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EntityEJBHome;

import javax.naming.Context;
import javax.naming.NamingException;

public class EJBContextContainer
  implements ContextContainer
{
  private AbstractEJBHome home;

  public Context getJndiContext()
  {
    return this.home.getJndiContext();
  }

  public ClassLoader getClassLoader()
  {
    return this.home.getClassLoader();
  }

  public Context getEnvironmentContext()
  {
    return new GuardedContext(this.home.getEnvironmentContext(), "Can not access other EJBs from within " + ((this.home instanceof EntityEJBHome) ? "setEntityContext" : "setSessionContext") + "(...)");
  }

  public ApplicationContainer getTransactionConfig()
    throws NamingException
  {
    return this.home.getTransactionConfig();
  }

  public EJBContextContainer(AbstractEJBHome home)
  {
    this.home = home;
  }
}
