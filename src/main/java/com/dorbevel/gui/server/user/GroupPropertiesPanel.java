/*
 * Builds a vertical form for a group's name, description and permission rows, filled from a
 * BasicGroupInfo when one is given. getGroupInfo reads the current field text and the permission
 * model's array into a new BasicGroupInfo, so the caller receives whatever was edited in the form.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.server.administration.BasicGroupInfo;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GroupPropertiesPanel
    extends JPanel
{
  // Variables ..........................................................................
  private JTextField groupnameField;
  private JTextArea descriptionArea;
  private PermissionTableModel permissionTableModel;
  private JTable permissionTable;

  // Implementation .....................................................................
  public BasicGroupInfo getGroupInfo()
  {
    // Nothing is checked here; empty fields are passed on as typed.
    return new BasicGroupInfo(groupnameField.getText(),
                              descriptionArea.getText(),
                              permissionTableModel.getPermissions());
  }



  /**
   * Must run before the constructor adds or fills these components, which would otherwise be null.
   */
  private final void initFields()
  {
    groupnameField = new JTextField();
    descriptionArea = new JTextArea();
  }



  public GroupPropertiesPanel()
  {
    // A null group yields an empty form.
    this(null);
  }



  public GroupPropertiesPanel(BasicGroupInfo group)
  {
    initFields();
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Name"));
    add(groupnameField);
    if(group != null)
      groupnameField.setText(group.getName());
    add(new JLabel("Description"));
    // Fixes the scroll pane's preferred height at 100 pixels and keeps the text area's default width.
    JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea);
    descriptionScrollPane.setPreferredSize(new Dimension((int)descriptionArea.getPreferredSize().getWidth(), 100));
    add(descriptionScrollPane);
    if(group != null)
      descriptionArea.setText(group.getDescription());
    // With no group an empty array is passed, so the permission table starts with only its blank
    // entry row.
    permissionTableModel = new PermissionTableModel(group == null ? new String[0][3] : group.getPermissionDescriptors());
    permissionTable = new JTable(permissionTableModel);
    add(new JScrollPane(permissionTable));

    groupnameField.setToolTipText("The name of the group");
    descriptionArea.setToolTipText("A short description of the group");
  }
}
