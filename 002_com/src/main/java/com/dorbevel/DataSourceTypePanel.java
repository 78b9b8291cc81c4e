/*
 * Wizard page offering one checkbox for a pre-JDBC 2.0 driver, ticked from the start. When the
 * wizard asks for the next page, a ticked box leads to DataSourcePanel2. An unticked box instead
 * shows a message, cancels the wizard and returns null.
 */
package com.dorbevel;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class DataSourceTypePanel extends ConfigPanel
{
  private JCheckBox legacyDriverBox = new JCheckBox
    ("<html>\n" +
     "Pre JDBC 2.0 driver."+"\n"+
     "Select this if your driver does not support the JDBC 2.0 javax.sql API\n"+
     "(Important, some drivers only support part of 2.0 but not javax.sql,\n"+
     "in that case, select this option)."+
     "</html>");

  public DataSourceTypePanel()
  {
    super("Select DataSource type",true);
    add(legacyDriverBox);
    legacyDriverBox.setSelected(true);
  }

  public ViewComponent getNextPanel()
  {
    if(legacyDriverBox.isSelected())
      return new DataSourcePanel2();
    else
    {
      JOptionPane.showMessageDialog(this,"Not implemented");
      getWizard().cancel();
      return null;
    }
  }
}
