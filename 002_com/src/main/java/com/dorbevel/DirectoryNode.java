/*
 * Swing tree node that shows a naming context lazily: its child list is built on first access from
 * the container's subcontexts, each as another DirectoryNode, followed by its plain objects as
 * NamingTreeNode leaves. A null child list marks the cache as stale; setContainer and any property
 * change from the container reset it and fire treeStructureChanged so the tree asks again. As a
 * drop target it copies dragged naming entries into its context or, for text and other data, asks
 * for a file name and creates a file.
 */
package com.dorbevel;

import com.dorbevel.gui.naming.ContextBrowser;
import com.dorbevel.naming.ContextContainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DirectoryNode extends NamingTreeNode implements PropertyChangeListener, DropTargetListener
{
  protected TreeModelListener treeListener;
  /**
   * Null means not loaded yet or invalidated; every child accessor reloads on null.
   */
  protected List children;

  protected ContextContainer container;

  /**
   * Registers this node on the new container and fires a structure change with this node as
   * source, so the next access rebuilds children from the new context.
   */
  public void setContainer(ContextContainer container)
  {
    this.container =  container;
    container.addPropertyListener(this);
    this.children = null;
    if (treeListener != null)
      treeListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
  }

  public ContextContainer getContainer() {
    return container;
  }

  public JPopupMenu createPopupMenu(Object[] nodes)
  {
    // Collects the names of selected NamingTreeNode items and ignores anything else; with no
    // selection the menu acts on this node's own name.
    List names= new ArrayList ();

    if (nodes != null)
    {
      for (int i = 0; i < nodes.length; i++)
        if (nodes[i] instanceof NamingTreeNode)
          names.add(((NamingTreeNode)nodes[i]).name);
    }
    else
      names.add(name);

    // super.container is the superclass field, shadowed by this class's own container; both go to
    // the menu.
    return new NamingContextMenu (super.container, container, names);
  }

  public void dropActionChanged(DropTargetDragEvent event) {

  }

  /**
   * The node's name comes from the container; rootContextContainer goes to the superclass and, for
   * nodes made in loadChildren, is the parent's container.
   */
  public DirectoryNode(TreeModelListener treeListener, TreeNode parent, ContextContainer container, ContextContainer rootContextContainer) {
    super(parent, rootContextContainer, container.getName());

    this.treeListener = treeListener;
    this.container = container;

    container.addPropertyListener(this);
  }

  public TreeNode getParent() {
    return parent;
  }

  public TreeNode getChildAt(int childIndex) {
    if (children == null)
      loadChildren();

    return (TreeNode)children.get(childIndex);
  }

  /**
   * Returns true when a flavor was handled, trying the context flavor first, then file lists, then
   * plain text; unsupported flavors and exceptions give false.
   */
  public static boolean importTransferable(ContextContainer container, Transferable transferable) {
    try {
      if (transferable.isDataFlavorSupported(ContextTransferable.contextFlavor)) {
        ContextTransferable contextTransferable = (ContextTransferable)transferable.getTransferData(ContextTransferable.contextFlavor);

        // A transfer with no source container or context cannot be copied and yields false.
        Context transferContext = (contextTransferable.getContainer() == null)?null:
                                     contextTransferable.getContainer().getContext();

        if (transferContext == null)
          return false;


        List names = contextTransferable.getItems();

        for (int i = 0; i < names.size(); i ++) {

          // Each item is looked up in the source context; subcontexts are recreated and their
          // contents copied via ContextUtils, other values rebound under the same name, replacing
          // any existing binding.
          Object value = transferContext.lookup(names.get(i).toString());

          if (value instanceof Context) {
            Context subcontext = container.getContext().createSubcontext(names.get(
                i).toString());
            ContextUtils.copyContents((Context)value, subcontext);
          } else
            container.getContext().rebind(names.get(i).toString(), value);

          // Refreshes after every item, so items already copied show up even if a later one
          // throws.
          container.refresh();
        }

        return true;
      } else
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
        {
          container.refresh();
          return true;
        } else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {

        String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);

        try {
          String name = JOptionPane.showInputDialog(null, "Enter the name of the file to create", "Enter the name of the file to create", JOptionPane.QUESTION_MESSAGE);

          // Cancelling the dialog gives null, creates nothing, and still returns true.
          if (name != null) {
            container.createFile(name, text);
            container.refresh();
          }

          return true;
        } catch (NamingException e) {
          e.printStackTrace();
        }
      }
    } catch (NamingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (UnsupportedFlavorException e) {
      e.printStackTrace();
    }

    return false;
  }

  public void propertyChange(PropertyChangeEvent event) {
    children = null;
    if (treeListener != null)
      treeListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
  }


  public void dragExit(DropTargetEvent event) {


  }

  public int getChildCount() {
    if (children == null)
      loadChildren();

    return children.size();
  }

  public Enumeration children() {
    if (children == null)
      loadChildren();

    return Collections.enumeration(children);
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public int getIndex(TreeNode node) {

    if (children == null)
      loadChildren();

    return children.indexOf(node);
  }

  public boolean isLeaf() {
    return false;
  }

  public void dragEnter(DropTargetDragEvent event) {

  }


  public void dragOver(DropTargetDragEvent event) {

  }


  /**
   * The drop is accepted before importing, so dropComplete is reported on every path; if import
   * fails, the user names a file and the data of the first offered flavor is written into it.
   */
  public void drop(DropTargetDropEvent e) {

		e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

		if (importTransferable(container, e.getTransferable())) {

		  e.dropComplete(true);

		} else {

      boolean success = false;
      try {
        String name = JOptionPane.showInputDialog(null, "Enter the name of the file to create", "Enter the name of the file to create", JOptionPane.QUESTION_MESSAGE);

        if (name != null) {
          container.createFile(name, e.getTransferable().getTransferData(e.getTransferable().getTransferDataFlavors()[0]));
          success = true;
        }

      } catch (NamingException ex) {
        ex.printStackTrace();
      } catch (UnsupportedFlavorException ex) {
        ex.printStackTrace();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      e.dropComplete(success);
    }
  }

  public String getType()
  {
    return "directory";
  }

  /**
   * Subcontexts are added before objects, so getChildAt and getIndex place all directories ahead
   * of objects; each subnode gets this node's container as its root container argument.
   */
  protected void loadChildren()
  {
    children = new ArrayList();

    try
    {
      List directories = container.getSubcontextNames();

      int n = directories.size();

      for (int i = 0; i < n; i++)
      {
        String subname = (String)directories.get(i);
        DirectoryNode subnode = new DirectoryNode(treeListener, this, new ContextContainer((Context)container.lookup(subname), subname), container);
	      children.add(subnode);
      }

      // Now, we add objects

      List objects = container.getObjectNames();
      n = objects.size();

      for (int i = 0; i < n; i ++)
      {
        String subname = (String)objects.get(i);
        children.add(new NamingTreeNode(this, container, subname));
      }
    }
    catch (NamingException e)
    {
      // On failure the list keeps the entries added so far and is not reloaded until it is
      // invalidated again.
      JOptionPane.showMessageDialog(null,e.getMessage(), "Listing error", JOptionPane.ERROR_MESSAGE);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      ContextBrowser.handleError(t);
      JOptionPane.showMessageDialog(null,t.getMessage(), "Provider error: "+t.getClass().getName(), JOptionPane.ERROR_MESSAGE);
    }
  }

}
