/*
 * Swing action that prompts for a name and asks the ApplicationInteractor to add an application
 * client under it. Each kind of failure is reported in its own error dialog, parented on the
 * component given at construction.
 */
package com.dorbevel.gui.server.client;

import com.dorbevel.gui.server.ApplicationInteractor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CreateApplicationClientAction
  extends AbstractAction
{
  private ApplicationInteractor interactor;
  private Component component;
  
  public void actionPerformed(ActionEvent e)
  {
    String name = JOptionPane.showInputDialog(this.component,
      "What would you like to name the Application-Client?",
      "Enter the name of the new Application-Client", JOptionPane.QUESTION_MESSAGE); 

    // Null means the dialog was cancelled; an empty string is not filtered out and goes on to the
    // interactor.
    if(name == null)
      return;
    
    try
    {
      // RemoteException has to be caught before IOException because it is a subclass of it; in the
      // reverse order the later catch would be unreachable and would not compile.
      this.interactor.addApplicationClient(name, false);
    } catch(RemoteException _e)
    {
      JOptionPane.showMessageDialog(this.component, _e.getMessage(),
        "Communication error", JOptionPane.ERROR_MESSAGE);
    } catch(IOException _e)
    {
      JOptionPane.showMessageDialog(this.component, _e.getMessage(),
        "IO error", JOptionPane.ERROR_MESSAGE);
    } catch(InstantiationException _e)
    {
      JOptionPane.showMessageDialog(this.component, _e.getMessage(),
        "Configuration error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  public CreateApplicationClientAction(String name, ApplicationInteractor interactor,
    Component component)
  {
    super(name);
    this.interactor = interactor;
    this.component = component;
  }
}
