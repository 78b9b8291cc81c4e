/*
 * Form panel editing one EjbRef. setEjbRef copies the reference's name, description, type, remote,
 * home and link into the widgets. Edits flow back into that same reference when a text widget or
 * the link combo loses focus, or when the type combo changes selection. The listeners use ejbRef
 * without a null check, so setEjbRef must run before the user can touch the panel. With readOnly
 * false only the link row is disabled; with readOnly true every input widget and every label
 * except the link label is disabled.
 */
package com.dorbevel;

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

public class EjbRefPanel extends JPanel
		implements ItemListener, FocusListener {
	protected EjbRef ejbRef;

	protected JTextField nameField = new JTextField();

	protected JTextArea descriptionArea = new JTextArea(50, 100);

	/**
	 * Only these two strings can be chosen, and the chosen string is written to the reference as
	 * its type.
	 */
	protected JComboBox typeComboBox = new JComboBox(new String[] {"Session",
		"Entity"});

	protected JTextField remoteField = new JTextField();

	protected JTextField homeField = new JTextField();

	protected JComboBox linkComboBox = new JComboBox();

	protected JLabel nameLabel = new JLabel("Name");

	protected JLabel descriptionLabel = new JLabel("Description");

	protected JLabel typeLabel = new JLabel("Type");

	protected JLabel remoteLabel = new JLabel("Remote");

	protected JLabel homeLabel = new JLabel("Home");

	protected JLabel linkLabel = new JLabel("Link");

	public EjbRefPanel(boolean readOnly) {
		// Registered before any reference is loaded, so selection changes made by setEjbRef also
		// reach itemStateChanged.
		typeComboBox.addItemListener(this);
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(nameLabel);
		add(nameField);
		add(descriptionLabel);
		add(new JScrollPane(descriptionArea));
		add(typeLabel);
		add(typeComboBox);
		add(remoteLabel);
		add(remoteField);
		add(homeLabel);
		add(homeField);
		add(linkLabel);
		add(linkComboBox);

		// Editable so a link name not in the (initially empty) list can be typed; focusLost stores
		// the selected or typed item's string.
		linkComboBox.setEditable(true);

		nameField.addFocusListener(this);
		descriptionArea.addFocusListener(this);
		remoteField.addFocusListener(this);
		homeField.addFocusListener(this);
		linkComboBox.addFocusListener(this);

		if (!readOnly) {
			linkLabel.setEnabled(false);
			linkComboBox.setEnabled(false);
		}

		else {
			nameLabel.setEnabled(false);
			descriptionLabel.setEnabled(false);
			typeLabel.setEnabled(false);
			remoteLabel.setEnabled(false);
			homeLabel.setEnabled(false);

			nameField.setEnabled(false);
			descriptionArea.setEnabled(false);
			typeComboBox.setEnabled(false);
			remoteField.setEnabled(false);
			homeField.setEnabled(false);
			linkComboBox.setEnabled(false);
		}
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == typeComboBox)
			ejbRef.setType(typeComboBox.getSelectedItem().toString());
	}

	public void setEjbRef(EjbRef ejbRef) {
		this.ejbRef = ejbRef;
		nameField.setText(ejbRef.getName3());
		descriptionArea.setText(ejbRef.getDescription());
		// Runs after ejbRef is reassigned, so an item event fired by this selection writes the
		// type into the newly loaded reference, not the previous one.
		typeComboBox.setSelectedItem(ejbRef.getType());
		remoteField.setText(ejbRef.getRemoteName());
		homeField.setText(ejbRef.getHomeName());
		linkComboBox.setSelectedItem(ejbRef.getEjbLink());
	}

	public void focusLost(FocusEvent e) {
		Object source = e.getSource();
		// The name is written through setClassName while setEjbRef reads it back through getName3;
		// the type combo is not handled here because itemStateChanged covers it.
		if (source == nameField)
			ejbRef.setClassName(nameField.getText());
		else if (source == descriptionArea)
			ejbRef.setDescription(descriptionArea.getText());
		else if (source == remoteField)
			ejbRef.setRemoteName(remoteField.getText());
		else if (source == homeField)
			ejbRef.setHomeName(homeField.getText());
		else if (source == linkComboBox)
			ejbRef.setEjbLink(linkComboBox.getSelectedItem().toString());
	}

	/**
	 * Nothing is committed on focus gain; only focusLost writes values.
	 */
	public void focusGained(FocusEvent e) {
	}
}
