/*
 * Administration screen with a users table and a groups table, each with add, configure and delete
 * buttons. One actionPerformed dispatches on the event source: adding a user and configuring a
 * user or group are queued as runnables through SwingUtilities.invokeLater, while group creation
 * and the deletes call the UserInteractor directly and then reload the affected model. One
 * valueChanged handles selection in both tables and leaves configure and delete disabled unless a
 * row is selected. Static accessors hand the private interactor and both models to any code
 * holding a panel.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.AddUserAction;
import com.dorbevel.ComponentUtils;
import com.dorbevel.EditUserAction;
import com.dorbevel.GroupConfigAction;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.server.administration.BasicGroupInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserAdministrationPanel
    extends JPanel
    implements ActionListener, ListSelectionListener
{
  // Variables ..........................................................................
  private UserInteractor interactor;

  private UserTableModel userModel;
  private JTable userTable;

  private GroupTableModel groupModel;
  private JTable groupTable;

  // toolbar buttons user editing

  private JButton addUserButton;

  private JButton configureUserButton;

  private JButton deleteUsersButton;

  // toolbar button in group editing
  private JButton addGroupButton;

  private JButton configureGroupButton;

  private JButton deleteGroupsButton;

  // Implementation .....................................................................
  public void actionPerformed(ActionEvent ae)
  {
    // Remote and storage errors from any branch end in an error dialog here instead of reaching
    // the caller.
    try
    {
      // add or configure a user
      if(ae.getSource() == addUserButton)
      {
        // Queued on the event queue; the action gets this panel and runs after this handler
        // returns.
        SwingUtilities.invokeLater(new AddUserAction(this));
      }
      else if(ae.getSource() == configureUserButton)
      {
        // The button is enabled only while a row is selected, so getSelectedRow does not return -1
        // here.
        String username = userTable.getValueAt(userTable.getSelectedRow(), 0).toString();
        SwingUtilities.invokeLater(new EditUserAction(this, username));
      }
      else if(ae.getSource() == configureGroupButton)
      {
        // Column 0 of the group model is the group name, which the queued action receives.
        String groupname = groupTable.getValueAt(groupTable.getSelectedRow(), 0).toString();
        SwingUtilities.invokeLater(new GroupConfigAction(this, groupname));
      }
      // delete one or more users
      else if(ae.getSource() == deleteUsersButton)
      {
        // Names are gathered from the model before anything is removed, then one remote call
        // removes them all and the list is reloaded from the server.
        List usernames = new ArrayList();
        int[] selectedRows = userTable.getSelectedRows();
        for(int i = 0; i < selectedRows.length; i++)
          usernames.add(userModel.getValueAt(selectedRows[i], 0).toString());
        interactor.removeUsers(usernames);
        userModel.loadUsers();
      }
      else if (ae.getSource() == addGroupButton)
      {
        // A new empty form is shown in an OK/Cancel dialog; only OK sends the group to the server.
        GroupPropertiesPanel propertiesPanel = new GroupPropertiesPanel();
        if(JOptionPane.showOptionDialog(this, propertiesPanel, "Add Group", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null) == JOptionPane.OK_OPTION)
        {
          try
          {
            interactor.addGroup(propertiesPanel.getGroupInfo());
            // Reload so the new group shows; skipped if addGroup throws.
            groupModel.loadGroups();
          }
          catch (InstantiationException ex)
          {
            // An InstantiationException from addGroup is reported here; remote and IO errors go to
            // the outer handlers.
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error creating group", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
      else if(ae.getSource() == deleteGroupsButton)
      {
        List groupnames = new ArrayList();
        int[] selectedRows = groupTable.getSelectedRows();
        for(int i = 0; i < selectedRows.length; i++)
          groupnames.add(groupModel.getValueAt(selectedRows[i], 0).toString());
        interactor.removeGroups(groupnames);
        groupModel.loadGroups();
      }
    }
    catch(RemoteException re)
    {
      // RemoteException extends IOException, so it has to be caught first to get its own title; in
      // the other order this catch would not compile.
      JOptionPane.showMessageDialog(this, re.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE);
    }
    catch(IOException ioe)
    {
      JOptionPane.showMessageDialog(this, ioe.getMessage(), "Error storing config", JOptionPane.ERROR_MESSAGE);
    }
  }



  public void valueChanged(ListSelectionEvent lse)
  {
    // Runs for selection changes in either table, and all four buttons are recomputed each time.
    // The upper bound rejects a selected index that lies past the rows after a reload.
    this.configureUserButton.setEnabled(userTable.getSelectedRow() >= 0 && userTable.getSelectedRow() < userModel.getRowCount());
    this.configureGroupButton.setEnabled(groupTable.getSelectedRow() >= 0 && groupTable.getSelectedRow() < groupModel.getRowCount());
    this.deleteUsersButton.setEnabled(userTable.getSelectedRow() >= 0 && userTable.getSelectedRow() < userModel.getRowCount());
    this.deleteGroupsButton.setEnabled(groupTable.getSelectedRow() >= 0 && groupTable.getSelectedRow() < groupTable.getRowCount());
  }



  /**
   * Maps a set of BasicGroupInfo to the set of their names; entries with the same name become one,
   * and any element of another type fails the cast.
   */
  public static Set getGroupNames(Set groups)
  {
    Set set = new HashSet();
    for(Iterator i = groups.iterator(); i.hasNext();)
    {
      BasicGroupInfo group = (BasicGroupInfo)i.next();
      set.add(group.getName());
    }
    return set;
  }



  /**
   * These static accessors give code holding a panel its private interactor and models.
   */
  public static UserInteractor getInteractor(UserAdministrationPanel panel)
  {
    return panel.interactor;
  }



  public static UserTableModel getUserModel(UserAdministrationPanel panel)
  {
    return panel.userModel;
  }



  public static GroupTableModel getGroupModel(UserAdministrationPanel panel)
  {
    return panel.groupModel;
  }



  /**
   * Creates the six buttons with icons looked up by key; must run before the constructor attaches
   * listeners to them.
   */
  private final void initComponents()
  {
    this.addUserButton      = ComponentUtils.createButton("Add user",          AssemblerPanel.iconRenderer.getPropertyIcon("addUser"));
    this.configureUserButton= ComponentUtils.createButton("Configure",         AssemblerPanel.iconRenderer.getPropertyIcon("configureUser"));
    this.deleteUsersButton  = ComponentUtils.createButton("Delete selected",   AssemblerPanel.iconRenderer.getPropertyIcon("removeUsers"));
    this.addGroupButton     = ComponentUtils.createButton("Add group",         AssemblerPanel.iconRenderer.getPropertyIcon("addGroup"));
    this.configureGroupButton=ComponentUtils.createButton("Configure",         AssemblerPanel.iconRenderer.getPropertyIcon("configureGroup"));
    this.deleteGroupsButton = ComponentUtils.createButton("Delete selected",   AssemblerPanel.iconRenderer.getPropertyIcon("removeGroups"));
  }



  /**
   * Both models load from the server while they are built, so a RemoteException here means no
   * panel is created.
   */
  public UserAdministrationPanel(UserInteractor interactor)
      throws RemoteException
  {
    initComponents();
    this.interactor = interactor;
    this.userModel = new UserTableModel(interactor);
    this.userTable = new JTable(userModel);
    // false: groups are fetched without the recursive flag.
    this.groupModel = new GroupTableModel(interactor, false);
    this.groupTable = new JTable(groupModel);
    // This panel listens to both selection models, so valueChanged cannot tell which table fired.
    this.userTable.getSelectionModel().addListSelectionListener(this);
    this.groupTable.getSelectionModel().addListSelectionListener(this);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JPanel userPanel = new JPanel();
    userPanel.setLayout(new BoxLayout(userPanel, BoxLayout.Y_AXIS));
    userPanel.setBorder(BorderFactory.createTitledBorder("Users"));
    JPanel groupPanel = new JPanel();
    groupPanel.setLayout(new BoxLayout(groupPanel, BoxLayout.Y_AXIS));
    groupPanel.setBorder(BorderFactory.createTitledBorder("Groups"));

    this.addUserButton.addActionListener(this);
    this.configureUserButton.addActionListener(this);
    // Configure and delete stay disabled until valueChanged sees a selection.
    this.configureUserButton.setEnabled(false);
    this.deleteUsersButton.addActionListener(this);

    this.addGroupButton.addActionListener(this);
    this.configureGroupButton.addActionListener(this);
    this.configureGroupButton.setEnabled(false);
    this.deleteGroupsButton.addActionListener(this);

    this.deleteUsersButton.setEnabled(false);
    this.deleteGroupsButton.setEnabled(false);

    // add components to panels

    // user panel
    JPanel userButtonPanel = new JPanel();
    userButtonPanel.add(this.addUserButton);
    userButtonPanel.add(this.configureUserButton);
    userButtonPanel.add(this.deleteUsersButton);
    userButtonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    userPanel.add(new JScrollPane(this.userTable));
    userPanel.add(userButtonPanel);

    // group panel
    groupPanel.add(new JScrollPane(this.groupTable));
    JPanel groupButtonPanel = new JPanel();
    groupButtonPanel.add(this.addGroupButton);
    groupButtonPanel.add(this.configureGroupButton);
    groupButtonPanel.add(this.deleteGroupsButton);
    groupButtonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    groupPanel.add(groupButtonPanel);

    add(userPanel);
    add(groupPanel);

    this.addUserButton.setToolTipText("Adds/creates a new user account");
    this.configureUserButton.setToolTipText("Configures the selected user");
    this.deleteUsersButton.setToolTipText("Deletes the currently selected users");

    this.addGroupButton.setToolTipText("Adds/creates a new group");
    this.configureGroupButton.setToolTipText("Configures the selected group");
    this.deleteGroupsButton.setToolTipText("Deletes the currently selected groups");
  }
}
