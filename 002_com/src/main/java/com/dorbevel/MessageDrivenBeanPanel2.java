/*
 * Builds a Swing form for a message-driven bean descriptor. The constructor asks the deployer for
 * candidate destinations and connection factories, preselects the stored locations and lays out
 * the instance and cache-timeout fields. Combo changes are written back at once. Text fields are
 * written back on focus loss, and refreshFields then re-renders them from the descriptor, so
 * unparsable input reverts.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MessageDrivenBeanPanel2 extends BeanPanel
    implements ItemListener, FocusListener
{
  /**
   * The object passed to the superclass, viewed as a message-driven descriptor.
   */
  private MessageDrivenDescriptor bean3;

  private JComboBox destinationCombo;
  private JComboBox connectionFactoryCombo;

  private JTextField minInstancesField= new JTextField();
  private JTextField maxInstancesField= new JTextField();

  private JTextField cacheTimeoutField= new JTextField();

  public MessageDrivenBeanPanel2(BeanDeployment bean, ApplicationDeployer deployer, boolean readOnly)
    throws InstantiationException, RemoteException
  {
    super(bean, readOnly, true);

    UiUtil.fixFieldHeight(minInstancesField);
    UiUtil.fixFieldHeight(maxInstancesField);
    UiUtil.fixFieldHeight(cacheTimeoutField);

    // Throws ClassCastException unless the deployment is a MessageDrivenDescriptor.
    bean3 = (MessageDrivenDescriptor) bean;

    Set destinations;
    Set cfactories;

    // resource type 0 is a destination, 1 a connection factory
    if (bean3.getDestinationType()==null)
    {
      // With no destination type, both queue and topic resources are offered; the deployer is
      // dereferenced here, so it must not be null.
      destinations= deployer.findResourceLocations("javax.jms.Queue", (byte) 0);
      cfactories= deployer.findResourceLocations("javax.jms.QueueConnectionFactory", (byte) 1);

      destinations.addAll(deployer.findResourceLocations("javax.jms.Topic", (byte) 0));
      cfactories.addAll(deployer.findResourceLocations("javax.jms.TopicConnectionFactory", (byte) 1));
    }
    else
    if (bean3.getDestinationType().equals("javax.jms.Queue"))
    {
      destinations= deployer.findResourceLocations("javax.jms.Queue", (byte) 0);
      cfactories= deployer.findResourceLocations("javax.jms.QueueConnectionFactory", (byte) 1);
    }
    else
    {
      // Any destination type other than javax.jms.Queue, not only javax.jms.Topic, selects the
      // topic lists.
      destinations= deployer.findResourceLocations("javax.jms.Topic", (byte) 0);
      cfactories= deployer.findResourceLocations("javax.jms.TopicConnectionFactory", (byte) 1);
    }

    destinationCombo = new JComboBox(destinations.toArray());
    connectionFactoryCombo = new JComboBox(cfactories.toArray());

    // Selected before the listeners are attached below, so this does not write back. A location
    // absent from the list leaves the first entry showing, because a non-editable JComboBox
    // ignores unknown items.
    if (bean3.getDestinationLocation()!=null)
    {
      destinationCombo.setSelectedItem(bean3.getDestinationLocation());
    }

    if (bean3.getConnectionFactoryLocation()!=null)
    {
      connectionFactoryCombo.setSelectedItem(bean3.getConnectionFactoryLocation());
    }

    refreshFields();

    minInstancesField.addFocusListener(this);
    maxInstancesField.addFocusListener(this);
    cacheTimeoutField.addFocusListener(this);

    destinationCombo.addItemListener(this);
    connectionFactoryCombo.addItemListener(this);

    if (!readOnly)
    {
      add(new JLabel("Connection Factory"));
      add(connectionFactoryCombo);
      add(new JLabel("Destination"));
      add(destinationCombo);
    }

    add(new JLabel("Minimum Instances"));
    add(minInstancesField);

    add(new JLabel("Maximum Instances"));
    add(maxInstancesField);

    add(new JLabel("Cache Timeout"));
    add(cacheTimeoutField);
  }

  /**
   * Only the two combos are handled; other item events are not passed to the superclass.
   */
  public void itemStateChanged(ItemEvent event)
  {
    Object source= event.getSource();

    if (source==destinationCombo)
    {
      bean3.setDestinationLocation((String) destinationCombo.getSelectedItem());
    }
    else
    if (source==connectionFactoryCombo)
    {
      bean3.setConnectionFactoryLocation((String) connectionFactoryCombo.getSelectedItem());
    }
  }

  /**
   * Minimum and maximum of 0 or less show blank; the cache timeout shows Never only when negative,
   * so 0 displays as 0.
   */
  protected void refreshFields()
  {
    minInstancesField.setText((bean3.getMinInstances()<=0) ? "" : String.valueOf(bean3.getMinInstances()));
    maxInstancesField.setText((bean3.getMaxInstances()<=0) ? "" : String.valueOf(bean3.getMaxInstances()));
    cacheTimeoutField.setText((bean3.getCacheTimeout()<0) ? "Never" : String.valueOf(bean3.getCacheTimeout()));
  }

  public void focusLost(FocusEvent event)
  {
    Object source= event.getSource();

    // Blank text is not turned into 0 here: it fails to parse, the exception is ignored, and
    // refreshFields restores the stored number.
    if (source==minInstancesField)
    {
      try
      {
        bean3.setMinInstances(Integer.parseInt(minInstancesField.getText()));
      }
      catch(NumberFormatException ignore)
      {
       // ignore the exception
      }
      refreshFields();
    }
    else
    if (source==maxInstancesField)
    {
      try
      {
        bean3.setMaxInstances(Integer.parseInt(maxInstancesField.getText()));
      }
      catch(NumberFormatException ignore)
      {
        // ignore the exception
      }
      refreshFields();
    }
    else
    if (source==cacheTimeoutField)
    {
      try
      {
        // Never in any letter case stores -1, which refreshFields shows as Never again.
        if (cacheTimeoutField.getText().equalsIgnoreCase("never"))
        {
          bean3.setCacheTimeout(-1);
        }
        else
        {
          bean3.setCacheTimeout(Integer.parseInt(cacheTimeoutField.getText()));
        }
      }
      catch (NumberFormatException ignore)
      {
        // ignore the exception
      }
      refreshFields();
    }
    else
    {
      super.focusLost(event);
    }
  }

  /**
   * Focus gains are ignored; edits are committed only in focusLost.
   */
  public void focusGained(FocusEvent event)
  {
  }

}
