/*
 * Form for editing a group, made of a name field, a description area and a permission table. The
 * one-argument constructor fills these from a BasicGroupInfo, or leaves them empty when given
 * null. _cd reads the current contents back into a new BasicGroupInfo.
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

public class GroupPropertiesPanel extends JPanel
{
  private JTextField groupnameField;
  private JTextArea descriptionArea;
  private PermissionTableModel permissionTableModel;
  private JTable permissionTable;

  public GroupPropertiesPanel()
  {
    // Empty form; the add-group dialog in UserAdministrationPanel uses this.
    this(null);
  }

  public GroupPropertiesPanel(BasicGroupInfo groupInfo)
  {
    super();
    this.groupnameField = new JTextField();
    this.descriptionArea = new JTextArea();

    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    add(new JLabel("Name"));
    add(groupnameField);
    if (groupInfo !=null)
    {
      groupnameField.setText(groupInfo._av());
    }
    add(new JLabel("Description"));
    // Keeps the computed preferred width but fixes the preferred height at 100, so an empty area
    // still takes room in the vertical layout.
    descriptionArea.setPreferredSize(new Dimension((int)descriptionArea.getPreferredSize().getWidth(),100));
    add(new JScrollPane(descriptionArea));
    if (groupInfo !=null)
    {
      descriptionArea.setText(groupInfo._bu());
    }
    // With no group, the model gets a zero-row array with three columns, so the permission table
    // starts empty instead of the model receiving null.
    permissionTableModel = new PermissionTableModel(groupInfo==null ? new String[0][3] : groupInfo._ukd());
    permissionTable = new JTable(permissionTableModel);

    add(new JScrollPane(permissionTable));
    groupnameField.setToolTipText("The name of the group");
    descriptionArea.setToolTipText("A short description of the group");
  }

  public BasicGroupInfo _cd()
  {
    // Builds a fresh object on each call from whatever the fields hold at that moment. Nothing is
    // validated, so an empty name is passed through as it is.
    return new BasicGroupInfo(groupnameField.getText(),descriptionArea.getText(),permissionTableModel._are());
  }
}
