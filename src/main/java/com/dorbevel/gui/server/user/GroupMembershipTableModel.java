/*
 * Shows a set of group names as a sorted, single-column Swing table; each setGroups call rebuilds
 * the row list from the set and tells attached tables to redraw.
 */
package com.dorbevel.gui.server.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class GroupMembershipTableModel
    extends AbstractTableModel
{
  private List groups;
  private String name;


  public void setGroups(Set groups)
  {
    this.groups = new ArrayList(groups);
    // Sorting needs mutually comparable elements, and it works on the new list, so the caller's
    // set keeps its own order.
    Collections.sort(this.groups);
    fireTableDataChanged();
  }



  public GroupMembershipTableModel(Set groups)
  {
    setGroups(groups);
  }



  public int getRowCount()
  {
    return groups.size();
  }



  public int getColumnCount()
  {
    return 1;
  }



  public String getColumnName(int columnIndex)
  {
    return "Name";
  }



  public Object getValueAt(int rowIndex, int columnIndex)
  {
    return groups.get(rowIndex);
  }
}
