/*
 * Table cell editor that edits through the given combo box, as DefaultCellEditor does.
 */
package com.dorbevel.gui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

class JComboBoxCellEditor extends DefaultCellEditor
{
  public JComboBoxCellEditor(JComboBox box)
  {
    super(box);
  }
}
