/*
 * Supplies the combo-box editor for the arguments column of a method table. It lists a blank entry
 * plus one parenthesised parameter-type signature for each exposed method of the row's bean that
 * has the same name as the row's method. The bean and the method come from the MethodTableModel
 * behind the table, and the home or remote interface is chosen from the method's origin.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ReflectionCodeUtils;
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
  public Component getTableCellEditorComponent(JTable table, Object value,
                                               boolean isSelected, int row,
                                               int column)
  {
    JComboBox result = (JComboBox) editorComponent;
    result.setEditable(false);
    // This selection is set on the old model and is replaced when setModel installs the new list,
    // so the selection is applied again at the end.
    result.getModel().setSelectedItem(value);
    ArrayList methods = new ArrayList();
    methods.add("");
    if (table != null)
    {
      // The editor assumes the table is backed by a MethodTableModel and that the row indexes
      // directly into the container's method array.
      MethodTableModel model = (MethodTableModel) table.getModel();
      MethodDescriptor method = model.getContainer().getMethods()[row];
      // A method with no bean name gets only the blank entry.
      if (method.getBeanName() != null)
      {
        ExposableBeanDescriptor bean = (ExposableBeanDescriptor)
            model.getContainer().getJar().findBeanByName(method.getBeanName());
        List validMethods;
        boolean isHome = false;
        // origin 2 denotes a home method
        if (method.getMethodOrigin() == 2)
          isHome = true;
        validMethods = BeanMethodTableCellEditor.getExposedMethods(bean, isHome);
        for (int i = 0; i < validMethods.size(); i++)
        {
          Method m = (Method) validMethods.get(i);
          // Each overload with a matching name adds its own entry, so a method with two overloads
          // yields the blank entry plus two signatures.
          if (m.getName().equals(method.getName()))
          {
            StringBuffer buffer = new StringBuffer();
            buffer.append("(");
            ReflectionCodeUtils.appendTypeNames(buffer, m.getParameterTypes());
            buffer.append(")");
            methods.add(buffer.toString());
          }
        }
      }
    }
    result.setModel(new DefaultComboBoxModel(methods.toArray()));
    // The incoming value is selected in the freshly built list.
    result.getModel().setSelectedItem(value);
    return result;
  }

  public BeanMethodArgumentsTableCellEditor()
  {
    super(new JComboBox());
  }
}
