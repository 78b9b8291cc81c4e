/*
 * Shows one data source in a server console: its name, its used and cached connection counts, its
 * pool properties and, when the source is queriable, a SQL area whose results fill a table. The
 * configurable flag picks one of two layouts. True gives only the name and editable properties;
 * false gives the read-only status, the buttons and the query tools. Every server call goes
 * through the interactor's administrator. reloadInfo replaces the cached info by name and
 * refreshStatus copies it to the labels, so actions call them in that order. The listingTables
 * flag records whether the table holds a table listing, which is the only time selection can
 * enable the view and copy buttons.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.jdbc.RowSetTableModel;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.RowSet;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DataSourcePanel extends JPanel implements ActionListener, ListSelectionListener, TickListener {
    private JLabel usedLabel;
    private JLabel cachedLabel;
    private JButton refreshButton;
    private JButton configButton;
    private DataSourcePropertiesPanel propertiesPanel;
    /**
     * Last runtime info fetched for this source; reloadInfo swaps it for the server's entry with
     * the same name and keeps it when no entry matches.
     */
    private DataSourceRuntimeInfo info;
    private ApplicationInteractor interactor;
    private DataSourceConfig config;
    private JTextArea queryArea;
    /**
     * True only while the result table holds the output of listTables; selection changes enable
     * the view and copy buttons only then.
     */
    private boolean listingTables;
    private boolean configurable;
    private JButton queryButton;
    private JButton listTablesButton;
    private JButton viewTableButton;
    private JButton copyTableButton;
    private RowSetTableModel resultModel;
    private JTable resultTable;

    /**
     * Redisplays the cached info without contacting the server, so callers run reloadInfo first to
     * show fresh counts. In configurable mode it also rewrites the property fields from their map.
     */
    protected void refreshStatus() {
        this.usedLabel.setText(String.valueOf(this.info.getUsed()));
        this.cachedLabel.setText(String.valueOf(this.info.getCached()));
        Object unused = null;
        if(this.configurable) {
            this.propertiesPanel.updateFields();
        }

    }

    /**
     * Dispatches on the event source. The configure branch is a separate if, but its source cannot
     * match any later branch, so at most one action runs per event.
     */
    public void actionPerformed(ActionEvent event) {
        if(event.getSource() == this.configButton) {
            // The dialog edits a map built from a clone of this panel's config, so cancelling
            // leaves config as it was.
            DataSourcePropertiesPanel panel = new DataSourcePropertiesPanel(((DataSourceConfig)this.config.clone()).toMap(), true);
            // Only OK sends the update.
            if(JOptionPane.showConfirmDialog(this, panel, ServiceConsole.strings.getString("datasource.edit"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.OK_OPTION) {
                try {
                    // panel.getConfig returns the map the dialog's listeners wrote each parsed
                    // entry into, so the new config carries the edited numbers.
                    this.interactor.updateDataSource(new DataSourceConfig(panel.getConfig()));
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("datasource.editError"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        if(event.getSource() == this.refreshButton) {
            this.reloadInfo();
            this.refreshStatus();
        } else if(event.getSource() == this.queryButton) {
            // A free query clears the listing state and disables view and copy, since its columns
            // need not hold table names; the info reload then shows the connection counts after
            // the query.
            this.executeQuery(this.queryArea.getText());
            this.viewTableButton.setEnabled(false);
            this.copyTableButton.setEnabled(false);
            this.listingTables = false;
            this.reloadInfo();
            this.refreshStatus();
        } else if(event.getSource() == this.listTablesButton) {
            this.listTables();
        } else if(event.getSource() == this.viewTableButton) {
            // Builds the statement from the selected cell: a cell holding ORDERS gives select *
            // from ORDERS. The button is enabled only when that cell lies in a TABLE_NAME column
            // of a listing.
            this.executeQuery((new StringBuffer("select * from ")).append(this.resultModel.getValueAt(this.resultTable.getSelectedRow(), this.resultTable.getSelectedColumn())).toString());
            this.listingTables = false;
            this.viewTableButton.setEnabled(false);
            this.copyTableButton.setEnabled(false);
            this.reloadInfo();
            this.refreshStatus();
        } else if(event.getSource() == this.copyTableButton) {
            try {
                DataSourceRuntimeInfo[] dataSourceInfo = this.interactor.getAdministrator().getDataSourceInfo();
                Map source = new HashMap();
                Map target = new HashMap();
                String tableName = String.valueOf(this.resultModel.getValueAt(this.resultTable.getSelectedRow(), this.resultTable.getSelectedColumn()));
                source.put("<data-source>", this.info.getName());
                source.put("<table-name>", tableName);
                List names = new ArrayList();

                // Only queriable data sources are offered as copy targets; the dialog preselects
                // the current source.
                for(int i = 0; i < dataSourceInfo.length; ++i) {
                    if(dataSourceInfo[i].isQueriable()) {
                        names.add(dataSourceInfo[i].getName());
                    }
                }

                new JComboBox(names.toArray());
                String targetSource = (String)JOptionPane.showInputDialog(this, ServiceConsole.strings.getString("datasource.copyTo"), ServiceConsole.strings.getString("datasource.copyTo"), JOptionPane.QUESTION_MESSAGE, null, names.toArray(), this.info.getName());
                // Cancelling either dialog, or giving a blank table name, returns before the copy
                // and before the listing is reloaded.
                if(targetSource == null) {
                    return;
                }

                target.put("<data-source>", targetSource);
                Object targetTable = JOptionPane.showInputDialog(this, ServiceConsole.strings.getString("datasource.targetTableName"), ServiceConsole.strings.getString("datasource.targetTableName"), JOptionPane.QUESTION_MESSAGE, null, null, tableName);
                if(targetTable == null || String.valueOf(targetTable).trim().length() == 0) {
                    return;
                }

                target.put("<table-name>", String.valueOf(targetTable));
                // Both maps use the same two keys, one for the data source and one for the table,
                // e.g. source {<data-source>=A, <table-name>=T} and target {<data-source>=B,
                // <table-name>=T2}.
                this.interactor.getAdministrator().copyTable(source, target);
            } catch (NamingException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("namingError"), JOptionPane.ERROR_MESSAGE);
            } catch (RemoteException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("commsError"), JOptionPane.ERROR_MESSAGE);
            } catch (InstantiationException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("configError"), JOptionPane.ERROR_MESSAGE);
            } catch (SQLException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("sqlError"), JOptionPane.ERROR_MESSAGE);
            }

            // Reached after a copy or after a reported error, so the listing and button state are
            // rebuilt either way.
            this.listTables();
        }

    }

    /**
     * Sends the literal text listTables through executeQuery, then marks the table as a listing.
     * The buttons are set from whatever selection survives the reload.
     */
    protected void listTables() {
        this.executeQuery("listTables");
        this.listingTables = true;
        this.viewTableButton.setEnabled(this.isTableNameSelected());
        this.copyTableButton.setEnabled(this.isTableNameSelected());
        this.reloadInfo();
        this.refreshStatus();
    }

    /**
     * Bounds are checked against the model because selection indices can point past a result that
     * was just replaced by a smaller one. The name match ignores case, so a column named
     * table_name counts. Example: row 2 and column 0 selected, 5 rows loaded, column 0 named
     * TABLE_NAME, gives true.
     */
    protected boolean isTableNameSelected() {
        int selectedColumn = this.resultTable.getSelectedColumn();
        int selectedRow = this.resultTable.getSelectedRow();
        if(selectedColumn >= 0 && selectedColumn < this.resultModel.getColumnCount()) {
            return selectedRow >= 0 && selectedRow < this.resultModel.getRowCount() ? this.resultModel.getColumnName(selectedColumn).equalsIgnoreCase("TABLE_NAME") : false;
        } else {
            return false;
        }
    }

    /**
     * Runs the text against this config's location. An SQL error empties and disables the table; a
     * communication error only shows a message and leaves the previous result in place.
     */
    protected void executeQuery(String sql) {
        try {
            RowSet rowSet = this.interactor.getAdministrator().executeSQL(this.config.getLocation(), sql);
            this.resultModel.loadRowSet(rowSet);
            this.resultTable.setEnabled(true);
        } catch (SQLException e) {
            try {
                // Any error from clearing is dropped, so the original SQL error is the one
                // reported.
                this.resultModel.loadRowSet(null);
            } catch (SQLException ignored) {
                ;
            }

            this.resultTable.setEnabled(false);
            JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("sqlError"), JOptionPane.ERROR_MESSAGE);
        } catch (RemoteException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("commsError"), JOptionPane.ERROR_MESSAGE);
        }

    }

    protected void reloadInfo() {
        try {
            DataSourceRuntimeInfo[] dataSourceInfo = this.interactor.getAdministrator().getDataSourceInfo();

            // Keeps the first entry whose name matches; when none matches, or a call fails, info
            // stays as it was.
            for(int i = 0; i < dataSourceInfo.length; ++i) {
                if(dataSourceInfo[i].getName().equals(this.info.getName())) {
                    this.info = dataSourceInfo[i];
                    return;
                }
            }
        } catch (RemoteException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("commsError"), JOptionPane.ERROR_MESSAGE);
        } catch (InstantiationException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), ServiceConsole.strings.getString("instantiationError"), JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Registered on both the row and the column selection models, since the check needs the
     * selected cell.
     */
    public void valueChanged(ListSelectionEvent event) {
        if(this.listingTables) {
            this.viewTableButton.setEnabled(this.isTableNameSelected());
            this.copyTableButton.setEnabled(this.isTableNameSelected());
        }

    }

    /**
     * Each tick only redisplays the cached info and makes no server call.
     */
    public void tick() {
        this.refreshStatus();
    }

    private final void initComponents() {
        this.usedLabel = new JLabel();
        this.cachedLabel = new JLabel();
        this.refreshButton = ComponentUtils.createButton(ServiceConsole.strings.getString("refresh"), AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
        this.configButton = new JButton(ServiceConsole.strings.getString("configure"));
        this.queryArea = new JTextArea(5, 20);
        this.queryButton = new JButton(ServiceConsole.strings.getString("datasource.execute"));
        this.listTablesButton = new JButton(ServiceConsole.strings.getString("datasource.listTables"));
        this.viewTableButton = new JButton(ServiceConsole.strings.getString("datasource.viewTable"));
        this.copyTableButton = new JButton(ServiceConsole.strings.getString("datasource.copyTable"));
        this.resultModel = new RowSetTableModel();
        this.resultTable = new JTable(this.resultModel);
    }

    /**
     * initComponents runs first because the layout below adds those components. info is seeded
     * from the config location, so reloadInfo has a name to match and the heading has text even if
     * the lookup fails.
     */
    public DataSourcePanel(DataSourceConfig config, ApplicationInteractor interactor, boolean configurable) {
        this.initComponents();
        this.config = config;
        this.interactor = interactor;
        this.configurable = configurable;
        this.info = new DataSourceRuntimeInfo(config.getLocation(), 0, 0, true);
        this.reloadInfo();
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JLabel nameLabel = new JLabel(this.info.getName());
        ComponentUtils.makeHeadingFont(nameLabel);
        ComponentUtils.centerAlign(nameLabel);
        this.add(nameLabel);
        // The status line and the query tools exist only in the non-configurable layout; in the
        // configurable layout no action listeners are registered.
        if(!configurable) {
            Box statusBox = Box.createHorizontalBox();
            JPanel usedPanel = new JPanel();
            usedPanel.setLayout(new GridLayout(1, 2));
            JLabel usedTitle = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.usedConnections")).append(": ").toString());
            usedTitle.setToolTipText(ServiceConsole.strings.getString("datasource.usedConnectionsTip"));
            usedPanel.add(usedTitle);
            usedPanel.add(this.usedLabel);
            JPanel cachedPanel = new JPanel();
            cachedPanel.setLayout(new GridLayout(1, 2));
            JLabel cachedTitle = new JLabel((new StringBuffer()).append(ServiceConsole.strings.getString("datasource.cachedConnections")).append(": ").toString());
            cachedTitle.setToolTipText(ServiceConsole.strings.getString("datasource.cachedConnectionsTip"));
            cachedPanel.add(cachedTitle);
            cachedPanel.add(this.cachedLabel);
            statusBox.add(usedPanel);
            statusBox.add(Box.createHorizontalStrut(15));
            statusBox.add(cachedPanel);
            this.add(statusBox);
        }

        this.propertiesPanel = new DataSourcePropertiesPanel(config.toMap(), configurable);
        this.add(this.propertiesPanel);
        if(!configurable) {
            JPanel queryPanel = new JPanel();
            ComponentUtils.setTitledBorder(queryPanel, ServiceConsole.strings.getString("datasource.query"));
            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            buttonPanel.add(this.configButton);
            buttonPanel.add(this.refreshButton);
            this.configButton.addActionListener(this);
            this.refreshButton.addActionListener(this);
            this.viewTableButton.addActionListener(this);
            this.copyTableButton.addActionListener(this);
            this.queryButton.addActionListener(this);
            this.listTablesButton.addActionListener(this);
            this.add(buttonPanel);
            queryPanel.add(new JScrollPane(this.queryArea));
            JPanel queryButtonPanel = new JPanel();
            queryButtonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            queryButtonPanel.add(this.queryButton);
            queryButtonPanel.add(this.listTablesButton);
            queryButtonPanel.add(this.viewTableButton);
            queryButtonPanel.add(this.copyTableButton);
            // View and copy start disabled until a table listing with a TABLE_NAME cell selected
            // enables them.
            this.viewTableButton.setEnabled(false);
            this.copyTableButton.setEnabled(false);
            this.listingTables = false;
            queryPanel.add(queryButtonPanel);
            JLabel resultLabel = new JLabel(ServiceConsole.strings.getString("datasource.result"));
            ComponentUtils.centerAlign(resultLabel);
            queryPanel.add(resultLabel);
            // The row and column selection models are listened to. Each event recomputes button
            // state from both the selected row and the selected column.
            this.resultTable.getSelectionModel().addListSelectionListener(this);
            this.resultTable.getColumnModel().getSelectionModel().addListSelectionListener(this);
            queryPanel.add(new JScrollPane(this.resultTable));
            queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.Y_AXIS));
            this.resultTable.setEnabled(false);
            // Decided from the info after reloadInfo, so a source the server reports as not
            // queriable gets no query panel.
            if(this.info.isQueriable()) {
                this.add(queryPanel);
            }
        }

        // Fills the count labels, which are created empty.
        this.refreshStatus();
    }
}
