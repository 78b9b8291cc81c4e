/*
 * Swing panel that shows one data source: its name, the used and cached connection counts fetched
 * from the remote server, and its configuration properties. When the panel is not read-only and
 * the server marks the source as queryable, it also offers a query area with a result table.
 * Button clicks arrive in actionPerformed, which sends SQL through runQuery, lists tables, opens
 * an edit dialog or copies a table, and then mostly calls refreshRuntimeInfo followed by
 * updateDisplay so the counts follow each server round trip. The runtimeInfo field is shared
 * state: refreshRuntimeInfo replaces it with the server entry of the same name, and updateDisplay
 * reads it. The tablesListed flag records whether the result table currently holds a table
 * listing, and it gates the view and copy buttons.
 */
package com.dorbevel;

import com.dorbevel.gui.jdbc.RowSetTableModel;
import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;

import java.awt.Container;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DataSourcePanel extends JPanel
  implements ActionListener, ListSelectionListener, Refreshable
{
  // Labels to display connection counts
  private JLabel  usedConnectionsLabel   = new JLabel();
  /**
   * Filled from runtimeInfo by updateDisplay; like the used-connections label above, it is only
   * placed on screen when the panel is not read-only.
   */
  private JLabel  cachedConnectionsLabel = new JLabel();

  // The buttons we use
  private JButton refreshButton  = UiUtil.createButton( ServiceConsole.resources.getString( "refresh" ),
                                                        DetailTreePanel.iconSet.getIcon( "refresh" ) );
  /**
   * Opens an edit dialog over a clone of the config; neither this nor the refresh button is added
   * to the panel in read-only mode.
   */
  private JButton configureButton = new JButton( ServiceConsole.resources.getString( "configure" ) );

  // The layout of the configuration info
  private DataSourcePropertiesPanel sourcePanel;

  // The info about the datasource
  private DataSourceRuntimeInfo   runtimeInfo;

  // Reference to the server
  private ApplicationInteractor interactor;

  // reference to the config info
  private DataSourceConfig        config;

  ///////////////////////////////////////////////////////////////////////////
  //          Components used for querying the data source                 //
  ///////////////////////////////////////////////////////////////////////////

  // The text component that displays the query
  private JTextArea  queryArea = new JTextArea( 5, 20 );

  // did we list the tables ?
  private boolean             tablesListed;

  // Is this panel in read only mode or not?
  private boolean             readOnly;

  // The buttons we use
  private JButton     executeButton      = new JButton( ServiceConsole.resources.getString( "datasource.execute" ) );
  /**
   * Sends the literal string listTables through runQuery instead of SQL and sets tablesListed,
   * which lets the two buttons below turn on once a TABLE_NAME cell is selected.
   */
  private JButton     listTablesButton   = new JButton( ServiceConsole.resources.getString( "datasource.listTables" ) );
  /**
   * Both start disabled and are enabled only by a selection while a table listing is shown; each
   * reads the selected cell as a table name.
   */
  private JButton     viewTableButton    = new JButton( ServiceConsole.resources.getString( "datasource.viewTable" ) );
  private JButton     copyTableButton    = new JButton( ServiceConsole.resources.getString( "datasource.copyTable" ) );

  // The model for the results
  private RowSetTableModel  tableModel       = new com.dorbevel.gui.jdbc.RowSetTableModel();
  // The table that displays the results
  private JTable      resultTable        = new JTable(tableModel);

  protected boolean isTableNameSelected() {
    // True only when the selected cell lies inside the model's bounds and its column is named
    // TABLE_NAME, ignoring case; JTable reports -1 when nothing is selected, which the lower-bound
    // checks reject.
    int col = resultTable.getSelectedColumn();
    int row = resultTable.getSelectedRow();

    // cell selected ?
    if( col >= 0 && col < tableModel.getColumnCount() ) {
       if( row >= 0 && row < tableModel.getRowCount() ) {
         return tableModel.getColumnName( col ).equalsIgnoreCase( "TABLE_NAME" );
       }
    }
    return false;
  }

  protected void runQuery( String queryString ) {
    // Sends the text to the server under this data source's name and shows the returned row set.
    // On an SQLException the model is cleared and the table disabled, and a failure while clearing
    // is swallowed; on a RemoteException the previous results are left as they were.
    try {
        RowSet rowSet;
        rowSet = interactor.getRemote().executeSQL( config.getName(), queryString);
        tableModel.setRowSet(rowSet);
        resultTable.setEnabled(true);
    }
    catch (SQLException sqlException) {
        try
        {
            tableModel.setRowSet(null);
        }
        catch (SQLException ex) { }
        resultTable.setEnabled(false);
        JOptionPane.showMessageDialog( this,
                 sqlException.getMessage(),
                 ServiceConsole.resources.getString( "sqlError" ),
                 JOptionPane.ERROR_MESSAGE );
    }
    catch (RemoteException commsexc)
    {
        JOptionPane.showMessageDialog( this,
                 commsexc.getMessage(),
                 ServiceConsole.resources.getString( "commsError" ),
                 JOptionPane.ERROR_MESSAGE );
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //         listener method for ListSelectionListener                     //
  ///////////////////////////////////////////////////////////////////////////
  public void valueChanged( ListSelectionEvent e ) {
    // Outside a table listing the result rows are ordinary query output, so selection does not
    // touch the view and copy buttons, which the other actions have already disabled.
    if( tablesListed ) {
        viewTableButton.setEnabled( isTableNameSelected() );
        copyTableButton.setEnabled( isTableNameSelected() );
    }
  }

  public DataSourcePanel(DataSourceConfig cfg, ApplicationInteractor interactor, boolean readOnly)
  {
    Container hbox;
    // store a reference to the interactor
    this.config = cfg;
    this.interactor = interactor;
    this.readOnly = readOnly;

    // A placeholder holding only the configured name, so refreshRuntimeInfo has a name to match;
    // if the server has no entry of that name or the call fails, the placeholder's values are what
    // the panel uses.
    runtimeInfo = new DataSourceRuntimeInfo(cfg.getName(), 0, 0, true);
    // Must run before the query section is built, since isQueryable further down is read from
    // whatever this call leaves in runtimeInfo.
    refreshRuntimeInfo();

    // Use a vertical box to layout the config info
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    // Put the name of the datasource at the top in a heading font
    JLabel nameLabel = new JLabel(runtimeInfo.getName());
    UiUtil.setHeadingFont(nameLabel);
    UiUtil.setCenterAligned(nameLabel);
    add(nameLabel);

    if(!readOnly)
    {
      // Put the info about #used/#cached connection into a horizontal box
      hbox = Box.createHorizontalBox();

      // First the used info
      Container usedPan = new JPanel();
      usedPan.setLayout(new GridLayout(1, 2));
      JComponent tmpLabel = new JLabel(ServiceConsole.resources.getString("datasource.usedConnections") + ": " );
      tmpLabel.setToolTipText(ServiceConsole.resources.getString("datasource.usedConnectionsTip"));
      usedPan.add(tmpLabel);
      usedPan.add(usedConnectionsLabel);

      // Then the cached info
      Container cachedPan = new JPanel();
      cachedPan.setLayout(new GridLayout(1, 2));
      tmpLabel = new JLabel(ServiceConsole.resources.getString("datasource.cachedConnections") + ": ");
      tmpLabel.setToolTipText(ServiceConsole.resources.getString("datasource.cachedConnectionsTip"));
      cachedPan.add(tmpLabel);
      cachedPan.add(cachedConnectionsLabel);

      // Now add both to the panel
      hbox.add(usedPan);
      hbox.add(Box.createHorizontalStrut(15));
      hbox.add(cachedPan);
      add(hbox);
    }
    // Built in both modes with the read-only flag passed through; in read-only mode updateDisplay
    // reloads its fields on each refresh.
    sourcePanel = new DataSourcePropertiesPanel(cfg.getProperties(), readOnly);
    add(sourcePanel);
    if(!readOnly)
    {
      ////////////////////////////////////////////////////////////////////////
      //              Query part                                            //
      ////////////////////////////////////////////////////////////////////////

      ///// The query box
      JPanel queryPanel = new JPanel();
      UiUtil.addTitledBorder( queryPanel, ServiceConsole.resources.getString( "datasource.query" ) );


      // the row with the configure and refresh buttons
      JPanel buttonRow = new JPanel();
      buttonRow.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

      buttonRow.add(configureButton);
      buttonRow.add(refreshButton);
      // Listeners are registered only in this branch, so in read-only mode no button on this panel
      // reacts to clicks.
      configureButton.addActionListener(this);
      refreshButton.addActionListener(this);
      viewTableButton.addActionListener(this);
      copyTableButton.addActionListener(this);
      executeButton.addActionListener(this);
      listTablesButton.addActionListener(this);

      add(buttonRow);

      queryPanel.add(new JScrollPane(queryArea));

      // the row with query related buttons
      JPanel queryRow = new JPanel();
      queryRow.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

      queryRow.add(executeButton);
      queryRow.add(listTablesButton);
      queryRow.add(viewTableButton);
      queryRow.add(copyTableButton);

      // nothing to view or copy
      viewTableButton.setEnabled( false );
      copyTableButton.setEnabled( false );
      tablesListed = false;

      queryPanel.add(queryRow);

      // the result table
      JLabel resultLabel = new JLabel( ServiceConsole.resources.getString( "datasource.result" ) );
      UiUtil.setCenterAligned( resultLabel );
      queryPanel.add( resultLabel );

      // Row selection changes reach valueChanged, which re-checks whether a TABLE_NAME cell is
      // selected.
      resultTable.getSelectionModel().addListSelectionListener( this );
      queryPanel.add(new JScrollPane(resultTable));
      queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.Y_AXIS));
      // Stays disabled until a query succeeds in runQuery.
      resultTable.setEnabled(false);

      // only offer the query part when the data source allows it
      if(runtimeInfo.isQueryable()) {
        add(queryPanel);
      }
    }
    // Update the display
    updateDisplay();
  }

  public void actionPerformed( ActionEvent evt )
  {
    // The dialog edits the properties of config.clone(); on OK a new DataSourceConfig built from
    // the edited properties goes to the interactor, and any exception is printed and shown. The
    // config field itself is not reassigned here.
    if(evt.getSource() == configureButton)
    {
      // Create a new popup with the data source config panel
      DataSourcePropertiesPanel tmpPan = new DataSourcePropertiesPanel(
                                        ((DataSourceConfig)config.clone()).getProperties(), true);

      if( JOptionPane.showConfirmDialog( this, tmpPan,
                                    ServiceConsole.resources.getString( "datasource.edit" ),
                                    JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null ) == JOptionPane.OK_OPTION )
      {
        // They wanted the changes to be saved, hand down the
        // message to the interactor
        try
        {
          interactor.updateDataSource(new DataSourceConfig(tmpPan.getProperties()));
        }
        catch(Exception e)
        {
          e.printStackTrace();
          JOptionPane.showMessageDialog( this,
          e.getMessage(),
          ServiceConsole.resources.getString( "datasource.editError" ),
          JOptionPane.ERROR_MESSAGE );
        }
      }
    }

    if(evt.getSource() == refreshButton)
    {
      // Fetch first, then redraw, since updateDisplay only reads the cached runtimeInfo.
      refreshRuntimeInfo();
      updateDisplay();
    } else

    if( evt.getSource() == executeButton ) {
      runQuery( queryArea.getText() );
      // A new query result replaces any table listing, so the view and copy buttons are disabled
      // and tablesListed is cleared before the counts are refreshed.
      viewTableButton.setEnabled( false );
      copyTableButton.setEnabled( false );
      tablesListed = false;
      refreshRuntimeInfo();
      updateDisplay();

    } else

    if( evt.getSource() == listTablesButton ) {
      listTables();

    } else

    if( evt.getSource() == viewTableButton ) {
      // The selected cell's value is appended unquoted: a TABLE_NAME cell holding ORDERS gives
      // select * from ORDERS. The button is enabled only after isTableNameSelected was true.
      String tableName = "select * from "
                         + tableModel.getValueAt( resultTable.getSelectedRow(),
                                                  resultTable.getSelectedColumn() );
      runQuery( tableName );
      tablesListed = false;
      viewTableButton.setEnabled( false );
      copyTableButton.setEnabled( false );
      refreshRuntimeInfo();
      updateDisplay();
    } else

    if( evt.getSource() == copyTableButton ) {
      try {
          // Fetched fresh so the target list reflects the data sources the server currently
          // reports.
          DataSourceRuntimeInfo info[] =  interactor.getRemote().getDataSourceInfo();

          // from
          Map from = new HashMap();

          // to
          Map to = new HashMap();

          // the source table
          String tableName = String.valueOf( tableModel.getValueAt( resultTable.getSelectedRow(),
                                                                    resultTable.getSelectedColumn() ) );

          // Both maps use the keys <data-source> and <table-name>; copyTable receives the source
          // pair in from and the target pair in to.
          from.put( "<data-source>", runtimeInfo.getName() );
          from.put( "<table-name>", tableName );

          // Only queryable data sources are offered as copy targets, and the current source is
          // passed as the preselected choice.
          List con = new ArrayList();

           // find the available connection facilities
          for( int i = 0; i < info.length; i++ )
            if( info[i].isQueryable())
              con.add( info[i].getName() );

          JComboBox combo = new JComboBox( con.toArray() );
          String conString = (String) JOptionPane.showInputDialog( this,
                             ServiceConsole.resources.getString( "datasource.copyTo" ),
                             ServiceConsole.resources.getString( "datasource.copyTo" ),
                             JOptionPane.QUESTION_MESSAGE,
                             null,
                             con.toArray(),
                             runtimeInfo.getName() );
          // Cancelling either dialog returns before listTables, so the result table keeps its
          // current listing.
          if( conString == null )
            return;

          to.put( "<data-source>", conString );

          // get the table name
          Object res = JOptionPane.showInputDialog( this,
                             ServiceConsole.resources.getString( "datasource.targetTableName" ),
                             ServiceConsole.resources.getString( "datasource.targetTableName" ),
                             JOptionPane.QUESTION_MESSAGE,
                             null,
                             null,
                             tableName );
          // A blank or whitespace-only target name is treated like a cancel; a non-blank name is
          // stored untrimmed, so " T2 " is sent with its spaces.
          if( res == null || String.valueOf( res ).trim().length() == 0 )
            return;
          to.put( "<table-name>", String.valueOf( res ));

          interactor.getRemote().copyTable( from, to );

      } catch( NamingException e ) {
          JOptionPane.showMessageDialog( this,
                                         e.getMessage(),
                                         ServiceConsole.resources.getString( "namingError" ),
                                         JOptionPane.ERROR_MESSAGE );
      } catch( RemoteException e ) {
          JOptionPane.showMessageDialog( this,
                                         e.getMessage(),
                                         ServiceConsole.resources.getString( "commsError" ),
                                         JOptionPane.ERROR_MESSAGE );
      } catch( InstantiationException e ) {
          JOptionPane.showMessageDialog( this,
                                         e.getMessage(),
                                         ServiceConsole.resources.getString( "configError" ),
                                         JOptionPane.ERROR_MESSAGE );
      } catch( SQLException e ) {
          JOptionPane.showMessageDialog( this,
                                         e.getMessage(),
                                         ServiceConsole.resources.getString( "sqlError" ),
                                         JOptionPane.ERROR_MESSAGE );
      }
      // Reached after a copy or any caught error; re-listing the tables lets a new target table
      // appear and re-evaluates the view and copy buttons.
      listTables();
    }
}

    protected void refreshRuntimeInfo()
    {
      // Replaces runtimeInfo with the first server entry whose name equals the current name, and
      // leaves it as is when none matches. Checked errors are shown in a dialog rather than
      // thrown, so callers go on to updateDisplay with the old values.
      try
      {
        DataSourceRuntimeInfo[] newInfo = interactor.getRemote().getDataSourceInfo();

        for(int i = 0; i < newInfo.length; i++)
        {
          // The name identifies the matching runtime info
          if(newInfo[i].getName().equals(runtimeInfo.getName() ))
          {
            runtimeInfo = newInfo[i];
            break;
          }
        }
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog( this,
                                       e.getMessage(),
                                       ServiceConsole.resources.getString( "commsError" ),
                                       JOptionPane.ERROR_MESSAGE );
      }
      catch(InstantiationException e)
      {
        JOptionPane.showMessageDialog( this,
         e.getMessage(),
         ServiceConsole.resources.getString( "instantiationError" ),
         JOptionPane.ERROR_MESSAGE );
      }

    }



  /**
   * Only redraws from the cached runtimeInfo and does not contact the server, unlike the refresh
   * button.
   */
  public void refresh() {
      updateDisplay();
  }

  protected void listTables() {
      // The literal listTables is sent as the query text, and tablesListed is set even when that
      // query failed.
      runQuery( "listTables" );
      tablesListed = true;
      // Buttons follow whatever cell is selected in the new rows, so they may come on at once if
      // it is a TABLE_NAME cell.
      viewTableButton.setEnabled( isTableNameSelected() );
      copyTableButton.setEnabled( isTableNameSelected() );
      refreshRuntimeInfo();
      updateDisplay();
  }

  /**
   * Copies the counts from runtimeInfo into the labels even when those labels are not on screen.
   */
  protected void updateDisplay() {
        // Update the #used & #cached
        usedConnectionsLabel.setText(String.valueOf(runtimeInfo.getUsed()));
        cachedConnectionsLabel.setText(String.valueOf(runtimeInfo.getCached()));

        DataSourceConfig newCfg = null;

        // Only in read-only mode does the properties panel reload its fields from its properties.
        if(readOnly)
        {

          // update the panel
          sourcePanel.loadFields();


        }
      }
}
