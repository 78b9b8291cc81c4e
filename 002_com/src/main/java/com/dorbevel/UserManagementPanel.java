/*
 * Swing panel for managing users and groups through a user interactor. It shows two tables backed
 * by table models, each with add, configure and delete buttons. The panel listens to both tables'
 * selections, enabling configure and delete only while a valid row is selected. actionPerformed
 * handles every button: deletions and group creation call the interactor and then refresh the
 * matching model. Adding a user and configuring a user or group are passed to runnables queued on
 * the event thread.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.GroupTableModel;
import com.dorbevel.gui.server.user.UserInteractor;
import com.dorbevel.gui.server.user.UserTableModel;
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

public class UserManagementPanel extends JPanel implements ActionListener,ListSelectionListener {
	UserInteractor interactor;

	UserTableModel userTableModel;
	private JTable userTable;
	GroupTableModel groupTableModel;
	private JTable groupTable;
	
	private JButton addUserButton=UiUtil.createButton("Add user",DetailTreePanel.iconSet.getIcon("addUser"));
	private JButton configureUserButton=UiUtil.createButton("Configure",DetailTreePanel.iconSet.getIcon("configureUser"));
	private JButton deleteUsersButton=UiUtil.createButton("Delete selected",DetailTreePanel.iconSet.getIcon("removeUsers"));
	private JButton addGroupButton=UiUtil.createButton("Add group",DetailTreePanel.iconSet.getIcon("addGroup"));
	private JButton configureGroupButton=UiUtil.createButton("Configure",DetailTreePanel.iconSet.getIcon("configureGroup"));
	private JButton deleteGroupsButton=UiUtil.createButton("Delete selected",DetailTreePanel.iconSet.getIcon("removeGroups"));
	
	/**
	 * Runs on selection changes in either table and recomputes all four buttons. getSelectedRow
	 * returns -1 when nothing is selected, which disables them.
	 */
	public void valueChanged(ListSelectionEvent e) {
		configureUserButton.setEnabled(userTable.getSelectedRow()>=0 && userTable.getSelectedRow()<userTableModel.getRowCount());
		configureGroupButton.setEnabled(groupTable.getSelectedRow()>=0 && groupTable.getSelectedRow()<groupTableModel.getRowCount());
		
		deleteUsersButton.setEnabled(userTable.getSelectedRow()>=0 && userTable.getSelectedRow()<userTableModel.getRowCount());
		deleteGroupsButton.setEnabled(groupTable.getSelectedRow()>=0 && groupTable.getSelectedRow()<groupTable.getRowCount());
	}
	
	/**
	 * The models are built from the interactor before the tables that display them. Configure and
	 * delete buttons start disabled until valueChanged sees a selection.
	 */
	public UserManagementPanel(UserInteractor interactor) throws RemoteException {
		this.interactor=interactor;
		
		userTableModel=new UserTableModel(interactor);
		userTable=new JTable(userTableModel);

		groupTableModel=new GroupTableModel(interactor,false);
		groupTable=new JTable(groupTableModel);

		userTable.getSelectionModel().addListSelectionListener(this);
		groupTable.getSelectionModel().addListSelectionListener(this);
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

		JPanel userPanel=new JPanel();
		
		userPanel.setLayout(new BoxLayout(userPanel,BoxLayout.Y_AXIS));
		userPanel.setBorder(BorderFactory.createTitledBorder("Users"));

		JPanel groupPanel=new JPanel();
		
		groupPanel.setLayout(new BoxLayout(groupPanel,BoxLayout.Y_AXIS));
		
		groupPanel.setBorder(BorderFactory.createTitledBorder("Groups"));
		
		addUserButton.addActionListener(this);
		configureUserButton.addActionListener(this);
		configureUserButton.setEnabled(false);
		
		deleteUsersButton.addActionListener(this);
		addGroupButton.addActionListener(this);
		configureGroupButton.addActionListener(this);
		configureGroupButton.setEnabled(false);
		
		deleteGroupsButton.addActionListener(this);
		
		deleteUsersButton.setEnabled(false);
		deleteGroupsButton.setEnabled(false);

		JPanel userButtonPanel=new JPanel();
		
		userButtonPanel.add(addUserButton);
		userButtonPanel.add(configureUserButton);
		userButtonPanel.add(deleteUsersButton);
		userButtonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			
		userPanel.add(new JScrollPane(userTable));
		userPanel.add(userButtonPanel);
		
		groupPanel.add(new JScrollPane(groupTable));
		
		JPanel groupButtonPanel=new JPanel();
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
	
	/**
	 * Chooses the action by event source. Remote errors and I/O errors from storing configuration
	 * are shown as message dialogs instead of being passed on.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource()==addUserButton) {
				SwingUtilities.invokeLater(new AddUserAction(this));
			}
			else if(e.getSource()==configureUserButton) {
				// Column 0 of the selected row supplies the user name passed to the configuration
				// dialog.
				String user=userTable.getValueAt(userTable.getSelectedRow(),0).toString();
				
				SwingUtilities.invokeLater(new UserConfigDialog(this,user));
			}
			else if(e.getSource()==configureGroupButton) {
				String group=groupTable.getValueAt(groupTable.getSelectedRow(),0).toString();
				
				SwingUtilities.invokeLater(new GroupConfigDialog(this,group));
			}
			else if(e.getSource()==deleteUsersButton) {
				// Collects the names from column 0 of every selected row, so one interactor call
				// removes several users. For example, selecting rows 0 and 2 sends those two
				// names.
				List userNames=new ArrayList();
				int[] selectedRows=userTable.getSelectedRows();

				for(int q=0;q<selectedRows.length;q++)
					userNames.add(userTableModel.getValueAt(selectedRows[q],0).toString());

				// The refresh comes after removal, so the table shows the updated list. If removal
				// throws, no refresh happens.
				interactor.removeUsers(userNames);
				userTableModel.refresh();
			}
			else if(e.getSource()==addGroupButton) {
				GroupInfoPanel panel=new GroupInfoPanel();
				
				// The group is added only when the dialog returns OK; cancelling does nothing. An
				// InstantiationException while reading the panel shows an error, and no group is
				// added.
				if(JOptionPane.showOptionDialog(this,panel,"Add Group",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null)==JOptionPane.OK_OPTION) {
					try {
						BasicGroupInfo groupInfo=panel.getGroupInfo();

						interactor.addGroup(groupInfo);
						groupTableModel.refresh();
					}
					catch(InstantiationException ex) {
						JOptionPane.showMessageDialog(this,ex.getMessage(),"Error creating group",JOptionPane.ERROR_MESSAGE);						
					}
				}
			}
			else if(e.getSource()==deleteGroupsButton) {
				List groupNames=new ArrayList();
				int[] selectedRows=groupTable.getSelectedRows();

				for(int q=0;q<selectedRows.length;q++)
					groupNames.add(groupTableModel.getValueAt(selectedRows[q],0).toString());

				interactor.removeGroups(groupNames);
				groupTableModel.refresh();
			}
		}
		catch(RemoteException ex) {
			JOptionPane.showMessageDialog(this,ex.getMessage(),"Communication error",JOptionPane.ERROR_MESSAGE);
		}
		catch(IOException ex) {
			JOptionPane.showMessageDialog(this,ex.getMessage(),"Error storing config",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Collects the names of BasicGroupInfo elements into a new set. Duplicate names collapse into
	 * one, and an element of any other type throws ClassCastException.
	 */
	public static Set getGroupNames(Set groups) {
		Set groupNames=new HashSet();
		
		for(Iterator i=groups.iterator();i.hasNext();) {
			groupNames.add(((BasicGroupInfo)i.next()).getName());
		}
		
		return groupNames;
	}
}
