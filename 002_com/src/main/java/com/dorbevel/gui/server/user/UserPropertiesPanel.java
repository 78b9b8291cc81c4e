/*
 * Builds a vertical Swing form for creating a new user or editing an existing one, with a table of
 * group memberships and buttons to add or remove groups. When a user object is passed, its values
 * prefill the fields, and the username appears as a fixed label instead of an editable field.
 * Group changes are kept in the groupNames set. actionPerformed edits that set and hands it back
 * to the table model, and valueChanged keeps the remove button in step with the table selection.
 * createUserInfo reads the current field values and that set into a new ExtensiveUserInfo.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.server.administration.ExtensiveUserInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserPropertiesPanel
	extends JPanel
	implements ActionListener, ListSelectionListener
{
	private JTextField    usernameField                = new JTextField();
	private JTextField    realnameField                = new JTextField();
	private JTextField    passwordField                = new JPasswordField();
	private JTextField    passwordVerificationField    = new JPasswordField();
	private JTextArea     descriptionArea              = new JTextArea();
	private JLabel        groups                       = new JLabel();
	private JTable        groupMembershipTable;
	private ExtensiveUserInfo   user;
	/**
	 * Working set of group names. It starts empty for a new user, is replaced by the user's set in
	 * the constructor, and is then edited by the add and remove buttons.
	 */
	private Set           groupNames                   = new HashSet();
	/**
	 * Choices offered by the add-group dialog; this class only reads it.
	 */
	private Set           availableGroups;
	private GroupMembershipTableModel	groupMembershipTableModel;

	private JButton       addGroupButton               = _lc._cf("Add to group", AssemblerPanel._au._ce("addGroup"));
	private JButton       deleteGroupsButton           = _lc._cf("Delete from selected", AssemblerPanel._au._ce("removeGroups"));

	public UserPropertiesPanel(Set availableGroups)
	{
		this(availableGroups, null);
	}

	/**
	 * With a null user every field starts empty and the username is typed in; otherwise the
	 * username cannot be edited here.
	 */
	public UserPropertiesPanel(
		Set availableGroups, 
		ExtensiveUserInfo user
	)
	{
		this.availableGroups = availableGroups;
		this.user = user;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		if (user != null)
			groupNames = user._cg();
		
		if (user != null)
		{
			JLabel usernameLabel = new JLabel(user._ch());
			_lc._ci(usernameLabel);
			add(usernameLabel);
		}
		else
		{
			add(new JLabel("Username"));
			add(usernameField);
		}

		add(new JLabel("Real name"));
		add(realnameField);
		
		if (user != null) 
		{
			realnameField.setText(user._cj()); 
		}

		add(new JLabel("Password"));
		add(passwordField);

		if (user != null) 
		{
			passwordField.setText(user._ck());
		}

		add(new JLabel("Description"));
		// Only the scroll pane's height is fixed at 100; the width keeps whatever the text area
		// computes for itself.
		JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea);
		descriptionScrollPane.setPreferredSize(
			new Dimension(
				(int)descriptionArea.getPreferredSize().getWidth(), 100));
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		add(descriptionScrollPane);
		if (user != null) descriptionArea.setText(user._bu());
		

		// The table starts from a fresh empty set for a new user, or else from the user's own set.
		groupMembershipTableModel = 
			new GroupMembershipTableModel(
				user == null ? new HashSet() : user._cg());
		groupMembershipTable = new JTable(groupMembershipTableModel);
		groupMembershipTable.setPreferredScrollableViewportSize(
			new Dimension(
				(int)groupMembershipTable.getPreferredSize().getWidth(), 60));
		addGroupButton.addActionListener(this);
		deleteGroupsButton.addActionListener(this);
		// Stays disabled until valueChanged sees a selected row.
		deleteGroupsButton.setEnabled(false);
		JPanel groupPanel = new JPanel();
		groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.Y_AXIS));
		groupPanel.setBorder(BorderFactory.createTitledBorder("Group memberships"));
		groupPanel.add(new JScrollPane(groupMembershipTable));
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(addGroupButton);
		buttonPanel.add(deleteGroupsButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		groupPanel.add(buttonPanel);

		groupMembershipTable.getSelectionModel().addListSelectionListener(this);

		add(groupPanel);
		
		usernameField.setToolTipText("The username which uniquely identifies this user");
		realnameField.setToolTipText("The real name (firstname + lastname) of the user if known");
		passwordField.setToolTipText("The password that the user authenticates with");
		passwordVerificationField.setToolTipText("Verification of the password");
		descriptionArea.setToolTipText("A short description of the user");

		addGroupButton.setToolTipText("Adds this user to a group");
		deleteGroupsButton.setToolTipText("Removes this user from the selected groups");
	}

	public ExtensiveUserInfo createUserInfo()
	{
		// An existing user keeps its original username, since the label that shows it cannot be
		// edited; only a new user's name comes from the username field.
		return 
			new ExtensiveUserInfo(
				user == null ? usernameField.getText() : user._ch(),
				realnameField.getText(),
				descriptionArea.getText(),
				passwordField.getText(),
				groupNames);
	}
		
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == addGroupButton) 
		{
			// The dialog offers every available group, including ones already in groupNames;
			// choosing one of those again leaves the set unchanged.
			Object availableGroupArray[] = availableGroups.toArray();
			JComboBox groupComboBox = new JComboBox(availableGroupArray);
			if (
				JOptionPane.showConfirmDialog(
					this,
					groupComboBox, 
					"Select group to add", 
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null) == JOptionPane.OK_OPTION)
			{
				// An empty group list gives a combo box with no selection, so pressing OK then
				// adds nothing.
				if (groupComboBox.getSelectedItem() != null)
					groupNames.add(groupComboBox.getSelectedItem());
				groupMembershipTableModel._aa(groupNames);
			}
		}
		else if (event.getSource() == deleteGroupsButton) 
		{
			int selectedRows[] = groupMembershipTable.getSelectedRows();
			// The name in column 0 of each selected row is removed from groupNames by value.
			for (int i = 0; i < selectedRows.length; i++)
			{
				groupNames.remove(groupMembershipTable.
					getValueAt(selectedRows[i], 0));
			}
			groupMembershipTableModel._aa(groupNames);
		}
	}

	public void valueChanged(ListSelectionEvent event)
	{
		// getSelectedRow gives -1 when nothing is selected, so the button is enabled only for a
		// row index from 0 up to one less than the row count.
		deleteGroupsButton.setEnabled(
			groupMembershipTable.getSelectedRow() >= 0 &&
			groupMembershipTable.getSelectedRow() < 
				groupMembershipTable.getRowCount());
	}
}
