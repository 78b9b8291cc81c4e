/*
 * Panel that edits the authorization part of a security constraint through a description text area
 * and a table of role names. The description is copied into the constraint when the text area
 * loses focus. Role edits go through RoleNameTableModel, whose first column uses a combo box of
 * the application's security roles. The constructor must create the components before wiring them,
 * and set the constraint before building the table, because both steps read fields.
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

public class AuthorizationConstraintPanel
  extends JPanel
  implements FocusListener
{
  protected HttpApplicationDescriptor application;
  /**
   * The constraint being edited. Description edits are written into it directly on focus loss,
   * with no separate commit step.
   */
  protected SecurityConstraint constraint;

  protected JTextArea descriptionTextArea;
  protected JTable roleNameTable;
  
  protected JLabel descriptionLabel;
  protected JLabel rolesLabel;
  
  protected JTable createRoleNameTable(boolean readOnly)
  {
    JTable table = new JTable(new RoleNameTableModel(constraint, readOnly));
    // Column 0 is edited with a combo box listing the security roles of the constraint's
    // application, so role names are chosen rather than typed.
    table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox(new SecurityRolesComboBoxModel(constraint.getApplication(), true))));
    
    return table;
  }

  /**
   * The description is copied only here, so the constraint sees typed changes once focus leaves
   * the text area.
   */
  public void focusLost(FocusEvent e)
  {
    if (e.getSource() == descriptionTextArea)
    {
      constraint.setAuthConstraintDescription(descriptionTextArea.getText());
    }
  }

  public void focusGained(FocusEvent e)
  {
  }

  /**
   * Toggles the two labels, the text area and the role table together.
   */
  public void setEnabled(boolean enabled)
  {
    descriptionLabel.setEnabled(enabled);
    rolesLabel.setEnabled(enabled);
    descriptionTextArea.setEnabled(enabled);
    roleNameTable.setEnabled(enabled);
  }

  private final void initComponents()
  {
    descriptionTextArea = new JTextArea();
    descriptionLabel = new JLabel("Description");
    rolesLabel = new JLabel("Roles");
  }

  public AuthorizationConstraintPanel(SecurityConstraint _constraint, boolean readOnly)
  {
    super();

    // Creates the text area and labels before anything below touches them.
    initComponents();

    // Assigned before createRoleNameTable, which builds its model and role combo box from this
    // field.
    this.constraint = _constraint;
    roleNameTable = createRoleNameTable(readOnly);

    descriptionTextArea.setText(_constraint.getAuthConstraintDescription());  
    // A very wide preferred width and a height of 100 pixels, which the scroll pane around it uses
    // as the view size.
    descriptionTextArea.setPreferredSize(new Dimension(10000, 100));
    descriptionTextArea.addFocusListener(this);
    
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    add(descriptionLabel);
    add(new JScrollPane(descriptionTextArea));
    add(rolesLabel);
    add(new JScrollPane(roleNameTable));  

    // Read-only mode blocks typing in the description; the table's read-only flag was already
    // passed to its model above.
    if (readOnly) descriptionTextArea.setEditable(false);    
 }
  
}
