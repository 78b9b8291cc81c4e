package com.dorbevel;

import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ComboBoxTable
  extends JTable
{
  private ComboBoxCellEditor  editor;
  private Set                 comboItems;

  public ComboBoxTable (PropertyTableModel model)
  {
    super (model);
  }

  @Override
public TableCellEditor getCellEditor (int row, int col)
  {
    if ((col <= 0) && (this.getModel() instanceof PropertyTableModel))
    {
      Set keys = ((PropertyTableModel) getModel ()).visibleKeys ();
      if (keys.isEmpty ())
        return super.getCellEditor (row, col);

      if ((this.editor == null) ||
          ! this.comboItems.equals (keys))
      {
        this.comboItems = keys;
        JComboBox combo = new JComboBox (keys.toArray ());
        combo.setEditable (true);
        this.editor = new ComboBoxCellEditor (combo);
      }

      return this.editor;
    }
    else
      return super.getCellEditor (row, col);
  }
}
