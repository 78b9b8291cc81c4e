/*
 * A tree node that lists either the servlets or the JSPs of an HttpApplicationDescriptor, chosen
 * once by the jsp flag. JSP mode reads getMappings() and servlet mode reads getServlets().
 * Children are new ServletConfigNode wrappers over the chosen list, built on every request. The
 * node listens on the descriptor and, in either mode, announces a structure change on both
 * "servlets" and "jsps" events. The add action receives the same flag.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.webappassembler.AddServletAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServletGroupNode extends ContainerTreeNode implements PropertyChangeListener, MenuProvider {
  private TreeModelListener treeModelListener;
  private HttpApplicationDescriptor descriptor;
  private boolean jsp;

  public int getChildCount() {
    return getDescriptors().size();
  }

  public TreeNode getChildAt(int index) {
    // The index refers to the list picked by getDescriptors, so it means different entries in JSP
    // and servlet mode.
    return new ServletConfigNode(treeModelListener, this, (ServletDescriptor) getDescriptors().get(index));
  }

  public String toString() {
    if(jsp == true) return "JSPs";
    else return "Servlets";
  }

  protected List getDescriptors() {
    if(jsp) return descriptor.getMappings();
    else return descriptor.getServlets();
  }

  public boolean isJsp() {
    return jsp;
  }

  public HttpApplicationDescriptor getDescriptor() {
    return descriptor;
  }

  public void propertyChange(PropertyChangeEvent e) {
    if(!e.getPropertyName().equals("servlets") &&
       !e.getPropertyName().equals("jsps")) return;

    try {
      if(treeModelListener != null) {
        treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
      }
    }
    catch(Throwable t) {
      // Listener failures are logged and not passed back to the code that fired the event.
      EJBMaker.logError(t);
    }
  }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    JPopupMenu popup = new JPopupMenu();

    popup.add(ComponentUtils.createMenuItem(null,
      new AddServletAction(jsp?"Add JSP":"Add Servlet", descriptor, jsp)));

    return popup;
  }

  public ServletGroupNode(TreeModelListener treeModelListener, TreeNode parentNode, HttpApplicationDescriptor env, boolean jsp) {
    super(parentNode);
    this.treeModelListener = treeModelListener;
    this.descriptor = env;
    this.jsp = jsp;
    this.descriptor.addChangeListener(this);
  }
}
