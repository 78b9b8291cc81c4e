/*
 * Presents the method descriptors of a MethodContainer as a three-column table of bean, method and
 * arguments. When editable, one extra blank row at the end serves for adding entries. Every read
 * goes straight to container.getMethods(), and setValueAt changes the descriptors or the container
 * directly; the container's property events then refresh the whole table. createTable builds a
 * JTable on this model and installs an editor for each column.
 */
package com.dorbevel;

import com.dorbevel.client.ejbassembler.BeanComboBoxModel;
import com.dorbevel.server.ejb.deployment.MethodContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class MethodPermissionsTableModel2 extends AbstractTableModel
  implements PropertyChangeListener
{
  private MethodContainer container;
  private boolean readOnly;

  public MethodContainer getContainer()
  {
    return container;
  }


  /**
   * Registers with the container so that any property change refreshes the table.
   */
  public MethodPermissionsTableModel2(MethodContainer container, boolean readOnly)
  {
    this.readOnly= readOnly;
    this.container= container;

    container.addPropertyListener(this);
  }

  // isCellEditable

  public boolean isCellEditable(int row, int column)
  {
    if (readOnly)
    {
      return false;
    }

    // The bean column is editable in every row, including the blank last row, and that is where a
    // new entry starts.
    if (column==0)
    {
      return true;
    }

    // Other columns need an existing row whose bean is set, and the arguments column also needs a
    // specific method rather than a null or * name.
    if (row<container.getMethods().length)
    {
      MethodDescriptor method= container.getMethods()[row];

      if (method.getEjbName()==null)
      {
        return false;
      }

      if (column==2)
      {
        if (method.getMethodName()==null || method.getMethodName().equals("*"))
        {
          return false;
        }
        else
        {
          return true;
        }
      }
      else
      {
        return true;
      }
    }

    return false;
  }

  // getColumnName

  public String getColumnName(int column)
  {
    // Any column index other than 0 and 1 is reported as Arguments.
    if (column==0)
    {
      return "Bean";
    }
    else
    if (column==1)
    {
      return "Method";
    }
    else
    {
      return "Arguments";
    }
  }

  // createTable

  public static JTable createTable(MethodContainer container, boolean readOnly)
  {
    JTable table= new JTable(new MethodPermissionsTableModel2(container, readOnly));

    // The bean editor offers the beans of the container's owner.
    table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox(new BeanComboBoxModel(container.getOwner()))));
    table.getColumnModel().getColumn(1).setCellEditor(new MethodNameCellEditor());
    table.getColumnModel().getColumn(2).setCellEditor(new MethodSignatureCellEditor());

    return table;
  }

  // propertyChange

  public void propertyChange(PropertyChangeEvent event)
  {
    fireTableDataChanged();
  }

  public void setValueAt(Object value, int row, int column)
  {
    // An edit on the blank last row adds a descriptor for the value with method name *, unless the
    // value is empty. It then falls through and applies the same edit to the descriptor at that
    // row index.
    if (row>=container.getMethods().length)
    {
      if (value.toString().equals(""))
      {
        return;
      }
      else
      {
        container.addMethod(new MethodDescriptor(value.toString(), "*"));
      }
    }

    MethodDescriptor method= container.getMethods()[row];

    if (column==0)
    {
      // Clearing the bean removes the entry. Choosing a different bean resets the class name,
      // interface code and parameters, so nothing chosen for the old bean is kept.
      if (value==null || "".equals(value.toString()))
      {
        container.removeMethod(method);
      }
      else
      if (!value.toString().equals(method.getEjbName()))
      {
        method.setEjbName(value.toString());
        method.setClassName("*");
        method.setMethodIntfCode(0);
        method.setMethodParams(null);
      }
    }
    else
    if (column==1)
    {
      String methodName= value.toString();

      if (methodName.equals("*"))
      {
        method.setClassName("*");
        method.setMethodIntfCode(0);
        method.setMethodParams(null);
      }
      else
      {
        // The class name is the text before the first space, so the value must contain a space or
        // substring(0, -1) throws. For example, findAll (home) stores findAll with interface code
        // 2.
        boolean home= methodName.endsWith("(home)");

        method.setClassName(methodName.substring(0, methodName.indexOf(' ')));
        // interface code 2 marks a home method, 1 a remote one
        method.setMethodIntfCode(home
                                 ? 2
                                 : 1);
        method.setMethodParams(null);
      }
    }
    else
    {
      String methodParams= value.toString();

      if (!methodParams.equals(""))
      {
        // Splits on parentheses, spaces and commas, so ( int, String ) and the getValueAt form (
        // int String ) both give [int, String]. Text () gives an empty array, whereas empty text
        // stores null.
        StringTokenizer tokenizer= new StringTokenizer(methodParams, "() ,");

        List params= new ArrayList();

        while (tokenizer.hasMoreTokens())
        {
          params.add(tokenizer.nextToken());
        }

        method.setMethodParams((String[]) params.toArray(new String[params.size()]));
      }
      else
      {
        method.setMethodParams(null);
      }
    }
  }

  // getColumnCount

  public int getColumnCount()
  {
    return 3;
  }

  // getRowCount

  public int getRowCount()
  {
    // One extra row when editable, for adding entries.
    return container.getMethods().length+(readOnly ? 0 : 1);
  }

  // getValueAt

  public Object getValueAt(int row, int column)
  {
    // The blank row shows an empty string in every column.
    if (row>=container.getMethods().length)
    {
      return "";
    }

    MethodDescriptor method= container.getMethods()[row];

    if (column==0)
    {
      return method.getEjbName();
    }
    else
    if (column==1)
    {
      return (method.getMethodName()==null || method.getMethodName().equals("*"))
             ? "*" : BeanPanel.getMethodSignature(method);
    }
    else
    {
      // Parameters render as ( int String ), which setValueAt parses back into the same list; null
      // parameters show as empty text.
      if (method.getMethodParams()!=null)
      {
        StringBuffer buffer= new StringBuffer(20);
        String[] params= method.getMethodParams();

        buffer.append("(");

        for (int counter=0; counter<params.length; counter++)
        {
          buffer.append(" ");
          buffer.append(params[counter]);
        }

        buffer.append(" )");

        return buffer.toString();
      }
      else
      {
        return "";
      }
    }
  }
}
