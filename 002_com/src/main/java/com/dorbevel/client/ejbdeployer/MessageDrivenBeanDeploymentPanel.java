/*
 * Adds message-driven bean settings to the base bean panel: connection factory and destination
 * choices, plus minimum instances, maximum instances and cache timeout. The combo box lists come
 * from the installation and are chosen by the descriptor's _mk value; a new selection is written
 * back at once. Numeric fields are parsed when they lose focus, and refreshFields then rewrites
 * them from the descriptor, so the text always shows what was stored. Focus events from other
 * components are passed to the base class.
 */
package com.dorbevel.client.ejbdeployer;

import com.dorbevel._fw;
import com.dorbevel._lc;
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

public class MessageDrivenBeanDeploymentPanel
  extends BeanDeploymentPanel
  implements ItemListener, FocusListener
{
  private MessageDrivenBeanDescriptor descriptor;
  private JComboBox destinationBox;
  private JComboBox connectionFactoryBox;
  private JTextField minimumInstancesField = new JTextField();
  private JTextField maximumInstancesField = new JTextField();
  private JTextField cacheTimeoutField = new JTextField();
  private _fw installation;
  
  public MessageDrivenBeanDeploymentPanel(BeanDescriptor descriptor,_fw installation,boolean shortMode) throws InstantiationException, RemoteException
  {
    super(descriptor,shortMode,true);

	_lc._cr(minimumInstancesField);
	_lc._cr(maximumInstancesField);
	_lc._cr(cacheTimeoutField);

    Set destinations;
    Set connectionFactories;
    this.descriptor = (MessageDrivenBeanDescriptor)descriptor;
    // With no value from _mk, both queue and topic lists are offered; the exact string
    // javax.jms.Queue gives queues only, and any other value gives topics only.
    if(this.descriptor._mk() == null)
    {
      destinations = installation._md("javax.jms.Queue",(byte)0);
      connectionFactories = installation._md("javax.jms.QueueConnectionFactory",(byte)1);
      destinations.addAll(installation._md("javax.jms.Topic",(byte)0));
      connectionFactories.addAll(installation._md("javax.jms.TopicConnectionFactory",(byte)1));
    } else
    if(this.descriptor._mk().equals("javax.jms.Queue"))
    {
      destinations = installation._md("javax.jms.Queue",(byte)0);
      connectionFactories = installation._md("javax.jms.QueueConnectionFactory",(byte)1);
    } else
    {
      destinations = installation._md("javax.jms.Topic",(byte)0);
      connectionFactories = installation._md("javax.jms.TopicConnectionFactory",(byte)1);
    }
    destinationBox = new JComboBox(destinations.toArray());
    connectionFactoryBox = new JComboBox(connectionFactories.toArray());
    // Listeners are attached only after these preset selections, so setting them does not write
    // back to the descriptor.
    if(this.descriptor._qxc() != null)
      destinationBox.setSelectedItem(this.descriptor._qxc());
    if(this.descriptor._qyc() != null)
      connectionFactoryBox.setSelectedItem(this.descriptor._qyc());
    refreshFields();
    minimumInstancesField.addFocusListener(this);
    maximumInstancesField.addFocusListener(this);
    cacheTimeoutField.addFocusListener(this);
    destinationBox.addItemListener(this);
    connectionFactoryBox.addItemListener(this);
	// In short mode the two combo boxes are still built and wired, but they are not shown.
	if (!shortMode) {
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
  
  public void itemStateChanged(ItemEvent e)
  {
    Object source = e.getSource();
    // This runs for both the deselect and the select event; each run stores the current selection,
    // so the last write holds the new choice.
    if(source == destinationBox)
      descriptor._ml((String)destinationBox.getSelectedItem());
    else
    if(source == connectionFactoryBox)
      descriptor._mm((String)connectionFactoryBox.getSelectedItem());
  }
  
  protected void refreshFields()
  {
    // Counts of zero or less show as blank. A cache timeout of 0 shows as 0, while a negative one
    // shows as Never.
    minimumInstancesField.setText(descriptor._rac() <= 0 ? "" : String.valueOf(descriptor._rac()));
    maximumInstancesField.setText(descriptor._vi() <= 0 ? "" : String.valueOf(descriptor._vi()));
    cacheTimeoutField.setText(descriptor._yh() >= 0 ? String.valueOf(descriptor._yh()) : "Never");
  }
  
  public void focusGained(FocusEvent e)
  {
  }
  
  public void focusLost(FocusEvent e)
  {
    Object source = e.getSource();
    if(source == minimumInstancesField)
    {
      // Text that is not a number leaves the descriptor unchanged, and refreshFields then puts the
      // stored value back. Typing 0 stores 0 but shows a blank field.
      try
      {
        descriptor._qzc(Integer.parseInt(minimumInstancesField.getText()));
      }
      catch(NumberFormatException x) {}
      refreshFields();
    } else
    if(source == maximumInstancesField)
    {
      try
      {
        descriptor._ve(Integer.parseInt(maximumInstancesField.getText()));
      }
      catch(NumberFormatException x) {}
      refreshFields();
    } else
    if(source == cacheTimeoutField)
    {
      try
      {
        // Never, in any letter case, stores -1, which refreshFields shows as Never again.
        if(cacheTimeoutField.getText().equalsIgnoreCase("never"))
          descriptor._yj(-1);
        else
          descriptor._yj(Integer.parseInt(cacheTimeoutField.getText()));
      }
      catch(NumberFormatException x) {}
      refreshFields();
    } else
    {
      super.focusLost(e);
    }
  }
  
}
