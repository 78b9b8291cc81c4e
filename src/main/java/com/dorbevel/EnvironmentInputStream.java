/*
 * Object input stream tied to a web application, whose class loader goes to the superclass. The
 * naming context is taken from the transaction config once, at construction. getEnvironmentContext
 * asks the application on every call and yields null on a NamingException.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

import javax.naming.Context;
import javax.naming.NamingException;

  public
 class EnvironmentInputStream
 extends com.dorbevel.EjbObjectInputStream
 {
  private WebAppContext webAppContext;
  private Context envContext;

  public WebAppContext getWebAppContext()
  {
    return (webAppContext);
  }

  public Context getEnvironmentContext()
  {
    try { return webAppContext.getEnvironmentContext(); }
    catch (NamingException e) { return null; }
  }

  public Context getNamingContext()
  {
    return envContext;
  }

  public EnvironmentInputStream(InputStream in, WebAppContext context)
   throws IOException
 {
  super(in, context.getClassLoader());
  webAppContext = context;
  envContext = webAppContext.getTransactionConfig().getNamingContext();
 }

 }
