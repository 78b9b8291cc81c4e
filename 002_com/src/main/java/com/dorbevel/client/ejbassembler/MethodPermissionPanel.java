/*
 * Edits one method permission through a description area, a table of role names and a table of the
 * methods it covers, stacked vertically. The method table comes from MethodTableModel.createTable.
 * In deployment mode the description is read-only, and the flag is passed to both table models.
 * The description is written back only when focus leaves the area and the text differs from the
 * stored value.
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

public class MethodPermissionPanel extends JPanel implements FocusListener
{
  private MethodPermission permission;

  private JTextArea descriptionArea;

  private boolean deployment;

  /**  Constructor for the MethodPermissionPanel object */
  public MethodPermissionPanel(MethodPermission permission, boolean deployment)
  {
    this.deployment = deployment;

    this.permission = permission;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Description"));

    descriptionArea = new JTextArea(permission.getDescription());
    descriptionArea.addFocusListener(this);
    // The large preferred size lets the description area take most of the spare space in the
    // vertical layout.
    descriptionArea.setPreferredSize(new Dimension(1000, 1000));

    if (deployment)
      descriptionArea.setEditable(false);

    add(new JScrollPane(descriptionArea));

    add(new JLabel("Roles"));
    add(new JScrollPane(createRoleTable(deployment)));

    add(new JLabel("Methods"));
    add(new JScrollPane(MethodTableModel.createTable(permission, deployment)));
  }

  protected JTable createRoleTable(boolean deployment)
  {
    JTable table = new JTable(new RoleNameTableModel(permission, deployment));

    // Role names in the first column are chosen from a combo box listing the security roles of the
    // permission's package.
    table.getColumnModel().getColumn(0).setCellEditor(
      new DefaultCellEditor(new JComboBox(new SecurityRolesComboBoxModel(permission.getPackage(), true))));

    return table;
  }

  public void focusGained(FocusEvent event)
  {
  }


  public void focusLost(FocusEvent event)
  {
    // A null description is compared as "", so leaving an empty area untouched does not store an
    // empty string over a null description.
    if (event.getSource() == descriptionArea && !descriptionArea.getText().equals(permission.getDescription() == null ? "" : permission.getDescription()))
      permission.setDescription(descriptionArea.getText());
  }
}
