/*
 * Presents a container's two lists as one "Name" column, with the entries of _nob() first and then
 * those of _npb(). Any property change event redraws the whole table.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ContextTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  protected ContextContainer container;

  public Object getValueAt(int row, int col)
  {
    // With 3 entries in _nob() and 2 in _npb(), rows 0 to 2 come from the first list and row 4
    // maps to _npb().get(1).
    if (row<container._nob().size())
      return container._nob().get(row);
    return container._npb().get(row-container._nob().size());
  }

  public int getColumnCount()
  {
    return 1;
  }

  public String getColumnName(int col)
  {
    return "Name";
  }

  public int getRowCount()
  {
    return container._nob().size() + container._npb().size();
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    fireTableDataChanged();
  }

  /**
   * The value must be non-null, because _eg is called on it. The previous container, if any, is
   * handed this model through _tzc first.
   */
  public void setContainer(ContextContainer value)
  {
    if (container!=null)
      container._tzc(this);
    container = value;
    container._eg(this);

    fireTableDataChanged();
  }
}
