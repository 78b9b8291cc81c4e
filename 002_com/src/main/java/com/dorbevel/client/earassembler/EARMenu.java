/*
 * Builds the "Application" menu with Add and Create submenus, each offering the same four module
 * kinds through an AddModuleAction bound to the given frame.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;

import javax.swing.JMenu;

public class EARMenu extends JMenu
{
  public EARMenu(EARAssembler frame)
  {
    super("Application");
    
    JMenu menuAdd = new JMenu("Add");
    JMenu menuCreate = new JMenu("Create");

    // Each entry pairs a label, a resource looked up by key through _au._ce, and an action whose
    // integer matches the label (2 EJB Jar, 1 web application, 3 application client, 4 connector);
    // true here marks Create entries, and false marks Add entries.
    menuCreate.add(_lc._dx("EJB Jar",
			      AssemblerPanel._au._ce("createEJBJar"),
			      new AddModuleAction(2, "EJB Jar", frame, true)));
    menuCreate.add(_lc._dx("Web-Application",
			      AssemblerPanel._au._ce("createWebApp"),
			      new AddModuleAction(1, "Web-application", frame, true)));
    menuCreate.add(_lc._dx("Application-Client",
			      AssemblerPanel._au._ce("createApplicationClient"),
			      new AddModuleAction(3, "Application-client", frame, true)));
    menuCreate.add(_lc._dx("Connector-Archive",
			      AssemblerPanel._au._ce("createConnectorArchive"),
			      new AddModuleAction(4, "Connector-Archive", frame, true)));
	  
    menuAdd.add(_lc._dx("EJB Jar",
			   AssemblerPanel._au._ce("assembleEJBJar"),
			   new AddModuleAction(2, "EJB Jar", frame, false)));
    menuAdd.add(_lc._dx("Web-Application",
			   AssemblerPanel._au._ce("assembleWebApp"),
			   new AddModuleAction(1, "Web-application", frame, false)));
    menuAdd.add(_lc._dx("Application-Client",
			   AssemblerPanel._au._ce("assembleApplicationClient"),
			   new AddModuleAction(3, "Application-client", frame, false)));
    menuAdd.add(_lc._dx("Connector-Archive",
			   AssemblerPanel._au._ce("assembleConnectorArchive"),
			   new AddModuleAction(4, "Connector-archive", frame, false)));
	  
    // Add is placed before Create in the menu even though Create's items are built first.
    add(menuAdd);
    add(menuCreate);
  }
}
