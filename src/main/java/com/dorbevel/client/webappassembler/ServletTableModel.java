/*
 * Three-column table model (name, class or JSP path, description) over either the servlets or the
 * JSPs of the descriptor, chosen by the jsp flag. getServletDescriptors returns getMappings() in
 * JSP mode and getServlets() otherwise, and removeDescriptor calls removeJsp or removeServlet to
 * match. A blank last row is shown outside deployment mode. Edits go straight to the descriptors;
 * the view refreshes on a "servlets" or "jsps" property change, because setValueAt fires no event
 * itself.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ServletTableModel
    extends AbstractTableModel
    implements PropertyChangeListener
{
  public static final String[] columnNames = new String[]
  {
      "Name", "Class",
      "Description"};
  protected HttpApplicationDescriptor application;
  protected boolean deployment;
  /**
   * In JSP mode, column 1 is labelled "Path" and reads and writes the JSP page instead of the
   * class name.
   */
  protected boolean jsp;

  public boolean isCellEditable(int row, int column)
  {
    return !deployment;
  }

  public ServletTableModel(HttpApplicationDescriptor application,
      boolean deployment, boolean jsp)
  {
    application.addChangeListener(this);
    this.application = application;
    this.deployment = deployment;
    this.jsp = jsp;
  }

  public int getColumnCount()
  {
    return 3;
  }

  public String getColumnName(int column)
  {
  	if (column == 1 && jsp)
  		return "Path";
    return columnNames[column];
  }

  public void setValueAt(Object value, int row, int column)
  {
    ServletDescriptor descriptor;
    // Editing the blank row first adds a new descriptor with a placeholder name and class or page,
    // through addServlet in both modes, and then applies the edited value to it. For example,
    // typing "Foo" in column 2 of the blank row in servlet mode creates "aServlet" with class
    // javax.servlet.http.HttpServlet and description "Foo".
    if (row >= getServletDescriptors().size())
    {
      descriptor = new ServletDescriptor();
      if (jsp)
      {
        descriptor.setName("aJSP");
        descriptor.setJspPage("somepage.jsp");
      } else
      {
        descriptor.setName("aServlet");
        descriptor.setClassName("javax.servlet.http.HttpServlet");
      }
      application.addServlet(descriptor);
    } else
    {
      descriptor = ( (ServletDescriptor)getServletDescriptors().get(row));
    }

    // Only an empty name deletes a row; an empty value in any other column is stored as it is.
    if (column == 0 && value.toString().equals(""))
      removeDescriptor(row);
    else
    {
      switch (column)
      {
        case 0:
          descriptor.setName(value.toString());
          break;
        case 1:
          if (jsp)
          	descriptor.setJspPage(value.toString());
          else 
            descriptor.setClassName(value.toString());
          break;
        case 2:
          descriptor.setDescription(value.toString());
          break;
      }
    }
  }

  public Object getValueAt(int row, int column)
  {
    if (row < getServletDescriptors().size())
    {
      switch (column)
      {
        case 0:
          return ( (ServletDescriptor)getServletDescriptors().get(row)).
              getName();
        case 1:
          if	(jsp)
          	return ( (ServletDescriptor)getServletDescriptors().get(row)).
            	getJspPage();
          else
          	return ( (ServletDescriptor)getServletDescriptors().get(row)).
              getClassName();
        case 2:
          return ( (ServletDescriptor)getServletDescriptors().get(row)).
              getDescription();
      }
    }
    // The blank row, and any column outside 0 to 2, read as "".
    return "";
  }

  public int getRowCount()
  {
    // one extra empty row for adding entries, unless in deployment mode
    return getServletDescriptors().size() + 1 - (deployment ? 1 : 0);
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    if (evt.getPropertyName().equals("servlets") || evt.getPropertyName().equals("jsps"))
    {
      fireTableDataChanged();
    }
  }

  /**
   *  Returns the JSP descriptors in JSP mode, else the servlet descriptors.
   */
  protected List getServletDescriptors()
  {
    if (jsp)
    	return application.getMappings();
    return application.getServlets();
  }

  /**
   * Removes by row index, so the index must refer to the list that getServletDescriptors returns
   * in the same mode.
   */
  protected void removeDescriptor(int row)
  {
    if (jsp)
      application.removeJsp(row);
    else
      application.removeServlet(row);
  }
}
