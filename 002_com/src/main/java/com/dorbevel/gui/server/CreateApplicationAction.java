/*
 * A Swing action that asks for a name and asks the ApplicationsNode's interactor to create an
 * application with it. Remote failures go to the node's server model, while IO and instantiation
 * failures are printed and shown in an error dialog.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ApplicationsNode;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CreateApplicationAction extends AbstractAction {
  public final ApplicationsNode node;

  public CreateApplicationAction(ApplicationsNode node, String title) {
    super(title);
    
    this.node = node;
    // getClass() on a null node throws NullPointerException here, so a missing node fails at
    // construction rather than on first use.
    node.getClass();
  }
  
  public void actionPerformed(ActionEvent e) {
    try {
      String s = JOptionPane.showInputDialog(null, ServiceConsole.resources.getString("askName"), ServiceConsole.resources.getString("askName"), JOptionPane.QUESTION_MESSAGE);

      // A null answer means the dialog was cancelled. An empty name is still passed on.
      if (s != null) {
        node.interactor.createApplication(s);
      }
    }
    catch (RemoteException ee) {
      node.serverModel.showError(ee, this);
    }
    catch (IOException ee) {
      ee.printStackTrace();
      JOptionPane.showMessageDialog(null, ee.getMessage(), ServiceConsole.resources.getString("app.createError"), JOptionPane.ERROR_MESSAGE);
    }
    catch (InstantiationException ee) {
      ee.printStackTrace();
      JOptionPane.showMessageDialog(null, ee.getMessage(), ServiceConsole.resources.getString("app.createError"), JOptionPane.ERROR_MESSAGE);
    }
  }
}
