/*
 * Gives a method-table cell a combo box that lists the parameter lists of the bean method named in
 * that row, so one overload can be picked. It reads the row's MethodDescriptor through the table's
 * MethodTableModel and finds the bean it refers to. It then asks
 * BeanMethodTableCellEditor.collectMethods for the home or remote interface methods and keeps
 * those whose name matches. Each match becomes one parenthesised choice after a leading empty
 * entry.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel._ky;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class BeanMethodArgumentsTableCellEditor extends DefaultCellEditor
{
  public BeanMethodArgumentsTableCellEditor ()
  {
    super(new JComboBox());
  }


  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    JComboBox box = (JComboBox) editorComponent;
    box.setEditable(false);
    box.getModel().setSelectedItem(value);

    List values = new ArrayList();
    // The empty string is always the first choice, so the list is never empty, even when the row
    // has no bean or no method matches.
    values.add("");

    if (table != null)
    {
      // The cast requires the table to be backed by a MethodTableModel, and the row index selects
      // the MethodDescriptor of the same position.
      MethodTableModel model = (MethodTableModel) table.getModel();
      MethodDescriptor method = model._ap()._aq()[row];
      if ( method._ar() != null)
      {
        ExposableBeanDescriptor bean =
          (ExposableBeanDescriptor) model._ap()._as()._at(method._ar());
        // A descriptor value of 2 selects the home interface's methods; any other value selects
        // the remote interface's methods.
        List methods = BeanMethodTableCellEditor.collectMethods(bean, method._au() == 2);
        
        for (int a=0;a<methods.size();a++)
        {
          Method m = (Method) methods.get(a);
          // Overloads each add their own entry: two matching methods with different parameter
          // types give two choices, each written as "(" plus what _ky._aw appends for the types
          // plus ")".
          if (m.getName().equals(method._av()))
          {
            StringBuffer buf = new StringBuffer();
            buf.append('(');
            _ky._aw(buf,m.getParameterTypes());
            buf.append(')');
            values.add(buf.toString());
          }
        }
      }
    }
    
    box.setModel(new DefaultComboBoxModel(values.toArray()));
    box.getModel().setSelectedItem(value);
    return box;
  }
}
