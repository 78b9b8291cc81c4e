/*
 * Builds a Swing editor for one web site's settings, reading the site's configuration map through
 * the interactor and turning the edited fields back into a new map. The constructor fetches the
 * map first, then buildTabs fills the General and Clustering tabs from it, so the map must be in
 * place before any tab is built. getConfiguration reads only the widgets, never the stored map.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpSiteInteractor;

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

/**
 * The panel that contains the configuration of web-sites. First there
 * is some generic configuration settings, such as description, address
 * and port, and later on there are some additional panels added.
 *
 */
public class SiteConfigPanel extends JPanel {
  private JTabbedPane tabs;

  private JTextField    descriptionField = new JTextField();
  private JTextField    portField        = new JTextField();
  private JComboBox     addressBox;
  private JCheckBox     secureBox;
  private JTextField    clusterIslandField;

  /**
   * Snapshot of the site settings, read once in the constructor; the tab builders take 'port',
   * 'address', 'description', 'secure' and 'clusterIsland' from it.
   */
  Map configuration;

  private HttpSiteInteractor interactor;

  public SiteConfigPanel(HttpSiteInteractor interactor)
    throws RemoteException
  {
    addressBox = new JComboBox();
    secureBox  = new JCheckBox("Secure (SSL)");
    clusterIslandField = new JTextField();

    this.interactor = interactor;
    // Fetched before buildTabs because both tab builders read their starting values from this map;
    // this remote call is where RemoteException can arise.
    this.configuration =
      this.interactor.getSite().getConfigurationInfo();

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    tabs = new JTabbedPane();

    buildTabs();

    add(tabs);

    descriptionField.setToolTipText("A short description of the web-site");
    portField.setToolTipText("Socket port to bind to");
    addressBox.setToolTipText("IP-address to listen for incoming connections at, '[ALL]' implies all to the server available IP-addresses");
    secureBox.setToolTipText("Whether this web-site is to use SSL or not");
    clusterIslandField.setToolTipText("Cluster island ID if this web-site is part of a load-balanced cluster");
  }

  protected JTabbedPane getTabs() {
    return tabs;
  }

  public Map getConfiguration() {
    Map info = new HashMap();

    // Integer.parseInt throws NumberFormatException when the port field is empty or not a number
    // such as '80a'; '8080' becomes the Integer 8080.
    info.put("port",          new Integer(Integer.parseInt(portField.getText())));
    info.put("address",       addressBox.getSelectedItem());
    info.put("description",   descriptionField.getText());
    info.put("secure",        secureBox.isSelected() ? Boolean.TRUE : Boolean.FALSE);

    // An empty island field leaves 'clusterIsland' out of the map, matching how buildClusteringTab
    // shows a missing entry as empty text.
    if (clusterIslandField.getText().length() > 0) {
      info.put("clusterIsland", new Integer(Integer.parseInt(clusterIslandField.getText())));
    }

    return info;
  }

  protected void buildTabs()
    throws RemoteException {
    getTabs().add("General",    buildGeneralTab());
    getTabs().add("Clustering", buildClusteringTab());
  }

  private JPanel buildGeneralTab() {
    JPanel via   = new JPanel();
    JPanel mid   = new JPanel();

    addressBox.setEditable(true);

    mid.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    // Three rows of three cells: the labels, then the matching inputs, then the SSL box and a
    // blank filler panel, which leaves the ninth cell empty.
    mid.setLayout(new GridLayout(3, 3, 2, 2));

    mid.add(new JLabel("Description"));
    mid.add(new JLabel("Address/Hostname"));
    mid.add(new JLabel("Port"));
    mid.add(descriptionField);
    mid.add(addressBox);
    mid.add(portField);
    mid.add(secureBox);
    mid.add(new JPanel());

    JPanel siteIdentity = new JPanel();

    siteIdentity.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
        "Web Site Identification"));
    siteIdentity.add(mid);

    via.add("north", siteIdentity);

    // Requires a 'port' entry because toString is called on it directly; the description must be a
    // String, and Boolean.TRUE.equals leaves the box unchecked when 'secure' is missing.
    portField.setText(      configuration.get("port").toString());
    addressBox.setSelectedItem(configuration.get("address"));
    descriptionField.setText      ((String)configuration.get("description"));
    secureBox.setSelected(Boolean.TRUE.equals(configuration.get("secure")));

    return via;
  }

  private JPanel buildClusteringTab() {
      JPanel root = new JPanel();

      UiUtil.fixFieldHeight(clusterIslandField);

      Container panel = new JPanel();

      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      panel.add(new JLabel("Cluster island"));
      panel.add(clusterIslandField);

      // A missing entry shows as an empty field, which getConfiguration then leaves out of its
      // map.
      Integer island = (Integer)configuration.get("clusterIsland");

      clusterIslandField.setText(island == null ? "" : island.toString());

      root.add("north", panel);

      return root;
  }
}
