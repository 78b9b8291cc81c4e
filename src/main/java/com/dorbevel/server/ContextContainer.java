/*
 * Interface that gives a container's naming contexts and class loader, and the transaction config
 * the transaction code reads for timeouts and error logging.
 */
package com.dorbevel.server;

import com.dorbevel.ApplicationContainer;

import javax.naming.Context;
import javax.naming.NamingException;

public abstract interface ContextContainer
{
  public abstract Context getEnvironmentContext()
    throws NamingException;

  public abstract ApplicationContainer getTransactionConfig()
    throws NamingException;

  public abstract ClassLoader getClassLoader();

  public abstract Context getJndiContext()
    throws NamingException;
}
