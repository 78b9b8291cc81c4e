/*
 * Shows one data source's runtime state and pool settings and, when not configurable, a SQL
 * console for it. The constructor makes a placeholder DataSourceRuntimeInfo from config, and
 * refreshInfo swaps in the server's entry with the same name; updateLabels then copies its used
 * and cached counts into the labels. Queries, table views and listings all go through runQuery,
 * which loads the server's RowSet into resultModel, and then refresh info and labels so the counts
 * follow the connections just used. The listingTables flag ties valueChanged to the last result:
 * only during a table listing does selecting a TABLE_NAME cell enable the view and copy buttons.
 */
package com.dorbevel.gui.server;

import com.dorbevel._fu;
import com.dorbevel._lc;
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

public class DataSourcePanel extends JPanel implements ActionListener, ListSelectionListener, _fu {

    private JLabel usedLabel =
        new JLabel();
    private JLabel cachedLabel =
        new JLabel();
    private JButton refreshButton =
        _lc._cf(ServiceConsole._ax._cv("refresh"),
                 AssemblerPanel._au._ce("refresh"));
    private JButton configButton =
        new JButton(ServiceConsole._ax._cv("configure"));

    private DataSourcePropertiesPanel propertiesPanel;
    /**
     * Runtime figures for this data source. refreshInfo replaces it with the server's entry of the
     * same name and keeps it as is when no entry matches.
     */
    private DataSourceRuntimeInfo info;
    private ApplicationInteractor interactor;
    private DataSourceConfig config;

    private JTextArea queryArea =
        new JTextArea(5, 20);
    /**
     * True only while resultModel holds the output of listTables. It gates valueChanged, so the
     * view and copy buttons react to selection only in a table listing.
     */
    private boolean listingTables;
    /**
     * Chooses the layout. True shows only the title and editable properties; false adds connection
     * counts, the configure and refresh buttons and the query tools.
     */
    private boolean configurable;

    private JButton queryButton =
        new JButton(ServiceConsole._ax._cv("datasource.execute"));
    private JButton listTablesButton =
        new JButton(ServiceConsole._ax._cv("datasource.listTables"));
    private JButton viewTableButton =
        new JButton(ServiceConsole._ax._cv("datasource.viewTable"));
    private JButton copyTableButton =
        new JButton(ServiceConsole._ax._cv("datasource.copyTable"));
    private RowSetTableModel resultModel =
        new RowSetTableModel();
    private JTable resultTable =
        new JTable(resultModel);

    public DataSourcePanel(DataSourceConfig config,
                           ApplicationInteractor interactor,
                           boolean configurable) {
        super();

        this.config = config;
        this.interactor = interactor;
        this.configurable = configurable;

        // Placeholder built from the configured name with zero counts, so the title and labels
        // have values even if refreshInfo finds no matching entry or fails.
        info = new DataSourceRuntimeInfo(config._iz(), 0, 0,
                                         true);
        refreshInfo();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JLabel title = new JLabel(info.getName());
        _lc._ci(title);
        _lc._cx(title);
        add(title);

        if (!configurable) {
            Box statsBox = Box.createHorizontalBox();
            JPanel usedPanel = new JPanel();
            usedPanel.setLayout(new GridLayout(1, 2));

            JLabel msg1 = new JLabel(ServiceConsole._ax._cv("datasource.usedConnections") +
                                     ": ");
            msg1.setToolTipText(ServiceConsole._ax._cv("datasource.usedConnectionsTip"));
            usedPanel.add(msg1);
            usedPanel.add(usedLabel);
            JPanel cachedPanel = new JPanel();
            cachedPanel.setLayout(new GridLayout(1, 2));
            JLabel msg2 = new JLabel(ServiceConsole._ax._cv("datasource.cachedConnections") +
                                     ": ");
            msg2.setToolTipText(ServiceConsole._ax._cv("datasource.cachedConnectionsTip"));
            cachedPanel.add(msg2);
            cachedPanel.add(cachedLabel);

            statsBox.add(usedPanel);
            statsBox.add(Box.createHorizontalStrut(15));
            statsBox.add(cachedPanel);
            add(statsBox);
        }

        // The properties panel receives the map from config._ggb(); in configurable mode its edits
        // are written straight into that map.
        propertiesPanel = new DataSourcePropertiesPanel(config._ggb(),
                                                        configurable);
        add(propertiesPanel);

        if (!configurable) {
            JPanel queryPanel = new JPanel();
            _lc._jtb(queryPanel,
                                      ServiceConsole._ax._cv("datasource.query"));
            JPanel configButtonPanel = new JPanel();
            configButtonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            configButtonPanel.add(configButton);
            configButtonPanel.add(refreshButton);
            configButton.addActionListener(this);
            refreshButton.addActionListener(this);

            viewTableButton.addActionListener(this);
            copyTableButton.addActionListener(this);
            queryButton.addActionListener(this);
            listTablesButton.addActionListener(this);

            add(configButtonPanel);

            queryPanel.add(new JScrollPane(queryArea));

            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            buttonPanel.add(queryButton);
            buttonPanel.add(listTablesButton);
            buttonPanel.add(viewTableButton);
            buttonPanel.add(copyTableButton);

            // Both start disabled because no table listing is shown yet; listTables and
            // valueChanged enable them.
            viewTableButton.setEnabled(false);
            copyTableButton.setEnabled(false);

            listingTables = false;

            queryPanel.add(buttonPanel);

            JLabel l = new JLabel(ServiceConsole._ax._cv("datasource.result"));
            _lc._cx(l);
            queryPanel.add(l);

            // Listening on both the row and the column selection models means moving to another
            // cell in the same row or column still rechecks the buttons.
            resultTable.getSelectionModel().addListSelectionListener(this);
            resultTable.getColumnModel().getSelectionModel().addListSelectionListener(this);

            queryPanel.add(new JScrollPane(resultTable));
            queryPanel.setLayout(new BoxLayout(queryPanel,
                                               BoxLayout.Y_AXIS));
            // Stays disabled until runQuery succeeds, and is disabled again after a failed query.
            resultTable.setEnabled(false);

            // The query tools are added only when the refreshed info reports _qrd(); the copy
            // dialog uses the same test to pick target data sources.
            if (info._qrd()) {
                add(queryPanel);
            }
        }

        updateLabels();
    }

    /**
     * Shows the counts from the info already held. In configurable mode it also reloads the
     * property fields from their map, which replaces any text the user typed.
     */
    protected void updateLabels() {
        usedLabel.setText(String.valueOf(info.getUsed()));
        cachedLabel.setText(String.valueOf(info.getCached()));
        if (configurable) {
            propertiesPanel._aa();
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // The edit dialog works on a properties panel built from a clone of config. Only on OK is
        // a new DataSourceConfig made from the edited map and passed to interactor._sn. A failure
        // is printed and shown, and this handler does not update this panel's config, info or
        // labels.
        if (evt.getSource() == configButton) {
            DataSourcePropertiesPanel property =
                new DataSourcePropertiesPanel(((DataSourceConfig)config.clone())._ggb(),
                                              true);

            int result = JOptionPane.showConfirmDialog(this, property,
                                                       ServiceConsole._ax._cv("datasource.edit"),
                                                       JOptionPane.OK_CANCEL_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE, null);

            if (result == JOptionPane.OK_OPTION) {
                try {
                    interactor._sn(new DataSourceConfig(property._ntc()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this,
                                                  e.getMessage(),
                                                  ServiceConsole._ax._cv("datasource.editError"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        // refreshInfo must run before updateLabels, or the labels would show the old counts again.
        if (evt.getSource() == refreshButton) {
            refreshInfo();
            updateLabels();
        }
        else if (evt.getSource() == queryButton) {
            // Runs the typed text as is. The result is not a table listing, so the view and copy
            // buttons are turned off and selection no longer re-enables them.
            runQuery(queryArea.getText());
            viewTableButton.setEnabled(false);
            copyTableButton.setEnabled(false);
            listingTables = false;
            refreshInfo();
            updateLabels();
        }
        else if (evt.getSource() == listTablesButton) {
            listTables();
        }
        else if (evt.getSource() == viewTableButton) {
            // The selected cell's value becomes the table name; e.g. selecting ORDERS in the
            // TABLE_NAME column runs "select * from ORDERS". The button is enabled only after
            // isTableNameSelected returned true for the current selection.
            runQuery("select * from " +
                     resultModel.getValueAt(resultTable.getSelectedRow(),
                                            resultTable.getSelectedColumn()));
            listingTables = false;
            viewTableButton.setEnabled(false);
            copyTableButton.setEnabled(false);
            refreshInfo();
            updateLabels();
        }
        else if (evt.getSource() == copyTableButton) {
            try {
                DataSourceRuntimeInfo[] dsInfo = interactor._cq().getDataSourceInfo();
                Map source = new HashMap();
                Map target = new HashMap();

                // String.valueOf turns a null cell into the text "null" rather than failing.
                String tableName =
                    String.valueOf(resultModel.getValueAt(resultTable.getSelectedRow(),
                                                          resultTable.getSelectedColumn()));

                // Source and target are each described by a map with the keys "<data-source>" and
                // "<table-name>", and the two maps are passed together to copyTable.
                source.put("<data-source>", info.getName());
                source.put("<table-name>", tableName);

                List ds = new ArrayList();

                // Only data sources whose info reports _qrd() are offered as targets. The current
                // one is still given as the dialog's initial choice.
                for (int i = 0; i < dsInfo.length; i++) {
                    if (dsInfo[i]._qrd()) {
                        ds.add(dsInfo[i].getName());
                    }
                }

                JComboBox combo = new JComboBox(ds.toArray());

                Object targetDS =
                    JOptionPane.showInputDialog(this,
                                                ServiceConsole._ax._cv("datasource.copyTo"),
                                                ServiceConsole._ax._cv("datasource.copyTo"),
                                                JOptionPane.QUESTION_MESSAGE,
                                                null, ds.toArray(), info.getName());
                // Cancelling either dialog returns at once and skips the listTables call at the
                // end, so the current listing stays as it is.
                if (targetDS == null) {
                    return;
                }

                target.put("<data-source>", targetDS);

                Object targetTableName =
                    JOptionPane.showInputDialog(this,
                                                ServiceConsole._ax._cv("datasource.targetTableName"),
                                                ServiceConsole._ax._cv("datasource.targetTableName"),
                                                JOptionPane.QUESTION_MESSAGE,
                                                null, null, tableName);

                // A blank or all-space name also cancels; e.g. "  " trims to length 0 and nothing
                // is copied.
                if (targetTableName == null ||
                    String.valueOf(targetTableName).trim().length() == 0) {
                    return;
                }

                target.put("<table-name>", String.valueOf(targetTableName));
                // The target name is passed as typed, without trimming.
                interactor._cq().copyTable(source, target);
            }
            catch (NamingException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(),
                                              ServiceConsole._ax._cv("namingError"),
                                              JOptionPane.ERROR_MESSAGE);
            }
            catch (RemoteException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(),
                                              ServiceConsole._ax._cv("commsError"),
                                              JOptionPane.ERROR_MESSAGE);
            }
            catch (InstantiationException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(),
                                              ServiceConsole._ax._cv("configError"),
                                              JOptionPane.ERROR_MESSAGE);
            }
            catch (SQLException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(),
                                              ServiceConsole._ax._cv("sqlError"),
                                              JOptionPane.ERROR_MESSAGE);
            }

            // Reached after a copy or after an error dialog. Reloading the listing shows a newly
            // copied table and resets the button states.
            listTables();
        }
    }

    /**
     * Sends the literal text "listTables" to executeSQL like any other query; isTableNameSelected
     * then looks for a column named TABLE_NAME in its result. The flag is set after the query so
     * that later selection events drive the buttons, which start from whatever cell is still
     * selected.
     */
    protected void listTables() {
        runQuery("listTables");
        listingTables = true;
        viewTableButton.setEnabled(isTableNameSelected());
        copyTableButton.setEnabled(isTableNameSelected());
        refreshInfo();
        updateLabels();
    }

    /**
     * True only when the selection is a real cell of the current model and that cell's column is
     * named TABLE_NAME, in any letter case. JTable reports -1 when nothing is selected, which
     * fails the range checks.
     */
    protected boolean isTableNameSelected() {
        int col = resultTable.getSelectedColumn();
        int row = resultTable.getSelectedRow();

        if (col < 0 || col >= resultModel.getColumnCount()) {
            return false;
        }

        if (row < 0 || row >= resultModel.getRowCount()) {
            return false;
        }

        return resultModel.getColumnName(col).equalsIgnoreCase("TABLE_NAME");
    }

    /**
     * Runs query on the data source named by config._iz() and shows the RowSet in the result
     * table. On SQLException the model is cleared, any error while clearing is ignored, and the
     * table is disabled. On RemoteException only a message is shown and the previous result stays
     * visible.
     */
    protected void runQuery(String query) {
        try {
            RowSet rowset = interactor._cq().executeSQL(config._iz(),
                                                         query);
            resultModel._bge(rowset);
            resultTable.setEnabled(true);
        }
        catch (SQLException e) {
            try {
                resultModel._bge(null);
            }
            catch (SQLException e2) {
                ;
            }
            resultTable.setEnabled(false);
            JOptionPane.showMessageDialog(this, e.getMessage(),
                                          ServiceConsole._ax._cv("sqlError"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (RemoteException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                                          ServiceConsole._ax._cv("commsError"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Looks up this data source by name in the server's list and adopts the first match. When
     * nothing matches, info is unchanged; when the lookup fails, info is unchanged and a message
     * is shown.
     */
    protected void refreshInfo() {
        try {
            DataSourceRuntimeInfo[] i = interactor._cq().getDataSourceInfo();

            for (int j = 0; j < i.length; j++) {
                if (i[j].getName().equals(info.getName())) {
                    info = i[j];
                    break;
                }
            }
        }
        catch (RemoteException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                                          ServiceConsole._ax._cv("commsError"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (InstantiationException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                                          ServiceConsole._ax._cv("instantiationError"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fired by both selection models. Outside a table listing, the buttons stay as the last action
     * left them.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (listingTables) {
            viewTableButton.setEnabled(isTableNameSelected());
            copyTableButton.setEnabled(isTableNameSelected());
        }
    }

    /**
     * Redraws the labels from the info already held, without contacting the server.
     */
    public void _cu() {
        updateLabels();
    }
}
