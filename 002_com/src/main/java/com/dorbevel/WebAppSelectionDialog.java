/*
 * Wizard page for picking an application and one of its web-apps, then either creating a new HTTP
 * site with it or binding it into an existing site. webAppInfos is a flat list of triples per
 * application whose third element is a flat list of pairs per web-app; both combo boxes show each
 * entry as its second element with its first in parentheses. Changing the application rebuilds the
 * web-app list, and every change asks the wizard to re-check isComplete.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpServerInteractor;
import com.dorbevel.gui.server.http.HttpSiteInteractor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class WebAppSelectionDialog extends ConfigPanel implements ItemListener
{
  private JTextField webPathField = new JTextField("/");
  private JComboBox appComboBox;
  private JComboBox webAppComboBox = new JComboBox();
  private List webAppInfos;
  private HttpServerInteractor interactor;

  public WebAppSelectionDialog(HttpServerInteractor serverinteractor, boolean flag)
      throws RemoteException
  {
    // With flag set the page also shows a web-path field, whose text starts as /.
    super((flag ? "Select web-app and root" : "Select a web-app to bind at the root"), false);
    interactor = serverinteractor;
    webAppInfos = serverinteractor.getAdministrator().getWebAppInfos(new DialogErrorHandler(null));
    List labels = new ArrayList();
    // Application i starts at index 3*i, so application 2 uses elements 6, 7 and 8.
    for(int i = 0; i < webAppInfos.size(); i += 3)
      labels.add(webAppInfos.get(i + 1) + " (" + webAppInfos.get(i) + ")");

    appComboBox = new JComboBox(labels.toArray());
    if(flag)
    {
      add(new JLabel("Web-path root"));
      add(webPathField);
    }
    add(new JLabel("Application"));
    add(appComboBox);
    add(new JLabel("Web-App"));
    add(webAppComboBox);
    appComboBox.addItemListener(this);
    webAppComboBox.addItemListener(this);
    updateWebAppList();
  }

  public void itemStateChanged(ItemEvent itemevent)
  {
    if(itemevent.getSource() == appComboBox)
      updateWebAppList();
    getWizard().updateState();
  }

  public ViewComponent finish()
  {
    // Web-app k of the chosen application uses pair elements 2k and 2k+1, for example 2 and 3 for
    // k = 1.
    java.util.List list = (java.util.List)webAppInfos.get(appComboBox.getSelectedIndex() * 3 + 2);
    Object obj = list.get(webAppComboBox.getSelectedIndex() * 2);
    java.lang.String hostname = (java.lang.String) getWizard().getProperty("host");
    // A missing host or the [ALL] choice, in any letter case, becomes the wildcard address.
    if(hostname == null || hostname.equalsIgnoreCase("[ALL]"))
      hostname = "0.0.0.0";
    HttpSiteInteractor httpsiteinteractor = (HttpSiteInteractor)getWizard().getProperty("site");
    try
    {
      // No site in the wizard means a new site is created from the wizard's properties; otherwise
      // the web-app is bound only when the path starts with /, and nothing happens for other
      // paths.
      if(httpsiteinteractor == null)
      {
        interactor.addSite((String) getWizard().getProperty("displayName"),
            hostname, (Integer) getWizard().getProperty("port"),
            (String) getWizard().getProperty("virtualHosts"), null,
                null, webAppInfos.get(appComboBox.getSelectedIndex() * 3).toString(),
                obj.toString());
          ((ServerConnection) getWizard().getProperty("server")).setUrlWithoutCredentials("httpSites");
      } else
      if(webPathField.getText().startsWith("/"))
        httpsiteinteractor.bindWebApp(webPathField.getText(),
                webAppInfos.get(appComboBox.getSelectedIndex() * 3).toString(),
            obj.toString(), list.get(webAppComboBox.getSelectedIndex() * 2 + 1).toString());
    }
    catch(UnknownHostException unknownhostexception)
    {
      // Errors are shown in a dialog instead of thrown, and the method returns null either way.
      JOptionPane.showMessageDialog(this, unknownhostexception.getMessage(), "Unknown host", 0);
    }
    catch(IOException ioexception)
    {
      JOptionPane.showMessageDialog(this, ioexception.getMessage(), "IO error", 0);
    }
    catch(InstantiationException instantiationexception)
    {
      JOptionPane.showMessageDialog(this, instantiationexception.getMessage(), "Configuration error", 0);
    }
    return null;
  }

  public boolean isComplete()
  {
    // Complete as soon as a web-app is selected, so an application without web-apps blocks the
    // page.
    if(webAppComboBox.getSelectedItem() == null)
      return false;
    else
      return true;
  }

  private void updateWebAppList()
  {
    List labels = new ArrayList();
    // With no application selected (index -1) the web-app list is emptied.
    java.util.List list = appComboBox.getSelectedIndex() < 0 ? new ArrayList()
        : (java.util.List)webAppInfos.get(appComboBox.getSelectedIndex() * 3 + 2);
    for(int i = 0; i < list.size(); i += 2)
      labels.add(list.get(i + 1) + " (" + list.get(i) + ")");

    webAppComboBox.setModel(new DefaultComboBoxModel(labels.toArray()));
  }
}
