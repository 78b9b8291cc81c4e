/*
 * Builds a Swing form for a session bean descriptor whose fields depend on the bean kind. Stateful
 * beans get a session timeout and a persistence file; the cache timeout appears for stateless
 * beans and, in read-only mode, for every bean. Each text field is committed to the descriptor in
 * focusLost, and the timeouts are re-rendered from the descriptor so invalid input reverts. Events
 * from other controls go to the superclass.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class SessionBeanPanel2 extends BeanPanel
    implements ItemListener
{
  private SessionDescriptor bean2;

  private JTextField cacheTimeoutField= new JTextField();
  private JTextField timeoutField= new JTextField();
  private JTextField persistenceFileField= new JTextField();

  public SessionBeanPanel2(SessionDescriptor bean, boolean readOnly)
  {
    super(bean, readOnly, true);

    UiUtil.fixFieldHeight(cacheTimeoutField);
    UiUtil.fixFieldHeight(timeoutField);
    UiUtil.fixFieldHeight(persistenceFileField);

    this.bean2=bean;

    // Type and transaction type are shown only when editable; transaction type 1 shows as Bean and
    // any other value as Container.
    if (!readOnly)
    {
      labelsPanel.add(new JLabel("Type:"));
      valuesPanel.add(new JLabel(bean.isStateful() ? "Stateful" : "Stateless"));

      labelsPanel.add(new JLabel("Transaction Type:"));
      valuesPanel.add(new JLabel(bean.getTransactionType()==1
                                    ? "Bean" : "Container"));
    }

    timeoutField.setToolTipText("Timeout in seconds, how long a session is to remain valid after the last user interaction");
    if (bean.isStateful())
    {
      timeoutField.addFocusListener(this);

      // Stored timeouts of 0 or less show as Never.
      timeoutField.setText((bean.getTimeout()<=0) ? "Never" : String.valueOf(bean.getTimeout()));

      persistenceFileField.addFocusListener(this);
      if (bean.getPersistenceFilename()!=null)
      {
        persistenceFileField.setText(bean.getPersistenceFilename());
      }

      add(new JLabel("Timeout"));
      add(timeoutField);

      add(new JLabel("Persistence File"));
      add(persistenceFileField);
      persistenceFileField.setToolTipText("<html>The file to store session data to between server restarts<br>(If not specified sessions are not persisted).<br>Relative paths are relative to the specified application persistence directory.</html>");
    }

    //
    // The cache timeout is shown for stateless beans, and always when read-only
    //

    if (!bean.isStateful() || readOnly)
    {
      // A focus listener is attached only when the field is shown, so a hidden field never
      // commits.
      cacheTimeoutField.addFocusListener(this);

      cacheTimeoutField.setText((bean.getCacheTimeout()<=0) ? "Never" : String.valueOf(bean.getCacheTimeout()));

      add(new JLabel("Cache Timeout"));
      add(cacheTimeoutField);

      cacheTimeoutField.setToolTipText("Cache timeout in seconds");
    }

    if (!readOnly)
    {
      add (copyByValueBox);
    }
  }


  /**
   * Adds nothing to the superclass handling.
   */
  public void itemStateChanged(ItemEvent event)
  {
    super.itemStateChanged(event);
  }

  public void focusLost(FocusEvent event)
  {
    Object source= event.getSource();

    if (source==timeoutField)
    {
      // Never in any letter case stores -1, and unparsable text is ignored. The re-render after
      // the try then shows the stored value, so typing 0 stores 0 and displays Never.
      if (timeoutField.getText().equalsIgnoreCase("never"))
      {
        bean2.setTimeout(-1);
      }
      else
      try
      {
        bean2.setTimeout(Integer.parseInt(timeoutField.getText()));
      }
      catch (NumberFormatException ignore)
      {
      }
      timeoutField.setText((bean2.getTimeout()<=0) ? "Never" : String.valueOf(bean2.getTimeout()));
    }
    else
    if (source==cacheTimeoutField)
    {
      if (cacheTimeoutField.getText().equalsIgnoreCase("never"))
      {
        bean2.setCacheTimeout(-1);
      }
      else
      try
      {
        bean2.setCacheTimeout(Integer.parseInt(cacheTimeoutField.getText()));
      }
      catch (NumberFormatException ignore)
      {
      }
      cacheTimeoutField.setText((bean2.getCacheTimeout()<=0) ? "Never" : String.valueOf(bean2.getCacheTimeout()));
    }
    else
    if (source==persistenceFileField)
    {
      // Blank or whitespace-only text stores null, which the tooltip describes as no persistence;
      // otherwise the trimmed text is stored.
      if (persistenceFileField.getText().trim().equals(""))
      {
        bean2.setPersistenceFilename(null);
      }
      else
      {
        bean2.setPersistenceFilename(persistenceFileField.getText().trim());
      }
    }
    else
    {
      super.focusLost(event);
    }
  }
}
