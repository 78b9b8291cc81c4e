/*
 * Menu titled Assemble whose six items each start a separate assembler tool by calling that tool's
 * main method with an empty argument array. The menu is its own ActionListener: createMenuItems
 * builds each item with a label, an icon looked up by key in AssemblerPanel.iconRenderer, and this
 * menu as listener. actionPerformed then maps the event source back to the matching tool.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.ConnectorAssemblerFrame;
import com.dorbevel.client.clientassembler.ClientAssembler;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.taglibassembler.TaglibAssembler;
import com.dorbevel.client.webappassembler.WebAppAssembler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AssembleMenu
  extends JMenu
  implements ActionListener
{

  /**
   * The items are kept in fields so actionPerformed can tell by identity which one fired.
   */
  JMenuItem applicationItem;
  JMenuItem connectorItem;
  JMenuItem ejbJarItem;
  JMenuItem applicationClientItem;
  JMenuItem webAppItem;
  JMenuItem taglibItem;



  /**
   * Sources are compared by reference, so an event from anything other than these six items
   * matches no branch and does nothing.
   */
  public void actionPerformed(java.awt.event.ActionEvent e)
  {
    if(e.getSource()==applicationItem)
    {
      EARAssembler.main(new String[0]);
    }
    else if(e.getSource()==ejbJarItem)
    {
      EJBAssembler.main(new String[0]);
    }
    else if(e.getSource()==applicationClientItem)
    {
      ClientAssembler.main(new String[0]);
    }
    else if(e.getSource()==webAppItem)
    {
      WebAppAssembler.main(new String[0]);
    }
    else if(e.getSource()==connectorItem)
    {
      ConnectorAssemblerFrame.main(new String[0]);
    }
    else if(e.getSource()==taglibItem)
    {
      TaglibAssembler.main(new String[0]);
    }
  }


  /**
   * Each item is created with this menu as its listener, so clicks reach actionPerformed without
   * further wiring.
   */
  private final void createMenuItems()
  {
    applicationItem=ComponentUtils.createMenuItem("Application",AssemblerPanel.iconRenderer.getPropertyIcon("createApplication"),this);
    connectorItem=ComponentUtils.createMenuItem("Connector-Archive",AssemblerPanel.iconRenderer.getPropertyIcon("createConnectorArchive"),this);
    ejbJarItem=ComponentUtils.createMenuItem("EJB-Jar",AssemblerPanel.iconRenderer.getPropertyIcon("createEJBJar"),this);
    applicationClientItem=ComponentUtils.createMenuItem("Application-Client",AssemblerPanel.iconRenderer.getPropertyIcon("createApplicationClient"),this);
    webAppItem=ComponentUtils.createMenuItem("Web-App",AssemblerPanel.iconRenderer.getPropertyIcon("createWebApp"),this);
    taglibItem=ComponentUtils.createMenuItem("Tag-Library",AssemblerPanel.iconRenderer.getPropertyIcon("createTagLibrary"),this);
  }


  public AssembleMenu()
  {
    super("Assemble");

    // The items must exist before the add calls below; the add order sets the visible order, which
    // differs from the creation order because the connector item is added fifth, not second.
    createMenuItems();

    add(applicationItem);
    add(ejbJarItem);
    add(applicationClientItem);
    add(webAppItem);
    add(connectorItem);
    add(taglibItem);
  }

}
