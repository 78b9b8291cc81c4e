package com.dorbevel;

/**
 * A tree node that names the renderer it is drawn with.
 */
public interface RenderedNode
{
  public String getRendererName();
}
