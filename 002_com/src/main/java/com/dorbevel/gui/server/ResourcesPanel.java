/*
 * Vertical panel holding the one component returned by _lc._rm for
 * ServiceConsole._ax._cy("resources"); _aa only stores the given interactor in a field.
 */
package com.dorbevel.gui.server;

import com.dorbevel._lc;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ResourcesPanel extends JPanel

{
    private ApplicationInteractor interactor = null;

    public ResourcesPanel () throws RemoteException
        {
        this.setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        this.add (_lc._rm
            (ServiceConsole._ax._cy("resources")));
        }

    
    public void _aa (ApplicationInteractor app)
        throws RemoteException
        {
        interactor = app;
        }

}
