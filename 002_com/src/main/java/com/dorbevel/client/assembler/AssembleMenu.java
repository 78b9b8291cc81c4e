/*
 * Builds a Swing menu titled Assemble with six items and starts the matching assembler tool when
 * one is chosen. The constructor stores each item in a field, and actionPerformed compares the
 * event source against those fields to pick which tool's main method to call.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ConnectorAssemblerFrame;
import com.dorbevel._lc;
import com.dorbevel.client.clientassembler.ClientAssembler;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.taglibassembler.TaglibAssembler;
import com.dorbevel.client.webappassembler.WebAppAssembler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * @undocumented Assemble Menu for the application assembler.
 */
public class AssembleMenu extends JMenu implements ActionListener
{
/**
 * Sets up the menu items
 */

  public AssembleMenu()
  {
    super( "Assemble" );
    applicationItem     = _lc._dx( "Application", AssemblerPanel._au._ce("createApplication"),this );
    connectorItem = _lc._dx( "Connector-Archive", AssemblerPanel._au._ce("createConnectorArchive"),this );
    ejbJarItem          = _lc._dx( "EJB-Jar", AssemblerPanel._au._ce("createEJBJar"),this );
    applicationClientItem = _lc._dx( "Application-Client", AssemblerPanel._au._ce("createApplicationClient"),this );
    webAppItem = _lc._dx( "Web-App", AssemblerPanel._au._ce("createWebApp"),this );
    taglibItem = _lc._dx( "Tag-Library", AssemblerPanel._au._ce("createTagLibrary"),this );
    
    // The display order is set here, not by creation order, so the connector item appears fifth,
    // after Web-App.
    add( applicationItem );
    add( ejbJarItem );
    add( applicationClientItem );
    add( webAppItem );
    add( connectorItem );
    add( taglibItem );
  }

/**
 * Which tool should be started.
 */

  public void actionPerformed( ActionEvent e )
  {
    // Sources are compared by reference, so only the stored item instances match; an event from
    // any other source does nothing.
    if ( e.getSource()==applicationItem )
    {
      // Each tool is started through its main method with an empty argument array.
      EARAssembler.main( new String[]{} );
    }
    else if ( e.getSource()==ejbJarItem )
    {
      EJBAssembler.main( new String[]{} );
    }
    else if ( e.getSource()==applicationClientItem )
    {
      ClientAssembler.main( new String[]{} );
    }
    else if ( e.getSource()==webAppItem )
    {
      WebAppAssembler.main( new String[]{} );
    }
    else if ( e.getSource()==connectorItem )
    {
      ConnectorAssemblerFrame.main( new String[]{} );
    }
    else if ( e.getSource()==taglibItem )
    {
      TaglibAssembler.main( new String[]{} );
    }
  }


  /**
   * Set once in the constructor and read by actionPerformed to identify the chosen item.
   */
  JMenuItem applicationItem;
  JMenuItem connectorItem;
  JMenuItem ejbJarItem;
  JMenuItem applicationClientItem;
  JMenuItem webAppItem;
  JMenuItem taglibItem;
}
