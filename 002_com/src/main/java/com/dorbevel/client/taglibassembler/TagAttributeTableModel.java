/*
 * Adapts the attribute list of one Tag to a three-column Swing table of name, required flag and
 * runtime flag. Rows are read from and written to the list that tag._rr() returns. Outside
 * deployment, one blank row is added at the end so that typing into it appends a new attribute.
 * The constructor passes the model to tag._eg, and propertyChange redraws the whole table when an
 * "attributes" property event arrives. In deployment mode the table is read-only and has no blank
 * row.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel._mz;
import com.dorbevel.client.taglibassembler.info.Tag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class TagAttributeTableModel 
extends AbstractTableModel
  implements PropertyChangeListener
{
  /**
   * Header text per column index; getColumnName indexes it directly, so its length must match the
   * fixed count of 3 from getColumnCount.
   */
  public final static String[] columnNames 
    = { "Name", "Required", "Can be runtime" };

    private Tag tag;
    private boolean deployment;

    public TagAttributeTableModel( Tag tag, boolean deployment )
    {
        this.tag = tag;
        this.deployment = deployment;
        tag._eg( this );
    }

    @Override
    public String getColumnName( int index )
    {
        return columnNames[index];
    }

    @Override
    public Object getValueAt( int row, int column ) {
        Object value = null;
        
        // The trailing blank row lies past the list, so it shows null in every column.
        if (row < tag._rr().size()) {
            _mz attribute = (_mz) tag._rr().get( row );
            switch( column ) {
                case 0:
                    value = attribute._av();
                    break;
                case 1:
                    value = new Boolean(attribute._ma());
                    break;
                case 2:
                    value = new Boolean(attribute._ly());
                    break;
            }
        }
        return value;
    }

    @Override
    public Class getColumnClass( int column ) {
        switch( column ) {
            // Each Class object is loaded once and kept in its static field; a Boolean column
            // class makes JTable draw checkboxes for columns 1 and 2.
            case 0: return stringClass == null ? stringClass = classForName("java.lang.String") : stringClass;
            default: return booleanClass == null ? booleanClass = classForName("java.lang.Boolean") : booleanClass;
        }
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        _mz attribute;
        // Editing the blank row creates an attribute and adds it through tag._aib before the field
        // is set, so the new attribute is already in the list when its first value is stored.
        if (row >= tag._rr().size()) {
            attribute = new _mz();
            tag._aib(attribute);
        }
        else {
            attribute = (_mz) tag._rr().get( row );
        }
        switch( column ) {
            case 0:
                attribute._ba( value.toString() );
                break;
            case 1:
                // Checkbox edits arrive as Boolean, whose toString gives "true" or "false"; any
                // other text counts as false.
                attribute._mb( value.toString().equals("true") );
                break;
            case 2:
                attribute._lz( value.toString().equals("true") );
                break;
        }
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public int getRowCount() {
        // For example, two attributes give three rows outside deployment and two rows in it.
        return tag._rr().size() + (deployment ? 0 : 1);
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        if (ev.getPropertyName().equals("attributes")) fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return !deployment;
    }

    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    static Class stringClass;
    static Class booleanClass;
    
}
