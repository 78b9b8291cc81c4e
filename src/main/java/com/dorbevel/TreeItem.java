package com.dorbevel;

import javax.swing.JComponent;

/**
 *
 * The <code>TreeItem</code> interface is for icons that can be put into trees.
 *
 * 
 */
public interface TreeItem
{
    /**
     * Adds an <code>ComponentView</code> to the <code>TreeItem</code>
     *
     * @param tql The <code>ComponentView</code> to be notified.
     */
    public void addTreeItemListener(ComponentView tql);


    /**
     * Gets the <code>JComponent</code> for the <code>TreeItem</code>. 
     * 
     * @return The <code>JComponent</code> for the TreeItem.
     */
    public JComponent getComponent();


    /**
     * Checks if the <code>TreeItem</code> is selectable in the tree.
     *
     * @return <code>true</code> if selectable, or <code>false</code> it is not.
     */
    public boolean isSelectable();


    /** 
     * Retrieve the label for this tree item.
     *
     * @return The label.
     */
    public String getLabel();

    
    /** 
     * Retrieve the item that follows this one
     *
     * @return The next item
     */
    public TreeItem getNextTask();


    /**
     * Checks if this TreeItem is expandable in the tree.
     *
     * @return <code>True</code> if expandable.
     */
    public boolean isExpandable();
}
