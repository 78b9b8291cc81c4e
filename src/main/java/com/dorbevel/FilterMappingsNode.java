/*
 * Leaf tree node labelled "Filter mappings" that carries a web application descriptor and offers a
 * popup menu for adding a filter mapping to it.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddFilterMappingAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * Tree node for the filter mappings of a web application.
 */
public class FilterMappingsNode extends LeafTreeNode implements MenuProvider {

  public String toString() {
    return "Filter mappings";
  }

  public HttpApplicationDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Builds a fresh menu on each call, holding a single item whose action targets the descriptor
   * given at construction; the argument array does not affect the menu.
   */
  public JPopupMenu createPopupMenu( Object[] e ) {
    JPopupMenu jpm = new JPopupMenu();
    jpm.add( ComponentUtils.createMenuItem( null, new AddFilterMappingAction( "Add Filter-Mapping", descriptor ) ) );
    return jpm;
  }

  public FilterMappingsNode( TreeNode node, HttpApplicationDescriptor descriptor2 ) {
    super( node );
    descriptor = descriptor2;
  }

  private HttpApplicationDescriptor descriptor;
}
