/*
 * A wizard step that lets the user choose an application and one of its web-apps, plus a web-path
 * root when built with root=true. The data comes from one getWebAppInfos call made in the
 * constructor. appData is read in strides of three and each web-app list in strides of two, so the
 * combo-box index i maps to offset 3*i and the web-app index j to offset 2*j. Changing the
 * application rebuilds the web-app box, and any item change calls _nsc()._ndb(). _ngb reads
 * earlier wizard values through _nsc()._ajc and, depending on whether a "site" value exists, calls
 * either _aqe on the server interactor or _dl on the site interactor. It always returns null.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel._gh;
import com.dorbevel._nt;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.wizard.AbstractWizardTask;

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

public class SelectWebAppWizardTask extends AbstractWizardTask implements ItemListener {
  private JTextField rootField=new JTextField("/");
  private JComboBox appComboBox,webAppComboBox=new JComboBox();
  // triples of application id, application name and a list of web-app (id, name) pairs
  private List appData;
  private HttpServerInteractor interactor;
  
  public SelectWebAppWizardTask(HttpServerInteractor interactor,boolean root)
  throws RemoteException {
    super(root?"Select web-app and root":"Select a web-app to bind at the root",false);
    this.interactor=interactor;
    appData=interactor._cq().getWebAppInfos(new _nt(null));
    List appNamesForComboBox=new ArrayList();
    // Example: appData [a1, "Shop", [w1, "Store"], a2, "Blog", []] yields the entries "Shop (a1)"
    // and "Blog (a2)".
    for (int i=0;i<appData.size();i+=3) {
      appNamesForComboBox.add(
        appData.get(i+1)+" ("+appData.get(i)+")"
      );
    }
    appComboBox=new JComboBox(appNamesForComboBox.toArray());
    
    if (root) {
      add(new JLabel("Web-path root"));
      add(rootField);
    }
    add(new JLabel("Application"));
    add(appComboBox);
    add(new JLabel("Web-App"));
    add(webAppComboBox);
    appComboBox.addItemListener(this);
    webAppComboBox.addItemListener(this);
    // With no applications the selected index is -1, so the web-app list stays empty.
    updateWebAppList();
  }
  
  public boolean _nfb() {
    // An application with no web-apps leaves the web-app box empty with no selection, so the step
    // reports false until one with web-apps is chosen.
    if (webAppComboBox.getSelectedItem()!=null) {
      return true;
    }
    return false;
  }

  public _gh _ngb() {
    // Assumes both boxes have a selection: an index of -1 would give offset -1 and throw. The
    // web-app name used for binding is read at 1+2*j of the same list.
    List webAppData=(List)appData.get(2+3*appComboBox.getSelectedIndex());
    Object webAppId=
      webAppData.get(2*webAppComboBox.getSelectedIndex());

    String host=(String)_nsc()._ajc("host");
    // A missing host or the "[ALL]" marker shown in the site settings is turned into the wildcard
    // address 0.0.0.0.
    if (host==null || host.equalsIgnoreCase("[ALL]")) host="0.0.0.0";
    // This local shadows the field, so this.interactor below refers to the server interactor, not
    // the site.
    HttpSiteInteractor interactor=(HttpSiteInteractor)_nsc()._ajc("site");
    try {
      // No "site" value means a new site is created from the earlier wizard values. The "port"
      // value must be an Integer for the cast.
      if (interactor==null) {
        this.interactor._aqe((String)_nsc()._ajc("displayName"),
          host,
          (Integer)_nsc()._ajc("port"),
          (String)_nsc()._ajc("virtualHosts"),
          null,
          null,
          appData.get(3*appComboBox.getSelectedIndex()).toString(),
          webAppId.toString()
        );
        
        ((Host)_nsc()._ajc("server"))._ct("httpSites");
      } else if (rootField.getText().startsWith("/")) {
        // Binding only happens when the root starts with "/". Otherwise nothing is bound and a
        // message is shown.
        interactor._dl(rootField.getText(),
          appData.get(3*appComboBox.getSelectedIndex()).toString(),
          webAppId.toString(),
          webAppData.get(1+2*webAppComboBox.getSelectedIndex()).toString()
        );
      } else {
        JOptionPane.showMessageDialog(this,"The web-path root must start with \"/\".","Invalid root",JOptionPane.ERROR_MESSAGE);
      }
    } catch (UnknownHostException e) {
      // Must come before the IOException catch because UnknownHostException is a subclass; this
      // gives it its own title.
      JOptionPane.showMessageDialog(this,e.getMessage(),"Unknown host",JOptionPane.ERROR_MESSAGE);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(this,e.getMessage(),"IO error",JOptionPane.ERROR_MESSAGE);
    } catch (InstantiationException e) {
      JOptionPane.showMessageDialog(this,e.getMessage(),"Configuration error",JOptionPane.ERROR_MESSAGE);
    }
    // Returned on success and failure alike; errors reach the user only through the dialogs above.
    return null;
  }
  
  public void itemStateChanged(ItemEvent event) {
    if (event.getSource()==appComboBox) {
      updateWebAppList();
    }
    _nsc()._ndb();
  }
  
  private void updateWebAppList() {
    List listForWebAppComboBox=new ArrayList();
    // With no application selected, an empty list is used so the loop adds nothing.
    List webAppData=appComboBox.getSelectedIndex()<0?new ArrayList():
      (List)appData.get(3*appComboBox.getSelectedIndex()+2);
    for (int i=0;i<webAppData.size();i+=2) {
      listForWebAppComboBox.add(
        webAppData.get(i+1)+" ("+webAppData.get(i)+")"
      );
    }

    // A DefaultComboBoxModel built from a non-empty array selects its first element, so switching
    // to an application with web-apps selects one automatically.
    webAppComboBox.setModel(
      new DefaultComboBoxModel(listForWebAppComboBox.toArray())
    );
  }
}
