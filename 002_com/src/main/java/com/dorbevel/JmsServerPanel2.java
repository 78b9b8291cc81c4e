/*
 * Panel with one centered heading read from ServiceConsole resources under jmsserver.caption, in a
 * vertical box layout; the given JMS server is kept in a field.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.jms.JMSServerInteractor;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JmsServerPanel2 extends JPanel
{
  private JMSServerInteractor jmsServer;

  public JmsServerPanel2(JMSServerInteractor jmsServer) throws RemoteException
  {
    this.jmsServer = jmsServer;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JLabel label = new JLabel(ServiceConsole.resources.getString("jmsserver.caption"));
    UiUtil.setHeadingFont(label);
    UiUtil.setCenterAligned(label);
    add(label);
  }
}
