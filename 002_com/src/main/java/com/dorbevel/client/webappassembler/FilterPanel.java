/*
 * Form for one filter, built on DescribablePanel with labels for display name, filter name and
 * description. It adds a class name field and a parameter table backed by
 * WebComponentParameterTableModel. The class name is written to the filter through _he when the
 * field loses focus; readOnly locks the field and is passed to the table model.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.http.deployment.FilterDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class FilterPanel extends DescribablePanel implements ItemListener,
        FocusListener {
    private FilterDescriptor filter;
    private JTextField classTextField = new JTextField();

    public FilterPanel(FilterDescriptor filter, boolean readOnly) {
        super(filter, "Display name", "Filter name", "Description", readOnly,
                !readOnly);
        this.filter = filter;

        add(new JLabel("Class"));
        if (readOnly)
            classTextField.setEditable(false);
        add(classTextField);
        add(new JLabel("Paremeters"));
        WebComponentParameterTableModel parameterTableModel = new WebComponentParameterTableModel(
                filter, readOnly);
        add(new JScrollPane(new JTable(parameterTableModel)));

        classTextField.setText(filter.getClassName());
        classTextField.addFocusListener(this);
    }

    public void itemStateChanged(ItemEvent e) {
    }

    public void focusLost(FocusEvent e) {
        // Focus changes from any other field go to DescribablePanel's handler.
        if (e.getSource() == classTextField)
            filter._he(classTextField.getText());
        else
            super.focusLost(e);
    }
}
