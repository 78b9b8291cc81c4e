/*
 * Swing table model over an init-parameter container with name, value and description columns; it
 * refreshes the whole table whenever the container reports an "initParameters" change.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ParameterTableModel extends AbstractTableModel implements PropertyChangeListener
{
  public final static String[] columnNames = new String[] { "Name", "Value", "Description" };
  
  protected void removeRow(int index){
    parameters.removeInitParam(index);
  }
  
  protected AbstractInitParamContainer parameters;
  protected boolean valueOnlyEditable;
  
  public ParameterTableModel(AbstractInitParamContainer parameters, boolean valueOnlyEditable){
    parameters.addPropertyListener(this);
    this.parameters = parameters;
    this.valueOnlyEditable = valueOnlyEditable;
  }
  
  /**
   * With valueOnlyEditable set, only column 1, the value, can be edited.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex){
    if(valueOnlyEditable){
      return columnIndex == 1;
    }else{
      return true;
    }

  }
  public String getColumnName(int column){
    // A column outside 0 to 2 throws ArrayIndexOutOfBoundsException.
    return columnNames[column];
  }
  
  public void propertyChange(PropertyChangeEvent event){
    if(event.getPropertyName().equals("initParameters")){
      fireTableDataChanged();
    }
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex){
    InitParam param;
    
    // Editing a row at or past the end appends a new parameter with placeholder name and value,
    // then applies the edit to it.
    if(rowIndex >= getEntries().size()){
      param = new InitParam("aName", "aValue");
      parameters.addInitParam(param);
    }else{
      param = (InitParam)getEntries().get(rowIndex);
    }
    // Clearing the name removes the row instead of renaming it.
    if(columnIndex == 0 && aValue.toString().equals("")){
      removeRow(rowIndex);
    }else{
      switch(columnIndex){
        case 0: param.setName(aValue.toString()); break;
        case 1: param.setValue(aValue.toString()); break;
        case 2: param.setDescription(aValue.toString()); break;
      }
    }
  }

  protected List getEntries(){
    return parameters.getInitParamList();
  }
}
