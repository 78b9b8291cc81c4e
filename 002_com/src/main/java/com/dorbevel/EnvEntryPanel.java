/*
 * Editor for one EnvEntry built on ItemEditorPanel, adding a type combo and a value field below
 * the inherited fields. setEnvEntry loads an entry, and a value is committed when the field loses
 * focus or the type changes. commitValue writes the raw text and redisplays the entry's converted
 * object, rolling back when conversion throws InstantiationException. The readOnly flag chooses
 * setMappedValue over setValue rather than blocking value edits. For a read-only java.lang.Boolean
 * entry the text field is swapped for a checkbox that stores "true" or "false".
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnvEntryPanel extends ItemEditorPanel
		implements FocusListener, ItemListener {
	protected EnvEntry envEntry;

	protected boolean readOnly;

	protected JComboBox typeComboBox = AppFrame.createTypeComboBox();

	protected JTextField valueField = new JTextField();

	protected JCheckBox valueCheckBox = new JCheckBox("Value");

	protected JLabel typeLabel = new JLabel("Type");

	protected JLabel valueLabel2 = new JLabel("Value");

	/**
	 * Records which value widget is currently in the panel, so each swap removes and adds
	 * components only once per direction.
	 */
	protected boolean checkBoxShown;

	public EnvEntryPanel(boolean readOnly) {
		super(null, "Name", "Description", readOnly, !readOnly);
		UiUtil.fixFieldHeight(valueField);
		this.readOnly = readOnly;
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		typeComboBox.addItemListener(this);
		valueField.addFocusListener(this);

		if (readOnly) {
			typeLabel.setEnabled(false);
			typeComboBox.setEnabled(false);
		}
		add(typeLabel);
		add(typeComboBox);
		add(valueLabel2);
		add(valueField);
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == typeComboBox) {
			envEntry.setType(typeComboBox.getSelectedItem().toString());
			// A type change can make the current text convert differently, so the value is
			// recommitted under the new type.
			commitValue();
		} else if (e.getSource() == valueCheckBox) {
			envEntry.setMappedValue(valueCheckBox.isSelected() ? "true"
					: "false");
		}
	}

	/**
	 * If the value cannot be built, the exception is ignored and the field is cleared.
	 */
	public void setEnvEntry(EnvEntry envEntry) {
		setModel(envEntry);
		this.envEntry = envEntry;
		// The listener is detached while the combo is loaded so that showing an entry does not
		// call setType and commitValue on it.
		typeComboBox.removeItemListener(this);
		typeComboBox.setSelectedItem(envEntry.getType());
		typeComboBox.addItemListener(this);
		try {
			valueField.setText(envEntry.getObject().toString());
		} catch (InstantiationException e) {
			valueField.setText("");
		}

		// Checkbox mode applies only to read-only panels showing a Boolean type; any other case
		// restores the text field if the checkbox is showing.
		if (((readOnly) && ((envEntry.getType().equals("java.lang.Boolean"))))) {
			if (!checkBoxShown) {
				remove(valueLabel2);
				remove(valueField);
				add(valueCheckBox);
				checkBoxShown = true;
			}
			try {
				valueCheckBox.setSelected(((Boolean) envEntry.getObject())
						.booleanValue());
			} catch (InstantiationException e) {
			}
			// Removing before adding keeps exactly one registration however often setEnvEntry
			// runs, since Swing listener lists accept duplicates.
			valueCheckBox.removeItemListener(this);
			valueCheckBox.addItemListener(this);
		} else if (checkBoxShown) {
			remove(valueCheckBox);
			add(valueLabel2);
			add(valueField);
			checkBoxShown = false;
		}
	}

	public void focusLost(FocusEvent e) {
		if (e.getSource() == valueField)
			commitValue();
	}

	protected void commitValue() {
		// restores the previous value if the entered one cannot be converted
		String oldValue;
		// Captured before the write, because after setValue or setMappedValue the previous object
		// can no longer be read.
		try {
			oldValue = envEntry.getObject().toString();
		} catch (InstantiationException ie) {
			oldValue = "";
		}
		// Example: the entry holds 5 and the user types abc; if getObject then throws, 5 is
		// written back and shown again.
		try {
			if (!readOnly)
				envEntry.setValue(valueField.getText());
			else
				envEntry.setMappedValue(valueField.getText());
			valueField.setText(envEntry.getObject().toString());
		} catch (InstantiationException ie) {
			if (!readOnly)
				envEntry.setValue(oldValue);
			else
				envEntry.setMappedValue(oldValue);
			// If even the restored old value cannot be built, the field is left empty.
			try {
				valueField.setText(envEntry.getObject().toString());
			} catch (InstantiationException ie2) {
				valueField.setText("");
			}
		}
	}

	public void focusGained(FocusEvent e) {
	}
}
