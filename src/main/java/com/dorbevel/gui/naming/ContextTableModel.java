/*
 * Single-column table over a ContextContainer's entries, with sub-contexts first and then values.
 * It registers as a listener on the container, so any property change refreshes every row.
 */
package com.dorbevel.gui.naming;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ContextTableModel extends AbstractTableModel implements PropertyChangeListener {

    protected com.dorbevel.naming.ContextContainer container;

    public Object getValueAt(final int rowIndex, final int columnIndex){
	// Rows below the sub-context count map to sub-contexts and the rest to values. With 2
	// sub-contexts and 3 values there are 5 rows, and row 3 is value 1.
	if (rowIndex < container.getSubContexts().size())
	    return (container.getSubContexts().get(rowIndex));
	else
	    return (container.getValues().get(rowIndex - container.getSubContexts().size()));
    }

    public int getColumnCount(){
	return (1);
    }

    public String getColumnName(final int index){
	return ("Name");
    }
    
    public int getRowCount(){
	return (container.getSubContexts().size() + container.getValues().size());
    }

    public void propertyChange(final PropertyChangeEvent e){
	fireTableDataChanged();
    }

    public void setContainer(final com.dorbevel.naming.ContextContainer container){
	if (this.container != null)
	    this.container.removePropertyChangeListener(this);

	this.container = container;
	this.container.addChangeListener(this);

	fireTableDataChanged();
    }

}
