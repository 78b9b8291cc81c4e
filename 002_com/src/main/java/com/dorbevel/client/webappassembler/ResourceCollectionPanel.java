/*
 * Form for a resource collection, where four check boxes mirror bits of the mask read by _agb(),
 * followed by a table backed by WebResourceTableModel. Toggling a box reads the current mask, sets
 * or clears that box's bit and stores the result with _ahb, leaving the other bits as they were.
 * With readOnly the boxes are disabled and the table model gets the same flag.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.http.deployment.ResourceCollection;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ResourceCollectionPanel extends DescribablePanel implements
        ItemListener {
    private ResourceCollection collection;

    private JTextField nameField = new JTextField();
    private JCheckBox getCheckBox = new JCheckBox("GET");
    private JCheckBox postCheckBox = new JCheckBox("POST");
    private JCheckBox putCheckBox = new JCheckBox("PUT");
    private JCheckBox deleteCheckBox = new JCheckBox("DELETE");

    public ResourceCollectionPanel(ResourceCollection collection,
            boolean readOnly) {
        super(collection, null, "Resource Name", "Description", readOnly,
                !readOnly);
        this.collection = collection;

        // Stacks the label, the check boxes and the table in one column, in the order they are
        // added.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        nameField.setText(collection._av());

        add(new JLabel("Methods"));

        add(getCheckBox);
        add(postCheckBox);
        add(putCheckBox);
        add(deleteCheckBox);

        // method bit flags: GET = 1, POST = 2, PUT = 4, DELETE = 8
        getCheckBox
                .setSelected((collection._agb() & 1) != 0);
        postCheckBox
                .setSelected((collection._agb() & 2) != 0);
        putCheckBox
                .setSelected((collection._agb() & 4) != 0);
        deleteCheckBox
                .setSelected((collection._agb() & 8) != 0);

        // Listeners are added only after the initial setSelected calls, so loading the mask does
        // not write it straight back through _ahb.
        getCheckBox.addItemListener(this);
        postCheckBox.addItemListener(this);
        putCheckBox.addItemListener(this);
        deleteCheckBox.addItemListener(this);

        add(new JScrollPane(new JTable(new WebResourceTableModel(collection,
                readOnly))));

        // The table's read-only state is left to its model.
        if (readOnly) {
            nameField.setEnabled(false);
            getCheckBox.setEnabled(false);
            postCheckBox.setEnabled(false);
            putCheckBox.setEnabled(false);
            deleteCheckBox.setEnabled(false);
        }
    }

    /**
     * Each branch reads the mask afresh, so other bits survive: with GET and POST set the mask is
     * 3, unchecking POST stores 3 & ~2 = 1, and then checking DELETE stores 1 | 8 = 9.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == getCheckBox) {
            if (getCheckBox.isSelected())
                collection
                        ._ahb(collection._agb()
                                | 1);
            else
                collection
                        ._ahb(collection._agb()
                                & ~1);
        } else if (e.getSource() == postCheckBox) {
            if (postCheckBox.isSelected())
                collection
                        ._ahb(collection._agb()
                                | 2);
            else
                collection
                        ._ahb(collection._agb()
                                & ~2);
        } else if (e.getSource() == putCheckBox) {
            if (putCheckBox.isSelected())
                collection
                        ._ahb(collection._agb()
                                | 4);
            else
                collection
                        ._ahb(collection._agb()
                                & ~4);
        } else if (e.getSource() == deleteCheckBox) {
            if (deleteCheckBox.isSelected())
                collection
                        ._ahb(collection._agb()
                                | 8);
            else
                collection
                        ._ahb(collection._agb()
                                & ~8);
        }
    }
}
