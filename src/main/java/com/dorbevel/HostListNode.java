/*
 * Acts as the root node of the hosts tree, with one HostTreeNode child per configured server and,
 * when a local ApplicationServer is given, an extra first child for it. The node registers with
 * the frame's config as a property listener, so a "servers" change rebuilds every child and tells
 * the tree model listener that the structure changed. The right-click menu offers an "Add server"
 * action bound to the frame's assembler.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.AddServerAction;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.ServiceConsoleDocumentFrame;
import com.dorbevel.server.ApplicationServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HostListNode implements TreeNode, PropertyChangeListener, MenuProvider, AssemblerFrameHolder {
  private TreeModelListener listener;
  private TreeNode children [];
  private List hostList;
  private ServiceConsoleDocumentFrame frame;
  private ApplicationServer server;
  
  /**
   * Replaces all children with fresh HostTreeNode objects, so any state held by old child nodes is
   * dropped. For example, with a local server and three configured hosts the array has four slots:
   * slot 0 is the local server, and slots 1 to 3 take list entries 0 to 2.
   */
  private final void rebuildChildren (List list) {
    this.hostList = list;
    children = new TreeNode [list.size () + (server != null ? 1 : 0)];

    // The local server, if any, is the first child
    for (int i = server != null ? 1 : 0; i < children.length; ++i)
      children [i] = new HostTreeNode (listener, this, frame, (Host) list.get (i - (server != null ? 1 : 0)));

    if (server != null) 
      children [0] = new HostTreeNode (listener, this, frame, new Host (server));

    // The constructor also calls this method, so the listener can be null. In that case the tree
    // is not notified.
    if (listener != null)
      listener.treeStructureChanged (new TreeModelEvent (this, (TreePath) null));     
  }


  public TreeNode getChildAt(int index){
    return children [index];
  }

  public int getChildCount(){
    return children.length;
  }

  public int getIndex(TreeNode node){
    return 0;     
  }

  public boolean isLeaf(){
    return false;
  }
  
  public boolean getAllowsChildren(){
    return true;
  }

  public Enumeration children(){
    return Collections.enumeration (Arrays.asList (children));
  }

  public TreeNode getParent(){
    return null;
  }

  public String toString(){
    return "Hosts";
  }
  
  /**
   * Only the "servers" property triggers a rebuild. The new list is re-read from the config rather
   * than taken from the event's new value.
   */
  public void propertyChange(PropertyChangeEvent event){
    if (event.getPropertyName ().equals ("servers"))
      rebuildChildren (frame.getConfig ().getServers ());
  }

  /**
   * The selection is not used. The menu is the same whatever is selected.
   */
  public javax.swing.JPopupMenu createPopupMenu(Object [] selected){
    JPopupMenu menu = new JPopupMenu (toString ());

    menu.add (ComponentUtils.createMenuItem ("Add server", AssemblerPanel.iconRenderer.getPropertyIcon ("addServer"), 
                                            new AddServerAction ((ServiceConsole) frame.getAssembler (), "Add server")));


    return menu;
  }
  
  /**
   * The fields must be assigned before rebuildChildren runs, because it reads server, frame and
   * listener. The change listener is registered only after the first build, so a change fired
   * during construction is not seen.
   */
  public HostListNode (TreeModelListener listener, ServiceConsoleDocumentFrame frame, ApplicationServer localServer) {
    this.frame = frame;
    this.server = localServer;
    this.listener = listener;
    rebuildChildren (frame.getConfig ().getServers ());
    frame.getConfig ().addChangeListener (this);
  }

  public AssemblerDocumentFrame getFrame(){
    return frame;
  }
}
