/*
 * Bean administrator that also keeps the home object it manages. It reports its location from the
 * EJB descriptor, taking the descriptor's location or a default.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.administration.DefaultBeanAdministrator;

public class HomeBeanAdministrator
        extends DefaultBeanAdministrator
{
    public AbstractEJBHome home;

    public HomeBeanAdministrator(EjbDescriptor ejbDescriptor,
                                 AbstractEJBHome home)
    {
        super(ejbDescriptor);

        this.home = home;
    }

    public String getLocation()
    {
        return (((EjbDescriptor) getDescriptor()).getLocationOrDefault(true));
    }
}
