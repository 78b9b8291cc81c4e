/*
 * Extends the per-bean remote view with access to the bean's home and its environment entries.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.HomeBeanAdministrator;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.administration.DefaultBeanAdministrator;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import java.io.IOException;
import javax.ejb.EJBHome;

/**
 * Remote view of one deployed bean and its home.
 */
public interface EntityBeanAdministrator extends BeanAdministrator
{
  public void setEnvironmentEntry(String s, Object o) throws InstantiationException, IOException;
  /**
   * Drops RemoteException from the inherited declaration, so callers holding this type need not
   * catch it.
   */
  public String getLocation();
  /**
   * DefaultEJBPackageAdministrator supplies the home looked up at the descriptor's location.
   */
  public EJBHome getEJBHome();
}
