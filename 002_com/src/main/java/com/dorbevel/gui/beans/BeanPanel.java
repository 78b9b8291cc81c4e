/*
 * Shows a bean's text form above a table of its properties. The constructor first lays out the
 * label and a table over a BeanPropertyTableModel created with no bean, then passes the bean to
 * setBean. setBean can be called again later to show another object in the same components.
 */
package com.dorbevel.gui.beans;

import com.dorbevel._lc;

import java.beans.IntrospectionException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class BeanPanel extends JPanel
{
  private Object instance;
  private Class type;
  private JLabel nameLabel = new JLabel();
  private BeanPropertyTableModel propertyTableModel;

  public BeanPanel(Object bean) throws IntrospectionException
  {
    _lc._ci(nameLabel);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    propertyTableModel = new BeanPropertyTableModel(null);

    add(nameLabel);
    add(new JLabel("Properties"));
    add(new JScrollPane(new JTable(propertyTableModel)));

    setBean(bean);
  }

  /**
   * A null instance is allowed: the label reads "<null>", the stored class is null, and null is
   * still passed to the model's _rn.
   */
  public void setBean(Object instance) throws IntrospectionException
  {
    this.instance = instance;
    this.type = (instance==null) ? null : instance.getClass();
    nameLabel.setText((instance==null) ? "<null>" : instance.toString());
    propertyTableModel._rn(instance);
  }
}
