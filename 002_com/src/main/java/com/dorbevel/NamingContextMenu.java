/*
 * Builds a popup menu of naming-tree actions for the current selection: create, cut, copy, paste,
 * export, import, rename, delete and refresh. The list of selected items drives the edit actions
 * on container, while the optional selected context is the target for creation, paste, import and
 * refresh; when it is null, those entries are left out or disabled.
 */
package com.dorbevel;

import com.dorbevel.gui.naming.CreateContextValueAction;
import com.dorbevel.gui.naming.ExportItemsAction;
import com.dorbevel.gui.naming.ImportItemFromURLAction;
import com.dorbevel.gui.naming.ImportItemsAction;
import com.dorbevel.gui.naming.PasteToContextAction;
import com.dorbevel.gui.naming.RefreshContextAction;
import com.dorbevel.gui.naming.RemoveContextValueAction;
import com.dorbevel.gui.naming.RenameContextValueAction;
import com.dorbevel.naming.ContextContainer;

import java.awt.Toolkit;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NamingContextMenu extends JPopupMenu
{
  protected ContextContainer container;
  /**
   * Passed unchanged to the edit actions; it must hold at least one element, because the Rename
   * entry reads its first item.
   */
  protected List selectedItems;

  public NamingContextMenu(ContextContainer container,
    ContextContainer selected, List selectedItems)
  {
    this.container = container;
    this.selectedItems = selectedItems;

    // Creation entries need a target context, so they appear only when one is selected.
    if(selected != null)
    {
      add(UiUtil.createMenuItem("Create Item",
        IconResources.iconSet.getIcon("new"),
        new CreateContextValueAction(selected, false)));

      add(UiUtil.createMenuItem("Create Directory",
        IconResources.iconSet.getIcon("new"),
        new CreateContextValueAction(selected, true)));

      addSeparator();
    }

    // Cut and Copy share one action class; only the final flag differs, true for Cut and false for
    // Copy.
    add(UiUtil.createMenuItem("Cut",
      IconResources.iconSet.getIcon("cut"),
      new UnbindOnLostOwnershipAction(container, selectedItems, true)));

    add(UiUtil.createMenuItem("Copy",
      IconResources.iconSet.getIcon("copy"),
      new UnbindOnLostOwnershipAction(container, selectedItems, false)));

    JMenuItem pasteItem = UiUtil.createMenuItem("Paste",
      IconResources.iconSet.getIcon("paste"), new PasteToContextAction(selected));

    // Paste stays visible but is disabled when there is no target context or the system clipboard
    // holds nothing; its action is still built with a possibly null context.
    if(selected == null || Toolkit.getDefaultToolkit().getSystemClipboard().
      getContents(this) == null)
    {
      pasteItem.setEnabled(false);
    }

    add(pasteItem);

    addSeparator();

    add(UiUtil.createMenuItem("Export Items",
      IconResources.iconSet.getIcon("export"),
      new ExportItemsAction(container, selectedItems)));

    if(selected != null)
    {
      add(UiUtil.createMenuItem("Import Items",
        IconResources.iconSet.getIcon("import"),
        new ImportItemsAction(selected)));

      add(UiUtil.createMenuItem("Import URL",
        IconResources.iconSet.getIcon("import"),
        new ImportItemFromURLAction(selected, null)));
    }

    addSeparator();

    // The first item's name is taken even when several items are selected; the entry is then
    // disabled below, so renaming works only for a single selection.
    JMenuItem menuItem = UiUtil.createMenuItem("Rename",
      IconResources.iconSet.getIcon("saveAs"),
      new RenameContextValueAction(container,
        selectedItems.get(0).toString()));

    if(selectedItems.size() != 1)
      menuItem.setEnabled(false);

    add(menuItem);

    add(UiUtil.createMenuItem("Delete",
      IconResources.iconSet.getIcon("delete"),
      new RemoveContextValueAction(container, selectedItems)));

    addSeparator();

    if(selected != null)
    {
      add(UiUtil.createMenuItem("Refresh",
          IconResources.iconSet.getIcon("refresh"),
        new RefreshContextAction(selected)));
    }
  }
}
