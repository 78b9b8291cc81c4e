/*
 * Two-column table model (URI, location) over TagLibraryDescriptor entries, which it reads from
 * the descriptor's getSecurityRoles() list, plus a trailing blank row unless in deployment mode.
 * setValueAt creates, updates or removes entries and fires a data change itself. A "taglibs"
 * property change also refreshes the table, but only if a caller registers the model, since the
 * constructor does not.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.TagLibraryDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class TagLibTableModel
    extends AbstractTableModel
    implements PropertyChangeListener
{
  public static final String[] columnNames = new String[]
  {
      "URI", "Path"
  };
  private HttpApplicationDescriptor descriptor;
  /**
   * When true, cells are read-only and the blank row is not counted.
   */
  boolean deployment;

  public String getColumnName(int p1)
  {
    return columnNames[p1];
  }

  public Object getValueAt(int p1, int p2)
  {
    // The blank row shows "" in both columns.
    if (p1 >= descriptor.getSecurityRoles().size())
    {
      return "";
    }

    TagLibraryDescriptor tagLibrary = (TagLibraryDescriptor)descriptor.
        getSecurityRoles().get(p1);

    if (p2 == 0)
    {
      return tagLibrary.getTaglibUri();
    }
    return tagLibrary.getTaglibLocation();
  }

  public void setValueAt(Object p1, int p2, int p3)
  {
    TagLibraryDescriptor tagLibrary;
    // The blank row gets a fresh descriptor that is added to the application only at the end of
    // this method.
    if (p2 >= descriptor.getSecurityRoles().size())
    {
      tagLibrary = new TagLibraryDescriptor();
    } else
    {
      tagLibrary = (TagLibraryDescriptor)descriptor.getSecurityRoles().get(p2);
    }

    if (p3 == 0)
    {
      // Clearing the URI of an existing row removes that tag library. On the blank row, an empty
      // URI is just set on the new entry.
      if (p1.toString().equals("") && p2 < descriptor.getSecurityRoles().size())
      {
        descriptor.removeTagLibrary(p2);
        fireTableDataChanged();
        return;
      } else
        tagLibrary.setTaglibUri(p1.toString());
    } else
    {
      tagLibrary.setTaglibLocation(p1.toString());
    }

    // Any edit on the blank row adds the entry, even one with an empty URI. For example, typing a
    // location there adds a library with that location and no URI set.
    if (p2 >= descriptor.getSecurityRoles().size())
    {
      descriptor.addTagLibrary(tagLibrary);
    }
    fireTableDataChanged();
  }

  public boolean isCellEditable(int p1, int p2)
  {
    return !deployment;
  }

  public int getRowCount()
  {
    // one extra empty row for adding entries, unless in deployment mode
    return descriptor.getSecurityRoles().size() + 1 - (deployment ? 1 : 0);
  }

  public int getColumnCount()
  {
    return 2;
  }

  public void propertyChange(PropertyChangeEvent p1)
  {
    if (p1.getPropertyName().equals("taglibs"))
    {
      fireTableDataChanged();
    }
  }

  public TagLibTableModel(HttpApplicationDescriptor descriptor,
      boolean deployment)
  {
    this.deployment = deployment;
    this.descriptor = descriptor;
  }
}
