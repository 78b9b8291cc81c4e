/*
 * A wizard page that collects a website's friendly name, host, port and optional virtual host.
 * Edits to the name, host and port fields make the wizard refresh its buttons. isComplete decides
 * whether the page may advance. getNextPage copies the entered values into the wizard under fixed
 * keys and builds the web-application selection page. If that remote call fails, it cancels the
 * whole wizard instead.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpServerInteractor;

import java.rmi.RemoteException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddWebSiteDialog
  extends ConfigPanel
  implements DocumentListener
{
  private JTextField siteNameField;
  private JTextField hostField;
  private JTextField portField;
  private JTextField virtualHostsField;
  private HttpServerInteractor httpServerInteractor;
  private ServerConnection server;

  /**
   * The null guard covers edits made before the page belongs to a wizard, such as the
   * setText("80") in the constructor, which fires this method because the port listener is already
   * registered.
   */
  public void insertUpdate(DocumentEvent event)
  {
    if (getWizard() != null)
      getWizard().updateButtons();
  }


  public void changedUpdate(DocumentEvent event)
  {
    if (getWizard() != null)
      getWizard().updateButtons();
  }

  public AddWebSiteDialog(ServerConnection server, HttpServerInteractor httpServerInteractor)
  {
    super("Add a website", true);

    this.siteNameField = new JTextField();
    this.hostField     = new JTextField();
    this.portField     = new JTextField();
    this.virtualHostsField = new JTextField();

    this.server = server;
    this.httpServerInteractor = httpServerInteractor;

    add(new JLabel("Name of the site (friendly name)"));
    add(siteNameField);

    add(new JLabel("Host/IP"));
    add(hostField);

    add(new JLabel("Port"));
    add(portField);

    add(new JLabel("Virtual hostname (if any)"));
    add(virtualHostsField);

    // The virtual-hosts field gets no listener because isComplete ignores it, so editing it cannot
    // change which buttons are enabled.
    siteNameField.getDocument().addDocumentListener(this);
    hostField.getDocument().addDocumentListener(this);
    portField.getDocument().addDocumentListener(this);

    // The text is set after the listener is registered, so it raises an insert event and goes
    // through the null-wizard guard.
    portField.setText("80");

    siteNameField.setToolTipText("A friendly name for the site");
    hostField.setToolTipText("The hostname or IP for the site, ie for instance my.host.example or 203.0.113.6");
    portField.setToolTipText("The port the site is to be bound to, the default is 80 for HTTP sites and 443 for HTTPS sites");
    virtualHostsField.setToolTipText("Virtual hostname if any, used if you want to share one IP among multiple sites");

    // setToolTipText replaces the earlier value, so these four texts are the ones actually shown
    // and the block above has no visible effect.
    siteNameField.setToolTipText("The displayable name of the web-site");
    hostField.setToolTipText("The IP-address/hostname that this web-site is to listen for incoming connections at, '[ALL]' implies all to the server available addresses");
    portField.setToolTipText("The socket port for this web-site to listen to, the default is 80 for non-SSL sites and 443 for SSL sites");
    virtualHostsField.setToolTipText("Virtual host(s) that this web-site implies, if anything is entered into this field then only clients accessing the specified hostname will be routed to this site");
  }

  public ViewComponent getNextPage()
  {
    // Later pages read these values by key: "displayName", "host", "port", "virtualHosts" and
    // "server".
    getWizard().setValue("displayName", siteNameField.getText());
    getWizard().setValue("host", hostField.getText());
    // This conversion throws NumberFormatException on non-numeric text, so it depends on
    // isComplete having passed; "80" becomes Integer 80, and no port range is checked, so "99999"
    // is also stored.
    getWizard().setValue("port", new Integer(portField.getText()));
    getWizard().setValue("virtualHosts", virtualHostsField.getText());
    getWizard().setValue("server", server);

    try
    {
      // On a remote failure the user sees the message, the wizard is cancelled and null is
      // returned instead of a next page.
      return new WebAppSelectionDialog(httpServerInteractor, false);
    }
    catch (RemoteException ex)
    {
      JOptionPane.showMessageDialog(this, ex.getMessage(), "Connectivity error", JOptionPane.ERROR_MESSAGE);
      getWizard().cancel();

      return null;
    }
  }

  public void removeUpdate(DocumentEvent event)
  {
    if (getWizard() != null)
      getWizard().updateButtons();
  }

  public boolean isComplete()
  {
    // Name and host are trimmed, so whitespace-only counts as empty; the port is not trimmed, so "
    // 80" fails parseInt and keeps the page incomplete.
    if (siteNameField.getText().trim().equals("")) return false;
    if (hostField.getText().trim().equals("")) return false;
    try
    {
      Integer.parseInt(portField.getText());
    }
    catch (NumberFormatException ex)
    {
      return false;
    }

    return true;
  }

}
