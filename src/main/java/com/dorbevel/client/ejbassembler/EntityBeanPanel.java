/*
 * Extends BeanPanel with entity-bean settings: primary key field and class, abstract schema name,
 * container-managed persistence and reentrancy. Edits reach the EntityBeanDescriptor through item
 * events from the combo box and checkboxes, and through focus loss on the text fields.
 * propertyChange copies changes received from the bean back into the widgets. Which key widgets
 * are enabled depends on container persistence and on whether a key field is chosen; the
 * constructor sets the same states that propertyChange keeps later.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ReflectionCodeUtils;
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

public class EntityBeanPanel extends BeanPanel implements ItemListener, PropertyChangeListener {
  /**
   * Offers the bean's fields through EntityFieldComboBoxModel; an empty entry means no key field.
   */
  private JComboBox primaryKeyFieldBox;

  private EntityBeanDescriptor bean;
  private JTextField primaryKeyClassField;
  private JTextField abstractSchemaNameField;
  private JCheckBox containerPersistenceCheckBox;
  private JCheckBox reentrantCheckBox;

  /**
   * Invoked when an item has been selected or deselected. The code written for this method
   * performs the operations that need to occur when an item is selected (or deselected).
   */
  public void itemStateChanged(java.awt.event.ItemEvent e) {
    if (e.getSource() == primaryKeyFieldBox) {
      String value = primaryKeyFieldBox.getSelectedItem().toString();

      // An empty choice clears the key field and leaves the key class as it was.
      if (value.equals(""))
        bean.setPrimaryKeyField(null);
      else {
        bean.setPrimaryKeyField(value);
        try {
          // getField finds only public fields; when none matches, the key class stays unchanged.
          Field field = bean.getEjbClass().getField(value);
          // The chosen field's type name goes through ReflectionCodeUtils.wrapperClassName before
          // becoming the key class.
          bean.setPrimaryKeyClassName(ReflectionCodeUtils.wrapperClassName(field.getType().getName()));
        } catch (NoSuchFieldException ignored) {
        }
      }
    } else if (e.getSource() == abstractSchemaNameField) {
      if (abstractSchemaNameField.getText().equals("")) {
        abstractSchemaNameField.setText(bean.getName());
      }

      bean.setAbstractSchemaName(abstractSchemaNameField.getText());
    } else if (e.getSource() == containerPersistenceCheckBox) {
      bean.setContainerPersistence(containerPersistenceCheckBox.isSelected());
    } else if (e.getSource() == reentrantCheckBox) {
      bean.setReentrant(reentrantCheckBox.isSelected());
    }
  }

  /**
   * This method gets called when a bound property is changed.
   *
   * @param evt A PropertyChangeEvent object describing the event source
   *            and the property that has changed.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Events from any other source are ignored.
    if (evt.getSource() == bean) {
      String type = evt.getPropertyName();

      if (type.equals("primaryKeyClass")) {
        primaryKeyClassField.setText(bean.getPrimaryKeyClassName());
      } else if (type.equals("primaryKeyField")) {
        // The key class can be typed by hand only while no key field is chosen, since choosing a
        // field sets the class.
        primaryKeyClassField.setEnabled(bean.getPrimaryKeyField() == null);
      } else if (type.equals("reentrant")) {
        // The checkbox is updated only on a difference, so its item event does not write back a
        // value the bean already holds.
        if (reentrantCheckBox.isSelected() != bean.isReentrant())
          reentrantCheckBox.setSelected(bean.isReentrant());
      } else if (type.equals("containerManagedPersistence")) {
        if (containerPersistenceCheckBox.isSelected() != bean.isContainerPersistence())
          containerPersistenceCheckBox.setSelected(bean.isContainerPersistence());

        // Bean-managed persistence disables the key field choice, enables the hand-typed key
        // class, and clears and locks the schema name.
        if (!bean.isContainerPersistence()) {
          primaryKeyFieldBox.setEnabled(false);
          primaryKeyClassField.setEnabled(true);
          abstractSchemaNameField.setText("");
          abstractSchemaNameField.setEnabled(false);
        } else {
          primaryKeyFieldBox.setEnabled(true);
          primaryKeyClassField.setEnabled(bean.getPrimaryKeyField() == null);
          // Turning container persistence on gives a missing schema name the bean's name; for
          // example, a bean "Account" gets the schema name "Account".
          if (bean.getAbstractSchemaName() == null)
            bean.setAbstractSchemaName(bean.getName());
          abstractSchemaNameField.setText(bean.getAbstractSchemaName());
          abstractSchemaNameField.setEnabled(true);
        }
      }
    }
  }

  /**
   * The key class and the abstract schema name are committed when focus leaves their fields. All
   * other fields are left to BeanPanel.
   */
  public void focusLost(FocusEvent e) {
    // Only these two fields are handled here; focus loss on any other component goes to BeanPanel.
    if (e.getSource() == primaryKeyClassField) {
      bean.setPrimaryKeyClassName(primaryKeyClassField.getText());
    } else if (e.getSource() == abstractSchemaNameField) {
      // A blank schema name reverts to the bean name before it is committed.
      if (abstractSchemaNameField.getText().equals(""))
        abstractSchemaNameField.setText(bean.getName());
      bean.setAbstractSchemaName(abstractSchemaNameField.getText());
    } else
      super.focusLost(e);
  }

  private void initComponents() {
    primaryKeyClassField = new JTextField();
    abstractSchemaNameField = new JTextField();
    containerPersistenceCheckBox = new JCheckBox("Container-managed persistence");
    reentrantCheckBox = new JCheckBox("Reentrant");
  }

  public EntityBeanPanel(EntityBeanDescriptor bean) {
    // BeanPanel's constructor runs first and provides the leftTypePanel and rightTypePanel used
    // below.
    super(bean);
    initComponents();

    this.bean = bean;

    primaryKeyClassField.addFocusListener(this);
    abstractSchemaNameField.addFocusListener(this);

    rightTypePanel.add(new JLabel("Primary Key Type"));
    rightTypePanel.add(primaryKeyClassField);
    rightTypePanel.add(new JLabel("Abstract Schema Name"));
    rightTypePanel.add(abstractSchemaNameField);

    // A chosen key field locks the key class, matching propertyChange.
    if (bean.getPrimaryKeyField() != null) {
      primaryKeyClassField.setEnabled(false);
    }
    primaryKeyClassField.setText(bean.getPrimaryKeyClassName());
    abstractSchemaNameField.setText(bean.getAbstractSchemaName());

    reentrantCheckBox.setSelected(bean.isReentrant());
    reentrantCheckBox.addItemListener(this);

    containerPersistenceCheckBox.setSelected(bean.isContainerPersistence());
    containerPersistenceCheckBox.addItemListener(this);

    primaryKeyFieldBox = new JComboBox(new EntityFieldComboBoxModel(bean, true, true));
    // Selected before the listener is attached, so setup writes nothing back to the bean.
    primaryKeyFieldBox.setSelectedItem(bean.getPrimaryKeyField());
    primaryKeyFieldBox.addItemListener(this);
    // Applies the same bean-managed state that propertyChange sets, here at startup.
    if (!bean.isContainerPersistence()) {
      primaryKeyFieldBox.setEnabled(false);
      primaryKeyClassField.setEnabled(true);
      abstractSchemaNameField.setText("");
      abstractSchemaNameField.setEnabled(false);
    }

    leftTypePanel.add(new JLabel("Primary Key Field"));
    leftTypePanel.add(primaryKeyFieldBox);

    this.add(reentrantCheckBox);
    this.add(containerPersistenceCheckBox);
  }
}
