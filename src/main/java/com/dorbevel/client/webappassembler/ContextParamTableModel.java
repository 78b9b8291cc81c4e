/*
 * Table model over an application's context init parameters, with name, value and description
 * columns. In edit mode it shows one extra blank row at the end, and typing into that row creates
 * a new ContextParam and appends it to the application. In deployment mode there is no extra row
 * and only the value column is editable. There, value edits go to the mapped name instead of the
 * parameter value.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ContextParam;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.table.AbstractTableModel;

public class ContextParamTableModel
  extends AbstractTableModel
{
  public final static String[] columnNames = { "Name", "Value", "Description" };
  
  private HttpApplicationDescriptor application;
  /**
   * True for deployment mode, which changes the row count, which cells are editable and what
   * column 1 writes.
   */
  private boolean deployment;
  
  public Object getValueAt(int row, int col)
  {
    // Rows past the stored parameters form the blank entry row, and a column outside 0 to 2 also
    // falls through to the empty string.
    if (row < application.getInitParameterCount())
    {
      ContextParam cp = application.getInitParameter(row);
      
      switch(col)
      {
        case 0:
          return cp.getParamName();
        case 1:
          return cp.getMappedValue();
        case 2:
          return cp.getDescription();
      }
    }
    
    // empty Value for "new" line
    return "";
  }

  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  public void setValueAt(Object o, int row, int col)
  {
    ContextParam cp;
    // Editing the blank row starts from a placeholder named "newParam" with empty value and
    // description. For example, with 2 parameters, typing "debug" into row 2, column 0 adds a
    // parameter named debug with an empty value and description.
    if (row >= application.getInitParameterCount()) cp = new ContextParam("newParam", "", "");
    else cp = application.getInitParameter(row);
    
    if (col == 0) cp.setParamName(o.toString());
    else if (col == 1) 
    {
      if (deployment)
        cp.setMappedName(o.toString());
      else
        cp.setParamValue(o.toString());
    }
    else cp.setDescription(o.toString());

    // Only a new row needs an explicit add and a full refresh, because the row count grows; edits
    // to existing rows change the ContextParam in place and fire no event.
    if (row >= application.getInitParameterCount())
    {
      application.addInitParameter(cp);
      this.fireTableDataChanged();
    }
    
  }

  public boolean isCellEditable(int row, int col)
  {
    if (!deployment) return true;
    
    boolean editable = false;
    if (col == 1) editable = true;
    return editable;
  }

  public int getRowCount()
  {
    if (application == null) return 0;
    // Example: 3 parameters give 4 rows in edit mode and 3 in deployment mode, and a null
    // application gives 0.
    return application.getInitParameterCount() + (deployment ? 0 : 1);
  }

  public int getColumnCount()
  {
    return 3;
  }
  
  /**
   * Swaps in the new backing application and refreshes the whole table.
   */
  public void setApplication(HttpApplicationDescriptor application)
  {
    this.application = application;
    fireTableDataChanged();
  }

  public ContextParamTableModel(HttpApplicationDescriptor application, boolean deployment)
  {
    super();
    this.application = application;
    this.deployment = deployment;
  }

}
