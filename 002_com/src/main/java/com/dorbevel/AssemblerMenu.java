/*
 * Builds the "Assemble" Swing menu, whose six items each start a separate assembler tool by
 * calling that tool's static main with an empty argument array. The menu is the listener of every
 * item, so one handler serves them all and tells the items apart by the event source.
 */
package com.dorbevel;

import com.dorbevel.client.clientassembler.ClientAssembler;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.taglibassembler.TaglibAssembler;
import com.dorbevel.client.webappassembler.WebAppAssembler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AssemblerMenu extends JMenu implements ActionListener {
    /**
     * Each item is created with this menu as its listener, so clicking any of them reaches
     * actionPerformed below. The declaration order is not the display order, which the constructor
     * sets.
     */
    JMenuItem 
        applicationItem = UiUtil.createMenuItem ("Application",
                                IconResources.iconSet.getIcon ("createApplication"),
                                this),
		connectorItem = UiUtil.createMenuItem ("Connector-Archive",
                                IconResources.iconSet.getIcon ("createConnectorArchive"),
                                this),
        ejbItem = UiUtil.createMenuItem ("EJB-Jar",
                                IconResources.iconSet.getIcon ("createEJBJar"),
                                this),
        clientItem = UiUtil.createMenuItem ("Application-Client",
                                IconResources.iconSet.getIcon ("createApplicationClient"),
                                this),
        webAppItem = UiUtil.createMenuItem ("Web-App",
                                IconResources.iconSet.getIcon ("createWebApp"),
                                this),
        tagLibraryItem = UiUtil.createMenuItem ("Tag-Library",
                                IconResources.iconSet.getIcon ("createTagLibrary"),
                                this);

    public AssemblerMenu () {
        super ("Assemble");

        // The connector item is added fifth, after the web-app item, even though its field is
        // declared second.
        add (applicationItem);
        add (ejbItem);
        add (clientItem);
        add (webAppItem);
		add (connectorItem);
        add (tagLibraryItem);
    }

    /**
     * Compares the source by reference against each item field, so only these six items start
     * anything; an event from any other source falls through every branch and does nothing.
     */
    public void actionPerformed (ActionEvent e) {
        if (e.getSource () == applicationItem)
            EARAssembler.main(new String[0]);
        else if (e.getSource () == ejbItem)
            EJBAssembler.main(new String[0]);
        else if (e.getSource () == clientItem)
            ClientAssembler.main(new String[0]);
        else if (e.getSource () == webAppItem)
            WebAppAssembler.main(new String[0]);
        else if (e.getSource () == connectorItem)
            ConnectorAssemblerFrame.main(new String[0]);
        else if (e.getSource () == tagLibraryItem)
            TaglibAssembler.main(new String[0]);
    }
}
