/*
 * Presents the beans of an EJBPackage as a table with columns for name, description, remote and
 * home. When deployment is false, every cell is editable and one extra empty row follows the
 * beans. Editing that row asks for Session or Entity, creates a descriptor named "NewBean",
 * applies the value and adds the bean to the package. When deployment is true, the table is
 * read-only and has no extra row. Any property change from the package redraws the whole table.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.AbstractDescribable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class BeansTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String[] COLUMN_NAMES =
    {
      "EJB Name", "Description", "Remote", "Home"
    };

  protected EJBPackage container;
  /**
   * True makes the table read-only and hides the trailing new-bean row; see getRowCount and
   * isCellEditable.
   */
  boolean deployment;

  /**
   *  Constructor for the BeansTableModel object
   */
  public BeansTableModel (EJBPackage container, boolean deployment)
  {
    this.deployment = deployment;
    this.container = container;

    this.container._eg(this);
  }


  /**
   *  Gets the columnName attribute of the BeansTableModel object
   */
  public String getColumnName (int column)
  {
    return COLUMN_NAMES[column];
  }


  /**
   *  Gets the valueAt attribute of the BeansTableModel object
   */
  public Object getValueAt (int row, int column)
  {
    // The trailing new-bean row lies past the bean list and shows empty strings.
    if (row >= container._iy().size())
      return "";

    AbstractDescribable desc = (BeanDescriptor)container._iy().get(row);

    if (column == 0)
      return desc._av();
    else if (column == 1)
      return desc._bu();
    else if (column == 2)
      return (desc instanceof ExposableBeanDescriptor) ? ((ExposableBeanDescriptor)desc)._gx() : null;
    else if (column == 3)
      return (desc instanceof ExposableBeanDescriptor) ? ((ExposableBeanDescriptor)desc)._gy() : null;

    // Only a column index of 4 or more reaches this point, since columns 0 to 3 return above;
    // getColumnCount reports 4.
    if (!deployment)
      return "";
    else
      return (desc instanceof ExposableBeanDescriptor) ? ((ExposableBeanDescriptor)desc)._iz() : null;
  }


  /**
   *  Sets the valueAt attribute of the BeansTableModel object
   */
  public void setValueAt (Object value, int row, int column)
  {
    BeanDescriptor bean;

    if (row >= container._iy().size())
    {
      // showOptionDialog returns 0 for Session and 1 for Entity. It returns a negative value when
      // the dialog is closed, in which case nothing is created.
      int type = JOptionPane.showOptionDialog(null,
                                              "Bean type?",
                                              "Bean selection",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,
                                              new Object[]
                                              {"Session", "Entity"},
                                              "Session");

      if (type < 0)
        return;

      if (type == 0)
        bean = new SessionBeanDescriptor(container);
      else
        bean = new EntityBeanDescriptor(container);

      // give the new bean a default name
      bean._ba("NewBean");
    }
    else
    {
      bean = (BeanDescriptor)container._iy().get(row);
    }

    if (column == 0)
    {
      // An empty name on an existing row passes that bean to container._ja and stops. On the
      // trailing row it creates nothing, because the new descriptor is never added.
      if (value.toString().equals(""))
      {
        if (row < container._iy().size())
          container._ja(bean);
        return;
      }
      else
      {
        bean._ba(value.toString());
      }
    }
    else
      if (column == 1)
    {
      bean._by(value.toString());
    }
    else
      if (column == 2)
    {
      if (bean instanceof ExposableBeanDescriptor)
        ((ExposableBeanDescriptor)bean)._ha(value.toString());
    }
    else
      {
        // Column 3, and any higher index, sets the home name.
        if (bean instanceof ExposableBeanDescriptor)
          ((ExposableBeanDescriptor)bean)._hb(value.toString());
      }

    // make sure a new bean gets added to the package
    if (row >= container._iy().size())
      container._jb(bean);
  }


  /**
   *  Gets the cellEditable attribute of the BeansTableModel object
   */
  public boolean isCellEditable (int row, int col)
  {
    return !deployment;
  }


  /**
   *  Gets the rowCount attribute of the BeansTableModel object
   */
  public int getRowCount ()
  {
    // For example, a package with 3 beans gives 4 rows when editing and 3 in deployment mode.
    return container._iy().size() + ((deployment) ? 0 : 1);
  }


  /**
   *  Gets the columnCount attribute of the BeansTableModel object
   */
  public int getColumnCount ()
  {
    return 4;
  }

  public void propertyChange (PropertyChangeEvent evt)
  {
    // Every property change, whatever its name, redraws all rows, so new, removed or renamed beans
    // appear.
    fireTableDataChanged();
  }
}
