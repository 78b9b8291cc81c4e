/*
 * Presents an object's JavaBeans properties as a Name and Value table, with one row per descriptor
 * that the Introspector reports for its runtime class. showInstance swaps in the object and its
 * descriptors. getValueAt calls read methods on demand, so cells show current values, and
 * setValueAt writes back through ValueUtils.setBeanProperty. A null object or a failed
 * introspection leaves descriptors null, which gives zero rows and no editable cells.
 */
package com.dorbevel.gui.beans;

import com.dorbevel.ValueUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.swing.table.AbstractTableModel;

public class BeanPropertyTableModel extends AbstractTableModel {
    private Object instance;

    private Class type;

    private PropertyDescriptor[] descriptors;
    
    public String getColumnName(final int col){
        return (col == 0) ? "Name" : "Value";
    }

    public Object getValueAt(final int row, final int col){
        // Any exception, including a getter that throws or a row out of range, yields an empty
        // cell instead of breaking rendering.
        try {
            if (col == 0)
                return (descriptors[row].getDisplayName());
            else {
                Method meth = descriptors[row].getReadMethod();

                if (meth == null)
                    return ("");
                else {
                    try {
                        Object value = meth.invoke(instance);
                    
                        // Null shows as empty. Values from java.lang, such as Integer or Boolean,
                        // are returned as objects so JTable can pick a matching renderer, and
                        // anything else is shown as its toString text.
                        if (value == null)
                            return ("");
                        else if (value.getClass().getName().startsWith("java.lang.")){
                            return value;
                        }
                        else {
                            return value.toString();
                        }
                    }
                    catch (java.lang.Throwable ex){
                        return "";
                    }
                }
            }
        }
        catch (java.lang.Throwable ex){
            return "";
        }
    }

     public void setValueAt(final Object value, final int row, final int col) {
         // It must be column 1. okay

         Method meth = descriptors[row].getWriteMethod();

         // The edit is passed on as text, so conversion to the property type is left to
         // ValueUtils.setBeanProperty; a failure is only printed.
         try {
             ValueUtils.setBeanProperty(instance,
                                        descriptors[row].getName(), value.toString(), true, false);
         }
         catch (java.lang.Throwable ex){
             ex.printStackTrace();
         }

         // Fired even after a failed write, so rows are read back and the edited cell shows the
         // property's actual value.
         fireTableDataChanged();
     }

    public boolean isCellEditable(final int row, final int col){
        if (descriptors == null)
            return (false);
        else if (col == 0)
            // Name cells are never editable
            return (false);
        else {
            // Only editable if there is a write method
            boolean editable = false;

            // Only properties with a setter have a write method, so read-only ones stay locked.
            if (descriptors[row].getWriteMethod() != null)
                editable = true;

            return (editable);
        }
    }

    public int getColumnCount(){
        // Name + value
        return (2);
    }

    public int getRowCount(){
        int rows = 0;

        if (descriptors != null)
            rows = descriptors.length;

        return (rows);
    }

    public void showInstance(final Object inst) throws IntrospectionException {
        instance = inst;

        try {
            if (instance == null){
                type = null;
                descriptors = null;
            }
            else {
                type = instance.getClass();

                BeanInfo info = Introspector.getBeanInfo(type);

                descriptors = info.getPropertyDescriptors();
            }

            fireTableDataChanged();
        }
        catch (java.lang.Throwable ex){
            ex.printStackTrace();
            type = null;
            descriptors = null;
            fireTableDataChanged();
        }
    }

    public BeanPropertyTableModel(final Object inst) throws IntrospectionException {
        showInstance(inst);
    }
}
