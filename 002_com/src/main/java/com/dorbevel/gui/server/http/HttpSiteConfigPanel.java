/*
 * Builds a tabbed editor for one web site's settings. It fetches a configuration map once, through
 * interactor._cq().getConfigurationInfo() in the constructor, and fills the General and Clustering
 * fields from it while the tabs are built. collectConfiguration reads the fields back into a new
 * map under the same keys ("port", "address", "description", "secure", "clusterIsland"), so those
 * keys are the contract between reading and writing. initTabs and getTabbedPane are protected so a
 * subclass can change the tabs. initTabs runs from inside this constructor, before any subclass
 * fields are initialised.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel._lc;

import java.awt.Container;
import java.awt.GridLayout;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class HttpSiteConfigPanel extends JPanel {
  private JTabbedPane pane;
  private JTextField
    descriptionField=new JTextField(),
    portField=new JTextField();
  private JComboBox addressBox=new JComboBox();
  private JCheckBox secureCheckBox=new JCheckBox("Secure (SSL)");
  private JTextField clusterIslandField=new JTextField();

  /**
   * Filled once at construction and never reloaded, so the fields show the settings as they were
   * when the panel opened.
   */
  Map configurationInfo;
  private HttpSiteInteractor interactor;
  
  public HttpSiteConfigPanel(HttpSiteInteractor interactor) throws RemoteException {
    this.interactor=interactor;
    // Must precede initTabs, since both panel builders read this map while creating their fields.
    configurationInfo=this.interactor._cq().getConfigurationInfo();
    
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    
    // Assigned before initTabs because initTabs reaches the pane only through getTabbedPane.
    pane=new JTabbedPane();
    initTabs();
  
    add(pane);

    descriptionField.setToolTipText("A short description of the web-site");
    portField.setToolTipText("Socket port to bind to");
    addressBox.setToolTipText("IP-address to listen for incoming connections at, '[ALL]' implies all to the server available IP-addresses");
    secureCheckBox.setToolTipText("Whether this web-site is to use SSL or not");
    clusterIslandField.setToolTipText("Cluster island ID if this web-site is part of a load-balanced cluster");
  }

  protected void initTabs() throws RemoteException{
    getTabbedPane().add("General",createGeneralPanel());
    getTabbedPane().add("Clustering",createClusteringPanel());
  }

  private JPanel createGeneralPanel() {
    JPanel generalPanel=new JPanel();
    JPanel fieldPanel=new JPanel();
    
    // Editable so the user can type an address. No choices are added to the box here, so its value
    // is whatever the configuration supplied or the user typed.
    addressBox.setEditable(true);
    
    fieldPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    // With three rows fixed, GridLayout derives the column count from the component count: eight
    // components give ceil(8/3)=3 columns. The three labels then sit directly above their three
    // inputs, and the checkbox and filler share the last row.
    fieldPanel.setLayout(new GridLayout(3,3,2,2));
    fieldPanel.add(new JLabel("Description"));
    fieldPanel.add(new JLabel("Address/Hostname"));
    fieldPanel.add(new JLabel("Port"));
    fieldPanel.add(descriptionField);
    fieldPanel.add(addressBox);
    fieldPanel.add(portField);
    fieldPanel.add(secureCheckBox);
    fieldPanel.add(new JPanel());

    JPanel p=new JPanel();
    p.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createEtchedBorder(),
      "Web Site Identification"));
    p.add(fieldPanel);

    generalPanel.add("north",p);

    // The map must hold a non-null "port", or toString throws NullPointerException while the panel
    // is being built.
    portField.setText(
      configurationInfo.get("port").toString()
    );
    // An editable combo box accepts an item that is not in its list, so the configured address is
    // shown as is.
    addressBox.setSelectedItem(configurationInfo.get("address"));
    descriptionField.setText(
      (String)configurationInfo.get("description")
    );
    // Comparing against Boolean.TRUE leaves the box unchecked when "secure" is missing, null or
    // not a Boolean.
    secureCheckBox.setSelected(Boolean.TRUE.equals(
      configurationInfo.get("secure")
    ));
    return generalPanel;
  }
  
  private JPanel createClusteringPanel() {
    _lc._cr(clusterIslandField);
    Container clusteringPanel=new JPanel();
    clusteringPanel.setLayout(
      new BoxLayout(clusteringPanel,BoxLayout.Y_AXIS)
    );

    clusteringPanel.add(new JLabel("Cluster island"));
    clusteringPanel.add(clusterIslandField);
    // The island is optional: a missing value gives an empty field, but a present value must be an
    // Integer or the cast fails.
    Integer clusterIsland=(Integer)configurationInfo.get("clusterIsland");
    clusterIslandField.setText(clusterIsland==null?"":clusterIsland.toString());
    
    JPanel p=new JPanel();
    p.add("north",clusteringPanel);
    return p;
  }

  public Map collectConfiguration() {
    Map m=new HashMap();
    // Integer.parseInt does not trim, so an empty port or " 80" throws NumberFormatException to
    // the caller.
    m.put("port",new Integer(Integer.parseInt(portField.getText())));
    // May be a String the user typed or the object originally taken from the configuration.
    m.put("address",addressBox.getSelectedItem());
    m.put("description",descriptionField.getText());
    m.put("secure",
      secureCheckBox.isSelected()?Boolean.TRUE:Boolean.FALSE
    );
    // An empty field leaves the key out of the map rather than storing null. A field holding only
    // spaces passes this test and then fails in parseInt.
    if (clusterIslandField.getText().length()>0) {
      m.put("clusterIsland",
        new Integer(Integer.parseInt(clusterIslandField.getText()))
      );
    }
  
    return m;
  }

  protected JTabbedPane getTabbedPane() {
    return pane;
  }
}
