/*
 * Builds administrator objects for the beans of a deployed EJB package. getBeans walks the
 * package's bean descriptors in order and picks an administrator by descriptor kind. Entity and
 * session beans get one tied to the home found by a JNDI lookup of the descriptor's location in
 * the application's naming context. Message-driven beans get one tied to their container from the
 * deployment. Descriptors of other kinds are skipped.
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

public class DefaultEJBPackageAdministrator implements EJBPackageAdministrator 
{
  private EjbApplicationModule container;
  private EjbDeployment packageHolder;

  public List getBeans() throws InstantiationException
  {
    if (packageHolder == null)
    {
      // A missing deployment gives the shared immutable empty list, while a missing package or
      // bean list below gives a new mutable empty list.
      return Collections.EMPTY_LIST;
    }

    List l = new ArrayList();
    EJBPackage ejbp = packageHolder.getEjbPackage();

    if (ejbp == null)
      return l;

    List beans = ejbp.getBeans();

    if (beans == null)
      return l;

    for (int i = 0; i < beans.size(); i++)
    {
      BeanDescriptor bd = (BeanDescriptor) beans.get(i);

      if (bd instanceof EntityBeanDescriptor)
      {        
        // The looked-up object is cast to AbstractEJBHome. A naming failure aborts the whole
        // listing with an InstantiationException carrying only the naming error's message.
        try { l.add(new DefaultEntityBeanAdministrator((EntityBeanDescriptor) bd, (AbstractEJBHome) container.getApplication().getNamingContext().lookup(((EntityBeanDescriptor) bd).getLocation()) )); }
        catch (NamingException e) { throw new InstantiationException("Error looking up EJBHome in the namespace: " + e.getMessage()); }
      }
      else if (bd instanceof SessionBeanDescriptor)
      {
        try { l.add(new DefaultSessionBeanAdministrator((SessionBeanDescriptor) bd, (AbstractEJBHome) container.getApplication().getNamingContext().lookup(((SessionBeanDescriptor) bd).getLocation()) )); }
        catch (NamingException e) { throw new InstantiationException("Error looking up EJBHome in the namespace: " + e.getMessage()); }
      }
      else if (bd instanceof MessageDrivenBeanDescriptor)
      {
        // This branch does no JNDI lookup; the container is fetched from the deployment by bean
        // name.
        l.add(new DefaultMessageDrivenBeanAdministrator((MessageDrivenBeanDescriptor) bd, ejbp.getDeployment().getMdbContainer(bd.getName())) );
      }
    }

    return l;
  }

  /**
   * Has no effect in this class, whatever the flag.
   */
  public void uninstall(boolean b) throws RemoteException
  {
  }

  public DefaultEJBPackageAdministrator(EjbApplicationModule c, EjbDeployment p)
  {
    container = c;
    packageHolder = p;
  }
}
