/*
 * Heading panel for the RMI server section: a vertical box holding one label whose text comes from
 * ServiceConsole's string bundle under "rmiserver.caption", styled by ComponentUtils as a heading.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel.ComponentUtils;
import com.dorbevel.gui.server.ServiceConsole;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RMIServerPanel
    extends JPanel
{
    private RMIServerInteractor interactor;

    public RMIServerPanel (RMIServerInteractor interactor)
        throws RemoteException
    {
        this.interactor = interactor;

        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        JLabel label = new JLabel (ServiceConsole.strings.getString ("rmiserver.caption"));
        ComponentUtils.makeHeadingFont (label);
        ComponentUtils.makeHeadingFont (label);
        add (label);
    }
}
