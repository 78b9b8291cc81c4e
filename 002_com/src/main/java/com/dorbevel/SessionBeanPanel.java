/*
 * Edit panel for a session bean. It adds a Stateful/Stateless mode combo to BeanEditPanel's right
 * panel and a Bean/Container transaction type combo below it. A single itemStateChanged handler
 * serves both combos and tells them apart by the event source. Both selections are made before the
 * listeners are attached, so building the panel writes nothing back.
 */
package com.dorbevel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SessionBeanPanel extends BeanEditPanel implements ItemListener {
  private SessionDescriptor bean;
  private JComboBox transactionTypeBox;
  private JComboBox modeBox;

  public SessionBeanPanel(SessionDescriptor x) {
    super(x);
    bean = x;

    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement("Stateful");
    model.addElement("Stateless");
    model.setSelectedItem(x.isStateful() ? "Stateful" : "Stateless");
    modeBox = new JComboBox(model);
    modeBox.addItemListener(this);

    rightPanel.add(new JLabel("Mode"));
    rightPanel.add(modeBox);

    model = new DefaultComboBoxModel();
    model.addElement("Bean");
    model.addElement("Container");
    // Type code 1 shows as "Bean"; any other code shows as "Container".
    model.setSelectedItem(x.getTransactionType() == 1 ? "Bean" : "Container");
    transactionTypeBox = new JComboBox(model);
    transactionTypeBox.addItemListener(this);

    add(new JLabel("Transaction Type"));
    add(transactionTypeBox);
  }

  public void itemStateChanged(ItemEvent event) {
    if (event.getSource() == modeBox) {
      // Any item other than "Stateful" makes the bean stateless. This runs for both the deselect
      // and the select event, with the same result each time.
      bean.setStateful(modeBox.getSelectedItem().toString().equals("Stateful"));
    }
    else if (event.getSource() == transactionTypeBox) {
      try {
        // The bean may reject the text by throwing InstantiationException.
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
