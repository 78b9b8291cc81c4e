/*
 * Swing form for one security constraint, with a description area and a table of role names
 * stacked vertically. The description is copied back into the constraint only when the area loses
 * focus. Role edits go through RoleNameTableModel, which receives the same readOnly flag.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.client.assembler.RoleNameTableModel;
import com.dorbevel.client.assembler.SecurityRolesComboBoxModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.SecurityConstraint;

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

public class AuthorizationConstraintPanel extends JPanel implements
        FocusListener {
    protected HttpApplicationDescriptor application;
    protected SecurityConstraint constraint;
    protected JTextArea descriptionTextArea = new JTextArea();
    protected JTable roleNameTable;

    protected JLabel descriptionLabel = new JLabel("Description");
    protected JLabel rolesLabel = new JLabel("Roles");

    public AuthorizationConstraintPanel(SecurityConstraint constraint,
            boolean readOnly) {
        this.constraint = constraint;

        // Must run after constraint is assigned, since _oe reads that field to build both the
        // table model and the role choices.
        roleNameTable = _oe(readOnly);

        descriptionTextArea.setText(constraint._eld());
        descriptionTextArea.setPreferredSize(new Dimension(10000, 100));
        // Registers this panel so that focusLost can store the typed text.
        descriptionTextArea.addFocusListener(this);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(descriptionLabel);
        add(new JScrollPane(descriptionTextArea));
        add(rolesLabel);
        add(new JScrollPane(roleNameTable));

        // Only the description is locked here; the table's read-only state comes from its model.
        if (readOnly)
            descriptionTextArea.setEditable(false);
    }

    protected JTable _oe(boolean readOnly) {
        JTable table = new JTable(new RoleNameTableModel(constraint, readOnly));
        // Column 0 edits through a combo box whose choices SecurityRolesComboBoxModel builds from
        // constraint._bj().
        table.getColumnModel().getColumn(0).setCellEditor(
                new DefaultCellEditor(new JComboBox(
                        new SecurityRolesComboBoxModel(constraint._bj(),
                                true))));

        return table;
    }

    /**
     * Writes the whole text each time the area loses focus, replacing the earlier description.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() == descriptionTextArea)
            constraint._ekd(descriptionTextArea.getText());
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Passes the state to each label, the text area and the table, so the form greys out as one.
     */
    public void setEnabled(boolean state) {
        descriptionLabel.setEnabled(state);
        rolesLabel.setEnabled(state);
        descriptionTextArea.setEnabled(state);
        roleNameTable.setEnabled(state);
    }
}
