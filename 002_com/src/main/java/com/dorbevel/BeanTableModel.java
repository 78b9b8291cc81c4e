/*
 * Table model that edits an EjbJarDescriptor's list of beans, with four columns per bean. The
 * constructor registers the model as a property listener on the descriptor, so any change the
 * descriptor reports redraws the table. An edit to an existing row changes that bean. An edit at
 * or past the bean count first asks the user for a session or entity bean, then fills in the new
 * bean and adds it.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class BeanTableModel extends AbstractTableModel implements PropertyChangeListener {
  /**
   * Headers indexed by column number; getColumnName reads this array directly, so an index outside
   * 0..3 throws.
   */
  private final static String[] columnNames = { "EJB Name", "Description", "Remote", "Home" };
  protected EjbJarDescriptor ejb;
  /**
   * When true, isCellEditable refuses every cell.
   */
  boolean readOnly;

  public BeanTableModel(EjbJarDescriptor ejb, boolean readOnly) {
    this.readOnly = readOnly;
    this.ejb = ejb;
    this.ejb.addPropertyListener(this);
  }

  public String getColumnName(int i) {
    return columnNames[i];
  }

  public boolean isCellEditable(int row, int column) {
    return !readOnly;
  }

  /**
   * Reacts to every property name the descriptor fires, not only bean changes, and redraws all
   * rows.
   */
  public void propertyChange(PropertyChangeEvent x) {
    fireTableDataChanged();
  }

  public void setValueAt(Object o, int row, int column) {
    BeanDeployment bean;
    if (row >= ejb.getBeans().size()) {
      // editing past the last row creates a new bean of the chosen kind
      int choice = JOptionPane.showOptionDialog(null, "Bean type?", "Bean selection",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE, null,
                                                new Object[] {"Session", "Entity"}, "Session");
      // A negative result means the dialog was closed without a choice, so no bean is created.
      if (choice < 0)
        return;

      if (choice == 0)
        bean = new SessionDescriptor(ejb);
      else
        bean = new EntityDescriptor2(ejb);

      // The new bean gets a starting name before the edited column is applied below.
      bean.setClassName("NewBean");
    }
    else {
      bean = (BeanDeployment) ejb.getBeans().get(row);
    }

    if (column == 0) {
      // An empty name deletes the bean. On the new-bean row nothing is removed, because that bean
      // was never added.
      if (o.toString().equals("")) {
        if (row < ejb.getBeans().size())
          ejb.removeBean(bean);
        return;
      }
      else {
        bean.setClassName(o.toString());
      }
    }
    else if (column == 1) {
      bean.setDescription(o.toString());
    }
    else if (column == 2) {
      // Remote and home names apply only to EjbDescriptor beans; for other kinds the edit is
      // dropped.
      if (bean instanceof EjbDescriptor)
        ((EjbDescriptor) bean).setRemoteName(o.toString());
    }
    else {
      if (bean instanceof EjbDescriptor)
        ((EjbDescriptor) bean).setHomeName(o.toString());
    }

    // The bean is added last, so it already holds the edited value when it joins the list.
    if (row >= ejb.getBeans().size())
      ejb.addBean(bean);
  }
}
