/*
 * Edits one ContainerTransaction: its description, its transaction type and, through a table from
 * MethodTableModel._of, the methods it covers. The description is written back when the text area
 * loses focus and the text has changed. The type is written back on each item event from the combo
 * box built by BeanMethodPanel.createTransactionBox. The resources flag makes the description
 * read-only and is passed on to the methods table.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.ContainerTransaction;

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

public class ContainerTransactionPanel extends JPanel
  implements ItemListener, FocusListener
{
  private JComboBox transactionTypeBox;
  private ContainerTransaction transaction;
  private JTextArea descriptionArea;

  /**
   *  Constructor for the ContainerTransactionPanel object
   */
  public ContainerTransactionPanel (ContainerTransaction trans, boolean resources)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    transaction = trans;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Description"));

    descriptionArea = new JTextArea(trans._bu());
    descriptionArea.addFocusListener(this);
    descriptionArea.setPreferredSize(new Dimension(1000,1000));
    if (resources)
      descriptionArea.setEditable(false);

    add(new JScrollPane(descriptionArea));

    add(new JLabel("Transaction type"));

    transactionTypeBox = BeanMethodPanel.createTransactionBox();
    // Selects the transaction's current type before the item listener is attached, so this initial
    // selection is not written back.
    transactionTypeBox.setSelectedItem(ContainerTransaction._jq(trans._jp()));
    transactionTypeBox.addItemListener(this);

    add(transactionTypeBox);

    add(new JLabel("Methods"));

    add(new JScrollPane(MethodTableModel._of(trans, resources)));
  }


  public void focusGained (FocusEvent e)
  {
  }

  /**
   *  Stores an edited description in the transaction
   */
  public void focusLost (FocusEvent e)
  {
    // Comparing with the stored description avoids a write when the area only gained and lost
    // focus without any edit.
    if (e.getSource() == descriptionArea && !descriptionArea.getText().equals(transaction._bu()))
      transaction._by(descriptionArea.getText());
  }

  /**
   *  Stores the selected transaction type in the transaction
   */
  public void itemStateChanged (ItemEvent e)
  {
    // A JComboBox fires one ItemEvent for the deselected item and one for the selected item. Both
    // pass the current selection to _bb, so each change writes the same value twice. If _bb throws
    // InstantiationException, it is ignored and the box keeps showing the new choice.
    try
    {
      if (e.getSource() == transactionTypeBox)
        transaction._bb(transactionTypeBox.getSelectedItem().toString());
    }
    catch (InstantiationException ie)
    {
    }
  }
}
