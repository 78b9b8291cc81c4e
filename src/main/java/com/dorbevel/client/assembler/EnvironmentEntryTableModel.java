/*
 * Presents the container's environment entries (the list from getTagLibs) as a four-column table:
 * Name, Type, Value, Description. In design mode a blank row at the end lets the user add an entry
 * by editing it. In deployment mode there is no blank row, only Value is editable, and edits go to
 * the runtime value. Each property change from the container refreshes the whole table.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.EnvironmentEntryContainer;
import com.dorbevel.server.deployment.EnvironmentEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class EnvironmentEntryTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String columnNames[]
    = new String[] {"Name", "Type", "Value", "Description" };

  protected EnvironmentEntryContainer container;

  boolean deployment;


  public EnvironmentEntryTableModel(EnvironmentEntryContainer container, boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;
    container.addChangeListener(this);
  }

  public String getColumnName(int column)
  {
    return columnNames[column];
  }
 
  public Object getValueAt(int row, int column)
  {
    // A row at or past the list size is the trailing blank row, which shows empty strings.
    if (row >= container.getTagLibs().size())
      return "";

    EnvironmentEntry entry = (EnvironmentEntry)
      container.getTagLibs().get(row);

    if (column == 0)
      return entry.getName();
    else if (column == 1)
      return entry.getType();
    else if (column == 2)
    {
      try
      {
        return entry.resolveValue();
      }
      catch(InstantiationException ie)
      {
        // A value that cannot be resolved shows as null and stays in the entry.
        return null;
      }
    }
    else
      return entry.getDescription();
  }
 
  public void setValueAt(Object value, int row, int column)
  {
    EnvironmentEntry entry;

    // Editing the blank row builds a String-typed entry named "newEntry"; it joins the container
    // only after the edited field is applied.
    if (row >= container.getTagLibs().size())
      entry = new EnvironmentEntry("newEntry", "", "java.lang.String", null);
    else
      entry = (EnvironmentEntry)
        container.getTagLibs().get(row);

    // Clearing the name deletes that entry; on the blank row it simply returns, so no empty entry
    // is created.
    if (column == 0)
        if (value.toString().equals(""))
        {
          if (row >= container.getTagLibs().size())
            return;

          container.removeEnvironmentEntry(row);
          return;
        }
        else
          entry.setName(value.toString());
    else if (column == 1)
      entry.setType(value.toString());
    else if (column == 2)
      if (deployment)
        entry.setRuntimeValue(value.toString());
      else
        entry.setValue(value.toString());
    else
      entry.setDescription(value.toString());

    // Nothing has been added yet, so the same size test still picks out the blank row and adds the
    // new entry.
    if (row >= container.getTagLibs().size())
      container.addEnvironmentEntry(entry);
  }
 
  public boolean isCellEditable(int row, int column)
  {
    if (deployment)
    {
      boolean ret = false;
      if (column == 2)
        ret = true;
         
      return ret;
    }
    else
      return true;
  }
 
  public int getRowCount()
  {
    // Example: 3 entries give 4 rows in design mode (3 plus the blank row) and 3 rows in
    // deployment mode.
    return container.getTagLibs().size() + 1 - (deployment ? 1 : 0);
  }
 
  public int getColumnCount()
  {
    return 4;
  }
 
  /**
   * The property name is not inspected; any change refreshes every row.
   */
  public void propertyChange(PropertyChangeEvent pce)
  {
    fireTableDataChanged();
  }
 
}
