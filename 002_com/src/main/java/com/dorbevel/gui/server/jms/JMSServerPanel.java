/*
 * Vertical panel that shows one caption label. The label's text comes from
 * ServiceConsole._ax._cy("jmsserver.caption"), and _lc._ci and _lc._cx are applied to it before it
 * is added.
 */
package com.dorbevel.gui.server.jms;

import com.dorbevel._lc;
import com.dorbevel.gui.server.ServiceConsole;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JMSServerPanel extends JPanel {
    private JMSServerInteractor interactor;

    public JMSServerPanel(JMSServerInteractor interactor) throws RemoteException {
        this.interactor = interactor;
        this.setLayout(new BoxLayout(this, 1));

        JLabel captionLabel = new JLabel(ServiceConsole._ax._cy("jmsserver.caption"));

        _lc._ci(captionLabel);
        _lc._cx(captionLabel);
        this.add(captionLabel);
    }
}
