/*
 * Administrator for a session bean whose only added operation clears sessions.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.HomeBeanAdministrator;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

public class DefaultSessionBeanAdministrator extends HomeBeanAdministrator implements SessionBeanAdministrator
{
  protected SessionBeanDescriptor sessionDescriptor;

  public void invalidateSessions() 
  {
    // Only a StatefulSessionEJBHome has its sessions removed; for any other home
    // invalidateSessions has no effect.
    if (home instanceof StatefulSessionEJBHome)
      ((StatefulSessionEJBHome)home).removeAllSessions();
  }

  public DefaultSessionBeanAdministrator(SessionBeanDescriptor bd, AbstractEJBHome h)
  {
    super(bd, h);
    sessionDescriptor = bd;
  }
}
