/*
 * Panel for session tracking settings: three behaviour checkboxes, a "use cookies" checkbox, and
 * fields for cookie domain, max age and path. It is built empty, and loadArchive must be called
 * before any user event, because the listeners write into the archive field, which stays null
 * until then. Initial values come from the descriptor's getters, and item changes and focus losses
 * write back through its setters. The cookie fields and their labels are enabled from
 * archive.isCachable(), both on load and after the use-cookies box changes.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SessionTrackingConfigurationPanel
    extends JPanel
    implements
    ItemListener,
    FocusListener
{

  private HttpApplicationDescriptor archive;

  /**
   *  Shows the session tracking settings of the given archive.
   *
   * @param  archive  the application descriptor to edit
   */
  public void loadArchive(HttpApplicationDescriptor archive)
  {
    // Stored first, so listener calls triggered by the setSelected calls below already reach the
    // new archive.
    this.archive = archive;

    // Listeners are attached in the constructor, so each setSelected that changes a box's state
    // fires itemStateChanged and calls that box's setter. For example, if isAccessLogEnabled() is
    // true and the box was unchecked, setAutoEncodeAbsoluteSessionURLs(true) runs. The box states
    // come from isAccessLogEnabled, isSessionPersistent, isAutoReload and isCachable, and the
    // domain and path fields from getWebDir and getEncoding.
    autoEncodeAbsoluteURLsBox.setSelected(archive.isAccessLogEnabled());
    autoEncodeURLsBox.setSelected(archive.isSessionPersistent());
    autoJoinSessionBox.setSelected(archive.isAutoReload());
    useCookiesBox.setSelected(archive.isCachable());
    cookieDomainField.setText(archive.getWebDir());
    // A max age of 0 is shown as an empty field.
    cookieMaxAgeField.setText( (archive.getSessionCookieMaxAge() == 0) ? "" :
                              String.valueOf(archive.getSessionCookieMaxAge()));
    cookiePathField.setText(archive.getEncoding());
    cookieDomainField.setEnabled(archive.isCachable());
    cookieMaxAgeField.setEnabled(archive.isCachable());
    cookiePathField.setEnabled(archive.isCachable());
    pathLabel.setEnabled(archive.isCachable());
    maxAgeLabel.setEnabled(archive.isCachable());
    domainLabel.setEnabled(archive.isCachable());
  }

  public void itemStateChanged(ItemEvent p1)
  {
    Object o = p1.getSource();

    if (o == autoEncodeAbsoluteURLsBox)
    {
      archive.setAutoEncodeAbsoluteSessionURLs(autoEncodeAbsoluteURLsBox.
                                               isSelected());
    } else if (o == autoEncodeURLsBox)
    {
      archive.setAutoEncodeSessionURLs(autoEncodeURLsBox.isSelected());
    } else if (o == autoJoinSessionBox)
    {
      archive.setAutoJoinSession(autoJoinSessionBox.isSelected());
    } else if (o == useCookiesBox)
    {
      // After the setter runs, the enabled state of the cookie fields is re-read from isCachable()
      // rather than from the checkbox.
      archive.setSendSessionCookie(useCookiesBox.isSelected());
      cookieDomainField.setEnabled(archive.isCachable());
      cookieMaxAgeField.setEnabled(archive.isCachable());
      cookiePathField.setEnabled(archive.isCachable());
      pathLabel.setEnabled(archive.isCachable());
      maxAgeLabel.setEnabled(archive.isCachable());
      domainLabel.setEnabled(archive.isCachable());
    }
  }

  public void focusGained(FocusEvent p1)
  {
  }

  public void focusLost(FocusEvent p1)
  {

    Object p = p1.getSource();

    if (p == cookieDomainField)
    {
      String s = cookieDomainField.getText().trim();

      // Trimmed blank text is stored as null, not as an empty string.
      archive.setSessionCookieDomain(s.length() == 0 ? null : s);
    } else if (p == cookiePathField)
    {
      String s = cookiePathField.getText().trim();

      archive.setSessionCookiePath(s.length() == 0 ? null : s);
    } else if (p == cookieMaxAgeField)
    {
      // An empty field stores 0. Non-numeric text is ignored and keeps the previous value. The
      // field is then rewritten, and any value of 0 or below shows as empty. For example, "-5" is
      // stored as -5 but displayed as "", and "abc" brings back the prior value.
      try
      {
        archive.setSessionCookieMaxAge( (cookieMaxAgeField.getText().trim().
                                          length() > 0)
                                       ?
                                       Integer.parseInt(cookieMaxAgeField.
            getText().trim())
                                       : 0);
      } catch (NumberFormatException e)
      {
      }
      cookieMaxAgeField.setText( (archive.getSessionCookieMaxAge() <= 0)
                                ? "" : String.valueOf(archive.
                                                      getSessionCookieMaxAge()));
    }
  }

  private final void initComponents()
  {

    autoEncodeAbsoluteURLsBox = new JCheckBox("Auto-encode absolute URLs");
    autoEncodeURLsBox = new JCheckBox("Auto-encode relative URLs");
    autoJoinSessionBox = new JCheckBox("Auto-join session");
    useCookiesBox = new JCheckBox("Use cookies");
    cookieDomainField = new JTextField();
    cookieMaxAgeField = new JTextField();
    cookiePathField = new JTextField();
    domainLabel = new JLabel("Cookie domain");
    maxAgeLabel = new JLabel("Cookie max age");
    pathLabel = new JLabel("Cookie path");
  }

  private JCheckBox autoEncodeAbsoluteURLsBox;
  private JCheckBox autoEncodeURLsBox;
  private JCheckBox autoJoinSessionBox;
  private JCheckBox useCookiesBox;
  private JTextField cookieDomainField;
  private JTextField cookieMaxAgeField;
  private JTextField cookiePathField;
  private JLabel domainLabel;
  private JLabel maxAgeLabel;
  private JLabel pathLabel;

  public SessionTrackingConfigurationPanel()
  {
    initComponents();

    ComponentUtils.limitHeight(cookieDomainField);
    ComponentUtils.limitHeight(cookiePathField);
    ComponentUtils.limitHeight(cookieMaxAgeField);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // Listeners are attached before any archive is loaded, which is why loadArchive must come
    // before any user interaction.
    autoEncodeAbsoluteURLsBox.addItemListener(this);
    autoEncodeURLsBox.addItemListener(this);
    autoJoinSessionBox.addItemListener(this);
    useCookiesBox.addItemListener(this);
    cookieDomainField.addFocusListener(this);
    cookiePathField.addFocusListener(this);
    cookieMaxAgeField.addFocusListener(this);

    add(autoJoinSessionBox);
    add(autoEncodeAbsoluteURLsBox);
    add(autoEncodeURLsBox);

    add(useCookiesBox);
    add(domainLabel);
    add(cookieDomainField);
    add(maxAgeLabel);
    add(cookieMaxAgeField);
    add(pathLabel);
    add(cookiePathField);
  }
}
