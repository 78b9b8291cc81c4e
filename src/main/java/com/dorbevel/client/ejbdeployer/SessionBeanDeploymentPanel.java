/*
 * Swing panel for a session bean that adds timeout, persistence-file and cache-timeout fields to
 * the shared bean panel. The constructor adds type labels when the panel is editable, and whether
 * the bean is stateful decides which fields it shows. Each field it shows is seeded from the
 * descriptor and reports focus events to this panel. On focus loss the text is parsed into the
 * descriptor and the timeout fields are redrawn from it; events from other sources go to the
 * superclass.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.ComponentUtils;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Handles deployment of Stateful and Stateless beans
 */
public class SessionBeanDeploymentPanel extends BeanDeploymentPanel
    implements ItemListener
{

  /**
   * The bean descriptor which this panel represents and on which is operating
   */
  private SessionBeanDescriptor bean;

  private JLabel stateFieldLabel;
  private JLabel transactionTypeFieldLabel;

  /**
   * Cache timeout in seconds
   */
  private JTextField cacheTimeoutField;

  /**
   * Timeout in seconds, representing the timeout for each individual session
   */
  private JTextField timeoutField;

  /**
   * Persistence file path
   */
  private JTextField persistenceFileField;

  public void itemStateChanged(ItemEvent event)
  {
    super.itemStateChanged(event);
  }

  /**
   * Both timeouts accept "never" in any letter case and store -1. Other text is trimmed and
   * parsed, and is ignored if it is not a number. The redraw shows any value of 0 or less as
   * "Never", so entering 0 stores 0 but displays "Never".
   */
  public void focusLost(FocusEvent event)
  {
    Object source = event.getSource();
    if (source == timeoutField)
    {
      if (timeoutField.getText().equalsIgnoreCase("never"))
        bean.setTimeout(-1);
      else
      {
        try
        {
          bean.setTimeout(Integer.parseInt(timeoutField.getText().trim()));
        }
        catch (NumberFormatException notANumber)
        {
        }
      }
      timeoutField.setText(bean.getTimeout() <= 0 ? "Never" : String
          .valueOf(bean.getTimeout()));
    }
    else if (source == cacheTimeoutField)
    {
      if (cacheTimeoutField.getText().equalsIgnoreCase("never"))
        bean.setCacheTimeout(-1);
      else
      {
        try
        {
          bean.setCacheTimeout(Integer.parseInt(cacheTimeoutField.getText().trim()));
        }
        catch (NumberFormatException notANumber)
        {
        }
      }
      cacheTimeoutField.setText(bean.getCacheTimeout() <= 0 ? "Never" : String
          .valueOf(bean.getCacheTimeout()));
    }
    else if (source == persistenceFileField)
    {
      // Blank or whitespace-only text clears the file to null; otherwise the trimmed path is
      // stored. Unlike the timeout fields, this field's text is not rewritten afterwards.
      if (persistenceFileField.getText().trim().equals(""))
        bean.setPersistenceFilename(null);
      else
        bean.setPersistenceFilename(persistenceFileField.getText().trim());
    }
    else
    {
      super.focusLost(event);
    }
  }

  private void initComponents()
  {
    this.cacheTimeoutField = new JTextField();
    this.timeoutField = new JTextField();
    this.persistenceFileField = new JTextField();
  }

  /**
   * Creates the panel for the given session bean
   */
  public SessionBeanDeploymentPanel(SessionBeanDescriptor bd,
      boolean readOnlyPanel)
  {
    super(bd, readOnlyPanel, true);
    initComponents();
    ComponentUtils.limitHeight(cacheTimeoutField);
    ComponentUtils.limitHeight(timeoutField);
    ComponentUtils.limitHeight(persistenceFileField);
    bean = bd;

    // Type and transaction rows go into the superclass's leftTypePanel and rightTypePanel, with
    // the label on the left and the value on the right.
    if (!readOnlyPanel)
    {
      leftTypePanel.add(new JLabel("Type:"));
      rightTypePanel.add(new JLabel(bd.isStateful() ? "Stateful" : "Stateless"));
      leftTypePanel.add(new JLabel("Transaction Type:"));
      // 1: bean managed transactions
      rightTypePanel
          .add(new JLabel(bd.getTransactionType() == 1 ? "Bean"
          : "Container"));
    }

    timeoutField
        .setToolTipText("Timeout in seconds, how long a session is to remain valid after the last user interaction");

    // Timeout and persistence file are shown only for stateful beans.
    if (bean.isStateful())
    {
      timeoutField.addFocusListener(this);
      timeoutField.setText(bean.getTimeout() <= 0 ? "Never" : String
          .valueOf(bean.getTimeout()));

      persistenceFileField.addFocusListener(this);
      if (bean.getPersistenceFilename() != null)
      {
        persistenceFileField.setText(bean.getPersistenceFilename());
      }

      add(new JLabel("Timeout"));
      add(timeoutField);

      add(new JLabel("Persistence File"));
      add(persistenceFileField);

      persistenceFileField
          .setToolTipText("<html>The file to store session data to between server restarts<br>(If not specified sessions are not persisted)."
          + "<br>Relative paths are relative to the specified application persistence directory.</html>");
    }

    // Cache timeout is shown for stateless beans, and for stateful ones only on read-only panels.
    if (!bean.isStateful() || readOnlyPanel)
    {
      cacheTimeoutField.addFocusListener(this);
      cacheTimeoutField.setText(bean.getCacheTimeout() <= 0 ? "Never" : String
          .valueOf(bean.getCacheTimeout()));
      add(new JLabel("Cache Timeout"));
      add(cacheTimeoutField);

      cacheTimeoutField.setToolTipText("Cache timeout in seconds");
    }

    // copyByValueCheckBox belongs to the superclass and is added only when the panel is editable.
    if (!readOnlyPanel)
    {
      add(copyByValueCheckBox);
    }
  }
}
