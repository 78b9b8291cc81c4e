/*
 * Edit panel that keeps Swing controls and an entity bean descriptor in step in both directions.
 * User changes flow to the descriptor through itemStateChanged, for the key combo and the check
 * boxes, and through focusLost, for the text fields. Descriptor property events flow back through
 * propertyChange, which also enables or disables controls. With container-managed persistence off,
 * the key-field combo and schema field are disabled and the key class is typed by hand. With it
 * on, choosing a key field locks the key class field.
 */
package com.dorbevel;

import com.dorbevel.client.ejbassembler.EntityFieldComboBoxModel;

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

public class EntityEditor extends BeanEditPanel implements ItemListener, PropertyChangeListener {
    private JComboBox primaryKeyCombo;
    private JTextField primaryKeyClassField = new JTextField();
    private EntityDescriptor2 entity;
    private JTextField abstractSchemaField = new JTextField();
    private JCheckBox cmpCheckBox = new JCheckBox("Container-managed persistence");
    private JCheckBox reentrantCheckBox = new JCheckBox("Reentrant");

    public EntityEditor(EntityDescriptor2 entity) {
        super(entity);
        this.entity = entity;

        primaryKeyClassField.addFocusListener(this);
        abstractSchemaField.addFocusListener(this);

        rightPanel.add(new JLabel("Primary Key Type"));
        rightPanel.add(this.primaryKeyClassField);
        rightPanel.add(new JLabel("Abstract Schema Name"));
        rightPanel.add(this.abstractSchemaField);
        // A chosen key field determines the key class, so the class field stays read-only while
        // one is set.
        if (entity.getPrimKeyField() != null) {
            primaryKeyClassField.setEnabled(false);
        }

        primaryKeyClassField.setText(entity.getPrimaryKeyClass());
        abstractSchemaField.setText(entity.getAbstractSchemaName());

        
        reentrantCheckBox.setSelected(entity.isReentrant());
        reentrantCheckBox.addItemListener(this);

        cmpCheckBox.setSelected(entity.isContainerManaged());
        cmpCheckBox.addItemListener(this);

        // The initial selection is made before the item listener is added, so it does not write
        // back to the descriptor.
        this.primaryKeyCombo = new JComboBox(
          new EntityFieldComboBoxModel(entity, true, true)
        );
        primaryKeyCombo.setSelectedItem(entity.getPrimKeyField());
        primaryKeyCombo.addItemListener(this);
        // This is the same control state that propertyChange sets when persistence is turned off.
        // The schema field is cleared only on screen; the descriptor keeps its name.
        if (!entity.isContainerManaged()) {
            primaryKeyCombo.setEnabled(false);
            this.primaryKeyClassField.setEnabled(true);
            this.abstractSchemaField.setText("");
            this.abstractSchemaField.setEnabled(false);
        }
        leftPanel.add(new JLabel("Primary Key Field"));
        leftPanel.add(primaryKeyCombo);

        add(reentrantCheckBox);
        add(cmpCheckBox);
        
    }
    /**
     * @see ItemListener#itemStateChanged(ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == primaryKeyCombo) {
            // An empty selection clears the key field. Otherwise the key class becomes the type
            // name of the bean class's field of that name, passed through
            // TypeHelper.primitiveToWrapperName.
            String primaryKeyField = primaryKeyCombo.getSelectedItem().toString();
            if (primaryKeyField.equals("")) {
                entity.setPrimKeyField(null);
            } else {
                entity.setPrimKeyField(primaryKeyField);
                try {
                    // getField finds public fields only. When none matches, the key field is still
                    // set but the key class keeps its old value.
                    Field field = entity.getBeanClass().getField(primaryKeyField);
                    entity.setPrimaryKeyClass(
                      TypeHelper.primitiveToWrapperName(field.getType().getName())
                    );
                } catch (NoSuchFieldException t) {
                    ;
                }
            }
        } else if (e.getSource() == this.abstractSchemaField) {
            if (this.abstractSchemaField.getText().equals("")) {
                this.abstractSchemaField.setText(entity.getName3());
            }
            entity.setAbstractSchemaName(this.abstractSchemaField.getText());
        } else if (e.getSource() == this.cmpCheckBox) {
            entity.setContainerManaged(this.cmpCheckBox.isSelected());
        } else if (e.getSource() == this.reentrantCheckBox) {
            entity.setReentrant(this.reentrantCheckBox.isSelected());
        }
    }
    /**
     * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getSource()==entity) {
            String propName = e.getPropertyName();
            if (propName.equals("primaryKeyClass")) {
                primaryKeyClassField.setText(entity.getPrimaryKeyClass());
            } else
            if (propName.equals("primaryKeyField")) {
                primaryKeyClassField.setEnabled(
                  entity.getPrimKeyField() == null
                );
            } else
            if (propName.equals("reentrant")) {
                // setSelected is called only when the box differs from the descriptor, so no extra
                // item event is sent back to the descriptor.
                if (this.reentrantCheckBox.isSelected() != entity.isReentrant()) {
                    this.reentrantCheckBox.setSelected(entity.isReentrant());
                }
            } else
            if (propName.equals("containerManagedPersistence")) {
                if (this.cmpCheckBox.isSelected()!=entity.isContainerManaged()) {
                    this.cmpCheckBox.setSelected(entity.isContainerManaged());
                }

                if (!entity.isContainerManaged()) {
                    primaryKeyCombo.setEnabled(false);
                    this.primaryKeyClassField.setEnabled(true);
                    this.abstractSchemaField.setText("");
                    this.abstractSchemaField.setEnabled(false);
                } else {
                    primaryKeyCombo.setEnabled(true);
                    primaryKeyClassField.setEnabled(
                      entity.getPrimKeyField() == null
                    );
                    // A missing schema name defaults to the bean's getName3 value when persistence
                    // is turned on, and that default is written to the descriptor.
                    if (entity.getAbstractSchemaName() == null) entity.setAbstractSchemaName(entity.getName3());
                    this.abstractSchemaField.setText(entity.getAbstractSchemaName());
                    this.abstractSchemaField.setEnabled(true);
                }
            }
        }
    }
    /**
     * The key class and abstract schema name texts are stored when their fields lose focus. Other
     * fields are handled by the base class.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource()==primaryKeyClassField) {
            entity.setPrimaryKeyClass(primaryKeyClassField.getText());
        } else if (e.getSource()==abstractSchemaField) {
            // An emptied schema field falls back to the getName3 value instead of storing an empty
            // name.
            if (abstractSchemaField.getText().equals("")) {
                abstractSchemaField.setText(entity.getName3());
            }
            entity.setAbstractSchemaName(abstractSchemaField.getText());
        } else {
            super.focusLost(e);
        }
    }
}
