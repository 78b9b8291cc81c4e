/*
 * Leaf tree node for one tag descriptor, labelled with the tag's name, whose popup menu offers a
 * Remove action bound to this node.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * This is a node for a tag mapping
 */
public class RemovableMappingNode extends LeafTreeNode implements PopupMenuProvider, Refreshable2 {

    private TagDescriptor m;

    public JPopupMenu createPopupMenu(Object node[]){
        JPopupMenu menu = new JPopupMenu();
        menu.add(
            UiUtil.createMenuItem(
                DetailTreePanel.iconSet.getIcon("remove"),
                new RemoveAction("Remove",this)));
        return menu;
    }
    
    public String toString(){
        return m.getName();
    }
    
    public RemovableMappingNode(TreeNode p, TagDescriptor m){
        super(p);
        this.m = m;
    }
    
    public TagDescriptor getMapping(){
        return m;
    }

    public void reset(){
        // The parent is cast to TagsNode without a type check, so this node must sit under one;
        // the tag at the index indexOf finds in the parent's tag library is removed.
        TagLibrary tllm = ((TagsNode)getParent()).getTaglib();
        tllm.removeTag( tllm.getTags().indexOf(m) );
    }
}
