/*
 * Edit panel for a message-driven bean. It extends BeanEditPanel with a message selector field and
 * a durable check box in the right panel, plus a Bean/Container transaction type combo. Only the
 * transaction combo has a listener, so picking an item passes its text to the bean.
 */
package com.dorbevel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MessageBeanPanel extends BeanEditPanel implements ItemListener {
  private MessageDrivenDescriptor bean;
  private JComboBox transactionTypeBox;
  private JTextField messageSelectorField = new JTextField();
  private JCheckBox durableBox = new JCheckBox("Durable");

  public MessageBeanPanel(MessageDrivenDescriptor x) {
    super(x);
    bean = x;

    rightPanel.add(new JLabel("Message selector"));
    messageSelectorField.setText(x.getMessageSelector());
    rightPanel.add(messageSelectorField);

    durableBox.setSelected(x.isDurable());
    rightPanel.add(durableBox);

    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement("Bean");
    model.addElement("Container");
    // Type code 1 shows as "Bean"; every other code shows as "Container".
    model.setSelectedItem(x.getTransactionType() == 1 ? "Bean" : "Container");
    transactionTypeBox = new JComboBox(model);
    // The listener is attached after the first selection, so building the panel writes nothing
    // back to the bean.
    transactionTypeBox.addItemListener(this);

    add(new JLabel("Transaction Type"));
    add(transactionTypeBox);
  }

  public void itemStateChanged(ItemEvent event) {
    if (event.getSource() == transactionTypeBox) {
      try {
        // Swing fires this for both the deselected and the selected item, so a single change runs
        // this twice with the same new selection.
        bean.setTransactionType(transactionTypeBox.getSelectedItem().toString());
      }
      catch (InstantiationException ex) {
        // rejected: show the bean's current type again
        transactionTypeBox.setSelectedItem(bean.getTransactionType() ==
                                  1 ? "Bean" : "Container");
      }
    }
  }
}
