/*
 * Shows one object as a heading label with its toString text above a two-column table of its bean
 * properties. The constructor builds the label and an empty BeanPropertyTableModel and stacks them
 * vertically, then calls showInstance, which also switches to another object later by updating the
 * label and handing the object to the shared model.
 */
package com.dorbevel.gui.beans;

import com.dorbevel.ComponentUtils;

import java.beans.IntrospectionException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class BeanPanel extends JPanel {
    private Object instance;

    private Class type;

    private JLabel nameLabel;

    private BeanPropertyTableModel propertyTableModel;

    public void showInstance(final Object inst) throws IntrospectionException {
        instance = inst;
        type = (instance == null) ? null : instance.getClass();

        // A null object shows the text <null> and leaves the table empty.
        nameLabel.setText((instance == null) ? "<null>" : instance.toString());
        propertyTableModel.showInstance(inst);
    }

    private final void initComponents() {
        nameLabel = new JLabel();
    }
    
    public BeanPanel(final Object inst) throws IntrospectionException {
        // Must run first, because makeHeadingFont and add below use nameLabel.
        initComponents();
        ComponentUtils.makeHeadingFont(nameLabel);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        propertyTableModel = new BeanPropertyTableModel(null);
        
        add(nameLabel);
        add(new JLabel("Properties"));
        add(new JScrollPane(new JTable(propertyTableModel)));
        
        // Called last, after the label and model exist, since showInstance writes to both.
        showInstance(inst);
    }
};
