/*
 * Swing panel that edits a web application's cluster settings: an enable checkbox plus address,
 * port and ID fields backed by a WebAppConfig2. Controls are laid out and wired only on the first
 * addNotify, so config must be set before the panel is shown. After each edit the field is redrawn
 * from the config, so rejected or normalized input shows the stored value instead.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ClusterConfigPanel extends JPanel implements FocusListener, ItemListener {
  private WebAppConfig2 config;
  private JCheckBox clusterCheck = new JCheckBox("Cluster");
  private JTextField
    addressField = new JTextField(),
    portField = new JTextField(),
    idField = new JTextField();
  private JLabel
    addressLabel = new JLabel("Address"),
    portLabel = new JLabel("Port"),
    idLabel = new JLabel("ID");

  /**
   * Set once addNotify has built the panel; until then setConfig only stores the config.
   */
  private boolean initialized;

  /**
   * An InstantiationException from getBindAddress leaves the address field empty; the port and ID
   * fields and the enabling below are still set.
   */
  protected void refreshFields() 
  {
    clusterCheck.setSelected(config.isEnabled());
    portField.setText(String.valueOf(config.getMappedPort(0)));
    // The ID field shows getStartupTime and is left empty when that value is zero or less.
    idField.setText(config.getStartupTime() <= 0 ? "" : String.valueOf(config.getStartupTime()));
    try {
      addressField.setText(config.getBindAddress().getHostName());
    } catch(InstantiationException ie) {
      addressField.setText("");
    }
    addressField.setEnabled(config.isEnabled());
    portField.setEnabled(config.isEnabled());
    idField.setEnabled(config.isEnabled());
    addressLabel.setEnabled(config.isEnabled());
    portLabel.setEnabled(config.isEnabled());
    idLabel.setEnabled(config.isEnabled());
  }

  public void itemStateChanged(ItemEvent e) {
    if(e.getSource() == clusterCheck) {
      // Enabling follows the config's isEnabled after the update rather than the checkbox itself.
      config.setClusterEnabled(clusterCheck.isSelected());
      addressField.setEnabled(config.isEnabled());
      portField.setEnabled(config.isEnabled());
      idField.setEnabled(config.isEnabled());
      addressLabel.setEnabled(config.isEnabled());
      portLabel.setEnabled(config.isEnabled());
      idLabel.setEnabled(config.isEnabled());
    }
  }

  public void addNotify() 
  {
    super.addNotify();

    // addNotify can run again when the panel is re-added to a container; the flag keeps the
    // children and listeners from being added twice.
    if(!initialized) {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      refreshFields();

      UiUtil.fixFieldHeight(addressField);
      UiUtil.fixFieldHeight(portField);
      UiUtil.fixFieldHeight(idField);

      clusterCheck.addItemListener(this);
      addressField.addFocusListener(this);
      portField.addFocusListener(this);
      idField.addFocusListener(this);

      add(clusterCheck);
      add(addressLabel);
      add(addressField);
      add(portLabel);
      add(portField);
      add(idLabel);
      add(idField);
      
      initialized = true;
    }
  }

  public void setConfig(WebAppConfig2 config) {
    this.config = config;
      
    if(initialized) refreshFields();
  }

  public void focusLost(FocusEvent e) {
    Object o = e.getSource();
    if(o == addressField) {
      // Blank address text is stored as null. The field then shows the host name of the resulting
      // bind address, or stays empty if that lookup throws.
      config.setClusterHost(addressField.getText().trim().length()>0 ? addressField.getText().trim() : null);
      try {
        addressField.setText(config.getBindAddress().getHostName());
      } catch(InstantiationException ie) {
        addressField.setText("");
      }
    } else if(o == portField) {
      try {
        // Unparsable text such as "abc" is ignored, and the field below reverts to
        // getMappedPort(0).
        config.setClusterPort(Integer.parseInt(portField.getText().trim()));
      } catch(NumberFormatException nfe) {
      }
      portField.setText(String.valueOf(config.getMappedPort(0)));
    } else if(o == idField) {
      try { 
        // Blank text stores ID 0, which is then shown as an empty field.
        if(idField.getText().trim().length() == 0)
          config.setClusterId(0L);
        else
          config.setClusterId(Long.parseLong(idField.getText().trim()));
      } catch(NumberFormatException nfe) {
      }
      idField.setText(config.getStartupTime() <= 0 ? "" : String.valueOf(config.getStartupTime()));
    }
  }

  public void focusGained(FocusEvent e) {}
}
