/*
 * Swing action that asks the user for a name in an input dialog, then asks the application
 * interactor to add an EJB package under that name, passing false as the second argument. Remote,
 * I/O and instantiation failures from that call are each shown in an error dialog with its own
 * title.
 */
package com.dorbevel.gui.server.ejb;

import com.dorbevel.gui.server.ApplicationInteractor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CreateEJBPackageAction extends AbstractAction
{
  public void actionPerformed( ActionEvent e )
  {
    String name = JOptionPane.showInputDialog( component, "What would you like to name the EJB-Package?", "Enter the name of the new EJB-Package", JOptionPane.QUESTION_MESSAGE );
    // A null result means the dialog was cancelled or closed; an empty string is not caught here
    // and is passed on.
    if ( name == null )
      return;

    try
    {
      interactor.addEjbPackage( name, false );
    }
    catch (RemoteException ex)
    {
      JOptionPane.showMessageDialog( component, ex.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE );
    }
    catch (IOException ex)
    {
      JOptionPane.showMessageDialog( component, ex.getMessage(), "IO error", JOptionPane.ERROR_MESSAGE );
    }
    catch (InstantiationException ex)
    {
      JOptionPane.showMessageDialog( component, ex.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE );
    }
  }

  public CreateEJBPackageAction( String name, ApplicationInteractor interactor, Component component )
  {
    super( name );
    this.interactor = interactor;
    this.component = component;
  }

  private ApplicationInteractor interactor;
  private Component component;
}
