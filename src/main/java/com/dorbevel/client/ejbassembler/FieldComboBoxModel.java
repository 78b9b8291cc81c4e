/*
 * Combo-box model whose items are the names of the public fields that Class.getFields reports for
 * a type, inherited ones included, with an optional empty entry first. loadFieldNames builds the
 * list once from the constructor and asks the acceptField hook about each field. getSize and
 * getElementAt then read that list directly.
 */
package com.dorbevel.client.ejbassembler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class FieldComboBoxModel extends DefaultComboBoxModel {
    private Class type;
    private boolean listBlank;
    private List fieldNames;

    protected void loadFieldNames() {
        fieldNames = new ArrayList();
        if (listBlank) {
            fieldNames.add("");
        }
        // A null type gives a list holding only the blank entry, or an empty list if no blank
        // entry was requested.
        if (type != null) {
            Field fields[] = type.getFields();
            for (int i=0; i<fields.length; i++) {
                if (acceptField(fields[i])) {
                    fieldNames.add(fields[i].getName());
                }
            }
        }
    }

    /**
     * The default hook accepts every field; subclasses override it to drop fields from the list.
     */
    protected boolean acceptField(Field f) {
        return true;
    }

    public int getSize() {
        return fieldNames.size();
    }

    public Object getElementAt(int index) {
        return fieldNames.get(index);
    }

    public FieldComboBoxModel(Class type, boolean blankOption) {
        this.type = type;
        this.listBlank = blankOption;
        loadFieldNames();
    }
}
