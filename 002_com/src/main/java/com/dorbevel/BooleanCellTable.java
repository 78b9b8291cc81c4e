/*
 * Swaps the cell renderer and editor for single cells in column 2 of an
 * EnvironmentEntryTableModel, based on the value each cell holds now. A Boolean value gets the
 * table's default Boolean renderer and editor, so it shows as a check box. Any other value, any
 * other column and any other model use JTable's usual column-based choice. Both lookups share one
 * cached Boolean class.
 */
package com.dorbevel;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class BooleanCellTable extends JTable {
	public BooleanCellTable(TableModel tableModel) {
		super(tableModel);
	}

	/**
	 * Filled the first time either lookup meets a Boolean value, then reused by both.
	 */
	static private Class booleanClass;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
	 * throws clause.
	 */
	static private Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * The choice is made row by row. In column 2, a row holding Boolean.TRUE gets the Boolean
	 * renderer. The blank trailing row reads as "" from getCellValue, so it gets the column
	 * default.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
		if (this.getModel() instanceof EnvironmentEntryTableModel && column == 2) {

			EnvironmentEntryTableModel tableModel = (EnvironmentEntryTableModel) this.getModel();
			Object value = tableModel.getCellValue(row, column);

			if (value != null && value instanceof Boolean) {
				if (booleanClass == null)
					booleanClass = classForName("java.lang.Boolean");
				return this.getDefaultRenderer(booleanClass);
			} else {
				return super.getCellRenderer(row, column);
			}
		} else {
			return super.getCellRenderer(row, column);
		}
	}

	/**
	 * Follows the same test as getCellRenderer, so the editor matches what the cell shows.
	 */
	public TableCellEditor getCellEditor(int row, int column) {
		if (this.getModel() instanceof EnvironmentEntryTableModel && column == 2) {

			EnvironmentEntryTableModel tableModel = (EnvironmentEntryTableModel) this.getModel();
			Object value = tableModel.getCellValue(row, column);

			if (value != null && value instanceof Boolean) {
				if (booleanClass == null)
					booleanClass = classForName("java.lang.Boolean");
				return this.getDefaultEditor(booleanClass);
			} else {
				return super.getCellEditor(row, column);
			}
		} else {
			return super.getCellEditor(row, column);
		}
	}

}
