/*
 * Swing panel holding one heading label, whose caption text is looked up by key in the service
 * console's shared string table.
 */
package com.dorbevel.gui.server.jms;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JMSServerPanel extends JPanel
{
  private JMSServerInteractor interactor;

  /**
   * Shows only the JMS server caption label, in a vertical layout.
   */
  public JMSServerPanel(JMSServerInteractor interactor) throws RemoteException
  {
    this.interactor = interactor;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // The caption text depends on which strings the console has loaded, not on anything in this
    // class.
    final JLabel aboutLabel = new JLabel(com.dorbevel.gui.server.ServiceConsole.strings.getString("jmsserver.caption"));

    com.dorbevel.ComponentUtils.makeHeadingFont(aboutLabel);
    com.dorbevel.ComponentUtils.centerAlign(aboutLabel);

    add(aboutLabel);
  }
}
