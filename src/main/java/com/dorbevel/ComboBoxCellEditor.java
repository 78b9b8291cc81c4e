/*
 * Table cell editor that edits through the given combo box, using DefaultCellEditor unchanged.
 */
package com.dorbevel;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

class ComboBoxCellEditor extends DefaultCellEditor
{
    public ComboBoxCellEditor (JComboBox comboBox) {
        super(comboBox);
    }
}
