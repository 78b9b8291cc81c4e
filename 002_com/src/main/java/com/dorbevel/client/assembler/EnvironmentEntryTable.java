/*
 * JTable that, for column 2 of an EnvironmentEntryTableModel, uses the default Boolean editor and
 * renderer when the cell holds a Boolean. Boolean entries therefore appear as checkboxes. All
 * other cells, and any other model, use JTable's usual choice.
 */
package com.dorbevel.client.assembler;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class EnvironmentEntryTable extends JTable
{
  public EnvironmentEntryTable(TableModel model)
  {
    super(model);
  }

  /**
   * Boolean class shared by all tables and resolved on first use by either method; it is the same
   * object as Boolean.class.
   */
  static Class booleanClass;

  public TableCellEditor getCellEditor(int row, int column)
  {
    if (!(getModel() instanceof EnvironmentEntryTableModel))
      return super.getCellEditor(row,column);

    // Column 2 is the model's Value column.
    if (column==2)
    {
      Object value = ((EnvironmentEntryTableModel)getModel()).getValueAt(row,column);

      // A null value, which the model returns when an entry cannot build its value, keeps the
      // default editor.
      if (value==null)
        return super.getCellEditor(row,column);

      if (value instanceof Boolean)
      {
        Class clazz=booleanClass;
        if (clazz==null)
        {
          try
          {
            booleanClass=clazz=Class.forName("java.lang.Boolean");
          }
          catch (ClassNotFoundException ce)
          {
            // The checked exception becomes an error so that the method keeps JTable's signature.
            throw new NoClassDefFoundError(ce.getMessage());
          }
        }
        return getDefaultEditor(clazz);
      }
      return super.getCellEditor(row,column);
    }
    return super.getCellEditor(row,column);
  }

  public TableCellRenderer getCellRenderer(int row, int column)
  {
    if (!(getModel() instanceof EnvironmentEntryTableModel))
      return super.getCellRenderer(row,column);

    if (column==2)
    {
      // Same per-cell test as getCellEditor, so a Boolean cell is drawn and edited as a checkbox.
      Object value = ((EnvironmentEntryTableModel)getModel()).getValueAt(row,column);

      if (value==null)
        return super.getCellRenderer(row,column);

      if (value instanceof Boolean)
      {
        Class clazz=booleanClass;
        if (clazz==null)
        {
          try
          {
            booleanClass=clazz=Class.forName("java.lang.Boolean");
          }
          catch (ClassNotFoundException ce)
          {
            throw new NoClassDefFoundError(ce.getMessage());
          }
        }
        return getDefaultRenderer(clazz);
      }
      return super.getCellRenderer(row,column);
    }
    return super.getCellRenderer(row,column);
  }
}
