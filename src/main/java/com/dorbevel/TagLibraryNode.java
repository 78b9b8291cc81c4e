package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.taglibassembler.AddTagAction;
import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree node labelled Tags that mirrors a tag library archive. Its child count, indices and
 * children are computed from the archive's tag list on each call rather than stored. It listens to
 * the archive, and on a 'tags' change it tells the tree listener that the structure under it
 * changed, so the view rereads the list. Its popup menu offers a single item that adds a tag to
 * the archive.
 */
public class TagLibraryNode extends ContainerTreeNode implements PropertyChangeListener,MenuProvider {

	public String toString() {
		return "Tags";
	}

	public int getChildCount() {
		return tagArchive.getTags().size();
	}

	public int getIndex(TreeNode node) {
		// Only TagTreeNode wrappers can be children, so any other node type gets -1.
		if (node instanceof TagTreeNode)
			return tagArchive.getTags().indexOf(((TagTreeNode) node).getTag());
		else
			return -1;
	}

	public TreeNode getChildAt(int index) {
		// A new wrapper is made on every call, which is why getIndex matches wrappers by their tag
		// rather than by identity.
		return new TagTreeNode(this, (Tag) tagArchive.getTags().get(index));
	}


	public void propertyChange(PropertyChangeEvent event) {
		// Other archive properties leave the tag list unchanged, so they cause no tree update.
		if(!event.getPropertyName().equals("tags"))
				return;
		
	    try {
			if (treeListener != null)
				treeListener
						.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
		} catch (Throwable t) {
			EJBMaker.logError(t);
		}
	}
	
	public TagLibraryArchive getTagLibraryArchive() {
		return tagArchive;
	}
	
	private TreeModelListener treeListener;

	private TagLibraryArchive tagArchive;
	
	
	public JPopupMenu createPopupMenu( Object[] path ) {
		JPopupMenu menu = new JPopupMenu();
		
		JMenuItem item = new JMenuItem("Add Tag");
		item.addActionListener(new AddTagAction(tagArchive));
		menu.add( item );
		
		return menu;
	}

	public TagLibraryNode(TreeNode parent, TreeModelListener tml, TagLibraryArchive tla) {
		super(parent);
		tagArchive = tla;
		treeListener = tml;
		tagArchive.addChangeListener(this);
	}

}
