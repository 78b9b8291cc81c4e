/*
 * Edits an entity bean descriptor's primary key field and class, abstract schema name, reentrancy
 * and persistence mode, adding these widgets to the layout that BeanPanel provides. Changes made
 * in the widgets flow into the descriptor through itemStateChanged and focusLost, while
 * propertyChange copies descriptor changes back into the widgets and decides which of them are
 * enabled. The check boxes and the key field box write to the descriptor at once, but the two text
 * fields write only when they lose focus.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.KeyClassNames;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EntityBeanPanel extends BeanPanel implements ItemListener, PropertyChangeListener
{
  private JComboBox primaryKeyFieldBox;

  private EntityBeanDescriptor bean;

  private JTextField primaryKeyClassField = new JTextField();

  private JTextField abstractSchemaNameField = new JTextField();

  private JCheckBox containerPersistenceCheckBox = new JCheckBox("Container-managed persistence");

  private JCheckBox reentrantCheckBox = new JCheckBox("Reentrant");

  public EntityBeanPanel(EntityBeanDescriptor bean)
  {
    super(bean);

    this.bean = bean;

    primaryKeyClassField.addFocusListener(this);
    abstractSchemaNameField.addFocusListener(this);

    rightTypePanel.add(new JLabel("Primary Key Type"));
    rightTypePanel.add(primaryKeyClassField);

    rightTypePanel.add(new JLabel("Abstract Schema Name"));
    rightTypePanel.add(abstractSchemaNameField);

    // When a key field is chosen, the key class is derived from that field's type, so the class
    // field stays read-only.
    if (bean.getPrimaryKeyField() != null)
      primaryKeyClassField.setEnabled(false);

    primaryKeyClassField.setText(bean.getPrimaryKeyClass());
    abstractSchemaNameField.setText(bean.getAbstractSchemaName());

    // Each widget is given its initial state before its item listener is added, so loading the
    // panel does not write the same values back to the descriptor.
    reentrantCheckBox.setSelected(bean.isReentrant());
    reentrantCheckBox.addItemListener(this);
    containerPersistenceCheckBox.setSelected(bean.isContainerManagedPersistence());
    containerPersistenceCheckBox.addItemListener(this);

    primaryKeyFieldBox = new JComboBox(new EntityFieldComboBoxModel(bean, true, true));
    primaryKeyFieldBox.setSelectedItem(bean.getPrimaryKeyField());
    primaryKeyFieldBox.addItemListener(this);

    leftTypePanel.add(new JLabel("Primary Key Field"));
    leftTypePanel.add(primaryKeyFieldBox);

    add(reentrantCheckBox);
    add(containerPersistenceCheckBox);
  }

  public void itemStateChanged(ItemEvent event)
  {
    if (event.getSource() == primaryKeyFieldBox)
    {
      // An empty entry in the box means no primary key field, and the descriptor's key field is
      // then cleared to null.
      String name = primaryKeyFieldBox.getSelectedItem().toString();

      if (name.equals(""))
      {
        bean.setPrimaryKeyField(null);
      } else
      {
        bean.setPrimaryKeyField(name);

        try
        {
          // getField finds only public fields, including inherited ones. If the bean class has no
          // public field with the chosen name, the key class keeps its previous value.
          Field f = bean.getBeanClass().getField(name);

          // The field's Java type name, such as "int" for a public int field, is passed through
          // KeyClassNames.forTypeName before it is stored as the key class.
          bean.setPrimaryKeyClass(KeyClassNames.forTypeName(f.getType().getName()));
        } catch (NoSuchFieldException nsfe)
        {
          // Do not set. No field exists with this name.
        }
      }
    } else if (event.getSource() == abstractSchemaNameField)
    {
      if (abstractSchemaNameField.getText().equals(""))
        abstractSchemaNameField.setText(bean.getName());

      bean.setAbstractSchemaName(abstractSchemaNameField.getText());
    } else if (event.getSource() == containerPersistenceCheckBox)
    {
      bean.setContainerManagedPersistence(containerPersistenceCheckBox.isSelected());
    } else if (event.getSource() == reentrantCheckBox)
    {
      bean.setReentrant(reentrantCheckBox.isSelected());
    }
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getSource() == bean)
    {
      String name = event.getPropertyName();

      if (name.equals("primaryKeyClass"))
      {
        primaryKeyClassField.setText(bean.getPrimaryKeyClass());
      } else if (name.equals("primaryKeyField"))
      {
        // The key class can be typed by hand only when no key field supplies it.
        primaryKeyClassField.setEnabled(bean.getPrimaryKeyField() == null);
      } else if (name.equals("reentrant"))
      {
        // The box is moved only when it disagrees with the descriptor, which keeps the widget and
        // the model in step without a redundant update.
        if (reentrantCheckBox.isSelected() != bean.isReentrant())
          reentrantCheckBox.setSelected(bean.isReentrant());
      } else if (name.equals("containerManagedPersistence"))
      {
        if (containerPersistenceCheckBox.isSelected() != bean.isContainerManagedPersistence())
          containerPersistenceCheckBox.setSelected(bean.isContainerManagedPersistence());

        // With bean-managed persistence the key field box and schema name are disabled and the
        // schema name is blanked. With container-managed persistence a missing schema name
        // defaults to the bean's name, so switching a bean named "Order" to container-managed
        // persistence shows "Order".
        if (!bean.isContainerManagedPersistence())
        {
          primaryKeyFieldBox.setEnabled(false);
          primaryKeyClassField.setEnabled(true);

          abstractSchemaNameField.setText("");
          abstractSchemaNameField.setEnabled(false);
        } else
        {
          primaryKeyFieldBox.setEnabled(true);
          primaryKeyClassField.setEnabled(bean.getPrimaryKeyField() == null);

          if (bean.getAbstractSchemaName() == null)
            bean.setAbstractSchemaName(bean.getName());

          abstractSchemaNameField.setText(bean.getAbstractSchemaName());
          abstractSchemaNameField.setEnabled(true);
        }
      }
    }
  }

  /**
   * The key class and schema name reach the bean only when their fields lose focus. Other fields
   * are handled by BeanPanel.
   */
  public void focusLost(FocusEvent event)
  {
    // The key class is copied as typed, with no check that it matches a key field.
    if (event.getSource() == primaryKeyClassField)
    {
      bean.setPrimaryKeyClass(primaryKeyClassField.getText());
    } else if (event.getSource() == abstractSchemaNameField)
    {
      // Leaving the schema name blank restores the bean's name, so clearing the field for a bean
      // named "Order" stores "Order".
      if (abstractSchemaNameField.getText().equals(""))
        abstractSchemaNameField.setText(bean.getName());

      bean.setAbstractSchemaName(abstractSchemaNameField.getText());
    } else
    {
      super.focusLost(event);
    }
  }
}
