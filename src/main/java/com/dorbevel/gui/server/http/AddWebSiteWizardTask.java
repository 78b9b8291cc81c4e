/*
 * Wizard step that collects a new web site's friendly name, host, port and optional virtual host
 * names, then hands over to a SelectWebAppWizardTask. Edits to the name, host and port fields make
 * the wizard refresh, and isExpandable reports whether those fields hold usable values.
 * getNextTask copies the field values and the server Host into the wizard's attributes for later
 * steps.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.TreeItem;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.wizard.AbstractWizardTask;

import java.rmi.RemoteException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddWebSiteWizardTask
  extends AbstractWizardTask
  implements DocumentListener
{
  public TreeItem getNextTask()
  {
    //fill in the parameters
    getWizard().setAttribute( "displayName", nameTextField.getText() );
    getWizard().setAttribute( "host", hostTextField.getText() );
    // new Integer throws NumberFormatException on non-numeric text; isExpandable returns false for
    // exactly that text, since both parse the untrimmed field.
    getWizard().setAttribute( "port", new Integer( portTextField.getText() ) );
    getWizard().setAttribute( "virtualHosts", virtualHostsField.getText() );
    getWizard().setAttribute( "server", host );

    try
    {
      // A RemoteException while building the next step shows a dialog, closes the whole wizard and
      // returns null.
      return new SelectWebAppWizardTask( interactor, false );
    }
    catch (RemoteException ex)
    {
      JOptionPane.showMessageDialog( this, ex.getMessage(), "Connectivity error", JOptionPane.ERROR_MESSAGE );
      getWizard().dispose();
      return null;
    }
  }

  public boolean isExpandable()
  {
    // Name and host must be non-blank after trimming; for example, a host field holding only
    // spaces makes the step not expandable.
    if (
      nameTextField.getText().trim().equals( "" ) ||
      hostTextField.getText().trim().equals( "" )
     )
      return false;

    try
    {
      // The port is not trimmed, so " 80" fails here while "80" and even "-1" pass; no range is
      // checked.
      Integer.parseInt( portTextField.getText() );
    }
    catch( NumberFormatException e )
    {
      return false;
    }

    return true;
  }

  public void changedUpdate( DocumentEvent e )
  {
    // Each document change asks the wizard to re-evaluate the step; the null check covers calls
    // made while no wizard is attached.
    if ( getWizard() != null )
      getWizard().refresh();
  }

  public void insertUpdate( DocumentEvent e )
  {
    if ( getWizard() != null )
      getWizard().refresh();
  }

  public void removeUpdate( DocumentEvent e )
  {
    if ( getWizard() != null )
      getWizard().refresh();
  }

  //fields
  private JTextField nameTextField,
    hostTextField,
    portTextField,
    virtualHostsField;

  private HttpServerInteractor interactor;

  private Host host;

  private final void initComponents()
  {
    nameTextField = new JTextField();
    hostTextField = new JTextField();
    portTextField = new JTextField();
    virtualHostsField = new JTextField();
  }


  public AddWebSiteWizardTask( Host host, HttpServerInteractor interactor )
  {
    super( "Add a website", true );

    initComponents();

    this.host = host;
    this.interactor = interactor;

    add( new JLabel( "Name of the site (friendly name)" ) );
    add( nameTextField );
    add( new JLabel( "Host/IP" ) );
    add( hostTextField );
    add( new JLabel( "Port" ) );
    add( portTextField );
    add( new JLabel( "Virtual hostname (if any)" ) );
    add( virtualHostsField );

    //add listeners to the text-fields
    nameTextField.getDocument().addDocumentListener( this );
    hostTextField.getDocument().addDocumentListener( this );
    portTextField.getDocument().addDocumentListener( this );
    // Set after the listener is attached, so it fires insertUpdate inside the constructor.
    portTextField.setText( "80" );

    //add tooltips
    nameTextField.setToolTipText( "A friendly name for the site" );
    hostTextField.setToolTipText( "The hostname or IP for the site, ie for instance my.host.com or 203.0.113.6" );
    portTextField.setToolTipText( "The port the site is to be bound to, the default is 80 for HTTP sites and 443 for HTTPS sites" );
    virtualHostsField.setToolTipText( "Virtual hostname if any, used if you want to share one IP among multiple sites" );
    // These later setToolTipText calls replace the texts set just above for the same four fields.
    nameTextField.setToolTipText( "The displayable name of the web-site" );
    hostTextField.setToolTipText( "The IP-address/hostname that this web-site is to listen for incoming connections at, '[ALL]' implies all to the server available addresses" );
    portTextField.setToolTipText( "The socket port for this web-site to listen to, the default is 80 for non-SSL sites and 443 for SSL sites" );
    virtualHostsField.setToolTipText( "Virtual host(s) that this web-site implies, if anything is entered into this field then only clients accessing the specified hostname will be routed to this site" );
  }
}
