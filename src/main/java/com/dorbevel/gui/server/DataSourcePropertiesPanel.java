/*
 * Shows six connection-pool settings held in a map, either as read-only labels or, when
 * configurable, as text fields whose edits are parsed and written straight back into that same
 * map. Each field's document listener routes to onDocumentChanged. It finds the field by its
 * document, parses the text with parseLimit and stores an Integer under the field's key, or colors
 * the field pink when the text does not parse. updateFields rewrites the fields from the map, and
 * the constructor calls it last so the fields start filled. getConfig hands back the live map,
 * including every edit that parsed.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class DataSourcePropertiesPanel extends JPanel implements DocumentListener
{
  private JTextField maxConnections;
  private JTextField minConnections;
  private JTextField retryInterval;
  private JTextField inactivityTimeout;
  private JTextField loginTimeout;
  private JTextField maxConnectionAttempts;
  /**
   * Held by reference: edits land in the map the caller passed in.
   */
  private Map config;
  private boolean configurable;
  private Color ERROR = Color.pink;
  /**
   * Default background of a fresh text field, captured in the constructor; it stays null when not
   * configurable, where no fields exist.
   */
  private Color VALID;

  public Map getConfig()
  {
    return this.config;
  }

  /**
   * A missing key reads as -1; a present value must be a Number or the cast fails.
   */
  private final int getIntProperty(String key)
  {
    Number number = (Number)this.config.get(key);
    return number == null?-1:number.intValue();
  }

  /**
   * The words never, unlimited and none, in any case and with surrounding spaces, all map to -1.
   * Other text goes to Integer.parseInt untrimmed, so 42 gives 42 while " 42" or an empty field
   * throws NumberFormatException.
   */
  private final int parseLimit(String text)
  {
    return text.trim().equalsIgnoreCase("never")?-1:(text.trim().equalsIgnoreCase("unlimited")?-1:(text.trim().equalsIgnoreCase("none")?-1:Integer.parseInt(text)));
  }

  public void insertUpdate(DocumentEvent event)
  {
    this.onDocumentChanged(event);
  }

  public void removeUpdate(DocumentEvent event)
  {
    this.onDocumentChanged(event);
  }

  public void changedUpdate(DocumentEvent event)
  {
    this.onDocumentChanged(event);
  }

  /**
   * Only the field whose document fired is handled. On a parse error the map keeps its previous
   * value for that key and only the background changes.
   */
  private final void onDocumentChanged(DocumentEvent event)
  {
    Document document = event.getDocument();
    int value;
    if(document == this.maxConnections.getDocument())
    {
      try
      {
        value = this.parseLimit(this.maxConnections.getText());
        this.config.put("maxConnections", new Integer(value));
        this.maxConnections.setBackground(this.VALID);
      }
      catch(NumberFormatException e)
      {
        this.maxConnections.setBackground(this.ERROR);
      }
    }
    else if(document == this.minConnections.getDocument())
    {
      try
      {
        value = this.parseLimit(this.minConnections.getText());
        this.config.put("minConnections", new Integer(value));
        this.minConnections.setBackground(this.VALID);
      }
      catch(NumberFormatException e)
      {
        this.minConnections.setBackground(this.ERROR);
      }
    }
    else if(document == this.retryInterval.getDocument())
    {
      try
      {
        value = this.parseLimit(this.retryInterval.getText());
        this.config.put("connectionRetryInterval", new Integer(value));
        this.retryInterval.setBackground(this.VALID);
      }
      catch(NumberFormatException e)
      {
        this.retryInterval.setBackground(this.ERROR);
      }
    }
    else if(document == this.inactivityTimeout.getDocument())
    {
      try
      {
        value = this.parseLimit(this.inactivityTimeout.getText());
        this.config.put("maxInactivityTimeout", new Integer(value));
        this.inactivityTimeout.setBackground(this.VALID);
      }
      catch(NumberFormatException e)
      {
        this.inactivityTimeout.setBackground(this.ERROR);
      }
    }
    else if(document == this.loginTimeout.getDocument())
    {
      try
      {
        value = this.parseLimit(this.loginTimeout.getText());
        this.config.put("loginTimeout", new Integer(value));
        this.loginTimeout.setBackground(this.VALID);
      }
      catch(NumberFormatException e)
      {
        this.loginTimeout.setBackground(this.ERROR);
      }
    }
    else if(document == this.maxConnectionAttempts.getDocument())
    {
      try
      {
        value = this.parseLimit(this.maxConnectionAttempts.getText());
        this.config.put("maxConnectionAttempts", new Integer(value));
        this.maxConnectionAttempts.setBackground(this.VALID);
      }
      catch(NumberFormatException e)
      {
        this.maxConnectionAttempts.setBackground(this.ERROR);
      }
    }

  }

  /**
   * Does nothing unless configurable. A missing key or a value of 0 or below shows as Unlimited
   * for max connections and Never for the two timeouts. Min connections, retry interval and
   * attempts show the number as is, so a missing key shows -1.
   */
  public void updateFields()
  {
    Object unused = null;
    if(this.configurable)
    {
      String maxText;
      if(this.getIntProperty("maxConnections") <= 0)
      {
        maxText = "Unlimited";
      }
      else
      {
        maxText = String.valueOf(this.getIntProperty("maxConnections"));
      }

      // setText fires this panel's own document listener, so the map is rewritten from the shown
      // text: a stored 0 shows as Unlimited and is stored back as -1. Swing replaces text by a
      // removal and then an insertion, so the empty text in between fails to parse and turns the
      // field pink until the insertion restores it.
      this.maxConnections.setText(maxText);
      String minText = String.valueOf(this.getIntProperty("minConnections"));
      this.minConnections.setText(minText);
      String retryText = String.valueOf(this.getIntProperty("connectionRetryInterval"));
      this.retryInterval.setText(retryText);
      String inactivityText;
      if(this.getIntProperty("maxInactivityTimeout") <= 0)
      {
        inactivityText = "Never";
      }
      else
      {
        inactivityText = String.valueOf(this.getIntProperty("maxInactivityTimeout"));
      }

      this.inactivityTimeout.setText(inactivityText);
      String loginText;
      if(this.getIntProperty("loginTimeout") <= 0)
      {
        loginText = "Never";
      }
      else
      {
        loginText = String.valueOf(this.getIntProperty("loginTimeout"));
      }

      this.loginTimeout.setText(loginText);
      String attemptsText = String.valueOf(this.getIntProperty("maxConnectionAttempts"));
      this.maxConnectionAttempts.setText(attemptsText);
    }

  }

  /**
   * Fields are created and listened to only when configurable. Otherwise each value is fixed into
   * a label built from the map here, and later map changes do not reach it.
   */
  public DataSourcePropertiesPanel(Map config, boolean configurable)
  {
    this.config = config;
    this.configurable = configurable;
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    if(configurable)
    {
      this.maxConnections = new JTextField();
      this.VALID = this.maxConnections.getBackground();
      this.minConnections = new JTextField();
      this.retryInterval = new JTextField();
      this.inactivityTimeout = new JTextField();
      this.loginTimeout = new JTextField();
      this.maxConnectionAttempts = new JTextField();
      ComponentUtils.limitHeight(this.maxConnections);
      ComponentUtils.limitHeight(this.minConnections);
      ComponentUtils.limitHeight(this.retryInterval);
      ComponentUtils.limitHeight(this.inactivityTimeout);
      ComponentUtils.limitHeight(this.loginTimeout);
      ComponentUtils.limitHeight(this.maxConnectionAttempts);
      this.maxConnections.getDocument().addDocumentListener(this);
      this.minConnections.getDocument().addDocumentListener(this);
      this.retryInterval.getDocument().addDocumentListener(this);
      this.inactivityTimeout.getDocument().addDocumentListener(this);
      this.loginTimeout.getDocument().addDocumentListener(this);
      this.maxConnectionAttempts.getDocument().addDocumentListener(this);
    }

    Box box = Box.createHorizontalBox();
    JPanel leftPanel = new JPanel();
    JPanel rightPanel = new JPanel();
    Object unused = null;
    // Two three-row grids of label and value pairs side by side: connection counts and retry
    // interval on the left, the timeouts and attempts on the right.
    leftPanel.setLayout(new GridLayout(3, 2));
    rightPanel.setLayout(new GridLayout(3, 2));
    String maxText;
    if(this.getIntProperty("maxConnections") <= 0)
    {
      maxText = "Unlimited";
    }
    else
    {
      maxText = String.valueOf(this.getIntProperty("maxConnections"));
    }

    JLabel label = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.maxConnections")).append(": ").toString());
    label.setToolTipText(ServiceConsole.strings.getString("datasource.maxConnectionsTip"));
    leftPanel.add(label);
    leftPanel.add(configurable?this.maxConnections:new JLabel(maxText));
    String minText = String.valueOf(this.getIntProperty("minConnections"));
    label = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.minConnections")).append(": ").toString());
    label.setToolTipText(ServiceConsole.strings.getString("datasource.minConnectionsTip"));
    leftPanel.add(label);
    leftPanel.add(configurable?this.minConnections:new JLabel(minText));
    String retryText = String.valueOf(this.getIntProperty("connectionRetryInterval"));
    label = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.connectionRetryInterval")).append(": ").toString());
    label.setToolTipText(ServiceConsole.strings.getString("datasource.connectionRetryIntervalTip"));
    leftPanel.add(label);
    leftPanel.add(configurable?this.retryInterval:new JLabel(retryText));
    String inactivityText;
    if(this.getIntProperty("maxInactivityTimeout") <= 0)
    {
      inactivityText = "Never";
    }
    else
    {
      inactivityText = String.valueOf(this.getIntProperty("maxInactivityTimeout"));
    }

    label = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.maxInactivityTimeout")).append(": ").toString());
    label.setToolTipText(ServiceConsole.strings.getString("datasource.maxInactivityTimeoutTip"));
    rightPanel.add(label);
    rightPanel.add(configurable?this.inactivityTimeout:new JLabel(inactivityText));
    String loginText;
    if(this.getIntProperty("loginTimeout") <= 0)
    {
      loginText = "Never";
    }
    else
    {
      loginText = String.valueOf(this.getIntProperty("loginTimeout"));
    }

    label = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.loginTimeout")).append(": ").toString());
    label.setToolTipText(ServiceConsole.strings.getString("datasource.loginTimeoutTip"));
    rightPanel.add(label);
    rightPanel.add(configurable?this.loginTimeout:new JLabel(loginText));
    String attemptsText = String.valueOf(this.getIntProperty("maxConnectionAttempts"));
    label = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.maxConnectionAttempts")).append(": ").toString());
    label.setToolTipText(ServiceConsole.strings.getString("datasource.maxConnectionAttemptsTip"));
    rightPanel.add(label);
    rightPanel.add(configurable?this.maxConnectionAttempts:new JLabel(attemptsText));
    box.add(leftPanel);
    box.add(Box.createHorizontalStrut(15));
    box.add(rightPanel);
    this.add(box);
    // Fills the text fields; in read-only mode this call does nothing, since the labels already
    // hold their text.
    this.updateFields();
  }
}
