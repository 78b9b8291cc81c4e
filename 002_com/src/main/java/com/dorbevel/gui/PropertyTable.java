/*
 * A JTable that edits the key column with an editable combo box when its model is a
 * PropertyTableModel reporting a non-empty key set. The combo editor is cached and rebuilt only
 * when the key set stops being equal to the cached one. Other cells use JTable's usual editor.
 */
package com.dorbevel.gui;

import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class PropertyTable extends JTable {

  public PropertyTable(PropertyTableModel ptm) {
    super(ptm);
  }

  private Set comboKeys;
  private PropertyTable$JComboBoxCellEditor combo;
  
  public TableCellEditor getCellEditor(int row, int column) {
    if (column <= 0 && getModel() instanceof PropertyTableModel) {
      Set availableKeys =((PropertyTableModel) getModel()).getAvailableKeys();
      if (!availableKeys.isEmpty()) {
        // comboKeys is always set together with combo, so it cannot be null when combo exists.
        if (combo == null || !comboKeys.equals(availableKeys)) {
          comboKeys=availableKeys;
          JComboBox box=new JComboBox(availableKeys.toArray());
          box.setEditable(true);
          combo=new PropertyTable$JComboBoxCellEditor(box);
        }
        return combo;
      }
    }
    return super.getCellEditor(row,column);
  }

}
