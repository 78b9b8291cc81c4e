/*
 * Table model over the environment entries held by container _fz, one row per entry. Outside
 * deployment there is one more blank row for adding entries. The model registers itself with the
 * container and redraws the whole table on any property change. At deployment only the Value
 * column is editable and values go through _vp; otherwise every column is editable and values go
 * through _nl.
 */
package com.dorbevel.client.assembler;

import com.dorbevel._fz;
import com.dorbevel.server.deployment.EnvironmentEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class EnvironmentEntryTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String[] COLUMN_NAMES =
    new String[] {"Name","Type","Value","Description"};

  protected _fz container;

  boolean deployment;

  public EnvironmentEntryTableModel(_fz ec,boolean deployment)
  {
    this.deployment = deployment;
    this.container = ec;
    this.container._eg(this);
  }

  public String getColumnName(int idx)
  {
    return COLUMN_NAMES[idx];
  }

  public Object getValueAt(int row,int col)
  {
    // The blank add row shows "" in every column.
    if (row>=container._pg().size())
      return "";

    EnvironmentEntry entry = (EnvironmentEntry)container._pg().get(row);

    if (col==0)
      return entry._av();
    else
    if (col==1)
      return entry._au();
    else
    if (col==2)
    {
      try
      {
        // An invalid stored value shows as null and stays in the entry.
        return entry._vo();
      }
      catch (InstantiationException ie)
      {
        // the stored value is invalid
        return null;
      }
    }
    else
      return entry._bu();
  }

  public void setValueAt(Object value,int row,int col)
  {
    EnvironmentEntry entry = null;

    // Editing the blank row builds a new java.lang.String entry named "newEntry" and appends it
    // with _vq only after the edit has been applied.
    if (row>=container._pg().size())
      entry = new EnvironmentEntry("newEntry","","java.lang.String",null);
    else
      entry = (EnvironmentEntry)container._pg().get(row);

    if (col==0)
    {
      // Clearing the name of an existing row removes that entry by its index; on the blank row the
      // edit is dropped.
      if (value.toString().equals(""))
      {
        if (row>=container._pg().size())
          return;
        container._ph(row);
        return;
      }
      else
        entry._ba(value.toString());
    }
    else
    if (col==1)
      entry._hd(value.toString());
    else
    if (col==2)
    {
      if (deployment)
        entry._vp(value.toString());
      else
        entry._nl(value.toString());
    }
    else
      entry._by(value.toString());

    if (row>=container._pg().size())
      container._vq(entry);
  }

  public boolean isCellEditable(int row,int col)
  {
    // At deployment only the Value column is editable; otherwise every column is.
    if (deployment)
    {
      if (col==2)
        return true;
      else
        return false;
    }
    return true;
  }

  public int getRowCount()
  {
    // The extra add row exists only outside deployment.
    return container._pg().size()+(deployment ? 0 : 1);
  }

  public int getColumnCount()
  {
    return 4;
  }

  public void propertyChange(PropertyChangeEvent pce)
  {
    fireTableDataChanged();
  }
}
