/*
 * Holds the remote RMI server administrator together with the application server interactor it was
 * created with. The panels and table models in this package reach the server only through
 * getAdministrator.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;
import com.dorbevel.util.AbstractDescribable;

public class RMIServerInteractor
    extends AbstractDescribable
{
    private ApplicationServerInteractor applicationServerInteractor;
    private RMIServerAdministrator administrator;

    public RMIServerAdministrator getAdministrator ()
    {
        // Returns the administrator given to the constructor. It is never replaced afterwards.
        return this.administrator;
    }

    public RMIServerInteractor (
        ApplicationServerInteractor applicationServerInteractor,
        RMIServerAdministrator administrator)
    {
        this.applicationServerInteractor = applicationServerInteractor;
        this.administrator = administrator;
    }
}
