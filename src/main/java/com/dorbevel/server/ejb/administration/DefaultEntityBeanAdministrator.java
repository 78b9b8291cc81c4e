/*
 * Administrator for an entity bean. It adds only a typed reference to its entity descriptor on top
 * of the home-based behaviour inherited from HomeBeanAdministrator.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.HomeBeanAdministrator;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

public class DefaultEntityBeanAdministrator extends HomeBeanAdministrator implements EntityBeanAdministrator
{
  protected EntityBeanDescriptor entityDescriptor;

  public DefaultEntityBeanAdministrator(EntityBeanDescriptor bd, AbstractEJBHome h)
  {
    super(bd, h);
    entityDescriptor = bd;
  }
}
