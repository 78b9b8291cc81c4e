/*
 * Builds a JMenu of seven items, one per add-style action. Each action gets its menu label and the
 * owning EJBAssembler. A shared icon helper turns it into a menu item. The menu keeps no state
 * beyond that assembler reference.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The "Jar" menu. Each entry pairs an action with an icon looked up by key from the shared icon
 * renderer.
 */
public class EJBJarMenu extends JMenu {
  /**
   * Set once in the constructor. It is the same instance every action receives.
   */
  protected EJBAssembler assembler;

  public EJBJarMenu(String text, EJBAssembler assembler) {
    super(text);

    this.assembler = assembler;

    // Items appear in the order they are added here, and every action acts on the same assembler.
    AbstractAction miAction = new AddBeanAction("Add EJB", assembler);
    JMenuItem mi = ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("addEJB"), miAction);
    add(mi);

    // The two locals are reused for each entry. add has already attached the previous item, so
    // reassigning them leaves earlier entries in place.
    miAction = new AddDependentAction("Add Dependent Object", assembler);
    mi = ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("addDependent"), miAction);
    add(mi);

    miAction = new AddRelationAction("Add EJB-Relationship", assembler);
    mi = ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("addRelation"), miAction);
    add(mi);

    miAction = new AddSecurityRoleAction("Add Security-Role", assembler);
    mi = ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("addRole"), miAction);
    add(mi);

    miAction = new AddClientJarAction("Add Client-Jar", assembler);
    mi = ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("addClientJar"), miAction);
    add(mi);

    // Icon keys are plain strings. A new entry needs its key to be one the icon renderer can
    // resolve.
    miAction = new AddContainerManagedTransactionAction("Add Container-Transaction", assembler);
    mi = ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("addContainerTransaction"), miAction);
    add(mi);

    miAction = new AddMethodPermissionAction("Add Method-Permission", assembler);
    mi = ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("addMethodPermission"), miAction);
    add(mi);
  }
}
