/*
 * Form for creating or editing a user: username, real name, password, description and a list of
 * group memberships. With no user, a username field is shown and its text is used; with a user,
 * the name appears as a heading and cannot be edited. Membership edits change the groupNames set
 * and then rebuild the table from it through setGroups, so getUserInfo returns the set, not the
 * table. The groups offered for adding come from the set passed to the constructor.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.ComponentUtils;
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
  // Variables ..........................................................................
  private JTextField usernameField;
  private JTextField realnameField;
  private JTextField passwordField;
  private JTextField passwordVerificationField;
  private JTextArea descriptionArea;
  private JLabel groups;
  private JTable groupMembershipTable;

  private ExtensiveUserInfo user;
  /**
   * Current memberships: an empty set at first, replaced by the set from user.getGroupNames() when
   * editing, and changed in place by the add and delete buttons.
   */
  private Set groupNames;
  /**
   * The set given to the constructor, used as the choices in the add dialog.
   */
  private Set availableGroups;
  private GroupMembershipTableModel groupMembershipTableModel;

  private JButton addGroupButton;
  private JButton deleteGroupsButton;

  // Implementation .....................................................................
  public ExtensiveUserInfo getUserInfo()
  {
    // When editing, the username comes from the original user, since no username field is shown
    // then.
    return new ExtensiveUserInfo(user == null ? usernameField.getText() : user.getUsername(),
                                 realnameField.getText(),
                                 descriptionArea.getText(),
                                 passwordField.getText(),
                                 groupNames);
  }



  public void actionPerformed(ActionEvent ae)
  {
    if(ae.getSource() == addGroupButton)
    {
      // Every available group is listed, including ones already held; adding one of those changes
      // nothing because groupNames is a set.
      Object[] groupValues = availableGroups.toArray();
      JComboBox groupComboBox = new JComboBox(groupValues);
      if(JOptionPane.showConfirmDialog(this, groupComboBox, "Select group to add", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.OK_OPTION)
      {
        // A null selection, as when no groups are available, adds nothing; the table is still
        // rebuilt.
        if(groupComboBox.getSelectedItem() != null) groupNames.add(groupComboBox.getSelectedItem());
        groupMembershipTableModel.setGroups(groupNames);
      }
    }
    else if(ae.getSource() == deleteGroupsButton)
    {
      // Names are read through the table while it still shows the old list; the model changes only
      // at setGroups below, so each selected index still points at its own name.
      int[] selectedRows = groupMembershipTable.getSelectedRows();
      for(int i = 0; i < selectedRows.length; i++)
        groupNames.remove(groupMembershipTable.getValueAt(selectedRows[i], 0));
      groupMembershipTableModel.setGroups(groupNames);
    }
  }



  public void valueChanged(ListSelectionEvent lse)
  {
    // Delete is enabled only while a membership row is selected.
    this.deleteGroupsButton.setEnabled(groupMembershipTable.getSelectedRow() >= 0 && groupMembershipTable.getSelectedRow() < groupMembershipTable.getRowCount());
  }



  /**
   * Creates the fields, buttons and an empty membership set; must run before the constructor uses
   * or replaces them.
   */
  private final void initComponents()
  {
    usernameField               = new JTextField();
    realnameField               = new JTextField();
    passwordField               = new JPasswordField();
    passwordVerificationField   = new JPasswordField();
    descriptionArea             = new JTextArea();
    groups                      = new JLabel();
    groupNames                  = new HashSet();

    addGroupButton              = ComponentUtils.createButton("Add to group",               AssemblerPanel.iconRenderer.getPropertyIcon("addGroup"));
    deleteGroupsButton          = ComponentUtils.createButton("Delete from selected",       AssemblerPanel.iconRenderer.getPropertyIcon("removeGroups"));
  }



  public UserPropertiesPanel(Set groupNames)
  {
    this(groupNames, null);
  }



  public UserPropertiesPanel(Set groupNames, ExtensiveUserInfo user)
  {
    initComponents();
    this.availableGroups = groupNames;
    this.user = user;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    // When editing, memberships start from the user's groups.
    if(user != null) this.groupNames = user.getGroupNames();
    if(user != null)
    {
      JLabel usernameLabel = new JLabel(user.getUsername());
      ComponentUtils.makeHeadingFont(usernameLabel);
      add(usernameLabel);
    }
    else
    {
      add(new JLabel("Username"));
      add(usernameField);
    }
    add(new JLabel("Real name"));
    add(realnameField);
    if(user != null) realnameField.setText(user.getRealname());
    add(new JLabel("Password"));
    add(passwordField);
    // When editing, the stored password is placed in the field.
    if(user != null) passwordField.setText(user.getPassword());
    add(new JLabel("Description"));
    JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea);
    descriptionScrollPane.setPreferredSize(new Dimension((int)descriptionArea.getPreferredSize().getWidth(), 100));
    // Wraps at word boundaries so long text stays within the 100-pixel-high pane.
    descriptionArea.setLineWrap(true);
    descriptionArea.setWrapStyleWord(true);
    add(descriptionScrollPane);
    if(user != null) descriptionArea.setText(user.getDescription());

    // The model sorts its own list built from this set, so later changes to groupNames appear only
    // after another setGroups call.
    groupMembershipTableModel = new GroupMembershipTableModel(user == null ? new HashSet() : user.getGroupNames());
    groupMembershipTable = new JTable(groupMembershipTableModel);
    // Fixes the table's visible height at 60 pixels and keeps its default width.
    groupMembershipTable.setPreferredScrollableViewportSize(new Dimension((int)groupMembershipTable.getPreferredSize().getWidth(), 60));

    this.addGroupButton.addActionListener(this);
    this.deleteGroupsButton.addActionListener(this);

    // Starts disabled until a row is selected.
    this.deleteGroupsButton.setEnabled(false);

    // create panel for group membership table
    JPanel groupPanel = new JPanel();
    groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.Y_AXIS));
    groupPanel.setBorder(BorderFactory.createTitledBorder("Group memberships"));
    groupPanel.add(new JScrollPane(groupMembershipTable));

    // create button panel for buttons which modify group memberships
    JPanel adminGroupsPanel = new JPanel();
    adminGroupsPanel.add(this.addGroupButton);
    adminGroupsPanel.add(this.deleteGroupsButton);
    adminGroupsPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    groupPanel.add(adminGroupsPanel);

    // Selection changes reach valueChanged, which enables the delete button.
    this.groupMembershipTable.getSelectionModel().addListSelectionListener(this);
    add(groupPanel);

    usernameField.setToolTipText("The username which uniquely identifies this user");
    realnameField.setToolTipText("The real name (firstname + lastname) of the user if known");
    passwordField.setToolTipText("The password that the user authenticates with");
    passwordVerificationField.setToolTipText("Verification of the password");
    descriptionArea.setToolTipText("A short description of the user");

    addGroupButton.setToolTipText("Adds this user to a group");
    deleteGroupsButton.setToolTipText("Removes this user from the selected groups");
  }
}
