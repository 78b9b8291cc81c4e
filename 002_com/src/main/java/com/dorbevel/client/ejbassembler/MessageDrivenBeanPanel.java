package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Editor for a message-driven bean: message selector, durable flag and transaction type.
 */
public class MessageDrivenBeanPanel extends BeanPanel implements ItemListener
{
  private MessageDrivenBeanDescriptor bean;

  private JComboBox transactionTypeBox;

  private JTextField messageSelectorField = new JTextField();

  private JCheckBox durableCheckBox = new JCheckBox("Durable");

  public MessageDrivenBeanPanel(MessageDrivenBeanDescriptor bean)
  {
    super(bean);

    this.bean = bean;

    rightTypePanel.add(new JLabel("Message selector"));
    messageSelectorField.setText(bean.getMessageSelector());
    rightTypePanel.add(messageSelectorField);
    messageSelectorField.addFocusListener(this);

    durableCheckBox.setSelected(bean.isDurable());

    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement("Bean");
    model.addElement("Container");

    // Transaction type 1 is bean-managed
    model.setSelectedItem(bean.getTransactionType() == 1 ? "Bean" : "Container");

    // The model's selection is set before the listener is added, so building the box does not
    // write to the bean.
    transactionTypeBox = new JComboBox(model);
    transactionTypeBox.addItemListener(this);

    add(new JLabel("Transaction Type"));
    add(transactionTypeBox);
  }

  /**
   * Invoked when an item has been selected or deselected. The code written for
   * this method performs the operations that need to occur when an item is
   * selected (or deselected).
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (e.getSource() == transactionTypeBox)
    {
      try
      {
        // The setter receives the label text, "Bean" or "Container".
        bean.setTransactionType(transactionTypeBox.getSelectedItem().toString());
      } catch (InstantiationException ie)
      {
        // If the bean rejects the type, the box is reset to the bean's current type. This fires
        // itemStateChanged again, this time with that current value.
        transactionTypeBox.setSelectedItem(bean.getTransactionType() == 1 ? "Bean" : "Container");
      }
    }
  }

  /**
   * The message selector reaches the bean when its field loses focus. Other fields are handled by
   * BeanPanel.
   */
  public void focusLost(FocusEvent event)
  {
    if (event.getSource() == messageSelectorField)
      bean.setMessageSelector(messageSelectorField.getText());
    else
      super.focusLost(event);
  }
}
