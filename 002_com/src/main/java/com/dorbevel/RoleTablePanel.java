/*
 * Swing panel for editing the authorization part of a SecurityConstraint, with a description text
 * area and a table of role names. The description is copied back to the constraint only when the
 * text area loses focus. The table edits its first column with a combo box listing the
 * application's security roles. In read-only mode the text area is made non-editable and the table
 * model is built read-only.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.SecurityRolesComboBoxModel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RoleTablePanel extends JPanel implements FocusListener {
    protected SecurityConstraint container;

    protected JTextArea descriptionArea = new JTextArea();
    protected JTable rolesTable;
    protected JLabel descriptionLabel = new JLabel("Description");
    protected JLabel rolesLabel = new JLabel("Roles");

    public RoleTablePanel(SecurityConstraint sc, boolean ro) {
        container = sc;
        // The table is built first because createRolesTable reads container, which has just been
        // set.
        rolesTable = createRolesTable(ro);

        descriptionArea.setText(sc.getAuthDescription());
        descriptionArea.setPreferredSize(new Dimension(10000, 100));
        descriptionArea.addFocusListener(this);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(descriptionLabel);
        add(new JScrollPane(descriptionArea));
        add(rolesLabel);
        add(new JScrollPane(rolesTable));

        if (ro) {
            descriptionArea.setEditable(false);
        }
    }

    /**
     * Edits are stored here rather than on each keystroke, so text that is typed without a later
     * focus change does not reach the constraint.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() == descriptionArea) {
            container.setAuthDescription(descriptionArea.getText());
        }
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Switches each child but does not call the JPanel version, so the panel's own enabled state
     * is left as it was.
     */
    public void setEnabled(boolean b) {
        descriptionLabel.setEnabled(b);
        rolesLabel.setEnabled(b);
        descriptionArea.setEnabled(b);
        rolesTable.setEnabled(b);
    }

    protected JTable createRolesTable(boolean readonly) {
        JTable result = new JTable(new RoleNamesTableModel(container, readonly));
        TableColumnModel tcm = result.getColumnModel();
        TableColumn tc = tcm.getColumn(0);
        // Role names are picked from the application's security roles through a combo box in
        // column 0. The readonly flag goes only to the table model, not to this editor.
        tc.setCellEditor(new DefaultCellEditor(new JComboBox(new SecurityRolesComboBoxModel(container.getApplication(), true))));

        return result;
    }
}
