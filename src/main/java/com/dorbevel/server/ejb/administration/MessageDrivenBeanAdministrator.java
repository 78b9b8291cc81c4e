/*
 * Extends the per-bean remote view for message-driven beans, which have no home, so it exposes
 * their descriptor instead.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.MessageDrivenBeanContainer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import java.io.IOException;
import javax.naming.NamingException;

/**
 * Remote view of one deployed bean and its home.
 */
public interface MessageDrivenBeanAdministrator extends BeanAdministrator
{
  public void setEnvironmentEntry(String name, Object value) throws InstantiationException, IOException;
  public String getLocation();
  /**
   * DefaultEJBPackageAdministrator builds this view from the descriptor and the deployment's
   * container for that bean name.
   */
  public BeanDescriptor getBeanDescriptor();
}
