/*
 * Combo-box model of the public field names of the bean's EJB class. The list is built by
 * FieldComboBoxModel, and this class overrides its per-field acceptField hook.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.lang.reflect.Field;

public class EntityFieldComboBoxModel extends FieldComboBoxModel {
    private EntityBeanDescriptor descriptor;
    private boolean containerManaged;

    protected boolean acceptField(Field f) {
        // When containerManaged is set, a field is rejected if descriptor.findRelatedField, given
        // the field's name and null, returns null.
        if (containerManaged && descriptor.findRelatedField(f.getName(), null) == null) {
            return false;
        }
        return true;
    }

    public EntityFieldComboBoxModel(EntityBeanDescriptor descriptor, boolean blankOption, boolean containerManaged) {
        super(descriptor.getEjbClass(), blankOption);
        this.descriptor = descriptor;
        this.containerManaged = containerManaged;
    }
}
