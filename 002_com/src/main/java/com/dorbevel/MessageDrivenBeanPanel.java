/*
 * Builds a vertical panel (BoxLayout axis 1 is Y_AXIS) containing one label with the given name in
 * heading font; the name and administrator are kept in private fields.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.administration.MessageDrivenBeanAdministrator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessageDrivenBeanPanel extends JPanel
{
  private String name;
  private MessageDrivenBeanAdministrator administrator;

  public MessageDrivenBeanPanel(String s, MessageDrivenBeanAdministrator messagedrivenbeanadministrator)
  {
    name = s;
    administrator = messagedrivenbeanadministrator;
    setLayout(new BoxLayout(this, 1));
    JLabel jlabel = new JLabel(s);
    UiUtil.setHeadingFont(jlabel);
    add(jlabel);
  }
}
