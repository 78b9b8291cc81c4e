/*
 * Editor panel for a servlet descriptor. It adds a class or path field, a parameter table, a
 * load-on-startup check box and a startup-priority field to the base panel's fields. A descriptor
 * with a JSP page is edited through its page path, and any other through its name. Each field's
 * value is written back to the descriptor when the field loses focus. Toggling the check box turns
 * preloading on or off and enables or disables the priority controls to match.
 */
package com.dorbevel;

import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ServletPanel extends ItemEditorPanel implements ItemListener, FocusListener {
	private ServletDescriptor servletDescriptor;
	private JTextField nameField2 = new JTextField();
	private JTextField priorityField = new JTextField();
	private JLabel priorityLabel = new JLabel("Startup priority");
	private JCheckBox loadOnStartupBox = new JCheckBox("Load on startup");

	public ServletPanel(ServletDescriptor servletDescriptor, boolean readOnly) {
		super(servletDescriptor, "Display name", "Servlet name", "Description", readOnly, !readOnly);
		this.servletDescriptor = servletDescriptor;

		// The label shows which value nameField2 edits. focusLost uses the same test to pick the
		// setter.
		if (servletDescriptor.getJspPage() != null) {
			this.add(new JLabel("Path"));
		} else {
			this.add(new JLabel("Class"));
		}

		if (readOnly) {
			this.nameField2.setEditable(false);
			this.loadOnStartupBox.setEnabled(false);
			this.priorityField.setEditable(false);
		}

		this.add(this.nameField2);
		this.add(new JLabel("Paremeters"));
		ParameterTableModel tableModel = new ParameterTableModel(servletDescriptor, readOnly);
		servletDescriptor.addPropertyListener(tableModel);
		JTable table = new JTable(tableModel);
		this.add(new JScrollPane(table));

		this.add(this.loadOnStartupBox);

		this.add(this.priorityLabel);
		this.add(this.priorityField);

		this.nameField2.setText(
				(servletDescriptor.getJspPage() != null) ? servletDescriptor.getJspPage() : servletDescriptor.getName());
		this.loadOnStartupBox.setSelected(servletDescriptor.isPreload());
		// Without preload, the priority controls are disabled and left blank. With preload, the
		// field shows the current initialization order.
		if (!this.servletDescriptor.isPreload()) {
			this.priorityLabel.setEnabled(false);
			this.priorityField.setEnabled(false);
		} else {
			this.priorityField.setText(String.valueOf(servletDescriptor.getInitializationOrder()));
		}

		// Listeners are added after the starting values are set, so the setSelected call above
		// does not reach itemStateChanged.
		this.loadOnStartupBox.addItemListener(this);
		this.nameField2.addFocusListener(this);
		this.priorityField.addFocusListener(this);
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == this.loadOnStartupBox) {
			if (this.loadOnStartupBox.isSelected()) {
				this.servletDescriptor.setPreload(true);
				this.priorityField.setText(String.valueOf(servletDescriptor.getInitializationOrder()));
				this.priorityLabel.setEnabled(true);
				this.priorityField.setEnabled(true);
			} else {
				// Turning preload off resets the order to -1 and clears the field. Turning it on
				// shows whatever order the descriptor holds at that moment.
				this.servletDescriptor.setPreload(false);
				this.servletDescriptor.setInitializationOrder(-1);
				this.priorityField.setText("");
				this.priorityLabel.setEnabled(false);
				this.priorityField.setEnabled(false);
			}
		}
	}

	public void focusLost(FocusEvent e) {
		Object source = e.getSource();
		if (source == this.nameField2) {
			if (this.servletDescriptor.getJspPage() != null) {
				this.servletDescriptor.setJspPage(this.nameField2.getText());
			} else {
				this.servletDescriptor.setName4(this.nameField2.getText());
			}
		} else if (source == this.priorityField) {
			// Non-numeric text is ignored, and the field is reset to the stored order in either
			// case. For example, typing "abc" over 3 shows 3 again.
			try {
				this.servletDescriptor.setInitializationOrder(Integer.parseInt(this.priorityField.getText()));
			} catch (NumberFormatException ex) {
			}
			this.priorityField.setText(String.valueOf(this.servletDescriptor.getInitializationOrder()));
		} else {
			// Focus loss on any other field, such as the base panel's, is handled by
			// ItemEditorPanel.
			super.focusLost(e);
		}
	}

}
