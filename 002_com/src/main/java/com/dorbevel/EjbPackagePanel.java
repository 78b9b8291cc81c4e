/*
 * Vertical panel whose only child is a heading showing the interactor's display name; a
 * RemoteException from fetching that name propagates out of the constructor.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ejb.EJBPackageInteractor;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class EjbPackagePanel extends JPanel {
    private EJBPackageInteractor interactor;

    public EjbPackagePanel(EJBPackageInteractor interactor) throws RemoteException {
	this.interactor = interactor;
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	add(UiUtil.createHeading(interactor.getDisplayName2()));
    }
}
