/*
 * Adds session bean settings to the base bean panel and stores edits when a field loses focus.
 * When _ye is true the panel shows a timeout and a persistence file. The cache timeout is shown
 * when _ye is false or the panel is compact, so a compact panel with _ye true shows all three
 * fields. Outside compact mode it also lists the type labels and the inherited copy-by-value check
 * box.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel._lc;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class SessionBeanDeploymentPanel
  extends BeanDeploymentPanel
  implements ItemListener
{
  private SessionBeanDescriptor bean;
  private JLabel stateFieldLabel;
  private JLabel transactionTypeFieldLabel;
  private JTextField cacheTimeoutField = new JTextField();
  private JTextField timeoutField = new JTextField();
  private JTextField persistenceFileField = new JTextField();
  
  public SessionBeanDeploymentPanel(SessionBeanDescriptor bean,boolean compact)
  {
    super(bean,compact,true);
	_lc._cr(cacheTimeoutField);
	_lc._cr(timeoutField);
	_lc._cr(persistenceFileField);
    this.bean = bean;
    if(!compact)
    {
      leftTypePanel.add(new JLabel("Type:"));
      rightTypePanel.add(new JLabel(bean._ye() ? "Stateful" : "Stateless"));
      leftTypePanel.add(new JLabel("Transaction Type:"));
      rightTypePanel.add(new JLabel(bean._jp() == 1 ? "Bean" : "Container"));
    }
    timeoutField.setToolTipText("Timeout in seconds, how long a session is to remain valid after the last user interaction");
    if(bean._ye())
    {
      timeoutField.addFocusListener(this);
      // A timeout of zero or less shows as Never. This differs from the message-driven panel,
      // where a cache timeout of 0 shows as 0.
      timeoutField.setText(bean._yf() > 0 ? String.valueOf(bean._yf()) :
                           "Never");
      persistenceFileField.addFocusListener(this);
      if(bean._yg() != null)
        persistenceFileField.setText(bean._yg());
      add(new JLabel("Timeout"));
      add(timeoutField);
      add(new JLabel("Persistence File"));
      add(persistenceFileField);
      persistenceFileField.setToolTipText("<html>The file to store session data to between server restarts<br>(If not specified sessions are not persisted).<br>Relative paths are relative to the specified application persistence directory.</html>");
    }
    if(!bean._ye() || compact)
    {
      cacheTimeoutField.addFocusListener(this);
      cacheTimeoutField.setText(bean._yh() > 0 ? String.valueOf(bean._yh()) : "Never");
      add(new JLabel("Cache Timeout"));
      add(cacheTimeoutField);
      cacheTimeoutField.setToolTipText("Cache timeout in seconds");
    }
    if(!compact) add(copyByValueCheckBox);
  }
  
  /**
   * Forwards every item event to the base class unchanged.
   */
  public void itemStateChanged(ItemEvent e)
  {
    super.itemStateChanged(e);
  }
  
  public void focusLost(FocusEvent e)
  {
    Object source = e.getSource();
    if(source == timeoutField)
    {
      // Never, in any letter case, stores -1. Text that is not a number leaves the bean as it was,
      // and the text is then reset from the bean, so typing abc restores the old value and typing
      // 0 shows Never.
      if(timeoutField.getText().equalsIgnoreCase("never"))
        bean._yi(-1);
      else
      {
        try
        {
          bean._yi(Integer.parseInt(timeoutField.getText()));
        }
        catch(NumberFormatException x) {}
      }
      timeoutField.setText(bean._yf() > 0 ? String.valueOf(bean._yf()) :
                           "Never");
    } else
    if(source == cacheTimeoutField)
    {
      if(cacheTimeoutField.getText().equalsIgnoreCase("never"))
        bean._yj(-1);
      else
      {
        try
        {
          bean._yj(Integer.parseInt(cacheTimeoutField.getText()));
        }
        catch(NumberFormatException x) {}
      }
      cacheTimeoutField.setText(bean._yh() > 0 ? String.valueOf(bean._yh()) : "Never");
    } else
    if(source == persistenceFileField)
    {
      // Blank or whitespace-only input clears the file by storing null; otherwise the trimmed path
      // is stored. The text in the field is not rewritten.
      if(persistenceFileField.getText().trim().equals(""))
        bean._yk(null);
      else
        bean._yk(persistenceFileField.getText().trim());
    } else
    {
      // Focus events from any other component are handled by the base class.
      super.focusLost(e);
    }
  }
  
}
