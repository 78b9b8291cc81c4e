/*
 * Stacks three editors vertically for one MethodPermission. The description area is written back
 * on focus loss. The roles table edits its first column with a combo box of security roles drawn
 * from the permission's owner. The methods table is built by
 * MethodPermissionsTableModel2.createTable. Read-only mode makes the description area uneditable
 * and passes the flag on to both tables.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.SecurityRolesComboBoxModel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;

public class MethodPermissionPanel extends javax.swing.JPanel implements FocusListener
{
  private MethodPermission permission;

  private javax.swing.JTextArea descriptionArea;
  
  private boolean readOnly;

  public MethodPermissionPanel (MethodPermission permission, boolean ro)
  {
    this.readOnly = ro;
    this.permission = permission;

    setLayout (new javax.swing.BoxLayout (this, javax.swing.BoxLayout.Y_AXIS));

    add (new javax.swing.JLabel ("Description"));
    
    descriptionArea = new javax.swing.JTextArea (permission.getDescription ());
    descriptionArea.addFocusListener (this);
    descriptionArea.setPreferredSize (new Dimension (1000, 1000));

    if (ro)
      descriptionArea.setEditable (false);

    add (new javax.swing.JScrollPane (descriptionArea));

    add (new javax.swing.JLabel ("Roles"));
    add (new javax.swing.JScrollPane (createRolesTable (ro)));

    add (new javax.swing.JLabel ("Methods"));
    add (new javax.swing.JScrollPane (MethodPermissionsTableModel2.createTable (permission, ro)));
  }
    
  public void focusGained (FocusEvent e)
  {
  }

  public void focusLost (FocusEvent e)
  {
    // A null description counts as "", so focusing in and out without typing does not overwrite a
    // null description with an empty string.
    if (e.getSource () == descriptionArea && ! descriptionArea.getText().equals (permission.getDescription () == null ? "" : permission.getDescription ()))
      permission.setDescription (descriptionArea.getText ());
  }

  protected JTable createRolesTable (boolean ro)
  {
    JTable result = new JTable (new RoleNamesTableModel (permission, ro));

    result.getColumnModel().getColumn (0).setCellEditor (
     new javax.swing.DefaultCellEditor (
      new javax.swing.JComboBox
       (new SecurityRolesComboBoxModel
         (permission.getPermissionOwner (), true))));
      
    return result;
  }

}
