/*
 * Shows the method descriptors of a MethodContainer as a three-column table of bean, method and
 * arguments, with a blank last row for adding entries outside deployment mode. Choosing a bean in
 * the blank row creates a descriptor that covers all of that bean's methods ("*"), and the method
 * and argument columns can then narrow it. Method and argument cells are shown as display strings
 * and parsed back from the same format in setValueAt. createTable attaches the editors for each
 * column, and the table reloads on any property change of the container.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.MethodContainer;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class MethodTableModel extends AbstractTableModel
                              implements PropertyChangeListener
{
  private MethodContainer container;

  private boolean deployment;

  public MethodTableModel(MethodContainer container, boolean deployment)
  {
    this.deployment = deployment;

    this.container = container;

    this.container.addPropertyChangeListener(this);
  }

  public Object getValueAt(int row, int column)
  {
    // The blank entry row shows an empty string in every column.
    if (row >= container.getMethodDescriptors().length)
      return "";

    MethodDescriptor descriptor = container.getMethodDescriptors()[row];

    switch(column)
    {
      case 0:
        return descriptor.getBean();
      case 1:
         // Method type 0 matches all methods, 2 is home, anything else remote
         if( descriptor.getMethodType() == 0 )
            return descriptor.getMethodName();

         // For example, a descriptor for "create" with type 2 shows "create (home)", and one with
         // type 1 shows "create (remote)".
         return
           new StringBuffer(
                  String.valueOf(descriptor.getMethodName()))
                  .append((descriptor.getMethodType() == 2) ? " (home)" : " (remote)").toString();
      case 2:
        // A null parameter list means no argument list was given, which is different from an empty
        // one shown as "()". The list {"int", "java.lang.String"} shows as "(int,
        // java.lang.String)".
        if (descriptor.getMethodParams() == null)
          return "";
        else
        {
          StringBuffer buffer = new StringBuffer();

          buffer.append("(");
          String[] params = descriptor.getMethodParams();

          for (int i = 0; i < params.length; i++)
          {
            if (i > 0)
              buffer.append(", ");

            buffer.append(params[i]);
          }

          buffer.append(")");

          return buffer.toString();
        }
    }

    return "";
  }


  /**
   * Returns <code>true</code> if the cell at <code>row</code> and
   * <code>column</code> is editable.
   *
   * @param   row      the row whose value to be queried
   * @param   column   the column whose value to be queried
   * @return  true if the cell is editable
   * @see #setValueAt
   */
  public boolean isCellEditable(int row, int column)
  {
    // The bean column is always editable outside deployment. Other cells need an existing
    // descriptor with a bean, and arguments also need one specific method, not "*" or none. In the
    // blank row only the bean can be entered.
    if (deployment)
      return false;
    else if (column == 0)
      return true;
    else if (row < container.getMethodDescriptors().length)
    {
      MethodDescriptor descriptor = container.getMethodDescriptors()[row];


      if (descriptor.getBean() == null)
        return false;

      if (column == 2)
      {
        if (descriptor.getMethodName() == null ||
            descriptor.getMethodName().equals("*"))
          return false;
      }

      return true;
    }
    else
      return false;
  }

  public int getColumnCount()
  {
    return 3;
  }

  public int getRowCount()
  {
    return container.getMethodDescriptors().length + (deployment ? 0 : 1);
  }

  public String getColumnName(int column)
  {
    if (column == 0)
      return "Bean";
    else if (column == 1)
      return "Method";
    else
      return "Arguments";
  }

  public void setValueAt(Object aValue, int row, int column)
  {
    // A non-empty bean name in the blank row adds a descriptor for all of that bean's methods. The
    // code then reads the descriptor at this row index and edits it like any other row.
    if (row >= container.getMethodDescriptors().length)
    {
      if (aValue.toString().equals(""))
        return;

      container.addMethodDescriptor(new MethodDescriptor(
        aValue.toString(), "*"));
    }

    MethodDescriptor descriptor = container.getMethodDescriptors()[row];

      if (column == 0)
    {
      // Clearing the bean deletes the descriptor. Choosing a different bean resets it to all
      // methods, type 0 and no parameters, because the old method choice belonged to the previous
      // bean.
      if (aValue == null || "".equals(aValue.toString()))
        container.removeMethodDescriptor(descriptor);
      else if (!descriptor.getBean().equals(aValue.toString()))
      {
        descriptor.setBean(aValue.toString());
        descriptor.setMethodName("*");
        descriptor.setMethodType(0);
        descriptor.setMethodParams(null);
      }
    }
    else if (column == 1)
    {
      // The text is parsed in the format that getValueAt produces. For example, "find (home)"
      // becomes name "find" with type 2, and "ping (remote)" becomes "ping" with type 1.
      // Parameters are cleared because the old signature may not fit the new method.
      String val = aValue.toString();
      if( val.equals("*") )
      {
            descriptor.setMethodName("*");
            descriptor.setMethodType(0);
            descriptor.setMethodParams(null);
      } else
      {
         boolean   home =    val.endsWith("(home)");
         descriptor.setMethodName(val.substring(0 ,val.indexOf(' ')));
         descriptor.setMethodType(home ? 2 : 1);
         descriptor.setMethodParams(null);
      }
    }
    else
    {
      String params = aValue.toString();

      if (!params.equals(""))
      {
        // Parentheses, spaces and commas all act as separators, so "(int, java.lang.String)" gives
        // {"int", "java.lang.String"}. "()" gives an empty array, while an empty string gives
        // null.
        StringTokenizer tok = new StringTokenizer(
          params, "() ,");
        List list = new ArrayList();

        while (tok.hasMoreTokens())
          list.add(tok.nextToken());

        descriptor.setMethodParams((String[]) list.toArray(new String[list.size()]));
      }
      else
        descriptor.setMethodParams(null);
    }
  }

  /**
   * Builds a table on a new model for the container. Beans are picked from a combo box over the
   * container's package, and the method and argument columns get their own cell editors.
   */
  static public JTable createTable(MethodContainer container, boolean deployment)
  {
    JTable table = new JTable(new MethodTableModel(container, deployment));

    table.getColumnModel().getColumn(0).setCellEditor(
      new DefaultCellEditor(
      new JComboBox(new BeanComboBoxModel(container.getPackage()))));
    table.getColumnModel().getColumn(1).setCellEditor(
      new BeanMethodTableCellEditor());
    table.getColumnModel().getColumn(2).setCellEditor(
      new BeanMethodArgumentsTableCellEditor());

    return table;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
     // Unlike the other table models here, any property change of the container reloads the table,
     // whatever the property's name.
     fireTableDataChanged();
  }

  public MethodContainer getContainer()
  {
     return container;
  }
}
