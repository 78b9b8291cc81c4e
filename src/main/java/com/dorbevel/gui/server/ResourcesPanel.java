/*
 * Shows a vertically laid-out panel with a localized resources heading, and keeps whatever
 * interactor is passed to setInteractor.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ResourcesPanel extends JPanel
{
    private ApplicationInteractor interactor;

    public void setInteractor(ApplicationInteractor applicationinteractor)
        throws RemoteException
    {
        interactor = applicationinteractor;
    }

    public ResourcesPanel()
        throws RemoteException
    {
        // The children stack vertically.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(ComponentUtils.createHeading(ServiceConsole.strings.getString("resources")));
    }
}
