/*
 * Table model that edits the attributes of a TagDescriptor in three columns: name, the required
 * flag and the runtime-expression flag. The constructor registers the model as a property listener
 * on the descriptor, so any "attributes" change refreshes the whole table. Edits are written
 * straight into the descriptor's TagAttribute objects, and writing past the last row appends a new
 * attribute.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class AttributeTableModel  extends AbstractTableModel implements
	PropertyChangeListener {

	public static final String[] columnNames = { "Name",
			"Required", "Can be runtime" };
	
	private TagDescriptor tag;
	private boolean readOnly;
	
	public AttributeTableModel(TagDescriptor tag, boolean readOnly)
	{
		this.tag = tag;
		this.readOnly = readOnly;
		tag.addPropertyListener(this);
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public boolean isCellEditable(int row, int col) {
		return !readOnly;
	}

	/**
	 * This method gets called when a bound property is changed.
	 * 
	 * @param evt
	 *            A PropertyChangeEvent object describing the event source and
	 *            the property that has changed.
	 */

	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		if (propName.equals("attributes")) 
			fireTableDataChanged();
	}

	public void setValueAt(Object aValue, int row, int col) {
		TagAttribute tt;
		
		// A row index at or past the current attribute count creates a new TagAttribute and
		// appends it through addAttribute before the value is applied, so editing a trailing blank
		// row grows the list.
		if (row >= tag.getAttributes().size())
		{
			tt = new TagAttribute();
			tag.addAttribute(tt);
		}
		else
			tt = (TagAttribute) tag.getAttributes().get(row);
		
		switch (col) {
		case 0:
			tt.setName(aValue.toString());
			break;
		case 1:
			// Boolean columns are matched by text, so a Boolean TRUE or the string "true" sets the
			// flag and any other value clears it.
			tt.setRequired(aValue.toString().equals("true"));
			break;
		case 2:
			tt.setRtExprValue(aValue.toString().equals("true"));
			break;
		}
	}
	
	/**
	 * Column 0 reports String and every other column reports Boolean; each Class is looked up once
	 * and then cached in the static fields below.
	 */
	public Class getColumnClass(int col)
	{
		if (col == 0)
		{
			if (stringClass != null)
				return stringClass;
			else
				return stringClass = loadClass("java.lang.String");
		}
		else
		{
			if (booleanClass != null)
				return booleanClass;
			else
				return booleanClass = loadClass("java.lang.Boolean");		
		}
	}
	
	private static Class stringClass, booleanClass;
	
	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError that carries the same
	 * message.
	 */
	private static Class loadClass(String cname)
	{
		try {
			return Class.forName(cname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}		
	}
}
