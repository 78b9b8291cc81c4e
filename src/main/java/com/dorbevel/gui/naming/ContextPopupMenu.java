/*
 * Builds the right-click menu for a selection of names within a context container. Cut, Copy,
 * Export, Rename and Delete act on container and the selected names. Create, Paste, Import and
 * Refresh act on parent, so they appear, or for Paste are enabled, only when a parent is given.
 * Each item wraps an action object whose targets are fixed when the menu is built.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.naming.ContextContainer;

import java.util.List;

import javax.swing.JPopupMenu;

public class ContextPopupMenu extends JPopupMenu {

    protected ContextContainer container;

    protected List names;

    public ContextPopupMenu(final ContextContainer container, final ContextContainer parent, final List names){
	this.container = container;
	this.names = names;

	if (parent != null){
	    add(ComponentUtils.createMenuItem("Create Item",
				   AssemblerPanel.iconRenderer.getPropertyIcon("new"),
				   new CreateContextValueAction(parent, false)));

	    add(ComponentUtils.createMenuItem("Create Directory",
				   AssemblerPanel.iconRenderer.getPropertyIcon("new"),
				   new CreateContextValueAction(parent, true)));

	    addSeparator();
	}

	add(ComponentUtils.createMenuItem("Cut",
			       AssemblerPanel.iconRenderer.getPropertyIcon("cut"),
			       new CopyContextAction(container, names, true)));

	add(ComponentUtils.createMenuItem("Copy",
			       AssemblerPanel.iconRenderer.getPropertyIcon("copy"),
			       new CopyContextAction(container, names, false)));

	javax.swing.JMenuItem item = ComponentUtils.createMenuItem("Paste",
							AssemblerPanel.iconRenderer.getPropertyIcon("paste"),
							new PasteToContextAction(parent));

	// Paste also needs something on the system clipboard. This check runs once, when the menu is
	// built, not when the item is chosen.
	if ((parent == null) 
            || (java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this) == null))
	    item.setEnabled(false);

	add(item);

	addSeparator();

	add(ComponentUtils.createMenuItem("Export Items",
			       AssemblerPanel.iconRenderer.getPropertyIcon("export"),
			       new ExportItemsAction(container, names)));

	if (parent != null){
	    add(ComponentUtils.createMenuItem("Import Items",
				   AssemblerPanel.iconRenderer.getPropertyIcon("import"),
				   new ImportItemsAction(parent)));

	    add(ComponentUtils.createMenuItem("Import URL",
				   AssemblerPanel.iconRenderer.getPropertyIcon("import"),
				   new ImportItemFromURLAction(parent, null)));
	}

	addSeparator();

	// names.get(0) is read unconditionally, so the list must hold at least one name. Rename stays
	// enabled only for a single selection.
	item = ComponentUtils.createMenuItem("Rename",
				  AssemblerPanel.iconRenderer.getPropertyIcon("saveAs"),
				  new RenameContextValueAction(container, names.get(0).toString()));

	if (names.size() != 1)
	    item.setEnabled(false);

	add(item);

	add(ComponentUtils.createMenuItem("Delete",
			       AssemblerPanel.iconRenderer.getPropertyIcon("delete"),
			       new RemoveContextValueAction(container, names)));

	addSeparator();

	if (parent != null)
	    add(ComponentUtils.createMenuItem("Refresh",
				   AssemblerPanel.iconRenderer.getPropertyIcon("refresh"),
				   new RefreshContextAction(parent)));
    }

}
