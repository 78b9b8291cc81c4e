/*
 * Builds method-name choices for method tables and lists the methods a bean exposes through its
 * home or remote interface. The cell editor reads the row's MethodDescriptor from the table's
 * MethodTableModel, looks up its bean in the package and offers "*" followed by each exposed home
 * and remote method name with a suffix. getExposedMethods is also used by the arguments editor,
 * and it filters out the EJBHome and EJBObject infrastructure methods. The two interface classes
 * are loaded lazily and cached in static fields.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class BeanMethodTableCellEditor extends DefaultCellEditor
{
  public Component getTableCellEditorComponent(JTable table, Object value,
                                               boolean isSelected, int row,
                                               int column)
  {
    JComboBox result = (JComboBox) editorComponent;
    result.setEditable(false);
    ArrayList methods = new ArrayList();
    // "*" is always the first choice, ahead of any named method.
    methods.add("*");
    if (table != null)
    {
      MethodTableModel model = (MethodTableModel) table.getModel();
      MethodDescriptor method = model.getContainer().getMethods()[row];
      if (method.getBeanName() != null)
      {
        ExposableBeanDescriptor bean = (ExposableBeanDescriptor)
            model.getContainer().getJar().findBeanByName(method.getBeanName());
        List validMethods;
        validMethods = getExposedMethods(bean, true);
        for (int i = 0; i < validMethods.size(); i++)
        {
          Method m = (Method) validMethods.get(i);
          // Overloads share a name, so the contains check keeps one entry per name and interface.
          // Two create methods on the home give a single "create (home)".
          String mname = m.getName() + " (home)";
          if (!methods.contains(mname))
            methods.add(mname);
        }
        validMethods = getExposedMethods(bean, false);
        for (int i = 0; i < validMethods.size(); i++)
        {
          Method m = (Method) validMethods.get(i);
          String mname = m.getName() + " (remote)";
          if (!methods.contains(mname))
            methods.add(mname);
        }
      }
    }
    result.setModel(new DefaultComboBoxModel(methods.toArray()));
    // The value is converted with toString, so the editor expects a non-null cell value.
    result.getModel().setSelectedItem(value.toString());
    return result;
  }


  /**
   * Cached on first use by getExposedMethods, then reused for every later call.
   */
  static Class ejbObjectClass;
  static Class ejbHomeClass;

  /**
   * Returns every public method of the bean's home or remote interface, from Class.getMethods,
   * except inherited container methods. A null interface class gives the shared empty list.
   */
  public static List getExposedMethods(ExposableBeanDescriptor bean,
                                       boolean isHome)
  {
    Class clazz = isHome ? bean.getHome() : bean.getRemote();
    // Collections.EMPTY_LIST is immutable, so callers must not add to the result.
    if (clazz == null)
      return Collections.EMPTY_LIST;
    Method methods[] = clazz.getMethods();
    List exposedMethods = new ArrayList();
    methodLoop:
    for (int i = 0; i < methods.length; i++)
    {
      Method method = methods[i];
      // Of the methods inherited from EJBObject only remove() is kept;
      // of those inherited from EJBHome only the ones named "remove"
      if (!isHome && method.getDeclaringClass() ==
          (ejbObjectClass == null ?
           (ejbObjectClass = loadClass("[Ljavax.ejb.EJBObject;", false)) :
           ejbObjectClass))
      {
        try
        {
          if (!method.equals(
              (ejbObjectClass == null ?
               (ejbObjectClass = loadClass("[Ljavax.ejb.EJBObject;", false)) :
               ejbObjectClass).getMethod("remove",
                                         ReflectionCodeUtils.EMPTY_CLASSES)))
            continue methodLoop;
        } catch (NoSuchMethodException ex)
        {
          // keep the method
        }
      }
      if (isHome)
      {
        // Home methods declared on EJBHome are kept only when named remove, so every overload of
        // remove survives.
        if (method.getDeclaringClass() ==
            (ejbHomeClass == null ?
             (ejbHomeClass = loadClass("[Ljavax.ejb.EJBHome;", false)) :
             ejbHomeClass))
        {
          if (!method.getName().equals("remove"))
            continue;
        }
      }
      exposedMethods.add(method);
    }
    return exposedMethods;
  }

  /**
   * With asArray false, className names an array type and its element class is returned, so
   * "[Ljavax.ejb.EJBObject;" yields EJBObject. A missing class is rethrown as NoClassDefFoundError
   * carrying the same message.
   */
  static Class loadClass(String className, boolean asArray)
  {
    try
    {
      Class result = Class.forName(className);
      if (!asArray)
        result = result.getComponentType();
      return result;
    } catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public BeanMethodTableCellEditor()
  {
    super(new JComboBox());
  }
}
