/*
 * Administers users and groups through a UserInteractor, using two titled tables that each have
 * add, configure and delete buttons. One ActionListener dispatches every button by event source,
 * and one ListSelectionListener recomputes the button states for both tables. Adding and
 * configuring users, and configuring groups, are handed to runnables queued with
 * SwingUtilities.invokeLater. Adding a group is done inline through a GroupPropertiesPanel dialog.
 * Deletions collect column 0 of the selected rows, call the interactor, then call the matching
 * model's _aa. Static accessors expose the private interactor and models to code holding a panel
 * reference.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel._eib;
import com.dorbevel._ejb;
import com.dorbevel._ekb;
import com.dorbevel._lc;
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

public class UserAdministrationPanel extends JPanel implements ActionListener, ListSelectionListener
{
  private UserInteractor interactor;
  private UserTableModel userModel;
  private JTable userTable;
  private GroupTableModel groupModel;
  private JTable groupTable;
  private JButton addUserButton = _lc._cf("Add user",AssemblerPanel._au._ce("addUser"));
  private JButton configureUserButton = _lc._cf("Configure",AssemblerPanel._au._ce("configureUser"));
  private JButton deleteUsersButton = _lc._cf("Delete selected",AssemblerPanel._au._ce("removeUsers"));
  private JButton addGroupButton = _lc._cf("Add group",AssemblerPanel._au._ce("addGroup"));
  private JButton configureGroupButton = _lc._cf("Configure",AssemblerPanel._au._ce("configureGroup"));
  private JButton deleteGroupsButton = _lc._cf("Delete selected",AssemblerPanel._au._ce("removeGroups"));

  public UserAdministrationPanel(UserInteractor interactor) throws RemoteException
  {
    super();
    this.interactor = interactor;
    this.userModel = new UserTableModel(interactor);
    this.userTable = new JTable(userModel);
    this.groupModel = new GroupTableModel(interactor,false);
    this.groupTable = new JTable(groupModel);
    userTable.getSelectionModel().addListSelectionListener(this);
    groupTable.getSelectionModel().addListSelectionListener(this);

    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    JPanel userPanel = new JPanel();
    userPanel.setLayout(new BoxLayout(userPanel,BoxLayout.Y_AXIS));
    userPanel.setBorder(BorderFactory.createTitledBorder("Users"));
    JPanel groupPanel = new JPanel();
    groupPanel.setLayout(new BoxLayout(groupPanel,BoxLayout.Y_AXIS));
    groupPanel.setBorder(BorderFactory.createTitledBorder("Groups"));

    addUserButton.addActionListener(this);
    configureUserButton.addActionListener(this);
    // Configure and delete buttons start disabled because both tables begin with no selection;
    // valueChanged enables them.
    configureUserButton.setEnabled(false);
    deleteUsersButton.addActionListener(this);
    addGroupButton.addActionListener(this);
    configureGroupButton.addActionListener(this);
    configureGroupButton.setEnabled(false);
    deleteGroupsButton.addActionListener(this);
    deleteUsersButton.setEnabled(false);
    deleteGroupsButton.setEnabled(false);
    JPanel userButtonPanel = new JPanel();
    userButtonPanel.add(addUserButton);
    userButtonPanel.add(configureUserButton);
    userButtonPanel.add(deleteUsersButton);
    userButtonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    userPanel.add(new JScrollPane(userTable));
    userPanel.add(userButtonPanel);
    groupPanel.add(new JScrollPane(groupTable));
    JPanel groupButtonPanel = new JPanel();
    groupButtonPanel.add(addGroupButton);
    groupButtonPanel.add(configureGroupButton);
    groupButtonPanel.add(deleteGroupsButton);
    groupButtonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    groupPanel.add(groupButtonPanel);
    add(userPanel);
    add(groupPanel);
    addUserButton.setToolTipText("Adds/creates a new user account");
    configureUserButton.setToolTipText("Configures the selected user");
    deleteUsersButton.setToolTipText("Deletes the currently selected users");
    addGroupButton.setToolTipText("Adds/creates a new group");
    configureGroupButton.setToolTipText("Configures the selected group");
    deleteGroupsButton.setToolTipText("Deletes the currently selected groups");
  }

  public void actionPerformed(ActionEvent evt)
  {
    // RemoteException must be caught before IOException because it is a subclass, and the reverse
    // order would not compile. Remote failures show as communication errors, and other IO failures
    // as config storage errors.
    try{
    if (evt.getSource()==addUserButton)
    {
      // The runnable is queued to run later on the event thread instead of inside this handler,
      // and it receives this panel as its argument.
      SwingUtilities.invokeLater(new _ekb(this));
    }
    else if (evt.getSource()==configureUserButton)
    {
      // getSelectedRow returns the first selected row, so with several rows selected only that one
      // is configured. The button is enabled only while that row is in range.
      String username = userTable.getValueAt(userTable.getSelectedRow(),0).toString();
      SwingUtilities.invokeLater(new _ejb(this,username));
    }
    else if (evt.getSource()==configureGroupButton)
    {
      String groupName = groupTable.getValueAt(groupTable.getSelectedRow(),0).toString();
      SwingUtilities.invokeLater(new _eib(this,groupName));
    }
    else if (evt.getSource()==deleteUsersButton)
    {
      List usernames = new ArrayList();
      int[] rows = userTable.getSelectedRows();
      for (int i=0; i<rows.length; i++)
      {
        // Collects the column-0 value of each selected row. For selected rows {0, 2} this gives
        // two strings, which are sent together in one _se call.
        usernames.add(userModel.getValueAt(rows[i],0).toString());
      }
      interactor._se(usernames);
      userModel._aa();
    }
    else if (evt.getSource()==addGroupButton)
    {
      GroupPropertiesPanel panel = new GroupPropertiesPanel();
      // Only OK proceeds; cancelling or closing the dialog discards the form.
      if (JOptionPane.showOptionDialog(this,panel,"Add Group",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null)==JOptionPane.OK_OPTION)
      {
        try
        {
          // An InstantiationException from _sd is reported here and the group table model is not
          // reloaded; RemoteException and IOException reach the outer catches.
          interactor._sd(panel._cd());
          groupModel._aa();
        }
        catch(InstantiationException e)
        {
          JOptionPane.showMessageDialog(this,e.getMessage(),"Error creating group",JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    else if (evt.getSource()==deleteGroupsButton)
    {
      List groupnames = new ArrayList();
      int[] rows = groupTable.getSelectedRows();
      for (int i=0; i<rows.length; i++)
      {
        groupnames.add(groupModel.getValueAt(rows[i],0).toString());
      }
      // Same pattern as user deletion, using column 0 of the group table and _sf.
      interactor._sf(groupnames);
      groupModel._aa();
    }
    }catch(RemoteException e){JOptionPane.showMessageDialog(this,e.getMessage(),"Communication error",JOptionPane.ERROR_MESSAGE);}
    catch(IOException e){JOptionPane.showMessageDialog(this,e.getMessage(),"Error storing config",JOptionPane.ERROR_MESSAGE);}
  }

  public void valueChanged(ListSelectionEvent evt)
  {
    // Shared by both tables, so any selection change in either one recomputes all four button
    // states. Each button is enabled only while its table's first selected row is within range.
    configureUserButton.setEnabled(userTable.getSelectedRow()>=0 && userTable.getSelectedRow()<userModel.getRowCount());
    configureGroupButton.setEnabled(groupTable.getSelectedRow()>=0 && groupTable.getSelectedRow()<groupModel.getRowCount());
    deleteUsersButton.setEnabled(userTable.getSelectedRow()>=0 && userTable.getSelectedRow()<userModel.getRowCount());
    deleteGroupsButton.setEnabled(groupTable.getSelectedRow()>=0 && groupTable.getSelectedRow()<groupTable.getRowCount());
  }

  /**
   * Maps a set of BasicGroupInfo to the set of their _av values. Two groups with equal _av values
   * collapse into one entry, and an empty input gives an empty result. Any element of another type
   * causes a ClassCastException.
   */
  public static Set _cg(Set groups)
  {
    Set names = new HashSet();
    for (Iterator i = groups.iterator(); i.hasNext();)
    {
      BasicGroupInfo info = (BasicGroupInfo)i.next();
      names.add(info._av());
    }
    return names;
  }

  /**
   * These static accessors return the panel's private fields, letting code outside the instance
   * use the same interactor and models.
   */
  public static UserInteractor _df(UserAdministrationPanel panel)
  {
    return panel.interactor;
  }

  public static UserTableModel _dh(UserAdministrationPanel panel)
  {
    return panel.userModel;
  }

  public static GroupTableModel _sa(UserAdministrationPanel panel)
  {
    return panel.groupModel;
  }
}
