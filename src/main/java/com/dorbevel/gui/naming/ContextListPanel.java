/*
 * Vertical panel showing a ContextContainer's entries in a single table.
 */
package com.dorbevel.gui.naming;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ContextListPanel extends JPanel  {

    private ContextTableModel tableModel;

    private JScrollPane scrollPane;

    public void setContainer(final com.dorbevel.naming.ContextContainer container){
        // The table and its model are built on the first call only, and later calls retarget the
        // same model. The panel therefore stays empty until setContainer is first called.
        if (scrollPane == null){
            tableModel = new ContextTableModel();

            tableModel.setContainer(container);

            JTable t = new JTable(tableModel);

            scrollPane = new JScrollPane(t);
            add(scrollPane);
        }
        else
            tableModel.setContainer(container);
    }

    public ContextListPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }
}
