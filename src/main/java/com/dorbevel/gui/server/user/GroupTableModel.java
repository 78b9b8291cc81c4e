/*
 * Lists groups from the remote administrator in a two-column table of name and description.
 * loadGroups asks for the group count, then fetches that many groups from index 0 using the stored
 * recursive flag, and signals a full refresh. The constructor loads once, so creating the model
 * already needs a reachable administrator and can throw RemoteException.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.server.administration.BasicGroupInfo;

import java.rmi.RemoteException;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class GroupTableModel
    extends AbstractTableModel
{
  // Variables ..........................................................................
  private UserInteractor interactor;
  private int size;
  private List groups;
  private boolean recursive;

  // Implementation .....................................................................
  public void loadGroups()
      throws RemoteException
  {
    this.size = interactor.getAdministrator().getGroupCount();
    this.groups = interactor.getAdministrator().getGroups(0, this.size, this.recursive);
    fireTableDataChanged();
  }



  public int getRowCount()
  {
    return groups.size();
  }



  public int getColumnCount()
  {
    return 2;
  }



  public String getColumnName(int columnIndex)
  {
    switch(columnIndex)
    {
    case 0:
      return "Name";
    default:
      return "Description";
    }
  }



  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // Rows hold the BasicGroupInfo objects returned by getGroups.
    BasicGroupInfo group = (BasicGroupInfo)groups.get(rowIndex);
    switch(columnIndex)
    {
    case 0:
      return group.getName();
    // Any column index other than 0 gives the description.
    default:
      return group.getDescription();
    }
  }



  public GroupTableModel(UserInteractor interactor, boolean recursive)
      throws RemoteException
  {
    this.interactor = interactor;
    this.recursive = recursive;
    loadGroups();
  }
}
