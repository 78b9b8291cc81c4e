/*
 * Base administrator that holds a bean's deployment descriptor; getLocation always returns null
 * here.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;

public class DefaultBeanAdministrator
{
  private BeanDescriptor beanDescriptor;

  public String getLocation()
  {
    return null;
  }

  public BeanDescriptor getBeanDescriptor()
  {
    return beanDescriptor;
  }

  public DefaultBeanAdministrator(BeanDescriptor bd)
  {
    beanDescriptor = bd;
  }
}
