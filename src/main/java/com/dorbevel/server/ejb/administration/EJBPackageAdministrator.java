/*
 * Declares the remote operations an administration client uses on one deployed EJB package:
 * listing the administrators of its beans and uninstalling it.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.EjbApplicationModule;
import com.dorbevel.EjbDeployment;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.naming.NamingException;

/**
 * Remote view of one deployed EJB package.
 */
public interface EJBPackageAdministrator extends java.rmi.Remote
{
  /**
   * In DefaultEJBPackageAdministrator the list holds one administrator per entity, session or
   * message-driven descriptor, and a failed home lookup becomes an InstantiationException.
   */
  public List getBeans() throws InstantiationException, RemoteException;
  public void uninstall(boolean b) throws RemoteException;
}
