/*
 * Leaf tree node labelled "Servlet mappings" that holds a web application descriptor; its popup
 * menu offers one action that adds a servlet mapping to that descriptor.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddServletMappingAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * Tree node for the servlet mappings of a web application.
 */
public class ServletMappingsNode extends LeafTreeNode implements MenuProvider {

  public String toString() {
    return "Servlet mappings";
  }

  public HttpApplicationDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * A new menu is built per call; its single item acts on the descriptor stored at construction,
   * and the argument array does not change its contents.
   */
  public JPopupMenu createPopupMenu( Object[] e ) {
    JPopupMenu jpm = new JPopupMenu();
    jpm.add( ComponentUtils.createMenuItem( null, new AddServletMappingAction( "Add Servlet-Mapping", descriptor ) ) );
    return jpm;
  }

  public ServletMappingsNode( TreeNode node, HttpApplicationDescriptor appd ) {
    super( node );
    descriptor = appd;
  }

  private HttpApplicationDescriptor descriptor;
}
