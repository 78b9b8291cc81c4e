/*
 * Shows a package's beans as a four-column table of name, description, remote and home. When not
 * in deployment mode it also offers an editable blank last row. Editing that row asks for a
 * session or entity type, creates a bean named NewBean, applies the edit and adds the bean to the
 * package. Every property change on the package refreshes the whole table.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class BeansTableModel extends AbstractTableModel
    implements PropertyChangeListener
{
  public static final String[] columnNames = {"EJB Name", "Description", "Remote", "Home"};
  protected EJBPackage container;
  /**
   * In deployment mode the table is read-only and has no blank row.
   */
  boolean deployment;

  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  public Object getValueAt(int r, int c)
  {
    // Rows past the bean list are the blank new-bean row, which shows empty strings.
    if (r >= container.getBeans().size())
      return "";
    BeanDescriptor bd = (BeanDescriptor) container.getBeans().get(r);
    if (c == 0) return bd.getName();
    if (c == 1) return bd.getDescription();
    if (c == 2)
      return (bd instanceof ExposableBeanDescriptor) ?
          ((ExposableBeanDescriptor) bd).getRemoteName() : null;
    if (c == 3)
      return (bd instanceof ExposableBeanDescriptor) ?
          ((ExposableBeanDescriptor) bd).getHomeName() : null;
    if (!deployment)
      return "";
    return (bd instanceof ExposableBeanDescriptor) ?
        ((ExposableBeanDescriptor) bd).getLocation() : null;
  }

  public void setValueAt(Object value, int row, int col)
  {
    BeanDescriptor bean;

    if (row >= container.getBeans().size())
    {
      int selection = JOptionPane.showOptionDialog(
          null, "Bean type?", "Bean selection",
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
          null, new Object[] {"Session", "Entity"},
          "Session"
          );
      // Closing the dialog gives a negative selection, and then no bean is created.
      if (selection < 0) return;
      if (selection == 0)
        bean = new SessionBeanDescriptor(container);
      else
        bean = new EntityBeanDescriptor(container);
      bean.setName("NewBean");
    } else
    {
      bean = (BeanDescriptor) container.getBeans().get(row);
    }
    if (col == 0)
    {
      // An empty name removes the bean from the package; on the blank row it adds nothing.
      if (value.toString().equals(""))
      {
        if (row < container.getBeans().size())
          container.removeBean(bean);
        return;
      }
      else
        bean.setName(value.toString());
    } else if (col == 1)
    {
      bean.setDescription(value.toString());
    } else if (col == 2)
    {
      if (bean instanceof ExposableBeanDescriptor)
        ((ExposableBeanDescriptor) bean).setRemoteName(value.toString());
    } else
    {
      if (bean instanceof ExposableBeanDescriptor)
        ((ExposableBeanDescriptor) bean).setHomeName(value.toString());
    }
    if (row >= container.getBeans().size())
      container.addBean(bean);
  }

  public boolean isCellEditable(int row, int column)
  {
    return !deployment;
  }

  public int getRowCount()
  {
    // Not in deployment mode, one extra row is added. With three beans that gives 4 rows, and row
    // 3 is blank.
    return container.getBeans().size() + (1 - (deployment ? 1 : 0));
  }

  public int getColumnCount()
  {
    return 4;
  }

  public void propertyChange(PropertyChangeEvent ev)
  {
    fireTableDataChanged();
  }

  public BeansTableModel(EJBPackage container, boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;
    this.container.addChangeListener(this);
  }
}
