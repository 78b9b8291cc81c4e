/*
 * Swing action that opens a wizard for binding a web application to an HTTP site. The wizard
 * starts at a SelectWebAppWizardTask built from the site's server interactor, and the site goes in
 * the parameter map under "site". A RemoteException while building that first step is shown in an
 * error dialog over the given component.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.gui.wizard.PanelWizard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class BindHttpApplicationAction
  extends AbstractAction
{
  private HttpSiteInteractor interactor;
  private Component component;

  public void actionPerformed( ActionEvent e )
  {
    Map params = new HashMap();
    params.put( "site", interactor );

    try
    {
      PanelWizard.showWizard( new SelectWebAppWizardTask( interactor.getServerInteractor(), true ), params );
    }
    catch( RemoteException ex )
    {
      JOptionPane.showMessageDialog( component, ex.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE );
    }
  }

  public BindHttpApplicationAction( String name, HttpSiteInteractor interactor, Component component )
  {
    super( name );

    this.component = component;
    this.interactor = interactor;
  }
}
