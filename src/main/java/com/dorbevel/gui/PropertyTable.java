/*
 * Table over a PropertyTableModel that edits the key column through an editable combo box listing
 * the model's available keys, so a user can pick an existing key or type a new one. With no
 * available keys, for other columns, or over another model, JTable's usual editor applies.
 */
package com.dorbevel.gui;

import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class PropertyTable extends JTable
{
  private JComboBoxCellEditor combo;
  private Set comboKeys;

  public TableCellEditor getCellEditor(int row, int column)
  {
    TableCellEditor editor = null;

    // A column index of 0 or less selects the key column.
    if ((column <= 0) && ((getModel() instanceof PropertyTableModel))) {
      Set keys = ((PropertyTableModel)getModel()).getAvailableKeys();
      if (keys.isEmpty())
        editor = super.getCellEditor(row, column);
      else
      {
        // Rebuild the combo box only when the available keys have changed
        if ((this.combo == null) || (!this.comboKeys.equals(keys))) {
          // getAvailableKeys returns a new set on each call, so the stored set keeps its contents
          // and the equals test catches any change.
          this.comboKeys = keys;
          JComboBox box = new JComboBox(keys.toArray());
          box.setEditable(true);
          this.combo = new JComboBoxCellEditor(box);
        }

        editor = this.combo;
      }
    }
    else {
      editor = super.getCellEditor(row, column);
    }

    return editor;
  }

  public PropertyTable(PropertyTableModel model)
  {
    super(model);
  }
}
