/*
 * Gives code running under an EJB home its class loader and naming contexts, passing each call on
 * to the wrapped home. Only the environment context is changed: it is wrapped in a
 * RestrictedContext carrying an explanatory message.
 */
package com.dorbevel;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EntityEJBHome;

import javax.naming.Context;
import javax.naming.NamingException;

public class EjbContextContainer
       implements ContextContainer
{
  private AbstractEJBHome home;

  public ClassLoader getClassLoader()
  {
    return home.getClassLoader();
  }

  public EjbContextContainer(AbstractEJBHome home)
  {
    this.home = home;
  }

  public ServerApplication getNamingContext()
         throws NamingException
  {
    return home.getNamingContext();
  }

  public Context getEnvironmentContext()
  {
    // The message names the callback the bean is in. For an EntityEJBHome it reads "Can not access
    // other EJBs from within setEntityContext(...)", and for any other home it names
    // setSessionContext.
    String msg = "Can not access other EJBs from within "

                 +
                 (
                 (home instanceof EntityEJBHome) ?
                 "setEntityContext" :
                 "setSessionContext")

                 + "(...)";

    return new RestrictedContext(home.getEnvironmentContext(),
        msg);
  }

  public Context getDefaultContext()
  {
    return home.getDefaultContext();
  }
}
