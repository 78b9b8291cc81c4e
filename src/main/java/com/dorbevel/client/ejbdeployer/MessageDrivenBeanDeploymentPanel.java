/*
 * Swing panel for a message-driven bean that adds JMS destination and connection factory choices,
 * instance counts and a cache timeout to the shared bean panel. The constructor asks the
 * ApplicationDeployer for candidate locations, filtered by the descriptor's destination type, and
 * seeds each control from the descriptor. Combo selections go straight into the descriptor. The
 * text fields are parsed on focus loss and then redrawn by updateFields, so the shown text follows
 * the stored values, and focus events from other components go to the superclass.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.ComponentUtils;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Handles deployment of message driven beans
 */
public class MessageDrivenBeanDeploymentPanel extends BeanDeploymentPanel
    implements ItemListener, FocusListener
{

  /**
   * The bean descriptor which this panel represents and on which is operating
   */
  private MessageDrivenBeanDescriptor descriptor;

  /**
   * Destination combobox
   */
  private JComboBox destinationBox;

  /**
   * Connection factory combobox
   */
  private JComboBox connectionFactoryBox;

  /**
   * Minimum instances textfield
   */
  private JTextField minimumInstancesField;

  /**
   * Maximum instances textfield
   */
  private JTextField maximumInstancesField;

  /**
   * CacheTimeout textfield
   */
  private JTextField cacheTimeoutField;

  private ApplicationDeployer installation;

  /**
   * Process interesting events from the various checkboxes and comboboxes
   */
  public void itemStateChanged(ItemEvent event)
  {
    // Runs on both selection and deselection, and each time it reads the combo's current item, so
    // the descriptor ends with the new choice. The cast requires findLocations to return String
    // entries.
    Object source = event.getSource();
    if (source == destinationBox)
      descriptor.setDestinationLocation((String) destinationBox
          .getSelectedItem());
    else if (source == connectionFactoryBox)
      descriptor
          .setConnectionFactoryLocation((String) connectionFactoryBox.getSelectedItem());
  }

  /**
   * Instance counts of zero or less show as empty text. A negative cache timeout shows as "Never",
   * while 0 shows as "0".
   */
  protected void updateFields()
  {
    minimumInstancesField.setText(descriptor.getMinInstances() <= 0 ? ""
        : String.valueOf(descriptor.getMinInstances()));
    maximumInstancesField.setText(descriptor.getMaxInstances() <= 0 ? ""
        : String.valueOf(descriptor.getMaxInstances()));
    cacheTimeoutField.setText(descriptor.getCacheTimeout() < 0 ? "Never"
        : String.valueOf(descriptor.getCacheTimeout()));
  }

  public void focusGained(FocusEvent event)
  {
  }

  /**
   * Process interesting event from the various textfields
   */
  public void focusLost(FocusEvent event)
  {
    // Text that does not parse is ignored, and updateFields then puts the stored value back; for
    // example, typing "abc" as the maximum restores the previous number. "never" is matched before
    // trimming, so " never" with a leading space fails to parse and is dropped.
    Object source = event.getSource();
    if (source == minimumInstancesField)
    {
      try
      {
        descriptor
            .setMinInstances(Integer.parseInt(minimumInstancesField.getText().trim()));
      }
      catch (NumberFormatException nfe)
      {
      }
      updateFields();
    }
    else if (source == maximumInstancesField)
    {
      try
      {
        descriptor.setMaxInstances(Integer.parseInt(maximumInstancesField
            .getText().trim()));
      }
      catch (NumberFormatException nfe)
      {
      }
      updateFields();
    }
    else if (source == cacheTimeoutField)
    {
      try
      {
        if (cacheTimeoutField.getText().equalsIgnoreCase("never"))
          descriptor.setCacheTimeout(-1);
        else
          descriptor.setCacheTimeout(Integer.parseInt(cacheTimeoutField
              .getText().trim()));
      }
      catch (NumberFormatException notANumber)
      {
      }
      updateFields();
    }
    else
    {
      super.focusLost(event);
    }
  }

  private void initComponents()
  {
    this.minimumInstancesField = new JTextField();
    this.maximumInstancesField = new JTextField();
    this.cacheTimeoutField = new JTextField();
  }

  /**
   * Creates the panel for the given message driven bean
   */
  public MessageDrivenBeanDeploymentPanel(BeanDescriptor beanDescriptor,
      ApplicationDeployer m, boolean readOnlyPanel) throws
      InstantiationException, RemoteException
  {
    super(beanDescriptor, readOnlyPanel, true);
    // The text fields are created only after the superclass constructor returns, but before
    // limitHeight and updateFields use them.
    initComponents();

    ComponentUtils.limitHeight(minimumInstancesField);
    ComponentUtils.limitHeight(maximumInstancesField);
    ComponentUtils.limitHeight(cacheTimeoutField);

    this.descriptor = (MessageDrivenBeanDescriptor) beanDescriptor;

    Set destinations;
    Set connectionFactories;

    // Without a destination type, both queue and topic locations are offered, with the topic
    // results added into the sets returned for queues. Any type other than javax.jms.Queue is
    // treated as a topic.
    if (descriptor.getDestinationType() == null)
    {
      destinations = m.findLocations("javax.jms.Queue", (byte) 0);
      connectionFactories = m.findLocations("javax.jms.QueueConnectionFactory", (byte) 1);
      destinations.addAll(m.findLocations("javax.jms.Topic", (byte) 0));
      connectionFactories.addAll(m.findLocations("javax.jms.TopicConnectionFactory", (byte) 1));
    }
    else if (descriptor.getDestinationType().equals("javax.jms.Queue"))
    {
      destinations = m.findLocations("javax.jms.Queue", (byte) 0);
      connectionFactories = m.findLocations("javax.jms.QueueConnectionFactory", (byte) 1);
    }
    else
    {
      destinations = m.findLocations("javax.jms.Topic", (byte) 0);
      connectionFactories = m.findLocations("javax.jms.TopicConnectionFactory", (byte) 1);
    }

    destinationBox = new JComboBox<>(destinations.toArray());
    connectionFactoryBox = new JComboBox<>(connectionFactories.toArray());

    // The selections are seeded before the item listeners are attached, so seeding writes nothing
    // back to the descriptor.
    if (descriptor.getDestinationLocation() != null)
      destinationBox.setSelectedItem(descriptor.getDestinationLocation());

    if (descriptor.getConnectionFactoryLocation() != null)
      connectionFactoryBox.setSelectedItem(descriptor.getConnectionFactoryLocation());

    updateFields();

    minimumInstancesField.addFocusListener(this);
    maximumInstancesField.addFocusListener(this);
    cacheTimeoutField.addFocusListener(this);

    destinationBox.addItemListener(this);
    connectionFactoryBox.addItemListener(this);

    // Read-only panels leave out the destination and factory choices but still show the instance
    // and timeout fields, whose focus listeners are attached in either case.
    if (!readOnlyPanel)
    {
      add(new JLabel("Connection Factory"));
      add(connectionFactoryBox);
      add(new JLabel("Destination"));
      add(destinationBox);
    }

    add(new JLabel("Minimum Instances"));
    add(minimumInstancesField);

    add(new JLabel("Maximum Instances"));
    add(maximumInstancesField);

    add(new JLabel("Cache Timeout"));
    add(cacheTimeoutField);
  }
}
