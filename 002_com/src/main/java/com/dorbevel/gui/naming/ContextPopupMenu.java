/*
 * Builds the right-click menu for selected naming entries, with each item wrapping an action over
 * the given values, names or container. Create, import and refresh items need a target container
 * and are added only when one is given. Paste is always listed but may be disabled.
 */
package com.dorbevel.gui.naming;

import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.naming.ContextContainer;

import java.awt.Toolkit;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ContextPopupMenu extends JPopupMenu
{
  protected ContextContainer container;
  protected List names;

  public ContextPopupMenu(ContextContainer values, ContextContainer container, List names)
  {
    this.container = values;
    this.names = names;

    if (container!=null)
    {
     add(_lc._dx("Create Item", AssemblerPanel._au._ce("new"), new CreateContextValueAction(container, false)));
     add(_lc._dx("Create Directory", AssemblerPanel._au._ce("new"), new CreateContextValueAction(container, true)));
     addSeparator();
    }

    add(_lc._dx("Cut", AssemblerPanel._au._ce("cut"), new CopyContextAction(values, names, true)));
    add(_lc._dx("Copy", AssemblerPanel._au._ce("copy"), new CopyContextAction(values, names, false)));
    JMenuItem paste = _lc._dx("Paste", AssemblerPanel._au._ce("paste"), new PasteToContextAction(container));

    // Paste needs both a target container and something on the system clipboard; a null from
    // getContents means there is nothing to paste.
    if ((container==null)||(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this)==null))
      paste.setEnabled(false);

    add(paste);

    addSeparator();

    add(_lc._dx("Export Items", AssemblerPanel._au._ce("export"), new ExportItemsAction(values, names)));

    if (container!=null)
    {
      add(_lc._dx("Import Items", AssemblerPanel._au._ce("import"), new ImportItemsAction(container)));
      add(_lc._dx("Import URL", AssemblerPanel._au._ce("import"), new ImportItemFromURLAction(container, null)));
    }

    addSeparator();

   // The names list must hold at least one entry, since its first name is read before the size
   // check. With several names the rename item is built but disabled.
   JMenuItem rename = _lc._dx("Rename", AssemblerPanel._au._ce("saveAs"), new RenameContextValueAction(values, names.get(0).toString()));

    if (names.size()!=1)
      rename.setEnabled(false);

    add(rename);

    add(_lc._dx("Delete", AssemblerPanel._au._ce("delete"), new RemoveContextValueAction(values, names)));

    addSeparator();

    if (container!=null)
      add(_lc._dx("Refresh", AssemblerPanel._au._ce("refresh"), new RefreshContextAction(container)));
  }
}
