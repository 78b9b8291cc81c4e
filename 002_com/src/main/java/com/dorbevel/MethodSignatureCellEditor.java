/*
 * Cell editor that offers parameter lists for the method named in a permission row. It reads that
 * row's descriptor and picks home or remote methods through MethodNameCellEditor.listEjbMethods.
 * It adds one entry per overload with that name, after an empty entry.
 */
package com.dorbevel;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class MethodSignatureCellEditor
  extends DefaultCellEditor
{
  public MethodSignatureCellEditor()
  {
    super(new JComboBox());
  }

  public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int row, int column)
  {
    JComboBox comboBox = (JComboBox) editorComponent;
    comboBox.setEditable(false);
    comboBox.getModel().setSelectedItem(value);
    List items = new ArrayList();
    items.add("");

    if (table != null)
    {
      MethodPermissionsTableModel2 model = (MethodPermissionsTableModel2) table.
        getModel();

      MethodDescriptor md = model.getContainer().getMethodDescriptors()[
        row];
      if (md.getEjbName() != null)
      {
        EjbDescriptor descr = (EjbDescriptor)
          model.getContainer().getEjbJar().getBean(
          md.getEjbName());

        // An interface code of 2 selects the home interface; any other code uses the remote one.
        List methods = MethodNameCellEditor.listEjbMethods(descr,
          md.getMethodIntfCode() == 2);

        for (int x = 0; x < methods.size(); x++)
        {
          Method m = (Method) methods.get(x);
          if (m.getName().equals(md.getMethodName()))
          {
            // Each entry is the parameter type names inside parentheses, as TypeHelper writes
            // them.
            StringBuffer buffer = new StringBuffer();
            buffer.append("(");
            TypeHelper.appendClassNames(buffer, m.getParameterTypes());
            buffer.append(")");

            items.add(buffer.toString());
          }
        }
      }
    }

    comboBox.setModel(new DefaultComboBoxModel(items.toArray()));
    // Selection is set again on the new model, because the earlier call touched the previous
    // model.
    comboBox.getModel().setSelectedItem(value);

    return comboBox;
  }
}
