/*
 * A JTable that, for column 2 (Value) of an EnvironmentEntryTableModel, uses the table's default
 * editor and renderer for Boolean whenever the cell holds a Boolean, so such values get JTable's
 * Boolean checkbox handling. All other cells use the normal JTable lookup. The Boolean class is
 * obtained once, by loading the Boolean array class and taking its component type, and is kept in
 * a static field shared by both methods.
 */
package com.dorbevel.client.assembler;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class EnvironmentEntryTable extends JTable
{
  public EnvironmentEntryTable(TableModel tableModel)
  {
    super(tableModel);
  }
 
  public TableCellEditor getCellEditor(int row, int column)
  {
    if (getModel() instanceof EnvironmentEntryTableModel && column == 2)
    {
      Object value = ((EnvironmentEntryTableModel)getModel()).getValueAt(row, column);
      // The model returns null for a value that cannot be resolved, so such cells fall through to
      // the normal lookup.
      if (value != null && value instanceof Boolean)
      {
        Class<?> cachedBooleanClass = EnvironmentEntryTable.cachedBooleanClass;
        if (cachedBooleanClass == null)
        {
          // With asArray false, loading "[Ljava.lang.Boolean;" yields its component type,
          // Boolean.class.
          cachedBooleanClass = EnvironmentEntryTable.classForName("[Ljava.lang.Boolean;", false);
          EnvironmentEntryTable.cachedBooleanClass = cachedBooleanClass;
        }
  
        return getDefaultEditor(cachedBooleanClass);
      }
      else
        return super.getCellEditor(row, column);
    }
    else 
      return super.getCellEditor(row, column);
  }
 
  public TableCellRenderer getCellRenderer (int row, int column)
  {
    if (getModel() instanceof EnvironmentEntryTableModel && column == 2)
    {
      Object value = ((EnvironmentEntryTableModel)getModel()).getValueAt(row, column);
      if (value != null && value instanceof Boolean)
      {
        Class<?> cachedBooleanClass = EnvironmentEntryTable.cachedBooleanClass;
        if (cachedBooleanClass == null)
        {
          cachedBooleanClass = EnvironmentEntryTable.classForName("[Ljava.lang.Boolean;", false);
          EnvironmentEntryTable.cachedBooleanClass = cachedBooleanClass;
        }
  
        return getDefaultRenderer(cachedBooleanClass);
      }
      else
        return super.getCellRenderer(row, column);
    }
    else 
      return super.getCellRenderer(row, column);
  }
 
  // Loads the named class; unless asArray is set, returns its component type
  static Class classForName(String className, boolean asArray)
  {
    // A missing class is rethrown as NoClassDefFoundError, an unchecked error, so callers need no
    // checked-exception handling.
    try
    {
      Class loadedClass = Class.forName(className);
      // For a name that is not an array class, getComponentType returns null.
      if(!asArray)
        loadedClass = loadedClass.getComponentType();
 
      return loadedClass;
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled lazily on the first Boolean cell and shared by getCellEditor and getCellRenderer.
   */
  static Class<?> cachedBooleanClass;
}
