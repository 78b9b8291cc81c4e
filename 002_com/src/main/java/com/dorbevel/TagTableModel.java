/*
 * Table model that edits a TagLibrary's tags in four String columns. It listens for "tags"
 * property changes on the library and then refreshes the whole table. Edits go into TagDescriptor
 * objects, and editing a row past the end creates a new descriptor that is added to the library.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class TagTableModel extends AbstractTableModel implements PropertyChangeListener
{
	public static final String[] columnNames = {"Name", "Class", "TEI Class", "Info"};
	private TagLibrary tagLibrary;
	private boolean readOnly;
	
	public TagTableModel(TagLibrary tagLibrary, boolean readOnly)
	{
		this.tagLibrary = tagLibrary;
		this.readOnly = readOnly;
		tagLibrary.addPropertyListener(this);
	}
	
	public String getColumnName(int i)
	{
		return columnNames[i];
	}
	
	public boolean isCellEditable(int row, int col) 
	{
		return !readOnly;
	}


	/**
	 * This method gets called when a bound property is changed.
	 * @param evt A PropertyChangeEvent object describing the event source 
	 *          and the property that has changed.
	 */

	public void propertyChange(PropertyChangeEvent evt) 
	{
		String propName = evt.getPropertyName();
		if (propName.equals("tags"))
			fireTableDataChanged();
	}

	public void setValueAt(Object aValue, int row, int col) 
	{
		TagDescriptor tt;
		// A row at or past the tag count gets a fresh TagDescriptor, which is added to the library
		// only after the value and the default tag class are set.
		if (row >= tagLibrary.getTags().size())
			tt = new TagDescriptor();
		else
			tt = (TagDescriptor) tagLibrary.getTags().get(row);
		
		switch (col)
		{
			// Column 0, labelled Name, is stored through setClassName.
			case 0:
				tt.setClassName(aValue.toString());
				break;
			case 1:
				tt.setTagClass(aValue.toString());
				break;
			case 2:
				tt.setTeiClass(aValue.toString());
				break;
			case 3:
				tt.setDescription(aValue.toString());
				break;
		}
		// After any edit, a null or empty tag class is replaced with
		// javax.servlet.jsp.tagext.TagSupport, so a tag created by typing only its name still gets
		// a class.
		if (tt.getTagClass() == null || tt.getTagClass().equals(""))
			tt.setTagClass("javax.servlet.jsp.tagext.TagSupport");
		
		// Adding last means library listeners already see the edited value and tag class on the
		// new descriptor.
		if (row >= tagLibrary.getTags().size())
			tagLibrary.addTag(tt);			
	}
	
	/**
	 * Every column reports String, and the Class is cached after the first lookup.
	 */
	public Class getColumnClass(int col)
	{
		if (stringClass != null)
			return stringClass;
		
		return stringClass = loadClass("java.lang.String");
	}

	private static Class stringClass;

	private static Class loadClass(String cname) 
	{
		try {
			return Class.forName(cname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}
