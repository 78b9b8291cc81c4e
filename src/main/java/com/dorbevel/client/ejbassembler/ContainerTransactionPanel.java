/*
 * Edits one container transaction: a description area, a combo with the transaction attribute, and
 * a table of the methods it covers. The description is written back when the area loses focus, and
 * only when the text differs from the stored value. The attribute is written back on every item
 * event from the combo. The methods table is built by MethodTableModel with the same read-only
 * flag.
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

public class ContainerTransactionPanel
  extends JPanel
  implements ItemListener, FocusListener
{
  private ContainerTransaction  transaction;
  private JTextArea         descriptionArea;
  private JComboBox         transactionTypeBox;

  public void focusGained(FocusEvent e)
  {
  }

  public void focusLost(FocusEvent e)
  {
    if (e.getSource() == descriptionArea)
    {
      if (! descriptionArea.getText().equals(transaction.getDescription()))
        transaction.setDescription(descriptionArea.getText());
    }
  }

  /**
   * JComboBox sends item events for both deselection and selection. Each event writes the combo's
   * current item, so one change sets the same type twice.
   */
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      if (e.getSource() == transactionTypeBox)
        transaction.setTransactionType(
            transactionTypeBox.getSelectedItem().toString());
    }
    catch(InstantiationException ex)
    {}
  }

  public ContainerTransactionPanel(ContainerTransaction transaction,
                                   boolean readOnly)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.transaction = transaction;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new JLabel("Description"));
    descriptionArea = new JTextArea(transaction.getDescription());
    descriptionArea.addFocusListener(this);
    descriptionArea.setPreferredSize(new Dimension(1000, 1000));
    if (readOnly)
      descriptionArea.setEditable(false);
    add(new JScrollPane(descriptionArea));

    add(new JLabel("Transaction type"));
    transactionTypeBox = BeanMethodPanel.createTransactionTypeBox();
    // The initial selection is made before the listener is attached, so showing the panel does not
    // write the type back.
    transactionTypeBox.setSelectedItem(ContainerTransaction.transactionTypeToString(transaction.getTransactionType()));
    transactionTypeBox.addItemListener(this);
    add(transactionTypeBox);
    add(new JLabel("Methods"));
    add(new JScrollPane(MethodTableModel.createMethodTable(transaction, readOnly)));
  }
}
