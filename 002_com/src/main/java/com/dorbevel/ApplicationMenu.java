/*
 * Builds the "Application" Swing menu, which holds two submenus, "Add" and "Create". Each submenu
 * has one item per module kind, and each item is wired to an AddModuleAction on the shared
 * assembler. Every "Create" item passes true as the action's last argument, and every "Add" item
 * passes false. Icons are fetched by key from DetailTreePanel.iconSet: "create*" keys for Create
 * and "assemble*" keys for Add.
 */
package com.dorbevel;

import com.dorbevel.client.earassembler.AddModuleAction;
import com.dorbevel.client.earassembler.EARAssembler;

import javax.swing.JMenu;

public class ApplicationMenu extends JMenu {
    public ApplicationMenu(EARAssembler assembler) {
        super("Application");
        // Add is built first, but its items are filled in only after Create's. Its four items use
        // the same type codes as Create's, so one code means the same module kind in both
        // submenus.
        JMenu add = new JMenu("Add");
        // Each item pairs a label, an icon key and a type code. The code is passed as the action's
        // first argument, and the action's own label is passed as its second.
        JMenu newItem = new JMenu("Create");
        // module types: 1 web, 2 EJB, 3 application client, 4 connector
        newItem.add(
                UiUtil.createMenuItem("EJB Jar",
                        DetailTreePanel.iconSet.getIcon("createEJBJar"),
                        new AddModuleAction(
                                2,
                                "EJB Jar",
                                assembler, true)));
        newItem.add(
                UiUtil.createMenuItem("Web-Application",
                        DetailTreePanel.iconSet.getIcon("createWebApp"),
                        new AddModuleAction(
                                1,
                                "Web-application",
                                assembler, true)));
        newItem.add(
                UiUtil.createMenuItem("Application-Client",
                        DetailTreePanel.iconSet.getIcon("createApplicationClient"),
                        new AddModuleAction(
                                3,
                                "Application-client",
                                assembler, true)));
        newItem.add(
                UiUtil.createMenuItem("Connector-Archive",
                        DetailTreePanel.iconSet.getIcon("createConnectorArchive"),
                        new AddModuleAction(
                                4,
                                "Connector-Archive",
                                assembler, true)));

        // This mirrors Create item for item with the same type codes and labels, but the last
        // argument is false and the icons use the assemble* keys. The two submenus differ only in
        // that flag and in their icons.
        add.add(
                UiUtil.createMenuItem("EJB Jar",
                        DetailTreePanel.iconSet.getIcon("assembleEJBJar"),
                        new AddModuleAction(
                                2,
                                "EJB Jar",
                                assembler, false)));
        add.add(
                UiUtil.createMenuItem("Web-Application",
                        DetailTreePanel.iconSet.getIcon("assembleWebApp"),
                        new AddModuleAction(
                                1,
                                "Web-application",
                                assembler, false)));
        add.add(
                UiUtil.createMenuItem("Application-Client",
                        DetailTreePanel.iconSet.getIcon("assembleApplicationClient"),
                        new AddModuleAction(
                                3,
                                "Application-client",
                                assembler, false)));
        add.add(
                UiUtil.createMenuItem("Connector-Archive",
                        DetailTreePanel.iconSet.getIcon("assembleConnectorArchive"),
                        new AddModuleAction(
                                4,
                                "Connector-archive",
                                assembler, false)));

        // Add is attached before Create, so it appears first in the Application menu even though
        // Create's items were filled in first.
        add(add);
        add(newItem);

    }
}
