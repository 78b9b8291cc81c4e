/*
 * Bean administrator that keeps the bean's home object. It uses that object both as the EJB home
 * it reports and as the source of the naming context into which environment entries are written.
 */
package com.dorbevel;

import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.administration.DefaultBeanAdministrator;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.io.IOException;

import javax.ejb.EJBHome;

/**
 * A bean administrator that also returns the home interface implementation
 * 
 */
public class HomeBeanAdministrator
  extends DefaultBeanAdministrator
{
  /**
   * Must be non-null before setEnvironmentEntry is called, since its environment context is read
   * there.
   */
  public AbstractEJBHome home;

  /** @inheritDoc */
  public void setEnvironmentEntry( String s, Object o )
    throws InstantiationException, IOException
  {
    // Looks up the declared entry named s in the descriptor and passes it to ServerComponent,
    // together with the bean's jar, the new value and the home's environment context.
    ServerComponent.setEnvironmentEntry
      (
        getBeanDescriptor().getJar(),
        s,
        o,
        getBeanDescriptor().findEnvironmentEntry(s),
        home.getEnvironmentContext()
      );
  }

  /** @inheritDoc */
  public String getLocation()
  {
    // The constructor accepts only an ExposableBeanDescriptor, which is the type this cast
    // expects.
    return ((ExposableBeanDescriptor) getBeanDescriptor()).getLocation(true);
  }

  /** @inheritDoc */
  public EJBHome getEJBHome()
  {
    return home;
  }

  public HomeBeanAdministrator
    ( ExposableBeanDescriptor desc, AbstractEJBHome home )
  {
    super(desc);

    this.home = home;
  }
}
