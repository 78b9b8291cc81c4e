/*
 * Shows one bean descriptor's deployment settings in a vertical Swing form and writes edits
 * straight back into that descriptor. The constructor builds every component, fills it from the
 * descriptor, and uses the compact and embedded flags to choose which rows appear. Afterwards,
 * losing focus on a text field parses and stores that field, toggling the copy-by-value box stores
 * the flag, and bound-property events refresh the name labels. Subclasses reuse the protected
 * components and type panels, and pass sources they do not handle up to these handlers.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.ComponentUtils;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class BeanDeploymentPanel extends JPanel
  implements FocusListener, PropertyChangeListener, ItemListener
{
  /**
   * Descriptor being edited; every handler reads from and writes to it, and it is assigned in the
   * constructor before any listener is attached.
   */
  protected BeanDescriptor bean;

  protected JLabel remoteLabel;

  protected JLabel homeLabel;

  protected JLabel ejbNameLabel;

  protected JLabel nameFieldLabel;

  protected JLabel ejbNameFieldLabel;

  protected JTextArea descriptionArea;

  protected JLabel remoteFieldLabel;

  protected JLabel homeFieldLabel;

  protected JLabel beanFieldLabel;

  /**
   * Left column of the type summary holding row captions; rightTypePanel holds the matching
   * values, so rows pair up by the order in which both are filled.
   */
  protected JPanel leftTypePanel;

  protected JPanel rightTypePanel;

  protected JPanel basicInfoPanel;

  protected JCheckBox copyByValueCheckBox;

  protected JTextField locationTextField;

  protected JTextField maxTXRetriesField;

  protected JTextField txRetryWaitField;

  protected JTextField callTimeoutField;

  /**
   * Invoked when a component gains the keyboard focus.
   */
  public void focusGained(FocusEvent event)
  {
  }

  /**
   * Invoked when a component loses the keyboard focus.
   */
  public void focusLost(FocusEvent event)
  {
    // Dispatches on which field lost focus; sources not matched here are ignored, so subclasses
    // can route their own fields first and pass everything else to this method.
    Object source = event.getSource();

    // The cast assumes the descriptor is an ExposableBeanDescriptor; the location text is stored
    // as typed, without trimming.
    if (source == locationTextField)
    {
      ((ExposableBeanDescriptor) bean).setLocation(locationTextField.getText());
    }
    else
    if (source == callTimeoutField)
    {
      // "Forever" in any letter case, ignoring surrounding blanks, stores 0, and 0 or less is what
      // the field later shows as "Forever".
      if (callTimeoutField.getText().trim().equalsIgnoreCase("Forever"))
      {
        bean.setCallTimeout(0);
      }
      else
      {
        try
        {
          long newTimeout = Long.parseLong(callTimeoutField.getText().trim());
          if (newTimeout < 0)
          {
            newTimeout = 0;
          }
          bean.setCallTimeout(newTimeout);
        }
        catch (NumberFormatException e)
        {
          // Text that is not a number leaves the field to revert to the stored value.
          callTimeoutField.setText((bean.getCallTimeout() <= 0) ? "Forever" : String.valueOf(bean.getCallTimeout()));
        }
      }
    }
    else
    if (source == maxTXRetriesField)
    {

      // "None" stores 0, a number is clamped at 0, and unparsable text leaves the descriptor
      // unchanged.
      if (maxTXRetriesField.getText().trim().equalsIgnoreCase("None"))
      {
        bean.setMaxTXRetries(0);
      }
      else
      {
        try
        {
          int retries = Integer.parseInt(maxTXRetriesField.getText().trim());
          if (retries < 0)
          {
            retries = 0;
          }
          bean.setMaxTXRetries(retries);
        }
        catch (NumberFormatException e)
        {
        }
      }
      // Always rewrites the field from the descriptor, so "-3" becomes "None", "abc" reverts to
      // the stored value and "7" stays "7".
      maxTXRetriesField.setText((bean.getMaxTXRetries() <= 0) ? "None" : String.valueOf(bean.getMaxTXRetries()));
    }
    else
    if (source == txRetryWaitField)
    {
      if (txRetryWaitField.getText().trim().equalsIgnoreCase("None"))
      {
        bean.setTxRetryWait(0);
      }
      else
      {
        try
        {
          // Parsed as an int and then widened, so a value past the int range such as 3000000000
          // throws, is ignored and reverts on the refresh below.
          long waitTime = (long) Integer.parseInt(txRetryWaitField.getText().trim());
          if (waitTime < 0)
          {
            waitTime = 0;
          }
          bean.setTxRetryWait(waitTime);
        }
        catch (NumberFormatException e)
        {
        }
      }
      txRetryWaitField.setText((bean.getTxRetryWait() <= 0) ? "None" : String.valueOf(bean.getTxRetryWait()));
    }
  }

  /**
   * This method gets called when a bound property of a given bean is changed.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    String propertyName = event.getPropertyName();
    // Only the two name properties are handled; "displayName" shows the deployment name in the
    // heading label.
    if (propertyName.equals("displayName"))
    {
      nameFieldLabel.setText(bean.getDeploymentName());
    }
    else
    if (propertyName.equals("name"))
    {
      ejbNameFieldLabel.setText(bean.getName());
    }
  }

  /**
   * Invoked when an item has been selected or deselected.
   */
  public void itemStateChanged(ItemEvent event)
  {
    // The listener is attached after the initial selection is set, so building the panel does not
    // echo the value back into the descriptor.
    if (event.getSource() == copyByValueCheckBox)
      bean.setCopyByValue(copyByValueCheckBox.isSelected());
  }

  private final void initComponents()
  {
    remoteLabel = new JLabel("Remote");
    homeLabel = new JLabel("Home");
    ejbNameLabel = new JLabel("EJB Name");
    nameFieldLabel = new JLabel();
    ejbNameFieldLabel = new JLabel();
    descriptionArea = new JTextArea(50, 100);
    remoteFieldLabel = new JLabel();
    homeFieldLabel = new JLabel();
    beanFieldLabel = new JLabel();
    leftTypePanel = new JPanel();
    rightTypePanel = new JPanel();
    basicInfoPanel = new JPanel();

    copyByValueCheckBox = new JCheckBox("Copy by value");

    locationTextField = new JTextField();

    maxTXRetriesField = new JTextField();
    txRetryWaitField = new JTextField();
    callTimeoutField = new JTextField();
  }

  public BeanDeploymentPanel(BeanDescriptor bean, boolean compact, boolean embedded)
  {
    // Components must exist before they are configured; a subclass creates its own components only
    // after this constructor returns, so those are still null here.
    initComponents();

    ComponentUtils.limitHeight(maxTXRetriesField);
    ComponentUtils.limitHeight(txRetryWaitField);
    ComponentUtils.limitHeight(callTimeoutField);

    this.bean = bean;
    BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
    setLayout(layout);

    copyByValueCheckBox.setSelected(bean.isCopyByValue());

    JPanel infoPanel = new JPanel();

    locationTextField.addFocusListener(this);
    maxTXRetriesField.addFocusListener(this);
    txRetryWaitField.addFocusListener(this);
    callTimeoutField.addFocusListener(this);

    layout = new BoxLayout(basicInfoPanel, BoxLayout.Y_AXIS);
    basicInfoPanel.setLayout(layout);

    layout = new BoxLayout(leftTypePanel, BoxLayout.Y_AXIS);
    leftTypePanel.setLayout(layout);

    layout = new BoxLayout(rightTypePanel, BoxLayout.Y_AXIS);
    rightTypePanel.setLayout(layout);

    nameFieldLabel.setText(bean.getDeploymentName());
    descriptionArea.setText(bean.getDescription());

    ComponentUtils.makeHeadingFont(nameFieldLabel);

    // Compact mode skips the heading, description and type summary, leaving the type panels empty
    // unless a subclass fills them.
    if (!compact)
    {
      basicInfoPanel.add(nameFieldLabel);

      basicInfoPanel.add(new JScrollPane(descriptionArea));
      descriptionArea.setEditable(false);

      leftTypePanel.add(new JLabel("EJB Name:"));

      // Message-driven beans get no Remote and Home captions, and remote and home values are added
      // only for exposable descriptors.
      if (!(bean instanceof MessageDrivenBeanDescriptor))
      {
        leftTypePanel.add(new JLabel("Remote:"));
        leftTypePanel.add(new JLabel("Home:"));
      }

      leftTypePanel.add(new JLabel("Bean:"));

      rightTypePanel.add(new JLabel(bean.getName()));

      if (bean instanceof ExposableBeanDescriptor)
      {
        rightTypePanel.add(new JLabel(((ExposableBeanDescriptor) bean).getRemoteName()));
        rightTypePanel.add(new JLabel(((ExposableBeanDescriptor) bean).getHomeName()));
      }

      rightTypePanel.add(new JLabel(bean.getEjbClassName()));
    }

    copyByValueCheckBox.addItemListener(this);

    infoPanel.add(leftTypePanel);
    infoPanel.add(rightTypePanel);

    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    add(basicInfoPanel);
    add(infoPanel);

    // The JNDI location row needs a non-compact panel and a bean that is not message-driven.
    if (!compact && !(bean instanceof MessageDrivenBeanDescriptor))
    {
      add(new JLabel("JNDI Location"));
      add(locationTextField);
    }

    // The transaction and timeout fields are filled only for exposable descriptors; 0 or less
    // shows as "None" or "Forever".
    if (bean instanceof ExposableBeanDescriptor)
    {
      locationTextField.setText(((ExposableBeanDescriptor) bean).getLocation());

      maxTXRetriesField.setText((bean.getMaxTXRetries() <= 0) ? "None" : String.valueOf(bean.getMaxTXRetries()));
      txRetryWaitField.setText((bean.getTxRetryWait() <= 0) ? "None" : String.valueOf(bean.getTxRetryWait()));
      callTimeoutField.setText((bean.getCallTimeout() <= 0) ? "Forever" : String.valueOf(bean.getCallTimeout()));

      // The transaction rows are hidden only when the panel is both embedded and compact.
      if (!embedded || !compact)
      {
        add(new JLabel("Max TX retries per call"));
        add(maxTXRetriesField);
        add(new JLabel("Pause before reattempting TX call"));
        add(txRetryWaitField);
        add(new JLabel("Call wait timeout"));
        add(callTimeoutField);
      }
    }

    // Copy by value is offered here only for a compact panel that is not embedded.
    if (compact && !embedded)
      add(copyByValueCheckBox);
  }
}
