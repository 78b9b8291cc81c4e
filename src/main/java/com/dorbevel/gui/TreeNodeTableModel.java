/*
 * Single-column table model that lists the string form of each child of a tree node, one row per
 * child, read from the node on every call.
 */
package com.dorbevel.gui;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeNode;

public class TreeNodeTableModel extends AbstractTableModel
{
  private TreeNode node;
  private String columnName;

  public Object getValueAt(int row, int column)
  {
    // The column index is ignored.
    return this.node.getChildAt(row).toString();
  }

  public String getColumnName(int column)
  {
    return this.columnName;
  }

  public int getColumnCount()
  {
    return 1;
  }

  public int getRowCount()
  {
    // Nothing here fires change events, so after the node changes, the table has to be refreshed
    // some other way.
    return this.node.getChildCount();
  }

  public TreeNodeTableModel(TreeNode node, String columnName)
  {
    this.node = node;
    this.columnName = columnName;
  }
}
