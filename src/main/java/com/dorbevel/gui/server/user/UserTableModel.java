/*
 * Shows the users held by the interactor's administrator as a three-column Swing table of
 * username, real name and description. The list is fetched when the model is built and again on
 * each loadUsers call, which then tells any attached table to redraw.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.server.administration.BasicUserInfo;

import java.rmi.RemoteException;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class UserTableModel extends AbstractTableModel
{
  private UserInteractor interactor;
  private int size;
  private List users;
  
  /**
   * Asks for the user count first, then requests that many users from index 0, so the whole list
   * arrives in one call.
   */
  public void loadUsers() throws RemoteException {
    size = interactor.getAdministrator().getUserCount();
    users = interactor.getAdministrator().getUsers(0,size);
    fireTableDataChanged();
  }
  
  public int getRowCount() {
    return users.size();
  }
  
  public int getColumnCount() {
    return 3;
  }
  
  public String getColumnName(int col) {
    switch (col) {
      case 0 : return "Username";
      case 1 : return "Real name";
      default : return "Description";
    }
  }
  
  public Object getValueAt(int row,int col) {
    BasicUserInfo user = (BasicUserInfo)users.get(row);
    switch (col) {
      case 0 : return user.getUsername();
      case 1 : return user.getRealname();
      default : return user.getDescription();
    }
  }

  /**
   * The users are loaded before the constructor returns, so a remote failure stops construction.
   */
  public UserTableModel(UserInteractor interactor)
  throws RemoteException {
    this.interactor = interactor;
    loadUsers();
  }
  
}
