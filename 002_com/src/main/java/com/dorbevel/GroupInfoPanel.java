/*
 * A form for viewing or editing a group's name, description and permission table. The form starts
 * empty when no group is passed, or it is prefilled from the given group. getGroupInfo does not
 * change the group passed in. Each call builds a new group object from the current text and table
 * contents.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.PermissionTableModel;
import com.dorbevel.server.administration.BasicGroupInfo;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GroupInfoPanel
  extends JPanel
{
  private JTextField nameField;
  private JTextArea  descriptionArea;
  private PermissionTableModel permissionModel;
  private JTable permissionTable;

  public GroupInfoPanel()
  {
    // Delegates with null, which gives an empty name, an empty description and a zero-row
    // permission table.
    this(null);
  }

  public GroupInfoPanel( BasicGroupInfo groupInfo )
  {
    nameField = new JTextField();
    descriptionArea = new JTextArea();

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Name"));
    add(nameField);
    if (groupInfo != null)
      nameField.setText(groupInfo.getName());

    add(new JLabel("Description"));
    // Keeps the area's current preferred width and fixes its preferred height at 100 pixels so the
    // description box does not collapse to one line.
    descriptionArea.setPreferredSize(new Dimension((int)descriptionArea.getPreferredSize().getWidth(), 100));
    add(new JScrollPane(descriptionArea));
    if (groupInfo != null)
      descriptionArea.setText(groupInfo.getDescription());

    // A zero-row array of three-column rows gives the table model no permissions to start with.
    if (groupInfo == null)
      permissionModel = new PermissionTableModel(new String[0][3]);
    else
      permissionModel = new PermissionTableModel(groupInfo.getPermissions());
    permissionTable = new JTable(permissionModel);
    add(new JScrollPane(permissionTable));

    nameField.setToolTipText("The name of the group");
    descriptionArea.setToolTipText("A short description of the group");
  }

  public BasicGroupInfo getGroupInfo()
  {
    // Reads the fields at call time, so unsaved edits are included and each call returns a new
    // object.
    return new BasicGroupInfo(nameField.getText(), descriptionArea.getText(), permissionModel.getPermissions());
  }
}
