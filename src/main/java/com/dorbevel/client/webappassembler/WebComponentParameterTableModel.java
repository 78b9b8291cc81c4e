/*
 * Table model that shows a web component's init parameters as Name, Value and Description rows and
 * edits them in place. Every row read or removal goes through getParameters and removeParameter,
 * which subclasses can override to target another list. Outside deployment mode one blank row
 * follows the parameters, and typing into it creates a parameter. The model listens to the
 * descriptor and refreshes the whole table when its initParameters property changes.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.WebComponentDescriptor;
import com.dorbevel.server.http.deployment.WebComponentParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class WebComponentParameterTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String[] columnNames = new String[] { "Name", "Value", "Description" };
  
  protected WebComponentDescriptor config;
  
  protected boolean deployment;
  
  public boolean isCellEditable(int row, int column) {
    boolean editable = true;
    if (this.deployment) {
      // at deployment only the value column can be edited
      editable = false;
      if (column == 1) {
        editable = true;
      }
    }
    return editable;
  }
  
  public int getColumnCount() {
    return 3;
  }
  
  public String getColumnName(int column) {
    return columnNames[column];
  }
  
  /**
   * Writing past the last row first adds a placeholder parameter named "aName" with value "aValue"
   * to the descriptor, then sets the edited column on it. Typing only a value therefore leaves the
   * name as "aName". Clearing the name column removes the parameter at that row index.
   */
  public void setValueAt(Object value, int row, int column) {
    WebComponentParameter webComponentParameter;
    if (row >= getParameters().size()) {
      webComponentParameter = new WebComponentParameter("aName", "aValue");
      this.config.addInitParameter(webComponentParameter);
    } else {
      webComponentParameter = (WebComponentParameter) getParameters().get(row);
    } 
    if (column == 0 && value.toString().equals("")) {
      removeParameter(row);
    } else {
      switch (column) {
        case 0:
          webComponentParameter.setName(value.toString());
          break;
        case 1:
          webComponentParameter.setValue(value.toString());
          break;
        case 2:
          webComponentParameter.setDescription(value.toString());
          break;
      } 
    } 
  }
  
  public Object getValueAt(int row, int column) {
    if (row < getParameters().size()) {
      switch (column) {
        case 0:
          return ((WebComponentParameter) getParameters().get(row)).getName();
        case 1:
          return ((WebComponentParameter) getParameters().get(row)).getValue();
        case 2:
          return ((WebComponentParameter) getParameters().get(row)).getDescription();
      } 
    }
    return "";
  }
  
  /**
   * With 3 parameters this gives 4 rows when editing and 3 at deployment.
   */
  public int getRowCount() {
    // an extra empty row for adding a parameter unless in deployment mode
    return getParameters().size() + 1 - (this.deployment ? 1 : 0);
  }
  
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("initParameters")) {
      fireTableDataChanged();
    }
  }
  
  protected List getParameters() {
    return this.config.getInitParameters();
  }
  
  protected void removeParameter(int index) {
    this.config.removeInitParameter(index);
  }
  
  /**
   * Registering on the descriptor is what makes its property changes reach propertyChange.
   */
  public WebComponentParameterTableModel(WebComponentDescriptor config, boolean deployment) {
    config.addChangeListener(this);
    this.config = config;
    this.deployment = deployment;
  }
}
