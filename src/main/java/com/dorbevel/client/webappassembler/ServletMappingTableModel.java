/*
 * Two-column table model (path, servlet name) over ServletMapping2 entries, which it reads from
 * the descriptor's getErrorPages() list, with a trailing blank row for new entries outside
 * deployment mode. setValueAt creates, edits or removes entries and fires a data change itself.
 * propertyChange also refreshes on "servletMappings", but the constructor does not register the
 * model, so that path runs only if a caller adds it as a listener.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ServletMapping2;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class ServletMappingTableModel
    extends AbstractTableModel
    implements PropertyChangeListener
{
  public static final String[] columnNames = new String[]
  {
      "Path", "Servlet"
  };
  private HttpApplicationDescriptor descriptor;
  /**
   * When true, every cell is read-only and the blank row is dropped from the row count.
   */
  boolean deployment;

  public String getColumnName(int p1)
  {
    return columnNames[p1];
  }

  public Object getValueAt(int p1, int p2)
  {
    // Rows past the list, which means the blank row, show "" in both columns.
    if (p1 >= descriptor.getErrorPages().size())
    {
      return "";
    }

    ServletMapping2 mapping = (ServletMapping2)descriptor.getErrorPages().get(
        p1);

    // Column 0 gives the URL pattern; any other column gives the servlet name.
    if (p2 == 0)
    {
      return mapping.getUrlPattern();
    }
    return mapping.getServletName();
  }

  /**
   * An edit on the trailing blank row builds a new ServletMapping2.
   */
  public void setValueAt(Object p1, int p2, int p3)
  {
    ServletMapping2 mapping;
    // The blank row gets a fresh mapping that is not yet in the descriptor; it is added below only
    // if the edit carries content.
    if (p2 >= descriptor.getErrorPages().size())
    {
      mapping = new ServletMapping2();
    } else
    {
      mapping = (ServletMapping2)descriptor.getErrorPages().get(p2);
    }

    if (p3 == 0)
    {
      // Clearing the path of an existing row removes that mapping. On the blank row, an empty path
      // is instead set on the fresh mapping, which the check below then discards.
      if (p1.toString().equals("") && p2 < descriptor.getErrorPages().size())
      {
        descriptor.removeServletMapping(p2);
        fireTableDataChanged();
        return;
      } else
        mapping.setUrlPattern(p1.toString());
    } else
    {
      mapping.setServletName(p1.toString());
    }

    // For the blank row, the new mapping is added when the servlet column was edited or the path
    // is non-empty. For example, typing a servlet name there adds a mapping with only the servlet
    // name set.
    if (p2 >= descriptor.getErrorPages().size())
      if (p3 != 0 || !p1.toString().equals(""))
      {
        descriptor.addServletMapping(mapping);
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
    return descriptor.getErrorPages().size() + 1 - (deployment ? 1 : 0);
  }

  public int getColumnCount()
  {
    return 2;
  }

  public void propertyChange(PropertyChangeEvent p1)
  {
    if (p1.getPropertyName().equals("servletMappings"))
    {
      fireTableDataChanged();
    }
  }

  public ServletMappingTableModel(HttpApplicationDescriptor descriptor,
      boolean deployment)
  {
    this.deployment = deployment;
    this.descriptor = descriptor;
  }
}
