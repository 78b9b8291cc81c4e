/*
 * Swing panel for editing a web application's settings: a tabbed pane whose Servlets tab lists the
 * servlets the application's administrator reports, above a row of OK, Apply and Cancel buttons.
 * The servlet list is fetched remotely while the panel is built, so a RemoteException ends
 * construction.
 */
package com.dorbevel.gui.server.http;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class HttpApplicationConfigPanel
  extends JPanel
{
  protected void addServletsTab()
    throws RemoteException
  {
    getPane().add( "Servlets", createServletsPanel() );
  }

  private final Box createServletsPanel()
    throws RemoteException
  {
    Box myPanel = Box.createVerticalBox();

    JPanel definitionPanel = new JPanel();
    JComboBox comboBox = new JComboBox();
    comboBox.setEditable( true );

    definitionPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
    // GridLayout ignores the string constraints used below and fills cells in add order: row one
    // gets the three labels, row two the text field, combo box and text field, and row three the
    // Advanced button.
    definitionPanel.setLayout( new GridLayout( 3, 3, 2, 2 ) );

    definitionPanel.add( new JLabel( "Description" ) );
    definitionPanel.add( "east", new JLabel( "IP Address" ) );
    definitionPanel.add( "southeast", new JLabel( "Port" ) );

    definitionPanel.add( "north", new JTextField() );
    definitionPanel.add( "center", comboBox );
    definitionPanel.add( "south", new JTextField() );
    definitionPanel.add( "east", new JButton( "Advanced..." ) );

    JPanel mainSubPanel = new JPanel();

    // FlowLayout also ignores the "West" and "East" strings, so the table and the button column
    // sit side by side in add order.
    mainSubPanel.setLayout( new FlowLayout( FlowLayout.LEADING, 3, 1 ) );

    // Remote call: the servlet list comes from the administrator, and a failure reaches the
    // constructor's caller as a RemoteException.
    JTable table = new JTable( new ServletTableModel( interactor.getAdministrator().getDefinedServlets() ) );
    table.setAutoResizeMode( JTable.AUTO_RESIZE_ALL_COLUMNS );
    JScrollPane tablePanel = new JScrollPane( table );

    mainSubPanel.add( tablePanel, "West" );
    tablePanel.setPreferredSize( new Dimension( 300, 200 ) );

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout( new BorderLayout( 3, 3 ) );
    // In this BorderLayout, Add has no constraint and so goes to the centre, between Configure and
    // Remove.
    buttonPanel.add( new JButton( "Configure" ), "North" );
    buttonPanel.add( new JButton( "Add" ) );
    buttonPanel.add( new JButton( "Remove" ), "South" );

    mainSubPanel.add( buttonPanel, "East" );

    JPanel p = new JPanel();
    p.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Servlets" ) );
    p.add( mainSubPanel );

    myPanel.add( p );

    JPanel definitionPanel2 = new JPanel();
    definitionPanel2.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Servlet Properties" ) );
    definitionPanel2.add( definitionPanel );

    myPanel.add( definitionPanel2 );

    return myPanel;
  }

  protected JTabbedPane getPane()
  {
    return pane;
  }

  //fields

  private JTabbedPane pane;
  private HttpApplicationInteractor interactor;

  //constructor

  public HttpApplicationConfigPanel( HttpApplicationInteractor interactor )
    throws RemoteException
  {
    // Must be set before addServletsTab, which reads it through createServletsPanel.
    this.interactor = interactor;

    setLayout( new BorderLayout() );
    // Created before addServletsTab because that method adds the tab through getPane.
    pane = new JTabbedPane();

    addServletsTab();

    JPanel myPanel2 = new JPanel();
    // This panel keeps the default FlowLayout, so the lower-case position strings have no effect
    // and the buttons appear left to right.
    myPanel2.add( "west", new JButton( "OK" ) );
    myPanel2.add( "center", new JButton( "Apply" ) );
    myPanel2.add( "east", new JButton( "Cancel" ) );

    add( pane );
    add( myPanel2, "South" );
  }
}
