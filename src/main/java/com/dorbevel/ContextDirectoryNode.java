/*
 * Shows a naming context as a Swing tree node whose children load lazily: subcontexts become
 * nested directory nodes and other bindings become plain ContextNode leaves. Each child query
 * builds the list when it is null, and a container change or a new container sets it back to null
 * and tells the TreeModelListener that the whole structure changed. The node is also a drop target
 * that copies context entries, or binds dropped strings or raw data under a name the user types.
 */
package com.dorbevel;

import com.dorbevel.gui.naming.ContextBrowser;
import com.dorbevel.gui.naming.ContextPopupMenu;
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

public class ContextDirectoryNode extends ContextNode implements PropertyChangeListener,
																 DropTargetListener
{
	/**
	 * The node registers as listener on the new container, and the children are cleared so the
	 * next query lists the new context; with no listener set, nothing is notified.
	 */
	public void setContainer(ContextContainer c)
	{
		container = c;
		container.addChangeListener(this);
		childNodes = null;

		if (treeModelListener != null) {
			treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
		}
	}

	public int getChildCount()
	{
		if (childNodes == null)
			loadChildren();

		return childNodes.size();
	}

	public Enumeration children()
	{
		if (childNodes == null)
			loadChildren();

		return Collections.enumeration(childNodes);
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public int getIndex(TreeNode node)
	{
		if (childNodes == null)
			loadChildren();

		return childNodes.indexOf(node);
	}

	public ContextContainer getContainer()
	{
		return container;
	}

	public boolean getAllowsChildren()
	{
		return true;
	}

	public boolean isLeaf()
	{
		return false;
	}

	public TreeNode getChildAt(int childIndex)
	{
		if (childNodes == null)
			loadChildren();

		return (TreeNode)childNodes.get(childIndex);
	}

	/**
	 * Builds the list in two passes, subcontexts first and then values, so directory nodes always
	 * come before leaves in index order. The list is assigned before listing starts, so after an
	 * error dialog the node keeps only the children added before the failure, and it is not
	 * reloaded until the list is cleared again.
	 */
	protected void loadChildren() {
		childNodes = new ArrayList();
		
		try {
			List subContexts = container.getSubContexts();
			String name;
			
			for (int i = 0; i < subContexts.size(); i++) {
				name = (String)subContexts.get(i);
			
				ContextDirectoryNode childNode = new ContextDirectoryNode(treeModelListener,
															  this,
															  new ContextContainer((Context)container.lookupBinding(name), name),
															  container);

				childNodes.add(childNode);
			}

			List values = container.getValues();
		
			for (int i = 0; i < values.size(); i++) {
				name = (String)values.get(i);

				ContextNode childNode = new ContextNode(this, container, name);
				childNodes.add(childNode);
			}
		}
		catch (NamingException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Listing error", JOptionPane.ERROR_MESSAGE);
		}
		catch (Throwable e) {
			ContextBrowser.writeErrorFile(e);
			JOptionPane.showMessageDialog(null, e.getMessage(), "Provider error: " + e.getClass().getName(), JOptionPane.ERROR_MESSAGE);
		}
	}

	// O B S E R V E R

	public void propertyChange(PropertyChangeEvent e) {
		// Any property change from the container, whatever its name, drops the cached children;
		// the tree rebuilds them on its next query.
		childNodes = null;

		if (treeModelListener != null) {
			treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
		}
	}

	// D R O P T A R G E T   M E T H O D S

	public void dragEnter(DropTargetDragEvent dtde) { }
	public void dragExit(DropTargetEvent dte) { }
	public void dragOver(DropTargetDragEvent dtde) { }
	public void drop(DropTargetDropEvent event) {
		// The drop is accepted before its data is read. If the import fails, the user is asked for
		// a name and the data of the first flavor is bound under it. Cancelling fails the drop.
		event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		if (importTransferable(container, event.getTransferable())) {
			event.dropComplete(true);
		}
		else {
			boolean success = false;
			try {
				String name = JOptionPane.showInputDialog(null, "Enter the name of the file to create", "Enter the name of the file to create", JOptionPane.QUESTION_MESSAGE);
			
				if (name != null) {
					container.bindObject(name, event.getTransferable().getTransferData(event.getTransferable().getTransferDataFlavors()[0]));
					success = true;
				}
			}
			catch (NamingException e) { JOptionPane.showMessageDialog(null, e.getMessage(), "Binding error", JOptionPane.ERROR_MESSAGE); }
			catch (UnsupportedFlavorException e) { JOptionPane.showMessageDialog(null, e.getMessage(), "Binding error", JOptionPane.ERROR_MESSAGE); }
			catch (IOException e) { JOptionPane.showMessageDialog(null, e.getMessage(), "Binding error", JOptionPane.ERROR_MESSAGE); }
			// The drop reports failure when the user cancels the name dialog or the binding
			// throws, after the error dialog has been shown.
			event.dropComplete(success);
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde) { }

	/**
	 * Returns true when the transfer was handled, and false for an unsupported flavor, a source
	 * with no context, or a naming, I/O or flavor error, which is printed, not rethrown. Flavors
	 * are tried in order: context transfer, file list, then string; a file list only clears the
	 * cache and binds nothing.
	 */
	public static boolean importTransferable(ContextContainer container, Transferable transferable) {
		try {
			if (transferable.isDataFlavorSupported(ContextTransferable.CONTEXT_FLAVOR)) {
				ContextTransferable contextTransferable = (ContextTransferable)transferable.getTransferData(ContextTransferable.CONTEXT_FLAVOR);
				Context fromContext = (contextTransferable.getContainer() == null ? null : contextTransferable.getContainer().getContext());

				if (fromContext == null) {
					return false;
				}
				
				List l = contextTransferable.getItems();

				// Each item name is looked up in the source and bound under the same name here: a
				// subcontext is created and its contents copied, and any other object is rebound,
				// which replaces an existing binding of that name.
				for (int i = 0; i < l.size(); i++) {
					Object obj = fromContext.lookup(l.get(i).toString());

					if (obj instanceof Context) {
						Context toContext = container.getContext().createSubcontext(l.get(i).toString());
						ContextUtils.copyContents((Context)obj, toContext);
					}
					else {
						container.getContext().rebind(l.get(i).toString(), obj);
					}

					container.clearCache();
				}
			}
			else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				container.clearCache();
			}
			else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String url = (String)transferable.getTransferData(DataFlavor.stringFlavor);
				
				try {
					String name = JOptionPane.showInputDialog(null, "Enter the name of the file to create", "Enter the name of the file to create", JOptionPane.QUESTION_MESSAGE);
				
					// A cancelled dialog returns null, so nothing is bound, yet the method still
					// returns true and the drop counts as complete.
					if (name != null) {
						container.bindObject(name, url);
						container.clearCache();
					}
				}
				catch (NamingException e) { 
					e.printStackTrace();
					return false;
				}
			}
			else {
				return false;
			}
		}
		catch (NamingException e) { 
			e.printStackTrace();
			return false;
		}
		catch (IOException e) { 
			e.printStackTrace();
			return false;
		}
		catch (UnsupportedFlavorException e) { 
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Only targets that are ContextNodes give names, and other objects are skipped; a null array
	 * makes the menu act on this node's own name alone.
	 */
	public JPopupMenu createPopupMenu(Object[] targets) {
		List names = new ArrayList();

		if (targets != null) {
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] instanceof ContextNode) {
					names.add(((ContextNode)targets[i]).name);
				}
			}
		}
		else {
			names.add(name);
		}
		
		return new ContextPopupMenu(super.context, this.container, names);
	}

	public String getNodeType()
	{
		return "directory";
	}
		
	// C O N S T R U C T O R S

	public ContextDirectoryNode(TreeModelListener tml, TreeNode parent, ContextContainer container, ContextContainer parentContainer) {
		// The container's name becomes the node name, and the listener is registered at once, so
		// changes reset the children even before they are first loaded.
		super(parent, parentContainer, container.getName());

		this.treeModelListener = tml;
		this.container = container;
		container.addChangeListener(this);
	}

	// P R O T E C T E D

	protected TreeModelListener treeModelListener;
	/**
	 * Null means not yet loaded or invalidated.
	 */
	protected List childNodes;
	protected ContextContainer container;
}
