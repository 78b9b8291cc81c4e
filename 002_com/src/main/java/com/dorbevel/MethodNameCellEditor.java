/*
 * Cell editor that offers method names for a method-permission row. It finds the row's bean
 * through the table model and lists its home and remote interface methods in a non-editable combo
 * box, after a * entry. listEjbMethods does the reflection, is shared with the signature editor,
 * and filters out container-interface methods.
 */
package com.dorbevel;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class MethodNameCellEditor
  extends DefaultCellEditor
{
  /**
   * Loaded lazily by loadClassOrFail on first use and then shared by all instances.
   */
  private static Class ejbObjectClass;
  private static Class ejbHomeClass;

  public MethodNameCellEditor()
  {
    super(new JComboBox());
  }

  public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int row, int column)
  {
    JComboBox comboBox = (JComboBox) editorComponent;
    comboBox.setEditable(false);
    List items = new ArrayList();
    items.add("*");

    if (table != null)
    {
      MethodPermissionsTableModel2 model = (MethodPermissionsTableModel2) table.
        getModel();

      // The row index selects a descriptor from the container's descriptor array, so table rows
      // must line up with that array.
      MethodDescriptor md = model.getContainer().getMethodDescriptors()[
        row];
      if (md.getEjbName() != null)
      {
        EjbDescriptor descr = (EjbDescriptor)
          model.getContainer().getEjbJar().getBean(
          md.getEjbName());

        List methods = listEjbMethods(descr, true);

        for (int x = 0; x < methods.size(); x++)
        {
          String name = ((Method) methods.get(x)).getName() + " (home)";
          // Overloads share a name, so only the first of each adds an entry; the home and remote
          // suffixes keep the two interfaces apart.
          if (!items.contains(name))
            items.add(name);
        }

        methods = listEjbMethods(descr, false);

        for (int x = 0; x < methods.size(); x++)
        {
          String name = ((Method) methods.get(x)).getName() + " (remote)";
          if (!items.contains(name))
            items.add(name);
        }
      }
    }

    comboBox.setModel(new DefaultComboBoxModel(items.
      toArray()));
    // The cell value's text is selected, and it matches an entry only if it is formatted the same
    // way.
    comboBox.getModel().setSelectedItem(value.toString());

    return comboBox;
  }

  // Lists the bean's interface methods, leaving out those inherited from EJBObject/EJBHome except remove.
  public static List listEjbMethods(EjbDescriptor descr, boolean forHome)
  {
    Class clazz = forHome ? descr.getHomeInterface() : descr.getRemoteClass();

    if (clazz == null)
      return Collections.EMPTY_LIST;

    Method[] methods = clazz.getMethods();
    List items = new ArrayList();
    for (int x = 0; x < methods.length; x++)
    {
      Method m = methods[x];
      // Remote methods declared by EJBObject are dropped except the no-argument remove; if that
      // lookup throws, the method is kept by falling through.
      if (!forHome && m.getDeclaringClass() == (ejbObjectClass != null ?
        ejbObjectClass : (ejbObjectClass =
        loadClassOrFail("javax.ejb.EJBObject"))))
      {
        try
        {
          if (m.equals((ejbObjectClass != null ? ejbObjectClass :
                        (ejbObjectClass = loadClassOrFail("javax.ejb.EJBObject"))).
                       getMethod("remove", TypeHelper.NO_CLASSES)))
          {
            items.add(m);
            continue;
          }
          else
            continue;
        }
        catch (NoSuchMethodException ex)
        {
        }
      }
      else if (forHome && m.getDeclaringClass() == (ejbHomeClass != null ?
        ejbHomeClass : (ejbHomeClass =
        loadClassOrFail("javax.ejb.EJBHome")))
        && !m.getName().equals("remove"))
        continue;

      items.add(m);
    }
    return items;
  }

  private static Class loadClassOrFail(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex)
    {
      // A missing class surfaces as an Error rather than a checked exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
