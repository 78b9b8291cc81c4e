/*
 * Editor panel for a filter descriptor that adds a class field and a parameter table below the
 * base panel's fields. The class field opens showing getName and writes its text back through
 * setName4 when it loses focus. Focus loss on any other field is passed to the base class.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class FilterPanel extends ItemEditorPanel implements ItemListener, FocusListener {
	private FilterDescriptor filterDescriptor;
	private JTextField nameField3 = new JTextField();

	public FilterPanel(FilterDescriptor filterDescriptor, boolean readOnly) {
		super(filterDescriptor, "Display name", "Filter name", "Description", readOnly, !readOnly);
		this.filterDescriptor = filterDescriptor;
		this.add(new JLabel("Class"));

		// In read-only mode the class field stays visible but cannot be edited, and the parameter
		// table is built with the same flag.
		if (readOnly) {
			this.nameField3.setEditable(false);
		}

		this.add(this.nameField3);
		this.add(new JLabel("Paremeters"));
		ParameterTableModel tableModel = new ParameterTableModel(filterDescriptor, readOnly);
		JTable table = new JTable(tableModel);
		this.add(new JScrollPane(table));

		this.nameField3.setText(filterDescriptor.getName());
		this.nameField3.addFocusListener(this);
	}

	/**
	 * Left empty: the panel is an item listener, but this constructor attaches it to no item
	 * source.
	 */
	public void itemStateChanged(ItemEvent e) {
	}

	public void focusLost(FocusEvent e) {
		Object source = e.getSource();
		if (source == this.nameField3) {
			this.filterDescriptor.setName4(this.nameField3.getText());
		} else {
			super.focusLost(e);
		}
	}

}
