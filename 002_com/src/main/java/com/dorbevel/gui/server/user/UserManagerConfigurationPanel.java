/*
 * Edits a UserManagerInfo through an editable combo box for the implementation class name, which
 * offers three preset names, and a property table backed by the same info object. Choosing or
 * typing a class writes it back through info._ba. _dtb swaps in another info object and passes it
 * to _gt, the combo box and the property model.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.gui.PropertyTable;
import com.dorbevel.gui.PropertyTableModel;
import com.dorbevel.security.UserManagerInfo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class UserManagerConfigurationPanel extends DescribablePanel implements ItemListener
{
  private UserManagerInfo info;
  private JComboBox classComboBox;
  private PropertyTableModel propertyTableModel;
  private JLabel classLabel;
  private JTable propertyTable;
  private JScrollPane propertyScrollPane;

  public UserManagerConfigurationPanel(UserManagerInfo info)
  {
    super(info,"Name",null,"Description",false,true);

    this.classComboBox = new JComboBox(new String[]{
      "com.dorbevel.sql.DataSourceUserManager",
      "com.dorbevel.ejb.EJBUserManager",
      "com.dorbevel.server.XMLUserManager",
    });
    this.classLabel=new JLabel("Class");
    this.info = info;
    this.propertyTableModel = new PropertyTableModel(info,"Name","Value",true,false);
    this.propertyTable = new PropertyTable(propertyTableModel);

    classComboBox.setEditable(true);
    // A null or empty stored class falls back to the first preset.
    if (info._av()!=null && info._av().length()>0)
    {
      classComboBox.setSelectedItem(info._av());
    }
    else
    {
      classComboBox.setSelectedItem(classComboBox.getItemAt(0));
    }
    // The listener is added after the initial selection, so filling in the combo box does not
    // write back into info.
    classComboBox.addItemListener(this);
    add(classLabel);
    classComboBox.setEditable(true);
    add(classComboBox);
    propertyScrollPane = new JScrollPane(propertyTable);
    add(propertyScrollPane);
    classComboBox.setToolTipText("The java class of the user-manager implementation, the class must implement com.dorbevel.security.UserManager");
  }

  public void _dtb(UserManagerInfo info)
  {
    // info is replaced before the combo selection changes, so any itemStateChanged fired by that
    // change writes into the new object, not the old one.
    this.info = info;
    _gt(info);
    classComboBox.setSelectedItem(info._av());
    propertyTableModel._dc(info);
  }

  public void setEnabled(boolean enabled)
  {
    // JComponent.setEnabled does not cascade to child components, so each child is switched
    // explicitly.
    super.setEnabled(enabled);
    classLabel.setEnabled(enabled);
    classComboBox.setEnabled(enabled);
    propertyTable.setEnabled(enabled);
    propertyScrollPane.setEnabled(enabled);
  }

  public void itemStateChanged(ItemEvent evt)
  {
    if (evt.getSource()==classComboBox)
    {
      String className = ((String)classComboBox.getSelectedItem()).trim();
      // Blank text is replaced by the first preset: typing only spaces stores the first preset
      // class name. Otherwise the trimmed text is stored.
      info._ba(className.length()==0 ? classComboBox.getItemAt(0).toString() : className);
    }
  }
}
