/*
 * Two-column table model over an EjbJarDescriptor's container transactions, showing the type name
 * and the description. When the model is editable it adds one blank row at the end. Writing into
 * that row creates a ContainerTransaction, applies the value and appends it to the descriptor. The
 * model listens to the descriptor and redraws only on "containerTransactions" changes.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ContainerTransactionTableModel extends AbstractTableModel implements PropertyChangeListener {
  private EjbJarDescriptor ejb;
  private boolean readOnly;

  public ContainerTransactionTableModel(EjbJarDescriptor ejb, boolean readOnly) {
    this.readOnly = readOnly;
    this.ejb = ejb;
    this.ejb.addPropertyListener(this);
  }

  public String getColumnName(int i) {
    if (i == 0)
      return "Type";
    else
      return "Description";
  }

  public boolean isCellEditable(int row, int column) {
    return !readOnly;
  }

  public int getRowCount() {
    // An editable table gets one trailing empty row: 3 transactions give 4 rows, or 3 when
    // read-only.
    return ejb.getContainerTransactions().size() + (readOnly ? 0 : 1);
  }

  public int getColumnCount() {
    return 2;
  }

  public Object getValueAt(int row, int column) {
    // The trailing row reads as an empty string in both columns.
    if (row >= ejb.getContainerTransactions().size())
      return "";
    ContainerTransaction ro = (ContainerTransaction) ejb.getContainerTransactions().get(row);
    if (column == 0)
      return ContainerTransaction.transactionTypeName(ro.getTransactionType());
    else
      return ro.getDescription();
  }

  public void propertyChange(PropertyChangeEvent x) {
    if (x.getPropertyName().equals("containerTransactions"))
      fireTableDataChanged();
  }

  public void setValueAt(Object o, int row, int column) {
    ContainerTransaction ro;
    if (row >= ejb.getContainerTransactions().size())
      ro = new ContainerTransaction(ejb);
    else
      ro = (ContainerTransaction) ejb.getContainerTransactions().get(row);

    if (column == 0) {
      try {
        // If the transaction rejects the text, the InstantiationException is swallowed. On the new
        // row the transaction is still added, keeping whatever type its constructor gave it.
        ro.setTransactionAttribute(o.toString());
      }
      catch (InstantiationException ex) {
      }
    }
    else {
      ro.setDescription(o.toString());
    }

    // The transaction is appended only after its field is set.
    if (row >= ejb.getContainerTransactions().size())
      ejb.addContainerTransaction(ro);
  }
}
