/*
 * Editor panel for one ContainerTransaction. It has a description area, a transaction type combo
 * from MethodPanel.createTransactionTypeBox, and a methods table built by
 * MethodPermissionsTableModel2. The description is saved on focus loss when it differs, and the
 * type is saved on each combo selection. readOnly locks the description area and is passed to the
 * table builder.
 */
package com.dorbevel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TransactionPanel extends JPanel implements ItemListener, FocusListener {
  private ContainerTransaction transaction;
  private JTextArea descriptionArea;
  private JComboBox transactionTypeBox;

  public TransactionPanel(ContainerTransaction x, boolean readOnly) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    this.transaction = x;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Description"));
    descriptionArea = new JTextArea(x.getDescription());
    descriptionArea.addFocusListener(this);
    // The large preferred size asks the layout for as much room as it can give the description.
    descriptionArea.setPreferredSize(new Dimension(1000,1000));
    if (readOnly)
      descriptionArea.setEditable(false);
    add(new JScrollPane(descriptionArea));

    add(new JLabel("Transaction type"));
    transactionTypeBox = MethodPanel.createTransactionTypeBox();
    // The selection is made before the listener is attached, so setting the starting value writes
    // nothing back.
    transactionTypeBox.setSelectedItem(ContainerTransaction.transactionTypeName(x.getTransactionType()));
    transactionTypeBox.addItemListener(this);
    add(transactionTypeBox);

    add(new JLabel("Methods"));
    add(new JScrollPane(MethodPermissionsTableModel2.createTable(x, readOnly)));
  }


  public void itemStateChanged(ItemEvent event) {
    try {
      if (event.getSource() == transactionTypeBox) {
        // Text the transaction rejects throws InstantiationException, which is ignored here.
        transaction.setTransactionAttribute(transactionTypeBox.getSelectedItem().toString());
      }
    }
    catch (InstantiationException ex) {}
  }

  public void focusLost(FocusEvent e) {
    if (e.getSource() == descriptionArea) {
      // A set call happens only when the text really changed; a null description always counts as
      // changed.
      if (!descriptionArea.getText().equals(transaction.getDescription()))
        transaction.setDescription(descriptionArea.getText());
    }
  }

  public void focusGained(FocusEvent e) {
  }
}
