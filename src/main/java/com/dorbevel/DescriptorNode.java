package com.dorbevel;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

/**
 * Tree node that only holds the HttpApplicationDescriptor it was given.
 */
public class DescriptorNode extends LeafTreeNode
{
  private HttpApplicationDescriptor descriptor;

  public HttpApplicationDescriptor getDescriptor()
  {
    return this.descriptor;
  }
}
