/*
 * Presents the owner's client-jar paths as a one-column table. An editable table adds one blank
 * row at the end for entering a new path. The table reloads whenever the owner reports a
 * "clientJars" property change.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ClientJarsTableModel extends AbstractTableModel implements PropertyChangeListener
{
  private boolean readOnly;

  private EjbJarDescriptor clientJarsOwner;

  public ClientJarsTableModel (EjbJarDescriptor owner, boolean readonly)
  {
    this.readOnly = readonly;
    this.clientJarsOwner = owner;

    clientJarsOwner.addPropertyListener (this);
  }
  
  public boolean isCellEditable (int row, int column)
  {
    return ! readOnly;
  }

  public String getColumnName (int row)
  {
    return "Path";
  }  

  public int getRowCount ()
  {
    return clientJarsOwner.getClientJars ().size() + (readOnly ? 0 : 1);
  }

  public int getColumnCount ()
  {
    return 1;
  }
  
  public void propertyChange (PropertyChangeEvent e)
  {
    if (e.getPropertyName().equals ("clientJars"))
      fireTableDataChanged ();  
  }

  public Object getValueAt (int row, int column)
  {
    return row < clientJarsOwner.getClientJars ().size() ? (Object)clientJarsOwner.getClientJars ().get(row) : "";
  }

  /**
   * Editing replaces the old path: any existing path at the row is removed, then the new text is
   * added unless it is empty. So clearing a cell deletes that jar, and typing into the blank row
   * adds one.
   */
  public void setValueAt (Object to, int row , int column)
  {
    if (row < clientJarsOwner.getClientJars ().size())
      clientJarsOwner.removeClientJar ((String)getValueAt (row, column));

    if (! to.toString ().equals (""))
      clientJarsOwner.addClientJar (to.toString ());
    
  }

}
