/*
 * Presents the container's resource references (the list from getEjbRefs) as Name, Description,
 * Type and Location columns. In design mode a trailing blank row adds a new reference when edited,
 * the first three columns are editable, and Location shows blank. In deployment mode there is no
 * blank row, and Location is the only editable column. Any property change from the container
 * refreshes the table.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ResourceReferenceContainer;
import com.dorbevel.server.deployment.ResourceReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ResourceReferenceTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String columnNames[]
    = new String[] {"Name", "Description", "Type", "Location" };

  protected ResourceReferenceContainer container;

  boolean deployment;
 
  public ResourceReferenceTableModel(ResourceReferenceContainer container, boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;
    this.container.addChangeListener(this);
  }
 
  public String getColumnName(int column)
  {
    return columnNames[column];
  }
 
  public Object getValueAt(int row, int column)
  {
    if (row >= container.getEjbRefs().size())
         return "";
 
    ResourceReference reference = (ResourceReference)
                              container.getEjbRefs().get(row);
        
    if (column == 0)
      return reference.getName();
    else if (column == 1)
      return reference.getDescription();
    else if (column == 2)
      return reference.getType();
    else 
      if (!deployment)
        return "";
      else
        return reference.getLocation();
  }
 
  public void setValueAt(Object value, int row, int column)
  {
    ResourceReference reference;
    if (row >= container.getEjbRefs().size())
    {
      try
      {
        // A new reference starts as "newReference" of type java.lang.String and joins the
        // container only after the edited field is set. The constructor's checked
        // InstantiationException is rethrown as an unchecked InternalError.
        reference = new ResourceReference("newReference", "java.lang.String", true);
      }
      catch(InstantiationException ie)
      {
        throw new InternalError("Error while instantiating: "+ie.getMessage());
      }
    }
    else
    {
      reference = (ResourceReference)container.getEjbRefs().get(row);
    }
 
    if (column == 0)
    {
      // An empty name removes that reference and refreshes the table at once; on the blank row it
      // does nothing.
      if (value.toString().equals(""))
      {
        if (row >= container.getEjbRefs().size())
          return;

        container.removeResourceReference((ResourceReference)container.getEjbRefs().get(row));
        fireTableDataChanged();
        return;
      }
      else
        reference.setName(value.toString());
    }
    else if (column == 1)
    {
      reference.setDescription(value.toString());
    }
    else if (column == 2)
      reference.setType(value.toString());
    else
    {
      reference.setLocation(value.toString());
    }

    // No reference has been added yet, so this test still identifies the blank row.
    if (row >= container.getEjbRefs().size())
      // We created a new reference earlier, so let's add it.
      container.addResourceReference(reference);
  }
 
  public boolean isCellEditable(int row, int column)
  {
    boolean ret = false;
    if (column < 3)
      ret = true;
         
    // XOR flips editability by mode. Design mode makes columns 0 to 2 editable and column 3 not;
    // deployment mode makes only column 3 editable. Example: column 1 in deployment gives true ^
    // true = false.
    return ret ^ deployment;
  }
 
  public int getRowCount()
  {
    // Example: 2 references give 3 rows in design mode and 2 in deployment mode.
    return container.getEjbRefs().size() + (1 - (deployment ? 1 : 0));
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
