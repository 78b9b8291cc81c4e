/*
 * First wizard page for adding a data source, where a preselected checkbox chooses the pre JDBC
 * 2.0 driver path.
 */
package com.dorbevel.gui.server.datasource;

import com.dorbevel._gh;
import com.dorbevel.gui.wizard.AbstractWizardTask;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class DataSourceTypeSelectionTask extends AbstractWizardTask
{

    private JCheckBox legacyDriverButton = new JCheckBox 
        ("<html>\n"
         +"Pre JDBC 2.0 driver.\n"
         +"Select this if your driver does not support the JDBC 2.0 javax.sql API\n"
         +"(Important, some drivers only support part of 2.0 but not javax.sql,\n"
         +"in that case, select this option).</html>");

    public DataSourceTypeSelectionTask ()
        {
        super ("Select DataSource type", true);
        add (legacyDriverButton);
        legacyDriverButton.setSelected (true);
        }

    @Override
    public _gh _ngb ()
        {

        // Only the legacy path leads on; otherwise a message is shown, _nsc()._gq() is called and
        // null returned.
        if (legacyDriverButton.isSelected ())
            return new LegacyDataSourceSpecificationTask ();
        JOptionPane.showMessageDialog (this, "Not implemented");
        this._nsc ()._gq ();
        return null;
        }

}
