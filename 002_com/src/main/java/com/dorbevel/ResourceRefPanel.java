/*
 * Form panel for one ResourceRef. setResourceRef fills the name, description, type, authentication
 * checkbox and location combo. When an ApplicationDeployer is given, the location choices come
 * from its findResourceLocations for the reference's type and transaction mode. Name, description,
 * type and authentication are written back on focus loss, and location on selection change. In
 * read-only mode those four inputs are disabled and the name appears as a heading label; otherwise
 * the location row is disabled.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ResourceRefPanel extends JPanel
		implements FocusListener, ItemListener {
	protected ResourceRef resourceRef;

	protected JTextField nameField = new JTextField();

	protected JTextArea descriptionArea = new JTextArea(50, 25);

	protected JComboBox typeComboBox = AppFrame.createDataSourceComboBox();

	protected JComboBox locationComboBox = new JComboBox();

	protected JCheckBox authCheckBox = new JCheckBox(
			"Container-managed authentication");

	protected JLabel nameLabel = new JLabel("Name");

	protected JLabel descriptionLabel = new JLabel("Description");

	protected JLabel typeLabel = new JLabel("Type");

	protected JLabel locationLabel = new JLabel("Location");

	/**
	 * May be null; then the location combo stays an editable free-text box.
	 */
	private ApplicationDeployer homeLookup;

	private boolean readOnly;

	public ResourceRefPanel(boolean readOnly, ApplicationDeployer homeLookup)
			throws RemoteException, InstantiationException {
		this.homeLookup = homeLookup;
		this.readOnly = readOnly;
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		nameField.addFocusListener(this);
		descriptionArea.addFocusListener(this);
		typeComboBox.addFocusListener(this);
		// Location commits on selection rather than focus, so setSelectedItem in setResourceRef
		// also writes the chosen location back into the reference.
		locationComboBox.addItemListener(this);
		authCheckBox.addFocusListener(this);

		if (readOnly) {
			nameField.setEnabled(false);
			descriptionLabel.setEnabled(false);
			// The description is made non-editable rather than disabled.
			descriptionArea.setEditable(false);
			typeLabel.setEnabled(false);
			typeComboBox.setEnabled(false);
			authCheckBox.setEnabled(false);
		} else {
			locationLabel.setEnabled(false);
			locationComboBox.setEnabled(false);
		}

		// In read-only mode the name field and description label are left out; the name label
		// serves as a heading that setResourceRef fills with the name.
		if (!readOnly) {
			add(nameLabel);
			add(nameField);
			add(descriptionLabel);
		} else {
			UiUtil.setHeadingFont(nameLabel);
			add(nameLabel);
		}
		add(new JScrollPane(descriptionArea));
		add(typeLabel);
		add(typeComboBox);
		add(authCheckBox);
		add(locationLabel);
		add(locationComboBox);
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == locationComboBox) {
			resourceRef.setLocation(locationComboBox.getSelectedItem()
					.toString());
		}
	}

	/**
	 * Type is committed only here, so a type picked in the combo reaches the reference when focus
	 * leaves it.
	 */
	public void focusLost(FocusEvent e) {
		Object source = e.getSource();
		if (source == nameField)
			resourceRef.setClassName(nameField.getText());
		else if (source == descriptionArea)
			resourceRef.setDescription(descriptionArea.getText());
		else if (source == typeComboBox)
			resourceRef.setType(typeComboBox.getSelectedItem().toString());
		else if (source == authCheckBox)
			resourceRef.setContainerAuthenticated(authCheckBox.isSelected());
	}

	public void focusGained(FocusEvent e) {
	}

	public void setResourceRef(ResourceRef resourceRef)
			throws InstantiationException, RemoteException {
		this.resourceRef = resourceRef;
		nameField.setText(resourceRef.getName3());
		descriptionArea.setText(resourceRef.getDescription());
		typeComboBox.setSelectedItem(resourceRef.getType());
		authCheckBox.setSelected(resourceRef.isContainerAuthenticated());
		if (homeLookup != null) {
			Set locations = homeLookup.findResourceLocations(
					resourceRef.getType(),
					resourceRef.getTransactionMode());
			// An empty result keeps the previous model. For example, locations {A, B} listed for
			// an earlier reference stay offered if this lookup returns none.
			if (locations.size() > 0)
				locationComboBox.setModel(new DefaultComboBoxModel(locations
						.toArray()));
			// With a deployer, only listed locations can be chosen.
			locationComboBox.setEditable(false);
		} else
			locationComboBox.setEditable(true);
		// A null location leaves whatever the combo currently selects.
		if (resourceRef.getLocation() != null)
			locationComboBox.setSelectedItem(resourceRef.getLocation());

		if (readOnly)
			nameLabel.setText(resourceRef.getName3());
	}
}
