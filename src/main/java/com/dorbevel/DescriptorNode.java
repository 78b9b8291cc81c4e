/*
 * Tree leaf holding one HttpApplicationDescriptor, set at construction and returned by
 * getDescriptor to code acting on the selected node.
 */
package com.dorbevel;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import javax.swing.tree.TreeNode;

public class DescriptorNode extends LeafTreeNode
{
  private HttpApplicationDescriptor descriptor;

  public HttpApplicationDescriptor getDescriptor()
  {
    return this.descriptor;
  }

  public DescriptorNode(TreeNode parent, HttpApplicationDescriptor descriptor)
  {
    super(parent);
    this.descriptor = descriptor;
  }
}
