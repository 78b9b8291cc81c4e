/*
 * Vertical Swing panel that shows a message-driven bean's name as one heading label styled by
 * ComponentUtils.makeHeadingFont, and keeps the bean's administrator next to the name.
 */
package com.dorbevel.gui.server.ejb;

import com.dorbevel.ComponentUtils;
import com.dorbevel.server.ejb.administration.MessageDrivenBeanAdministrator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessageDrivenBeanPanel
  extends JPanel
{
  private String name;
  private MessageDrivenBeanAdministrator administrator;

  public MessageDrivenBeanPanel( String name, MessageDrivenBeanAdministrator administrator )
  {
    this.name = name;
    this.administrator = administrator;

    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
    JLabel heading = new JLabel( name );
    ComponentUtils.makeHeadingFont( heading );

    add( heading );
  }
}
