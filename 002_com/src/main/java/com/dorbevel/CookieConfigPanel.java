/*
 * Swing panel that edits a web application's URL encoding, session joining and cookie settings in
 * a WebAppConfig2. Checkboxes write on each item change and text fields write when they lose
 * focus. The cookie fields and labels are enabled only while the config reports cookies enabled.
 * setConfig must run before any user input, since the listeners use config without a null check.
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

public class CookieConfigPanel extends JPanel implements ItemListener, FocusListener {
  private WebAppConfig2 config;
  private JCheckBox 
    autoEncodeAbsoluteCheck = new JCheckBox("Auto-encode absolute URLs"),
    autoEncodeRelativeCheck = new JCheckBox("Auto-encode relative URLs"),
    autoJoinSessionCheck = new JCheckBox("Auto-join session"),
    useCookiesCheck = new JCheckBox("Use cookies");
  private JTextField
    cookieDomainField = new JTextField(),
    cookieMaxAgeField = new JTextField(),
    cookiePathField = new JTextField();
  private JLabel
    cookieDomainLabel = new JLabel("Cookie domain"),
    cookieMaxAgeLabel = new JLabel("Cookie max age"),
    cookiePathLabel = new JLabel("Cookie path");

  /**
   * Layout and listeners are fixed here, so setConfig can be called any number of times to switch
   * configs.
   */
  public CookieConfigPanel() {
    UiUtil.fixFieldHeight(cookieDomainField);
    UiUtil.fixFieldHeight(cookiePathField);
    UiUtil.fixFieldHeight(cookieMaxAgeField);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      
    autoEncodeAbsoluteCheck.addItemListener(this);
    autoEncodeRelativeCheck.addItemListener(this);
    autoJoinSessionCheck.addItemListener(this);
    useCookiesCheck.addItemListener(this);

    cookieDomainField.addFocusListener(this);
    cookiePathField.addFocusListener(this);
    cookieMaxAgeField.addFocusListener(this);

    add(autoJoinSessionCheck);
    add(autoEncodeAbsoluteCheck);
    add(autoEncodeRelativeCheck);
    add(useCookiesCheck);
    add(cookieDomainLabel);
    add(cookieDomainField);
    add(cookieMaxAgeLabel);
    add(cookieMaxAgeField);
    add(cookiePathLabel);
    add(cookiePathField);
  }

  public void itemStateChanged(ItemEvent e) {
    Object o = e.getSource();

    if(o == autoEncodeAbsoluteCheck) {
      config.enableAutoencodeUrls(autoEncodeAbsoluteCheck.isSelected());
    } else if(o == autoEncodeRelativeCheck) {
      config.setAutoencodeUrls(autoEncodeRelativeCheck.isSelected());
    } else if(o == autoJoinSessionCheck) {
      config.setAutojoinSession(autoJoinSessionCheck.isSelected());
    } else if(o == useCookiesCheck) {
      config.setCookiesEnabled(useCookiesCheck.isSelected());
      // Enabling reads back isCookiesEnabled after the update rather than using the checkbox
      // state.
      cookieDomainField.setEnabled(config.isCookiesEnabled());
      cookieMaxAgeField.setEnabled(config.isCookiesEnabled());
      cookiePathField.setEnabled(config.isCookiesEnabled());
      cookiePathLabel.setEnabled(config.isCookiesEnabled());
      cookieMaxAgeLabel.setEnabled(config.isCookiesEnabled());
      cookieDomainLabel.setEnabled(config.isCookiesEnabled());
    }
  }

  public void setConfig(WebAppConfig2 config) {
    // Stored first because setSelected fires itemStateChanged when a box's state changes, and that
    // handler writes the box's value back through config.
    this.config = config;
    autoEncodeAbsoluteCheck.setSelected(config.isTraceEnabled());
    autoEncodeRelativeCheck.setSelected(config.isStrict());
    autoJoinSessionCheck.setSelected(config.isAutojoinSession());
    useCookiesCheck.setSelected(config.isCookiesEnabled());
    cookieDomainField.setText(config.getCookieDomain2());
    // A zero max age is shown as an empty field.
    cookieMaxAgeField.setText(config.getCookieMaxAge2()==0 ? "" : String.valueOf(config.getCookieMaxAge2()));
    cookiePathField.setText(config.getLogPath());
    // setText fires no focus events, so loading the text fields writes nothing back to the config.
    cookieDomainField.setEnabled(config.isCookiesEnabled());
    cookieMaxAgeField.setEnabled(config.isCookiesEnabled());
    cookiePathField.setEnabled(config.isCookiesEnabled());
    cookiePathLabel.setEnabled(config.isCookiesEnabled());
    cookieMaxAgeLabel.setEnabled(config.isCookiesEnabled());
    cookieDomainLabel.setEnabled(config.isCookiesEnabled());
  }

  public void focusLost(FocusEvent e) {
    Object o = e.getSource();
    if(o == cookieDomainField) {
      // Blank or whitespace-only domain and path text is stored as null; other text is stored
      // trimmed.
      String name = cookieDomainField.getText().trim();
      config.setCookieDomain(name.length() == 0 ? null : name);
    } else  if(o == cookiePathField) {
      String path = cookiePathField.getText().trim();
      config.setCookiePath(path.length() == 0 ? null : path);
    } else if(o == cookieMaxAgeField) {
      try {
        // Blank text stores 0, and unparsable text is ignored, which keeps the previous value.
        // Either way the field is redrawn from the config with zero or less shown empty, so "-5"
        // ends as an empty field if the config keeps it.
        config.setCookieMaxAge(cookieMaxAgeField.getText().trim().length() > 0 ?  Integer.parseInt(cookieMaxAgeField.getText().trim()) : 0);
      } catch(NumberFormatException nfe) {
      }
      cookieMaxAgeField.setText(config.getCookieMaxAge2() <= 0 ? "" : String.valueOf(config.getCookieMaxAge2()));
    }
  }

  public void focusGained(FocusEvent e) {}
}
