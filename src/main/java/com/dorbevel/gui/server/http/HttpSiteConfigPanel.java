/*
 * Editor for one web site's settings, read from and returned as a Map keyed "port", "address",
 * "description", "secure" and "clusterIsland". The constructor fetches the map from the site's
 * administrator. initTabs then builds a General tab and a Clustering tab whose fields are filled
 * from that map. getConfigurationMap reads the fields back into a new map with the same keys and
 * types; nothing here sends that map to the server.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.ComponentUtils;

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
  private JTextField descriptionField = new JTextField(), portField = new JTextField();
  private JComboBox addressBox = new JComboBox();
  private JCheckBox secureCheckBox = new JCheckBox("Secure (SSL)");
  private JTextField clusterIslandField = new JTextField();

  Map configurationInfo;
  private HttpSiteInteractor interactor;

  protected void initTabs() throws RemoteException {
    // Both builders read configurationInfo, so it must be loaded before this runs.
    getTabbedPane().add("General", createGeneralPanel());
    getTabbedPane().add("Clustering", createClusteringPanel());
  }

  private final JPanel createGeneralPanel() {
    JPanel panel = new JPanel();

    JPanel p = new JPanel();
    addressBox.setEditable(true);
    p.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    // Eight components fill the 3x3 grid: labels on row one, fields on row two, and the checkbox
    // plus an empty filler panel on row three.
    p.setLayout(new GridLayout(3, 3, 2, 2));

    p.add(new JLabel("Description"));
    p.add(new JLabel("Address/Hostname"));
    p.add(new JLabel("Port"));

    p.add(descriptionField);
    p.add(addressBox);
    p.add(portField);
    p.add(secureCheckBox);
    p.add(new JPanel());

    JPanel p2 = new JPanel();
    p2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Web Site Identification"));
    p2.add(p);

    panel.add("north", p2);

    // Set the defaults;
    portField.setText(configurationInfo.get("port").toString());
    addressBox.setSelectedItem(configurationInfo.get("address"));
    descriptionField.setText((String) configurationInfo.get("description"));
    secureCheckBox.setSelected(Boolean.TRUE.equals(configurationInfo.get("secure")));

    return panel;
  }

  private final JPanel createClusteringPanel() {
    ComponentUtils.limitHeight(clusterIslandField);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel("Cluster island"));
    panel.add(clusterIslandField);
    // A missing clusterIsland shows as an empty field, matching getConfigurationMap, which leaves
    // the key out when the field is empty.
    Integer clusterIsland = ((Integer) configurationInfo.get("clusterIsland"));
    clusterIslandField.setText(clusterIsland == null ? "" : clusterIsland.toString());

    JPanel panel2 = new JPanel();
    panel2.add("north", panel);
    return panel2;
  }

  public Map getConfigurationMap() {
    Map result = new HashMap();
    // Example: "8080" becomes Integer 8080, while non-numeric or empty text throws
    // NumberFormatException to the caller; the address is whatever the editable box holds, typed
    // or picked.
    result.put("port", new Integer(Integer.parseInt(portField.getText())));
    result.put("address", addressBox.getSelectedItem());
    result.put("description", descriptionField.getText());
    result.put("secure", secureCheckBox.isSelected() ? Boolean.TRUE : Boolean.FALSE);
    if (clusterIslandField.getText().length() > 0) {
      result.put("clusterIsland", new Integer(Integer.parseInt(clusterIslandField.getText())));
    }
    return result;
  }

  protected JTabbedPane getTabbedPane() {
    return pane;
  }

  public HttpSiteConfigPanel(HttpSiteInteractor interactor) throws RemoteException {
    this.interactor = interactor;

    configurationInfo = this.interactor.getAdministrator().getConfigurationInfo();
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    // pane is assigned before initTabs because initTabs adds tabs through getTabbedPane, which
    // returns this field.
    pane = new JTabbedPane();
    initTabs();
    add(pane);

    descriptionField.setToolTipText("A short description of the web-site");
    portField.setToolTipText("Socket port to bind to");
    addressBox.setToolTipText("IP-address to listen for incoming connections at, '[ALL]' implies all to the server available IP-addresses");
    secureCheckBox.setToolTipText("Whether this web-site is to use SSL or not");
    clusterIslandField.setToolTipText("Cluster island ID if this web-site is part of a load-balanced cluster");
  }
}
