/*
 * Tree node that shows one tag, labelled by the tag's name. Its popup menu holds a remove action
 * given this node, and dispose deletes the tag from the tag library archive held by the parent
 * node.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;
import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class TagTreeNode extends LeafTreeNode implements MenuProvider,
    Disposable
{
  private Tag tag;

  public String toString()
  {
    // Gives the node's label, so tag must be non-null here.
    return tag.getName();
  }

  public Tag getTag()
  {
    return tag;
  }

  public JPopupMenu createPopupMenu(Object[] selection)
  {
    JPopupMenu menu = new JPopupMenu();
    menu.add(ComponentUtils.createMenuItem(
        AssemblerPanel.iconRenderer
            .getPropertyIcon("remove"), new RemoveAction("Remove", this)));
    return menu;
  }

  public void dispose()
  {
    // The parent must be a TagLibraryNode; the tag is removed by its position in the archive's tag
    // list, found with indexOf.
    TagLibraryArchive archive = ((TagLibraryNode) getParent())
        .getTagLibraryArchive();
    archive.removeTag(archive.getTags().indexOf(tag));
  }

  /**
   * Constructor for the TagTreeNode object
   * 
   * @param parent
   *          the parent node
   * @param tag
   *          the tag shown by this node
   */
  public TagTreeNode(TreeNode parent, Tag tag)
  {
    super(parent);
    this.tag = tag;
  }
}
