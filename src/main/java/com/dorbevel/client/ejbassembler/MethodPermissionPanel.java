/*
 * Panel for editing one MethodPermission, with a description area, a role-name table and a table
 * of the methods the permission covers, stacked vertically. The deployment flag makes the
 * description read-only and is passed to both table models, which use it to limit editing. The
 * description is written back when its area loses focus.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.client.assembler.RoleNameTableModel;
import com.dorbevel.client.assembler.SecurityRolesComboBoxModel;
import com.dorbevel.server.ejb.deployment.MethodPermission;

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

public class MethodPermissionPanel extends JPanel implements FocusListener {
    private MethodPermission permission;
    private JTextArea descriptionArea;
    private boolean deployment;

    protected JTable createRolesTable(boolean deployment) {
        JTable table = new JTable(new RoleNameTableModel(permission, deployment));
        // Role cells in column 0 are edited through a combo box listing the security roles of the
        // permission's jar.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox(new SecurityRolesComboBoxModel(permission.getJar(), true))));
        return table;
    }

    public void focusGained(FocusEvent event) {
    }

    public void focusLost(FocusEvent event) {
        if (event.getSource()==descriptionArea) {
            // A null stored description counts as empty, so leaving an untouched empty area does
            // not call setDescription.
            if (!descriptionArea.getText().equals(permission.getDescription() == null ? "" : permission.getDescription())) {
                permission.setDescription(descriptionArea.getText());
            }
        }
    }

    public MethodPermissionPanel(MethodPermission permission, boolean deployment) {
        super();
        this.deployment = deployment;
        this.permission = permission;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(new JLabel("Description"));
        descriptionArea = new JTextArea(permission.getDescription());
        descriptionArea.addFocusListener(this);
        descriptionArea.setPreferredSize(new Dimension(1000, 1000));
        if (deployment) {
            descriptionArea.setEditable(false);
        }
        add(new JScrollPane(descriptionArea));

        add(new JLabel("Roles"));
        add(new JScrollPane(createRolesTable(deployment)));

        add(new JLabel("Methods"));
        // The permission itself serves as the MethodContainer whose methods this table shows and
        // edits.
        add(new JScrollPane(MethodTableModel.createMethodTable(permission, deployment)));
    }
}
