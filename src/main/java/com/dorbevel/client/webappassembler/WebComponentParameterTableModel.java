package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.WebComponentDescriptor;
import com.dorbevel.server.http.deployment.WebComponentParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of a web component's init parameters. The trailing blank row appends a new parameter when
 * edited.
 */
public class WebComponentParameterTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String[] columnNames = new String[] { "Name", "Value", "Description" };
  
  protected WebComponentDescriptor config;
  
  protected boolean deployment;
  
  public boolean isCellEditable(int paramInt1, int paramInt2) {
    boolean bool = true;
    if (this.deployment) {
      // at deployment only the value column can be edited
      bool = false;
      if (paramInt2 == 1) {
        bool = true;
      }
    }
    return bool;
  }
  
  public int getColumnCount() {
    return 3;
  }
  
  public String getColumnName(int paramInt) {
    return columnNames[paramInt];
  }
  
  /**
   * Editing the blank row first adds a placeholder parameter, then overwrites the edited column.
   * If the name is set to an empty string, the row is removed instead, even when it was just
   * added.
   */
  public void setValueAt(Object paramObject, int paramInt1, int paramInt2) {
    WebComponentParameter webComponentParameter;
    if (paramInt1 >= getParameters().size()) {
      webComponentParameter = new WebComponentParameter("aName", "aValue");
      this.config.addInitParameter(webComponentParameter);
    } else {
      webComponentParameter = (WebComponentParameter) getParameters().get(paramInt1);
    } 
    if (paramInt2 == 0 && paramObject.toString().equals("")) {
      removeParameter(paramInt1);
    } else {
      switch (paramInt2) {
        case 0:
          webComponentParameter.setName(paramObject.toString());
          break;
        case 1:
          webComponentParameter.setValue(paramObject.toString());
          break;
        case 2:
          webComponentParameter.setDescription(paramObject.toString());
          break;
      } 
    } 
  }
  
  /**
   * Returns "" for the blank add row and for any unknown column.
   */
  public Object getValueAt(int paramInt1, int paramInt2) {
    if (paramInt1 < getParameters().size()) {
      switch (paramInt2) {
        case 0:
          return ((WebComponentParameter) getParameters().get(paramInt1)).getName();
        case 1:
          return ((WebComponentParameter) getParameters().get(paramInt1)).getValue();
        case 2:
          return ((WebComponentParameter) getParameters().get(paramInt1)).getDescription();
      } 
    }
    return "";
  }
  
  public int getRowCount() {
    // an extra empty row for adding a parameter unless in deployment mode
    return getParameters().size() + 1 - (this.deployment ? 1 : 0);
  }
  
  /**
   * Reloads the whole table only when the descriptor reports its init parameter list changed.
   */
  public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
    if (paramPropertyChangeEvent.getPropertyName().equals("initParameters")) {
      fireTableDataChanged();
    }
  }
  
  protected List getParameters() {
    return this.config.getInitParameters();
  }
  
  protected void removeParameter(int paramInt) {
    this.config.removeInitParameter(paramInt);
  }
  
  public WebComponentParameterTableModel(WebComponentDescriptor paramWebComponentDescriptor, boolean paramBoolean) {
    paramWebComponentDescriptor.addChangeListener(this);
    this.config = paramWebComponentDescriptor;
    this.deployment = paramBoolean;
  }
}
