/*
 * Builds the EAR assembler's "Application" menu with two submenus, each holding four items (EJB
 * Jar, Web-Application, Application-Client, Connector-Archive), every item backed by an
 * AddModuleAction. The type code picks the module kind (2 ejb-jar, 1 web-app, 3
 * application-client, 4 connector-archive); the create flag is true in "Create", which builds
 * empty modules, and false in "Add", which copies existing modules chosen from disk. Each action
 * is bound to the assembler, so it acts on whichever document frame is selected when it is run.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;

import javax.swing.JMenu;

/**
 * The EAR assembler's "Application" menu.
 */

public class EARMenu
  extends JMenu
{
  public EARMenu(EARAssembler assembler)
  {
    super("Application");

    JMenu assemble = new JMenu("Add");
    JMenu create = new JMenu("Create");
    create.add(ComponentUtils.createMenuItem("EJB Jar",
                       AssemblerPanel.iconRenderer.getPropertyIcon("createEJBJar"),
                 new AddModuleAction(2, "EJB Jar", assembler, true)));
    create.add(ComponentUtils.createMenuItem("Web-Application",
                       AssemblerPanel.iconRenderer.getPropertyIcon("createWebApp"),
                       new AddModuleAction(1, "Web-application", assembler, true)));
    create.add(ComponentUtils.createMenuItem("Application-Client",
                       AssemblerPanel.iconRenderer.getPropertyIcon("createApplicationClient"),
                       new AddModuleAction(3, "Application-client", assembler, true)));
    create.add(ComponentUtils.createMenuItem("Connector-Archive",
                        AssemblerPanel.iconRenderer.getPropertyIcon("createConnectorArchive"),
                        new AddModuleAction(4, "Connector-Archive", assembler, true)));

    assemble.add(ComponentUtils.createMenuItem("EJB Jar",
                       AssemblerPanel.iconRenderer.getPropertyIcon("assembleEJBJar"),
                       new AddModuleAction(2, "EJB Jar", assembler, false)));
    assemble.add(ComponentUtils.createMenuItem("Web-Application",
                       AssemblerPanel.iconRenderer.getPropertyIcon("assembleWebApp"),
                       new AddModuleAction(1, "Web-application", assembler, false)));
    assemble.add(ComponentUtils.createMenuItem("Application-Client",
                       AssemblerPanel.iconRenderer.getPropertyIcon("assembleApplicationClient"),
                       new AddModuleAction(3, "Application-client", assembler, false)));
    assemble.add(ComponentUtils.createMenuItem("Connector-Archive",
                        AssemblerPanel.iconRenderer.getPropertyIcon("assembleConnectorArchive"),
                      new AddModuleAction(4, "Connector-archive", assembler, false)));
    // "Add" is added before "Create", so it appears first in the menu even though it is filled
    // second.
    add(assemble);

    add(create);
  }
}
