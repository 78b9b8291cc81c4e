/*
 * Shows an object's text as a heading above a scrollable table of its properties, stacked
 * vertically. The constructor builds the label and a table model that starts with no bean, then
 * hands the object to setBean, which can be called again later to show a different object in the
 * same panel.
 */
package com.dorbevel;

import com.dorbevel.gui.beans.BeanPropertyTableModel;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class BeanPropertiesPanel  extends javax.swing.JPanel
{
    public BeanPropertiesPanel (Object bean) throws java.beans.IntrospectionException
    {
        UiUtil.setHeadingFont (titleLabel);

        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        propertyTableModel = new BeanPropertyTableModel (null);

        add (titleLabel);
        add (new JLabel ("Properties"));
        add (new JScrollPane (new javax.swing.JTable (propertyTableModel)));

        setBean (bean);
    }

    public void setBean (Object newBean) throws java.beans.IntrospectionException
    {
        bean = newBean;
        beanClass = bean == null ? null : bean.getClass();

        // A null bean shows the text <null> and passes null on to the table model.
        titleLabel.setText (bean == null ? "<null>" : bean.toString());
        propertyTableModel.setBean (bean);
    }


    private Object bean;
    private Class beanClass;

    private JLabel titleLabel = new JLabel();
    private BeanPropertyTableModel propertyTableModel;
}
