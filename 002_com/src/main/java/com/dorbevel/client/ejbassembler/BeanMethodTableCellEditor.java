/*
 * Gives a method-table cell a combo box for choosing a bean method by name. The choices are "*"
 * first, then each distinct home-interface method name marked " (home)", then each distinct
 * remote-interface name marked " (remote)". The static collectMethods gathers an interface's
 * public methods and drops most of those declared by EJBObject or EJBHome.
 * BeanMethodArgumentsTableCellEditor uses it too.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel._ky;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class BeanMethodTableCellEditor extends DefaultCellEditor
{
  public BeanMethodTableCellEditor ()
  {
    super(new JComboBox());
  }


  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    JComboBox box = (JComboBox) editorComponent;
    box.setEditable(false);

	    List values = new ArrayList();
	    // "*" is always offered first; it is the only choice when the row has no bean.
	    values.add("*");

    if (table != null)
    {
      MethodTableModel model = (MethodTableModel) table.getModel();

	      MethodDescriptor method = model._ap()._aq()[row];
      
      if ( method._ar() != null)
	      {
	        ExposableBeanDescriptor bean =
	          (ExposableBeanDescriptor) model._ap()._as()._at(method._ar());

	        List methods = collectMethods(bean,true);
	        
	        for (int a=0;a<methods.size();a++)
	        {
	          Method m = (Method) methods.get(a);
	          String value2 = m.getName() + " (home)";
	          // The contains check collapses overloads into one choice. For example,
	          // create(String) and create(String, int) on the home interface yield a single
	          // "create (home)".
	          if (!values.contains(value2))
	          {
	            values.add(value2);
	          }
	        }

	        List methods2 = collectMethods(bean,false);
	        
	        for (int a=0;a<methods2.size();a++)
	        {
	          Method m = (Method) methods2.get(a);
	          String value2 = m.getName() + " (remote)";
	          if (!values.contains(value2))
	          {
	            values.add(value2);
	          }
	        }

	      }
    }
    
    box.setModel(new DefaultComboBoxModel(values.toArray()));
    // The value must not be null here, because it is turned into a string to match the string
    // choices.
    box.getModel().setSelectedItem(value.toString());
    return box;
  }

  /**
   * Uses the class that the home flag picks (_ov when true, _ow when false) and returns an empty
   * list when that class is null. Class.getMethods includes inherited public methods, so the
   * EJBObject and EJBHome filters below are what limit the list.
   */
  public static List collectMethods(ExposableBeanDescriptor bean,boolean home) {
    Class c = (home)?bean._ov():bean._ow(); 
    
    if (c == null)
      return Collections.EMPTY_LIST;
      
    
    Method[] methods = c.getMethods();
    List output = new ArrayList();
    
    for (int c1 = 0;c1<methods.length ;c1++) {
      Method m = methods[c1]; 
      boolean add = true;
      
      // Of the methods inherited from EJBObject/EJBHome only remove is offered
      if (!home && m.getDeclaringClass() == EJBObject.class) {
        try {
          // Only the EJBObject method equal to remove, looked up with _ky._do as its parameter
          // types, is kept. If that lookup throws NoSuchMethodException, add stays true and the
          // method is kept.
          if (!m.equals(EJBObject.class.getMethod("remove", _ky._do))) {
            add = false;
          }
          } catch (NoSuchMethodException e) { 
          }
        }
        
        // On the home side, every EJBHome method named remove is kept, whatever its parameters.
        if ( home && m.getDeclaringClass() == EJBHome.class && !m.getName().equals("remove")) {
          add = false;
        }

      
      if (add) {
        output.add(m);
      }
    }
    
    return output;
  }
}
