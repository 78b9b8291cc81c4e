/*
 * Builds tree children lazily from the public methods of a bean descriptor's home or remote
 * interface. getMethods reads the interface on its first call and caches the list. getChildCount,
 * getChildAt and children all go through that list, so the interface is read once.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Tree folder for the methods of a bean's home or remote interface, one MethodNode each. The
 * interface is read when the children are first asked for.
 */
public class MethodsNode extends TreeNodeAdapter
{
  private ExposableBeanDescriptor descriptor;
  /**
   * Chooses getHome over getRemote and sets the folder's label.
   */
  private boolean home;
  private List methods;

  public MethodsNode(TreeNode parent, ExposableBeanDescriptor descriptor, boolean home)
  {
    super(parent);
    this.descriptor = descriptor;
    this.home = home;
  }

  protected List getMethods()
  {
    if (methods == null)
    {
      Class type = home ? descriptor.getHome() : descriptor.getRemote();
      // If there is no interface, the list is empty, so the folder has no children.
      methods = type == null ? Collections.EMPTY_LIST : Arrays.asList(type.getMethods());
    }
    return methods;
  }

  public String toString()
  {
    return home ? "Home methods" : "Remote methods";
  }

  public int getChildCount()
  {
    return getMethods().size();
  }

  public TreeNode getChildAt(int index)
  {
    // Each call builds a new MethodNode, so two calls with the same index return distinct objects.
    return new MethodNode(this, (Method) getMethods().get(index), descriptor, home);
  }

  public Enumeration children()
  {
    ArrayList nodes = new ArrayList();
    for (int i = 0; i < getChildCount(); i++)
      nodes.add(getChildAt(i));
    return Collections.enumeration(nodes);
  }
}
