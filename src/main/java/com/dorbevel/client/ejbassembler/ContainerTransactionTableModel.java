/*
 * Lists a package's container transactions as a two-column table of type name and description,
 * with an editable blank last row when not in deployment mode. Editing the blank row creates a
 * ContainerTransaction, applies the edited column and then adds the transaction to the package.
 * The table refreshes only when the package reports a containerTransactions change.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ContainerTransactionTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  private EJBPackage    jar;
  private boolean deployment;

  public Object getValueAt(int r, int c)
  {
    // Rows past the list are the blank new-transaction row.
    if (r >= jar.getContainerTransactions().size())
      return "";
    ContainerTransaction ct = (ContainerTransaction) jar.getContainerTransactions().get(r);
    if (c == 0) return ContainerTransaction.transactionTypeToString(ct.getTransactionType());
    return ct.getDescription();
  }

  public int getColumnCount()
  { return 2;                                               }

  /**
   * Outside deployment mode there is one blank extra row. Two transactions give 3 rows.
   */
  public int getRowCount()
  { return jar.getContainerTransactions().size() + (1 - (deployment ? 1 : 0)); }

  public String getColumnName(int col)
  {
    if (col == 0)
      return "Type";
    else
      return "Description";
  }

  public boolean isCellEditable(int row, int column)
  { return !deployment; }

  public void setValueAt(Object value, int row, int col)
  {
    ContainerTransaction ct;
    if (row >= jar.getContainerTransactions().size())
      ct = new ContainerTransaction(jar);
    else
      ct = (ContainerTransaction)jar.getContainerTransactions().get(row);
    if (col == 0)
      try
      {
        // Column 0 sets the type from its string name. An InstantiationException here is caught
        // and nothing else is changed.
        ct.setTransactionType(value.toString());
      } catch (InstantiationException e)
      {
      }
    else
      ct.setDescription(value.toString());
    // The row index is compared before the add, so only an edit on the blank row appends the new
    // transaction.
    if (row >= jar.getContainerTransactions().size())
      jar.addContainerTransaction(ct);
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if (e.getPropertyName().equals("containerTransactions"))
      fireTableDataChanged();
  }

  public ContainerTransactionTableModel(EJBPackage jar, boolean deployment)
  {
    this.deployment = deployment;
    this.jar = jar;
    jar.addChangeListener(this);
  }
}
