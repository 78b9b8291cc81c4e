/*
 * Form for creating or editing a user. With no ExtensiveUserInfo it shows an editable username
 * field; otherwise it shows the username as a heading and prefills the other fields. Group
 * membership is kept in the groups set, which the add and remove buttons change and then push to
 * the table model. createUserInfo reads the fields and that set into a new ExtensiveUserInfo.
 * valueChanged keeps the remove button enabled only while a table row is selected.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.GroupMembershipTableModel;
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

public class UserEditPanel
    extends JPanel
    implements ActionListener, ListSelectionListener {
    private JTextField usernameField = new JTextField();
    private JTextField realNameField = new JTextField();
    private JTextField passwordField = new JPasswordField();
    private JTextField confirmPasswordField = new JPasswordField();
    private JTextArea descriptionArea = new JTextArea();
    private JLabel statusLabel = new JLabel();
    private JTable groupTable;
    /**
     * Null when creating a user, in which case createUserInfo takes the username from
     * usernameField.
     */
    private ExtensiveUserInfo userInfo;
    /**
     * Working membership set. It starts empty for a new user and is replaced by the info's groups
     * when editing.
     */
    private Set groups = new HashSet();
    /**
     * Names offered by the add-group chooser, as passed to the constructor.
     */
    private Set availableGroups;
    private GroupMembershipTableModel tableModel;
    private JButton addGroupButton =
        UiUtil.createButton("Add to group",
                            DetailTreePanel.iconSet
                                .getIcon("addGroup"));

    private JButton removeGroupButton =
        UiUtil.createButton("Delete from selected",
                            DetailTreePanel.iconSet
                                .getIcon("removeGroups"));

    /**
     * getSelectedRow is -1 with no selection, so the button is then disabled. The upper check
     * keeps it off for an index past the table's last row.
     */
    public void valueChanged(ListSelectionEvent event) {
        removeGroupButton
	    .setEnabled(groupTable.getSelectedRow() >= 0
			&& (groupTable.getSelectedRow()
                            < groupTable.getRowCount()));
    }
    
    public UserEditPanel(Set groupNames) {
        this(groupNames, null);
    }
    
    public UserEditPanel(Set groupNames, ExtensiveUserInfo info) {
        availableGroups = groupNames;
        userInfo = info;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // When editing, later adds and removes go into whatever set getGroups returned.
        if (info != null)
            groups = info.getGroups();
        if (info != null) {
            JLabel label = new JLabel(info.getUsername());
            UiUtil.setHeadingFont(label);
	    add(label);
        } else {
	    add(new JLabel("Username"));
	    add(usernameField);
        }
	add(new JLabel("Real name"));
	add(realNameField);
        // The password is prefilled, so saving without retyping it keeps the old value.
        if (info != null)
	    realNameField.setText(info.getRealName());
	add(new JLabel("Password"));
	add(passwordField);
        if (info != null)
	    passwordField.setText(info.getPassword());
	add(new JLabel("Description"));
        // Keeps the area's current preferred width and fixes its height at 100 pixels. The group
        // table below gets 60 the same way.
        descriptionArea.setPreferredSize(new Dimension
                                             ((int)
                                              (descriptionArea
                                                   .getPreferredSize()
                                                   .getWidth()),
                                              100));
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
	add(new JScrollPane(descriptionArea));
        if (info != null)
            descriptionArea.setText(info.getDescription());
        // For a new user the model starts with its own empty set rather than groups. The first add
        // or remove calls setGroups(groups) and joins the two.
        tableModel = new GroupMembershipTableModel(info == null ? new HashSet()
                                                                : info.getGroups());
        groupTable = new JTable(tableModel);
        groupTable
            .setPreferredSize(new Dimension((int)
                                            (groupTable.getPreferredSize()
                                                .getWidth()),
                                            60));
        addGroupButton.addActionListener(this);
        removeGroupButton.addActionListener(this);
        // Stays off until valueChanged sees a selected row.
        removeGroupButton.setEnabled(false);
        JPanel panel1 = new JPanel();
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
        panel1.setBorder(BorderFactory.createTitledBorder("Group memberships"));
        panel1.add(new JScrollPane(groupTable));
        JPanel panel2 = new JPanel();
        panel2.add(addGroupButton);
        panel2.add(removeGroupButton);
        panel2.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        panel1.add(panel2);
        groupTable.getSelectionModel().addListSelectionListener(this);
        add(panel1);
        usernameField
            .setToolTipText("The username which uniquely identifies this user");
        realNameField
            .setToolTipText("The real name (firstname + lastname) of the user "
                            + "if known");
        passwordField
            .setToolTipText("The password that the user authenticates with");
        confirmPasswordField
            .setToolTipText("Verification of the password");
        descriptionArea
            .setToolTipText("A short description of the user");
        addGroupButton
            .setToolTipText("Adds this user to a group");
        removeGroupButton
            .setToolTipText("Removes this user from the selected groups");
    }
    
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == addGroupButton) {
            // The chooser lists every available group, including ones the user already has. Adding
            // one again leaves the set unchanged.
            JComboBox comboBox = new JComboBox(availableGroups.toArray());
            // 0 is JOptionPane.OK_OPTION; Cancel or closing the dialog leaves groups as they were.
            if (JOptionPane.showConfirmDialog(this, comboBox,
					      "Select group to add",
					      JOptionPane.OK_CANCEL_OPTION,
					      JOptionPane.QUESTION_MESSAGE,
					      null)
		    == 0) {
                if (comboBox.getSelectedItem() != null)
                    groups.add(comboBox.getSelectedItem());
                tableModel.setGroups(groups);
            }
        } else if (event.getSource() == removeGroupButton) {
            // All selected names are read before setGroups runs, so every getValueAt still sees
            // the rows as they were when the button was pressed.
            int[] selectedRows = groupTable.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++)
                groups.remove(groupTable
                                  .getValueAt(selectedRows[i],
                                              0));
            tableModel.setGroups(groups);
            return;
        }
    }
    
    /**
     * AddUserAction calls this after the dialog closes with OK. For an edited user the username
     * comes from the original info, so it cannot change. The groups set is passed on as it stands.
     */
    public ExtensiveUserInfo createUserInfo() {
        return new ExtensiveUserInfo
                   (userInfo == null ? usernameField.getText()
                            : userInfo.getUsername(),
                    realNameField.getText(), descriptionArea.getText(),
                    passwordField.getText(), groups);
    }
}
