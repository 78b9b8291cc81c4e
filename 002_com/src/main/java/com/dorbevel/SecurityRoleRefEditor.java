/*
 * Panel editing one SecurityRoleRef. Name and description are committed on focus loss, and the
 * mapped role is picked from a combo backed by SecurityRolesComboBoxModel over the holder's roles.
 * setRoleRef loads a reference and rebuilds the combo model only when the holder object changes.
 * In read-only mode every label and input is disabled.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.SecurityRolesComboBoxModel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SecurityRoleRefEditor extends JPanel
		implements FocusListener, ItemListener {
	protected JTextField nameField = new JTextField();

	protected JTextArea descriptionArea = new JTextArea(50, 50);

	protected JComboBox roleComboBox;

	protected JLabel nameLabel = new JLabel("Role name");

	protected JLabel mappedRoleLabel = new JLabel("Mapped role");

	protected JLabel descriptionLabel = new JLabel("Description");

	protected SecurityRoleRef roleRef;

	/**
	 * Last holder the combo model was built for; it starts null, so the first setRoleRef always
	 * builds one.
	 */
	protected EntryListenable webApp;

	public SecurityRoleRefEditor(boolean readOnly) {
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Caps the maximum height at the preferred height so BoxLayout does not stretch the
		// single-line field vertically.
		nameField.setMaximumSize(new Dimension(nameField.getMaximumSize().width,
				nameField.getPreferredSize().height));
		// no role reference is set yet while constructing
		if (roleRef != null) {
			nameField.setText(roleRef.getName3());
			descriptionArea.setText(roleRef.getDescription());
		}
		roleComboBox = new JComboBox();
		roleComboBox.addItemListener(this);
		nameField.addFocusListener(this);
		descriptionArea.addFocusListener(this);
		if (readOnly) {
			nameLabel.setEnabled(false);
			nameField.setEnabled(false);
			mappedRoleLabel.setEnabled(false);
			roleComboBox.setEnabled(false);
			descriptionLabel.setEnabled(false);
			descriptionArea.setEnabled(false);
		}

		descriptionArea.setPreferredSize(new Dimension(10000, 10000));

		add(nameLabel);
		add(nameField);
		add(descriptionLabel);
		add(new JScrollPane(descriptionArea));
		add(mappedRoleLabel);
		add(roleComboBox);
	}

	/**
	 * Any selection change, including one made by code, writes the role link, so roleRef must
	 * already be set.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == roleComboBox) {
			roleRef.setRoleLink(roleComboBox.getSelectedItem().toString());
		}
	}

	public void focusLost(FocusEvent e) {
		Object source = e.getSource();
		// The name is stored through setClassName and read back through getName3.
		if (source == nameField)
			roleRef.setClassName(nameField.getText());
		else if (source == descriptionArea)
			roleRef.setDescription(descriptionArea.getText());
	}

	public void focusGained(FocusEvent e) {
	}

	public void setRoleRef(EntryListenable webApp, SecurityRoleRef roleRef) {
		this.roleRef = roleRef;
		// Compared by identity. Loading a second reference from the same holder keeps the existing
		// model and its selection; setRoleRef does not select the reference's current role link.
		if (this.webApp != webApp) {
			roleComboBox.setModel(new SecurityRolesComboBoxModel(webApp, false));
		}
		nameField.setText(roleRef.getName3());
		descriptionArea.setText(roleRef.getDescription());
		// Assigned after the comparison so the check above sees the previous holder.
		this.webApp = webApp;
	}
}// SecurityRoleRefEditor
