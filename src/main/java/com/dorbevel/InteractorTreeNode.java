/*
 * Shows one queue interactor as a leaf in a Swing tree: it reports no children, takes its display
 * text from the interactor's name, and registers itself with the interactor as a property change
 * listener when built.
 */
package com.dorbevel;

import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.jms.QueueInteractor;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class InteractorTreeNode extends TreeNodeAdapter implements PropertyChangeListener
{
    protected String label;
    protected QueueInteractor interactor;
    protected Host host;
    protected TreeModelListener listener;
    
    public String toString() {
        // Read from the interactor on first use and kept; the stored label is not refreshed
        // afterwards.
        if (this.label == null) {
            this.label = this.interactor.getName();
        }
        return this.label;
    }
    
    public TreeNode getChildAt(final int index) {
        return null;
    }
    
    public int getChildCount() {
        return 0;
    }
    
    /**
     * No node is ever a child here, so every query gives -1.
     */
    public int getIndex(final TreeNode child) {
        return -1;
    }
    
    public boolean isLeaf() {
        return true;
    }
    
    public boolean getAllowsChildren() {
        return false;
    }
    
    public Enumeration children() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }
    
    public TreeNode getParent() {
        return this.parentNode;
    }
    
    public void mousePressed(final MouseEvent event) {
    }
    
    public void propertyChange(final PropertyChangeEvent event) {
    }
    
    public QueueInteractor getInteractor() {
        return this.interactor;
    }
    
    /**
     * interactor must not be null, since the constructor registers with it right away; from then
     * on the interactor holds a reference to this node.
     */
    public InteractorTreeNode(final TreeModelListener listener, final TreeNode parent, final Host host, final QueueInteractor interactor) {
        super(parent);
        this.interactor = interactor;
        this.host = host;
        this.listener = listener;
        this.interactor.addChangeListener(this);
    }
}
