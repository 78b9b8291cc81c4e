/*
 * Edits a user-manager definition: an editable combo box chooses its implementation class, which
 * is stored as the definition's name, and a property table edits its properties. Selecting or
 * typing a class writes it back through itemStateChanged. setInfo switches the panel to another
 * definition and points the combo box and the property model at it.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.gui.PropertyTable;
import com.dorbevel.gui.PropertyTableModel;
import com.dorbevel.UserManagerDef;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class UserManagerConfigurationPanel
    extends DescribablePanel
    implements ItemListener
{
  // Variables ..........................................................................
  private UserManagerDef info;

  // ui controls
  private JComboBox classComboBox;
  private PropertyTableModel propertyTableModel;
  private JLabel classLabel;
  private JTable propertyTable;
  private JScrollPane propertyScrollPane;

  // Implementation .....................................................................
  public void setInfo(UserManagerDef info)
  {
    this.info = info;
    setDescribable(info);
    // info is replaced first, so any item event this fires writes into the new definition.
    classComboBox.setSelectedItem(info.getName());
    propertyTableModel.setContainer(info);
  }



  public void setEnabled(boolean enabled)
  {
    // Each child control is switched along with the base call.
    super.setEnabled(enabled);
    this.classLabel.setEnabled(enabled);
    this.classComboBox.setEnabled(enabled);
    this.propertyTable.setEnabled(enabled);
    this.propertyScrollPane.setEnabled(enabled);
  }



  public void itemStateChanged(ItemEvent ie)
  {
    if(ie.getSource() == classComboBox)
    {
      // Typed text arrives as a String; a blank entry falls back to the first listed class.
      if(classComboBox.getSelectedItem() == null) return;
      String name = ((String)classComboBox.getSelectedItem()).trim();
      if(name.length() == 0) name = classComboBox.getItemAt(0).toString();
      info.setName(name);
    }
  }



  private final void initComponents()
  {
    this.classComboBox = new JComboBox(new String[]{  "com.dorbevel.sql.DataSourceUserManager",
                                                      "com.dorbevel.ejb.EJBUserManager",
                                                      "com.dorbevel.server.XMLUserManager"
                                      });
    classLabel  = new JLabel("Class");
  }



  public UserManagerConfigurationPanel(UserManagerDef info)
  {
    super(info, "Name", null, "Description", false, true);
    initComponents();
    this.info = info;
    propertyTableModel = new PropertyTableModel(info, "Name", "Value", true, false);
    propertyTable = new PropertyTable(propertyTableModel);
    // Without a stored name, the first listed class is shown.
    if(info.getName() != null && info.getName().length() > 0)
      classComboBox.setSelectedItem(info.getName());
    else
      classComboBox.setSelectedItem(classComboBox.getItemAt(0));
    // Registered after the initial selection, so building the panel does not write into info.
    classComboBox.addItemListener(this);
    add(classLabel);
    // Editable so that a class not in the list can be typed.
    classComboBox.setEditable(true);
    add(classComboBox);
    propertyScrollPane = new JScrollPane(propertyTable);
    add(propertyScrollPane);

    classComboBox.setToolTipText("The java class of the user-manager implementation, the class must implement com.dorbevel.security.UserManager");
  }
}
