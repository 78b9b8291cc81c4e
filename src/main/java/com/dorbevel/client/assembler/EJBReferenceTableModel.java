/*
 * Table model over a container's EJB reference list, as returned by getLocales, with one row per
 * reference. Outside deployment mode an extra blank last row is shown, and editing it creates a
 * new reference. The deployment flag inverts which columns can be edited, and in that mode the
 * last column shows each reference's location. The whole table is refreshed on every change event
 * from the container.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.EjbReferenceContainer;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class EJBReferenceTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  /**
   * Column indexes 0 to 5 match the branches in getValueAt and setValueAt.
   */
  public final static String[] columnNames =
      new String[]
      {"Name", "Description", "Home", "Remote", "Type", "EJB Link"};
  protected EjbReferenceContainer container;
  boolean deployment;

  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  public Object getValueAt(int row, int col)
  {
    // The extra blank row shows empty strings in every column.
    if (row >= container.getLocales().size())
      return "";

    EJBReference reference = (EJBReference) container.getLocales().get(row);

    if (col == 0)
      return reference.getName();
    else if (col == 1)
      return reference.getDescription();
    else if (col == 2)
      return reference.getHome();
    else if (col == 3)
      return reference.getRemote();
    else if (col == 4)
      return reference.getType();
    else if (deployment)
      return reference.getLocation();
    else
      return "";
  }

  public void setValueAt(Object value, int row, int col)
  {
    EJBReference reference;

    // An edit on the blank row starts a reference named "newReference". It is added to the
    // container only after the value is set, so typing "ejb/Foo" in the name column produces a
    // reference named "ejb/Foo".
    if (row >= container.getLocales().size())
      reference = new EJBReference("newReference", false);
    else
      reference = (EJBReference) container.getLocales().get(row);

    if (col == 0) //name
    {
      // Clearing the name of an existing row removes that reference and refreshes the table.
      if (value.toString().equals("") &&
          (row < container.getLocales().size()))
      {
        container.removeEjbReference((EJBReference) container.getLocales().get(
            row));
        fireTableDataChanged();
        return;
      }
      else
        reference.setName(value.toString());
    }
    else if (col == 1) //description
    {
      reference.setDescription(value.toString());
    }
    else if (col == 2) //home
    {
      reference.setHome(value.toString());
    }
    else if (col == 3) //remote
    {
      reference.setRemote(value.toString());
    }
    else if (col == 4) //type
    {
      if (value != null && reference != null)
        reference.setType(value.toString());
    }
    else //link
    {
      reference.setLink(value.toString());
    }

    if (row >= container.getLocales().size())
      container.addEjbReference(reference);
  }

  public boolean isCellEditable(int row, int col)
  {
    boolean ret = false;

    if (col < 5)
      ret = true;

    // XOR with the mode: outside deployment, columns 0 to 4 can be edited and column 5 can't. In
    // deployment mode only column 5 can be edited.
    return ret ^ deployment;
  }

  public int getRowCount()
  {
    // For example, three references give 4 rows outside deployment mode and 3 inside it.
    return container.getLocales().size() + 1 - (deployment ? 1 : 0);
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    fireTableDataChanged();
  }

  public EJBReferenceTableModel(EjbReferenceContainer container,
                                boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;
    // Registering here makes propertyChange refresh the table whenever the container changes.
    this.container.addChangeListener(this);
  }
}
