/*
 * First wizard page for a new data source, with one checkbox that is checked by default and
 * selects the legacy-driver path. When the box is checked, getNextTask returns a
 * LegacyDataSourceSpecificationTask page. When it is unchecked, getNextTask shows a message,
 * disposes the wizard and returns null.
 */
package com.dorbevel.gui.server.datasource;

import com.dorbevel.TreeItem;
import com.dorbevel.gui.wizard.AbstractWizardTask;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class DataSourceTypeSelectionTask
  extends AbstractWizardTask
{
  private JCheckBox legacyDriverButton;
  
  public TreeItem getNextTask()
  {
    if(this.legacyDriverButton.isSelected())
      return new LegacyDataSourceSpecificationTask();
    else
    {
      JOptionPane.showMessageDialog(this, "Not implemented");
      getWizard().dispose();
    }
    
    return null;
  }

  private final void createLegacyDriverButton()
  {
    this.legacyDriverButton = new JCheckBox("<html>\n"+
    "Pre JDBC 2.0 driver.\n" +
    "Select this if your driver does not support the JDBC 2.0 javax.sql API\n" +
    "(Important, some drivers only support part of 2.0 but not javax.sql,\n" +
    "in that case, select this option).</html>");
  }
  
  public DataSourceTypeSelectionTask()
  {
    super("Select DataSource type", true);
    createLegacyDriverButton();
    add(this.legacyDriverButton);
    this.legacyDriverButton.setSelected(true);
  }
}
